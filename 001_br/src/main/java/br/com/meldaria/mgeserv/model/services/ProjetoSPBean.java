/*
 * Serves project (FAP) operations as EJB session-bean methods. Most public methods read parameters
 * from the XML request body of a ServiceContext, open a JapeSession, and load the caller's user
 * into the session context through setupContext. They then read or write project data (etapas,
 * teams, baselines, requisitos, supplements, requisitions, service orders) through the DWF
 * EntityFacade or native SQL, append one result element to the response body, and close the
 * session in finally. Many write paths that fail call throwMGEExceptionRollingBack, which marks
 * the container transaction rollback-only through the stored SessionContext. Etapa trees from
 * ArvoreEtapa are walked with TreeNavigator, and SintetizadorEtapas, getSinteseEtapas and
 * acumulaEtapas roll leaf values into parent etapas, which needs parents to be visited before
 * their children.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.colorpalette.ColorPalette;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.listeners.ControleAcessoProjetoUtils;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacadeHome;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjectBuilder;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CheckList;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean whose service methods read attributes from the XML request body of a
 * ServiceContext. The two check methods answer with a CheckList written into the response body.
 *
 * Session bean for project (FAP) services: comparing baselines, copying stages, deleting
 * baselines, unlinking requirements and exporting the stage tree.
 *
 * Builds one requisition note per etapa of a FAP for the part of each insumo that earlier
 * requisitions linked to that etapa have not covered yet.
 *
 * Serviços de projeto: executantes e seus serviços, campos calculados por
 * etapa, colaboradores substitutos e etapas vinculadas a requisitos.
 *
 * Session bean whose public service methods all follow one pattern: open a JapeSession, set up the
 * caller's context, append one result element to the response body, and close the session in
 * finally.
 *
 * Session bean whose service methods read their parameters from the request body and append the
 * response XML to the service context body.
 *
 * Session bean for project services. Each public method opens its own JapeSession and closes it in
 * its finally block, so nothing stays open between calls.
 *
 * Session bean exposing project operations. Each public method opens a JapeSession and closes it
 * in its finally block.
 */
@SuppressWarnings({"rawtypes","serial","unchecked"})
public class ProjetoSPBean implements SessionBean {

    // Set by the container in setSessionContext; throwMGEExceptionRollingBack and several catch
    // blocks use it to mark the transaction rollback-only before rethrowing the failure.
    private SessionContext context;
    // Launch-mode codes that getInfoExecutantes checks in ServExecParam.tipoLancamento (it
    // compares the literal values). "P" takes only the etapa's principal team member, "E" takes
    // the executors listed in the request, and any other value, such as "T", takes every team
    // member of the etapa.
    public static final String LANCAR_MEMBRO_PRINCIPAL = "P";
    public static final String LANCAR_TODOS_MEMBROS = "T";
    public static final String LANCAR_MEMBROS_ESPECIFICOS_PROJETO = "E";

    // Adds each <membro> child of <novosMembros> to the team of one etapa as a new EquipeEtapa row
    // keyed by NUFAP, NUMETAPA, CODUSU and CODTIPFUNCAO. The required attributes are read before
    // the session opens, so a malformed request fails before any database work. Unlike
    // incluirMembrosEquipe, no existence check is made before createEntity.
    public void adicionarMembrosEquipeEtapa(ServiceContext ctx) throws Exception {
        Element novosMembrosElement = ctx.getRequestBody().getChild("novosMembros");
        BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(novosMembrosElement, "nuFAP");
        BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(novosMembrosElement, "numEtapa");
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            // setupContext reads the Usuario entity and fills JapeSessionContext, so it can only
            // run after JapeSession.open has given this call a session.
            setupContext((AuthenticationInfo) ctx.getAutentication());

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<Element> membros = novosMembrosElement.getChildren("membro");
            for (Element membroElement : membros) {
                BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codUsu");
                BigDecimal codTipFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codTipFuncao");
                // A fresh default value object is taken for each member, so values set for one
                // member cannot carry over into the next insert.
                DynamicVO equipeEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
                equipeEtapaVO.setProperty("NUFAP", nuFAP);
                equipeEtapaVO.setProperty("NUMETAPA", numEtapa);
                equipeEtapaVO.setProperty("CODUSU", codUsu);
                equipeEtapaVO.setProperty("CODTIPFUNCAO", codTipFuncao);
                dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO) equipeEtapaVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    // Checks whether order nuNota can serve as a right-of-use order for a project of partner
    // codParc. The answer is a CheckList with four items: natureza, partner, validity date and
    // movement type. Each check adds an item, passed or failed with an explanatory text, so the
    // client sees every problem at once rather than only the first one. Any failure while checking
    // becomes an MGEModelException.
    public void checarPedidoDU(ServiceContext ctx) throws Exception {
        Element pedidoElement = ctx.getRequestBody().getChild("pedido");
        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElement, "nuNota");
        BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElement, "codParc");
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            CheckList checkList = new CheckList();

