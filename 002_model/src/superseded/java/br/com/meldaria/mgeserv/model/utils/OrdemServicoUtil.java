/*
 * Holds static checks and builders for service-order screens, each working alone and sharing no
 * state. The checks read system parameters and the session flag
 * mgeos.inativar.usuario.substituir.executante, which loosens both the executant and the
 * contract/product checks while an executant is being replaced. Failures are registered through
 * SKError with an SVC code and thrown as AppException or a subtype. Two helpers return XML: one
 * appends sorted product and service lists to a caller's element, and one turns a Base64-encoded
 * system parameter into an element. Another publishes a client event telling whether an order's
 * diagnostic flows use scenarios.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

    /**
     * Keeps listArgs order and returns null, not "", when nothing matches. Example: "A,B,C" with a
     * map holding A=1 and C=null gives "A". Names are not trimmed, so "A, B" looks up the key "
     * B".
     */
    public static String alterouPropriedades(Map<String, Object> voMap, String listArgs) {
        String[] properties = listArgs.split(",");
        StringBuilder buf = new StringBuilder();
        String virgula = "";
        for (String prop :properties) {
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
     * Validates that codUsu may be the executant of item numItem of order numOS when set by
     * codUsuLogado; a null numItem means a new item. The first broken rule throws; any exception
     * raised inside is rethrown through AppException.throwMe.
     */
    public static void verificarUsuarios(BigDecimal numOS, BigDecimal numItem, BigDecimal codUsu, BigDecimal codProd, BigDecimal codServ,
                                         BigDecimal codUsuLogado, String campoDeTempoPreenchido, Timestamp dhPrevista) throws Exception {
        try {
            // The cast unboxes the parameter, so a missing value fails here with an exception.
            boolean usaInterfaceWeb = (Boolean) MGECoreParameter.getParameter("os.usa.interface.web");
            if (usaInterfaceWeb) {
                UsuarioLocalHome usuarioLocalHome = (UsuarioLocalHome) ServiceLocator.getHome("ejb/UsuarioLocal", UsuarioLocalHome.class);
                usuarioLocalHome.validarProdutoServico(codUsu.intValue(), codProd.intValue(), codServ.intValue());
            }
            int codUsuTX = codUsu.intValue();
            int codUsuLog = codUsuLogado.intValue();
            boolean ehAlteracao = numItem != null;
            boolean gerentePodeAlterar = (Boolean) ParameterAdapter.getParameter("os.gerente.altera.subos");
            boolean aceitaExecIndsp = (Boolean) ParameterAdapter.getParameter("serv.os.aceita.executante.indisponivel");
            // Unavailability is looked up for this single user over a zero-length window at
            // dhPrevista. Only the first record returned decides the reason text: type "0" gives
            // vacation, anything else leave.
            if (!aceitaExecIndsp && dhPrevista != null) {
                FiltroAgendamento filtro = new FiltroAgendamento();
                Collection usuarios = new ArrayList();
                usuarios.add(codUsu);
                filtro.setInicio(dhPrevista);
                filtro.setFim(dhPrevista);
                Collection indisponibilidade = AgendamentoHelper.montaIndisponibilidades(usuarios, filtro);
                if (!indisponibilidade.isEmpty()) {
                    DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                            new Object[] { codUsu });
                    StringBuffer msg = new StringBuffer();
                    // The message shows the date only, as dd/MM/yyyy, even though dhPrevista
                    // carries a time.
                    SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                    msg.append("Usuário ");
                    msg.append(codUsu);
                    msg.append(" - ");
                    msg.append(usuarioVO.getProperty("NOMEUSU"));
                    msg.append(" não está disponível para o dia ");
                    msg.append(dtFormat.format(dhPrevista));
                    msg.append(" por motivo de ");
                    IndisponibilidadeVO indisVO = (IndisponibilidadeVO) indisponibilidade.iterator().next();
                    if ("0".equals(indisVO.getTipo())) {
                        msg.append("férias.");
                    } else {
                        msg.append("afastamento.");
                    }
                    throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00014", new AppException(msg.toString()));
                }
            }
            // This flag sends substitutions to the else branch even for existing items. There it
            // skips the time-field rule for another executant, but not the rule for queue
            // executants.
            boolean substExecutante = JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false);
            // For an existing item the rules depend on the user stored on the item in the
            // database, not on codUsu.
            if (ehAlteracao && !substExecutante) {
                ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
                ItemLocal itemBD = itemLH.findByPrimaryKey(ItemPK.getInstance(numOS.intValue(), numItem.intValue()));
                ItemVOBasico itemVOBD = (ItemVOBasico) itemBD.getValueObjectByType(ItemVOBasico.class);
                // A stored item with no user gets no further checks.
                BigDecimal codUsuBD = itemVOBD.codusu.getData();
                if (codUsuBD != null) {
                    if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuBD.intValue())) {
                        // So' quem esta' associado a esta fila pode efetuar alteracao
                        if (!RelacionamentoUsuarioUtils.temAcessoEmFila(codUsuBD.intValue(), codUsuLog)) {
                            throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00018", new AppException(
                                            "Usuário logado não tem autorização para alterar esta fila!"));
                        } else {
                            // Se vai ficar com a fila como executante, nao pode ter campo de tempo preenchido
                            if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX)) {
                                if (campoDeTempoPreenchido != null) {
                                    throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00015", new AppException(
                                                    "Impossível preencher campos de tempo em itens de fila: " +
                                                            campoDeTempoPreenchido.toUpperCase()));
                                }
                            }
                        }
                    } else {
                        // The stored user is a person: anyone else may change the item only as
                        // that user's service manager and only when os.gerente.altera.subos is
                        // true.
                        if (codUsuLog != codUsuBD.intValue()) {
                            if (!RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuBD) || !gerentePodeAlterar) {
                                throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00017", new AppException(
                                                "Usuário logado não tem autorização para alterar este item!"));
                            }
                        }
                    }
                }
            } else {
                // Reached for new items and for any substitution. A queue executant can never have
                // time fields filled. Otherwise the logged user may fill time fields for another
                // executant only as that executant's service manager, or during a substitution.
                if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX)) {
                    if (campoDeTempoPreenchido != null) {
                        throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00015", new AppException(
                                        "Impossível preencher campos de tempo em itens de fila: " + campoDeTempoPreenchido.toUpperCase()));
                    }
                } else if (campoDeTempoPreenchido != null && codUsuTX != codUsuLog &&
                        !RelacionamentoUsuarioUtils.ehGerenteServicos(new BigDecimal(codUsuLog), new BigDecimal(codUsuTX))) {
                    if (!substExecutante) {
                        throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00016", new AppException(
                                        "Impossível preencher campos de tempo em itens de outro executante: " +
                                                campoDeTempoPreenchido.toUpperCase()));
                    }
                }
            }
        } catch (Exception e) {
            AppException.throwMe(e);
        }
    }

    /**
     * Throws when the contract has no relation to the product, unless it is the default
     * negotiation product, or when the product's status is suspended or cancelled and it is not
     * released at the current time.
     */
    public static void validarProdutoContrato(int numContrato, int codProd) throws Exception {
        if (JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false)) {
            // Na substituicao de executante a validacao de Produto / Contrato nao e' feita.
            return;
        }
        ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal", ContratoLocalHome.class);
        String situacaoProduto = contratoLH.getSituacaoProduto(numContrato, codProd);
        // A null status means no contract/product relation. The configured default product is
        // still accepted; for example, if the parameter holds 500 and codProd is 500, the method
        // returns with no error.
        if (situacaoProduto == null) {
            BigDecimal codProdPadrao = (BigDecimal) MGECoreParameter.getParameter("produto.padrao.negociacao.contrato");
            if ((codProdPadrao != null) && (codProdPadrao.intValue() == codProd)) {
                return;
            }
            throw (AppException) SKError.registry(TSLevel.ERROR, "SVC_E00019", new AppException(
                            "Relação Contrato/Produto não encontrada para validação."));
        }
        situacaoProduto = situacaoProduto.toUpperCase();
        // True for status "S" or "C". Any other status returns without the release check.
        if ("SC".indexOf(situacaoProduto) > -1) {
            // Release is checked against the current server time.
            boolean produtoLiberado = contratoLH.produtoLiberado(numContrato, codProd, new Timestamp(System.currentTimeMillis()));
            if (!produtoLiberado) {
                if (situacaoProduto.equalsIgnoreCase("S")) {
                    throw (SuspensoException) SKError.registry(TSLevel.ERROR, "SVC_E00020",
                                            new SuspensoException("O Contrato deste produto está suspenso, você não está autorizado a atendê-lo!!"));
                } else if (situacaoProduto.equalsIgnoreCase("C")) {
                    throw (CanceladoException) SKError.registry(TSLevel.ERROR, "SVC_E00021", new CanceladoException(
                                            "O Contrato deste produto está cancelado, você não está autorizado a atendê-lo!!"));
                }
            }
        }
    }

    /**
     * Appends to rootElement a produtos element and then a servicos element. Each child has label
     * set from the description and data set from the product code, sorted by label. A list with no
     * entries adds no element.
     */
    public static void carregarProdutosServicos(NegociacaoVO nvo, int etapaFap, Element rootElement) throws Exception {
        OrdemServicoVOALocal ordemServicoVOA = null;
        try {
            Collection<Element> collProdutosElem = new ArrayList<Element>();
            Collection<Element> collServicosElem = new ArrayList<Element>();
            // A session bean is created per call. The finally block removes it, ignoring removal
            // errors, so no instance is left behind.
            ordemServicoVOA = ((OrdemServicoVOALocalHome) ServiceLocator.getHome("ejb/OrdemServicoVOALocal", OrdemServicoVOALocalHome.class)).create();
            ProdutoVO produtoVO = null;
            Iterator iter = ordemServicoVOA.getServicosPrevistos(nvo.numNegociacao.intValue(), nvo.tipo, etapaFap).iterator();
            while (iter.hasNext()) {
                produtoVO = (ProdutoVO) iter.next();
                Element servicoElem = new Element("servico");
                servicoElem.setAttribute("label", produtoVO.descrprod.getData());
                servicoElem.setAttribute("data", produtoVO.codprod.getData().toString());
                collServicosElem.add(servicoElem);
            }
            for (Iterator ite = ordemServicoVOA.getProdutos(nvo).iterator(); ite.hasNext();) {
                produtoVO = (ProdutoVO) ite.next();
                Element produtoElem = new Element("produto");
                produtoElem.setAttribute("label", produtoVO.descrprod.getData());
                produtoElem.setAttribute("data", produtoVO.codprod.getData().toString());
                collProdutosElem.add(produtoElem);
            }
            if (collProdutosElem.size() > 0) {
                // Labels compare with String.compareTo, which is case-sensitive; "Zeta" sorts
                // before "alpha".
                Collections.sort((List) collProdutosElem, new Comparator<Element>() {
                    @Override
                    public int compare(Element el1, Element el2) {
                        return XMLUtils.getAttributeAsString(el1, "label").compareTo(XMLUtils.getAttributeAsString(el2, "label"));
                    }
                });
                Element produtosElem = new Element("produtos");
                produtosElem.addContent(collProdutosElem);
                rootElement.addContent(produtosElem);
            }
            if (collServicosElem.size() > 0) {
                Collections.sort((List) collServicosElem, new Comparator<Element>() {
                    @Override
                    public int compare(Element el1, Element el2) {
                        return XMLUtils.getAttributeAsString(el1, "label").compareTo(XMLUtils.getAttributeAsString(el2, "label"));
                    }
                });
                Element servicosElem = new Element("servicos");
                servicosElem.addContent(collServicosElem);
                rootElement.addContent(servicosElem);
            }
        } catch (Throwable e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00022", new Exception(e));
        } finally {
            if (ordemServicoVOA != null) {
                try {
                    ordemServicoVOA.remove();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the TEXTO of system parameter (parameterId, 0), Base64-decodes it, parses the text as
     * XML and returns the root detached from its document, so callers can attach it elsewhere.
     */
    public static Element getReportErrorConfigAsXML(EntityFacade dwfEntityFacade, String parameterId) throws Exception {
        String configuracao = null;
        try {
            PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema",
                    new Object[] { parameterId, BigDecimal.ZERO });
            DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
            configuracao = paramVO.asString("TEXTO");
        } catch (FinderException ignored) {
        }
        if (StringUtils.isEmpty(configuracao)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00023", new Exception(I18nServerSideBundle.getString(
                            "msgParametroNaoConfigurado", OrdemServicoUtil.class, new Object[] { parameterId })));
        }
        Document docConf = null;
        try {
            // The decoded bytes become text in the platform default charset. Any decoding or
            // parsing failure is reported as SVC_E00024, naming the parameter.
            docConf = XMLUtils.buildDocumentFromString(new String(Base64Impl.decode(configuracao)));
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00024", new Exception(I18nServerSideBundle.getString("msgParametroInvalido",
                            OrdemServicoUtil.class, new Object[] { parameterId })));
        }
        return docConf.detachRootElement();
    }

    /**
     * Runs once per service context: if the client event already exists, it returns. The order
     * number comes from the first VO in result or, when result is empty, from the session property
     * numOS.cenario.prevenda. With neither, no event is added.
     */
    public static void verificaUsoCenario(Collection result) throws Exception {
        if (ServiceContext.getCurrent().hasClientEvent("verifica.uso.cenarios.prevenda")) {
            return;
        }
        String numOS = JapeSession.getPropertyAsString("numOS.cenario.prevenda");
        boolean usaCenario = false;
        Element cenarios = new Element("cenarios");
        DynamicVO vo = null;
        if ((!result.isEmpty()) || (StringUtils.getEmptyAsNull(numOS) != null)) {
            if (!result.isEmpty()) {
                vo = (DynamicVO)result.iterator().next();
            }

            JdbcWrapper jdbc = null;
            try{
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                // The session is opened for the flow lookup and closed in finally, even when the
                // lookup or the code parsing fails.
                jdbc.openSession();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                String paramFluxos = (String) MGECoreParameter.getParameter("mgeos.fluxos.que.geram.cenarios");

                // With the flow parameter empty, the event is still sent, with modoCenario false.
                if (StringUtils.getEmptyAsNull(paramFluxos) != null) {
                    Collection<DynamicVO> fluxo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FluxoDiagnosticoOS", " this.NUMOS = ? ",
                            (result.isEmpty() ? (Object) numOS : (Object) vo.asBigDecimal("NUMOS"))));
                    if(!fluxo.isEmpty()){
                        for(DynamicVO fluxoVO : fluxo){
                            // Entries are trimmed, so "10, 20" works, but a non-numeric entry
                            // makes Integer.parseInt throw and aborts the method.
                            String[] arrfluxo = paramFluxos.split(",");
                            for(String codFlx : arrfluxo){
                                if(Integer.parseInt(StringUtils.trim(codFlx)) == fluxoVO.asInt("CODFLD")){
                                    usaCenario = true;
                                    break;
                                }
                            }
                            // Stops at the first flow whose CODFLD is listed.
                            if(usaCenario){
                                break;
                            }
                        }
                    }

                }
            }
            finally {
                JdbcWrapper.closeSession(jdbc);
            }
            // The event carries a cenarios element whose modoCenario is "true" or "false".
            ServiceContext.getCurrent().addClientEvent("verifica.uso.cenarios.prevenda", cenarios.setAttribute("modoCenario", String.valueOf(usaCenario)));
        }
    }

}
