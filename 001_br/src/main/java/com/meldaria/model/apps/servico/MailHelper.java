/*
 * Sends an e-mail about one service order: a header (CabecalhoVO) and one of its items (ItemVO).
 * enviaOrdemDeServico first validates its input, then reads the
 * "serv.utilizar.bi.movel.envio.os.email" flag to pick one of two send paths. With the flag on, it
 * builds a RawMessage and hands it to EMailSender with the global e-mail configuration. With the
 * flag off, it opens a JavaMail Session from the user's SMTP settings or the general SMTP
 * parameter, and buildMessageBody fills the message. Both paths use the template file "email.txt"
 * from the "os.diretorio.modelos" folder when it exists, filling its ${...} placeholders through
 * resolveVariables; otherwise they use a fixed plain-text layout.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.modelcore.senders.ConfigEmailUtil;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.model.entities.bmp.ParceiroLocal;
import com.meldaria.model.entities.bmp.ParceiroLocalHome;
import com.meldaria.model.entities.pk.ParceiroPK;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.ParceiroVO;
import com.meldaria.model.entities.vo.UsuarioVO;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorEmail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Holds no fields; every method is static and creates its own date formatters on each call, so
 * calls share no mutable state.
 */
public class MailHelper {

    // Nro conformidade
    // 0 - Conformidade
    // 1 - Não Conformidade
    // 2 - Serviço Complementar

