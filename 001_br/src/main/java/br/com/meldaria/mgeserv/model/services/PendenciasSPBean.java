/*
 * Serves XML service requests about service-order items: sound notification files, per-user
 * resource configuration, digital-signature status and details, and a zip download of signed
 * documents. Each public service method opens a JapeSession first, closes it in its finally block,
 * and rethrows failures through MGEModelException.throwMe. Requests come in through the
 * ServiceContext request body, and results are appended to its body element. The
 * container-supplied SessionContext is used only to mark rollback in getArquivosNotificacao.
 * ZipEntryInfo holds each document's bytes between the reading loop and the zip-writing loop.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.modelcore.assinaturadigital.SignatureStamp;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSFLocal;
import com.meldaria.model.apps.servico.OrdemServicoSFLocalHome;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean whose container lifecycle callbacks do nothing; it keeps no state between calls
 * apart from the session context.
 */
public class PendenciasSPBean implements SessionBean {

    /**
     * Assigned by the container in setSessionContext; read only to call setRollbackOnly when
     * getArquivosNotificacao fails.
     */
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Each child of "param" names an item by its NUMOS and NUMITEM attributes. If the item's
     * executor is the logged user, the NotificacaoSonora record is deleted and its ARQSOM file is
     * collected. If the executor is a queue the user can access, the file is collected but the
     * record is kept. The collected names are returned joined by semicolons in the attribute
     * arquivoNotificacao.
     */
    public void getArquivosNotificacao(ServiceContext ctx) throws MGEModelException {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        StringBuffer arquivosNotificacao = new StringBuffer();
        JapeSession.SessionHandle hnd = null;
        // Used as an ordered set: the keys drop repeated file names but keep first-seen order, and
        // the values are always null.
        Map arquivosSons = new LinkedHashMap();
        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            List<Element> chaves = param.getChildren();
            PersistentLocalEntity entity = null;
            for (int i = 0; i < chaves.size(); i++) {
                BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(chaves.get(i), "NUMOS");
                BigDecimal numItem = XMLUtils.getAttributeAsBigDecimal(chaves.get(i), "NUMITEM");
                try {
                    // A FinderException from either lookup skips only this key; the loop goes on
                    // with the next one.
                    entity = entityFacade.findEntityByPrimaryKey("NotificacaoSonora", new Object[]{numOS, numItem});
                    DynamicVO vo = (DynamicVO) entity.getValueObject();
                    String arquivo = (String) vo.getProperty("ARQSOM");
                    DynamicVO itemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});
                    int codExecutante = ((BigDecimal) itemVO.getProperty("CODUSU")).intValue();
                    // User codes are compared as int values, so executor and logged user match on
                    // numeric value.
                    int codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID().intValue();
                    if (codExecutante == codUsuLogado) {
                        // Only the executor's own request consumes the notification; queue members
                        // hear the sound without removing it.
                        entity.remove();
                        arquivosSons.put(arquivo, null);
                    } else if (RelacionamentoUsuarioUtils.ehUmaFila(codExecutante) && RelacionamentoUsuarioUtils.temAcessoEmFila(codExecutante, codUsuLogado)) {
                        arquivosSons.put(arquivo, null);
                    }
                } catch (FinderException ignored) {

                }
            }

            // Joins names with ';' and no trailing separator, e.g. keys a.wav and b.wav give
            // "a.wav;b.wav"; an empty map yields an empty string.
            Iterator iter = arquivosSons.keySet().iterator();
            while (iter.hasNext()) {
                String nomeArquivo = (String) iter.next();
                arquivosNotificacao.append(nomeArquivo);
                if (iter.hasNext()) {
                    arquivosNotificacao.append(';');
                }
            }
        } catch (Throwable e) {
            // Marks the transaction for rollback so that notification removals already done in the
            // loop are undone when a later step fails.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        // Runs after the session is closed and only when no exception was thrown, so a failed call
        // adds no attribute.
        XMLUtils.addAttributeElement(ctx.getBodyElement(), "arquivoNotificacao", arquivosNotificacao.toString());
    }

    /**
     * Looks up ConfiguracaoRecurso by (chave, "T", user) and parses its CONFIG text as XML. Each
     * child of "executantes" gets a label holding the name of the Usuario whose key is in its
     * value attribute. The root element is appended to the response. If the user has no record,
     * user 0's record is used; if neither exists, nothing is added.
     */
    public void getConfig(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element configXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            String chave = XMLUtils.getRequiredAttributeAsString(configXML, "chave");
            BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            try {
                DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                        new Object[]{chave, "T", userID});
                Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
                // Detaching the root frees the element from its parsed document so it can be added
                // to the response body.
                Element config = doc.detachRootElement();
                if (config != null) {
                    Element executantes = config.getChild("executantes");
                    if (executantes != null) {
                        Iterator ite = executantes.getChildren().iterator();
                        while (ite.hasNext()) {
                            Element executante = (Element) ite.next();
                            try {
                                // A user that is not found leaves that executante without a label
                                // and does not stop the loop.
                                DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", XMLUtils.getAttributeAsBigDecimal(executante, "value"));
                                executante.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
                            } catch (FinderException ignore) {
                            }
                        }
                    }
                }
                ctx.getBodyElement().addContent(config);
            } catch (FinderException e) {
                // No configuration for the logged user: fall back to the default one (user 0)
                userID = BigDecimal.ZERO;
                // This fallback repeats the enrichment of the first branch, so a change to one
                // branch has to be copied to the other.
                try {
                    DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                            new Object[]{chave, "T", userID});
                    Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
                    Element config = doc.detachRootElement();
                    if (config != null) {
                        Element executantes = config.getChild("executantes");
                        if (executantes != null) {
                            Iterator ite = executantes.getChildren().iterator();
                            while (ite.hasNext()) {
                                Element executante = (Element) ite.next();
                                try {
                                    DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", XMLUtils.getAttributeAsBigDecimal(executante, "value"));
                                    executante.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
                                } catch (FinderException ignore) {
                                }
                            }
                        }
                    }
                    ctx.getBodyElement().addContent(config);
                } catch (FinderException ignored) {
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Collects the distinct transaction IDs of signed documents with status "S" for the given
     * items and passes them to OrdemServicoSF.getStatusAssinatura. Nothing is written to the
     * response.
     */
    public void atualizarStatusAssinDig(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            List<Element> paramsList = paramsElem.getChildren("param");
            List<Long> transactionIdList = new ArrayList();
            Iterator<Element> ite = paramsList.iterator();
            while (ite.hasNext()) {
                Element paramElem = ite.next();
                // A missing NUMOS or NUMITEM attribute makes the BigDecimal constructor throw,
                // which fails the whole request.
                BigDecimal numOS = new BigDecimal(paramElem.getAttributeValue("NUMOS"));
                BigDecimal numItem = new BigDecimal(paramElem.getAttributeValue("NUMITEM"));
                try {
                    // Items without a signed-document record are skipped through the
                    // FinderException catch.
                    DynamicVO iteDocAssinado = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOSDocAssinados", new Object[]{numOS, numItem});
                    DocumentoAssinadoVO documentoAssinadoVO = (DocumentoAssinadoVO) iteDocAssinado.asDymamicVO("DocumentoAssinado").wrapInterface(DocumentoAssinadoVO.class);
                    // TRANSACTIONID is parsed as a long, so a non-numeric ID aborts the call; the
                    // contains check makes items sharing one transaction send that ID only once.
                    if ("S".equals(documentoAssinadoVO.getSTATUS()) && !transactionIdList.contains(Long.valueOf(Long.parseLong(documentoAssinadoVO.getTRANSACTIONID())))) {
                        transactionIdList.add(Long.parseLong(documentoAssinadoVO.getTRANSACTIONID()));
                    }
                } catch (FinderException ignored) {
                }
            }

            // The bean lookup and the status call are skipped when no item had status "S".
            if (transactionIdList.size() > 0) {
                OrdemServicoSFLocalHome localHome = (OrdemServicoSFLocalHome) ServiceLocator.getHome("ejb/OrdemServicoSFLocal", OrdemServicoSFLocalHome.class);
                // The local bean is created with the current authentication, so the status query
                // runs as the calling user.
                OrdemServicoSFLocal local = localHome.create(AuthenticationInfo.getCurrent());
                local.getStatusAssinatura(transactionIdList);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Gets the SignatureStamp for one item from OrdemServicoSF, passing the HTTP session, and
     * copies its sender, receiver, requester, request time, file key and response time into an
     * assinaturaModel element.
     */
    public void getDetalhesAssinatura(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal numOS = new BigDecimal(paramElem.getAttributeValue("NUMOS"));
            BigDecimal numItem = new BigDecimal(paramElem.getAttributeValue("NUMITEM"));
            OrdemServicoSFLocalHome localHome =
                    (OrdemServicoSFLocalHome) ServiceLocator.getHome("ejb/OrdemServicoSFLocal", OrdemServicoSFLocalHome.class);
            OrdemServicoSFLocal local = localHome.create(AuthenticationInfo.getCurrent());
            SignatureStamp singnatureStamp = local.getDetalhesAssinatura(ctx.getHttpRequest().getSession(), numOS, numItem);

            Element resultElem = new Element("assinaturaModel");
            resultElem.setAttribute("cgcCpfRemetente", singnatureStamp.getCgcSender());
            resultElem.setAttribute("nomeRemetente", singnatureStamp.getNameSender());
            resultElem.setAttribute("cgcCpfDestinatario", singnatureStamp.getCgcReciever());
            resultElem.setAttribute("nomeDestinatario", singnatureStamp.getNameReciever());
            resultElem.setAttribute("codUsuSolic", singnatureStamp.getReqUserCode());
            resultElem.setAttribute("nomeUsuSolic", singnatureStamp.getReqUserName());
            resultElem.setAttribute("dhSolic", singnatureStamp.getDhRequest());
            resultElem.setAttribute("chaveArquivo", singnatureStamp.getFileKey());
            resultElem.setAttribute("dhResp", singnatureStamp.getDhResp());

            ctx.getBodyElement().addContent(resultElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Reads each requested item's signed file from disk, packs all of them into an in-memory zip,
     * stores the zip as a SessionFile under a generated ID, and returns that ID in a file element.
     * A missing ItemOSDocAssinados here throws FinderException and fails the whole request.
     */
    public void realizaDownloadDocumentos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Collection<ZipEntryInfo> entryList = new ArrayList();
            Set<String> nomesUsados = new HashSet<String>();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(output);

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            List<Element> paramsList = paramsElem.getChildren("param");

            Iterator<Element> ite = paramsList.iterator();
            while (ite.hasNext()) {
                Element paramElem = ite.next();
                BigDecimal numOS = new BigDecimal(paramElem.getAttributeValue("NUMOS"));
                BigDecimal numItem = new BigDecimal(paramElem.getAttributeValue("NUMITEM"));
                DynamicVO iteDocAssinado = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOSDocAssinados", new Object[]{numOS, numItem});
                DocumentoAssinadoVO documentoAssinadoVO = (DocumentoAssinadoVO) iteDocAssinado.asDymamicVO("DocumentoAssinado").wrapInterface(DocumentoAssinadoVO.class);


                // The path is built by plain string concatenation, so the base directory value has
                // to end with a separator for the key to land inside it.
                File file = new File(DigitalSignatureManager.diretorioBaseAssinatura() + documentoAssinadoVO.getCHAVEARQUIVO());
                byte[] buffer = new byte[20000];
                ByteArrayOutputStream ous = null;
                InputStream ios = null;
                ous = new ByteArrayOutputStream();
                ios = new FileInputStream(file);
                int read = 0;
                // Copies the file in 20000-byte chunks until read returns -1, ending with the full
                // document in memory.
                while ((read = ios.read(buffer)) != -1) {
                    ous.write(buffer, 0, read);
                }

                ios.close();
                if (ous != null) {
                    ous.close();
                }

                byte[] pdfBytes = ous.toByteArray();
                String nomeArquivo = documentoAssinadoVO.getNOMEARQUIVO();
                // Set.add returns false for a name already used, so a number prefix is tried:
                // three documents named laudo.pdf become laudo.pdf, 1_laudo.pdf and 2_laudo.pdf.
                for (int n = 1; !nomesUsados.add(nomeArquivo); n++) {
                    nomeArquivo = n + "_" + documentoAssinadoVO.getNOMEARQUIVO();
                }
                ZipEntryInfo zipEntryInfo = new ZipEntryInfo(new ZipEntry(nomeArquivo), pdfBytes);
                entryList.add(zipEntryInfo);
            }

            // closeEntry runs as the loop's update step, so each entry is closed before the next
            // putNextEntry.
            for (Iterator entryIterator = entryList.iterator(); entryIterator.hasNext(); zipOut.closeEntry()) {
                ZipEntryInfo zipEntryInfo = (ZipEntryInfo) entryIterator.next();
                zipOut.putNextEntry(zipEntryInfo.zipEntry);
                zipOut.write(zipEntryInfo.content);
            }

            // Closing the zip stream writes the archive's central directory, so it has to run
            // before output.toByteArray or the archive is incomplete.
            zipOut.close();
            String fileName = UIDGenerator.getNextID();
            SessionFile sessionFile = SessionFile.createSessionFile(fileName, "application/zip", output.toByteArray());
            // The file is stored in the parent session returned by getSessaoPai, keyed by the
            // generated ID that the client receives.
            HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
            session.setAttribute(fileName, sessionFile);
            Element fileElement = new Element("file");
            XMLUtils.addAttributeElement(fileElement, "name", fileName);
            ctx.getBodyElement().addContent(fileElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Pairs a zip entry with its content so that every file is read before any writing to the zip
     * starts.
     */
    private static class ZipEntryInfo {
        ZipEntry zipEntry;
        byte[] content;

        public ZipEntryInfo(ZipEntry zipEntry, byte[] content) {
            this.zipEntry = zipEntry;
            this.content = content;
        }
    }
}
