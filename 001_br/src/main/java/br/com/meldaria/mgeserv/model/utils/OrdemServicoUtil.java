/*
 * Static helpers for service orders. They check whether the acting user may assign or change an
 * order item and fill its time fields, and whether a contract still covers a product. They also
 * build sorted product and service XML lists for a negotiation, load a Base64-encoded XML
 * configuration from a system parameter, and tell the client whether pre-sale scenario mode
 * applies. The methods share no state and need no call order; each reads its settings from system
 * parameters or session properties when called. The session property
 * mgeos.inativar.usuario.substituir.executante relaxes checks in both verificarUsuarios and
 * validarProdutoContrato.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.IndisponibilidadeVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.entities.bmp.ContratoLocalHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.bmp.UsuarioLocalHome;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.ItemVOBasico;
import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.model.entities.vo.OrdemServicoVOALocal;
import com.meldaria.model.entities.vo.OrdemServicoVOALocalHome;
import com.meldaria.model.entities.vo.ProdutoVO;
import com.meldaria.model.exceptions.CanceladoException;
import com.meldaria.model.exceptions.SuspensoException;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class OrdemServicoUtil {
    public OrdemServicoUtil() {
    }

    /**
     * Returns the names from listArgs whose value in voMap is non-null, joined by commas in
     * listArgs order, or null when none qualify. Example: listArgs "A,B,C" with voMap {A=1, C=2}
     * gives "A,C", and an empty map gives null. Names are not trimmed, so "A, C" looks up " C".
     */
    public static String alterouPropriedades(Map<String, Object> voMap, String listArgs) {
        String[] properties = listArgs.split(",");
        StringBuilder buf = new StringBuilder();
        // The separator starts empty so the first name gets no leading comma.
        String virgula = "";
        String[] props = properties;
        int count = properties.length;
        for(int i = 0; i < count; ++i) {
            String prop = props[i];
            if (voMap.get(prop) != null) {
                buf.append(virgula).append(prop);
                virgula = ",";
            }
        }
        String result = null;
        if (buf.length() > 0) {
            result = buf.toString();
        }

        return result;
    }

    /**
     * Validates an item assignment for service order numOS. codUsu is the executant being set and
     * codUsuLogado the acting user. A null numItem means a new item. campoDeTempoPreenchido names
     * a time field being filled, or is null if none, and dhPrevista is the planned date. The
     * method returns normally when the change is allowed and throws AppException otherwise. The
     * checks run in this order: product/service validation for the web interface, availability on
     * dhPrevista, then the queue and ownership rules.
     */
    public static void verificarUsuarios(BigDecimal numOS, BigDecimal numItem, BigDecimal codUsu, BigDecimal codProd, BigDecimal codServ, BigDecimal codUsuLogado, String campoDeTempoPreenchido, Timestamp dhPrevista) throws Exception {
        try {
            boolean usaInterfaceWeb = (Boolean)MGECoreParameter.getParameter("os.usa.interface.web");
            if (usaInterfaceWeb) {
                UsuarioLocalHome usuarioLocalHome = (UsuarioLocalHome)ServiceLocator.getHome("ejb/UsuarioLocal", UsuarioLocalHome.class);
                usuarioLocalHome.validarProdutoServico(codUsu.intValue(), codProd.intValue(), codServ.intValue());
            }

            int codUsuTX = codUsu.intValue();
            int codUsuLog = codUsuLogado.intValue();
            boolean ehAlteracao = false;
            if (numItem != null) {
                ehAlteracao = true;
            }

            boolean gerentePodeAlterar = (Boolean)ParameterAdapter.getParameter("os.gerente.altera.subos");
            boolean aceitaExecIndsp = (Boolean)ParameterAdapter.getParameter("serv.os.aceita.executante.indisponivel");
            // Unavailability is checked only when the parameter forbids unavailable executants and
            // a planned date exists. The window is the single instant dhPrevista, so any vacation
            // or leave covering it blocks the assignment.
            if (!aceitaExecIndsp && dhPrevista != null) {
                FiltroAgendamento filtro = new FiltroAgendamento();
                Collection usuarios = new ArrayList();
                usuarios.add(codUsu);
                filtro.setInicio(dhPrevista);
                filtro.setFim(dhPrevista);
                Collection indisponibilidade = AgendamentoHelper.montaIndisponibilidades(usuarios, filtro);
                if (!indisponibilidade.isEmpty()) {
                    DynamicVO usuarioVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
                    StringBuffer msg = new StringBuffer();
                    SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                    msg.append("Usuário ");
                    msg.append(codUsu);
                    msg.append(" - ");
                    msg.append(usuarioVO.getProperty("NOMEUSU"));
                    msg.append(" não está disponível para o dia ");
                    msg.append(dtFormat.format(dhPrevista));
                    msg.append(" por motivo de ");
                    // Only the first unavailability found shapes the message: type "0" reads as
                    // vacation, and any other type as leave.
                    IndisponibilidadeVO indisVO = (IndisponibilidadeVO)indisponibilidade.iterator().next();
                    if ("0".equals(indisVO.getTipo())) {
                        msg.append("férias.");
                    } else {
                        msg.append("afastamento.");
                    }

                    throw new AppException(msg.toString());
                }
            }

            boolean substExecutante = JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false);
            // An existing item is judged against the executant stored in the database, not the one
            // being sent. When the substitution session property is on, the new-item rules below
            // apply instead.
            if (ehAlteracao && !substExecutante) {
                ItemLocalHome itemLH = (ItemLocalHome)ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
                ItemLocal itemBD = itemLH.findByPrimaryKey(ItemPK.getInstance(numOS.intValue(), numItem.intValue()));
                ItemVOBasico itemVOBD = (ItemVOBasico)itemBD.getValueObjectByType(ItemVOBasico.class);
                BigDecimal codUsuBD = (BigDecimal)itemVOBD.codusu.getData();
                if (codUsuBD != null) {
                    // When the stored executant is a queue, the acting user needs access to that
                    // queue. The item also cannot go to another queue while a time field is being
                    // filled.
                    if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuBD.intValue())) {
                        if (!RelacionamentoUsuarioUtils.temAcessoEmFila(codUsuBD.intValue(), codUsuLog)) {
                            throw new AppException("Usuário logado não tem autorização para alterar esta fila!");
                        }

                        if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX) && campoDeTempoPreenchido != null) {
                            throw new AppException("Impossível preencher campos de tempo em itens de fila: " + campoDeTempoPreenchido.toUpperCase());
                        }
                    } else if (codUsuLog != codUsuBD.intValue() && (!RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuBD) || !gerentePodeAlterar)) {
                        throw new AppException("Usuário logado não tem autorização para alterar este item!");
                    }
                }
            } else {
                // For new items, or any item while substituting, time fields cannot be filled for
                // a queue. They also cannot be filled for another user's item unless the acting
                // user manages that executant or substitution is on.
                if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX) && campoDeTempoPreenchido != null) {
                    throw new AppException("Impossível preencher campos de tempo em itens de fila: " + campoDeTempoPreenchido.toUpperCase());
                }

                if (campoDeTempoPreenchido != null && codUsuTX != codUsuLog && !RelacionamentoUsuarioUtils.ehGerenteServicos(new BigDecimal((long)codUsuLog), new BigDecimal((long)codUsuTX)) && !substExecutante) {
                    throw new AppException("Impossível preencher campos de tempo em itens de outro executante: " + campoDeTempoPreenchido.toUpperCase());
                }
            }

        } catch (Exception e) {
            // Every exception, including the AppExceptions thrown above, is passed to
            // AppException.throwMe.
            AppException.throwMe(e);
        }
    }

    /**
     * Throws when the product cannot be served under contract numContrato. A missing
     * contract/product relation is accepted only for the default negotiation product named by a
     * parameter; for any other product it fails. A suspended (S) or cancelled (C) product fails
     * with SuspensoException or CanceladoException, but only when produtoLiberado reports it as
     * not released at the current time. The whole check is skipped while the substitution session
     * property is on.
     */
    public static void validarProdutoContrato(int numContrato, int codProd) throws Exception {
        if (!JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false)) {
            ContratoLocalHome contratoLH = (ContratoLocalHome)ServiceLocator.getHome("ejb/ContratoLocal", ContratoLocalHome.class);
            String situacaoProduto = contratoLH.getSituacaoProduto(numContrato, codProd);
            if (situacaoProduto == null) {
                BigDecimal codProdPadrao = (BigDecimal)MGECoreParameter.getParameter("produto.padrao.negociacao.contrato");
                if (codProdPadrao != null && codProdPadrao.intValue() == codProd) {
                    return;
                }

                throw new AppException("Relação Contrato/Produto não encontrada para validação.");
            }

            situacaoProduto = situacaoProduto.toUpperCase();
            // Of the situations this test admits, only S and C can throw below; any other one
            // passes.
            if ("SC".indexOf(situacaoProduto) > -1) {
                boolean produtoLiberado = contratoLH.produtoLiberado(numContrato, codProd, new Timestamp(System.currentTimeMillis()));
                if (!produtoLiberado) {
                    if (situacaoProduto.equalsIgnoreCase("S")) {
                        throw new SuspensoException("O Contrato deste produto está suspenso, você não está autorizado a atendê-lo!!");
                    }

                    if (situacaoProduto.equalsIgnoreCase("C")) {
                        throw new CanceladoException("O Contrato deste produto está cancelado, você não está autorizado a atendê-lo!!");
                    }
                }
            }
        }

    }

    /**
     * Appends to rootElement a "produtos" element and then a "servicos" element. Each holds child
     * elements, sorted by label, whose label is the product description and whose data is the
     * product code. Services come from the negotiation's planned services for etapaFap, and
     * products from getProdutos. An empty list adds no wrapper element. Any failure is rethrown
     * wrapped in a plain Exception.
     */
    public static void carregarProdutosServicos(NegociacaoVO nvo, int etapaFap, Element rootElement) throws Exception {
        OrdemServicoVOALocal ordemServicoVOA = null;

        try {
            Collection<Element> collProdutosElem = new ArrayList();
            Collection<Element> collServicosElem = new ArrayList();
            // A session bean instance is created on each call and is removed in finally, whether
            // or not building succeeds.
            ordemServicoVOA = ((OrdemServicoVOALocalHome)ServiceLocator.getHome("ejb/OrdemServicoVOALocal", OrdemServicoVOALocalHome.class)).create();
            ProdutoVO produtoVO = null;

            Element servicoElem;
            // The loop's update clause adds each element to the list only after the body has set
            // its attributes.
            for(Iterator iter = ordemServicoVOA.getServicosPrevistos(nvo.numNegociacao.intValue(), nvo.tipo, etapaFap).iterator(); iter.hasNext(); collServicosElem.add(servicoElem)) {
                produtoVO = (ProdutoVO)iter.next();
                servicoElem = new Element("servico");
                servicoElem.setAttribute("label", (String)produtoVO.descrprod.getData());
                servicoElem.setAttribute("data", produtoVO.codprod.getData().toString());
            }

            Element produtoElem;
            for(Iterator ite = ordemServicoVOA.getProdutos(nvo).iterator(); ite.hasNext(); collProdutosElem.add(produtoElem)) {
                produtoVO = (ProdutoVO)ite.next();
                produtoElem = new Element("produto");
                produtoElem.setAttribute("label", (String)produtoVO.descrprod.getData());
                produtoElem.setAttribute("data", produtoVO.codprod.getData().toString());
            }

            if (collProdutosElem.size() > 0) {
                // Labels are compared with String.compareTo, so the order is case-sensitive and by
                // character code. For example, "Zinco" sorts before "arruela".
                Collections.sort((List<Element>) collProdutosElem, new Comparator<Element>() {
                    public int compare(Element el1, Element el2) {
                        return XMLUtils.getAttributeAsString(el1, "label").compareTo(XMLUtils.getAttributeAsString(el2, "label"));
                    }
                });
                Element produtosElem = new Element("produtos");
                produtosElem.addContent(collProdutosElem);
                rootElement.addContent(produtosElem);
            }

            if (collServicosElem.size() > 0) {
                Collections.sort((List<Element>) collServicosElem, new Comparator<Element>() {
                    public int compare(Element el1, Element el2) {
                        return XMLUtils.getAttributeAsString(el1, "label").compareTo(XMLUtils.getAttributeAsString(el2, "label"));
                    }
                });
                Element servicosElem = new Element("servicos");
                servicosElem.addContent(collServicosElem);
                rootElement.addContent(servicosElem);
            }
        } catch (Throwable e) {
            throw new Exception(e);
        } finally {
            if (ordemServicoVOA != null) {
                try {
                    // Removal errors are swallowed, so they never replace the method's own result
                    // or exception.
                    ordemServicoVOA.remove();
                } catch (Exception ignored) {
                }
            }

        }

    }

    /**
     * Reads system parameter parameterId, whose second key part is zero and whose TEXTO holds
     * Base64-encoded XML. Returns the root element detached from the parsed document, so the
     * caller can attach it to another tree.
     */
    public static Element getReportErrorConfigAsXML(EntityFacade dwfEntityFacade, String parameterId) throws Exception {
        String configuracao = null;

        try {
            PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{parameterId, BigDecimal.ZERO});
            DynamicVO paramVO = (DynamicVO)paramEntity.getValueObject();
            configuracao = paramVO.asString("TEXTO");
        } catch (FinderException ignored) {
        }

        // A missing parameter record leaves configuracao null, so it is reported exactly like an
        // empty text: as not configured.
        if (StringUtils.isEmpty(configuracao)) {
            throw new Exception(I18nServerSideBundle.getString("msgParametroNaoConfigurado", OrdemServicoUtil.class, new Object[]{parameterId}));
        } else {
            Document docConf = null;

            try {
                // The decoded bytes become text in the platform default charset. Bad Base64 and
                // malformed XML both surface as the invalid-parameter message, and the original
                // cause is dropped.
                docConf = XMLUtils.buildDocumentFromString(new String(Base64Impl.decode(configuracao)));
            } catch (Exception e) {
                throw new Exception(I18nServerSideBundle.getString("msgParametroInvalido", OrdemServicoUtil.class, new Object[]{parameterId}));
            }

            return docConf.detachRootElement();
        }
    }

    /**
     * Adds the client event verifica.uso.cenarios.prevenda, carrying a cenarios element whose
     * modoCenario attribute is true when the service order has a diagnostic flow listed in
     * parameter mgeos.fluxos.que.geram.cenarios. The order number is NUMOS of the first record in
     * result; when result is empty, it is the session property numOS.cenario.prevenda. Nothing is
     * added when the current context already has the event, or when there is neither a record nor
     * an order number.
     */
    public static void verificaUsoCenario(Collection result) throws Exception {
        if (!ServiceContext.getCurrent().hasClientEvent("verifica.uso.cenarios.prevenda")) {
            String numOS = JapeSession.getPropertyAsString("numOS.cenario.prevenda");
            boolean usaCenario = false;
            Element cenarios = new Element("cenarios");
            DynamicVO vo = null;
            if (!result.isEmpty() || StringUtils.getEmptyAsNull(numOS) != null) {
                if (!result.isEmpty()) {
                    vo = (DynamicVO)result.iterator().next();
                }

                JdbcWrapper jdbc = null;

                try {
                    // The JDBC session opened here is closed in finally, even when the lookup or
                    // the code parsing fails.
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    String paramFluxos = (String)MGECoreParameter.getParameter("mgeos.fluxos.que.geram.cenarios");
                    // An empty flow parameter leaves usaCenario false, and the event is still
                    // added, with modoCenario false.
                    if (StringUtils.getEmptyAsNull(paramFluxos) != null) {
                        Collection<DynamicVO> fluxo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FluxoDiagnosticoOS", " this.NUMOS = ? ", result.isEmpty() ? (Object) numOS : (Object) vo.asBigDecimal("NUMOS")));
                        if (!fluxo.isEmpty()) {
                            // The scenario mode is on when any diagnostic flow of the OS is listed in the parameter
                            for (DynamicVO fluxoVO : fluxo) {
                                String[] arrFluxo = paramFluxos.split(",");
                                for (String codFlx : arrFluxo) {
                                    // Each listed code is trimmed and parsed as an integer, and a
                                    // non-numeric entry throws NumberFormatException. Example:
                                    // with the parameter "3, 7", a flow with CODFLD 7 sets
                                    // usaCenario.
                                    if (Integer.parseInt(StringUtils.trim(codFlx)) == fluxoVO.asInt("CODFLD")) {
                                        usaCenario = true;
                                        break;
                                    }
                                }

                                // Stops scanning the remaining flows once one match is found.
                                if (usaCenario) {
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }

                ServiceContext.getCurrent().addClientEvent("verifica.uso.cenarios.prevenda", cenarios.setAttribute("modoCenario", String.valueOf(usaCenario)));
            }
        }
    }
}
