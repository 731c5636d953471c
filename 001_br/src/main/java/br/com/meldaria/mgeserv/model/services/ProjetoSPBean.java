package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CheckList;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean whose service methods read attributes from the XML request body of a
 * ServiceContext. The two check methods answer with a CheckList written into the response body.
 */
public class ProjetoSPBean implements SessionBean {

    private SessionContext context;
    public static final String LANCAR_MEMBRO_PRINCIPAL = "P";
    public static final String LANCAR_TODOS_MEMBROS = "T";
    public static final String LANCAR_MEMBROS_ESPECIFICOS_PROJETO = "E";

    /**
     * Creates one EquipeEtapa row per "membro" child, all under the same nuFAP and numEtapa. With
     * no "membro" children nothing is created. Existing members are not checked, so a repeated
     * codUsu is sent on to createEntity again.
     */
    public void adicionarMembrosEquipeEtapa(ServiceContext ctx) throws Exception {
        Element novosMembrosElement = ctx.getRequestBody().getChild("novosMembros");
        BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(novosMembrosElement, "nuFAP");
        BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(novosMembrosElement, "numEtapa");
        JapeSession.SessionHandle hnd = null;

        try {
            // The Jape session is opened before setupContext and the entity calls. The finally
            // block closes it even when open failed and hnd is still null.
            hnd = JapeSession.open();
            setupContext((AuthenticationInfo) ctx.getAutentication());

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<Element> membros = novosMembrosElement.getChildren("membro");
            for (Element membroElement : membros) {
                BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codUsu");
                BigDecimal codTipFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codTipFuncao");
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

    /**
     * Checks whether order nuNota can serve as a right-of-use order for partner codParc. Each rule
     * adds exactly one item to the checklist, so a failed rule is reported and the remaining rules
     * still run.
     */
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
                        // One malformed token aborts the whole check rather than being skipped.
                        throw new IllegalArgumentException("Parâmetro 'natureza.direito.de.uso' com formato inválido");
                    }
                }
            });
            // contains relies on BigDecimal.equals, which also compares scale. A configured value
            // is found only when its scale matches CODNAT's.
            if (naturezaDU.contains(cabVO.asBigDecimal("CODNAT"))) {
                checkList.addItem("Natureza de Direito de Uso", null, true);
            } else {
                StringBuffer desc = new StringBuffer();
                desc.append("A Natureza ");
                desc.append(cabVO.asBigDecimal("CODNAT"));
                desc.append(" não está definida no parâmetro 'SERVFATDUNAT' como uma Natudeza de Direito de Uso.");
                // The configured list is appended only when it has entries, so an empty parameter
                // yields just the first sentence.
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
            if (codParc.equals(cabVO.asBigDecimal("CODPARC")) || (buscaParceiroDestino && codParc.equals(cabVO.asBigDecimal("CODPARCDEST")))) {
                checkList.addItem("Parceiro", null, true);
            } else {
                StringBuffer desc = new StringBuffer();
                desc.append("O Projeto está sendo lançado para o Parceiro ");
                desc.append(codParc.toString());
                desc.append(" e este Pedido está vinculado ao Parceiro ");
                desc.append(cabVO.asBigDecimal("CODPARC").toString());
                if (buscaParceiroDestino) {
                    // The destination partner is named only when the order has one.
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
            // An order with no DTVAL never expires. A DTVAL equal to or earlier than the current
            // instant fails, because "after" is strict.
            if (dtVal != null && !dtVal.after(new Date())) {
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
                StringBuffer desc = new StringBuffer();
                desc.append("O Tipo de Movimento deve ser 'Pedido de Venda' ou 'Venda'.");
                checkList.addItem("Tipo de Movimento", desc.toString(), false);
            } else {
                checkList.addItem("Tipo de Movimento", null, true);
            }

            ctx.getBodyElement().addContent(checkList.asXML());
        } catch (Exception e) {
            // Every failure goes through MGEModelException.throwMe, including the
            // IllegalArgumentException raised for a malformed parameter.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Checks whether order nuNota can supply technical hours to a project for partner codParc.
     * Besides the Jape session, it needs an open JDBC session for the native queries.
     */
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
            // The JDBC session is opened here and closed in the finally block, before the Jape
            // session is closed.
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
            // An empty "tops.fap" list accepts any TOP. Only a non-empty list that lacks the
            // order's CODTIPOPER fails.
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
            Collection<DynamicVO> itemsNota = cabVO.asCollection("ItemNota");
            int somaHoraTecnica = 0;
            boolean possuiServicos = false;
            for (DynamicVO itemNotaVO : itemsNota) {
                // Only presence matters, so the loop stops at the first item whose CODPROD is in
                // the hour-product list.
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
            if (dtVal != null && !dtVal.after(new Date())) {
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
                // LinkedHashMap keeps the ORDER BY NUFAP order in the message. If a project
                // appears more than once, its first position is kept but the last QTDHORAS wins.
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
            // nullValue maps a null NUFAP to 0, so service orders with a null or zero project both
            // count as having no project. Finding any such row fails the item.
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

            // No "Pendente" item is added when the order's TOP is one of the billing TOPs. When
            // the list is empty or lacks the TOP, PENDENTE "S" passes and any other value fails.
            if(topsFaturamento.isEmpty() || !topsFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER"))) {

                if ("S".equals(cabVO.asString("PENDENTE")))
                    checkList.addItem("Pendente", "Pedido está pendente", true);
                else
                    checkList.addItem("Pendente", "Pedido NÃO está pendente", false);
            }
            // The checklist is written only after all items have been added. An exception in any
            // rule leaves the response without it.
            ctx.getBodyElement().addContent(checkList.asXML());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
