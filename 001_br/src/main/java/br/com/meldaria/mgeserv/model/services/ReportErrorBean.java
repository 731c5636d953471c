/*
 * Turns an error report sent as XML into a new service order and attaches two screenshots to it.
 * incluirOS reads the "ocorrencia" element and formats its fields into one description text. It
 * takes the order's customer, contract, product, service, people and status codes from a
 * configuration looked up by the request's parametroId. It then authenticates as the configured
 * executing user through getAuthenticationInfo, creates the order through a remote service-order
 * session, and passes the returned order number to incluirAnexoOS once per image decoded by
 * getBytesFromImageBase64. The Jape session, the JDBC session and the remote session are all
 * opened inside incluirOS and released in its finally block.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.OrdemServicoUtil;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

@SuppressWarnings("serial")
public class ReportErrorBean extends BaseSPBean implements SessionBean {

  /**
   * Returns the new service order number as text. The request only describes what happened; every
   * code written to the header and item comes from the stored configuration, so parametroId
   * decides which customer, contract and people the order is opened for.
   */
  public String incluirOS(Element requestBody) throws Exception {

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    OrdemServicoSF osFacade = null;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      Element ocorrenciaElem = XMLUtils.getRequiredChild(requestBody, "ocorrencia");

      String parceiroLicensa = XMLUtils.getAttributeAsString(ocorrenciaElem, "parceiro", true);
      String nomeParceiroLicensa = XMLUtils.getAttributeAsString(ocorrenciaElem, "nomeParceiro", true);
      String resourceID = XMLUtils.getAttributeAsString(ocorrenciaElem, "resourceID");
      String telaOcorrencia = XMLUtils.getContentChildAsString(ocorrenciaElem, "telaOcorrencia");
      String menuOcorrencia = XMLUtils.getContentChildAsString(ocorrenciaElem, "localizacaoTela");
      String usuario = XMLUtils.getAttributeAsString(ocorrenciaElem, "usuario");
      String nomeUsuario = XMLUtils.getAttributeAsString(ocorrenciaElem, "nomeUsuario");
      String parameterId = XMLUtils.getAttributeAsString(ocorrenciaElem, "parametroId");
      String dataHoraEvento = XMLUtils.getAttributeAsString(ocorrenciaElem, "dataHoraOcorrencia");
      String versaoSistema = XMLUtils.getAttributeAsString(ocorrenciaElem, "versaoSistema");
      String problema = XMLUtils.getContentChildAsString(ocorrenciaElem, "problema");
      String descProblema = XMLUtils.getContentChildAsString(ocorrenciaElem, "descProblema");
      String imageBase64Tela = XMLUtils.getContentChildAsString(ocorrenciaElem, "imageBase64Tela");
      String imageBase64Workspace = XMLUtils.getContentChildAsString(ocorrenciaElem, "imageBase64Workspace");

      // The user's own description comes first, followed by a fixed block of labelled lines, so
      // the order text reads as free text and then the screen, user and version context.
      StringBuilder stbDescricaoProblema = new StringBuilder();

      stbDescricaoProblema.append(descProblema).append("\n\n");
      stbDescricaoProblema.append("============================INFORMAÇÕES DO SISTEMA=============================").append("\n");
      stbDescricaoProblema.append("PARCEIRO....................: ").append(parceiroLicensa).append("\n");
      stbDescricaoProblema.append("NOME DO PARCEIRO............: ").append(nomeParceiroLicensa).append("\n");
      stbDescricaoProblema.append("USUÁRIO NO SISTEMA..........: ").append(usuario).append("\n");
      stbDescricaoProblema.append("NOME DO USUÁRIO.............: ").append(nomeUsuario).append("\n");
      stbDescricaoProblema.append("TELA DE OCORRÊNCIA..........: ").append(telaOcorrencia).append("\n");
      stbDescricaoProblema.append("LOCALIZAÇÃO DA TELA (MENU)..: ").append(menuOcorrencia).append("\n");
      stbDescricaoProblema.append("RESOURCE ID DA TELA.........: ").append(resourceID).append("\n");
      stbDescricaoProblema.append("VERSÃO DO SISTEMA...........: ").append(versaoSistema).append("\n");
      stbDescricaoProblema.append("DATA/HORA DO EVENTO.........: ").append(dataHoraEvento).append("\n");
      stbDescricaoProblema.append("MENSAGEM DE ERRO NA TELA....: ").append(problema);

      // All configuration attributes are read as numbers except classificacao, which is a
      // one-letter code mapped to an integer below.
      Element configuracaoElem = OrdemServicoUtil.getReportErrorConfigAsXML(dwfEntityFacade, parameterId);

      BigDecimal parceiro = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "parceiro");
      BigDecimal contato = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "contato");
      BigDecimal contrato = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "contrato");
      BigDecimal produto = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "produto");
      BigDecimal servico = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "servico");
      BigDecimal executante = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "executante");
      BigDecimal responsavel = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "responsavel");
      BigDecimal solicitante = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "solicitante");
      BigDecimal motivo = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "motivo");
      BigDecimal status = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "status");
      BigDecimal statusSubOS = XMLUtils.getAttributeAsBigDecimal(configuracaoElem, "statusSubOS");
      String classificacao = XMLUtils.getAttributeAsString(configuracaoElem, "classificacao");

      // One timestamp serves as the call time, the header's planned date and the item's planned
      // date, so all three match.
      Timestamp now = new Timestamp(System.currentTimeMillis());

      CabecalhoVO cabVO = new CabecalhoVO();
      cabVO.codatend.setData(executante);
      cabVO.codusuresp.setData(responsavel);
      cabVO.codususolicitante.setData(solicitante);
      cabVO.codcontato.setData(contato);
      cabVO.dhchamada.setData(now);
      cabVO.dtprevista.setData(now);
      // The number, closing and SLA values are left empty on the header sent in; the number is
      // read back from the session after inclusion.
      cabVO.numos.setData(null);
      cabVO.dtfechamento.setData(null);
      cabVO.dhFechamentoSLA.setData(null);
      cabVO.temposla.setData(null);
      cabVO.possuiSla.setData("N");
      cabVO.numcontrato.setData(contrato);
      cabVO.codparc.setData(parceiro);
      cabVO.situacao.setData("P"); // Pendente.
      // Atualiza a descrição da OS com todos os dados relevantes ao erro.
      cabVO.descricao.setData(stbDescricaoProblema.toString());
      cabVO.codCos.setData(status); // Status do serviço.
      cabVO.codusufech.setData(null);
      cabVO.nomemodelo.setData(null);

      ItemVO itemVO = new ItemVO();

      itemVO.codserv.setData(servico);
      itemVO.codprod.setData(produto);
      itemVO.codusu.setData(executante);
      itemVO.dhprevista.setData(now);
      itemVO.inicexec.setData(null);
      itemVO.hrinicial.setData(null);
      itemVO.hrfinal.setData(null);
      itemVO.intervalo.setData(null);
      itemVO.codSit.setData(statusSubOS); // Status da sub OS.
      itemVO.codocoros.setData(motivo);

      // Worked mapping: classificacao "C" gives 0, "N" gives 1, and any other value, including a
      // missing attribute, falls through to 2.
      int codClassificacao;
      if ("C".equals(classificacao)) {
        codClassificacao = 0;
      } else if ("N".equals(classificacao)) {
        codClassificacao = 1;
      } else {
        codClassificacao = 2;
      }

      itemVO.tipConformidade = codClassificacao; // 0 = CONFORMIDADE, 1 = NAO
                                                 // CONFORMIDADE, 2 =
                                                 // OBSERVACAO
      itemVO.tempgasto.setData(null);
      itemVO.dhentrada.setData(null);
      itemVO.codUsuRem.setData(null);
      itemVO.numos.setData(null);
      itemVO.numitem.setData(null);
      itemVO.termexec.setData(null);
      itemVO.prioridade.setData(null);

      // A OS é gerada autenticada como o executante configurado.
      AuthenticationInfo authenticationInfo = getAuthenticationInfo(dwfEntityFacade, executante);

      OrdemServicoSFHome osHome = (OrdemServicoSFHome) ServiceLocator.getHome("ejb/OrdemServicoSFRemote", OrdemServicoSFHome.class);

      osFacade = osHome.create(authenticationInfo);

      osFacade.incluirOrdemDeServico(cabVO, itemVO);

      // The session that included the order is asked for its current header, since the header sent
      // in carried no number.
      CabecalhoVO newOSvo = osFacade.getCabecalhoCorrente();

      BigDecimal numOS = newOSvo.numos.getData();

      // Attachments are created only after the order exists, because each is keyed by numOS; both
      // are recorded under the configured requesting user, not the reporting user.
      byte[] imagemTela = getBytesFromImageBase64(imageBase64Tela);

      incluirAnexoOS(dwfEntityFacade, "tela", "tela.jpg", solicitante, numOS, imagemTela);

      byte[] imagemWorkspace = getBytesFromImageBase64(imageBase64Workspace);

      incluirAnexoOS(dwfEntityFacade, "workspace", "workspace.png", solicitante, numOS, imagemWorkspace);

      // Removing the session and clearing the reference on the success path keeps the finally
      // block from removing it a second time.
      osFacade.remove();
      osFacade = null;

      return numOS.toString();
    } finally {
      // A live reference here means something failed before the success-path remove.
      if (osFacade != null) {
        try {
          osFacade.remove();
        } catch (Exception e) {
          // Mantém a exceção original.
        }
      }
      // The JDBC session is closed before the Jape session, the reverse of the order in which they
      // were opened.
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

  }

  /**
   * Builds login data for the user whose primary key is executante, reading name, code and group
   * from the Usuario entity. The session id is the hash of the string "millis:CODUSU:bean hash",
   * for example "T:7:H" for user 7, so it depends on the call time and the bean instance. A
   * FinderException, meaning no such user, becomes a plain Exception with a user-facing message.
   */
  private AuthenticationInfo getAuthenticationInfo(EntityFacade dwfEntityFacade, BigDecimal executante) throws Exception {
    try {
      DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { executante });

      StringBuffer authID = new StringBuffer();
      authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.asBigDecimal("CODUSU")).append(':').append(hashCode());

      return new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), usuarioVO.asBigDecimal("CODUSU"), usuarioVO.asBigDecimal("CODGRUPO"),
          new Integer(authID.toString().hashCode()));

    } catch (FinderException e) {
      throw new Exception("Usuário executante inválido.");
    }
  }

  /**
   * Accepts either bare Base64 or a data URL and returns the decoded bytes. Splitting on commas
   * and taking the second part turns "data:image/png;base64,AAAA" into "AAAA"; with no comma the
   * whole string is decoded. Only the text between the first and second comma is kept.
   */
  private byte[] getBytesFromImageBase64(String imageBase64) throws Exception {
    String[] parts = imageBase64.split(",");
    String imageString = null;

    if (parts.length > 1) {
      imageString = parts[1];
    } else {
      imageString = parts[0];
    }

    return Base64Impl.decode(imageString);
  }

  /**
   * Stores one Anexo row linked to the order through CODATA, with the raw bytes as its content and
   * the current time as its change date. descricao and arquivo label it, for example "tela" and
   * "tela.jpg".
   */
  private void incluirAnexoOS(EntityFacade dwfEntityFacade, final String descricao, final String arquivo, final BigDecimal usuario,
      final BigDecimal numOS, final byte[] image) throws Exception {
    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");

    vo.setProperty("CODATA", numOS);
    vo.setProperty("DESCRICAO", descricao);
    vo.setProperty("ARQUIVO", arquivo);
    vo.setProperty("CODUSU", usuario);
    vo.setProperty("TIPOCONTEUDO", "O");// 'Objeto'
    vo.setProperty("CONTEUDO", image);
    vo.setProperty("DTALTER", TimeUtils.getNow());
    vo.setProperty("TIPO", "W");// Anexo de workflow.

    dwfEntityFacade.createEntity("Anexo", (EntityVO) vo);
  }

}