    /**
     * Dispara e-mail comunicado sobre a Ordem de Serviço
     * 
     * @param cabVO
     * @param itemVO
     * @throws AppException
     *             Qualquer problema/exceção re-lança "AppException".
     */
    public static void enviaOrdemDeServico(CabecalhoVO cabVO, ItemVO itemVO, UsuarioVO usuarioVO, String destinatario, String usuario, String senha) throws AppException {
        // The outer catch wraps every failure in AppException, including the AppExceptions thrown
        // inside, so callers see one exception type.
        try {
            String smtpHost = null;
            BigDecimal smtpPort = null;
            String smtpUser = null;
            String smtpPsw = null;

            //
            // Recupera do usuário o TIPO (Aut/Não Aut); com "null" usa autenticação,
            // ou seja o padrão é autenticado L-Logado
            String tipoSmtp = usuarioVO.tipoSmtp.getData();
            // A null SMTP type counts as authenticated; only "L" or null selects the authenticated
            // branch, and any other value goes to the unauthenticated one.
            boolean needAuth = tipoSmtp == null || tipoSmtp.equals("L");

            Authenticator auth = null;
            Properties sessionProperties = new Properties();
            Session session = null;

            // usuarioVO was already dereferenced above, so a null usuarioVO fails before this
            // check does.
            if (cabVO == null || itemVO == null) {
                throw new AppException("Ordem de Serviço deve estar carregada.");
            } else if (destinatario == null || destinatario.length() < 3 || destinatario.indexOf('@') <= 0) {
                throw new AppException("'" + destinatario + "' não parece ser um endereço de e-mail válido.");
            } else {

                // The parameter is cast straight to Boolean and unboxed, so it must be present and
                // Boolean-typed, or the cast or unboxing throws and is wrapped below.
                boolean utilizarBIMovel = ((Boolean) (MGECoreParameter.getParameter("serv.utilizar.bi.movel.envio.os.email"))).booleanValue();

                if (utilizarBIMovel) {

                    String modelFolder = StringUtils.getEmptyAsNull((String) ParameterAdapter.getParameter("os.diretorio.modelos"));

                    File mailModelFile = null;
                    RawMessage message = null;

                    // The assignment inside the condition makes mailModelFile non-null only when a
                    // folder is configured. The file must also exist, or the default layout is
                    // used.
                    if (modelFolder != null && (mailModelFile = new File(modelFolder, "email.txt")).exists()) {
                        message = buildPersonalizedMessage(cabVO, itemVO, mailModelFile);
                    } else {
                        message = buildDefaultMessage(cabVO, itemVO);
                    }

                    ConfigEmailUtil.ConfigEMail cfgEMail = ConfigEmailUtil.getConfigEMail();

                    // Sender, server, credentials and connection type all come from
                    // ConfigEmailUtil, not from usuarioVO, so the user's own SMTP fields and the
                    // usuario/senha arguments play no part in this path.
                    EMailSender.MailParam mailParam = new EMailSender.MailParam(cfgEMail.getRemetente(), destinatario, cfgEMail.getServSMTP(), cfgEMail.getUsuEMail(), cfgEMail.getSenhaEMail(), message.getBody(), message.getSubject(), cfgEMail.getTypeConnection(), message.getMimeType());

                    EMailSender.sendMail(mailParam);

                }

                else {

                    //
                    // Se precisar de autenticação pega servidor, usuário e senha do cadastro do usuário
                    //
                    if (needAuth) {
                        // Any of these four may be empty; the fallbacks below fill the user and
                        // host, while the port is only defaulted when the session properties are
                        // set.
                        smtpHost = usuarioVO.servidorSmtp.getData();
                        smtpUser = usuarioVO.usuarioSmtp.getData();
                        smtpPsw = usuarioVO.senhaSmtp.getData();
                        smtpPort = usuarioVO.portaSmtp.getData();

                        //
                        // Se não tem usuário SMTP usa o usuário e a senha informados
                        //
                        if (StringUtils.getEmptyAsNull(smtpUser) == null) {
                            // Both sources of smtpPsw are later passed through decryptSmtpPassword
                            // in SMTPAuthenticator, so the typed password is first put through
                            // cryptSmtpPassword.
                            smtpUser = usuario;
                            smtpPsw = PasswordFormat.cryptSmtpPassword(senha);
                        }

                        //
                        // Se o servidor do cadastro de usuário estiver em branco busca no
                        // parâmetro "Servidor SMTP Geral"
                        //
                        if (StringUtils.getEmptyAsNull(smtpHost) == null) {
                            // The general server parameter is used only when the user record has
                            // no host, so a user-level host always takes precedence.
                            smtpHost = (String) ParameterAdapter.getParameter("servidor.smtp.geral");
                        }

                        //
                        // Envio autenticado exige servidor, usuário e senha
                        //
                        if ((StringUtils.getEmptyAsNull(smtpHost) == null || StringUtils.getEmptyAsNull(smtpUser) == null || StringUtils.getEmptyAsNull(smtpPsw) == null)) {
                            // Reached when host, user or password is still empty after the
                            // fallbacks above.
                            throw new AppException(
                                    "Envio de e-mail exige autenticação de usuário, verifique configuração de usuário.");
                        } else {
                            // Turning on mail.smtp.auth is what makes JavaMail ask the
                            // authenticator for credentials when it connects.
                            sessionProperties.put("mail.smtp.auth", "true");
                            auth = new SMTPAuthenticator(smtpUser, smtpPsw);
                        }

                        //
                        // Sem autenticação o servidor vem dos parâmetros.
                    } else {
                        // In the unauthenticated branch smtpPort stays null, so the port below
                        // always defaults here.
                        smtpHost = (String) ParameterAdapter.getParameter("servidor.smtp.geral");

                        if (smtpHost == null || smtpHost.trim().length() == 0) {
                            throw new AppException(
                                    "Para envio de e-mail não autenticado o parametro 'servidor.smtp.geral' deve ser informado (Veja documentação).");
                        }
                    }

                    sessionProperties.put("mail.smtp.host", smtpHost);
                    // Port precedence: the user's portaSmtp when authenticated and set, otherwise
                    // "587". For example, an unauthenticated user always connects on 587.
                    sessionProperties.put("mail.smtp.port", smtpPort != null ? smtpPort.toString() : "587");

                    // auth is non-null exactly when needAuth is true, so the authenticator is
                    // passed only in that case.
                    if (needAuth)
                        session = Session.getInstance(sessionProperties, auth);
                    else
                        session = Session.getInstance(sessionProperties);

                    // The sender is the logged-in user's own e-mail in this path, checked for
                    // emptiness and then format before any message is built.
                    String fromAddress = usuarioVO.email.getData();

                    if (StringUtils.isEmpty(fromAddress)) {
                        throw new AppException("Usuário logado não tem e-mail cadastrado no cadastro de usuários.");
                    } else if (!ValidadorEmail.isValid(fromAddress)) {
                        throw new AppException("Usuário logado não tem um E-Mail válido no cadastro de usuários.");
                    }

                    InternetAddress addressFrom = null;
                    InternetAddress addressTo = null;

                    addressFrom = new InternetAddress(fromAddress);
                    addressTo = new InternetAddress(destinatario);

                    Message msg = new MimeMessage(session);

                    msg.setFrom(addressFrom);
                    msg.setRecipient(Message.RecipientType.TO, addressTo);
                    // The subject and content are set by buildMessageBody, which makes its own
                    // choice between template and default layout.
                    buildMessageBody(msg, cabVO, itemVO);

                    // Only authentication failures get a specific message here; other transport
                    // errors reach the outer catch and are wrapped as they are.
                    try {
                        Transport.send(msg);
                    } catch (AuthenticationFailedException e) {
                        throw new AppException(
                                "Houve uma falha na autenticação para envio do e-mail. <br><br>Verifique a configuração de usuário e senha para e-mail no Cad. de usuários ou na configuração global de SMTP.");
                    }
                }
            }
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /**
     * Maps tipConformidade to the labels listed in the class comment: 0, 1 and 2 give text, and
     * any other value throws. Inside resolveVariables that exception aborts the template and ends
     * up wrapped in AppException by the caller.
     */
    private static String getDescClassificacao(ItemVO itemVO) {
        switch (itemVO.tipConformidade) {
        case 0:
            return "Conformidade";

        case 1:
            return "Não conformidade";

        case 2:
            return "Serviços complementares";
        }

        throw new IllegalStateException("Classificação de item de OS deconhecido:" + itemVO.tipConformidade);
    }

    /**
     * Chooses the negotiation label by precedence: contract, then FAP, then order. For example,
     * with no contract, nuFap 15 and numEtapa 2, the result is "15 - 2 (FAP)". The FAP branch
     * calls toString on numEtapa, so it must be set when nuFap is.
     */
    private static String getDescricaoNegociacao(CabecalhoVO cabVO) {
        if (cabVO.numcontrato.getData() != null) {
            return cabVO.numcontrato.getData().toString() + " (CONTRATO)";
        } else if (cabVO.nuFap.getData() != null) {
            return cabVO.nuFap.getData().toString() + " - " + cabVO.numEtapa.getData().toString() + " (FAP)";
        } else if (cabVO.nunota.getData() != null) {
            return cabVO.nunota.getData().toString() + " (PEDIDO)";
        }

        // Throwing here means a header with none of the three references cannot be rendered by a
        // template that reaches this call.
        throw new IllegalStateException(
                "Impossível resolver tipo de negociação.");
    }

    /**
     * Builds the fixed plain-text layout used when no template file is found. Any failure, such as
     * formatting a missing date, is rethrown as AppException.
     */
    private static RawMessage buildDefaultMessage(CabecalhoVO cabVO, ItemVO itemVO) throws AppException {
        StringBuffer buf = null;
        RawMessage message = null;

        try {
            // The subject embeds numos as concatenated, so a null numos shows as the text "null".
            String assunto = "Ordem de Serviço nro: " + cabVO.numos.getData();
            SimpleDateFormat dtChamadaForm = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat dtPrevistaForm = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            String descrição = cabVO.descricao.getData();
            String solucao = itemVO.solucao.getData();

            buf = new StringBuffer();

            buf.append("Número OS     : ");
            buf.append(cabVO.numos.getData());
            buf.append("\nNúm. sub-OS : ");
            buf.append(itemVO.numitem.getData());
            buf.append("\nParceiro    : ");
            buf.append(cabVO.nomeParc);
            buf.append("\nContato     : ");
            buf.append(cabVO.nomeContato);
            buf.append("\nDt.Chamada  : ");
            // dhchamada and dhprevista are formatted without a null check, so both must be set for
            // the default layout.
            buf.append(dtChamadaForm.format(cabVO.dhchamada.getData()));
            buf.append("\nServiço     : ");
            buf.append(itemVO.descServ);
            buf.append("\nDt.Prevista : ");
            buf.append(dtPrevistaForm.format(itemVO.dhprevista.getData()));
            buf.append("\n\n*****************\n");
            buf.append("Descrição :");
            buf.append("\n*****************\n");
            // An empty description is shown as "(vazio)", while an empty solution below is shown
            // as "vazio", without parentheses.
            buf.append((descrição == null || descrição.length() == 0) ? "(vazio)" : descrição);
            buf.append("\n\n*****************\n");
            buf.append("Solução :");
            buf.append("\n*****************\n");
            buf.append((solucao == null || solucao.length() == 0) ? "vazio" : solucao);

            // Round-trips the text through ISO-8859-1 bytes; any character outside that charset
            // comes back as '?'.
            String resultMsg = new String(buf.toString().getBytes("ISO-8859-1"), "ISO-8859-1");

            message = new RawMessage();

            message.setSubject(new String(assunto.getBytes("ISO-8859-1"), "ISO-8859-1"));
            message.setBody(resultMsg);
            message.setMimeType("text/plain");

        } catch (Exception e) {
            throw new AppException(e);
        }

        return message;
    }

    /**
     * Reads a template file and returns its filled-in subject, body and MIME type. Template errors
     * are thrown as plain Exception, and each caller wraps them.
     */
    private static RawMessage buildPersonalizedMessage(CabecalhoVO cabVO, ItemVO itemVO, File mailModelFile) throws Exception {
        FileInputStream fin = new FileInputStream(mailModelFile);
        // InputStreamReader is built without a charset, so the file is decoded with the platform
        // default encoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

        StringBuffer bodyBuf = new StringBuffer();

        String line = null;
        String contentType = null;
        String subject = null;

        int lineCount = 0;

        // Linha 1: mime-type, linha 2: assunto, demais: corpo
        try {
            while ((line = reader.readLine()) != null) {
                if (lineCount == 0) {
                    contentType = line.trim();
                } else if (lineCount == 1) {
                    subject = line.trim();
                } else {
                    // Every body line, including the last, gets a trailing newline, so the body
                    // always ends with '\n' when it has any lines.
                    bodyBuf.append(line);
                    bodyBuf.append('\n');
                }

                ++lineCount;
            }
        } finally {
            // Closing the reader also closes the wrapped FileInputStream, even when reading fails.
            reader.close();
        }

        // A file with fewer than two lines, or with a blank first or second line, is rejected here
        // before any placeholders are resolved.
        if (StringUtils.getEmptyAsNull(contentType) == null) {
            throw new Exception(
                    "A primeira linha do arquivo modelo de e-mail deve conter o tipo da mensagem (mime-type).");
        } else if (StringUtils.getEmptyAsNull(subject) == null) {
            throw new Exception("A segunda linha do arquivo modelo de e-mail deve conter o assunto da mensagem.");
        }

        StringBuffer subjectBuf = new StringBuffer(subject);

        // The subject is resolved separately, so placeholders work in both the subject and the
        // body. Each call repeats the partner lookup.
        resolveVariables(subjectBuf, cabVO, itemVO);
        resolveVariables(bodyBuf, cabVO, itemVO);

        RawMessage message = new RawMessage();

        message.setSubject(subjectBuf.toString());
        message.setBody(bodyBuf.toString());
        message.setMimeType(contentType);

        return message;
    }

    /**
     * Fills the subject and content of a JavaMail message for the SMTP path. Errors are rethrown
     * through AppException.throwMe.
     */
    private static void buildMessageBody(Message msg, CabecalhoVO cabVO, ItemVO itemVO) throws AppException {
        try {
            String modelFolder = StringUtils.getEmptyAsNull((String) ParameterAdapter.getParameter("os.diretorio.modelos"));

            File mailModelFile = null;

            // This repeats the template lookup of enviaOrdemDeServico, so both paths decide
            // independently from the same parameter.
            if (modelFolder != null && (mailModelFile = new File(modelFolder, "email.txt")).exists()) {
                RawMessage message = buildPersonalizedMessage(cabVO, itemVO, mailModelFile);
                BodyPart bodyPart = new MimeBodyPart();

                bodyPart.setContent(message.getBody(), message.getMimeType());

                BodyPart attachPart = new MimeBodyPart();
                String fileName = null;
                
                // The attachment name follows the MIME type by substring: "text/html;
                // charset=UTF-8" gives os.html, "application/pdf" gives os.pdf, and anything else
                // gives os.txt. "html" is checked first.
                if (message.getMimeType().indexOf("html") > -1) {
                    fileName = "os.html";
                } else if (message.getMimeType().indexOf("pdf") > -1) {
                    fileName = "os.pdf";
                } else {
                    fileName = "os.txt";
                }
                
                // The body is turned into bytes with the platform default charset, and the data
                // source reports the template's MIME type as the attachment's content type.
                attachPart.setDataHandler(new DataHandler(new AttachmentDataSource(message.getMimeType(), message.getBody().getBytes(), fileName)));
                attachPart.setFileName(fileName);
                
                // The multipart holds only attachPart, so the templated content reaches the
                // recipient as an attached file named above.
                Multipart multiPart = new MimeMultipart();
                
                multiPart.addBodyPart(attachPart);
                
                msg.setSubject(message.getSubject());
                msg.setContent(multiPart);
            } else {
                // Without a template the default text becomes the message content directly, with
                // no attachment.
                RawMessage message = buildDefaultMessage(cabVO, itemVO);

                msg.setSubject(message.getSubject());
                msg.setContent(message.getBody(), message.getMimeType());
            }
        } catch (Exception e) {
            AppException.throwMe(e);
        }
    }

    /**
     * Fills every ${name} placeholder in buf in place from the header, the item and the partner
     * record. Values guarded by a null check become "", while fields converted with toString or
     * formatted directly must be non-null: numos, codparc, codcontato, codusuresp, dhchamada,
     * dtprevista, codatend, codprod, codserv and codusu.
     */
    private static void resolveVariables(StringBuffer buf, CabecalhoVO cabVO, ItemVO itemVO) throws Exception {
        ParceiroLocalHome parceiroLH = (ParceiroLocalHome) ServiceLocator.getHome("ejb/ParceiroLocal", ParceiroLocalHome.class);

        // The partner is loaded through the EJB local home using codparc's int value, so codparc
        // must be set and the partner must exist.
        ParceiroLocal parceiro = parceiroLH.findByPrimaryKey((ParceiroPK.getInstance(cabVO.codparc.getData().intValue())));
        ParceiroVO parceiroVO = (ParceiroVO) parceiro.getValueObject();

        // The header's tempgasto is tested as a field and the item's through getData. Both default
        // to zero, so the time placeholders always get a value.
        BigDecimal tempoGastoCab = cabVO.tempgasto == null ? BigDecimalUtil.valueOf(0L) : cabVO.tempgasto;
        BigDecimal tempoGastoIte = itemVO.tempgasto.getData() == null ? BigDecimalUtil.valueOf(0L)
                : itemVO.tempgasto.getData();

        SimpleDateFormat dtFrm = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dtHrFrm = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        // Replacements run one after another over the same buffer.
        StringUtils.replaceString("${numos}", cabVO.numos.getData().toString(), buf, true);
        StringUtils.replaceString("${numoscliente}", cabVO.numOsCliente.getData() == null ? "" : cabVO.numOsCliente.getData().toString(), buf, true);
        StringUtils.replaceString("${codparceiro}", cabVO.codparc.getData().toString(), buf, true);
        StringUtils.replaceString("${nomeparceiro}", cabVO.nomeParc, buf, true);
        StringUtils.replaceString("${codcontato}", cabVO.codcontato.getData().toString(), buf, true);
        StringUtils.replaceString("${nomecontato}", cabVO.nomeContato, buf, true);
        StringUtils.replaceString("${negociacao}", getDescricaoNegociacao(cabVO), buf, true);
        StringUtils.replaceString("${codresponsavel}", cabVO.codusuresp.getData().toString(), buf, true);
        StringUtils.replaceString("${nomeresponsavel}", cabVO.nomeUsuResp, buf, true);
        StringUtils.replaceString("${datachamada}", dtFrm.format(cabVO.dhchamada.getData()), buf, true);
        StringUtils.replaceString("${dhlimite}", dtHrFrm.format(cabVO.dtprevista.getData()), buf, true);
        StringUtils.replaceString("${codatendente}", cabVO.codatend.getData().toString(), buf, true);
        StringUtils.replaceString("${nomeatendente}", cabVO.nomeAtend, buf, true);
        // tempprevisto is inserted as its raw toString, unlike the spent-time fields, which are
        // converted to a displayable time.
        StringUtils.replaceString("${tempoprevisto}",
                !(cabVO.tempprevisto.getData() == null) ? (cabVO.tempprevisto.getData().toString()) : "", buf, true);

        // Renders spent minutes twice. For 90 minutes the text is the displayable form of
        // minutes2Time(90), then " - 90 minuto(s)".
        StringUtils.replaceString("${tempogastoos}",
                TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGastoCab)) + " - " + tempoGastoCab
                        + " minuto(s)",
                buf, true);
        // Only "F" gives "Fechada"; any other situation, including null, gives "Aberta".
        StringUtils.replaceString("${situacao}",
                "F".equals(cabVO.situacao.getData()) ? "Fechada" : "Aberta", buf,
                true);

        StringUtils.replaceString("${dtfechamento}",
                cabVO.dtfechamento.getData() == null ? "" : dtFrm.format(cabVO.dtfechamento.getData()),
                buf, true);
        StringUtils.replaceString("${problema}", cabVO.descricao.getData() == null ? "" : cabVO.descricao.getData(),
                buf, true);
        StringUtils.replaceString("${serie}", cabVO.serie.getData() == null ? "" : cabVO.serie.getData(), buf, true);
        StringUtils.replaceString("${bairro}", cabVO.bairro.getData() == null ? "" : cabVO.bairro.getData(), buf, true);
        StringUtils.replaceString("${cidade}", cabVO.cidade.getData() == null ? "" : cabVO.cidade.getData(), buf, true);
        StringUtils.replaceString("${endereco}", cabVO.endereco.getData() == null ? "" : cabVO.endereco.getData(), buf,
                true);
        StringUtils.replaceString("${codbem}", cabVO.codBem.getData() == null ? "" : cabVO.codBem.getData(), buf, true);
        StringUtils.replaceString("${complemento}",
                cabVO.complemento.getData() == null ? "" : cabVO.complemento.getData(), buf, true);

        StringUtils.replaceString("${codproduto}", itemVO.codprod.getData().toString(), buf, true);
        StringUtils.replaceString("${descproduto}", itemVO.descProd.getData(),
                buf, true);
        StringUtils.replaceString("${codservico}", itemVO.codserv.getData().toString(), buf, true);
        StringUtils.replaceString("${descservico}", itemVO.descServ, buf, true);
        StringUtils.replaceString("${codexecutante}", itemVO.codusu.getData().toString(), buf, true);
        StringUtils.replaceString("${nomeexecutante}", itemVO.nomeUsu.getData(), buf, true);
        StringUtils.replaceString("${tempogastoitem}",
                TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGastoIte)) + " - " + tempoGastoIte
                        + " minuto(s)",
                buf, true);

        StringUtils.replaceString("${prioridade}",
                itemVO.prioridade.getData() == null ? "" : itemVO.prioridade.getData().toString(), buf, true);
        // Throws for an unknown classification even when the template does not use
        // ${classificacao}, because the label is computed before the replacement.
        StringUtils.replaceString("${classificacao}", getDescClassificacao(itemVO), buf, true);
        StringUtils.replaceString("${codprojeto}",
                itemVO.codproj.getData() == null ? "" : itemVO.codproj.getData().toString(), buf, true);
        StringUtils.replaceString("${descprojeto}", itemVO.descProj == null ? "" : itemVO.descProj, buf, true);
        StringUtils.replaceString("${dtexecucao}", itemVO.inicexec.getData() == null ? "" : dtFrm.format(itemVO.inicexec.getData()), buf, true);
        StringUtils.replaceString("${horainicial}", itemVO.hrinicial.getData() == null ? "" : TimeUtils.getDisplayableTime(itemVO.hrinicial.getData()), buf, true);
        StringUtils.replaceString("${horafinal}", itemVO.hrfinal.getData() == null ? "" : TimeUtils.getDisplayableTime(itemVO.hrfinal.getData()), buf, true);
        StringUtils.replaceString("${intervalo}", itemVO.intervalo.getData() == null ? "" : TimeUtils.getDisplayableTime(itemVO.intervalo.getData()), buf, true);
        // descOcoros, descProd and nomeUsu are passed to replaceString as they are, with no null
        // default.
        StringUtils.replaceString("${motivo}", itemVO.descOcoros.getData(), buf, true);

        StringUtils.replaceString("${dtprevista}", itemVO.dhprevista.getData() == null ? "" : dtHrFrm.format(itemVO.dhprevista.getData()), buf, true);
        StringUtils.replaceString("${solucao}", itemVO.solucao.getData() == null ? "" : itemVO.solucao.getData(), buf, true);
        // The ${...parceiro} and ${estado} values come from the partner record loaded above, not
        // from the header's own address fields.
        StringUtils.replaceString("${enderecoparceiro}", parceiroVO.nomeend.getData() == null ? "" : parceiroVO.nomeend.getData(), buf, true);
        StringUtils.replaceString("${numeroparceiro}", parceiroVO.numend.getData() == null ? "" : parceiroVO.numend.getData(), buf, true);
        StringUtils.replaceString("${cidadeparceiro}", parceiroVO.nomecid.getData() == null ? "" : parceiroVO.nomecid.getData(), buf, true);
        StringUtils.replaceString("${telefoneparceiro}", parceiroVO.telefone.getData() == null ? "" : parceiroVO.telefone.getData(), buf, true);
        StringUtils.replaceString("${estado}", parceiroVO.estado.getData() == null ? "" : parceiroVO.estado.getData(), buf, true);
        
    }

    /**
     * Supplies the SMTP credentials that JavaMail requests when mail.smtp.auth is on.
     */
    private static class SMTPAuthenticator extends Authenticator {
        private String passWord;
        private String userName;

        public SMTPAuthenticator(String userName, String passWord) {
            this.userName = userName;
            // The password is decrypted once at construction, so the instance holds the plain
            // value that getPasswordAuthentication returns.
            this.passWord = PasswordFormat.decryptSmtpPassword(passWord);
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, passWord);
        }
    }

    /**
     * Holds subject, body and MIME type between the two message builders and the two send paths.
     */
    private static class RawMessage {

        private String subject;
        private String body;
        private String mimeType;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }
    
    /**
     * Exposes an in-memory byte array to JavaMail's DataHandler as the attachment content.
     */
    private static class AttachmentDataSource implements DataSource {

        private String mimeType;
        private String name;
        private byte[] data;
        
        public AttachmentDataSource(String mimeType, byte[] data, String name) {
            this.data = data;
            this.mimeType = mimeType;
            this.name = name;
        };
        
        public String getContentType() {
            return mimeType;
        }

        /**
         * Each call returns a new stream positioned at the start, so the data can be read more
         * than once, for example when the message is written out.
         */
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(data);
        }

        public String getName() {
            return name;
        }

        public OutputStream getOutputStream() throws IOException {
            return new ByteArrayOutputStream(1024);
        }
        
    }

}
