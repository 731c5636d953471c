/*
 * Serves the error-report configuration: each public method reads a "params" element from the
 * request and writes its answer into the response body. carregarConfiguracao loads the stored
 * configuration for a parameterId and enriches it with the choice lists that its contract and
 * service need. salvarConfiguracao stores the edited configuration XML as Base64 text in a system
 * parameter. The two busca methods return the same lists for a contract or service given directly.
 * The shared helpers append products and services, order classifications, and service statuses and
 * reasons as children of whatever element they receive. Only salvarConfiguracao marks the
 * container transaction for rollback on failure, using the context kept by setSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacadeHome;
import br.com.meldaria.mgeserv.model.utils.OrdemServicoUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

@SuppressWarnings("serial")
public class ReportErrorSPBean implements SessionBean {

  /**
   * Set by the container through setSessionContext and used only to mark the transaction
   * rollback-only.
   */
  private SessionContext context;

  /**
   * Any failure while reading the configuration ends the call with nothing added to the body, so
   * an unreadable configuration yields an empty answer rather than an error. The lists are added
   * as children of the configuration element itself, and that element is then appended to the
   * response.
   */
  public void carregarConfiguracao(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

      String parameterId = XMLUtils.getRequiredAttributeAsString(paramsElem, "parameterId");

      Element configuracaoElem = null;

      try {
        configuracaoElem = OrdemServicoUtil.getReportErrorConfigAsXML(dwfEntityFacade, parameterId);
      } catch (Exception ignored) {
        return;
      }

      // Products and services are added only when a contract is configured, and statuses and
      // reasons only when a service is; classifications are added in every case.
      BigDecimal codContrato = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "contrato");

      if (codContrato != null) {
        carregarProdutosServicos(codContrato, configuracaoElem);
      }

      BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "servico");

      if (codServ != null) {
        carregarStatusMotivoClassificaoOS((AuthenticationInfo) ctx.getAutentication(), codServ, configuracaoElem);
      }

      carregarClassificacaoOs(dwfEntityFacade, configuracaoElem);

      ctx.getBodyElement().addContent(configuracaoElem);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * The configuration is kept as the Base64 of its serialized XML in the parameter keyed by
   * (parameterId, 0). An existing row only gets its TEXTO replaced; when the finder reports no
   * row, a new text-type row is created with user 0 and a fixed description.
   */
  public void salvarConfiguracao(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      String parameterId = XMLUtils.getRequiredAttributeAsString(paramsElem, "parameterId");
      Element configElem = XMLUtils.getRequiredChild(paramsElem, "config");

      PersistentLocalEntity paramEntity = null;
      DynamicVO paramVO = null;

      String stringConfig = Base64Impl.encode(XMLUtils.elementToString(configElem).getBytes());

      try {
        paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { parameterId, BigDecimal.ZERO });

        paramVO = (DynamicVO) paramEntity.getValueObject();

        paramVO.setProperty("TEXTO", stringConfig);

        paramEntity.setValueObject((EntityVO) paramVO);

      } catch (FinderException e) {
        paramVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
        paramVO.setProperty("CHAVE", parameterId);
        paramVO.setProperty("TIPO", "T");
        paramVO.setProperty("DESCRICAO", "Configuração Report Error");
        paramVO.setProperty("TEXTO", stringConfig);
        paramVO.setProperty("CODUSU", BigDecimal.ZERO);

        dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
      }

    } catch (Exception e) {
      // Unlike the other methods, a failure here marks the transaction rollback-only before
      // rethrowing, so a partial update or insert is not committed.
      throwsMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Writes the statuses and reasons for service codServ straight into the response body, using the
   * caller's authentication for the remote session.
   */
  public void buscarStatusMotivoClassificaoOS(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try {
      hnd = JapeSession.open();
      // The JDBC session is opened before the lookup and closed after it, ahead of the Jape
      // session.
      jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbcWrapper.openSession();

      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

      BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codServ");

      carregarStatusMotivoClassificaoOS((AuthenticationInfo) ctx.getAutentication(), codServ, ctx.getBodyElement());
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
      JapeSession.close(hnd);
    }
  }

  /**
   * Answers with the products and services of contract codContrato, followed by the classification
   * list, both appended to the response body.
   */
  public void buscarProdutosServicos(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

      BigDecimal codContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codContrato");

      carregarProdutosServicos(codContrato, ctx.getBodyElement());
      carregarClassificacaoOs(dwfEntityFacade, ctx.getBodyElement());
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * The same number is used as both negotiation and contract number, with type 1 marking a
   * contract.
   */
  private void carregarProdutosServicos(BigDecimal numNegociacao, Element rootElement) throws Exception {
    NegociacaoVO nvo = new NegociacaoVO();

    nvo.tipo = 1; // Contrato.
    nvo.numNegociacao = numNegociacao;
    nvo.numContrato = numNegociacao;

    // O Codigo do Objeto 0 é válido para não estar associado a nenhum objeto.

    OrdemServicoUtil.carregarProdutosServicos(nvo, 0, rootElement);
  }

  /**
   * Reads ClassificacaoOs ordered by DESCRICAO and appends one "classificacao" element holding a
   * "classificacao" child per row, with CODCOS as data and DESCRICAO as label.
   */
  private void carregarClassificacaoOs(EntityFacade dwfEntityFacade, Element rootElement) throws Exception {
    // Buscando as classificações
    FinderWrapper finderWrapper = new FinderWrapper("ClassificacaoOs", null);

    finderWrapper.setOrderBy("DESCRICAO");

    Collection<DynamicVO> classificacaoOSVOLst = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

    Element classificacoesElem = new Element("classificacao");

    for (DynamicVO classificacaoOSVO : classificacaoOSVOLst) {
      Element classificacaoElem = new Element("classificacao");

      classificacaoElem.setAttribute("data", classificacaoOSVO.asBigDecimal("CODCOS").toString());
      classificacaoElem.setAttribute("label", classificacaoOSVO.asString("DESCRICAO"));

      classificacoesElem.addContent(classificacaoElem);
    }

    rootElement.addContent(classificacoesElem);

  }

  /**
   * Creates a service-order session under the given authentication and fetches the status and
   * reason maps for codServ. It appends an "info" element holding a "status" list and then a
   * "motivos" list, each entry giving the key as data and the value as label. The session is
   * removed in finally, and removal errors are ignored so they cannot replace the real failure.
   */
  private void carregarStatusMotivoClassificaoOS(AuthenticationInfo authenticationInfo, BigDecimal codServ, Element rootElement) throws Exception {
    OrdemServicoFacade osFacade = null;

    try {
      OrdemServicoFacadeHome home = (OrdemServicoFacadeHome) ServiceLocator.getHome("mge/serv/ejb/session/OrdemServicoFacadeBean",
          OrdemServicoFacadeHome.class);

      osFacade = home.create(authenticationInfo);

      if (osFacade == null) {
        throw new Exception("Não foi possível obter o OSFacade!");
      }

      // Mapas com os status e motivos, na ordem retornada.
      Map<String, String> motivos = new LinkedHashMap<String, String>();
      Map<String, String> status = new LinkedHashMap<String, String>();

      motivos.putAll(osFacade.getMotivosServicoAsMap(codServ)); // Motivos
      status.putAll(osFacade.getStatusServicoAsMap(codServ)); // Status

      Element infoStatusMotivo = new Element("info");
      Element statusListElem = new Element("status");

      for (Map.Entry<String, String> entry : status.entrySet()) {
        Element statusElem = new Element("status");

        statusElem.setAttribute("data", entry.getKey());
        statusElem.setAttribute("label", entry.getValue());

        statusListElem.addContent(statusElem);
      }

      infoStatusMotivo.addContent(statusListElem);

      Element motivosElem = new Element("motivos");

      for (Map.Entry<String, String> entry : motivos.entrySet()) {
        Element motivoElem = new Element("motivo");

        motivoElem.setAttribute("data", entry.getKey());
        motivoElem.setAttribute("label", entry.getValue());

        motivosElem.addContent(motivoElem);
      }

      infoStatusMotivo.addContent(motivosElem);
      rootElement.addContent(infoStatusMotivo);
    } finally {
      if (osFacade != null) {
        try {
          osFacade.remove();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Requires setSessionContext to have run first, since it calls setRollbackOnly on the stored
   * context before wrapping and rethrowing e.
   */
  private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
    context.setRollbackOnly();
    MGEModelException.throwMe(e);
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    context = ctx;
  }

  /**
   * Each resource is opened and released within a single call, so the container callbacks have
   * nothing to release.
   */
  public void ejbActivate() throws EJBException, RemoteException {}

  public void ejbPassivate() throws EJBException, RemoteException {}

  public void ejbRemove() throws EJBException, RemoteException {}

}