            // Natureza de Direito de Uso
            Collection naturezaDU = StringUtils.buildTokens((String) MGECoreParameter.getParameter("natureza.direito.de.uso"), ",", new StringUtils.TokenBuilder() {
                @Override
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Parâmetro 'natureza.direito.de.uso' com formato inválido");
                    }
                }
            });
            // The parameter holds a comma-separated list of natureza codes, each turned into a
            // BigDecimal by the token builder above. A token that is not a number aborts the whole
            // check with IllegalArgumentException. When the list is empty the check fails and the
            // message carries no list of allowed naturezas.
            if (naturezaDU.contains(cabVO.asBigDecimal("CODNAT"))) {
                checkList.addItem("Natureza de Direito de Uso", null, true);
            } else {
                StringBuffer desc = new StringBuffer();
                desc.append("A Natureza ");
                desc.append(cabVO.asBigDecimal("CODNAT"));
                desc.append(" não está definida no parâmetro 'SERVFATDUNAT' como uma Natudeza de Direito de Uso.");
                if(!naturezaDU.isEmpty()) {
                    desc.append("\nNaturezas no parâmetro 'SERVFATDUNAT':");
                    for (Object nat : naturezaDU) {
                        desc.append("\n");
                        desc.append(nat.toString());
                    }
                }
                checkList.addItem("Natureza de Direito de Uso", desc.toString(), false);
            }

            // Parceiro
            boolean buscaParceiroDestino = (boolean) MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino");
            // With parameter fap.direito.uso.parceiro.destino on, the project partner may match
            // either the order's CODPARC or its destination partner CODPARCDEST; with it off only
            // CODPARC counts. Example: codParc 5, CODPARC 7 and CODPARCDEST 5 pass only when the
            // parameter is true.
            if (codParc.equals(cabVO.asBigDecimal("CODPARC")) || (buscaParceiroDestino && codParc.equals(cabVO.asBigDecimal("CODPARCDEST")))) {
                checkList.addItem("Parceiro", null, true);
            } else {
                StringBuffer desc = new StringBuffer();
                desc.append("O Projeto está sendo lançado para o Parceiro ");
                desc.append(codParc.toString());
                desc.append(" e este Pedido está vinculado ao Parceiro ");
                desc.append(cabVO.asBigDecimal("CODPARC").toString());
                if (buscaParceiroDestino) {
                    // The destination partner is named in the failure text only when the order
                    // actually has one; the closing sentence still depends on the parameter.
                    if (cabVO.asBigDecimal("CODPARCDEST") != null) {
                        desc.append(" e ");
                        desc.append(cabVO.asBigDecimal("CODPARCDEST"));
                        desc.append(" (destino)");
                    }
                    desc.append(".\nO Parceiro do Projeto deve ser igual ao Parceiro ou ao Parceiro de destino do Pedido.");
                } else {
                    desc.append(".\nO Parceiro do Projeto e o parceiro do Pedido devem ser iguais.");
                }
                checkList.addItem("Parceiro", desc.toString(), false);
            }

            // Data de validade
            Timestamp dtVal = cabVO.asTimestamp("DTVAL");
            // An order with no DTVAL never expires. A DTVAL earlier than today fails.
            if (dtVal != null && dtVal.before(new Timestamp(TimeUtils.getToday()))) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido está vencido desde ");
                desc.append(dateFormat.format(dtVal));
                desc.append(".");
                checkList.addItem("Data de validade", desc.toString(), false);
            } else {
                checkList.addItem("Data de validade", null, true);
            }

            // Tipo de Movimento
            if (!"P".equals(cabVO.asString("TIPMOV")) && !"V".equals(cabVO.asString("TIPMOV"))) {
                // Reached for any TIPMOV other than P or V, including an order with no TIPMOV.
                StringBuffer desc = new StringBuffer();
                desc.append("O Tipo de Movimento deve ser 'Pedido de Venda' ou 'Venda'.");
                checkList.addItem("Tipo de Movimento", desc.toString(), false);
            } else {
                checkList.addItem("Tipo de Movimento", null, true);
            }

            // The CheckList is serialized once, after every item has been added, so the response
            // holds the complete list.
            ctx.getBodyElement().addContent(checkList.asXML());
        } catch (Exception e) {
            // Turns any failure into the MGEModelException the caller receives; this method only
            // reads, so no rollback is requested.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    // Checks whether order nuNota can supply hours to a project of partner codParc. It returns a
    // CheckList with items TOP, Parceiro, Itens, Data de validade, Status, Saldo and Uso, plus
    // Pendente depending on the order's TOP. Unlike checarPedidoDU it also runs native SQL, so it
    // opens a JdbcWrapper session alongside the JapeSession and closes both in finally.
    public void checarPedidoHoras(ServiceContext ctx) throws Exception {
        Element pedidoElement = ctx.getRequestBody().getChild("pedido");
        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElement, "nuNota");
        BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElement, "codParc");
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            CheckList checkList = new CheckList();

            // TOP
            Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
                @Override
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Parâmetro 'tops.fap' com formato inválido");
                    }
                }
            });
            // An empty tops.fap list switches this check off and any TOP passes; otherwise the
            // order's CODTIPOPER must be one of the listed codes.
            if (!topsProjeto.isEmpty() && !topsProjeto.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
                StringBuffer desc = new StringBuffer();
                desc.append("A TOP ");
                desc.append(cabVO.asBigDecimal("CODTIPOPER").toString());
                desc.append(", referente ao Pedido, não está configurada no parâmetro 'SERVTOPSFAP'.");
                if(!topsProjeto.isEmpty()) {
                    desc.append("\nTOPs no parâmetro 'SERVTOPSFAP':");
                    for (Object top : topsProjeto) {
                        desc.append("\n");
                        desc.append(top.toString());
                    }
                }
                checkList.addItem("TOP", desc.toString(), false);
            } else {
                checkList.addItem("TOP", null, true);
            }

            // Parceiro
            if (codParc.equals(cabVO.asBigDecimal("CODPARC"))) {
                checkList.addItem("Parceiro", null, true);
            } else {
                StringBuffer desc = new StringBuffer();
                desc.append("O Projeto está sendo lançado para o parceiro ");
                desc.append(codParc.toString());
                desc.append(" e este Pedido está vinculado ao parceiro ");
                desc.append(cabVO.asBigDecimal("CODPARC").toString());
                desc.append(".\nO parceiro do Projeto e o Parceiro do Pedido devem ser iguais.");
                checkList.addItem("Parceiro", desc.toString(), false);
            }

            // Itens
            List<BigDecimal> servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));
            // produto.hora.tecnica lists the products that count as technical hours. The loop
            // stops at the first item whose CODPROD is in that list, and one such item is enough
            // to pass the Itens check; an order with no items fails it.
            Collection<DynamicVO> itemsNota = cabVO.asCollection("ItemNota");
            int somaHoraTecnica = 0;
            boolean possuiServicos = false;
            for (DynamicVO itemNotaVO : itemsNota) {
                if (servicosEmHoras.contains(itemNotaVO.asBigDecimal("CODPROD"))) {
                    possuiServicos = true;
                    break;
                }
            }
            if (!possuiServicos) {
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido não possui nenhum item cujo Serviço está configurado como 'Hora Técnica'.");
                desc.append("\nOs Serviços são configurados como 'Hora Técnica' através do parâmetro 'SERVHRTECNICA'.");
                checkList.addItem("Itens", desc.toString(), false);
            } else {
                checkList.addItem("Itens", null, true);
            }

            // Data de validade
            Timestamp dtVal = cabVO.asTimestamp("DTVAL");
            if (dtVal != null && dtVal.before(new Timestamp(TimeUtils.getToday()))) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido está vencido desde ");
                desc.append(dateFormat.format(dtVal));
                desc.append(".");
                checkList.addItem("Data de validade", desc.toString(), false);
            } else {
                checkList.addItem("Data de validade", null, true);
            }

            // Status
            if("L".equals(cabVO.asString("STATUSNOTA"))) {
                checkList.addItem("Status", null, true);
            } else {
                checkList.addItem("Status", "O Pedido deve estar confirmado para poder ser associado a um Projeto.", false);
            }

            // Saldo
            if (ProjetoUtils.getTempoDisponivelPedido(nuNota) > 0) {
                checkList.addItem("Saldo", null, true);
            } else {
                // Only when no time is left does the code look up the projects already tied to
                // this order through TCSFPD, listing each NUFAP with its hours in NUFAP order so
                // the user can see where the hours went.
                StringBuffer desc = new StringBuffer();
                desc.append("Não há horas disponíveis no Pedido.");
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT FAP.NUFAP, FPD.QTDHORAS");
                sql.appendSql(" FROM TCSFAP FAP");
                sql.appendSql(" INNER JOIN TCSFPD FPD ON (FAP.NUFAP = FPD.NUFAP)");
                sql.appendSql(" WHERE FPD.NUNOTA = ?");
                sql.appendSql(" ORDER BY FAP.NUFAP");
                sql.addParameter(nuNota);
                ResultSet rs = sql.executeQuery();
                Map<BigDecimal, BigDecimal> outrosProjetos = new LinkedHashMap<>();
                int totalAlocado = 0;
                while (rs.next()) {
                    totalAlocado += rs.getBigDecimal(1).intValue();
                    outrosProjetos.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
                }
                if(!outrosProjetos.isEmpty()) {
                    desc.append("\nEste Pedido está sendo utilizada no(s) seguinte(s) projeto(s):");
                    for (Map.Entry<BigDecimal, BigDecimal> entry : outrosProjetos.entrySet()) {
                        desc.append("\n");
                        desc.append(entry.getKey().toString());
                        desc.append(": ");
                        desc.append(entry.getValue().toString());
                        desc.append(" horas");
                    }
                }
                checkList.addItem("Saldo", desc.toString(), false);
            }

            // Uso
            NativeSql queUsoPedidoSemFap = new NativeSql(jdbc);
            // The Uso item fails when any service order in TCSOSE points at this order with no
            // project; nullValue(OSE.NUFAP,0) = 0 treats a null NUFAP the same as zero.
            queUsoPedidoSemFap.appendSql("SELECT 1 FROM TCSOSE OSE WHERE OSE.NUNOTA = :NUNOTA AND nullValue(OSE.NUFAP,0) = 0");
            queUsoPedidoSemFap.setNamedParameter("NUNOTA", nuNota);
            ResultSet rsQueUsoPedidoSemFap = queUsoPedidoSemFap.executeQuery();

            if(rsQueUsoPedidoSemFap.next())
                checkList.addItem("Uso", "Este Pedido já está sendo usado em Ordem(ns) de Serviço que não possuem Projeto.", false);
            else
                checkList.addItem("Uso", null, true);

            // Pendente
            Collection topsFaturamento = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.de.faturamento"), ",", new StringUtils.TokenBuilder() {
                @Override
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Parâmetro 'tops.de.faturamento' com formato inválido");
                    }
                }
            });

            // The Pendente item appears only when tops.de.faturamento is empty or does not hold
            // the order's TOP; for a TOP in that list the item is left out entirely. A pending
            // order (PENDENTE = S) passes, any other value fails.
            if(topsFaturamento.isEmpty() || !topsFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER"))) {

                if ("S".equals(cabVO.asString("PENDENTE")))
                    checkList.addItem("Pendente", "Pedido está pendente", true);
                else
                    checkList.addItem("Pendente", "Pedido NÃO está pendente", false);
            }
            ctx.getBodyElement().addContent(checkList.asXML());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the JapeSession it was obtained under.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

  // Compares the latest baseline (linha de base) of project nuFAP with the live project and
  // returns a <comparacao> element. It holds one <etapa> per leaf etapa with sequence, product,
  // value type, value and four schedule dates side by side, plus a <geral> block with project-wide
  // date bounds and leaf counts. Each field goes through buildCampoElement, which writes vlrLB for
  // the baseline and vlrProj for the project and omits a side that is null.
  public void comparaLinhaBase(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
		try {
			Element linhaBase = ctx.getRequestBody().getChild("linhaBase");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBase, "nuFAP");

			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Called with false, as deletaLinhaBase also does, while salvaLinhaBase passes its
			// nova flag. A null result means the project has no baseline to compare, and the
			// request ends with an error.
			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, false, jdbc);
			if (seq == null) {
				throw new Exception("Não existe Linha de Base registrada para a comparação.");
			}

			Element mergeElement = new Element("comparacao");

			// The baseline header is keyed by NUFAP and sequence; its DHBASE and optional
			// OBSERVACAO go on the root element as attributes.
			DynamicVO linhaBaseProjetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LinhaBaseProjeto",
					new Object[] { nuFAP, seq });

			String observacaoLinhaBase = (String) linhaBaseProjetoVO.getProperty("OBSERVACAO");

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			mergeElement.setAttribute("dhBase", dateFormat.format(linhaBaseProjetoVO.getProperty("DHBASE")));
			if (observacaoLinhaBase != null) {
				mergeElement.setAttribute("observacao", observacaoLinhaBase);
			}

			// Etapas Projeto

			StringBuffer whereLeaf = new StringBuffer();
			// Leaf etapas only: the subquery drops any NUMETAPA that appears as NUMETAPAPAI of
			// another etapa of the same project, so parent (synthetic) etapas are not compared.
			// nuFAP is bound twice, once for each placeholder.
			whereLeaf.append("this.NUFAP = ?");
			whereLeaf.append(" AND this.NUMETAPA NOT IN (");
			whereLeaf.append(" SELECT NUMETAPAPAI");
			whereLeaf.append(" FROM TCSFET");
			whereLeaf.append(" WHERE NUFAP = ?)");

			FinderWrapper finderProjeto = new FinderWrapper("EtapaProjeto", whereLeaf.toString(), new Object[] { nuFAP,
					nuFAP });
			Collection<DynamicVO> etapasProjeto = dwfEntityFacade.findByDynamicFinderAsVO(finderProjeto);

			// Etapas Linha de Base

			FinderWrapper finderLinhaBase = new FinderWrapper("LinhaBaseEtapa",
					"this.NUFAP = ? and this.SEQLIBASE = ?", new Object[] { nuFAP, seq });
			Collection<DynamicVO> etapasLinhaBase = dwfEntityFacade.findByDynamicFinderAsVO(finderLinhaBase);
			// Indexes the baseline etapas by NUMETAPA so that each project leaf finds its baseline
			// counterpart in one lookup. An etapa created after the baseline finds no entry and
			// shows only its project values.
			Map<BigDecimal, DynamicVO> etapasLinhaBaseMap = new HashMap<BigDecimal, DynamicVO>();
			for (DynamicVO etapaLinhaBaseVO : etapasLinhaBase) {
				BigDecimal numEtapa = (BigDecimal) etapaLinhaBaseVO.getProperty("NUMETAPA");
				etapasLinhaBaseMap.put(numEtapa, etapaLinhaBaseVO);
			}

      // Running bounds for the geral block. Start dates keep the earliest value and end dates the
      // latest, and each begins as null so the first non-null date is taken as it is.
      Timestamp dtIniPrevProjeto = null;
      Timestamp dtFimPrevProjeto = null;
      Timestamp dtIniLimProjeto = null;
      Timestamp dtFimLimProjeto = null;
      Timestamp dtIniPrevLinhaBase = null;
      Timestamp dtFimPrevLinhaBase = null;
      Timestamp dtIniLimLinhaBase = null;
      Timestamp dtFimLimLinhaBase = null;

			for (DynamicVO etapaProjetoVO : etapasProjeto) {
				BigDecimal numEtapa = (BigDecimal) etapaProjetoVO.getProperty("NUMETAPA");

				String descricao = (String) etapaProjetoVO.getProperty("DESCRICAO");

				BigDecimal numSeqProjeto = (BigDecimal) etapaProjetoVO.getProperty("NUMSEQ");
				BigDecimal codProdProjeto = (BigDecimal) etapaProjetoVO.getProperty("CODPROD");
				String tipValorProjeto = (String) etapaProjetoVO.getProperty("TIPVALOR");
				BigDecimal valorProjeto = (BigDecimal) etapaProjetoVO.getProperty("VALOR");

        Timestamp dtCedoIniPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTCEDOINIPREV");
        Timestamp dtCedoFimPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTCEDOFIMPREV");
        Timestamp dtTardeIniPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTTARDEINIPREV");
        Timestamp dtTardeFimPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTTARDEFIMPREV");

        // Example: leaves starting on 05/03 and 02/03 leave dtIniPrevProjeto at 02/03, and a leaf
        // with a null DTCEDOINIPREV leaves the bound unchanged.
        if (dtCedoIniPrevProjeto != null && (dtIniPrevProjeto == null || dtCedoIniPrevProjeto.before(dtIniPrevProjeto))) {
          dtIniPrevProjeto = dtCedoIniPrevProjeto;
        }

        if (dtCedoFimPrevProjeto != null && (dtFimPrevProjeto == null || dtCedoFimPrevProjeto.after(dtFimPrevProjeto))) {
          dtFimPrevProjeto = dtCedoFimPrevProjeto;
        }

        if (dtTardeIniPrevProjeto != null && (dtIniLimProjeto == null || dtTardeIniPrevProjeto.before(dtIniLimProjeto))) {
          dtIniLimProjeto = dtTardeIniPrevProjeto;
        }

        if (dtTardeFimPrevProjeto != null && (dtFimLimProjeto == null || dtTardeFimPrevProjeto.after(dtFimLimProjeto))) {
          dtFimLimProjeto = dtTardeFimPrevProjeto;
        }

        BigDecimal numSeqLinhaBase = null;
				BigDecimal codProdLinhaBase = null;
				String tipValorLinhaBase = null;
				BigDecimal valorLinhaBase = null;

        Timestamp dtCedoIniPrevLinhaBase = null;
        Timestamp dtCedoFimPrevLinhaBase = null;
        Timestamp dtTardeIniPrevLinhaBase = null;
        Timestamp dtTardeFimPrevLinhaBase = null;

				// Baseline bounds are updated only for project leaves that also exist in the
				// baseline, so a baseline etapa that was later deleted from the project no longer
				// counts toward the geral dates.
				DynamicVO etapaLinhaBaseVO = etapasLinhaBaseMap.get(numEtapa);
				if (etapaLinhaBaseVO != null) {
					numSeqLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("NUMSEQ");
					codProdLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("CODPROD");
					tipValorLinhaBase = (String) etapaLinhaBaseVO.getProperty("TIPVALOR");
					valorLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("VALOR");

          dtCedoIniPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTCEDOINIPREV");
          dtCedoFimPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTCEDOFIMPREV");
          dtTardeIniPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTTARDEINIPREV");
          dtTardeFimPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTTARDEFIMPREV");

          if (dtCedoIniPrevLinhaBase != null && (dtIniPrevLinhaBase == null || dtCedoIniPrevLinhaBase.before(dtIniPrevLinhaBase))) {
            dtIniPrevLinhaBase = dtCedoIniPrevLinhaBase;
          }

          if (dtCedoFimPrevLinhaBase != null && (dtFimPrevLinhaBase == null || dtCedoFimPrevLinhaBase.after(dtFimPrevLinhaBase))) {
            dtFimPrevLinhaBase = dtCedoFimPrevLinhaBase;
          }

          if (dtTardeIniPrevLinhaBase != null && (dtIniLimLinhaBase == null || dtTardeIniPrevLinhaBase.before(dtIniLimLinhaBase))) {
            dtIniLimLinhaBase = dtTardeIniPrevLinhaBase;
          }

          if (dtTardeFimPrevLinhaBase != null && (dtFimLimLinhaBase == null || dtTardeFimPrevLinhaBase.after(dtFimLimLinhaBase))) {
            dtFimLimLinhaBase = dtTardeFimPrevLinhaBase;
          }
				}

				Element etapaElement = new Element("etapa");

				XMLUtils.setAttibuteValue(etapaElement, "numEtapa", numEtapa);
				XMLUtils.setAttibuteValue(etapaElement, "descricao", descricao);

				// Arguments go in the order label, baseline value, project value, matching vlrLB
				// and vlrProj in buildCampoElement.
				Element numSeqElement = buildCampoElement("Sequência", numSeqLinhaBase, numSeqProjeto);
				etapaElement.addContent(numSeqElement);

				Element codProdElement = buildCampoElement("Produto", codProdLinhaBase, codProdProjeto);
				etapaElement.addContent(codProdElement);

				Element tipValorElement = buildCampoElement("Tipo Valor", tipValorLinhaBase, tipValorProjeto);
				etapaElement.addContent(tipValorElement);

				Element valorElement = buildCampoElement("Valor", valorLinhaBase, valorProjeto);
				etapaElement.addContent(valorElement);

        Element dtCedoIniPrevElement = buildCampoElement("Início Previsto", dtCedoIniPrevLinhaBase, dtCedoIniPrevProjeto);
        etapaElement.addContent(dtCedoIniPrevElement);

        Element dtCedoFimPrevElement = buildCampoElement("Fim Previsto", dtCedoFimPrevLinhaBase, dtCedoFimPrevProjeto);
        etapaElement.addContent(dtCedoFimPrevElement);

        Element dtTardeIniPrevElement = buildCampoElement("Início Limite", dtTardeIniPrevLinhaBase, dtTardeIniPrevProjeto);
        etapaElement.addContent(dtTardeIniPrevElement);

        Element dtTardeFimPrevElement = buildCampoElement("Fim Limite", dtTardeFimPrevLinhaBase, dtTardeFimPrevProjeto);
        etapaElement.addContent(dtTardeFimPrevElement);

				mergeElement.addContent(etapaElement);
			}

			// Dados gerais do projeto / linha de base

			Element geralElement = new Element("geral");

      Element dtInicioPrevElement = buildCampoElement("Início Previsto", dtIniPrevLinhaBase, dtIniPrevProjeto);
      geralElement.addContent(dtInicioPrevElement);

      Element dtFimPrevElement = buildCampoElement("Fim Previsto", dtFimPrevLinhaBase, dtFimPrevProjeto);
      geralElement.addContent(dtFimPrevElement);

      Element dtInicioLimElement = buildCampoElement("Início Limite", dtIniLimLinhaBase, dtIniLimProjeto);
      geralElement.addContent(dtInicioLimElement);

      Element dtFimLimElement = buildCampoElement("Fim Limite", dtFimLimLinhaBase, dtFimLimProjeto);
      geralElement.addContent(dtFimLimElement);

			// Qtd. etapas analiticas

			NativeSql nativeSql = new NativeSql(jdbc);

			// Counts the leaf etapas stored in the baseline with the same NOT IN rule used for the
			// project, restricted to the current sequence. The named parameters nuFAP and seq are
			// each used twice.
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(NUMETAPA)");
			sql.append(" FROM TCSLBE");
			sql.append(" WHERE NUFAP = :nuFAP AND SEQLIBASE = :seq AND");
			sql.append(" NUMETAPA NOT IN");
			sql.append(" (SELECT NUMETAPAPAI FROM TCSLBE WHERE NUFAP = :nuFAP AND SEQLIBASE = :seq)");

			BigDecimal etapasAnaliticasLinhaBase = BigDecimal.ZERO;

			// The result set is closed in its own finally so it is released even when reading the
			// count fails.
			ResultSet rset = null;
			nativeSql.setNamedParameter("nuFAP", nuFAP);
			nativeSql.setNamedParameter("seq", seq);

			try {
				rset = nativeSql.executeQuery(sql);
				if (rset.next()) {
					etapasAnaliticasLinhaBase = rset.getBigDecimal(1);
				}
			} finally {
				if (rset != null) {
					rset.close();
				}
			}

			// The project count reuses the leaf list built above. The baseline count comes from
			// TCSLBE, filtered by NUFAP and the current baseline sequence.
			Element etapasAnaliticasElement = buildCampoElement("Etapas Analíticas", etapasAnaliticasLinhaBase, etapasProjeto
					.size());
			geralElement.addContent(etapasAnaliticasElement);

			mergeElement.addContent(geralElement);

			ctx.getBodyElement().addContent(mergeElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
		}
	}

	// Copies the etapas listed as <etapa numEtapa> children of <copiarColar>, each with its
	// subtree, team and services, under destination etapa dest of the same project. The selected
	// numbers are first put in the order the tree traversal meets them, so a parent is copied
	// before any selected descendant. CopiadorEtapas then throws for that descendant, so such a
	// selection becomes an error and the whole copy is rolled back.
	public void copiarColar(ServiceContext ctx) throws Exception {
		final Element copiarColarElement = ctx.getRequestBody().getChild("copiarColar");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(copiarColarElement, "nuFAP");
			BigDecimal numEtapaDest = XMLUtils.getRequiredAttributeAsBigDecimal(copiarColarElement, "dest");

			try {
				Collection<Element> etapas = copiarColarElement.getChildren("etapa");
				final Set<BigDecimal> etapasSet = new HashSet<BigDecimal>();
				for (Element etapaElement : etapas) {
					// This is the non-required variant, so an <etapa> without numEtapa adds null
					// to the set, which matches no tree node.
					BigDecimal numEtapa = XMLUtils.getAttributeAsBigDecimal(etapaElement, "numEtapa");
					etapasSet.add(numEtapa);
				}

				final Collection<BigDecimal> etapasOrdenadas = new ArrayList<BigDecimal>();

				DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(nuFAP, ArvoreEtapa.ARVORE_PROJETO);
				// The visitor skips nodes without a value object and collects the selected
				// NUMETAPA values in traversal order.
				TreeNavigator navigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
					public void visitNode(DefaultTreeNode node, List path, int nivel) {
						DynamicVO vo = node.getNodeVO();
						if (vo != null) {
							BigDecimal numEtapa = (BigDecimal) vo.getProperty("NUMETAPA");

							if (etapasSet.contains(numEtapa)) {
								etapasOrdenadas.add(numEtapa);
							}
						}
					}
				});
				navigator.navigate(noRaiz);

				// One CopiadorEtapas serves every selection, so its map of etapas already copied
				// spans the whole request.
				CopiadorEtapas copiadorEtapas = new CopiadorEtapas(nuFAP);
				for (BigDecimal numEtapa : etapasOrdenadas) {
					copiadorEtapas.copiarColar(numEtapa, numEtapaDest);
				}
			} catch (Exception e) {
				// Any failure during the copy marks the transaction rollback-only, so etapas
				// already created for earlier selections are undone as well.
				throwMGEExceptionRollingBack(e);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Removes the latest baseline header of project nuFAP, found with
	// getSequenciaCorrenteLinhaBase as in comparaLinhaBase; the request fails when the project has
	// none. This code removes only the LinhaBaseProjeto rows with that NUFAP and SEQUENCIA.
	public void deletaLinhaBase(ServiceContext ctx) throws Exception {
		Element linhaBaseElement = ctx.getRequestBody().getChild("linhaBase");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBaseElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, false, jdbc);
			if (seq == null) {
				throw new Exception("Não existe Linha de Base salva para ser removida.");
			}

			FinderWrapper finder = new FinderWrapper("LinhaBaseProjeto", "this.NUFAP = ? and this.SEQUENCIA = ?",
					new Object[] { nuFAP, seq });
			dwfEntityFacade.removeByCriteria(finder);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
      if (jdbc != null) {
        jdbc.closeSession();
      }
		}
	}

	// Removes the RequisitoEtapa link between requisito codReq and one etapa, then calls
	// getEtapasRequisito with the same context to append the requisito's remaining etapas to the
	// response. That call reads the same <etapasReq> element and opens its own JapeSession while
	// this one is still open. Failures mark the transaction rollback-only.
	public void desvincularEtapaDoRequisito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapaReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");

			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "codReq");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "nuFAP");

			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "numEtapa");

			dwfEntityFacade.removeEntity("RequisitoEtapa", new Object[] { nuFAP, numEtapa, codReq });

      // The refreshed list is built after the removal, so the unlinked etapa is no longer in it.
      getEtapasRequisito(ctx);
		} catch (Exception e) {
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// The bean keeps no per-instance resources, so the container lifecycle callbacks have nothing
	// to do.
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	// Returns the project's etapa tree as the XML text produced by ProjectBuilder, encoded to
	// bytes. montaArvoreEtapa first runs SintetizadorEtapas over the tree, so parent etapas carry
	// the dates, values and times rolled up from their leaves. PrintWriter over the byte stream
	// encodes with the platform default charset.
	public byte[] exportFAPtoProject(BigDecimal nuFAP) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DefaultTreeNode node = montaArvoreEtapa(nuFAP);

			ProjectBuilder builder = new ProjectBuilder(dwfEntityFacade);
			String xmlProject = builder.process(node);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
			PrintWriter printWriter = new PrintWriter(byteArrayOutputStream);
			printWriter.print(xmlProject);
			printWriter.flush();
			byteArrayOutputStream.flush();

			return byteArrayOutputStream.toByteArray();
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Identifies an insumo by product and control; the volume is carried along but not part of equality
	private class InsumoKey {
		private BigDecimal codProd;
		/**
		 * Unit in which the insumo quantity was requested; geraRequisicoes sets it after
		 * construction and uses it to convert to the product's default unit. When several insumos
		 * share a key, HashMap.put keeps the key object first stored, so the first insumo's unit
		 * is the one used.
		 */
		private String codVol;
		private String controle;

		/**
		 * Normalizes inputs so lookups match: a null product becomes zero and a null or empty
		 * control becomes a single space. Example: keys built from (10, null) and (10, "") are
		 * equal.
		 */
		public InsumoKey(BigDecimal codProd, String controle) {
			super();

			this.codProd = BigDecimalUtil.getValueOrZero(codProd);
			this.controle = (StringUtils.getEmptyAsNull(controle) == null ? " " : controle);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof InsumoKey)) {
				return false;
			}

			InsumoKey ik = (InsumoKey) o;

			// compareTo ignores BigDecimal scale, so products 10 and 10.00 compare as the same
			// here.
			if (codProd.compareTo(ik.codProd) == 0 && controle.equals(ik.controle)) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Hash of the concatenated text; for example control " " and product 10 hash the
			// string " 10".
			return (controle + codProd).hashCode();
		}
	}

	// Creates requisition notes for the etapas listed under <etapas NUFAP>. For each etapa with
	// insumos it works out, per product and control, how much of the requested quantity earlier
	// requisitions of that etapa have not yet covered. If anything is left it clones the model
	// note named by parameter nota.modelo.requisicao.fap, adds one item per uncovered insumo key,
	// and links the new note to the etapa through EtapaPorRequisicao. The response is
	// <REQUISICOES> holding the number of notes created; a failure rolls back every note of the
	// call.
	public void geraRequisicoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element etapasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasElement, "NUFAP");
			List<?> etapas = etapasElement.getChildren();

			// getValueOrZero turns an unset parameter into zero, which the check below rejects
			// before any work is done.
			BigDecimal nuNotaReq = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("nota.modelo.requisicao.fap"));
			if (nuNotaReq.intValue() == 0) {
				throw new Exception("O parâmetro 'NOTAMODREQFAP' não possui o número do modelo de requisição para a FAP.");
			}

			// Session property set for the rest of this JapeSession, before CACHelper creates any
			// note.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper cacHelper = new CACHelper();
			DynamicVO requisicaoVO = null;
			DynamicVO etapaVO;
			BigDecimal nuNota; 
			BigDecimal numEtapa; 
			int totalRequisicoes = 0;
			Collection<?> insumos;
			Collection<?> etapasPorRequisicao;
			Iterator<?> etapasIt = etapas.iterator();

			while (etapasIt.hasNext()) {
				Element etapaElement = (Element) etapasIt.next();
				// Etapa numbers come from the NUMETAPA attribute of every child element, whatever
				// the element name.
				numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "NUMETAPA");
				etapaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object [] {nuFAP, numEtapa});
				insumos = etapaVO.asCollection("InsumoEtapa");

				// An etapa without insumos produces no requisition.
				if (insumos.isEmpty()) {
					continue;
				}

				// Quantities already requested: every item of every note linked to this etapa
				// through EtapaPorRequisicao is summed per InsumoKey. Example: two earlier notes
				// with 3 and 2 units of product 10 without control give 5 under key (10, " ").
				Map<InsumoKey, BigDecimal> qtdeLancadaPorInsumo = new HashMap<InsumoKey, BigDecimal>();
				etapasPorRequisicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaPorRequisicao", "this.NUFAP = ? AND this.NUMETAPA = ?", new Object [] {nuFAP, numEtapa}));
				Iterator<?> etapasPorRequisicaoIt = etapasPorRequisicao.iterator();

				while (etapasPorRequisicaoIt.hasNext()) {
					DynamicVO etapaPorRequisicaoVO = (DynamicVO) etapasPorRequisicaoIt.next();

					// A link whose note no longer exists throws FinderException, which is
					// swallowed, so that link simply adds nothing.
					try {
						DynamicVO reqVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object [] {etapaPorRequisicaoVO.asBigDecimal("NUNOTA")});
						Collection<?> itensNota = reqVO.asCollection("ItemNota");
						Iterator<?> itensNotaIt = itensNota.iterator();

						while (itensNotaIt.hasNext()) {
							DynamicVO itemVO = (DynamicVO) itensNotaIt.next();
							InsumoKey insumoKey = new InsumoKey(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"));
							BigDecimal qtd = BigDecimal.ZERO;

							if (qtdeLancadaPorInsumo.containsKey(insumoKey)) {
								qtd = qtdeLancadaPorInsumo.get(insumoKey);
							}

							qtdeLancadaPorInsumo.put(insumoKey, qtd.add(itemVO.asBigDecimalOrZero("QTDNEG")));
						}
					} catch (FinderException e) {
					}
				}

				// Quantities requested by the etapa's insumos, summed per key in each insumo's own
				// unit (CODVOL).
				Map<InsumoKey, BigDecimal> qtdeSolicitadaPorInsumo = new HashMap<InsumoKey, BigDecimal>();
				Iterator<?> insumosIt = insumos.iterator();

				while (insumosIt.hasNext()) {
					DynamicVO insumoVO = (DynamicVO) insumosIt.next();
					InsumoKey insumoKey = new InsumoKey(insumoVO.asBigDecimal("CODPROD"), insumoVO.asString("CONTROLE"));
					insumoKey.codVol = insumoVO.asString("CODVOL");
					BigDecimal qtd = BigDecimal.ZERO;

					if (qtdeSolicitadaPorInsumo.containsKey(insumoKey)) {
						qtd = qtdeSolicitadaPorInsumo.get(insumoKey);
					}

					qtdeSolicitadaPorInsumo.put(insumoKey, qtd.add(insumoVO.asBigDecimalOrZero("QTDNEG")));
				}

				Map<InsumoKey, BigDecimal> saldoPorInsumo = new HashMap<InsumoKey, BigDecimal>();

				for (Map.Entry<InsumoKey, BigDecimal> entry : qtdeSolicitadaPorInsumo.entrySet()) {
					InsumoKey insumoKey = entry.getKey();
					BigDecimal qtdeSolicitada = entry.getValue();
					// The product's default unit decides whether a conversion is needed; when it
					// equals the insumo's unit the requested total is used as it is.
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object [] {insumoKey.codProd});
					BigDecimal qtdeSolicitadaVolPadrao = qtdeSolicitada;

					if (!produtoVO.asString("CODVOL").equals(insumoKey.codVol)) {
						qtdeSolicitadaVolPadrao =
								UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, qtdeSolicitada, insumoKey.controle, insumoKey.codVol,
										produtoVO.asString("CODVOL"));
					}

					BigDecimal qtdeLancada = BigDecimalUtil.getValueOrZero(qtdeLancadaPorInsumo.get(insumoKey));
					// Balance to request is the requested total in the default unit minus what
					// earlier notes already hold. Example: the insumos ask for 8, earlier notes
					// hold 5, so 3 goes on the new note; if earlier notes hold 8 or more the key
					// is dropped.
					BigDecimal saldo = qtdeSolicitadaVolPadrao.subtract(qtdeLancada);

					// Verifica se tem saldo para requisitar o insumo
					if (saldo.doubleValue() > 0) {
						saldoPorInsumo.put(insumoKey, saldo);
					}
				}

				// When every key is already covered no note is created for this etapa and the
				// counter does not move.
				if (saldoPorInsumo.isEmpty()) {
					continue;
				}

				DynamicVO reqModeloVO = null;

				// The model note is looked up inside the loop, so a model number that does not
				// exist only fails once some etapa actually needs a requisition.
				try {
					reqModeloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object [] {nuNotaReq});
				} catch (FinderException e) {
					throw new Exception("O modelo de requisição definido no parâmetro 'NOTAMODREQFAP' não existe no banco de dados: " + nuNotaReq);
				}

				Timestamp hoje = new Timestamp(TimeUtils.getToday());
				// The clone starts with every header value of the model note. NUNOTA and the
				// primary key are cleared so the clone is inserted as a new note, and partner,
				// dates, user, movement type and pending flag then come from the project, today
				// and the model's TOP.
				requisicaoVO = reqModeloVO.buildClone();
				DynamicVO topVO = reqModeloVO.asDymamicVO("TipoOperacao");
				DynamicVO fapVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] {nuFAP});
				requisicaoVO.setProperty("NUNOTA", null);
				requisicaoVO.setPrimaryKey(null);
				requisicaoVO.setProperty("CODPARC", fapVO.asBigDecimal("CODPARC"));
				requisicaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				requisicaoVO.setProperty("DTNEG", hoje);
				requisicaoVO.setProperty("DTMOV", hoje);
				// HRMOV is the current time formatted as HHmmss and read as a number, so 14:05:09
				// becomes 140509.
				requisicaoVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
				requisicaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				requisicaoVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
				requisicaoVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
				StringBuffer obs = new StringBuffer();
				obs	.append("FAP ")
					.append(nuFAP)
					.append(": ")
					.append(etapaVO.asString("DESCRICAO"));
				// Accented characters in the observation are replaced before it is stored.
				StringUtils.replaceAccentuatedChars(obs);
				requisicaoVO.setProperty("OBSERVACAO", obs.toString());
				// The company comes from the project's linked note (CabecalhoNota.CODEMP of
				// ProjetoServico) and fills both CODEMP and CODEMPNEGOC.
				BigDecimal codEmp = fapVO.asBigDecimal("CabecalhoNota.CODEMP");
				requisicaoVO.setProperty("CODEMP", codEmp);
				requisicaoVO.setProperty("CODEMPNEGOC", codEmp);
				// The header is created through CACHelper so the note pipeline's business rules
				// run; the persisted entity it returns supplies the NUNOTA that the items need.
				BarramentoRegra bregras = cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", requisicaoVO, null, null));
				PersistentLocalEntity cabEntity = bregras.getState().getEntity();
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				nuNota = cabVO.asBigDecimal("NUNOTA");
				DynamicVO itemVO;
				Collection<PrePersistEntityState> itens = new ArrayList<PrePersistEntityState>();
				Iterator<?> insumosItensIt = insumos.iterator();

				while (insumosItensIt.hasNext()) {
					DynamicVO insumoVO = (DynamicVO) insumosItensIt.next();
					InsumoKey insumoKey = new InsumoKey(insumoVO.asBigDecimal("CODPROD"), insumoVO.asString("CONTROLE"));

					// Only the first insumo of each key with a positive balance gets an item, with
					// the balance as QTDNEG.
					if (BigDecimalUtil.getValueOrZero(saldoPorInsumo.get(insumoKey)).doubleValue() > 0) {
						itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
						itemVO.setProperty("NUNOTA", nuNota);
						itemVO.setProperty("CODPROD", insumoKey.codProd);
						itemVO.setProperty("QTDNEG", saldoPorInsumo.get(insumoKey));
						// Unit, origin local and control come from the insumo that produced the
						// item, while QTDNEG is the balance worked out in the product's default
						// unit when the units differed.
						itemVO.setProperty("CODVOL", insumoVO.asString("CODVOL"));
						itemVO.setProperty("CODLOCALORIG", insumoVO.asBigDecimal("CODLOCAL"));
						itemVO.setProperty("CONTROLE", insumoVO.asString("CONTROLE"));
						itens.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
						saldoPorInsumo.remove(insumoKey);
					}
				}

				// All items of the note go to CACHelper in a single call after the loop.
				cacHelper.incluirAlterarItem(nuNota, ctx, itens, true);
				// Linking the note to the etapa makes its items count as already requested on the
				// next run, so repeating the request does not duplicate quantities already
				// covered.
				DynamicVO etapaPorRequisicaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPorRequisicao");
				etapaPorRequisicaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				etapaPorRequisicaoVO.setProperty("NUMETAPA", numEtapa);
				etapaPorRequisicaoVO.setProperty("NUFAP", nuFAP);
				dwfEntityFacade.createEntity("EtapaPorRequisicao", (EntityVO) etapaPorRequisicaoVO);
				totalRequisicoes++;
			}

			// Sets the InsumoEtapa DAO's last cache invalidation time to now once every note has
			// been created.
			EntityDAO daoInsumoEtapa = dwfEntityFacade.getDAOInstance("InsumoEtapa");
			daoInsumoEtapa.setLastCacheInvalidateTime(System.currentTimeMillis());
			Element requisicoes = new Element("REQUISICOES");
			XMLUtils.setText(requisicoes, totalRequisicoes);
			ctx.getBodyElement().addContent(requisicoes);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Computes project-wide hour fields for <projeto nuFAP>. horasAlocadas is the total from
	// ProjetoUtils.getTotalMinutosProjeto, horasADefinir subtracts the VALOR of each etapa that
	// has one, horasGastas is the conformity time spent in the project's OS items, and
	// horasDisponiveis is total minus spent. Example: 6000 total minutes, etapa values worth 4800
	// and 900 spent give 1200 to define and 5100 available, each shown via minutes2Time and
	// getDisplayableTime.
	public void getCamposCalculados(ServiceContext ctx) throws Exception {

		Element projElement = ctx.getRequestBody().getChild("projeto");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElement, "nuFAP");
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			this.setupContext((AuthenticationInfo)ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element fields = new Element("fields");

			int totalMinutes = ProjetoUtils.getTotalMinutosProjeto(nuFAP);
			fields.setAttribute("horasAlocadas", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalMinutes)));

			FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.VALOR is not null", new Object[] {nuFAP});
			Collection<EtapaProjetoVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
			int minutes = totalMinutes;

			for (EtapaProjetoVO etapaProjetoVO : result) {
				// VALOR is stored in time format, so it is converted to minutes before it is
				// subtracted.
				minutes -= TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
			}

			BigDecimal time = TimeUtils.minutes2Time(minutes);
			String displayTime = TimeUtils.getDisplayableTime(time);
			fields.setAttribute("horasADefinir", displayTime);

			// Counts only items with positive time that are neither charged (COBRAR = N) nor
			// rework (RETRABALHO = N), the same conformity filter used by calcularTempoExecutado.
			StringBuffer sql = new StringBuffer();
			sql
				.append("SELECT SUM(ITE.TEMPGASTO) ")
				.append("FROM TCSITE ITE, TCSOSE OSE ")
				.append("WHERE ")
				.append("ITE.NUMOS = OSE.NUMOS ")
				.append("AND ITE.TEMPGASTO > 0 ")
				.append("AND ITE.COBRAR = 'N' ")
				.append("AND ITE.RETRABALHO = 'N' ")
				.append("AND OSE.NUFAP = ?");

			Collection<Object> params = new ArrayList<Object>();
			params.add(nuFAP);
			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			BigDecimal sum = null;

			if (rset.next()) {
				sum = rset.getBigDecimal(1);
				BigDecimal sumTime = TimeUtils.minutes2Time(sum);
				displayTime = TimeUtils.getDisplayableTime(sumTime);
				fields.setAttribute("horasGastas", displayTime);
			} else {
				fields.setAttribute("horasGastas", "00:00");
			}

			if (sum != null) {
				totalMinutes -= BigDecimalUtil.getValueOrZero(sum).intValue();
				time = TimeUtils.minutes2Time(totalMinutes);
				displayTime = TimeUtils.getDisplayableTime(time);
				fields.setAttribute("horasDisponiveis", displayTime);
			} else {
				fields.setAttribute("horasDisponiveis", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalMinutes)));
			}

			ctx.getBodyElement().addContent(fields);
		} finally {
			// Each resource is closed only if it was obtained, so a failure before openSession
			// does not reach a close on null.
			if (jdbc != null) {
				jdbc.closeSession();
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

	// Launches service orders for the etapas listed under <dadosLanc>. For each etapa it takes the
	// executors chosen by tipoLancamento that are authorized for the etapa's service, skips those
	// already holding an OS item in that etapa, and creates an OS for the first remaining
	// executor, adding the others as items of that OS unless lancOSSeparada asks for one OS each.
	// It returns a <lancadas> list of every item of the OS numbers created. The remote
	// OrdemServicoSF bean is created per call and removed in finally.
	public void lancarOSEtapas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		OrdemServicoSF osFacade = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			InitialContext jndi = new InitialContext();
			OrdemServicoSFHome home = (OrdemServicoSFHome) jndi.lookup("ejb/OrdemServicoSFRemote");
			// The bean is created with the caller's AuthenticationInfo; a null result stops the
			// request before any parameter is read.
			osFacade = home.create((AuthenticationInfo) ctx.getAutentication());
			if (osFacade == null)
				throw new Exception("Não foi possível obter o OSFacade!");

			Element dadosLancElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosLanc");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "nuFAP");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codProd");
			BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codMotivo");
			BigDecimal codStatus = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codStatus");
			String tipoLancamento = XMLUtils.getRequiredAttributeAsString(dadosLancElem, "tipoLancamento");
			boolean lancOSSeparada = XMLUtils.getAttributeAsBoolean(dadosLancElem, "lancOSSeparada");//@formatter:off
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			final Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			final Collection<Element> etapasElemList = XMLUtils.getRequiredChild(dadosLancElem, "etapas").getChildren();
			for(Element etapaElem:etapasElemList)nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem,"numEtapa"));
			
			final ServExecParam servExecParams = new ServExecParam();
			servExecParams.nuFAP = nuFAP;
			servExecParams.codProd = codProd;
			servExecParams.tipoLancamento = tipoLancamento;
			servExecParams.nunsEtapas = nunsEtapas;
			// Only executors with an authorization row for the product and service are kept;
			// unauthorized ones are dropped inside buildInfoExecutante.
			servExecParams.somenteAptos = true;

			// Explicit executors are read only when the element exists, and getInfoExecutantes
			// uses them only in mode E.
			Element executantesElem = dadosLancElem.getChild("executantes");
			if(executantesElem!=null) {
				Collection<Element> execsElemList = executantesElem.getChildren();
				servExecParams.codsExecs = new ArrayList<BigDecimal>();
				for(Element execElem:execsElemList) {
					servExecParams.codsExecs.add(XMLUtils.getRequiredAttributeAsBigDecimal(execElem,"codExec"));
				}
			}
			
			//@formatter:on
			final DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] { nuFAP });
			Collection<BigDecimal> numOSsLancadas = new ArrayList<BigDecimal>();

			Collection<DynamicVO> etapasVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", "this.NUFAP = ?  and this.NUMETAPA inCollection[]", new Object[] { nuFAP, nunsEtapas }));

			// Prepared once and reused with new parameters for every executor and etapa. It
			// returns a row only when the executor belongs to the etapa team (TCSFEE) and has no
			// OS item in that etapa of this project yet.
			NativeSql quePodeLancar = new NativeSql(jdbc);
			quePodeLancar.setReuseStatements(true);//@formatter:off
			quePodeLancar.appendSql(" SELECT 1");
			quePodeLancar.appendSql(" FROM ");
			quePodeLancar.appendSql(" 	TCSFEE FEE");//Que pode ser do executante
			quePodeLancar.appendSql(" WHERE ");
			quePodeLancar.appendSql(" 	FEE.NUFAP = :NUFAP AND");
			quePodeLancar.appendSql(" 	FEE.NUMETAPA = :NUMETAPA AND");
			quePodeLancar.appendSql(" 	FEE.CODUSU = :CODUSU AND");
			quePodeLancar.appendSql(" 	NOT EXISTS(	SELECT 1 ");//Ainda não teve alguma OS lançada.
			quePodeLancar.appendSql(" 				FROM ");
			quePodeLancar.appendSql(" 					TCSITE ITE");
			quePodeLancar.appendSql(" 					INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS)");
			quePodeLancar.appendSql(" 				WHERE ");
			quePodeLancar.appendSql(" 					OSE.NUFAP = FEE.NUFAP AND");
			quePodeLancar.appendSql(" 					ITE.NUMETAPA = FEE.NUMETAPA AND");
			quePodeLancar.appendSql(" 					ITE.CODUSU = FEE.CODUSU)");
			//@formatter:on
			for (DynamicVO etapaVO : etapasVOList) {
				servExecParams.etapaVO = etapaVO;
				Collection<ServicoPorExecutante> infoExecsAptos = this.getInfoExecutantes(servExecParams);
				// count and numOS are per etapa: the first executor launched in an etapa opens a
				// new OS and later executors are attached to it.
				int count = 0;
				BigDecimal numOS = null;
				for (ServicoPorExecutante infoExec : infoExecsAptos) {
					Timestamp dtLimite = etapaVO.asTimestamp("DTCEDOFIMPREV");
					Timestamp dhPrevista = etapaVO.asTimestamp("DTCEDOINIPREV");
					// Both etapa dates are required for every executor considered, and the check
					// runs before the launch test, so an etapa without dates fails the whole
					// request even when nothing would be launched there.
					if (dhPrevista == null)
						throw new IllegalStateException("Não é possível realizar o lançamento pois a etapa \"" + etapaVO.asString("DESCRICAO") + "\" não possui a data \"Início\" definida.");
					if (dtLimite == null)
						throw new IllegalStateException("Não é possível realizar o lançamento pois a etapa \"" + etapaVO.asString("DESCRICAO") + "\" não possui a data \"Fim\" definida.");

					quePodeLancar.setNamedParameter("NUFAP", nuFAP);
					quePodeLancar.setNamedParameter("NUMETAPA", etapaVO.asBigDecimal("NUMETAPA"));
					quePodeLancar.setNamedParameter("CODUSU", infoExec.codExec);
					ResultSet rsQuePodeLancar = quePodeLancar.executeQuery();
					// No row means the executor is not on the etapa team or already has an OS item
					// there; either way nothing is launched for them.
					if (!rsQuePodeLancar.next())
						continue;// já tem OS lançada

					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("codParc", projetoVO.asBigDecimal("CODPARC"));
					params.put("codContato", projetoVO.asBigDecimal("CODCONTATO"));
					params.put("codAtendente", codUsuLogado);

					params.put("codMotivo", codMotivo);
					params.put("codProd", codProd);
					params.put("codResponsavel", projetoVO.asBigDecimal("CODCOORD"));
					params.put("codServ", infoExec.codServ);
					params.put("codSit", codStatus);
					params.put("codUsuario", infoExec.codExec);
					params.put("nuEtapa", etapaVO.asBigDecimal("NUMETAPA"));
					params.put("nuFap", projetoVO.asBigDecimal("NUFAP"));
					params.put("nuNota", projetoVO.asBigDecimal("NUNOTA"));
					params.put("classificacao", "C");
					// The project's own cost center wins; otherwise getCodCenCusByPedido takes the
					// one from the project's linked order, or null when that lookup fails.
					if (projetoVO.asBigDecimal("CODCENCUS") != null) {
						params.put("codCenCus", projetoVO.asBigDecimal("CODCENCUS"));
					} else {
						params.put("codCenCus", this.getCodCenCusByPedido(projetoVO.asBigDecimal("NUFAP"), projetoVO.asBigDecimal("NUNOTA")));
					}
					String descricao = "Execução da etapa " + etapaVO.asString("DESCRICAO");
					params.put("descricao", descricao);
					params.put("dtLimite", dtLimite);
					params.put("dhPrevista", dhPrevista);
					// temPrevisto receives the same end date as dtLimite.
					params.put("temPrevisto", dtLimite);

					// Example with three executors and lancOSSeparada false: the first call
					// creates OS 500 and the next two add items to OS 500; with lancOSSeparada
					// true three separate OS are created.
					if (count == 0 || lancOSSeparada) {
						osFacade.incluirOrdemDeServico(params);
						// getCabecalhoCorrente reflects the OS just created, so its number is read
						// right after the insert.
						numOS = osFacade.getCabecalhoCorrente().numos.getData();
						numOSsLancadas.add(numOS);
					} else {
						params.put("numOS", numOS);
						osFacade.incluirItem(params);
					}
					count++;
				}
			}
			if (!numOSsLancadas.isEmpty()) {
				NativeSql sql15 = new NativeSql(jdbc);//@formatter:off
				sql15.appendSql(" SELECT");
				sql15.appendSql("		OSE.NUMOS,");
				sql15.appendSql("		ITE.NUMITEM,");
				sql15.appendSql("		OSE.DESCRICAO,");
				sql15.appendSql("		USU.NOMEUSU");
				sql15.appendSql(" FROM ");
				sql15.appendSql("		TCSITE ITE");
				sql15.appendSql("		INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
				sql15.appendSql("		INNER JOIN TSIUSU USU ON (ITE.CODUSU = USU.CODUSU) ");
				sql15.appendSql(" WHERE ");
				sql15.appendSql("		ITE.NUMOS IN (");
				//@formatter:on
				int count = 0;
				for (BigDecimal numOS : numOSsLancadas) {
					// Builds the IN list with one placeholder per launched OS; two OS give IN (
					// ?,? ).
					sql15.appendSql(count == 0 ? "?" : ",?");
					sql15.addParameter(numOS);
					++count;
				}
				sql15.appendSql(" ) ");
				sql15.appendSql(" ORDER BY 1,2");

				ResultSet rs = sql15.executeQuery();
				Element lancadasElem = new Element("lancadas");
				while (rs.next()) {
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUMOS", rs.getBigDecimal("NUMOS"));
					XMLUtils.addContentElement(itemElem, "NUMITEM", rs.getBigDecimal("NUMITEM"));
					XMLUtils.addContentElement(itemElem, "DESCRICAO", rs.getString("DESCRICAO"));
					XMLUtils.addContentElement(itemElem, "EXECUTANTE", rs.getString("NOMEUSU"));
					lancadasElem.addContent(itemElem);
				}
				ctx.getBodyElement().addContent(lancadasElem);
			}
		} catch (Exception e) {
			this.throwMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Errors from remove are ignored so they cannot replace the response or an exception
			// already on its way out.
			if (osFacade != null)
				try {
					osFacade.remove();
				} catch (Exception e2) {
				}
		}
	}

	// Grants executor codExec the right to perform service codServ for product codProd by creating
	// a ServicoProdutoExecutante row, the entity aptoParaExecucao looks up. When the row already
	// exists the call does nothing; failures mark the transaction rollback-only.
	public void autorizarServicoExecutante(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codProd");
			BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codServ");
			BigDecimal codExec = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codExec");

			try {
				dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[] { codProd, codServ, codExec });//se já tem autorização não cria novamente
			} catch(ObjectNotFoundException e) {
				DynamicVO servProdExecVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
				servProdExecVO.setProperty("CODPROD", codProd);
				servProdExecVO.setProperty("CODSERV", codServ);
				servProdExecVO.setProperty("CODUSU", codExec);
				dwfEntityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) servProdExecVO);
			}
		} catch (Exception e) {
			this.throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Returns the OS motives and statuses valid for the services of the given etapas, merged into
	// one list each. The maps from OrdemServicoFacade are combined in LinkedHashMaps, so a code
	// shared by two services appears once, at the place where it first appeared, with the label of
	// the last service that had it.
	public void getInfoStatusMotivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		OrdemServicoFacade osFacade = null; 

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			InitialContext jndi = new InitialContext();
			// This facade is looked up under a different JNDI name and interface than the
			// OrdemServicoSF used for launching.
			OrdemServicoFacadeHome home = (OrdemServicoFacadeHome) jndi.lookup("mge/serv/ejb/session/OrdemServicoFacadeBean");
			osFacade = home.create((AuthenticationInfo) ctx.getAutentication());
			if (osFacade == null)
				throw new Exception("Não foi possível obter o OSFacade!");

			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");

			Collection<BigDecimal> numEtapas = new ArrayList<BigDecimal>();
			Collection<Element> etapasElemList = projElem.getChildren("etapa");
			for (Element etapaElem : etapasElemList)
				numEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));

			Map<String, String> motivos = new LinkedHashMap<String, String>();
			Map<String, String> status = new LinkedHashMap<String, String>();

			Collection<DynamicVO> etapasVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", "this.NUFAP = ?  and this.NUMETAPA inCollection[]", new Object[] { nuFAP, numEtapas }));
			for (DynamicVO etapaVO : etapasVOList) {
				// The etapa's CODPROD is its service code.
				BigDecimal codServ = etapaVO.asBigDecimal("CODPROD");

				motivos.putAll(osFacade.getMotivosServicoAsMap(codServ));
				status.putAll(osFacade.getStatusServicoAsMap(codServ));
			}

			Element infoStatusMotivo = new Element("info");
			Element statusListElem = new Element("status");
			for(Map.Entry<String,String> entry: status.entrySet()) {
				Element statusElem = new Element("status");
				XMLUtils.addContentElement(statusElem,"valor",entry.getKey());
				XMLUtils.addContentElement(statusElem,"label",entry.getValue());
				statusListElem.addContent(statusElem);
			}
			infoStatusMotivo.addContent(statusListElem);
			
			Element motivosElem = new Element("motivos");
			for(Map.Entry<String,String> entry: motivos.entrySet()) {
				Element motivoElem = new Element("motivo");
				XMLUtils.addContentElement(motivoElem,"valor",entry.getKey());
				XMLUtils.addContentElement(motivoElem,"label",entry.getValue());
				motivosElem.addContent(motivoElem);
			}
			infoStatusMotivo.addContent(motivosElem);
			
			ctx.getBodyElement().addContent(infoStatusMotivo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if(osFacade!=null) try{osFacade.remove();}catch(Exception e){/*no-op*/}
		}
	}

	public void getInfoLancamentoOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");

			Element infoElem = new Element("info");

			Element produtosProjetoElem = new Element("produtos");
			Collection<DynamicVO> produtosProjeto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoProjeto", "this.NUFAP = ?", new Object[] { nuFAP }));
			for (DynamicVO produtoProjetoVO : produtosProjeto) {
				Element produtoProjetoElem = new Element("produto");
				XMLUtils.addContentElement(produtoProjetoElem, "CODPROD", produtoProjetoVO.asBigDecimal("CODPROD"));
				XMLUtils.addContentElement(produtoProjetoElem, "DESCRPROD", produtoProjetoVO.asString("Produto.DESCRPROD"));
				produtosProjetoElem.addContent(produtoProjetoElem);
			}
			infoElem.addContent(produtosProjetoElem);

			MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.os.cad.servicosExecutante", ((AuthenticationInfo) ctx.getAutentication()).getUserID());

			boolean podeAutorizarServExec = resourceAuthorization.hasAuthorization("A") || resourceAuthorization.hasAuthorization("I");
			XMLUtils.addAttributeElement(infoElem, "podeAutorizarServExec", String.valueOf(podeAutorizarServExec));

			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Parameter bundle for getInfoExecutantes. etapaVO, when set, restricts the search to that
	// single etapa, as lancarOSEtapas does per etapa; when null the etapas in nunsEtapas are
	// loaded. somenteAptos drops executors without authorization.
	private class ServExecParam {
		BigDecimal nuFAP;
		BigDecimal codProd;
		String tipoLancamento;
		Collection<BigDecimal> nunsEtapas;
		Collection<BigDecimal> codsExecs;
		DynamicVO etapaVO;
		boolean somenteAptos;
	}	

	/**
	 * Consulta quais executantes estão aptos ou inaptos para o serviço das
	 * etapas informadas.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getInfoServicoExecutante(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "codProd");
			String tipoLancamento = XMLUtils.getRequiredAttributeAsString(projElem, "tipoLancamento");
			
			Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			Collection<Element> etapasElemList = XMLUtils.getRequiredChild(projElem, "etapas").getChildren();
			for (Element etapaElem : etapasElemList) {
				nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));
			}
			
			ServExecParam params = new ServExecParam();
			params.nuFAP = nuFAP;
			params.codProd = codProd;
			params.tipoLancamento = tipoLancamento;
			params.nunsEtapas = nunsEtapas;
			
			Element executantesElem = projElem.getChild("executantes");
			if (executantesElem != null) {
				Collection<Element> execsElemList = executantesElem.getChildren();
				params.codsExecs = new ArrayList<BigDecimal>();
				for (Element execElem : execsElemList) {
					params.codsExecs.add(XMLUtils.getRequiredAttributeAsBigDecimal(execElem, "codExec"));
				}
			}
			
			// Coleta informações de servico por executante
			Collection<ServicoPorExecutante> distinctInfoServsExec = new HashSet<ServicoPorExecutante>();
			// Results for several etapas are merged into a HashSet, and ServicoPorExecutante
			// equality uses only executor and service, so an executor listed for two etapas with
			// the same service appears once.
			distinctInfoServsExec.addAll(getInfoExecutantes(params));

			List<ServicoPorExecutante> sortedInfo = new ArrayList<ServicoPorExecutante>(distinctInfoServsExec);
			// Orders the merged rows by executor name for display.
			Collections.sort(sortedInfo, new Comparator<ServicoPorExecutante>() {
				@Override
				public int compare(ServicoPorExecutante o1, ServicoPorExecutante o2) {
					return o1.nomeExec.compareTo(o2.nomeExec);
				}
			});

			Element servicosExecElem = new Element("servicosExec");
			// totalImpedimento counts executors not authorized for the service; somenteAptos is
			// left false here, so unauthorized executors are kept and reported with APTO false.
			int totalImpedimento = 0;
			for (ServicoPorExecutante infoServExec : sortedInfo) {
				Element servicoExecElem = new Element("servicoExec");
				if (!infoServExec.apto) {
					totalImpedimento++;
				}
				XMLUtils.addContentElement(servicoExecElem, "APTO", String.valueOf(infoServExec.apto));
				XMLUtils.addContentElement(servicoExecElem, "CODEXEC", infoServExec.codExec);
				XMLUtils.addContentElement(servicoExecElem, "NOMEEXEC", infoServExec.nomeExec);
				XMLUtils.addContentElement(servicoExecElem, "CODSERV", infoServExec.codServ);
				XMLUtils.addContentElement(servicoExecElem, "NOMESERV", infoServExec.nomeServ);
				servicosExecElem.addContent(servicoExecElem);
			}	
			XMLUtils.addAttributeElement(servicosExecElem, "totalImpedimento", String.valueOf(totalImpedimento));
			ctx.getBodyElement().addContent(servicosExecElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Lists, for each etapa considered, the executors chosen by params.tipoLancamento and whether
	// each is authorized (apto) for the etapa's service and params.codProd. Mode E uses the
	// request's executors for every etapa; P uses the principal team member, falling back to the
	// first member when none is flagged; other modes use all team members. The JDBC session behind
	// the prepared check is closed before returning.
	private Collection<ServicoPorExecutante> getInfoExecutantes(ServExecParam params) throws Exception {
		JdbcWrapper jdbc = null;
		Collection<ServicoPorExecutante> infoServsExec = new ArrayList<ServicoPorExecutante>();		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Collection<BigDecimal> codExecs = new ArrayList<BigDecimal>();
			if ("E".equals(params.tipoLancamento)) {
				codExecs.addAll(params.codsExecs); 
			}
			
			NativeSql queValidaServExec = new NativeSql(jdbc);
			// One reusable statement checks TGFSEU for the (product, user, service) triple;
			// buildInfoExecutante rebinds it for each executor.
			queValidaServExec.appendSql("SELECT 1 FROM TGFSEU WHERE CODPROD = :CODPROD AND CODUSU = :CODUSU AND CODSERV = :CODSERV");
			queValidaServExec.setReuseStatements(true);
			
			Collection<DynamicVO> etapasVOList = null;
			if (params.etapaVO != null) {
				etapasVOList = Arrays.asList(params.etapaVO);
			} else {
				etapasVOList = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", 
						"this.NUFAP = ?  and this.NUMETAPA inCollection[]",
						new Object[] {params.nuFAP, params.nunsEtapas}));
			}
			
			for (DynamicVO etapaVO : etapasVOList) {
				BigDecimal codServ = etapaVO.asBigDecimal("CODPROD");
				if (!"E".equals(params.tipoLancamento)) {
					Collection<DynamicVO> equipeEtapaList = etapaVO.asCollection("EquipeEtapa");
					// A fresh list per etapa in modes other than E, so executors of one etapa do
					// not carry into the next.
					codExecs = new ArrayList<BigDecimal>();
					// Executante principal
					if ("P".equals(params.tipoLancamento)) {
						if (!equipeEtapaList.isEmpty()) {
							// Defaults to the first member so an etapa whose members all have
							// PRINCIPAL other than S still yields one executor; an etapa with no
							// team yields none.
							DynamicVO membroPrincipalVO = equipeEtapaList.iterator().next();
							for (DynamicVO membroVO : equipeEtapaList) {
								if ("S".equals(membroVO.asString("PRINCIPAL"))) {
									membroPrincipalVO = membroVO;
									break;
								}
							}
							codExecs.add(membroPrincipalVO.asBigDecimal("CODUSU"));
						}
					} 
					// Qualquer executante
					else {
						for (DynamicVO membroVO : equipeEtapaList) {
							codExecs.add(membroVO.asBigDecimal("CODUSU"));
						}
					}
				}
				infoServsExec.addAll(buildInfoExecutante(params.codProd, codServ, codExecs, 
						queValidaServExec, params.somenteAptos));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return infoServsExec;
	}
	
	// Runs the authorization query once per executor. With somenteAptos true an unauthorized
	// executor is skipped before any lookup; otherwise the user and service names are loaded and
	// an entry is added with apto false.
	private Collection<ServicoPorExecutante> buildInfoExecutante(BigDecimal codProd, BigDecimal codServ, 
			Collection<BigDecimal> codExecs, NativeSql queValidaServExec, 
			boolean somenteAptos) throws Exception {
		Collection<ServicoPorExecutante> infoServsExec = new ArrayList<ProjetoSPBean.ServicoPorExecutante>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for (BigDecimal codExec : codExecs) {
			queValidaServExec.setNamedParameter("CODPROD", codProd);
			queValidaServExec.setNamedParameter("CODUSU", codExec);
			queValidaServExec.setNamedParameter("CODSERV", codServ);
			ResultSet rsQueValidaServExec = queValidaServExec.executeQuery();
			// Any row means authorized; the query selects only a constant.
			boolean apto = rsQueValidaServExec.next();
			
			if (somenteAptos && !apto) {
				continue;
			}
				
			DynamicVO usuarioVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codExec });
			DynamicVO servicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codServ });
			
			ServicoPorExecutante infoServExec = new ServicoPorExecutante();
			infoServExec.apto = apto;
			infoServExec.codExec = codExec;
			infoServExec.nomeExec = usuarioVO.asString("NOMEUSU");
			infoServExec.codServ = codServ;
			infoServExec.nomeServ = servicoVO.asString("DESCRPROD");
			
			infoServsExec.add(infoServExec);
		}
		return infoServsExec;
	}
	
	
	/**
	 * Calcula os campos de tempo da etapa do projeto: tempo gasto, tempos de
	 * conformidade, não conformidade e serviço complementar, e tempo
	 * disponível.
	 * 
	 * @param ctx
	 * @throws Exception 
	 */
	public void getCamposCalculadosPorEtapa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapaElement = ctx.getRequestBody().getChild("etapa");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

			Element camposCalculadosEtapa = new Element("camposCalculadosEtapa");
			BigDecimal horasExecutadasMinutos;

			Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			etapas.add(numEtapa);

			// Total minutes spent by the OS items of this etapa, whatever their COBRAR and
			// RETRABALHO flags.
			horasExecutadasMinutos = getHorasExecutadas(nuFAP, etapas);
			if (horasExecutadasMinutos != null) {
				// tempoGasto is written with minutes2Time and toString, while the other time
				// fields also go through getDisplayableTime.
				camposCalculadosEtapa.setAttribute("tempoGasto", TimeUtils.minutes2Time(horasExecutadasMinutos).toString());
			}

			Collection<java.util.Map<String, Object>> os = this.findItemsOSEtapas(nuFAP, etapas);
			// Soma os tempos gastos dos itens de OS conforme as flags COBRAR e
			// RETRABALHO
			BigDecimal tempoConformidade = BigDecimal.ZERO;
			BigDecimal tempoNaoConformidade = BigDecimal.ZERO;
			BigDecimal tempoServCompl = BigDecimal.ZERO;

			for (java.util.Map<String, Object> itemOS : os) {
				String cobrar = (String) itemOS.get("COBRAR");
				String retrabalho = (String) itemOS.get("RETRABALHO");
				BigDecimal tempoGastoItem = (BigDecimal) itemOS.get("TEMPGASTO");
				if (tempoGastoItem == null) {
					tempoGastoItem = BigDecimal.ZERO;
				}

				// An item with both COBRAR = S and RETRABALHO = S falls in none of the three
				// totals.
				if (cobrar.equals("N") && retrabalho.equals("N")) {
					tempoConformidade = tempoConformidade.add(tempoGastoItem);
				} else if (cobrar.equals("N") && retrabalho.equals("S")) {
					tempoNaoConformidade = tempoNaoConformidade.add(tempoGastoItem);
				} else if (cobrar.equals("S") && retrabalho.equals("N")) {
					tempoServCompl = tempoServCompl.add(tempoGastoItem);
				}
			}

			camposCalculadosEtapa.setAttribute("tempoConformidade", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoConformidade)));
			camposCalculadosEtapa.setAttribute("tempoNaoConformidade", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoNaoConformidade)));
			camposCalculadosEtapa.setAttribute("tempoServCompl", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoServCompl)));

			// tempoDisponivel is VALOR plus VLRSUPLEMENTADOREA minus VLRSUPLEMENTAREA minus
			// conformity time, computed in minutes by getHorasDisponiveisEtapa. Example: 600 + 60
			// - 30 - 200 gives 430 minutes.
			if (horasExecutadasMinutos != null) {
				// Calculo de horas disponíveis
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFAP, numEtapa });
				BigDecimal tempoDisponivel = getHorasDisponiveisEtapa(vo.asBigDecimal("VALOR"), vo.asBigDecimal("VLRSUPLEMENTADOREA"),
						vo.asBigDecimal("VLRSUPLEMENTAREA"), TimeUtils.minutes2Time(tempoConformidade));
				camposCalculadosEtapa.setAttribute("tempoDisponivel", TimeUtils.getDisplayableTime(tempoDisponivel));
			}

			ctx.getBodyElement().addContent(camposCalculadosEtapa);
		} finally {
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Lista os colaboradores da equipe do projeto que podem substituir o
	 * colaborador e a função informados.
	 * 
	 * @param ctx
	 * @throws Exception 
	 */
	public void getColaboradoresSubstitutos(ServiceContext ctx) throws Exception {
		// nuFAP e cods passados por parametro:
		Element params = ctx.getRequestBody().getChild("substituicao");
		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProjeto");
		BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codUsuario");
		BigDecimal codTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codTipoFuncao");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Keeps every project team row except the exact (user, function) pair being replaced,
			// so the same user under another function is still offered as a substitute.
			FinderWrapper finder = new FinderWrapper("EquipeProjeto",
					"this.NUFAP = ? and (this.CODUSU <> ? or this.CODTIPFUNCAO <> ?)", new Object[] { codProjeto, codUsuario, codTipoFuncao });
			Collection<DynamicVO> substitutos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element substElement = new Element("substitutos");

			DynamicVO equipeProjetoDynVO;
			for (Iterator<DynamicVO> iterator = substitutos.iterator(); iterator.hasNext();) {
				equipeProjetoDynVO = iterator.next();

				Element colabElement = new Element("colaborador");
				DynamicVO usuarioDynVO;
				DynamicVO tipoRecursoDynVO;

				BigDecimal codUsu = (BigDecimal) equipeProjetoDynVO.getProperty("CODUSU");
				// Usuario and TipoRecurso are references loaded with the team row; only their
				// names are read.
				usuarioDynVO = (DynamicVO) equipeProjetoDynVO.getProperty("Usuario");
				String nomeUsu = (String) usuarioDynVO.getProperty("NOMEUSU");
				colabElement.setAttribute("codUsu", codUsu.toString());
				if (nomeUsu != null)
					colabElement.setAttribute("nomeUsu", nomeUsu);

				BigDecimal codTipFuncao = (BigDecimal) equipeProjetoDynVO.getProperty("CODTIPFUNCAO");
				tipoRecursoDynVO = (DynamicVO) equipeProjetoDynVO.getProperty("TipoRecurso");
				String nomeFuncao = (String) tipoRecursoDynVO.getProperty("NOMEFUNCAO");
				colabElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				if (nomeFuncao != null)
					colabElement.setAttribute("nomeFuncao", nomeFuncao);

				substElement.addContent(colabElement);
			}
			ctx.getBodyElement().addContent(substElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Lista as etapas do projeto vinculadas ao requisito informado.
	 * 
	 * @param ctx
	 */
	public void getEtapasRequisito(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element etapasReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");
			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "nuFAP");
			// Also called at the end of vincularEtapasAoRequisito and desvincularEtapaDoRequisito
			// to return the updated list, opening a nested JapeSession of its own in those cases.
			Collection<DynamicVO> etapasReq = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RequisitoEtapa",
					"this.CODREQ = ? and this.NUFAP = ?",
					new Object[] {codReq, nuFAP}));

			Element etapasElem = new Element("etapasReq");			
			for (DynamicVO etapaReqVO : etapasReq) {
				Element etapaElem = new Element("etapa");
				
				XMLUtils.addContentElement(etapaElem, "NUFAP", (Object) etapaReqVO.getProperty("NUFAP"));
				XMLUtils.addContentElement(etapaElem, "NUMETAPA", (Object) etapaReqVO.getProperty("NUMETAPA"));
				// The etapa description is read through the link's reference to its EtapaProjeto.
				XMLUtils.addContentElement(etapaElem, "DESCRICAO", (Object) etapaReqVO.getProperty("EtapaProjeto.DESCRICAO"));
				
				etapasElem.addContent(etapaElem);
			}
			ctx.getBodyElement().addContent(etapasElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	// Returns every etapa of the project, each flagged USADA = S when it is already linked to
	// requisito codReq and N otherwise, so the client can mark existing links. Parameters are
	// positional: codReq fills the subquery's placeholder and nuFAP the outer one, in the order
	// they appear in the SQL.
	public void getEtapasSemRequisito(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			
			Element etapaReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");
			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "nuFAP");
			
			
			StringBuffer sql = new StringBuffer();
			
			sql.append(" SELECT ");
			sql.append("    FET.NUMETAPA,");
			sql.append(" \tFET.NUMETAPAPAI,");
			sql.append(" \tFET.DESCRICAO,");
			sql.append(" \tFET.NUMSEQ,");
			// The CASE compares the subquery result with 1; when no link row exists the subquery
			// yields null and the ELSE branch gives N.
			sql.append(" \tCASE ( SELECT 1 ");
			sql.append(" \t       FROM TCSREE REE");
			sql.append(" \t\t   WHERE ");
			sql.append("\t\t\t\tREE.NUFAP = FET.NUFAP AND");
			sql.append("\t\t\t\tREE.NUMETAPA = FET.NUMETAPA AND");
			sql.append("\t\t\t\tREE.CODREQ = ? ) WHEN 1 THEN 'S' ELSE 'N' END AS USADA");
			sql.append(" FROM");
			sql.append("     TCSFET FET");
			sql.append(" WHERE ");
			sql.append("     FET.NUFAP = ?");
						
			nativeSql.addParameter(codReq);
			nativeSql.addParameter(nuFAP);
						
			
			ResultSet rs  = nativeSql.executeQuery(sql);
			
			Element etapas = new Element("etapas");
			while (rs.next()) {
				Element etapa = new Element("etapa");
				
				XMLUtils.addContentElement(etapa, "NUMETAPA", rs.getBigDecimal("NUMETAPA"));
				XMLUtils.addContentElement(etapa, "NUMETAPAPAI", rs.getBigDecimal("NUMETAPAPAI"));
				XMLUtils.addContentElement(etapa, "DESCRICAO", rs.getString("DESCRICAO"));
				XMLUtils.addContentElement(etapa, "NUMSEQ", rs.getBigDecimal("NUMSEQ"));
				XMLUtils.addContentElement(etapa, "USADA", rs.getString("USADA"));
				
				etapas.addContent(etapa);
			}
			
			ctx.getBodyElement().addContent(etapas);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Lists the etapas that can lend time to destination etapa numEtapa. The destination must
	// accept supplements (validaEtapaSuplementavel with zero to collect), and each other etapa
	// flagged SUPLEMENTA = S is kept only when getTempoDisponivelParaEmprestimo gives it a
	// positive amount. That amount is attached as the transient property DISPONIVEL_EMPRESTIMO,
	// and the result is sorted by NUMSEQ.
	public void getEtapasSuplementaveis(ServiceContext ctx) throws Exception {
		Element etapaElement = ctx.getRequestBody().getChild("etapa");

		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal etapaDestino = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		Collection result = new ArrayList();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recuperamos a etapa de destino
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] {codProjeto, etapaDestino}, EtapaProjetoVO.class);

			// Verificamos se a etapa pode ser suplementada
			validaEtapaSuplementavel(etapaDestinoVO, 0);

			// Colhemos as etapas suplementaveis
			FinderWrapper finderEtapas = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.SUPLEMENTA = 'S' and this.NUMETAPA <> ?", new Object[] {codProjeto, etapaDestino});
			Collection etapasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderEtapas, EtapaProjetoVO.class);

			if (!etapasVO.isEmpty()) {
				// Antes precisamos colher quanto cada etapa possui de tempo gasto
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
				jdbcWrapper.openSession();
				// Spent minutes per etapa from ProjetoUtils, looked up by NUMETAPA; an etapa
				// without spent time counts as zero.
				Map executadoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);

				// Conferimos o tempo disponivel para emprestimo no projeto
				Iterator ite = etapasVO.iterator();
				while (ite.hasNext()) {
					EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) ite.next();
					int tempoJaExecutado = BigDecimalUtil.getValueOrZero((BigDecimal) executadoPorEtapa.get(etapaProjetoVO.getNUMETAPA())).intValue();
					int tempoDisponivelEmprestimo = getTempoDisponivelParaEmprestimo(etapaProjetoVO, tempoJaExecutado);
					// Transient properties are enabled before setting DISPONIVEL_EMPRESTIMO, a
					// property the entity does not define.
					if (tempoDisponivelEmprestimo > 0) {
						((DynamicVO) etapaProjetoVO).setAceptTransientProperties(true);
						((DynamicVO) etapaProjetoVO).setProperty("DISPONIVEL_EMPRESTIMO", TimeUtils.minutes2Time(tempoDisponivelEmprestimo));
						result.add(etapaProjetoVO);
					}
				}
			}

			// Ordenamos o resultado
			ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUMSEQ", 1);
			sorter.sort((List) result);

			// Rendering da resposta
			Element etapasSupElement = new Element("etapas");
			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO etapaDynVO = (DynamicVO) ite.next();
				Element etapaSupElement = new Element("etapa");
				etapaSupElement.setAttribute("numEtapa", etapaDynVO.getProperty("NUMETAPA").toString());
				etapaSupElement.setAttribute("descricao", (String) etapaDynVO.getProperty("DESCRICAO"));

				DynamicVO produtoDynVO = (DynamicVO) etapaDynVO.getProperty("Produto");
				// The service is rendered as code, " - " and the product description.
				etapaSupElement.setAttribute("servico", etapaDynVO.getProperty("CODPROD").toString() + " - " + produtoDynVO.getProperty("DESCRPROD"));
				etapaSupElement.setAttribute("disponivel", etapaDynVO.getProperty("DISPONIVEL_EMPRESTIMO").toString());

				etapasSupElement.addContent(etapaSupElement);
			}

			ctx.getBodyElement().addContent(etapasSupElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	// Lists the functions user codUsu holds in project nuFAP's team (TCSFEQ joined to TCSTFU for
	// names); a null function name is sent as an empty string.
	public void getFuncoesDisponiveisProjeto(ServiceContext ctx) throws Exception {
		Element projetoElement = ctx.getRequestBody().getChild("projeto");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "codUsu");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT");
			sql.append(" FEQ.CODTIPFUNCAO, TFU.NOMEFUNCAO");
			sql.append(" FROM TCSFEQ FEQ");
			sql.append(" INNER JOIN TCSTFU TFU ON (TFU.CODTIPFUNCAO = FEQ.CODTIPFUNCAO)");
			sql.append(" WHERE");
			sql.append(" FEQ.NUFAP = ? AND");
			sql.append(" FEQ.CODUSU = ?");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

			pstm.setBigDecimal(1, nuFAP);
			pstm.setBigDecimal(2, codUsu);

			ResultSet rs = pstm.executeQuery();

			Element funcoesElement = new Element("funcoes");
			while (rs.next()) {
				BigDecimal codTipFuncao = rs.getBigDecimal(1);
				String nomeFuncao = rs.getString(2);

				Element funcaoElement = new Element("funcao");
				funcaoElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				funcaoElement.setAttribute("nomeFuncao", nomeFuncao != null ? nomeFuncao : "");

				funcoesElement.addContent(funcaoElement);
			}

			ctx.getBodyElement().addContent(funcoesElement);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	// Returns the project's status history, newest change first, with the user of each change.
	public void getHistoricoStatus(ServiceContext ctx) throws Exception {
		Element projetoElement = ctx.getRequestBody().getChild("projeto");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("HistoricoStatusProjeto", "this.NUFAP = ?", nuFAP);
			finder.setOrderBy("this.DHALTER DESC");

			Collection<DynamicVO> historicoStatus = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			Element historicoElement = new Element("historico");

			for (DynamicVO historicoStatusVO : historicoStatus) {
				Element itemElement = new Element("item");
				itemElement.setAttribute("data", dateFormat.format(historicoStatusVO.asTimestamp("DHALTER")));
				itemElement.setAttribute("status", historicoStatusVO.asString("STATUS"));

				DynamicVO usuarioVO = historicoStatusVO.asDymamicVO("Usuario");
				itemElement.setAttribute("codUsu", usuarioVO.asBigDecimal("CODUSU").toString());
				itemElement.setAttribute("nomeUsu", usuarioVO.asString("NOMEUSU"));

				historicoElement.addContent(itemElement);
			}

			ctx.getBodyElement().addContent(historicoElement);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Lists project team members (user and function pairs from TCSFEQ) not yet on etapa numEtapa
	// with that same function, ordered by user name. A user already on the etapa under one
	// function is still offered under the others.
	public void getMembrosEquipeDisponiveisEtapa(ServiceContext ctx) throws Exception {
		Element etapaElement = ctx.getRequestBody().getChild("etapa");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT");
			sql.append(" USU.CODUSU,");
			sql.append(" USU.NOMEUSU,");
			sql.append(" FNC.CODTIPFUNCAO,");
			sql.append(" FNC.NOMEFUNCAO");
			sql.append(" FROM TCSFEQ FEQ");
			sql.append(" INNER JOIN TSIUSU USU ON (USU.CODUSU = FEQ.CODUSU)");
			sql.append(" INNER JOIN TCSTFU FNC ON (FNC.CODTIPFUNCAO = FEQ.CODTIPFUNCAO)");
			sql.append(" WHERE");
			sql.append(" FEQ.NUFAP = ? AND");
			sql.append(" NOT EXISTS (");
			sql.append(" SELECT 1 FROM TCSFEE FEE");
			sql.append(" WHERE");
			sql.append(" FEE.NUFAP = FEQ.NUFAP AND");
			sql.append(" FEE.NUMETAPA = ? AND");
			sql.append(" FEE.CODUSU = FEQ.CODUSU AND");
			sql.append(" FEE.CODTIPFUNCAO = FEQ.CODTIPFUNCAO )");
			sql.append(" ORDER BY USU.NOMEUSU");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, nuFAP);
			pstm.setBigDecimal(2, numEtapa);

			ResultSet rs = pstm.executeQuery();
			Element membrosDispElement = new Element("membrosDisponiveis");

			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal(1);
				String nomeUsu = rs.getString(2);
				BigDecimal codTipFuncao = rs.getBigDecimal(3);
				String nomeFuncao = rs.getString(4);

				Element membroElement = new Element("membro");
				membroElement.setAttribute("codUsu", codUsu.toString());
				membroElement.setAttribute("nomeUsu", nomeUsu);
				membroElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				if (nomeFuncao != null) {
					membroElement.setAttribute("nomeFuncao", nomeFuncao);
				}
				membrosDispElement.addContent(membroElement);
			}

			ctx.getBodyElement().addContent(membrosDispElement);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	// Returns the team rows of all listed etapas in one query, one <membroEquipe> per row with its
	// PRINCIPAL flag as a Boolean.
	public void getMembrosEquipeEtapas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapasElem = ctx.getRequestBody().getChild("etapas");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasElem, "nuFAP");

			List<Element> etapasList = etapasElem.getChildren();
			Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			for (Element etapaElem : etapasList) {
				nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));
			}

			Collection<DynamicVO> membrosEquipe = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EquipeEtapa", "this.NUFAP = ? AND this.NUMETAPA inCollection[]", new Object[] { nuFAP, nunsEtapas }));

			Element membrosEquipeElem = new Element("membrosEquipe");

			for (DynamicVO membroEquipeVO : membrosEquipe) {
				Element membroEquipeElem = new Element("membroEquipe");

				XMLUtils.addContentElement(membroEquipeElem, "NUFAP", membroEquipeVO.asBigDecimal("NUFAP"));
				XMLUtils.addContentElement(membroEquipeElem, "NUMETAPA", membroEquipeVO.asBigDecimal("NUMETAPA"));
				XMLUtils.addContentElement(membroEquipeElem, "CODUSU", membroEquipeVO.asBigDecimal("CODUSU"));
				XMLUtils.addContentElement(membroEquipeElem, "CODTIPFUNCAO", membroEquipeVO.asBigDecimal("CODTIPFUNCAO"));
				XMLUtils.addContentElement(membroEquipeElem, "PRINCIPAL", Boolean.valueOf(membroEquipeVO.asBoolean("PRINCIPAL")));

				membrosEquipeElem.addContent(membroEquipeElem);
			}

			ctx.getBodyElement().addContent(membrosEquipeElem);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Saves one etapa element and, recursively, its <etapa> children as a subtree under
	// etapaPaiVO. An element whose key cannot be read, or whose row no longer exists, becomes a
	// new etapa of nuFAP; otherwise the stored etapa is updated from the element. The parent link
	// is rewritten either way: the parent's NUMETAPA, or 99999 at the top level, the node id
	// getSinteseEtapas skips as artificial. Children are saved after their parent so they can
	// point at its NUMETAPA, which a new etapa only has after createEntity.
	private void atualizarHierarquiaEtapa(Element etapaElem, DynamicVO etapaPaiVO, BigDecimal nuFAP, EntityDAO etapaDAO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		EntityPrimaryKey etapaPK = null;
		DynamicVO etapaVO = null;

		try {
			// Reading the key throws for an element without one; the exception only signals that
			// the etapa is new.
			etapaPK = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
		} catch (Exception ignored) {
			// Sem chave primaria: a etapa sera criada abaixo
		}

		if (etapaPK != null) {
			try {
				PersistentLocalEntity etapaEntity = dwfEntityFacade.findEntityByPrimaryKey(etapaDAO.getEntityName(), etapaPK);
				etapaVO = (DynamicVO) etapaEntity.getValueObject();
				ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
				if (etapaPaiVO != null) {
					etapaVO.setProperty("NUMETAPAPAI", etapaPaiVO.asBigDecimal("NUMETAPA"));
				} else {
					etapaVO.setProperty("NUMETAPAPAI", new BigDecimal(99999));
				}
				etapaEntity.setValueObject((EntityVO) etapaVO);
				// Reloaded after setValueObject so incluirMembrosEquipe and the children see the
				// values as stored.
				etapaVO = (DynamicVO) etapaEntity.getValueObject();
			} catch (FinderException e) {
				etapaPK = null;
			}
		}
		if (etapaPK == null) {
			etapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(etapaDAO.getEntityName());
			etapaVO.setProperty("NUFAP", nuFAP);

			ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
			if (etapaPaiVO != null) {
				etapaVO.setProperty("NUMETAPAPAI", etapaPaiVO.asBigDecimal("NUMETAPA"));
			} else {
				etapaVO.setProperty("NUMETAPAPAI", new BigDecimal(99999));
			}
			// createEntity returns the persisted entity, whose value object carries the generated
			// NUMETAPA.
			etapaVO = (DynamicVO) dwfEntityFacade.createEntity(etapaDAO.getEntityName(), (EntityVO) etapaVO).getValueObject();
		}

		// Team changes in the element's <equipe> are applied to this etapa before its children are
		// processed.
		incluirMembrosEquipe(etapaElem, etapaVO);

		for (Element etapaFilhaElem : (List<Element>) etapaElem.getChildren("etapa")) {
			atualizarHierarquiaEtapa(etapaFilhaElem, etapaVO, nuFAP, etapaDAO);
		}
	}

	// Applies an etapa editing session of project nuFAP in three ordered passes: removals from
	// <etapasRemovidas>, field and team updates from <etapasAlteradas>, and then the tree in
	// <hierarquia>, whose top-level etapas go through atualizarHierarquiaEtapa. Any failure marks
	// the transaction rollback-only, undoing every pass.
	public void incluirAlterarEtapas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO etapaDAO = dwfEntityFacade.getDAOInstance("EtapaProjeto");

			setupContext((AuthenticationInfo) ctx.getAutentication());

			Element projetoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElem, "nuFAP");

			Element hierarquiaElem = projetoElem.getChild("hierarquia");
			Element etapasAlteradasElem = projetoElem.getChild("etapasAlteradas");
			DynamicVO etapaVO;

			Element etapasRemovidasElem = projetoElem.getChild("etapasRemovidas");
			if (etapasRemovidasElem != null) {
				for (Element etapaElem : (List<Element>) etapasRemovidasElem.getChildren()) {
					EntityPrimaryKey key = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
					dwfEntityFacade.removeEntity(etapaDAO.getEntityName(), key);
				}
			}

			if (etapasAlteradasElem != null) {
				for (Element etapaElem : (List<Element>) etapasAlteradasElem.getChildren()) {
					EntityPrimaryKey key = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
					// Unlike the hierarchy pass, an altered etapa must already exist;
					// findEntityByPrimaryKey throws otherwise and the whole call is rolled back.
					PersistentLocalEntity etapaEntity = dwfEntityFacade.findEntityByPrimaryKey(etapaDAO.getEntityName(), key);
					etapaVO = (DynamicVO) etapaEntity.getValueObject();
					ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
					etapaEntity.setValueObject((EntityVO) etapaVO);
					etapaVO = (DynamicVO) etapaEntity.getValueObject();
					incluirMembrosEquipe(etapaElem, etapaVO);
				}
			}

			if (hierarquiaElem != null) {
				for (Element etapaElem : (List<Element>) hierarquiaElem.getChildren()) {
					atualizarHierarquiaEtapa(etapaElem, null, nuFAP, etapaDAO);
				}
			}
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Start and end pair produced by getPeriodoProjeto.
	public class PeriodoProjeto implements Serializable {

		private Timestamp dataFim;
		private Timestamp dataInicio;

		public Timestamp getDataFim() {
			return dataFim;
		}

		public Timestamp getDataInicio() {
			return dataInicio;
		}

		public void setDataFim(Timestamp ultimoFimPrevisto) {
			this.dataFim = ultimoFimPrevisto;
		}

		public void setDataInicio(Timestamp primeiroInicioPrevisto) {
			this.dataInicio = primeiroInicioPrevisto;
		}

	}
	// Applies the <equipe> child of an etapa element. Each member row with SELECIONADO true, in
	// any letter case, is created in EquipeEtapa unless already present, and each other row is
	// removed if present. Nothing happens when there is no <equipe>, and members not listed are
	// left alone.
	private void incluirMembrosEquipe(Element etapaElem, DynamicVO etapaVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Element equipeElem = etapaElem.getChild("equipe");

        if (equipeElem != null) {

            List<Element> membrosList = equipeElem.getChildren();
            
            for (Element membroElem : membrosList) {
            
                // Keys come from the stored etapa rather than from the member element, so a new
                // etapa's generated NUMETAPA is the one used.
                BigDecimal nuFAP = etapaVO.asBigDecimal("NUFAP");
                BigDecimal numEtapa = etapaVO.asBigDecimal("NUMETAPA");

                BigDecimal codUsu = XMLUtils.getRequiredContentChildAsBigDecimal(membroElem, "CODUSU");
                BigDecimal codTipFuncao = XMLUtils.getRequiredContentChildAsBigDecimal(membroElem, "CODTIPFUNCAO");

                boolean selecionado = "true".equalsIgnoreCase(XMLUtils.getRequiredContentChildAsString(membroElem, "SELECIONADO"));

                if (selecionado) {

                    try {

                        dwfEntityFacade.findEntityByPrimaryKey("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });

                    } catch (ObjectNotFoundException ignored) {

                        DynamicVO equipeEtapaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
                        equipeEtapaVO.setProperty("NUFAP", nuFAP);
                        equipeEtapaVO.setProperty("NUMETAPA", numEtapa);
                        equipeEtapaVO.setProperty("CODUSU", codUsu);
                        equipeEtapaVO.setProperty("CODTIPFUNCAO", codTipFuncao);

                        dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)equipeEtapaVO);

                    }

                } else {

                    try {

                        // Removing a member who is not on the etapa throws
                        // ObjectNotFoundException, which is ignored, so a repeated request has the
                        // same effect.
                        dwfEntityFacade.removeEntity("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });

                    } catch (ObjectNotFoundException ignored) {}

                }

            }

        }

    }

	// Lists active project models (ATIVO = S) ordered by CODMETOD; each attribute is written only
	// when not null, and observations go in an EscapedCharsElement child.
	public void getModelosProjetosAtivos(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("ModeloProjeto", "this.ATIVO = 'S'");
			finder.setOrderBy("this.CODMETOD");

			Collection<ModeloProjetoVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder, ModeloProjetoVO.class);

			Element modelosProjetosElement = new Element("modelosProjetos");

			for (ModeloProjetoVO modeloProjetoVO : result) {

				Element modeloElement = new Element("modelo");

				BigDecimal codMetod = modeloProjetoVO.getCODMETOD();
				if (codMetod != null) {
					modeloElement.setAttribute("codMetod", codMetod.toString());
				}

				String nomeMetod = modeloProjetoVO.getNOMEMETOD();
				if (nomeMetod != null) {
					modeloElement.setAttribute("nomeMetod", nomeMetod);
				}

				String descrMetod = modeloProjetoVO.getDESCRMETOD();
				if (descrMetod != null) {
					modeloElement.setAttribute("descrMetod", descrMetod);
				}

				String observacoes = modeloProjetoVO.getOBSERVACOES();
				if (observacoes != null) {
					EscapedCharsElement observacoesElement = new EscapedCharsElement("observacoes");
					observacoesElement.addContent(observacoes);
					modeloElement.addContent(observacoesElement);
				}

				modelosProjetosElement.addContent(modeloElement);

			}

			ctx.getBodyElement().addContent(modelosProjetosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Lists the OS occurrences (OcorrenciaOS) as cod and desc attributes; the finder is built with
	// a null condition, so no filter is passed.
	public void getMotivosOS(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("OcorrenciaOS", null);

			Collection<DynamicVO> motivosOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element motivosElement = new Element("motivosOS");

			for (DynamicVO motivoDynVO : motivosOS) {

				BigDecimal cod = (BigDecimal)motivoDynVO.getProperty("CODOCOROS");
				String desc = (String)motivoDynVO.getProperty("DESCROCOROS");

				Element motivoElement = new Element("motivo");
				if (cod != null) {
					motivoElement.setAttribute("cod", cod.toString());
				}
				if (desc != null) {
					motivoElement.setAttribute("desc", desc);
				}
				motivosElement.addContent(motivoElement);

			}

			ctx.getBodyElement().addContent(motivosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Lists the orders ProjetoUtils.getNegociacoesDisponiveis returns for partner codParc, passing
	// null as the project. Each header field and the descriptions of its natureza, project, cost
	// center and TOP are written only when present; codParc is optional here.
	public void getNegociacoesDisponiveis(ServiceContext ctx) throws Exception {

		Element paramParceiroElement = ctx.getRequestBody().getChild("parceiro");
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramParceiroElement, "codParc");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Collection<DynamicVO> negociacoes = ProjetoUtils.getNegociacoesDisponiveis(codParc, null);

			Element negociacoesElement = new Element("negociacoes");

			for (DynamicVO dynamicVO : negociacoes) {

				Element negociacaoElement = new Element("negociacao");

				BigDecimal nuNota = (BigDecimal)dynamicVO.getProperty("NUNOTA");
				if (nuNota != null) {
					negociacaoElement.setAttribute("nuNota", nuNota.toString());
				}

				Timestamp dtNeg = (Timestamp)dynamicVO.getProperty("DTNEG");
				if (dtNeg != null) {
					negociacaoElement.setAttribute("dtNeg", StringUtils.formatTimestamp(dtNeg, "dd/MM/yyyy"));
				}

				BigDecimal codNat = (BigDecimal)dynamicVO.getProperty("CODNAT");
				if (codNat != null) {
					negociacaoElement.setAttribute("codNat", codNat.toString());
				}

				EntityVO naturezaVO = (EntityVO)dynamicVO.getProperty("Natureza");
				if (naturezaVO != null) {
					String descrNat = (String)((DynamicVO)naturezaVO).getProperty("DESCRNAT");
					if (descrNat != null) {
						negociacaoElement.setAttribute("descrNat", descrNat);
					}
				}

				Timestamp dtVal = (Timestamp)dynamicVO.getProperty("DTVAL");
				if (dtVal != null) {
					negociacaoElement.setAttribute("dtVal", StringUtils.formatTimestamp(dtVal, "dd/MM/yyyy"));
				}

				BigDecimal codProj = (BigDecimal)dynamicVO.getProperty("CODPROJ");
				if (codProj != null) {
					negociacaoElement.setAttribute("codProj", codProj.toString());
				}

				EntityVO projetoVO = (EntityVO)dynamicVO.getProperty("Projeto");
				if (projetoVO != null) {
					String descrProj = (String)((DynamicVO)projetoVO).getProperty("IDENTIFICACAO");
					if (descrProj != null) {
						negociacaoElement.setAttribute("descrProj", descrProj);
					}
				}

				BigDecimal codCenCus = (BigDecimal)dynamicVO.getProperty("CODCENCUS");
				if (codCenCus != null) {
					negociacaoElement.setAttribute("codCenCus", codCenCus.toString());
				}

				EntityVO centroResultadoVO = (EntityVO)dynamicVO.getProperty("CentroResultado");
				if (centroResultadoVO != null) {
					String descrCenCus = (String)((DynamicVO)centroResultadoVO).getProperty("DESCRCENCUS");
					if (descrCenCus != null) {
						negociacaoElement.setAttribute("descrCenCus", descrCenCus);
					}
				}

				BigDecimal codTipOper = (BigDecimal)dynamicVO.getProperty("CODTIPOPER");
				if (codTipOper != null) {
					negociacaoElement.setAttribute("codTipOper", codTipOper.toString());
				}

				EntityVO tipoOperacaoVO = (EntityVO)dynamicVO.getProperty("TipoOperacao");
				if (tipoOperacaoVO != null) {
					String descrOper = (String)((DynamicVO)tipoOperacaoVO).getProperty("DESCROPER");
					if (descrOper != null) {
						negociacaoElement.setAttribute("descrOper", descrOper);
					}
				}

				String observacao = (String)dynamicVO.getProperty("OBSERVACAO");
				if (observacao != null) {
					negociacaoElement.setAttribute("observacao", observacao);
				}

				negociacoesElement.addContent(negociacaoElement);

			}

			ctx.getBodyElement().addContent(negociacoesElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Returns the numbers of the service orders whose NUFAP is this project.
	public void getOSPorProjeto(ServiceContext ctx) throws Exception {

		Element projetoElement = ctx.getRequestBody().getChild("projeto");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("OrdemServico", "this.NUFAP = ?", nuFAP);

			Collection<DynamicVO> os = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element ordensServicoElement = new Element("ordensServico");

			for (DynamicVO ordemServicoVO : os) {

				Element osElement = new Element("os");
				osElement.setAttribute("numOS", ordemServicoVO.asBigDecimal("NUMOS").toString());

				ordensServicoElement.addContent(osElement);

			}

			ctx.getBodyElement().addContent(ordensServicoElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Returns filter options for the project's etapas: distinct team members ordered by name, and
	// the services used either as an etapa's own service (TCSFET) or as an extra etapa service
	// (TCSESA). The UNION merges both, so a service found in both appears once, ordered by
	// description.
	public void getOpcoesFiltroEtapa(ServiceContext ctx) throws Exception {

		Element paramFiltroEtapaElement = ctx.getRequestBody().getChild("paramFiltro");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramFiltroEtapaElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// obtem codigos de usuarios (equipe)
			NativeSql sqlEquipe = new NativeSql(jdbc);
			sqlEquipe.appendSql("SELECT DISTINCT FEQ.CODUSU, USU.NOMEUSU");
			sqlEquipe.appendSql(" FROM TCSFEQ FEQ");
			sqlEquipe.appendSql(" INNER JOIN TSIUSU USU ON (USU.CODUSU = FEQ.CODUSU)");
			sqlEquipe.appendSql(" WHERE NUFAP = ?");
			sqlEquipe.appendSql(" ORDER BY USU.NOMEUSU");
			sqlEquipe.addParameter(nuFAP);

			ResultSet rsetEquipe = sqlEquipe.executeQuery();

			Element equipeElement = new Element("equipe");
			while (rsetEquipe.next()) {
				Element membroElement = new Element("membro");
				membroElement.setAttribute("codUsu", rsetEquipe.getBigDecimal(1).toString());
				membroElement.setAttribute("nomeUsu", rsetEquipe.getString(2));
				equipeElement.addContent(membroElement);
			}

			// obtem codigos de servicos (de TCSFET e de TCSESA)
			NativeSql sqlServicos = new NativeSql(jdbc);
			sqlServicos.appendSql("(SELECT DISTINCT FET.CODPROD, PRO.DESCRPROD");
			sqlServicos.appendSql(" FROM TCSFET FET");
			sqlServicos.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = FET.CODPROD)");
			sqlServicos.appendSql(" WHERE FET.NUFAP = :nuFAP");
			sqlServicos.appendSql(" UNION");
			sqlServicos.appendSql(" SELECT DISTINCT ESA.CODPROD, PRO.DESCRPROD");
			sqlServicos.appendSql(" FROM TCSESA ESA");
			sqlServicos.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ESA.CODPROD)");
			sqlServicos.appendSql(" WHERE ESA.NUFAP = :nuFAP)");
			sqlServicos.appendSql(" ORDER BY DESCRPROD");
			// The named parameter nuFAP fills both halves of the UNION.
			sqlServicos.setNamedParameter("nuFAP", nuFAP);

			ResultSet rsetServicos = sqlServicos.executeQuery();

			Element servicosElement = new Element("servicos");
			while (rsetServicos.next()) {
				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", rsetServicos.getBigDecimal(1).toString());
				servicoElement.setAttribute("descrServ", rsetServicos.getString(2));
				servicosElement.addContent(servicoElement);
			}

			ctx.getBodyElement().addContent(equipeElement);
			ctx.getBodyElement().addContent(servicosElement);

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	// Lists the active orders linked to the project (PedidoProjeto with ATIVO = S) that still have
	// hours left, comparing the conformity minutes already spent on the order in this project with
	// its QTDHORAS in minutes.
	public void getPedidosDisponiveis(ServiceContext ctx) throws Exception {

		Element paramPedidosElement = ctx.getRequestBody().getChild("paramPedidos");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("PedidoProjeto", "this.NUFAP = ? AND this.ATIVO = 'S'", nuFAP);

			Collection<DynamicVO> pedidos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

			Element pedidosElement = new Element("pedidos");

			for (DynamicVO pedidoDynVO : pedidos) {

				// inclui apenas pedidos cujo tempo executado ainda e menor que o tempo do pedido
				BigDecimal tempoExec = calcularTempoExecutado(nuFAP, (BigDecimal)pedidoDynVO.getProperty("NUNOTA"));
				BigDecimal tempoPedido = BigDecimalUtil.valueOf(((BigDecimal)pedidoDynVO.getProperty("QTDHORAS")).intValue() * 60); //converte formato horas do pedido para minutos (para comparar com tempo de execucao dos fisicos) 
				// Example: QTDHORAS 10 gives 600 minutes, so the order is listed with 590 minutes
				// spent and left out with 600. intValue drops any fraction of an hour before the
				// conversion.
				if (tempoExec.compareTo(tempoPedido) < 0) {

					BigDecimal nuNota = (BigDecimal)pedidoDynVO.getProperty("NUNOTA");
					DynamicVO cabecalhoNotaDynVO = (DynamicVO)pedidoDynVO.getProperty("CabecalhoNota");
					Timestamp dtNeg = (Timestamp)cabecalhoNotaDynVO.getProperty("DTNEG");
					Timestamp dtVal = (Timestamp)cabecalhoNotaDynVO.getProperty("DTVAL");
					String observacao = (String)cabecalhoNotaDynVO.getProperty("OBSERVACAO");

					Element pedidoElement = new Element("pedido");
					if (nuNota != null) {
						pedidoElement.setAttribute("nuNota", nuNota.toString());
					}
					if (dtNeg != null) {
						pedidoElement.setAttribute("dtNeg", dateFormatter.format(dtNeg));
					}
					if (dtVal != null) {
						pedidoElement.setAttribute("dtVal", dateFormatter.format(dtVal));
					}
					if (observacao != null) {
						pedidoElement.setAttribute("observacao", observacao);
					}

					pedidosElement.addContent(pedidoElement);

				}

			}

			ctx.getBodyElement().addContent(pedidosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Lists the orders ProjetoUtils offers for partner codParc and project nuFAP, including the
	// transient TOTALHORASDISP hours when the returned value object carries them.
	public void getPedidosDisponiveisPorParceiro(ServiceContext ctx) throws Exception {

		Element paramPedidosElement = ctx.getRequestBody().getChild("paramPedidos");
		BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "codParc");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Collection<CabecalhoNotaVO> nogociacoes = ProjetoUtils.getNegociacoesDisponiveis(codParc, nuFAP);

			Element pedidosElement = new Element("pedidos");

			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

			for (CabecalhoNotaVO cabecalhoNotaVO : nogociacoes) {

				BigDecimal nuNota = cabecalhoNotaVO.getNUNOTA();

				Timestamp dtNeg = cabecalhoNotaVO.getDTNEG();
				Timestamp dtVal = cabecalhoNotaVO.getDTVAL();
				String observacao = cabecalhoNotaVO.getOBSERVACAO();
				BigDecimal qtdHoras = (BigDecimal)((DynamicVO)cabecalhoNotaVO).getProperty("TOTALHORASDISP");

				Element pedidoElement = new Element("pedido");
				if (nuNota != null) {
					pedidoElement.setAttribute("nuNota", nuNota.toString());
				}
				if (dtNeg != null) {
					pedidoElement.setAttribute("dtNeg", dateFormatter.format(dtNeg));
				}
				if (dtVal != null) {
					pedidoElement.setAttribute("dtVal", dateFormatter.format(dtVal));
				}
				if (observacao != null) {
					pedidoElement.setAttribute("observacao", observacao);
				}
				if (qtdHoras != null) {
					pedidoElement.setAttribute("qtdHoras", qtdHoras.toString());
				}

				pedidosElement.addContent(pedidoElement);

			}

			ctx.getBodyElement().addContent(pedidosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	// Finds the earliest planned start and latest planned end over the given etapa syntheses. A
	// null date so far is replaced by the next etapa's value, while a null value from an etapa
	// never replaces a date already found. Example: starts 03/02, null and 01/02 give 01/02. An
	// empty collection returns a period with both dates null.
	public PeriodoProjeto getPeriodoProjeto(Collection<SinteseEtapaProjeto> sinteseEtapas) {

		PeriodoProjeto periodo = new PeriodoProjeto();

		for (SinteseEtapaProjeto etapa : sinteseEtapas) {

			if (periodo.getDataInicio() == null) {
				periodo.setDataInicio(etapa.getInicioPrevisto());
			} else if ((etapa.getInicioPrevisto() != null) && etapa.getInicioPrevisto().before(periodo.getDataInicio())) {
				periodo.setDataInicio(etapa.getInicioPrevisto());
			}

			if (periodo.getDataFim() == null) {
				periodo.setDataFim(etapa.getFimPrevisto());
			} else if ((etapa.getFimPrevisto() != null) && etapa.getFimPrevisto().after(periodo.getDataFim())) {
				periodo.setDataFim(etapa.getFimPrevisto());
			}

		}

		return periodo;

	}

	// Lists the project's products (ProdutoProjeto), skipping links whose Produto reference is
	// null.
	public void getProdutos(ServiceContext ctx) throws Exception
	{
		Element paramProdutosElement = ctx.getRequestBody().getChild("paramProdutos");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramProdutosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("ProdutoProjeto", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> produtosProjetos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element produtosElement = new Element("produtos");

			for (DynamicVO produtoProjetoDynVO : produtosProjetos) {
				DynamicVO produtosDynVO = (DynamicVO) produtoProjetoDynVO.getProperty("Produto");
				if (produtosDynVO != null) {
					BigDecimal codProd = (BigDecimal) produtosDynVO.getProperty("CODPROD");
					String descrProd = (String) produtosDynVO.getProperty("DESCRPROD");

					Element produtoElement = new Element("produto");
					if (codProd != null) {
						produtoElement.setAttribute("codProd", codProd.toString());
					}
					if (descrProd != null) {
						produtoElement.setAttribute("descrProd", descrProd);
					}
					produtosElement.addContent(produtoElement);
				}
			}
			ctx.getBodyElement().addContent(produtosElement);

		}
		finally {
			JapeSession.close(hnd);
		}
	}

	// Lists the distinct products found in items of valid right-of-use orders of partner codParc:
	// natureza in parameter natureza.direito.de.uso, DTVAL null or today or later, and TIPMOV P or
	// V, the same rules checarPedidoDU applies to one order. Products are deduplicated by CODPROD
	// and sorted by description.
	public void getProdutosDisponiveis(ServiceContext ctx) throws Exception
	{
		Element paramParceiroElement = ctx.getRequestBody().getChild("parceiro");
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramParceiroElement, "codParc");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String natDireitoUso = (String) MGECoreParameter.getParameter("natureza.direito.de.uso");
			if (StringUtils.getEmptyAsNull(natDireitoUso) == null) {
				throw new Exception("O par\u00e2metro 'SERVFATDUNAT' (Naturezas de Direito de uso) deve ser corretamente configurado.");
			}

			boolean buscaParceiroDestino = (Boolean) MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino");

			// The parameter text is placed inside IN ( ) as written, so it must be a
			// comma-separated list of natureza codes; an empty value has been rejected just above.
			StringBuffer sqlWhere = new StringBuffer("this.CODNAT IN (");
			sqlWhere.append(natDireitoUso);
			sqlWhere.append(") and (this.DTVAL is null or this.DTVAL >= ?)");
			sqlWhere.append(" and (this.TIPMOV = 'P' or this.TIPMOV = 'V')");

			Object[] args = null;
			// As in checarPedidoDU, with fap.direito.uso.parceiro.destino on the partner may be
			// the order's partner or its destination partner, so codParc is bound twice after the
			// date.
			if (buscaParceiroDestino) {
				sqlWhere.append(" and (this.CODPARC = ? or this.CODPARCDEST = ?)");
				args = new Object[] { new Timestamp(TimeUtils.getToday()), codParc, codParc };
			}
			else {
				sqlWhere.append(" and this.CODPARC = ? ");
				args = new Object[] { new Timestamp(TimeUtils.getToday()), codParc };
			}

			FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlWhere.toString(), args);
			Collection pedidos = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);

			Map<BigDecimal, ProdutoVO> produtosDisponiveis = new HashMap<BigDecimal, ProdutoVO>();

			Iterator pedidosIte = pedidos.iterator();
			while (pedidosIte.hasNext()) {
				CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosIte.next();
				Collection itens = pedidoVO.getItemNota();
				Iterator itensIte = itens.iterator();
				while (itensIte.hasNext()) {
					ItemNotaVO itemPedidoVO = (ItemNotaVO) ((DynamicVO) itensIte.next()).wrapInterface(ItemNotaVO.class);

					ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO) itemPedidoVO.getProduto()).wrapInterface(ProdutoVO.class);
					// A product found in several orders keeps the value object of the last item
					// read.
					produtosDisponiveis.put(produtoVO.getCODPROD(), produtoVO);
				}
			}

			Collection<ProdutoVO> result = new ArrayList<ProdutoVO>(produtosDisponiveis.values());

			ListSorter produtosSorter = DynamicVOSorterBuilder.buildSorter("DESCRPROD", 1);
			produtosSorter.sort((List) result);

			Element produtosElement = new Element("produtos");
			for (ProdutoVO produtoVO : result) {
				Element produtoElement = new Element("produto");
				produtoElement.setAttribute("codProd", produtoVO.getCODPROD().toString());
				produtoElement.setAttribute("descricao", produtoVO.getDESCRPROD());
				produtosElement.addContent(produtoElement);
			}
			ctx.getBodyElement().addContent(produtosElement);

		}
		finally {
			JapeSession.close(hnd);
		}
	}

	// Lists the project's requisitos; when numEtapa is given, only those that apply to the whole
	// project (TODAETAPA = S) or are linked to that etapa through TCSREE. The finder gets one or
	// two arguments to match the placeholders in the condition.
	@SuppressWarnings("unchecked")
	public void getRequisitos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "nuFAP");
			BigDecimal numEtapa = XMLUtils.getAttributeAsBigDecimal(criterio, "numEtapa");

			StringBuffer sqlWhere = new StringBuffer();
			sqlWhere.append("this.NUFAP = ?");

			if (numEtapa != null) {
				sqlWhere.append(" AND (");
				sqlWhere.append("this.TODAETAPA = 'S'");
				sqlWhere.append("      OR (this.TODAETAPA = 'N'");
				sqlWhere.append("          AND EXISTS( SELECT 1 ");
				sqlWhere.append(" \t          FROM TCSREE REE");
				sqlWhere.append(" \t\t\t  WHERE");
				sqlWhere.append(" \t\t\t      this.NUFAP = REE.NUFAP AND");
				sqlWhere.append(" \t\t\t\t  this.CODREQ = REE.CODREQ AND");
				sqlWhere.append(" \t\t\t\t  REE.NUMETAPA = ? ) ) )");
			}

			FinderWrapper finder;

			if (numEtapa == null) {
				finder = new FinderWrapper("RequisitoFap", sqlWhere.toString(), nuFAP);
			}
			else {
				finder = new FinderWrapper("RequisitoFap", sqlWhere.toString(), new Object[] { nuFAP, numEtapa });
			}

			Collection<DynamicVO> requisitos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element requisitosElement = new Element("requisitos");

			for (DynamicVO requisitoVO : requisitos) {
				Element requisitoElement = new Element("requisito");

				XMLUtils.addContentElement(requisitoElement, "codReq", requisitoVO.asBigDecimal("CODREQ").toString());
				XMLUtils.addContentElement(requisitoElement, "nome", requisitoVO.asString("NOME"));
				XMLUtils.addContentElement(requisitoElement, "descricao", requisitoVO.asString("DESCRICAO"));
				XMLUtils.addContentElement(requisitoElement, "casoUso", requisitoVO.asString("CASOUSO"));

				// PESO may be null and is then sent as an empty string.
				String peso = requisitoVO.asBigDecimal("PESO") == null ? "" : requisitoVO.asBigDecimal("PESO").toString();
				XMLUtils.addContentElement(requisitoElement, "peso", peso);

				XMLUtils.addContentElement(requisitoElement, "todaEtapa", requisitoVO.asString("TODAETAPA"));
				requisitosElement.addContent(requisitoElement);
			}
			ctx.getBodyElement().addContent(requisitosElement);

		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	// Returns the requisitos ProjetoUtils.getRequisitosFAP maps for one etapa, as code and name
	// pairs in the map's iteration order.
	public void getRequisitosFAP(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "nuFAP");
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "numEtapa");

			Map<BigDecimal, String> requisitosFAP = ProjetoUtils.getRequisitosFAP(nuFAP, numEtapa);

			Element requisitos = new Element("requisitos");

			Iterator ite = requisitosFAP.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<BigDecimal, String> entry = (Map.Entry) ite.next();

				Element requisito = new Element("requisito");
				XMLUtils.addContentElement(requisito, "CODREQ", entry.getKey());
				XMLUtils.addContentElement(requisito, "NOME", entry.getValue());
				requisitos.addContent(requisito);

			}
			ctx.getBodyElement().addContent(requisitos);
		}
		catch (Exception e) {

			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	// Lists the services user codUsu could execute in one etapa: the etapa's own service first,
	// flagged complementar N, then the services of its ServicoEtapa rows, each with apto S or N
	// from aptoParaExecucao for product codProd. The own service is excluded from the second list
	// so it is not repeated.
	public void getServicosDisponiveis(ServiceContext ctx) throws Exception
	{
		Element paramElement = ctx.getRequestBody().getChild("paramServicos");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "numEtapa");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codUsu");
		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codProd");

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element servicosElement = new Element("servicos");

			Object[] args = { nuFAP, numEtapa };
			DynamicVO voEtapa = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", args);

			//Carregando serviço da Etapa
			DynamicVO produtoEtapa = (DynamicVO) voEtapa.getProperty("Produto");
			StringBuffer bufServicoEtapa = new StringBuffer("this.NUFAP = ? AND this.NUMETAPA = ? ");
			BigDecimal codServEtapa = null;

			// The assignment inside the condition reads CODPROD. A zero or negative code counts as
			// no own service, and then the finder keeps its two arguments and lists every
			// ServicoEtapa row.
			if ((produtoEtapa != null) && (codServEtapa = (BigDecimal) produtoEtapa.getProperty("CODPROD")).intValue() > 0) {

				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", codServEtapa.toString() );
				servicoElement.setAttribute("descrServ", (String) produtoEtapa.getProperty("DESCRPROD"));
				servicoElement.setAttribute("complementar", "N");
				servicoElement.setAttribute("apto", aptoParaExecucao(codProd, codServEtapa, codUsu) );
				servicosElement.addContent(servicoElement);

				bufServicoEtapa.append(" and this.CODPROD <> ?");
				args = new Object[] { nuFAP, numEtapa, codServEtapa };
			}

			FinderWrapper finderServEtapa = new FinderWrapper("ServicoEtapa", bufServicoEtapa.toString(), args);

			Collection servicos = dwfEntityFacade.findByDynamicFinderAsVO(finderServEtapa);

			Iterator ite = servicos.iterator();
			while (ite.hasNext())
			{
				DynamicVO servicoVO = (DynamicVO) ite.next();
				BigDecimal codServ = (BigDecimal) servicoVO.getProperty("CODPROD");

				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", codServ.toString() );
				servicoElement.setAttribute("descrServ", (String) ((DynamicVO) servicoVO.getProperty("Produto")).getProperty("DESCRPROD"));
				servicoElement.setAttribute("complementar", StringUtils.getNullAsEmpty((String) servicoVO.getProperty("COMPLEMENTAR")) );
				servicoElement.setAttribute("apto", aptoParaExecucao(codProd, codServ, codUsu) );
				servicosElement.addContent(servicoElement);
			}

			ctx.getBodyElement().addContent(servicosElement);

		}
		finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * O formato do XML de retorno:
	 * 
	 * <etapa valor="" vlrSuplementa="" vlrSuplementado="" vlrSuplementaRea="" vlrSuplementadoRea=""
	 * dtCedoIniPrev="" dtCedoFimPrev="" dtTardeIniPrev="" dtTardeFimPrev="" tempoGasto="" tempoDisponivel="">
	 * 
	 * 	<servicos>
	 * 		<servico codServ="" descrServ="" complementar=""/>
	 * 	</servicos>
	 * 	<equipe>
	 * 		<membro codUsu="" nomeUsu="" codFunc="" nomeFunc="" />
	 * 	</equipe>
	 * 	<insumos>
	 * 		<insumo numEtapa="" descricao="" codProd="" descrProd="" qtdNeg="" codVol="" codLocal="" descrLocal=""/>
	 * 	</insumos>
	 * 	<os tempoConformidade="" tempoNaoConformidade="" tempoServCompl="">
	 * 		<item nuOS="" nuItem="" codUsu="" nomeUsu="" dtExec="" hrInicial="" hrFinal="" tempo="" classificacao=""
	 * 				 cobrar="" retrabalho="" codServ="" descrServ="" codOcoros="" descrOcoros="" codSit="" descrSit="">
	 * 	</os>
	 * 
	 * </etapa>
	 */
	public void getSinteseEtapa(ServiceContext ctx) throws Exception {
		Element etapaElement = ctx.getRequestBody().getChild("etapa");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Finds the requested etapa in the project tree and collects its leaf descendants;
			// every figure below is aggregated over those leaves rather than read from the
			// synthetic etapa itself.
			DefaultTreeNode node = ArvoreEtapa.montaArvore(nuFAP, ArvoreEtapa.ARVORE_PROJETO);
			node = recFindNode(node, numEtapa);
			if (node == null)
				throw new Exception("Não foi possível encontrar a etapa " + numEtapa + " no projeto " + nuFAP);

			Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			recEncontraEtapasFilhasAnaliticas(node, etapas);
			if (etapas.isEmpty())
				throw new Exception("A etapa " + numEtapa + " do projeto " + nuFAP + " não é sintética");

			Element etapaSinteticaElement = new Element("etapa");

			// Valores
			Map<String, Object> valores = findValoresEtapaSintetica(nuFAP, etapas);

			// VALOR is the summed leaf value in time format, shown through getDisplayableTime,
			// while the supplement fields are sent in stored format.
			BigDecimal valor = (BigDecimal) valores.get("VALOR");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "valor", TimeUtils.getDisplayableTime(valor));
			BigDecimal vlrSuplementa = (BigDecimal) valores.get("VLRSUPLEMENTA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementa", vlrSuplementa);
			BigDecimal vlrSuplementado = (BigDecimal) valores.get("VLRSUPLEMENTADO");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementado", vlrSuplementado);
			BigDecimal vlrSuplementaRea = (BigDecimal) valores.get("VLRSUPLEMENTAREA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementaRea", vlrSuplementaRea);
			BigDecimal vlrSuplementadoRea = (BigDecimal) valores.get("VLRSUPLEMENTADOREA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementadoRea", vlrSuplementadoRea);

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			Timestamp dtCedoIniPrev = (Timestamp) valores.get("DTCEDOINIPREV");
			if (dtCedoIniPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtCedoIniPrev", dateFormat.format(dtCedoIniPrev));
			Timestamp dtCedoFimPrev = (Timestamp) valores.get("DTCEDOFIMPREV");
			if (dtCedoFimPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtCedoFimPrev", dateFormat.format(dtCedoFimPrev));
			Timestamp dtTardeIniPrev = (Timestamp) valores.get("DTTARDEINIPREV");
			if (dtTardeIniPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtTardeIniPrev", dateFormat.format(dtTardeIniPrev));
			Timestamp dtTardeFimPrev = (Timestamp) valores.get("DTTARDEFIMPREV");
			if (dtTardeFimPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtTardeFimPrev", dateFormat.format(dtTardeFimPrev));

			// Horas gastas
			BigDecimal tempoGastoMinutos = getHorasExecutadas(nuFAP, etapas);
			// tempoGasto covers every OS item of the leaves, whatever their COBRAR and RETRABALHO
			// flags.
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "tempoGasto",
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGastoMinutos)));

			// Serviços
			Collection<Map<String, Object>> servicos = findServicosEtapaSintetica(nuFAP, etapas);

			Element servicosElement = new Element("servicos");
			for (Map<String, Object> servico : servicos) {
				Element servicoElement = new Element("servico");
				XMLUtils.setAttibuteValue(servicoElement, "codServ", (BigDecimal) servico.get("CODPROD"));
				XMLUtils.setAttibuteValue(servicoElement, "descrServ", (String) servico.get("DESCRPROD"));
				XMLUtils.setAttibuteValue(servicoElement, "complementar", (String) servico.get("COMPLEMENTAR"));
				servicosElement.addContent(servicoElement);
			}
			etapaSinteticaElement.addContent(servicosElement);

			// Equipe
			Collection<Map<String, Object>> equipe = findEquipeEtapaSintetica(nuFAP, etapas);

			Element equipeElement = new Element("equipe");
			for (Map<String, Object> membro : equipe) {
				Element membroElement = new Element("membro");
				XMLUtils.setAttibuteValue(membroElement, "codUsu", (BigDecimal) membro.get("CODUSU"));
				XMLUtils.setAttibuteValue(membroElement, "nomeUsu", (String) membro.get("NOMEUSU"));
				XMLUtils.setAttibuteValue(membroElement, "codFunc", (BigDecimal) membro.get("CODTIPFUNCAO"));
				XMLUtils.setAttibuteValue(membroElement, "nomeFunc", (String) membro.get("NOMEFUNCAO"));
				equipeElement.addContent(membroElement);
			}
			etapaSinteticaElement.addContent(equipeElement);

			// Insumos
			Collection<Map<String, Object>> insumos = findInsumosEtapaSintetica(nuFAP, etapas);

			Element insumosElement = new Element("insumos");
			for (Map<String, Object> insumo : insumos) {
				Element insumoElement = new Element("insumo");
				XMLUtils.setAttibuteValue(insumoElement, "numEtapa", (BigDecimal) insumo.get("NUMETAPA"));
				XMLUtils.setAttibuteValue(insumoElement, "descricao", (String) insumo.get("DESCRICAO"));
				XMLUtils.setAttibuteValue(insumoElement, "codProd", (BigDecimal) insumo.get("CODPROD"));
				XMLUtils.setAttibuteValue(insumoElement, "descrProd", (String) insumo.get("DESCRPROD"));
				XMLUtils.setAttibuteValue(insumoElement, "qtdNeg", (BigDecimal) insumo.get("QTDNEG"));
				XMLUtils.setAttibuteValue(insumoElement, "codVol", (String) insumo.get("CODVOL"));
				XMLUtils.setAttibuteValue(insumoElement, "codLocal", (BigDecimal) insumo.get("CODLOCAL"));
				XMLUtils.setAttibuteValue(insumoElement, "descrLocal", (String) insumo.get("DESCRLOCAL"));
				insumosElement.addContent(insumoElement);
			}
			etapaSinteticaElement.addContent(insumosElement);

			// OS
			Collection<Map<String, Object>> os = findItemsOSEtapas(nuFAP, etapas);

			Element osElement = new Element("os");

			BigDecimal tempoConformidade = BigDecimal.ZERO;
			BigDecimal tempoNaoConformidade = BigDecimal.ZERO;
			BigDecimal tempoServCompl = BigDecimal.ZERO;

			for (Map<String, Object> itemOS : os) {
				Element itemOSElement = new Element("item");
				itemOSElement.setAttribute("nuOS", itemOS.get("NUMOS").toString());
				itemOSElement.setAttribute("nuItem", itemOS.get("NUMITEM").toString());
				BigDecimal codUsu = (BigDecimal) itemOS.get("CODUSU");
				if (codUsu != null)
					itemOSElement.setAttribute("codUsu", codUsu.toString());
				String nomeUsu = (String) itemOS.get("NOMEUSU");
				if (nomeUsu != null)
					itemOSElement.setAttribute("nomeUsu", nomeUsu);
				Timestamp iniExec = (Timestamp) itemOS.get("INICEXEC");
				if (iniExec != null)
					itemOSElement.setAttribute("dtExec", dateFormat.format(iniExec));

				BigDecimal hrInicial = (BigDecimal) itemOS.get("HRINICIAL");
				if (hrInicial != null)
					itemOSElement.setAttribute("hrInicial", 
							TimeUtils.getDisplayableTime(hrInicial));
					
				BigDecimal hrFinal = (BigDecimal) itemOS.get("HRFINAL");
				if (hrFinal != null)
					itemOSElement.setAttribute("hrFinal", 
							TimeUtils.getDisplayableTime(hrFinal));
				BigDecimal tempoGasto = (BigDecimal) itemOS.get("TEMPGASTO");
				if (tempoGasto != null)
					itemOSElement.setAttribute("tempo", 
							TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGasto)));
				else {
					tempoGasto = BigDecimal.ZERO;
					itemOSElement.setAttribute("tempo", "00:00");
				}
				String cobrar = (String) itemOS.get("COBRAR");
				itemOSElement.setAttribute("cobrar", cobrar);
				String retrabalho = (String) itemOS.get("RETRABALHO");
				itemOSElement.setAttribute("retrabalho", retrabalho);
				// Classification from the two flags: COBRAR N with RETRABALHO N gives C, COBRAR N
				// with RETRABALHO S gives N, another COBRAR with RETRABALHO N gives S, and the
				// rest give I. Only the first three combinations add to a time total below.
				String classificacao = null;
				if ("N".equals(cobrar)) {
					classificacao = "N".equals(retrabalho) ? "C" : "N";
				} else if ("N".equals(retrabalho)) {
					classificacao = "S";
				} else {
					classificacao = "I";
				}
				itemOSElement.setAttribute("classificacao", classificacao);
				
				if (cobrar.equals("N") && retrabalho.equals("N"))
					tempoConformidade = tempoConformidade.add(tempoGasto);
				else if (cobrar.equals("N") && retrabalho.equals("S")) 
					tempoNaoConformidade = tempoNaoConformidade.add(tempoGasto);
				else if (cobrar.equals("S") && retrabalho.equals("N"))
					tempoServCompl = tempoServCompl.add(tempoGasto);
				
				BigDecimal codServ = (BigDecimal) itemOS.get("CODSERV");
				if (codServ != null) {
					itemOSElement.setAttribute("codServ", codServ.toString());
					String descrServ = (String) itemOS.get("DESCRPROD");
					if (descrServ != null)
						itemOSElement.setAttribute("descrServ", descrServ);
				}
				BigDecimal codOcoros = (BigDecimal) itemOS.get("CODOCOROS");
				if (codOcoros != null) {
					itemOSElement.setAttribute("codOcoros", codOcoros.toString());
					String descrOcoros = (String) itemOS.get("DESCROCOROS");
					if (descrOcoros != null)
						itemOSElement.setAttribute("descrOcoros", descrOcoros);
				}
				BigDecimal codSit = (BigDecimal) itemOS.get("CODSIT");
				if (codSit != null) {
					itemOSElement.setAttribute("codSit", codSit.toString());
					String descrSit = (String) itemOS.get("DESCRSIT");
					if (descrSit != null)
						itemOSElement.setAttribute("descrSit", descrSit);
				}
				osElement.addContent(itemOSElement);
			}

			// Tempo Disponivel
			BigDecimal tempoDisponivel = getHorasDisponiveisEtapa(valor, vlrSuplementadoRea, vlrSuplementaRea,
					TimeUtils.minutes2Time(tempoConformidade));

			// Available time uses the summed leaf value and supplements minus the conformity time
			// of the OS items, the same formula as getCamposCalculadosPorEtapa.
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "tempoDisponivel", 
					TimeUtils.getDisplayableTime(tempoDisponivel));
			
			XMLUtils.setAttibuteValue(osElement, "tempoConformidade", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoConformidade)));
			XMLUtils.setAttibuteValue(osElement, "tempoNaoConformidade", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoNaoConformidade)));
			XMLUtils.setAttibuteValue(osElement, "tempoServCompl", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoServCompl)));

			etapaSinteticaElement.addContent(osElement);
			
			ctx.getBodyElement().addContent(etapaSinteticaElement);

		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}
	}

    /**
     * Retorna a síntese das etapas - o realizado
     */
    public Collection getSinteseEtapas(BigDecimal codProjeto) throws MGEModelException {
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper("ItemOrdemServico");
            jdbcWrapper.setTranslateMacros(true);

            NativeSql nativeSql = new NativeSql(jdbcWrapper);

            // @formatter:off
            StringBuffer sql = new StringBuffer();
            // One row per etapa with OS items: first and last INICEXEC and the time split by
            // flags, with null times counted as zero. setTranslateMacros(true) was set on the
            // wrapper before this SQL, which uses nullValue.
            sql.append("SELECT ITE.NUMETAPA, ");
            sql.append("MIN(ITE.INICEXEC) AS INICIO_REAL,");
            sql.append("MAX(ITE.INICEXEC) AS FIM_REAL,");
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_CONFORMIDADE,");
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'S' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_COMPLEMENTAR,");
            sql.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'S' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_NAO_CONFORMIDADE");
            sql.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
            sql.append(" WHERE ");
            sql.append(" OSE.NUFAP = ? ");
            sql.append(" GROUP BY ITE.NUMETAPA ");
            // @formatter:on

            nativeSql.addParameter(codProjeto);
            ResultSet rset = nativeSql.executeQuery(sql);

            // Keyed by NUMETAPA so the tree visitor below can attach realized figures to each
            // etapa.
            Map realizadoPorEtapa = new HashMap();

            /*
             * Leitura do resultado da query do realizado
             */
            while (rset.next()) {
                RealizadoEtapa realizadoEtapa = new RealizadoEtapa();
                realizadoEtapa.setInicioRealizado(rset.getTimestamp("INICIO_REAL"));
                realizadoEtapa.setFimRealizado(rset.getTimestamp("FIM_REAL"));
                realizadoEtapa.setTotalConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_CONFORMIDADE")));
                realizadoEtapa.setTotalComplementar(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_COMPLEMENTAR")));
                realizadoEtapa.setTotalNaoConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_NAO_CONFORMIDADE")));

                BigDecimal numEtapa = rset.getBigDecimal("NUMETAPA");

                realizadoEtapa.setNumEtapa(numEtapa);
                /* Coleta realizado por etapa */
                realizadoPorEtapa.put(numEtapa, realizadoEtapa);
            }

            /*
             * Montagem da árvore de etapas (definição)
             */
            DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);

            final List listaEtapas = new ArrayList();

            /*
             * Utilizando TreeNavigator para navegar na árvore de etapas do projeto
             */
            TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
                // pais holds the synthesis of each non-leaf etapa visited so far, keyed by node
                // id. A leaf climbs through it, so parents must be visited before their children
                // for their totals to include every leaf.
                SinteseEtapaProjeto sinteseCorrente;
                Map pais = new HashMap();

                public void visitNode(DefaultTreeNode node, List path, int nivel) {
                    // ignora no criado artificialmente
                    if (node.getNodeId().intValue() == 99999)
                        return;

                    EtapaProjetoVO etapaVo = (EtapaProjetoVO) node.getNodeVO();

                    boolean isLeaf = (node.getChildren().isEmpty()) ? true : false;

                    sinteseCorrente = new SinteseEtapaProjeto();

                    sinteseCorrente.setNumeroEtapa(etapaVo.getNUMETAPA());
                    sinteseCorrente.setDescricao(etapaVo.getDESCRICAO());
                    sinteseCorrente.setSequencia(etapaVo.getNUMSEQ());
                    sinteseCorrente.setNumeroEtapaPai(node.getParentNodeId());

                    sinteseCorrente.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
                    sinteseCorrente.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);
                    sinteseCorrente.setTotalNaoConformidade(BigDecimalUtil.ZERO_VALUE);
                    // Planned minutes of the etapa adjusted by supplements: borrowed time is added
                    // when SUPLEMENTADO = S and lent time subtracted when SUPLEMENTA = S. Example:
                    // a VALOR worth 600 minutes with 60 borrowed and 30 lent gives 630.
                    int minutosEtapa = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVALOR())).intValue();

                    if ("S".equals(etapaVo.getSUPLEMENTADO())) {
                        minutosEtapa += TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue();
                    }

                    if ("S".equals(etapaVo.getSUPLEMENTA())) {
                        minutosEtapa -= TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue();
                    }


                    sinteseCorrente.setValor(TimeUtils.minutes2Time(minutosEtapa));
                    sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa));

                    sinteseCorrente.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());
                    // The planned window runs from the early start to the late finish.
                    sinteseCorrente.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());

                    sinteseCorrente.setConcluida(getConclusaoEtapa(node));

                    listaEtapas.add(sinteseCorrente);

                    // obtem o path sequencial
                    StringBuffer pathBuf = new StringBuffer();
                    // Joins the NUMSEQ of each node on the path that has a value object, so
                    // sequences 1, 3 and 2 give 1.3.2.
                    Iterator iter = path.iterator();
                    while (iter.hasNext()) {
                        DefaultTreeNode element = (DefaultTreeNode) iter.next();
                        EtapaProjetoVO vo = (EtapaProjetoVO) element.getNodeVO();
                        if (vo != null) {
                            if (pathBuf.length() > 0)
                                pathBuf.append(".");
                            pathBuf.append(vo.getNUMSEQ().toString());
                        }
                    }
                    sinteseCorrente.setPath(pathBuf.toString());
                    sinteseCorrente.setNivel(new Integer(nivel));

                    BigDecimal numEtapa = etapaVo.getNUMETAPA();
                    RealizadoEtapa realizadoEtapa = (RealizadoEtapa) realizadoPorEtapa.get(numEtapa);

                    if (realizadoEtapa != null) {
                        sinteseCorrente.setInicioRealizado(realizadoEtapa.getInicioRealizado());
                        // S/ data fim se a etapa nao estiver concluida
                        if ("S".equals(sinteseCorrente.getConcluida())) {
                            sinteseCorrente.setFimRealizado(realizadoEtapa.getFimRealizado());
                        }
                        sinteseCorrente.setTotalConformidade(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalConformidade()));
                        sinteseCorrente.setTotalComplementar(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalComplementar()));
                        sinteseCorrente.setTotalNaoConformidade(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalNaoConformidade()));

                        // Balance is the adjusted planned minutes minus conformity minutes; 630
                        // planned and 200 conformity give 430.
                        sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa - sinteseCorrente.getTotalConformidade().intValue()));
                    }

                    if (!isLeaf) {
                        // Non-leaf etapas are registered and start from their own values; leaf
                        // contributions are added to them as the leaves are visited.
                        pais.put(node.getNodeId(), sinteseCorrente);
                    } else {
                        // acumula o valor da folha em todos os ancestrais
                        SinteseEtapaProjeto sintesePai = sinteseCorrente;
                        // Climbs parent ids until one is not in pais, adding this leaf into each
                        // ancestor through acumulaEtapas.
                        while ((sintesePai = (SinteseEtapaProjeto) pais.get(sintesePai.getNumeroEtapaPai())) != null) {
                            acumulaEtapas(sintesePai, sinteseCorrente, etapaVo);
                        }
                    }

                }

            });

            treeNavigator.navigate(noRaiz);

            // Collections.sort uses SinteseEtapaProjeto's natural ordering, which is defined
            // outside this class.
            Collections.sort(listaEtapas);

            return listaEtapas;
        } catch (Exception e) {
            MGEModelException.throwMe(e); // esta operação sempre lança uma exception
        } finally {
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();

            JapeSession.close(hnd);
        }

        // Java requires a return after the catch block because throwMe is an ordinary method call.
        return null;
    }


    /**
     * Status das ordens de serviço
     */
    public void getStatusOS(ServiceContext ctx) throws Exception {
        // Lists the OS situations (SituacaoSubOs) as cod and desc attributes.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("SituacaoSubOs", null);
            Collection<DynamicVO> statusOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element statusOSElement = new Element("statusOS");

            for (DynamicVO statusDynVO : statusOS) {
                BigDecimal cod = (BigDecimal) statusDynVO.getProperty("CODSIT");
                String desc = (String) statusDynVO.getProperty("DESCRICAO");

                Element statusElement = new Element("status");

                if (cod != null) {
                    statusElement.setAttribute("cod", cod.toString());
                }

                if (desc != null) {
                    statusElement.setAttribute("desc", desc);
                }

                statusOSElement.addContent(statusElement);
            }

            ctx.getBodyElement().addContent(statusOSElement);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Informa o tempo disponível para um pedido de venda informado
     */
    public void getTempoDisponivelPedido(ServiceContext ctx) throws Exception {
        Element pedidoElement = ctx.getRequestBody().getChild("pedido");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(pedidoElement, "nuNota");
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            // The value is the integer ProjetoUtils returns, sent as text; checarPedidoHoras uses
            // the same call to decide its Saldo item.
            int tempo = ProjetoUtils.getTempoDisponivelPedido(nuNota);

            Element tempoElement = new Element("tempoDisponivel");
            tempoElement.setAttribute("valor", String.valueOf(tempo));

            ctx.getBodyElement().addContent(tempoElement);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Adiciona um Projeto, e se necessário os produtos do projeto
     *
     * @param dados
     * @param produtos
     * @param projectXML            (JDom Document) Documento XML contendo a definição do projeto a ser importada
     * @return Retorna o NUFAP recém criado
     */
    public BigDecimal incluirProjeto(AuthenticationInfo authenticationInfo, Map<String, Object> dados, Collection<BigDecimal> produtos, Document projectXML) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Turns off etapa and predecessor validation for the rest of this session while the
            // project and its imported etapas are created; one flag is set on JapeSessionContext
            // and the other on JapeSession.
            JapeSessionContext.putProperty("validar.etapas.projeto", Boolean.FALSE);
            JapeSession.putProperty("validar.etapas.predecessoras.projeto", Boolean.FALSE);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            setupContext(authenticationInfo);

            //
            // Processa os produtos do projeto, se houver
            //
            Collection<DynamicVO> produtosVO = null;
            DynamicVO prodVO = null;
            // A null product list leaves the project unrestricted (LIMITAPROD N); a list, even an
            // empty one, sets LIMITAPROD S with those products.
            if (produtos != null) {
                produtosVO = new ArrayList<DynamicVO>();
                for (BigDecimal codProd : produtos) {
                    prodVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProdutoProjeto");
                    prodVO.setProperty("CODPROD", codProd);
                    produtosVO.add(prodVO);
                }
            }

            //
            // Processa a árvore de etapas, se houver
            //


            // Ciclo de vida: Preenchendo a parte das Etapas do Projeto, logo antes da persistência
            // Os dados são de projectXML

            DefaultTreeNode defaultTreeNode = null;


            if (projectXML != null) {
                defaultTreeNode = montaArvoreEtapaProjeto(projectXML);
            }

            // FIM: Lendo a definição da estrutura de etapas

            //
            // Cria o Projeto
            //
            ProjetoServicoVO vo = (ProjetoServicoVO) dwfEntityFacade.getDefaultValueObjectInstance("ProjetoServico", ProjetoServicoVO.class);
            // Header fields come from the dados map, applied over the default value object.
            ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, dados);

            vo.setProdutoProjeto(produtosVO);

            if (produtos == null) {
                vo.setLIMITAPROD("N");
            } else {
                vo.setLIMITAPROD("S");
            }

            // Estrutura que conterá todas as as etapas do projeto
            ((DynamicVO) vo).setAceptTransientProperties(true);
            ((DynamicVO) vo).setProperty("defaultTreeNode", defaultTreeNode);

            //  Cria o projeto com a árvore de etapas informada
            PersistentLocalEntity novoProjeto = dwfEntityFacade.createEntity("ProjetoServico", vo);

            // Obtem as etapas predecessoras e as vincula ao projeto criado
            Collection etapasPredecessoras = TreeBuilder.getEtapasPredecessoras();
            // The predecessors collected by TreeBuilder are read after the project is created, and
            // each gets the new NUFAP before being inserted, since that number only exists after
            // createEntity.
            if (etapasPredecessoras != null) {
                DynamicVO novoProjetoVO = (DynamicVO) novoProjeto.getValueObject();
                Iterator ite = ((Collection) etapasPredecessoras).iterator();
                DynamicVO predecessoraVO;
                while (ite.hasNext()) {
                    predecessoraVO = ((DynamicVO) ite.next());
                    predecessoraVO.setProperty("NUFAP", novoProjetoVO.getProperty("NUFAP"));
                    dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO) predecessoraVO);
                }
            }

            EntityPrimaryKey projetoPK = (EntityPrimaryKey) novoProjeto.getPrimaryKey();
            // The first value of the project's primary key is its NUFAP.
            BigDecimal nuFAP = (BigDecimal) projetoPK.getValues()[0];

            return nuFAP;
        } catch (Exception e) {
            throwMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

        return null;
    }


    /**
     * Lanca uma OS para uma equipe FAP
     */
    public void lancarOSEquipeFAP(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Reads every OS field from <osParam>. Required attributes fail the request when
            // absent, while codProjeto, dtLimite, numOSRelacionada, codCenCus, descricao and
            // codReq are optional.
            Element osParamElement = ctx.getRequestBody().getChild("osParam");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codParc");
            BigDecimal codContato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codContato");
            BigDecimal codAtendente = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codMotivo");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codProd");
            BigDecimal codProjeto = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codProjeto");
            BigDecimal codResponsavel = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codResponsavel");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codServ");
            BigDecimal codSit = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codSit");
            BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codUsuario");
            BigDecimal nuEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuEtapa");
            BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuFap");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "nuNota");
            String classificacao = XMLUtils.getRequiredAttributeAsString(osParamElement, "classificacao");
            Timestamp dtLimite = XMLUtils.getAttributeAsTimestamp(osParamElement, "dtLimite");
            BigDecimal numOSRelacionada = XMLUtils.getAttributeAsBigDecimal(osParamElement, "numOSRelacionada");
            BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codCenCus");

            // Valida o pedido informado para o parceiro e o projeto
            ProjetoUtils.validarPedidos(nuNota, codParc, nuFap);

            // Without a cost center in the request, the one of the linked order is used, or null
            // when that lookup fails.
            if (codCenCus == null) {
                codCenCus = getCodCenCusByPedido(nuFap, nuNota);
            }

            String descricao = XMLUtils.getContentChildAsString(osParamElement, "descricao");
            BigDecimal codReq = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codReq");

            Timestamp dtPrevista = XMLUtils.getRequiredAttributeAsTimestamp(osParamElement, "dtPrevista");
            BigDecimal horaIniPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaIniPrevista");

            // Builds date-times by setting the minute field of dtPrevista to the total minutes of
            // the hour value; Calendar is lenient by default, so the excess rolls into hours.
            // Example: dtPrevista at 00:00 and a start worth 570 minutes give 09:30 that day.
            // Minutes already in dtPrevista are replaced, while its hour stays and the rolled-over
            // hours are added to it.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dtPrevista.getTime());
            cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaIniPrevista).intValue());
            Timestamp dhPrevista = new Timestamp(cal.getTimeInMillis());

            BigDecimal horaFimPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaFimPrevista");
            cal.setTimeInMillis(dtPrevista.getTime());
            cal.set(Calendar.MINUTE, TimeUtils.time2Minutes(horaFimPrevista).intValue());
            Timestamp tempoPrevisto = new Timestamp(cal.getTimeInMillis());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("codParc", codParc);
            params.put("codContato", codContato);
            params.put("codAtendente", codAtendente);
            params.put("codMotivo", codMotivo);
            params.put("codProd", codProd);
            params.put("codProjeto", codProjeto);
            params.put("codResponsavel", codResponsavel);
            params.put("codServ", codServ);
            params.put("codSit", codSit);
            params.put("codUsuario", codUsuario);
            params.put("nuEtapa", nuEtapa);
            params.put("nuFap", nuFap);
            params.put("nuNota", nuNota);
            params.put("classificacao", classificacao);
            params.put("descricao", descricao);
            params.put("dtLimite", dtLimite);
            params.put("numOSRelacionada", numOSRelacionada);
            params.put("dhPrevista", dhPrevista);
            params.put("temPrevisto", tempoPrevisto);
            params.put("codReq", codReq);
            params.put("codCenCus", codCenCus);

            // The OrdemServicoSF handle must already be stored as attribute osFacade of the
            // service context; this method neither creates nor removes that bean.
            Handle handle = (Handle) ctx.getAttribute("osFacade");
            OrdemServicoSF osFacade = (OrdemServicoSF) handle.getEJBObject();

            osFacade.incluirOrdemDeServico(params);

            // The header of the OS just created supplies its number and contact name for the
            // response.
            CabecalhoVO voOS = osFacade.getCabecalhoCorrente();

            BigDecimal numOS = voOS.numos.getData();
            String nomeContato = voOS.nomeContato;

            Element osLancadaElement = new Element("osLancada");
            osLancadaElement.setAttribute("nuOS", numOS.toString());
            osLancadaElement.setAttribute("codContato", codContato.toString());
            osLancadaElement.setAttribute("nomeContato", nomeContato);

            ctx.getBodyElement().addContent(osLancadaElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e); // esta operação sempre lança uma exception
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    // Returns the cost center of order nuNota as linked to project nuFap through PedidoProjeto;
    // any lookup failure yields null.
    private BigDecimal getCodCenCusByPedido(BigDecimal nuFap, BigDecimal nuNota){
        BigDecimal codCenCus = null;
        try {
            DynamicVO fapVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PedidoProjeto",
                    new Object[]{nuFap, nuNota});
            DynamicVO cabecalhoNotaVO = fapVO.asDymamicVO("CabecalhoNota");
            codCenCus = cabecalhoNotaVO.asBigDecimal("CODCENCUS");

        } catch (Exception e) {
            // sem pedido vinculado, o centro de resultado fica nulo
        }
        return codCenCus;
    }

	/**
	 * Monta árvore de etapas do projeto.
	 * @param doc XML contendo as etapas, identificadas por NUMMODELO e NUMMODELOPAI.
	 * @return A árvore de etapas
	 * @throws AppException
	 */
	public DefaultTreeNode montaArvoreEtapaProjeto(Document doc) throws AppException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Nodes are linked by NUMMODELO and NUMMODELOPAI, with parent value 0 marking the top
			// level, and their value objects are wrapped as ModeloEtapaVO.
			TreeBuilder builder = new TreeBuilder("NUMMODELO", "NUMMODELOPAI", BigDecimalUtil.valueOf(0L));
			builder.setVoWrapperClass(ModeloEtapaVO.class);
			return builder.build(doc);
		} catch (Exception e) {
			AppException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return null;
	}


	/**
	 * Remove uma etapa predecessora.
	 * @param ctx Espera que seja passado na requestBody:
	 * <predecessora nuFAP='xx' numEtapa='yy' numEtapaPred='zz'></predecessora>
	 */
	public void removeEtapaPredecessora(ServiceContext ctx) throws Exception {
		Element predecessoraElement = ctx.getRequestBody().getChild("predecessora");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "numEtapa");
		BigDecimal numEtapaPred = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "numEtapaPred");
		
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Throws when the predecessor link does not exist; there is no catch here, so the
			// caller receives that error.
			dwfEntityFacade.removeEntity("EtapaPredecessora", new Object[] { nuFAP, numEtapa, numEtapaPred });
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove um membro da equipe de uma etapa.
	 * @param ctx Espera que seja passado na requestBody:
	 * <membro nuFAP='xx' numEtapa='yy' codUsu='zz' codTipFuncao='ww'></membro>
	 */
	public void removeMembroEquipeEtapa(ServiceContext ctx) throws Exception {
		Element membroElement = ctx.getRequestBody().getChild("membro");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "numEtapa");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codUsu");
		BigDecimal codTipFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codTipFuncao");
		
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			dwfEntityFacade.removeEntity("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Salva uma linha de base.
	 * @param ctx Espera que seja passado na requestBody:
	 * <linhaBase nuFAP='xx' nova='true' observacao='blabla'></linhaBase>
	 */
	public void salvaLinhaBase(ServiceContext ctx) throws Exception {
		Element linhaBaseElement = ctx.getRequestBody().getChild("linhaBase");

		boolean isNew = XMLUtils.getAttributeAsBoolean(linhaBaseElement, "nova");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBaseElement, "nuFAP");
		String observacao = XMLUtils.getAttributeAsString(linhaBaseElement, "observacao");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// With nova true this gives the sequence for a new baseline; with nova false the
			// latest existing one, which is then overwritten. A null sequence ends the request.
			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, isNew, jdbc);
			if (seq == null) {
				throw new Exception("Não existe Linha de Base salva para ser atualizada.");
			}

			// One timestamp serves as DHBASE for both creation and update.
			Timestamp dhBase = new Timestamp(System.currentTimeMillis());			
			
			//Cria ou atualiza LinhaBaseProjeto
			if (isNew) {
				DynamicVO linhaBaseProjetoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseProjeto");
				linhaBaseProjetoVO.setProperty("NUFAP", nuFAP);
				linhaBaseProjetoVO.setProperty("SEQUENCIA", seq);
				linhaBaseProjetoVO.setProperty("DHBASE", dhBase);
				linhaBaseProjetoVO.setProperty("OBSERVACAO", observacao);
				
				dwfEntityFacade.createEntity("LinhaBaseProjeto", (EntityVO)linhaBaseProjetoVO);				
			} else {
				PersistentLocalEntity linhaBaseProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("LinhaBaseProjeto", new Object[] { nuFAP, seq });
				DynamicVO linhaBaseProjetoVO = (DynamicVO) linhaBaseProjetoEntity.getValueObject();
				
				linhaBaseProjetoVO.setProperty("DHBASE", dhBase);
				linhaBaseProjetoVO.setProperty("OBSERVACAO", observacao);
				
				linhaBaseProjetoEntity.setValueObject((EntityVO)linhaBaseProjetoVO);
			}
			
				
			//Apaga LinhaBaseEtapa se a Linha de Base já existe
			if (!isNew) {
				// When overwriting, the old etapa snapshot of this sequence is deleted before the
				// new one is written, so the sequence ends up holding only rows from this save.
				FinderWrapper finder = new FinderWrapper("LinhaBaseEtapa", "this.NUFAP = ? and this.SEQLIBASE = ?", new Object[] { nuFAP, seq });
				dwfEntityFacade.removeByCriteria(finder);
			}
						
			// Unless os.fap.linhabase.sem.cronograma is true, every leaf etapa must have all four
			// schedule dates; etapasFolhas is only loaded in that case.
			boolean aceitaLinhaBaseSemCronograma = (Boolean) MGECoreParameter.getParameter("os.fap.linhabase.sem.cronograma");
			Collection<BigDecimal> etapasFolhas = null;
			if (!aceitaLinhaBaseSemCronograma) {
				etapasFolhas = getEtapasFolhas(nuFAP, jdbc);
			}
			
			//Obtem as etapas do projeto
			FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> etapas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			
			//Constroi arvore das etapas para buscar os valores de cedo e tarde das etapas sinteticas
			DefaultTreeNode root = ArvoreEtapa.montaArvore(nuFAP, ArvoreEtapa.ARVORE_PROJETO);
			
			for (DynamicVO etapaVO : etapas) {
				BigDecimal numEtapa = (BigDecimal)etapaVO.getProperty("NUMETAPA"); 
				BigDecimal numSeq = (BigDecimal)etapaVO.getProperty("NUMSEQ");
				BigDecimal codProd = (BigDecimal)etapaVO.getProperty("CODPROD");
				String tipValor = (String)etapaVO.getProperty("TIPVALOR");
				BigDecimal valor = (BigDecimal)etapaVO.getProperty("VALOR");
				Timestamp dtCedoIniPrev = (Timestamp)etapaVO.getProperty("DTCEDOINIPREV");
				Timestamp dtCedoFimPrev = (Timestamp)etapaVO.getProperty("DTCEDOFIMPREV");
				Timestamp dtTardeIniPrev = (Timestamp)etapaVO.getProperty("DTTARDEINIPREV");
				Timestamp dtTardeFimPrev = (Timestamp)etapaVO.getProperty("DTTARDEFIMPREV");
				BigDecimal numEtapaPai = (BigDecimal)etapaVO.getProperty("NUMETAPAPAI");
				
				if (!aceitaLinhaBaseSemCronograma && etapasFolhas.contains(numEtapa)) {
					if (dtCedoIniPrev == null || dtCedoFimPrev == null || dtTardeIniPrev == null || dtTardeFimPrev == null) {
						throw new Exception("Não é permitido salvar Linha de Base sem os cronogramas das etapas configurados.");	
					}
				}
				
				//LinhaBaseEtapa - etapas sem filhas mantêm o próprio cronograma; etapas sintéticas buscam os valores das filhas analíticas.
				DynamicVO linhaBaseEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseEtapa");
				linhaBaseEtapaVO.setProperty("NUFAP", nuFAP);
				linhaBaseEtapaVO.setProperty("NUMETAPA", numEtapa);
				linhaBaseEtapaVO.setProperty("SEQLIBASE", seq);
				linhaBaseEtapaVO.setProperty("NUMSEQ", numSeq);
				linhaBaseEtapaVO.setProperty("CODPROD", codProd);
				linhaBaseEtapaVO.setProperty("TIPVALOR", tipValor);				
				linhaBaseEtapaVO.setProperty("VALOR", valor);								
				linhaBaseEtapaVO.setProperty("NUMETAPAPAI", numEtapaPai);
				
				// The tree built before the loop is searched for this etapa; etapas with children
				// are synthetic, and the others keep their own schedule.
				DefaultTreeNode node = recFindNode(root, numEtapa);
				// Synthetic etapas get the date bounds of their leaf descendants from
				// findValoresEtapaSintetica, meaning earliest starts and latest ends. VALOR is
				// copied as stored in both cases.
				if (node.getChildren() != null && !node.getChildren().isEmpty()) {
					Collection<BigDecimal> etapasSint = new ArrayList<BigDecimal>();
					recEncontraEtapasFilhasAnaliticas(node, etapasSint);
					Map<String, Object> valores = findValoresEtapaSintetica(nuFAP, etapasSint);
					
					linhaBaseEtapaVO.setProperty("DTCEDOINIPREV", valores.get("DTCEDOINIPREV"));
					linhaBaseEtapaVO.setProperty("DTCEDOFIMPREV", valores.get("DTCEDOFIMPREV"));
					linhaBaseEtapaVO.setProperty("DTTARDEINIPREV", valores.get("DTTARDEINIPREV"));
					linhaBaseEtapaVO.setProperty("DTTARDEFIMPREV", valores.get("DTTARDEFIMPREV"));
				} else {
					linhaBaseEtapaVO.setProperty("DTCEDOINIPREV", dtCedoIniPrev);
					linhaBaseEtapaVO.setProperty("DTCEDOFIMPREV", dtCedoFimPrev);
					linhaBaseEtapaVO.setProperty("DTTARDEINIPREV", dtTardeIniPrev);
					linhaBaseEtapaVO.setProperty("DTTARDEFIMPREV", dtTardeFimPrev);
				}
				
				dwfEntityFacade.createEntity("LinhaBaseEtapa", (EntityVO)linhaBaseEtapaVO);				
			}
			
			FinderWrapper finderRequisitos = new FinderWrapper("RequisitoFap", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> requisitos = dwfEntityFacade.findByDynamicFinderAsVO(finderRequisitos);
			
			// Requisitos and their etapa links are snapshotted only when the project has
			// requisitos; when overwriting, the old snapshot rows of this sequence are removed
			// first.
			if (!requisitos.isEmpty()) {
		
				if (!isNew) {
					FinderWrapper removeFinder = new FinderWrapper("LinhaBaseRequisito", "this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
					dwfEntityFacade.removeByCriteria(removeFinder);
				}
			
				for (DynamicVO requisitoVO : requisitos) {
					DynamicVO linhaBaseRequisitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseRequisito");
					
					linhaBaseRequisitoVO.setProperty("CODREQ", requisitoVO.getProperty("CODREQ"));
					linhaBaseRequisitoVO.setProperty("NUFAP", requisitoVO.getProperty("NUFAP"));
					// Each baseline requisito row copies the descriptive fields and is keyed
					// additionally by the baseline sequence.
					linhaBaseRequisitoVO.setProperty("SEQUENCIA", seq);
					linhaBaseRequisitoVO.setProperty("NOME", requisitoVO.getProperty("NOME"));
					linhaBaseRequisitoVO.setProperty("DESCRICAO", requisitoVO.getProperty("DESCRICAO"));
					linhaBaseRequisitoVO.setProperty("CASOUSO", requisitoVO.getProperty("CASOUSO"));
					linhaBaseRequisitoVO.setProperty("PESO", requisitoVO.getProperty("PESO"));
					linhaBaseRequisitoVO.setProperty("TODAETAPA", requisitoVO.getProperty("TODAETAPA"));
					
					dwfEntityFacade.createEntity("LinhaBaseRequisito", (EntityVO)linhaBaseRequisitoVO);	
				}
		
				FinderWrapper finderRequisitosEtapa = new FinderWrapper("RequisitoEtapa", "this.NUFAP = ?", nuFAP);
				Collection<DynamicVO> requisitosEtapa = dwfEntityFacade.findByDynamicFinderAsVO(finderRequisitosEtapa);
				
				if (!isNew) {
					FinderWrapper removeFinder = new FinderWrapper("LinhaBaseRequisitoEtapa", "this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
					dwfEntityFacade.removeByCriteria(removeFinder);
				}
				
				for (DynamicVO requisitoEtapaVO : requisitosEtapa) {
					DynamicVO linhaBaseRequisitoEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseRequisitoEtapa");

					linhaBaseRequisitoEtapaVO.setProperty("NUFAP", requisitoEtapaVO.getProperty("NUFAP"));
					linhaBaseRequisitoEtapaVO.setProperty("NUMETAPA", requisitoEtapaVO.getProperty("NUMETAPA"));
					linhaBaseRequisitoEtapaVO.setProperty("CODREQ", requisitoEtapaVO.getProperty("CODREQ"));
					linhaBaseRequisitoEtapaVO.setProperty("SEQUENCIA", seq);
					
					dwfEntityFacade.createEntity("LinhaBaseRequisitoEtapa", (EntityVO)linhaBaseRequisitoEtapaVO);
				}
			}
			
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	

	/**
	 * salva uma lista de membros da equipe de uma etapa.
	 * @param ctx Espera que seja passado na requestBody:
	 * <records>
	 * 	 <row><CODUSU>codUsu</CODUSU><CODTIPFUNCAO>codtipfuncao</CODTIPFUNCAO><NUFAP>nuFAP</NUFAP><NUMETAPA>numEtapa</NUMETAPA></row>
	 * </records>
	 */
	public void salvaMembrosEquipeEtapa(ServiceContext ctx) throws Exception {
		Element recordsElement = ctx.getRequestBody().getChild("records");
		Collection<Element> records = recordsElement.getChildren("row");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// The etapa whose team is replaced is the one named in the first row: its current
			// members are deleted once, then every row is inserted. An empty <records> deletes
			// nothing.
			boolean removed = false;
			for (Element rowElement : records) {
				BigDecimal nuFAP = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUFAP"));
				BigDecimal numEtapa = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPA"));
				BigDecimal codUsu = XMLUtils.getContentAsBigDecimal(rowElement.getChild("CODUSU"));
				BigDecimal codTipFuncao = XMLUtils.getContentAsBigDecimal(rowElement.getChild("CODTIPFUNCAO"));
								
				if (!removed) {
					//Remove os membros atuais da etapa
					FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.NUMETAPA = ?", new Object[] { nuFAP, numEtapa });
					dwfEntityFacade.removeByCriteria(finder);
					removed = true;
				}
				
				DynamicVO equipeEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
				equipeEtapaVO.setProperty("NUFAP", nuFAP);
				equipeEtapaVO.setProperty("NUMETAPA", numEtapa);
				equipeEtapaVO.setProperty("CODUSU", codUsu);
				equipeEtapaVO.setProperty("CODTIPFUNCAO", codTipFuncao);
				
				dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)equipeEtapaVO);				
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva a ordem das etapas.
	 * @param ctx Espera que seja passado na requestBody um elemento 'ordem' com o atributo nuFAP,
	 * cujos filhos possuem os atributos key (etapa) e seq (sequencia).
	 */
	public void salvaOrdemEtapas(ServiceContext ctx) throws Exception {
		Element ordemElement = ctx.getRequestBody().getChild("ordem");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(ordemElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Each child sets NUMSEQ of the etapa named by key; etapas not listed keep their
			// sequence.
			Collection<Element> etapas = ordemElement.getChildren();
			for (Element etapaElement : etapas) {
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "key");
				BigDecimal numSeq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "seq");
				PersistentLocalEntity etapaProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { nuFAP, numEtapa });
				DynamicVO etapaProjetoVO = (DynamicVO) etapaProjetoEntity.getValueObject();
				
				etapaProjetoVO.setProperty("NUMSEQ", numSeq);
				
				etapaProjetoEntity.setValueObject((EntityVO)etapaProjetoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva uma lista de predecessoras
	 * @param ctx Espera que seja passado na requestBody:
	 * <records>
	 * 	 <row><NUFAP>nuFAP</NUFAP><NUMETAPA>numEtapa</NUMETAPA><NUMETAPAPRED>numEtapaPred</NUMETAPAPRED><TIPO>tipo</TIPO></row>
	 * </records>
	 */
	public void salvaPredecessoras(ServiceContext ctx) throws Exception {
		Element recordsElement = ctx.getRequestBody().getChild("records");
		Collection<Element> records = recordsElement.getChildren("row");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// As in salvaMembrosEquipeEtapa, the first row decides which etapa's predecessors are
			// deleted before every row is inserted.
			boolean removed = false;
			for (Element rowElement : records) {
				BigDecimal nuFAP = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUFAP"));
				BigDecimal numEtapa = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPA"));
				BigDecimal numEtapaPred = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPAPRED"));
				String tipo = XMLUtils.getContentAsString(rowElement.getChild("TIPO"));
								
				if (!removed) {
					//Remove as predecessoras atuais da etapa
					FinderWrapper finder = new FinderWrapper("EtapaPredecessora", "this.NUFAP = ? and this.NUMETAPA = ?", new Object[] { nuFAP, numEtapa });
					dwfEntityFacade.removeByCriteria(finder);
					removed = true;
				}
				
				DynamicVO etapaPredVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPredecessora");
				etapaPredVO.setProperty("NUFAP", nuFAP);
				etapaPredVO.setProperty("NUMETAPA", numEtapa);
				etapaPredVO.setProperty("NUMETAPAPRED", numEtapaPred);
				etapaPredVO.setProperty("TIPO", tipo);
				
				dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO)etapaPredVO);				
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	// Called by the container; the stored context is what rollback marking relies on.
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	
	/**
	 * Sincroniza as etapas de um projeto com a árvore obtida do Project.
	 *
	 * @param nuFAP projeto
	 * @param doc XML com as etapas do Project
	 * @throws Exception
	 */
	public void sincronizaComProject(BigDecimal nuFAP, Document doc) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// Rejects projects whose status does not allow synchronization before any tree is
			// built.
			ProjetoHelper.validarStatusProjeto(nuFAP, "Não é permitido a sincronização de projetos com status '${status}'");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DefaultTreeNode nodeRootProject = montaArvoreEtapaProjeto(doc);

			ProjectBuilder builder = new ProjectBuilder(dwfEntityFacade);
			builder.sincronizarComProject(nuFAP, nodeRootProject);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Replaces team member codUsuario with function codTipoFuncao by novoUsuario with
	// novoCodTipoFuncao in every etapa team where the old pair appears. Only the project
	// coordinator or their manager may do this, as checked through ControleAcessoProjetoUtils.
	// When the user changes, the old user must have no open OS items (HRFINAL null) in the
	// project.
	public void substituirMembroEquipeProjeto(ServiceContext ctx) throws Exception {
		Element substituicao = ctx.getRequestBody().getChild("substituicao");

		/*
		 * Dados do membro antigo da equipe que será substituido
		 */
		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codProjeto");
		BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codUsuario");
		BigDecimal codTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codTipoFuncao");

		/*
		 * Dados do membro novo da equipe que será vinculado
		 */
		BigDecimal novoUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "novoUsuario");
		BigDecimal novoCodTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "novoCodTipoFuncao");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			/*
			 * Valida quem está fazendo a substituição
			 */
			ProjetoServicoVO projetoVO = (ProjetoServicoVO) dwfEntityFacade
			    .findEntityByPrimaryKeyAsVO("ProjetoServico", codProjeto, ProjetoServicoVO.class);
			ControleAcessoProjetoUtils.validarAcaoProjeto(projetoVO.getCODCOORD(), "Somente o Coordenador ou seu Gerente de Serviços podem substituir um mebro da Equipe do Projeto.");

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EquipeProjeto");
			jdbcWrapper.openSession();

			// Same user with a new function: exclusion validation is turned off for this session
			// while the etapa rows are swapped; the flag is cleared in finally.
			if (codUsuario.equals(novoUsuario)) {
				JapeSessionContext.putProperty("validar.exclusao", Boolean.FALSE);
			} else {
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND ITE.CODUSU = ? AND ITE.HRFINAL IS NULL");
				pstm.setBigDecimal(1, codProjeto);
				pstm.setBigDecimal(2, codUsuario);
				ResultSet rset = pstm.executeQuery();
				if (rset.next()) {
					int qtdOs = rset.getInt(1);
					if (qtdOs > 0) {
						throw new MGEModelException("Existem Ordens de Serviço deste Projeto com pendências para este membro da aquipe, verifique a agenda.");
					}
				}
			}

			/*
			 * Obtém todas as participações nas etapas do projeto que possuem o membro da
			 * equipe que será substituido
			 */
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO = ?", new Object[] { codProjeto, codUsuario, codTipoFuncao });
			Collection c = dwfEntityFacade.findByDynamicFinder(finder);
			if (c.isEmpty()) {
				throw new MGEModelException("Este membro da equipe não está participando de etapas.");
			}
			Iterator ite = c.iterator();
			while (ite.hasNext()) {
				// Each old row is removed first, and a row with the new pair is created only when
				// the etapa does not already have it, so an etapa that held both pairs ends with
				// one. setPrimaryKey(null) lets the reused value object be inserted as a new row.
				PersistentLocalEntity equipeEtapa = (PersistentLocalEntity) ite.next();
				DynamicVO equipeEtapaVO = (DynamicVO) equipeEtapa.getValueObject();
				equipeEtapa.remove();
				try {
					@SuppressWarnings("unused")
					PersistentLocalEntity localeEtapa = dwfEntityFacade.findEntityByPrimaryKey("EquipeEtapa", new Object[] { codProjeto, equipeEtapaVO.getProperty("NUMETAPA"), novoUsuario, novoCodTipoFuncao });
				} catch (FinderException e) {
					equipeEtapaVO.setProperty("CODUSU", novoUsuario);
					equipeEtapaVO.setProperty("CODTIPFUNCAO", novoCodTipoFuncao);
					equipeEtapaVO.setPrimaryKey(null);
					dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO) equipeEtapaVO);
				}
			}
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			// Cleared even on failure, so the flag does not linger in the session context.
			JapeSessionContext.removeProperty("validar.exclusao");
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	// Moves time from source etapas to a destination etapa. Each <etapa numEtapa alocado> lends
	// alocado; the destination's VLRSUPLEMENTADOREA grows by the total, each source's
	// VLRSUPLEMENTAREA by its share, and a HistoricoSuplementacao row records each transfer. The
	// destination limit is checked against the total before any source is touched, and each source
	// against its own loanable time.
	public void suplementarEtapa(ServiceContext ctx) throws Exception {

		Element suplementacao = ctx.getRequestBody().getChild("suplementacao");

		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(suplementacao, "nuFAP");
		BigDecimal destino = XMLUtils.getAttributeAsBigDecimal(suplementacao, "numEtapa");
		@SuppressWarnings("unchecked") Collection<Element> etapas = suplementacao.getChildren("etapa");

		// Keyed by etapa number, so a source repeated in the request keeps only its last alocado.
		Map<BigDecimal, BigDecimal> origens = new HashMap<>();

		for (Element etapaElement : etapas) {
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");
			BigDecimal alocado = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "alocado");
			origens.put(numEtapa, alocado);
		}

		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity etapaDestino = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { codProjeto, destino });
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO) ((DynamicVO) etapaDestino.getValueObject()).wrapInterface(EtapaProjetoVO.class);

			int tempoAColetar = 0;

			Iterator ite = origens.entrySet().iterator();
			while (ite.hasNext()) {
				BigDecimal horasComMinutos = (BigDecimal) ((Map.Entry) ite.next()).getValue();
				// Example: sources whose alocado convert to 60 and 30 minutes give 90 minutes to
				// collect.
				tempoAColetar += TimeUtils.time2Minutes(horasComMinutos).intValue();
			}

			validaEtapaSuplementavel(etapaDestinoVO, tempoAColetar);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
			jdbcWrapper.openSession();
			Map tempoGastoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);


			ite = origens.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();

				int tempoAColetarNaOrigem = TimeUtils.time2Minutes((BigDecimal) entry.getValue()).intValue();
				PersistentLocalEntity etapaOrigem = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { codProjeto, entry.getKey() });
				EtapaProjetoVO etapaOrigemVO = (EtapaProjetoVO) ((DynamicVO) etapaOrigem.getValueObject()).wrapInterface(EtapaProjetoVO.class);

				int tempoJaExecutadoOrigem = BigDecimalUtil.getValueOrZero((BigDecimal) tempoGastoPorEtapa.get(etapaOrigemVO.getNUMETAPA())).intValue();

				int tempoDisponivelEmprestimo = getTempoDisponivelParaEmprestimo(etapaOrigemVO, tempoJaExecutadoOrigem);

				// Example: a source with 40 minutes available cannot lend 60, and the whole
				// transfer is rolled back.
				if (tempoAColetarNaOrigem > tempoDisponivelEmprestimo) {
					throw new MGEModelException("Etapa \'" + etapaOrigemVO.getDESCRICAO() + "\' não dispõe de tempo suficiente para esta suplementação");
				}

				int tempoJaEmprestadoOrigem = TimeUtils.time2Minutes(etapaOrigemVO.getVLRSUPLEMENTAREA()).intValue();
				// Lent time accumulates: 30 minutes already lent plus 60 now stores 90 minutes, in
				// time format.
				etapaOrigemVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaEmprestadoOrigem + tempoAColetarNaOrigem)));
				etapaOrigem.setValueObject(etapaOrigemVO);

				DynamicVO histSuplement = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoSuplementacao");

				AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
				histSuplement.setProperty("CODUSU", authInfo.getUserID());
				histSuplement.setProperty("DHALTER", TimeUtils.getNow());
				histSuplement.setProperty("NUFAP", etapaDestinoVO.getNUFAP());
				histSuplement.setProperty("NUMETAPADEST", etapaDestinoVO.getNUMETAPA());
				histSuplement.setProperty("NUMETAPAORIG", etapaOrigemVO.getNUMETAPA());

				histSuplement.setProperty("QTDHORAS", TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoAColetarNaOrigem)));
				dwfEntityFacade.createEntity("HistoricoSuplementacao", (EntityVO) histSuplement);
			}

			int tempoJaColetadoDestino = TimeUtils.time2Minutes(etapaDestinoVO.getVLRSUPLEMENTADOREA()).intValue();
			etapaDestinoVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaColetadoDestino + tempoAColetar)));

			// The destination is written once, after all sources, with the total collected.
			etapaDestino.setValueObject(etapaDestinoVO);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	// Makes (codUsu, codFuncao) the principal member of etapa numEtapa. It first ensures the pair
	// is in the project team, then marks that pair PRINCIPAL S and every other etapa member N, and
	// adds the pair to the etapa as principal when absent. Codes are compared by intValue.
	private void updateMembroPrincipalEtapa(EntityFacade entityFacade, BigDecimal nuFap, BigDecimal numEtapa, BigDecimal codUsu, BigDecimal codFuncao) throws Exception {
		try {
			entityFacade.findEntityByPrimaryKey("EquipeProjeto", new Object[] { nuFap, codUsu, codFuncao });
		} catch (FinderException notFoundException) {
			DynamicVO membroFapVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EquipeProjeto");
			membroFapVO.setProperty("NUFAP", nuFap);
			membroFapVO.setProperty("CODUSU", codUsu);
			membroFapVO.setProperty("CODTIPFUNCAO", codFuncao);
			entityFacade.createEntity("EquipeProjeto", (EntityVO) membroFapVO);
		}

		Collection<PersistentLocalEntity> membros = entityFacade.findByDynamicFinder(new FinderWrapper("EquipeEtapa", "this.NUFAP = ? AND this.NUMETAPA = ?",
				new Object[] { nuFap, numEtapa }));

		boolean principalEstaCadastrado = false;

		for (PersistentLocalEntity membroEtapa : membros) {
			DynamicVO membroEtapaVO = (DynamicVO) membroEtapa.getValueObject();
			if (membroEtapaVO.asBigDecimal("CODUSU").intValue() == codUsu.intValue()
					&& membroEtapaVO.asBigDecimal("CODTIPFUNCAO").intValue() == codFuncao.intValue()) {
				membroEtapaVO.setProperty("PRINCIPAL", "S");
				principalEstaCadastrado = true;
			} else {
				membroEtapaVO.setProperty("PRINCIPAL", "N");
			}
			membroEtapa.setValueObject((EntityVO) membroEtapaVO);
		}

		if (!principalEstaCadastrado) {
			DynamicVO membroEtapaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EquipeEtapa");
			membroEtapaVO.setProperty("NUFAP", nuFap);
			membroEtapaVO.setProperty("NUMETAPA", numEtapa);
			membroEtapaVO.setProperty("CODUSU", codUsu);
			membroEtapaVO.setProperty("CODTIPFUNCAO", codFuncao);
			membroEtapaVO.setProperty("PRINCIPAL", "S");
			entityFacade.createEntity("EquipeEtapa", (EntityVO) membroEtapaVO);
		}
	}

	// Service wrapper for updateMembroPrincipalEtapa with attributes from <membro>; failures mark
	// the transaction rollback-only.
	public void alterarMembroPrincipalEtapa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element membro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "membro");

			BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "nuFap");
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "numEtapa");
			BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "codUsu");
			BigDecimal codFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "codFuncao");

			updateMembroPrincipalEtapa(entityFacade, nuFap, numEtapa, codUsu, codFuncao);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Saves the planned early start and finish of each <etapa>, and when codUsu and codFuncao are
	// both present makes that pair the etapa's principal member. Late dates are not changed here;
	// a failure on any etapa rolls back all of them.
	public void salvarCronogramaEtapas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element lanesElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");

			for (Element etapa : (List<Element>) lanesElem.getChildren("etapa")) {
				Timestamp inicio = XMLUtils.getRequiredAttributeAsTimestamp(etapa, "inicioPrevisto");
				Timestamp fim = XMLUtils.getRequiredAttributeAsTimestamp(etapa, "fimPrevisto");
				BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(etapa, "nuFap");
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapa, "numEtapa");

				PersistentLocalEntity etapaEntity = entityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { nuFap, numEtapa });
				DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();

				etapaVO.setProperty("DTCEDOINIPREV", inicio);
				etapaVO.setProperty("DTCEDOFIMPREV", fim);
				etapaEntity.setValueObject((EntityVO) etapaVO);

				BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(etapa, "codUsu");
				BigDecimal codFuncao = XMLUtils.getAttributeAsBigDecimal(etapa, "codFuncao");

				if (codUsu != null && codFuncao != null) {
					updateMembroPrincipalEtapa(entityFacade, nuFap, numEtapa, codUsu, codFuncao);
				}

			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Builds the resource Gantt XML for a semicolon-separated list of projects. A SQL file next to
	// this class lists etapas per executor and function, each becoming a GanttTask in an executor
	// lane, and a second query returns the predecessor links of unfinished etapas per project.
	// Both go under <gerenciaRecursos>.
	public void carregarEtapasGraficoGantt(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element projetosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projetos");
			String projetos = projetosElem.getText();

			if (StringUtils.getEmptyAsNull(projetos) == null) {
				throw new IllegalArgumentException("Erro interno: É necessário informar a lista de projetos");
			}

			NativeSql query = new NativeSql(jdbc);
			// Loaded from a resource relative to this class; the dialect block and the optional
			// filter are switched on through removeSQLComment.
			query.loadSql(this.getClass(), "queryEtapaProjetoGraficoGantt.sql");
			// dialeto 0 corresponde ao Oracle
			query.removeSQLComment(jdbc.getDialect() == 0 ? "ORACLE" : "SQLSERVER");

			if ("S".equals(XMLUtils.getAttributeAsString(projetosElem, "filtrarConcluidas"))) {
				query.removeSQLComment("FILTRARCONCLUIDAS");
			}

			// Example: text 10;12 becomes the placeholders ?, ? in place of ${LISTA_FAPS}, and the
			// list [10, 12] is bound; an entry that is not a number fails in new BigDecimal.
			StringBuffer fapsBuffer = new StringBuffer();
			Collection<BigDecimal> nuFaps = new ArrayList<>();
			for (String nuFap : projetos.split(";")) {
				if (fapsBuffer.length() > 0) {
					fapsBuffer.append(", ");
				}
				fapsBuffer.append("?");
				nuFaps.add(new BigDecimal(nuFap));
			}
			StringUtils.replaceString("${LISTA_FAPS}", fapsBuffer.toString(), query.getSqlBuf(), true);
			query.addParameter(nuFaps);

			ResultSet rs = query.executeQuery();

			GanttTimeLine timeline = new GanttTimeLine();
			// The tooltip template comes from parameter projeto.etapas.texto.complementar and is
			// expanded per task by buildToolTip.
			timeline.setToolTipTaskExpression((String) MGECoreParameter.getParameter("projeto.etapas.texto.complementar"));

			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("EXECUTANTE");
				BigDecimal codFunc = rs.getBigDecimal("FUNCAO");
				BigDecimal projeto = rs.getBigDecimal("PROJETO");
				BigDecimal numEtapa = rs.getBigDecimal("ETAPA");
				boolean concluida = "S".equals(rs.getString("CONCLUIDA"));

				timeline.addTask(entityFacade, codUsu, codFunc, projeto, numEtapa, concluida);
			}

			NativeSql sucessorasQuery = new NativeSql(jdbc);
			sucessorasQuery.appendSql(" SELECT ");
			sucessorasQuery.appendSql("     EPD.NUMETAPAPRED, ");
			sucessorasQuery.appendSql("     EPD.NUMETAPA, ");
			sucessorasQuery.appendSql("     EPD.TIPO ");
			sucessorasQuery.appendSql(" FROM ");
			sucessorasQuery.appendSql("     TCSEPD EPD ");
			sucessorasQuery.appendSql("     INNER JOIN TCSFET FET ON (FET.NUMETAPA = EPD.NUMETAPA AND FET.NUFAP = EPD.NUFAP) ");
			sucessorasQuery.appendSql(" WHERE ");
			sucessorasQuery.appendSql("     EPD.NUFAP = :NUFAP AND ");
			sucessorasQuery.appendSql("     (FET.CONCLUIDA IS NULL OR FET.CONCLUIDA <> 'S') ");
			sucessorasQuery.appendSql(" ORDER BY ");
			sucessorasQuery.appendSql("\t\tEPD.NUFAP, EPD.NUMETAPAPRED, EPD.NUMETAPA ");
			// Reused for each project, with rows ordered by predecessor and then etapa.
			sucessorasQuery.setReuseStatements(true);

			Element relacionamentosElement = new Element("relacionamentos");
			for (BigDecimal nuFap : nuFaps) {
				sucessorasQuery.setNamedParameter("NUFAP", nuFap);

				Element projetoElement = new Element("projeto");
				projetoElement.setAttribute("nuFap", nuFap.toString());

				rs = sucessorasQuery.executeQuery();
				while (rs.next()) {
					Element vinculoElem = new Element("vinculo");
					vinculoElem.setAttribute("numEtapaPai", rs.getBigDecimal("NUMETAPAPRED").toString());
					vinculoElem.setAttribute("numEtapaFilha", rs.getBigDecimal("NUMETAPA").toString());
					vinculoElem.setAttribute("tipo", rs.getString("TIPO"));

					projetoElement.addContent(vinculoElem);
				}
				// Projects without links are left out of <relacionamentos>.
				if (projetoElement.getChildren().size() > 0) {
					relacionamentosElement.addContent(projetoElement);
				}
			}

            /* =======================================
               Uma pequena quebra de padrão... Nessa requisição
               duas fontes de dados devem ser agrupadas no mesmo
               xml. Por isso esse método é um pouco mais "não conforme"
               que os demais.
             =========================================*/
			Element source = new Element("gerenciaRecursos");
			source.addContent(relacionamentosElement);
			source.addContent(timeline.buildXML());

			ctx.getBodyElement().addContent(source);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Links requisito codReq to each listed etapa, creating RequisitoEtapa only where the link is
	// absent, then appends the updated list through getEtapasRequisito. Failures mark the
	// transaction rollback-only.
	public void vincularEtapasAoRequisito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo)ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapasReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");

			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "nuFAP");

			List<Element> etapas = etapasReqElem.getChildren();

			for(Element etapaElem : etapas) {
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa");
				try {
					dwfEntityFacade.findEntityByPrimaryKey("RequisitoEtapa", new Object[] {nuFAP, numEtapa, codReq});
				}
				catch(FinderException e) {
					DynamicVO novoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RequisitoEtapa");
					novoVO.setProperty("NUFAP", nuFAP);
					novoVO.setProperty("NUMETAPA", numEtapa);
					novoVO.setProperty("CODREQ", codReq);

					dwfEntityFacade.createEntity("RequisitoEtapa", (EntityVO)novoVO);
				}
			}

			getEtapasRequisito(ctx);
		}
		catch(Exception e) {
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	// Adds one leaf's synthesis into an ancestor's synthesis. The value grows by the leaf's VALOR
	// adjusted by its supplements; planned start and end widen; realized start takes the earliest
	// and realized end the latest of concluded leaves; conformity, complementary and
	// non-conformity totals and the balance are summed.
	private void acumulaEtapas(SinteseEtapaProjeto sinteseAcumlar, SinteseEtapaProjeto sinteseBase, EtapaProjetoVO etapaVo) {
		int minutosAcumular = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(sinteseAcumlar.getValor())).intValue();
		minutosAcumular += TimeUtils.time2Minutes(etapaVo.getVALOR()).intValue();

		if("S".equals(etapaVo.getSUPLEMENTA())) {
			int minutosJaEmprestados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue();
			minutosAcumular -= minutosJaEmprestados;
		}

		if("S".equals(etapaVo.getSUPLEMENTADO())) {
			int minutosJaColetados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue();
			minutosAcumular += minutosJaColetados;
		}

		sinteseAcumlar.setValor(TimeUtils.minutes2Time(minutosAcumular));

		// A null ancestor date is overwritten by the leaf's, even a null one, so a later leaf with
		// a date can still set it.
		if(sinteseAcumlar.getInicioPrevisto() == null ||
			(etapaVo.getDTCEDOINIPREV() != null &&
			etapaVo.getDTCEDOINIPREV().before(sinteseAcumlar.getInicioPrevisto()))) {

			sinteseAcumlar.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());
		}

		if(sinteseAcumlar.getFimPrevisto() == null ||
			(etapaVo.getDTTARDEFIMPREV() != null &&
			etapaVo.getDTTARDEFIMPREV().after(sinteseAcumlar.getFimPrevisto()))) {

			sinteseAcumlar.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());
		}

		// While the ancestor is null or S it takes the leaf's CONCLUIDA, so once a leaf gives N it
		// stays N, and it ends S only if no leaf gave N and the last leaf gave S.
		if(sinteseAcumlar.getConcluida() == null ||
			"S".equals(sinteseAcumlar.getConcluida())) {
			sinteseAcumlar.setConcluida(etapaVo.getCONCLUIDA());
		}

		if(sinteseAcumlar.getInicioRealizado() == null ||
			(sinteseBase.getInicioRealizado() != null &&
			sinteseAcumlar.getInicioRealizado().after(sinteseBase.getInicioRealizado()))) {

			sinteseAcumlar.setInicioRealizado(sinteseBase.getInicioRealizado());
		}

		// Realized end only counts leaves that are concluded.
		if("S".equals(sinteseBase.getConcluida())) {
			if(sinteseAcumlar.getFimRealizado() == null ||
				(sinteseBase.getFimRealizado() != null &&
				sinteseAcumlar.getFimRealizado().before(sinteseBase.getFimRealizado()))) {
				sinteseAcumlar.setFimRealizado(sinteseBase.getFimRealizado());
			}
		}

		sinteseAcumlar.setTotalConformidade(sinteseAcumlar.getTotalConformidade().
			add(sinteseBase.getTotalConformidade()));

		sinteseAcumlar.setTotalComplementar(sinteseAcumlar.getTotalComplementar().
			add(sinteseBase.getTotalComplementar()));

		sinteseAcumlar.setTotalNaoConformidade(sinteseAcumlar.getTotalNaoConformidade().
			add(sinteseBase.getTotalNaoConformidade()));

		sinteseAcumlar.setSaldoEtapa(sinteseAcumlar.getSaldoEtapa().
			add(sinteseBase.getSaldoEtapa()));
	}

	// Returns S when executor codUsu has a ServicoProdutoExecutante row for the product and
	// service and N otherwise; when parameter os.usa.interface.web is false every executor counts
	// as apto.
	private String aptoParaExecucao(BigDecimal codProd, BigDecimal codServ, BigDecimal codUsu) throws Exception {
		boolean usaInterfaceWeb = (Boolean)MGECoreParameter.getParameter("os.usa.interface.web");
		if(usaInterfaceWeb) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[] {codProd, codServ, codUsu});
				return "S";
			}
			catch(FinderException e) {
				return "N";
			}
		}
		else {
			return "S";
		}
	}

	// Builds <campo nome vlrLB vlrProj> for comparaLinhaBase; values go through objectToString,
	// and a null side is omitted so the client can tell empty from present.
	private Element buildCampoElement(String nomeCampo, Object valorLinhaBase, Object valorProjeto) {
		Element campoElement = new Element("campo");

		campoElement.setAttribute("nome", nomeCampo);

		if(valorLinhaBase != null) {
			campoElement.setAttribute("vlrLB", objectToString(valorLinhaBase));
		}
		if(valorProjeto != null) {
			campoElement.setAttribute("vlrProj", objectToString(valorProjeto));
		}

		return campoElement;
	}

	// Joins conditions with AND, so [A, B, C] gives A AND B AND C and an empty collection gives an
	// empty string.
	private String buildCriteriaExpression(Collection<String> criteria) {
		StringBuffer sb = new StringBuffer();

		boolean isFirst = true;
		for(String criterion : criteria) {
			if(isFirst) {
				isFirst = false;
			}
			else {
				sb.append(" AND ");
			}

			sb.append(criterion);
		}

		return sb.toString();
	}
	// Returns a parenthesized list of placeholders, so 3 gives (?, ?, ?) and zero gives (), which
	// is not valid SQL, so callers need at least one value.
	private String buildInList(int numberOfArgs) {
		StringBuffer inListBuff = new StringBuffer();

		inListBuff.append("(");
		for(int i = 0;i< numberOfArgs;i++) {
			if(i > 0) {
				inListBuff.append(", ");
			}

			inListBuff.append("?");
		}

		inListBuff.append(")");

		return inListBuff.toString();
	}
	// Sums the conformity minutes (positive time, COBRAR N, RETRABALHO N) spent on OS of project
	// nuFAP that point at order nuNota; an empty sum is returned as zero.
	private BigDecimal calcularTempoExecutado(BigDecimal nuFAP, BigDecimal nuNota) throws Exception {
		BigDecimal result = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer();

			buf.append("SELECT SUM(ITE.TEMPGASTO)");
			buf.append(" FROM TCSITE ITE, TCSOSE OSE");
			buf.append(" WHERE ITE.NUMOS = OSE.NUMOS");
			buf.append(" AND ITE.TEMPGASTO > 0");
			buf.append(" AND ITE.COBRAR = 'N'");
			buf.append(" AND ITE.RETRABALHO = 'N'");
			buf.append(" AND OSE.NUFAP = ?");
			buf.append(" AND OSE.NUNOTA = ?");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, nuFAP);
			ps.setBigDecimal(2, nuNota);

			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				result = rs.getBigDecimal(1);
			}
			if(result == null) {
				result = BigDecimalUtil.ZERO_VALUE;
			}
		}
		finally {
			if (jdbcWrapper != null) {
	            jdbcWrapper.closeSession();
	        }
		}

		return result;
	}

	// Distinct user and function pairs on the teams of the given leaf etapas, each as a map keyed
	// by column name; the inner joins drop rows whose user or function is not found.
	private Collection<Map<String, Object>> findEquipeEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("FEE.CODUSU, ");
			sql.append("USU.NOMEUSU, ");
			sql.append("FEE.CODTIPFUNCAO, ");
			sql.append("TFU.NOMEFUNCAO ");
			sql.append("FROM TCSFEE FEE ");
			sql.append("INNER JOIN TSIUSU USU ON (USU.CODUSU = FEE.CODUSU) ");
			sql.append("INNER JOIN TCSTFU TFU ON (TFU.CODTIPFUNCAO = FEE.CODTIPFUNCAO) ");
			sql.append("WHERE NUFAP = ? ");
			sql.append("AND NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> equipe = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> membro = new HashMap<String, Object>();

				membro.put("CODUSU", rset.getBigDecimal(1));
				membro.put("NOMEUSU", rset.getString(2));
				membro.put("CODTIPFUNCAO", rset.getBigDecimal(3));
				membro.put("NOMEFUNCAO", rset.getString(4));

				equipe.add(membro);
			}

			return equipe;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	// Distinct insumo rows of the given etapas with product and local descriptions; rows whose
	// product or local is not found are dropped by the inner joins.
	private Collection<Map<String, Object>> findInsumosEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("FET.NUMETAPA, ");
			sql.append("FET.DESCRICAO, ");
			sql.append("FPE.CODPROD, ");
			sql.append("PRO.DESCRPROD, ");
			sql.append("FPE.QTDNEG, ");
			sql.append("FPE.CODVOL, ");
			sql.append("FPE.CODLOCAL, ");
			sql.append("LOC.DESCRLOCAL ");
			sql.append("FROM TCSFET FET ");
			sql.append("INNER JOIN TCSFPE FPE ON (FPE.NUFAP = FET.NUFAP AND FPE.NUMETAPA = FET.NUMETAPA) ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = FPE.CODPROD) ");
			sql.append("INNER JOIN TGFLOC LOC ON (LOC.CODLOCAL = FPE.CODLOCAL) ");
			sql.append("WHERE FET.NUFAP = ? ");
			sql.append("AND FET.NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> insumos = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> insumo = new HashMap<String, Object>();

				insumo.put("NUMETAPA", rset.getBigDecimal(1));
				insumo.put("DESCRICAO", rset.getString(2));
				insumo.put("CODPROD", rset.getBigDecimal(3));
				insumo.put("DESCRPROD", rset.getString(4));
				insumo.put("QTDNEG", rset.getBigDecimal(5));
				insumo.put("CODVOL", rset.getString(6));
				insumo.put("CODLOCAL", rset.getBigDecimal(7));
				insumo.put("DESCRLOCAL", rset.getString(8));

				insumos.add(insumo);
			}

			return insumos;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	// Returns one map per OS item of the project in the given etapas, with user, service,
	// occurrence and situation names. Every join is inner, so an item lacking any of those
	// references is left out.
	private Collection<Map<String, Object>> findItemsOSEtapas(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("ITE.NUMOS, ");
			sql.append("ITE.NUMITEM, ");
			sql.append("ITE.CODUSU, ");
			sql.append("USU.NOMEUSU, ");
			sql.append("ITE.INICEXEC, ");
			sql.append("ITE.HRINICIAL, ");
			sql.append("ITE.HRFINAL, ");
			sql.append("ITE.TEMPGASTO, ");
			sql.append("ITE.COBRAR, ");
			sql.append("ITE.RETRABALHO, ");
			sql.append("ITE.CODSERV, ");
			sql.append("PRO.DESCRPROD, ");
			sql.append("ITE.CODOCOROS, ");
			sql.append("OOS.DESCROCOROS, ");
			sql.append("ITE.CODSIT, ");
			sql.append("ITS.DESCRICAO ");
			sql.append("FROM TCSITE ITE ");
			sql.append("INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			sql.append("INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU) ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODSERV) ");
			sql.append("INNER JOIN TCSOOS OOS ON (OOS.CODOCOROS = ITE.CODOCOROS) ");
			sql.append("INNER JOIN TCSITS ITS ON (ITS.CODSIT = ITE.CODSIT) ");
			sql.append("WHERE OSE.NUFAP = ? ");
			// A single etapa uses equality instead of an IN list; the parameter list is the same
			// in both cases.
			if(etapasAnaliticas.size() == 1) {
				sql.append("AND ITE.NUMETAPA = ? ");
			}
			else {
				sql.append("AND ITE.NUMETAPA IN ");
				sql.append(buildInList(etapasAnaliticas.size()));
			}

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> itemOS = new HashMap<String, Object>();

				itemOS.put("NUMOS", rset.getBigDecimal(1));
				itemOS.put("NUMITEM", rset.getBigDecimal(2));
				itemOS.put("CODUSU", rset.getBigDecimal(3));
				itemOS.put("NOMEUSU", rset.getString(4));
				itemOS.put("INICEXEC", rset.getTimestamp(5));
				itemOS.put("HRINICIAL", rset.getBigDecimal(6));
				itemOS.put("HRFINAL", rset.getBigDecimal(7));
				itemOS.put("TEMPGASTO", rset.getBigDecimal(8));
				itemOS.put("COBRAR", rset.getString(9));
				itemOS.put("RETRABALHO", rset.getString(10));
				itemOS.put("CODSERV", rset.getBigDecimal(11));
				itemOS.put("DESCRPROD", rset.getString(12));
				itemOS.put("CODOCOROS", rset.getBigDecimal(13));
				itemOS.put("DESCROCOROS", rset.getString(14));
				itemOS.put("CODSIT", rset.getBigDecimal(15));
				itemOS.put("DESCRSIT", rset.getString(16));

				items.add(itemOS);
			}

			return items;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	// Distinct extra services (TCSESA) of the given etapas with description and COMPLEMENTAR flag.
	private Collection<Map<String, Object>> findServicosEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("ESA.CODPROD, PRO.DESCRPROD, ESA.COMPLEMENTAR ");
			sql.append("FROM TCSESA ESA ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ESA.CODPROD) ");
			sql.append("WHERE ESA.NUFAP = ? ");
			sql.append("AND ESA.NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> servicos = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> etapaServico = new HashMap<String, Object>();

				etapaServico.put("CODPROD", rset.getBigDecimal(1));
				etapaServico.put("DESCRPROD", rset.getString(2));
				etapaServico.put("COMPLEMENTAR", rset.getString(3));

				servicos.add(etapaServico);
			}

			return servicos;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	// Aggregates the given leaf etapas. VALOR and the four supplement fields are summed in minutes
	// and returned in time format, and schedule dates are reduced to earliest starts and latest
	// ends, null when no etapa has that date. Example: values worth 300 and 240 minutes return
	// minutes2Time(540).
	private Map<String, Object> findValoresEtapaSintetica(final BigDecimal codProjeto, final Collection<BigDecimal> etapasAnaliticas) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
					
			final FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.NUMETAPA inCollection[1]", new Object[]{codProjeto, etapasAnaliticas});
			final Collection<EtapaProjetoVO> etapasVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
	
			final Map<String, Object> campos = new HashMap<String, Object>();
			
			BigDecimal valor = BigDecimal.ZERO;
			BigDecimal vlrSuplementa = BigDecimal.ZERO;
			BigDecimal vlrSuplementado = BigDecimal.ZERO;
			BigDecimal vlrSuplementaRea = BigDecimal.ZERO;
			BigDecimal vlrSuplementadoRea = BigDecimal.ZERO;
	
			Timestamp dtCedoIniPrev = null;
			Timestamp dtCedoFimPrev = null;
			Timestamp dtTardeIniPrev = null;
			Timestamp dtTardeFimPrev = null;
			
			for (EtapaProjetoVO etapaProjetoVO : etapasVO ) {
				
				if (etapaProjetoVO.getVALOR() != null) {
					valor = valor.add(TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()));
				}
				if (etapaProjetoVO.getVLRSUPLEMENTA() != null) {
					vlrSuplementa = vlrSuplementa.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTA()));
				}		
				if (etapaProjetoVO.getVLRSUPLEMENTADO() != null) {
					vlrSuplementado = vlrSuplementado.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADO()));
				}
				if (etapaProjetoVO.getVLRSUPLEMENTAREA() != null) {
					vlrSuplementaRea = vlrSuplementaRea.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTAREA()));
				}				
				if (etapaProjetoVO.getVLRSUPLEMENTADOREA() != null) {
					vlrSuplementadoRea = vlrSuplementadoRea.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADOREA()));
				}
				
				final Timestamp dtCedoIniPrevCorrente = etapaProjetoVO.getDTCEDOINIPREV();
				
				if (dtCedoIniPrevCorrente != null) {
					if (dtCedoIniPrev == null) {
						dtCedoIniPrev = dtCedoIniPrevCorrente;
					} else { 
						if (dtCedoIniPrev.compareTo(dtCedoIniPrevCorrente) > 0) {
							dtCedoIniPrev = dtCedoIniPrevCorrente;
						}
					}
				}
				
				final Timestamp dtCedoFimPrevCorrente = etapaProjetoVO.getDTCEDOFIMPREV();
				
				if (dtCedoFimPrevCorrente != null) {
					if (dtCedoFimPrev == null) {
						dtCedoFimPrev = dtCedoFimPrevCorrente;
					} else {
						if (dtCedoFimPrev.compareTo(dtCedoFimPrevCorrente) < 0) {
							dtCedoFimPrev = dtCedoFimPrevCorrente;
						}	
					}
				}
				
				final Timestamp dtTardeIniPrevCorrente = etapaProjetoVO.getDTTARDEINIPREV();
				
				if (dtTardeIniPrevCorrente != null) {
					if (dtTardeIniPrev == null) {
						dtTardeIniPrev = dtTardeIniPrevCorrente;
					} else {
						if (dtTardeIniPrev.compareTo(dtTardeIniPrevCorrente) > 0) {
							dtTardeIniPrev = dtTardeIniPrevCorrente;
						}	
					}
				}
				
				final Timestamp dtTardeFimPrevCorrente = etapaProjetoVO.getDTTARDEFIMPREV();
				
				if (dtTardeFimPrevCorrente != null) {
					if (dtTardeFimPrev == null) {
						dtTardeFimPrev = dtTardeFimPrevCorrente;
					} else {	
						if (dtTardeFimPrev.compareTo(dtTardeFimPrevCorrente) < 0) {
							dtTardeFimPrev = dtTardeFimPrevCorrente;
						}
					}
				}
				
			}			

			campos.put("VALOR", TimeUtils.minutes2Time(valor));
			campos.put("VLRSUPLEMENTA", TimeUtils.minutes2Time(vlrSuplementa));
			campos.put("VLRSUPLEMENTADO", TimeUtils.minutes2Time(vlrSuplementado));
			campos.put("VLRSUPLEMENTAREA", TimeUtils.minutes2Time(vlrSuplementaRea));
			campos.put("VLRSUPLEMENTADOREA", TimeUtils.minutes2Time(vlrSuplementadoRea));
	
			campos.put("DTCEDOINIPREV", dtCedoIniPrev);
			campos.put("DTCEDOFIMPREV", dtCedoFimPrev);
			campos.put("DTTARDEINIPREV", dtTardeIniPrev);
			campos.put("DTTARDEFIMPREV", dtTardeFimPrev);
	
			return campos;
			
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	// Returns a leaf's CONCLUIDA; for a parent it evaluates children in order and returns the
	// value of the first child that is null or N, or of the last child, so a parent reads S only
	// when every descendant leaf reads S.
	private String getConclusaoEtapa(final DefaultTreeNode node) {
		
		String concluida = null;
		final Collection<DefaultTreeNode> children = node.getChildren();
		
		if ((children == null) || (children.isEmpty())) {
			
			concluida = node.getNodeVO().asString("CONCLUIDA");
			
		} else {
			
			// stops at the first child that is not concluded
			for (DefaultTreeNode childNode : children) {
				concluida = getConclusaoEtapa(childNode);
				if ((concluida == null) || "N".equals(concluida)) {
					break;
				}
			}
		}
		
		return concluida;
		
	}
	
	// Leaf etapa numbers of the project, meaning those never used as NUMETAPAPAI. Uses the
	// caller's open JDBC session and closes only its own result set.
	private Collection<BigDecimal> getEtapasFolhas(final BigDecimal nuFAP, JdbcWrapper jdbc) throws Exception {
		
		ResultSet rset = null;
		
		try {
			
			final StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT NUMETAPA");
			sql.append(" FROM TCSFET");
			
			sql.append(" WHERE");
			sql.append(" NUFAP = :NUFAP AND");
			sql.append(" NUMETAPA NOT IN (");
			sql.append(" SELECT DISTINCT NUMETAPAPAI FROM TCSFET WHERE NUFAP = :NUFAP)");
			
			final NativeSql nativeSQL = new NativeSql(jdbc);
			
			nativeSQL.setNamedParameter("NUFAP", nuFAP);
			rset = nativeSQL.executeQuery(sql);
			
			final Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			
			while (rset.next()) {
				etapas.add(rset.getBigDecimal(1));
			}
			
			return etapas;
			
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
				
	}
	
	// All inputs are in time format and converted to minutes: valor plus suplementadoRea minus
	// suplementaRea minus execConf. Example: 480 + 0 - 60 - 100 gives 320 minutes, returned via
	// minutes2Time.
	private BigDecimal getHorasDisponiveisEtapa(final BigDecimal valor, final BigDecimal suplementadoRea, final BigDecimal suplementaRea, final BigDecimal execConf) {
		
		final BigDecimal totalEtapa = TimeUtils.time2Minutes(valor).add(TimeUtils.time2Minutes(suplementadoRea)).subtract(TimeUtils.time2Minutes(suplementaRea));	
		final BigDecimal resultado = totalEtapa.subtract(TimeUtils.time2Minutes(execConf));
		
		return TimeUtils.minutes2Time(resultado);
		
	}
	
	// Total OS item minutes of the project in the given etapas, all flags included. A SUM without
	// GROUP BY yields one row, and its null for no items is turned into zero.
	private BigDecimal getHorasExecutadas(final BigDecimal nuFAP, final Collection<BigDecimal> etapas) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			final StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT SUM(ITE.TEMPGASTO) ");
			sql.append("FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			sql.append("WHERE ");
			sql.append("OSE.NUFAP = ? AND ");
			sql.append("ITE.NUMETAPA IN ");
			sql.append(this.buildInList(etapas.size()));
			
			final Collection<Object> params = new ArrayList<Object>();
			params.add(nuFAP);
			
			for (BigDecimal numEtapa : etapas) {
				params.add(numEtapa);
			}
			final NativeSql nativeSql = new NativeSql(jdbc);
			
			final ResultSet rset = nativeSql.executeQuery(sql, params);
			
			if (rset.next()) {
							
				final BigDecimal tempoGasto = rset.getBigDecimal(1);
				
				return (tempoGasto != null ? tempoGasto : BigDecimal.ZERO);			
			
			}
			
			return null;
						
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
		
	}
	
	// Minutes an etapa can still lend: zero once it has lent up to its limit VLRSUPLEMENTA,
	// otherwise the smaller of what remains of the limit and what the etapa has left (value +
	// borrowed - lent - executed). Example: value 600, limit 180, lent 60, borrowed 0, executed
	// 500 leave 120 of the limit and 40 in the etapa, so 40. The result is negative when execution
	// exceeds the etapa's time.
	private int getTempoDisponivelParaEmprestimo(final EtapaProjetoVO etapaProjetoVO, int tempoJaExecutado) throws Exception {
		
		final int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
		final int tempoJaEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();
		final int tempoMaximoEmprestar = TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTA()).intValue();
			
		int tempoDisponivelEmprestimo = 0;
	
		if (tempoJaEmprestado < tempoMaximoEmprestar) {
			final int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
			final int tempoDisponivelEtapa = tempoEtapa + tempoJaColetado - (tempoJaEmprestado + tempoJaExecutado);
			tempoDisponivelEmprestimo = Math.min(tempoMaximoEmprestar - tempoJaEmprestado, tempoDisponivelEtapa);
		}
		
		return tempoDisponivelEmprestimo;
		
	}
	
	// Builds the project tree and rolls leaf data into parent etapas with SintetizadorEtapas
	// before returning it.
	private DefaultTreeNode montaArvoreEtapa(final BigDecimal nuFAP) throws Exception {

		final DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(nuFAP, ArvoreEtapa.ARVORE_PROJETO);
		
		final SintetizadorEtapas sintetizadorEtapas = new SintetizadorEtapas();
		
		sintetizadorEtapas.processar(noRaiz);
		
		return noRaiz;
		
	}
	
	// Converts the types buildCampoElement receives: String as is, Integer and BigDecimal by
	// toString, Timestamp as dd/MM/yyyy with the time dropped; any other type throws
	// IllegalArgumentException.
	private String objectToString(Object obj) {
		
		if (obj == null) {
			return null;
		}
		
		if (obj instanceof String) {
			return (String) obj;
		}
		
		if (obj instanceof Integer) {
			return ((Integer) obj).toString();
		}
		
		if (obj instanceof BigDecimal) {
			return ((BigDecimal) obj).toString();
		}
		
		if (obj instanceof Timestamp) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			return dateFormat.format((Timestamp) obj);
		}
		
		throw new IllegalArgumentException("Tipo de dado inv\u00E1lido: " + obj.getClass().getName());
		
	}
	
	// Adds the node ids of every leaf under root to etapas, root included when it is itself a
	// leaf, in depth-first order.
	private void recEncontraEtapasFilhasAnaliticas(DefaultTreeNode root, Collection<BigDecimal> etapas) {
		
		if ((root.getChildren() == null) || (root.getChildren().isEmpty())) {
			etapas.add(root.getNodeId());
		}
		
		Collection<DefaultTreeNode> children = root.getChildren();
		
		if (children != null) {
			for (DefaultTreeNode child : children) {
				this.recEncontraEtapasFilhasAnaliticas(child, etapas);	
			}
		}
		
	}
	
	// Depth-first search for the node whose id equals numEtapa; BigDecimal.equals also compares
	// scale, so 5 and 5.0 do not match. Returns null when no node has that id.
	private DefaultTreeNode recFindNode(DefaultTreeNode node, BigDecimal numEtapa) {
		
		final BigDecimal nodeId = node.getNodeId();
		
		if (nodeId.equals(numEtapa)) {
			return node;
		}
		
		final Collection<DefaultTreeNode> children = node.getChildren();
		
		for (DefaultTreeNode child : children) {
		
			final DefaultTreeNode t = this.recFindNode(child, numEtapa);
		
			if ((t != null) && (t.getNodeId().equals(numEtapa))) {
				return t;
			}
		
		}
		
		return null;
		
	}
	
	// Loads the caller's Usuario and publishes the user id, its company, the current timestamp and
	// date, the user VO, the AuthenticationInfo and the model session in JapeSessionContext. Needs
	// an open JapeSession.
	private void setupContext(AuthenticationInfo authInfo) throws Exception {
		
		final UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {authInfo.getUserID()})).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		
	}
	
	// Marks the container transaction rollback-only before throwing, so writes already made in the
	// call are undone.
	private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	// Accepts the destination only if SUPLEMENTADO = S and what it already collected plus
	// tempoAColetar stays within VLRSUPLEMENTADO. Example: with 120 collected and a limit of 180,
	// 60 more passes and 90 more throws.
	private void validaEtapaSuplementavel(EtapaProjetoVO etapaProjetoVO, int tempoAColetar) throws Exception {
		if (!"S".equals(etapaProjetoVO.getSUPLEMENTADO())) {			
			throw new MGEModelException("Etapa n\u00E3o pode ser suplementada.");
		}
		final int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
		final int tempoMaximoColetar = TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADO()).intValue();
		
		if (tempoJaColetado + tempoAColetar > tempoMaximoColetar) {
			throw new MGEModelException("Limite de horas a coletar atingido.");
		}
		
	}
	
	// Undoes the listed supplement transfers: for each history entry the source's lent time and
	// the destination's borrowed time drop by qtdHoras in minutes, and the history row is removed.
	// Example: a source with 90 minutes lent and an entry of 60 keeps 30.
	public void desfazerSuplementacoes(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final Element histSuplElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "historicosSuplementacao");
			final BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(histSuplElem, "nuFap");
			final List<Element> historicosSupl = histSuplElem.getChildren("historico");
			
			for (Element h : historicosSupl) {
				
				final BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(h, "sequencia");
				final BigDecimal numEtapaOrig = XMLUtils.getRequiredAttributeAsBigDecimal(h, "numEtapaOrig");
				final BigDecimal numEtapaDest = XMLUtils.getRequiredAttributeAsBigDecimal(h, "numEtapaDest");
				final BigDecimal qtdMin = TimeUtils.time2Minutes(XMLUtils.getRequiredAttributeAsBigDecimal(h, "qtdHoras"));
				
				final PersistentLocalEntity etapaOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] {nuFap , numEtapaOrig});
				final DynamicVO etapaOrig = (DynamicVO) etapaOrigEntity.getValueObject();
				final BigDecimal minutesSuplRea = TimeUtils.time2Minutes(etapaOrig.asBigDecimal("VLRSUPLEMENTAREA"));
				etapaOrig.setProperty("VLRSUPLEMENTAREA", TimeUtils.minutes2Time(new BigDecimal(minutesSuplRea.intValue() - qtdMin.intValue())));
				etapaOrigEntity.setValueObject((EntityVO) etapaOrig);
				
				final PersistentLocalEntity etapaDestEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] {nuFap, numEtapaDest});
				final DynamicVO etapaDest = (DynamicVO) etapaDestEntity.getValueObject();
				final BigDecimal minutesSupldoRea = TimeUtils.time2Minutes(etapaDest.asBigDecimal("VLRSUPLEMENTADOREA"));
				etapaDest.setProperty("VLRSUPLEMENTADOREA", TimeUtils.minutes2Time(new BigDecimal(minutesSupldoRea.intValue() - qtdMin.intValue())));
				etapaDestEntity.setValueObject((EntityVO) etapaDest);
				
				dwfEntityFacade.removeEntity("HistoricoSuplementacao", new Object[] {sequencia , nuFap, numEtapaOrig, numEtapaDest});
				
			}
			
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
	}
	
	// Returns the project's change history (TCSFHA), newest first, with the user name and the
	// observation as CDATA.
	public void carregarHistoricoAlteracao(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "FAP"), "NUFAP");
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			final NativeSql queryHistorico = new NativeSql(jdbc);
			
			queryHistorico.appendSql(" SELECT ");
			queryHistorico.appendSql("       FHA.CODUSU, ");
			queryHistorico.appendSql("       USU.NOMEUSU, ");
			queryHistorico.appendSql("       FHA.DHALTER, ");
			queryHistorico.appendSql("       FHA.OBSERVACAO ");
			
			queryHistorico.appendSql(" FROM ");
			queryHistorico.appendSql("       TCSFHA FHA ");
			queryHistorico.appendSql("       INNER JOIN TSIUSU USU ON USU.CODUSU = FHA.CODUSU ");
			
			queryHistorico.appendSql(" WHERE ");
			queryHistorico.appendSql("       FHA.NUFAP = :NUFAP");
			
			queryHistorico.appendSql(" ORDER BY ");
			queryHistorico.appendSql("       DHALTER DESC ");
			
			queryHistorico.setNamedParameter("NUFAP", nuFap);
			
			final ResultSet rs = queryHistorico.executeQuery();
			
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			Element versoesElem = new Element("VERSOES");
			
			while (rs.next()) {
				
				final Element versaoElem = new Element("VERSAO");
				
				XMLUtils.setAttibuteValue(versaoElem, "CODUSU", rs.getBigDecimal("CODUSU"));
				XMLUtils.setAttibuteValue(versaoElem, "NOMEUSU", rs.getString("NOMEUSU"));
				XMLUtils.setAttibuteValue(versaoElem, "DHALTER", sdf.format(rs.getTimestamp("DHALTER")));
				XMLUtils.addCDATAContentElement(versaoElem, "OBSERVACAO", rs.getString("OBSERVACAO"));
				
				versoesElem.addContent(versaoElem);
				
			}
			
			ctx.getBodyElement().addContent(versoesElem);
			
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
	}

    // Holder for the planned and limit start and end dates of an etapa.
    public class PeriodoEtapa {
        private Timestamp dataFimLim;
        private Timestamp dataFimPrev;
        private Timestamp dataIniLim;
        private Timestamp dataIniPrev;

        public Timestamp getDataFimLim() {
            return dataFimLim;
        }

        public Timestamp getDataFimPrev() {
            return dataFimPrev;
        }

        public Timestamp getDataIniLim() {
            return dataIniLim;
        }

        public Timestamp getDataIniPrev() {
            return dataIniPrev;
        }

        public void setDataFimLim(Timestamp dataFimLim) {
            this.dataFimLim = dataFimLim;
        }

        public void setDataFimPrev(Timestamp dataFimPrev) {
            this.dataFimPrev = dataFimPrev;
        }

        public void setDataIniLim(Timestamp dataIniLim) {
            this.dataIniLim = dataIniLim;
        }

        public void setDataIniPrev(Timestamp dataIniPrev) {
            this.dataIniPrev = dataIniPrev;
        }
    }

    // Copies an etapa with its team, services and descendants under a new parent within one
    // project. etapas maps each copied etapa number to the value object of its copy and lives for
    // the whole request, which lets persistEtapa refuse an etapa that would be copied twice.
    private class CopiadorEtapas {

        private BigDecimal nuFAP;
        private BigDecimal numEtapaDest;
        private Map<BigDecimal, DynamicVO> etapas;

        public CopiadorEtapas(BigDecimal nuFAP) {
            this.nuFAP = nuFAP;
            etapas = new HashMap<>();
        }

        public void copiarColar(BigDecimal numEtapaCopiar, BigDecimal numEtapaPai) throws Exception {
            // numEtapaDest is set per top-level copy and checked against every etapa of the
            // subtree, so pasting into the copied etapa or one of its descendants fails.
            numEtapaDest = numEtapaPai;
            DynamicVO etapaProjetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFAP, numEtapaCopiar });
            // Only the top etapa loses its NUMSEQ; descendants keep theirs.
            etapaProjetoVO.setProperty("NUMSEQ", null);
            persistEtapa(etapaProjetoVO, numEtapaPai);
        }

        public void persistEtapa(DynamicVO etapaProjetoVOCopiar, BigDecimal numEtapaPai) throws Exception {
            BigDecimal numEtapaCopiar = ((BigDecimal) etapaProjetoVOCopiar.asBigDecimal("NUMETAPA"));

            // Children are read by the number of the etapa being copied, before its copy is
            // inserted.
            FinderWrapper finderEtapasFilhas = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.NUMETAPAPAI = ?", new Object[] { nuFAP, numEtapaCopiar });
            Collection<DynamicVO> children = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderEtapasFilhas);

            if (etapas.containsKey(numEtapaCopiar)) {
                throw new Exception("" + "Não é possível copiar e colar etapas descendentes.");
            } else if (numEtapaCopiar.equals(numEtapaDest)) {
                throw new Exception("" + "A etapa de destino não pode estar entre as etapas copiadas.");
            }

            Collection<DynamicVO> equipe = (Collection) etapaProjetoVOCopiar.getProperty("EquipeEtapa");
            for (DynamicVO equipeEtapaVO : equipe) {
                // Clearing keys and NUMETAPA makes the team and service rows insert as new rows
                // under the copy.
                equipeEtapaVO.setPrimaryKey(null);
                equipeEtapaVO.setProperty("NUMETAPA", null);
            }
            Collection<DynamicVO> servicos = (Collection) etapaProjetoVOCopiar.getProperty("ServicoEtapa");
            for (DynamicVO servicoEtapaVO : servicos) {
                servicoEtapaVO.setPrimaryKey(null);
                servicoEtapaVO.setProperty("NUMETAPA", null);
            }
            etapaProjetoVOCopiar.setProperty("NUMETAPA", null);
            etapaProjetoVOCopiar.setProperty("NUMETAPAPAI", numEtapaPai);
            // History and the EtapaProjeto reference are not copied.
            etapaProjetoVOCopiar.setProperty("HistoricoEtapa", null);
            etapaProjetoVOCopiar.setProperty("EtapaProjeto", null);

            PersistentLocalEntity etapaProjetoPLE = EntityFacadeFactory.getDWFFacade().createEntity("EtapaProjeto", (EntityVO) etapaProjetoVOCopiar);
            etapaProjetoVOCopiar = (DynamicVO) etapaProjetoPLE.getValueObject();

            etapas.put(numEtapaCopiar, etapaProjetoVOCopiar);

            // The generated number of the copy becomes the parent of the copied children.
            BigDecimal newNumEtapa = etapaProjetoVOCopiar.asBigDecimal("NUMETAPA");
            for (DynamicVO childVO : children) {
                persistEtapa(childVO, newNumEtapa);
            }
        }
    }

    // Realized figures of one etapa read from the grouped query in getSinteseEtapas.
    private class RealizadoEtapa {
        private BigDecimal numEtapa;
        private BigDecimal totalComplementar;
        private BigDecimal totalConformidade;
        private BigDecimal totalNaoConformidade;
        private Timestamp fimRealizado;
        private Timestamp inicioRealizado;

        public Timestamp getFimRealizado() {
            return fimRealizado;
        }

        public Timestamp getInicioRealizado() {
            return inicioRealizado;
        }

        public BigDecimal getNumEtapa() {
            return numEtapa;
        }

        public BigDecimal getTotalComplementar() {
            return totalComplementar;
        }

        public BigDecimal getTotalConformidade() {
            return totalConformidade;
        }

        public BigDecimal getTotalNaoConformidade() {
            return totalNaoConformidade;
        }

        public void setFimRealizado(Timestamp fimRealizado) {
            this.fimRealizado = fimRealizado;
        }

        public void setInicioRealizado(Timestamp inicioRealizado) {
            this.inicioRealizado = inicioRealizado;
        }

        public void setNumEtapa(BigDecimal numEtapa) {
            this.numEtapa = numEtapa;
        }

        public void setTotalComplementar(BigDecimal totalComplementar) {
            this.totalComplementar = totalComplementar;
        }

        public void setTotalConformidade(BigDecimal totalConformidade) {
            this.totalConformidade = totalConformidade;
        }

        public void setTotalNaoConformidade(BigDecimal totalNaoConformidade) {
            this.totalNaoConformidade = totalNaoConformidade;
        }
    }

    // Rolls leaf etapas into their ancestors in place. processar loads the conformity minutes
    // spent per etapa, resets TEMPOGASTO on every node and VALOR on parent nodes, and
    // acumulaHorasProcesso then adds each leaf into every ancestor registered in processos.
    // Parents must be visited before their leaves so the reset happens before the sums.
    private class SintetizadorEtapas {
        
        private Map processos = new HashMap();
        private Map tempoExecucaoPorEtapa = new HashMap();

        public SintetizadorEtapas() {

        }

        public void processar(DefaultTreeNode noRaizEtapa) throws Exception {
            
            this.preparaTempoExecutado(noRaizEtapa.getTreeId());
            
            TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
                public void visitNode(DefaultTreeNode node, List path, int nivel) {
                    DynamicVO vo = (DynamicVO) node.getNodeVO();
                    if (vo != null) {
                        vo.setAceptTransientProperties(true);
                        vo.setProperty("TEMPOGASTO", BigDecimalUtil.ZERO_VALUE);
                        vo.setProperty("TEMPODISPONIVEL", null);
                    }
                    if (node.getChildren().isEmpty()) {
                        acumulaHorasProcesso(node);
                    } else {
                        DynamicVO procVO = (DynamicVO) node.getNodeVO();
                        if (procVO != null)
                          procVO.setProperty("VALOR", BigDecimalUtil.ZERO_VALUE);
                        processos.put(node.getNodeId(), node);
                    }
                }
            });
            treeNavigator.navigate(noRaizEtapa);
        }

        /**
         * Sets the leaf's TEMPOGASTO and TEMPODISPONIVEL, then walks up the parent chain widening
         * dates, adding supplement limits and amounts when the leaf lends or borrows, and adding
         * value and spent time. Example: a leaf worth 300 minutes with 60 borrowed, none lent and
         * 120 spent shows 240 available.
         */
        private void acumulaHorasProcesso(DefaultTreeNode noEtapa) {
            BigDecimal curParentNodeId = noEtapa.getParentNodeId();
            DefaultTreeNode parentNode = null;
            EtapaProjetoVO parentVO = null;
            EtapaProjetoVO etapaVO = (EtapaProjetoVO) noEtapa.getNodeVO();
            if (etapaVO == null) {
                return;
            }

            int tempoEtapa = TimeUtils.time2Minutes(etapaVO.getVALOR()).intValue();
            Timestamp inicioCedo = etapaVO.getDTCEDOINIPREV();
            Timestamp fimCedo = etapaVO.getDTCEDOFIMPREV();
            Timestamp inicioTarde = etapaVO.getDTTARDEINIPREV();
            Timestamp fimTarde = etapaVO.getDTTARDEFIMPREV();

            boolean empresta = "S".equals(etapaVO.getSUPLEMENTA());
            boolean pegaEmprestado = "S".equals(etapaVO.getSUPLEMENTADO());
            int limiteEmpresta = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTA())).intValue();
            int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTAREA())).intValue();
            int limiteEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADO())).intValue();
            int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADOREA())).intValue();
            int tempoExecEtapa = BigDecimalUtil.getValueOrZero((BigDecimal)this.tempoExecucaoPorEtapa.get(noEtapa.getNodeId())).intValue();
            

            ((DynamicVO) etapaVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoExecEtapa));
            ((DynamicVO) etapaVO).setProperty("TEMPODISPONIVEL",
                    TimeUtils.minutes2Time(tempoEtapa + jaPegouEmprestado - (jaEmprestou + tempoExecEtapa)));

            // propaga datas, suplementos e tempos da etapa para todos os processos ancestrais
            while ((curParentNodeId != null) && ((parentNode = (DefaultTreeNode) this.processos.get(curParentNodeId)) != null)) {
                parentVO = (EtapaProjetoVO) parentNode.getNodeVO();
                if (parentVO != null) {
                    if (inicioCedo != null) {
                        if ((parentVO.getDTCEDOINIPREV() == null) || (inicioCedo.before(parentVO.getDTCEDOINIPREV()))) {
                            parentVO.setDTCEDOINIPREV(inicioCedo);
                        }
                    }
                    if (inicioTarde != null) {
                        if ((parentVO.getDTTARDEINIPREV() == null) || (inicioTarde.before(parentVO.getDTTARDEINIPREV()))) {
                            parentVO.setDTTARDEINIPREV(inicioTarde);
                        }
                    }
                    if (fimCedo != null) {
                        if ((parentVO.getDTCEDOFIMPREV() == null) || (fimCedo.after(parentVO.getDTCEDOFIMPREV()))) {
                            parentVO.setDTCEDOFIMPREV(fimCedo);
                        }
                    }
                    if (fimTarde != null) {
                        if ((parentVO.getDTTARDEFIMPREV() == null) || (fimTarde.after(parentVO.getDTTARDEFIMPREV()))) {
                            parentVO.setDTTARDEFIMPREV(fimTarde);
                        }
                    }

                    if (empresta) {
                        parentVO.setSUPLEMENTA("S");
                        parentVO.setVLRSUPLEMENTA(TimeUtils.minutes2Time(
                                TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTA())).intValue() + limiteEmpresta));
                        parentVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(TimeUtils
                                .time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue() + jaEmprestou));
                    }
                    if (pegaEmprestado) {
                        parentVO.setSUPLEMENTADO("S");
                        parentVO.setVLRSUPLEMENTADO(TimeUtils.minutes2Time(
                                TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADO())).intValue() + limiteEmprestado));
                        parentVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(TimeUtils
                                .time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue() + jaPegouEmprestado));
                    }

                    // The parent's available time is recomputed from its running totals after each
                    // leaf is added.
                    int tempoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVALOR())).intValue();
                    tempoParent += tempoEtapa;
                    int tempoGastoParent = TimeUtils.time2Minutes((BigDecimal) ((DynamicVO) parentVO).getProperty("TEMPOGASTO")).intValue();
                    tempoGastoParent += tempoExecEtapa;
                    

                    parentVO.setVALOR(TimeUtils.minutes2Time(tempoParent));
                    ((DynamicVO) parentVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoGastoParent));
                    
                    int jaEmprestouParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue();
                    int jaPegouEmprestadoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue();
                    ((DynamicVO) parentVO).setProperty("TEMPODISPONIVEL", TimeUtils.minutes2Time(tempoParent + jaPegouEmprestadoParent - (jaEmprestouParent + tempoGastoParent)));
                }
                curParentNodeId = parentNode.getParentNodeId();
            }
        }
        
        /**
         * Conformity minutes per etapa (RETRABALHO N, COBRAR N), cleared and refilled on each
         * call; processar passes the tree id as the project number.
         */
        private void preparaTempoExecutado(BigDecimal codProjeto) throws Exception{
            JdbcWrapper conn = null;
            try {
                conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
                NativeSql sql = new NativeSql(conn);
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT");
                buf.append(" ITE.NUMETAPA ,");
                buf.append(" SUM(ITE.TEMPGASTO)");
                buf.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
                buf.append(" WHERE ");
                buf.append(" OSE.NUFAP = ? AND");
                buf.append(" ITE.RETRABALHO = 'N' AND");
                buf.append(" ITE.COBRAR = 'N'");
                buf.append(" GROUP BY ITE.NUMETAPA");
             
                sql.addParameter(codProjeto);
                
                ResultSet rset = sql.executeQuery(buf);
                
                tempoExecucaoPorEtapa.clear();
                while(rset.next()){
                    BigDecimal idEtapa = rset.getBigDecimal(1);
                    BigDecimal tempoExecutadoMinutos = rset.getBigDecimal(2);
                    tempoExecucaoPorEtapa.put(idEtapa, tempoExecutadoMinutos);
                    
                }
            } finally {
                if(conn != null)
                    conn.closeSession();
            }           
        }
    }

    // Per-project color and earliest task start for the Gantt view.
    private static class ProjetoInfo {
        private String cor;
        private Date inicio;
    }

    // Collects Gantt lanes, one per executor and function description in insertion order, plus
    // per-project colors and start dates, and renders them as <timeline>. dataInicio starts at
    // today and moves back to the earliest task start.
    private static class GanttTimeLine {
        private Map<String, GanttLane> lanes;
        private Map<BigDecimal, ProjetoInfo> projetos;
        private Date dataInicio;
        private SimpleDateFormat dateFormat;
        private String toolTipTaskExpression;
        /**
         * Matches $F{name}, $F{EtapaProjeto.name} and $V{name}: group 1 is the type, group 2 the
         * optional EtapaProjeto. prefix and group 3 the name.
         */
        private static Pattern toolTipVarsPattern = Pattern.compile("\\$(F|V)\\{(EtapaProjeto\\.)?([^}]+?)\\}");
        private Map<String, String> specialTooltipExpressions = new HashMap<>();

        private ColorPalette colors = new ColorPalette();

        public GanttTimeLine() throws Exception {
            lanes = new LinkedHashMap<>();
            projetos = new HashMap<>();

            dataInicio = new Date(TimeUtils.clearTime(System.currentTimeMillis()));

            dateFormat = new SimpleDateFormat("dd/MM/yyyy");

            specialTooltipExpressions = new HashMap<>();
            // These two placeholders are replaced by other placeholder text instead of by the
            // etapa's stored dates.
            specialTooltipExpressions.put("$F{EtapaProjeto.DTCEDOINIPREV}", "$F{INICIO_PREVISTO_CORRENTE}");
            specialTooltipExpressions.put("$F{EtapaProjeto.DTCEDOFIMPREV}", "$F{FIM_PREVISTO_CORRENTE}");
        }

        public void setToolTipTaskExpression(String value) {
            toolTipTaskExpression = value;
        }

        public String formatDate(Date d) {
            return dateFormat.format(d);
        }

        public String getCorProjeto(BigDecimal projeto) {
            return projetos.get(projeto).cor;
        }

        public Date inicioProjeto(BigDecimal projeto) {
            return projetos.get(projeto).inicio != null ? projetos.get(projeto).inicio : dataInicio;
        }

        /**
         * Expands the template: $F names read from the project, or from the etapa with the
         * EtapaProjeto. prefix, with dates as dd/MM/yyyy and null as empty; $V{PATH_ETAPA} gives
         * the etapa path and other $V names come from variaveis. An unknown $V name stays as
         * written. Example: with DESCRICAO Testes and HORAS_PREVISTAS 08:00,
         * "$F{EtapaProjeto.DESCRICAO} ($V{HORAS_PREVISTAS})" gives "Testes (08:00)".
         */
        public String buildToolTip(DynamicVO fapVO, DynamicVO etapaVO, Map<String, String> variaveis) {
            try {
                StringBuffer toolTipBuf = new StringBuffer();
                Matcher matcher = toolTipVarsPattern.matcher(toolTipTaskExpression);
                while (matcher.find()) {
                    String replacement = matcher.group(0);
                    String type = matcher.group(1);
                    String name = matcher.group(3);
                    if (specialTooltipExpressions.containsKey(replacement)) {
                        replacement = specialTooltipExpressions.get(replacement);
                    } else if ("F".equals(type)) {
                        Object value = null;
                        if (StringUtils.getEmptyAsNull(matcher.group(2)) == null) {
                            value = fapVO.getProperty(name);
                        } else {
                            value = etapaVO.getProperty(name);
                        }
                        if (value == null) {
                            replacement = "";
                        } else if (value instanceof Timestamp) {
                            replacement = formatDate((Date) value);
                        } else {
                            replacement = value.toString();
                        }
                    } else if ("V".equals(type)) {
                        if ("PATH_ETAPA".equals(name)) {
                            replacement = getPathEtapa(etapaVO);
                        } else if (variaveis.containsKey(name)) {
                            replacement = variaveis.get(name);
                        }
                    }
                    // quoteReplacement keeps $ and backslashes in the values literal.
                    matcher.appendReplacement(toolTipBuf, Matcher.quoteReplacement(replacement));
                }
                matcher.appendTail(toolTipBuf);
                return toolTipBuf.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "<b>Houve um problema na avaliação do texto descritivo.<br/>Verifique o parâmetro \"Expressão para texto complementar em etapas\"</b>";
            }
        }

        /**
         * Builds the path from the top ancestor down to the etapa by prepending each EtapaPai
         * description, giving text like Fase >> Desenvolvimento >> Testes.
         */
        public String getPathEtapa(DynamicVO etapaVO) {
            StringBuffer pathBuf = new StringBuffer();
            do {
                if (pathBuf.length() == 0) {
                    pathBuf.append(etapaVO.asString("DESCRICAO"));
                } else {
                    pathBuf.insert(0, " >> ").insert(0, etapaVO.asString("DESCRICAO"));
                }
            } while ((etapaVO = etapaVO.asDymamicVO("EtapaPai")) != null);
            return pathBuf.toString();
        }

        /**
         * Adds one etapa as a task. The planned minutes are VALOR plus borrowed minus lent, turned
         * into days; dates are the early start and finish; the tooltip is expanded; the project
         * gets a color when first seen; the lane is found or created by executor description; and
         * the project and timeline start dates move back when this task starts earlier.
         */
        public void addTask(EntityFacade entityFacade, BigDecimal codUsu, BigDecimal codFunc, BigDecimal nuFap,
                BigDecimal numEtapa, boolean concluida) throws Exception {
            DynamicVO etapaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto",
                    new Object[] { nuFap, numEtapa });
            DynamicVO fapVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] { nuFap });

            int horasPrevistas = TimeUtils.time2Minutes(etapaVO.asBigDecimal("VALOR")).intValue();
            horasPrevistas += TimeUtils.time2Minutes(etapaVO.asBigDecimal("VLRSUPLEMENTADOREA")).intValue();
            horasPrevistas -= TimeUtils.time2Minutes(etapaVO.asBigDecimal("VLRSUPLEMENTAREA")).intValue();

            int diasPrevistos = calcularDiasPrevistos(horasPrevistas);

            GanttTask t = new GanttTask(this, nuFap, etapaVO.asString("DESCRICAO"), diasPrevistos);
            t.done = concluida;
            t.inicio = etapaVO.asTimestamp("DTCEDOINIPREV");
            t.fim = etapaVO.asTimestamp("DTCEDOFIMPREV");
            if (t.inicio == null) {
                t.addProperty("AGENDAMENTO_NAO_PREVISTO", "S");
            }
            t.addProperty("NUFAP", nuFap.toString());
            t.addProperty("NUMETAPA", numEtapa.toString());

            Map<String, String> variaveis = new HashMap<>();
            {
                // Formats the time value as HH:MM by padding it to four digits and putting a colon
                // before the last two, so 930 becomes 09:30.
                StringBuffer horasPrevistasFormatado = new StringBuffer(TimeUtils.minutes2Time(horasPrevistas).toString());
                while (horasPrevistasFormatado.length() < 4) {
                    horasPrevistasFormatado.insert(0, '0');
                }
                horasPrevistasFormatado.insert(horasPrevistasFormatado.length() - 2, ":");
                variaveis.put("HORAS_PREVISTAS", horasPrevistasFormatado.toString());
            }
            t.textoToolTip = buildToolTip(fapVO, etapaVO, variaveis);

            ProjetoInfo projeto = projetos.get(nuFap);
            if (!projetos.containsKey(nuFap)) {
                projeto = new ProjetoInfo();
                // A stored COR is a decimal number turned into hex, so 16711680 gives ff0000;
                // projects without one take the next palette color.
                String corFap = fapVO.asString("COR");
                if (StringUtils.getEmptyAsNull(corFap) == null) {
                    projeto.cor = colors.getNextColor();
                } else {
                    projeto.cor = new BigInteger(corFap.trim()).toString(16);
                }
                projetos.put(nuFap, projeto);
            }

            String descricaoLane;
            // Tasks without an executor share one lane.
            if (codUsu == null) {
                descricaoLane = "Executante indefinido";
            } else {
                DynamicVO usuarioVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                        new Object[] { codUsu });
                DynamicVO funcaoVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TipoRecurso",
                        new Object[] { codFunc });
                String descrFuncao = funcaoVo.asString("NOMEFUNCAO");
                if (descrFuncao == null) {
                    descrFuncao = "Função não descrita";
                }
                descricaoLane = String.format("%s - %s [%s]", codUsu, usuarioVo.asString("NOMEUSU").trim(),
                        descrFuncao.trim());
            }

            GanttLane lane = lanes.get(descricaoLane);
            if (lane == null) {
                lane = new GanttLane(descricaoLane);
                if (codUsu != null && codFunc != null) {
                    lane.addProperty("CODUSU", codUsu.toString());
                    lane.addProperty("CODFUNCAO", codFunc.toString());
                }
                lanes.put(descricaoLane, lane);
            }

            if (t.inicio != null) {
                if (projeto.inicio == null || projeto.inicio.getTime() > t.inicio.getTime()) {
                    projeto.inicio = t.inicio;
                }
                if (dataInicio.getTime() > t.inicio.getTime()) {
                    dataInicio = t.inicio;
                }
            }
            lane.addTask(t);
        }

        /**
         * Example: 1000 minutes is 2.08 days and gives 2, 960 minutes is exactly 2 and gives 1,
         * and anything under 480 gives 0.
         */
        private int calcularDiasPrevistos(int horasPrevistas) {
            double doubleDias = horasPrevistas / 480.0;
            int diasPrevistos = (int) doubleDias;

            // Um numero exato de dias (480 minutos cada) conta um dia a menos,
            // pois o dia de inicio ja faz parte da duracao da tarefa.
            if (diasPrevistos > 0 && ((doubleDias - diasPrevistos) == 0.0)) {
                diasPrevistos--;
            }
            return diasPrevistos;
        }

        /**
         * The first date is the earliest task start found, or today; viewPortSize is fixed at 10.
         */
        public Element buildXML() throws Exception {
            Element timelineElem = new Element("timeline");
            timelineElem.setAttribute("firstDate", formatDate(dataInicio));
            timelineElem.setAttribute("viewPortSize", "10");

            for (Iterator<GanttLane> i = lanes.values().iterator(); i.hasNext();) {
                timelineElem.addContent(i.next().buildXML());
            }
            return timelineElem;
        }
    }

    // One lane per executor description with its tasks and optional properties, rendered as <lane>
    // with CDATA property values.
    private static class GanttLane {
        private Collection<GanttTask> tasks;
        private String description;
        private Map<String, String> properties;

        public GanttLane(String description) {
            this.description = description;
            tasks = new ArrayList<GanttTask>();
        }

        public void addTask(GanttTask t) {
            tasks.add(t);
        }

        public void addProperty(String key, String value) {
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put(key, value);
        }

        public Element buildXML() throws Exception {
            Element laneElem = new Element("lane");
            laneElem.setAttribute("description", description);
            for (Iterator<GanttTask> i = tasks.iterator(); i.hasNext();) {
                laneElem.addContent(i.next().buildXML());
            }
            if (properties != null) {
                Element propsElement = new Element("properties");
                for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
                    String key = i.next();
                    Element propElem = new Element(key);
                    propElem.addContent(new CDATA(properties.get(key)));
                    propsElement.addContent(propElem);
                }
                laneElem.addContent(propsElement);
            }
            return laneElem;
        }
    }

    private static class GanttTask {
        private GanttTimeLine timeline;
        private BigDecimal projeto;
        private Integer duracaoPrevista;
        private Date inicio;
        private Date fim;
        private String descricao;
        private String textoToolTip;
        private boolean done;
        private Map<String, String> properties;

        public GanttTask(GanttTimeLine timeline, BigDecimal projeto, String descricao, Integer duracao) {
            this.timeline = timeline;
            this.projeto = projeto;
            this.descricao = descricao;
            this.duracaoPrevista = duracao;
        }

        public void addProperty(String key, String value) {
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put(key, value);
        }

        /**
         * Fills absent dates from the duration: with an end but no start, start is end minus
         * duracao days; with neither, start is the project's earliest start; with no end, end is
         * start plus duracao days. Example: end 10/05 and duracao 2 give start 08/05.
         */
        public Element buildXML() throws Exception {
            Element taskElement = new Element("task");
            Date dtIni = inicio;
            Date dtFim = fim;

            if (dtIni == null) {
                if (dtFim == null) {
                    dtIni = timeline.inicioProjeto(projeto);
                } else {
                    dtIni = new Date(TimeUtils.add(dtFim.getTime(), -1 * duracaoPrevista.intValue(), Calendar.DATE));
                }
            }

            if (dtFim == null) {
                dtFim = new Date(TimeUtils.add(dtIni.getTime(), duracaoPrevista.intValue(), Calendar.DATE));
            }

            taskElement.setAttribute("start", timeline.formatDate(dtIni));
            taskElement.setAttribute("end", timeline.formatDate(dtFim));
            taskElement.setAttribute("duracao", String.valueOf(duracaoPrevista));
            taskElement.setAttribute("allDay", "true");
            taskElement.setAttribute("done", String.valueOf(done));

            // DURACAO is added to properties, which addTask has already created by adding NUFAP
            // and NUMETAPA.
            properties.put("DURACAO", duracaoPrevista.toString());

            XMLUtils.addContentElement(taskElement, "description", descricao);
            // The color is the project's hex value prefixed with 0x.
            XMLUtils.addContentElement(taskElement, "color", "0x" + timeline.getCorProjeto(projeto));
            taskElement.addContent(new Element("tooltiptext").addContent(new CDATA(textoToolTip)));

            if (properties != null) {
                Element propsElement = new Element("properties");
                for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
                    String key = i.next();
                    Element propElem = new Element(key);
                    propElem.addContent(new CDATA(properties.get(key)));
                    propsElement.addContent(propElem);
                }
                taskElement.addContent(propsElement);
            }

            return taskElement;
        }
    }

    // Result row of the executor checks. Equality and hash use only codExec and codServ, so the
    // HashSet in getInfoServicoExecutante keeps one entry per executor and service, the first of
    // any duplicates added.
    private class ServicoPorExecutante {
        boolean apto;
        BigDecimal codExec;
        String nomeExec;

        BigDecimal codServ;
        String nomeServ;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((codExec == null) ? 0 : codExec.hashCode());
            result = prime * result + ((codServ == null) ? 0 : codServ.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ServicoPorExecutante other = (ServicoPorExecutante) obj;
            if (codExec == null) {
                if (other.codExec != null) {
                    return false;
                }
            } else if (!codExec.equals(other.codExec)) {
                return false;
            }
            if (codServ == null) {
                if (other.codServ != null) {
                    return false;
                }
            } else if (!codServ.equals(other.codServ)) {
                return false;
            }
            return true;
        }
    }
}
