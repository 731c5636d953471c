/*
 * Reads multipart messages from a POP3 inbox, hands each attachment whose file name starts with
 * the configured prefix to a caller's FileMailProcessor, and sends HTML notification or error
 * emails over SMTP. The constructor reads the POP3 settings from system parameters and builds a
 * Pop3Service that keeps only multipart messages. It also picks the attachment prefix, subject and
 * intro text from the status-or-analysis type. A run calls verificaEmails (which connects and
 * fetches), then removeEmailProcessados to flag matched messages, closeInbox to expunge them and
 * pop3ServiceClose. messagesToRemove is the state that verificaEmails and removeEmailProcessados
 * share.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Classe auxiliar para os jobs que processam status ou resultados de analises recebidos por email
 */
public class Pop3JobHelpper {
  
  /**
   * Messages with at least one matching attachment, filled by verificaEmails and flagged deleted
   * by removeEmailProcessados; a message with two matching attachments is added twice.
   */
  private Collection messagesToRemove;
  private Pop3Service pop3Service; 
  private String assuntoEmail;
  private String enderecoServidorPop3;
  private String parteTextoEmail;
  private String passUserPop3;
  private String prefixoArquivo;
  /**
   * Field initializers run before the constructor body, so the POP3 user name is read before the
   * password and server parameters.
   */
  private String userPop3 = (String) MGECoreParameter.getParameter("os.nome.usuario.pop3");
  /**
   * Holds RESULTADO_STATUS or RESULTADO_ANALISE, since the constructor rejects any other value;
   * getListEmailsAdicionais maps it to "S" or "R".
   */
  private int statusOuAnalise;
  
  private static final String HTML_BR = "<br>";
  public static final String PREFIXO_ARQUIVO_STATUS = "brain_status";
  public static final String PREFIXO_ARQUIVO_RESULTADO = "brain_resultado";
  /**
   * Passed as the CC list of error emails, so sendMail adds no copy recipients to them.
   */
  private static final Collection EMPTY_COLLECTION = new ArrayList();
  
  public static final int RESULTADO_STATUS = 0;
  public static final int RESULTADO_ANALISE = 1;
  
  /**
   * Schedule string with all five fields set to the wildcard.
   */
  public static final String STRING_AGENDAMENTO = "* * * * *";

  public Pop3JobHelpper(int statusOuAnalise) throws Exception {
    this.passUserPop3 = (String) MGECoreParameter.getParameter("os.senha.usuario.pop3");
    this.enderecoServidorPop3 = (String) MGECoreParameter.getParameter("os.endereco.servidor.pop3");

    // The stored POP3 password is Base64-encoded and is decoded here, while an empty or missing
    // one becomes an empty password; Pop3Service throws IllegalArgumentException if the server
    // parameter is empty.
    this.pop3Service = new Pop3Service(userPop3, 
        StringUtils.getEmptyAsNull(passUserPop3) != null ? new String(Base64Impl.decode(passUserPop3)) : "", enderecoServidorPop3);
    // verificaEmails casts message content to Multipart, which holds because only multipart
    // messages pass this filter.
    this.pop3Service.addMessageFilter(new MultPartFilter());
    this.statusOuAnalise = statusOuAnalise;
    
    // Any type other than the two constants throws here, after the Pop3Service has already been
    // built.
    switch (statusOuAnalise) {
      case RESULTADO_STATUS:
        this.prefixoArquivo = PREFIXO_ARQUIVO_STATUS;
        this.assuntoEmail = "Notificação de status de recebimento de amostras";
        this.parteTextoEmail = "O sistema recebeu a notificação de recebimento das seguintes amostras:";
        break;
        
      case RESULTADO_ANALISE:
        this.prefixoArquivo = PREFIXO_ARQUIVO_RESULTADO;
        this.assuntoEmail = "Notificação de recebimento de resultado";
        this.parteTextoEmail = "O sistema recebeu o resultado de análises das seguintes amostras:";
        break;
        
      default:
        throw new IllegalArgumentException("O tipo deve ser Resultado de análise ou Status");
    }
    this.messagesToRemove = new ArrayList();
  }
  
  /**
   * Resolves a project code in two steps. First the abbreviation is read as a number and accepted
   * if a Projeto with that key is found; if either the conversion or the lookup throws, a query
   * matches the sample id and the project abbreviation, both case-insensitive, through the sample
   * and note tables. For example, "42" with project 42 present returns 42 without querying, while
   * "ABC" runs the query and returns the first row's CODPROJ. When no row matches,
   * IllegalStateException is thrown.
   */
  public static BigDecimal getCodigoProjeto(String idAmostra, String abreviacaoProjeto, JdbcWrapper jdbcWrapper, EntityFacade entityFacade) throws Exception {
    try {
      BigDecimal codProj = BigDecimalUtil.valueOf(abreviacaoProjeto);
      entityFacade.findEntityByPrimaryKey("Projeto", codProj); //Verifica se o código é mesmo de um projeto
      return codProj;
    }
    catch (Exception e) {}
    
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append("SELECT MAP.CODPROJ FROM TCSPRJ PRJ, TAPCAM CAM, TAPMAP MAP ");
    sqlBuf.append("WHERE UPPER(CAM.IDAMOSTRA) = UPPER(?) AND ");
    sqlBuf.append("CAM.NUAPONTA = MAP.NUAPONTA AND ");
    sqlBuf.append("PRJ.CODPROJ = MAP.CODPROJ AND ");
    sqlBuf.append("UPPER(PRJ.ABREVIATURA) = UPPER(?) ");
    
    NativeSql sql = new NativeSql(jdbcWrapper);
    ResultSet rset = null;
    try {
      sql.addParameter(idAmostra);
      sql.addParameter(abreviacaoProjeto);
      rset = sql.executeQuery(sqlBuf.toString());
      
      if (rset.next()) {
        return rset.getBigDecimal(1);
      }
    } finally {
      if (rset != null) {
        rset.close();
      }
      NativeSql.releaseResources(sql);
    }
    throw new IllegalStateException("Projeto não encontrado.");
  }
  
  /**
   * Parses the whole stream into a JDOM document with external entities and external DTD loading
   * turned off, then returns its root element; malformed XML surfaces as the builder's exception.
   */
  public static Element getElementRoot(InputStream input, String nameRoot) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    // Impede a resolucao de entidades e DTDs externos
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document document = builder.build(input);
    return document.getRootElement();
  }

  /**
   * Connects and then opens INBOX read-write; closeInbox later closes that folder.
   * Pop3Service.getMessages prints and absorbs its own errors, so a failed open returns an empty
   * collection.
   */
  public Collection getMessages() throws Exception {
    pop3Service.connect();
    return pop3Service.getMessages();
  }
  
  public void closeInbox() throws Exception {
    if (pop3Service != null) {
      // Closing with expunge set is the step that removes the messages flagged by
      // removeEmailProcessados.
      pop3Service.closeInbox(true);
    }
  }
  
  /**
   * Builds an HTML error report tagged with a generated id and emails it when an SMTP server and a
   * sender are configured. It then prints a wrapped stack trace carrying the same id, so the log
   * and the mail can be matched. Failures inside this method are printed and not thrown.
   */
  public void enviaEmailErro(Exception e) {
    try {
      String idError = UIDGenerator.getNextID();
      StringBuffer buf = new StringBuffer();
      buf.append("Erro ao processar arquivo de importação").append(HTML_BR);
      buf.append("ErroID: ").append(idError).append(HTML_BR);
      buf.append("Mensagem de erro: ").append(e.getMessage()).append(HTML_BR);
      
      Session session = createSessionSmtp();
      String emailDe = (String) MGECoreParameter.getParameter("os.tipo.endemail.smtp");

      // createSessionSmtp returns null when no SMTP server parameter is set, and in that case no
      // mail is sent.
      if (session != null && emailDe != null) {
        String emailPara = (String) MGECoreParameter.getParameter("os.endereco.email.erro.smtp");
        sendMail("Erro ao processar arquivo de importação",buf.toString(),session,new InternetAddress(emailDe),
                new InternetAddress(emailPara),EMPTY_COLLECTION);
      }
      Exception ne = new Exception("ErrorID: " + idError + " " + e.getMessage());
      ne.initCause(e);
      ne.printStackTrace();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * resultado maps a project code (BigDecimal) to a collection of sample id strings. The address
   * passed on is built as user@server from the POP3 parameters. Nothing is sent for an empty map,
   * and exceptions raised while sending do not reach the caller.
   */
  public void enviaEmailNotificacao(Map resultado) throws Exception {
    if (userPop3 != null && enderecoServidorPop3 != null && resultado.size() > 0) {
      try {
        Session session = createSessionSmtp();
        if (session != null) {
          InternetAddress addressTo = new InternetAddress(userPop3 + "@" + enderecoServidorPop3);
          criaTextoEnviaEmail(assuntoEmail, parteTextoEmail, resultado, session, addressTo);
        }
      } catch (Exception e) {
      }
    }
  }
  
  public void pop3ServiceClose() throws Exception {
    pop3Service.close();
  }
  
  /**
   * Only sets the DELETED flag; messages go away when closeInbox expunges, so this must run while
   * the same folder is still open.
   */
  public void removeEmailProcessados() throws MessagingException {
    Iterator iter = messagesToRemove.iterator();
    while (iter.hasNext()) {
      Message message = (Message) iter.next();
      message.setFlag(Flags.Flag.DELETED,true);
    }
  }
  
  /**
   * Chama o callback caso encontre um email que tenha um anexo iniciado com o prefixo configurado
   * @param processFileMail
   */
  public void verificaEmails(FileMailProcessor processFileMail) throws Exception {
    Collection messages = getMessages();
    Iterator iter = messages.iterator();
    while (iter.hasNext()) {
      Message message = (Message) iter.next();
      Multipart multipart = (Multipart) message.getContent();
      for (int i=0; i < multipart.getCount(); i++) {
        MimeBodyPart mimeBodyPart = (MimeBodyPart) multipart.getBodyPart(i);
        String nomeArquivo = StringUtils.getEmptyAsNull(mimeBodyPart.getFileName());
        // Falls back to the current time when the message has no received date, so the processor
        // always gets a timestamp.
        Date receivedData = message.getReceivedDate();
        if (receivedData == null) {
          receivedData = new Date();
        }
        
        // The match is made on the lowercased name against the lowercase prefixes. An attachment
        // named with the status prefix in capital letters followed by "_01.xml" therefore still
        // matches.
        if (nomeArquivo != null && nomeArquivo.toLowerCase().startsWith(prefixoArquivo)) {
          // The message is queued before process runs, so if the processor throws, the message is
          // already in the removal list.
          messagesToRemove.add(message);     
          processFileMail.process(nomeArquivo, mimeBodyPart.getInputStream(), new Timestamp(receivedData.getTime()));
        }
      }
    }
  }
  
  /**
   * Collects CC addresses from the user mail parameters. It keeps a user whose setting is "A" or
   * equals this helper's type, "S" for status and "R" for analysis. The provider callback loads
   * Usuario value objects for the user codes it receives. A malformed address makes
   * InternetAddress throw.
   */
  private Collection getListEmailsAdicionais() throws Exception {
    Collection emailList = ParameterUserMailParser.getEmailPorStatus(new ParameterUserMailParser.Provider() {
      public Collection getDados(Collection codigoUsuarios) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Usuario"," this.CODUSU inCollection[]", new Object[]{codigoUsuarios});
        return entityFacade.findByDynamicFinderAsVO(finder);
      }
    });
    
    Collection listaEmail = new ArrayList();
    String tipo = statusOuAnalise == RESULTADO_STATUS ? "S" : "R"; 
    Iterator iter = emailList.iterator();
    while (iter.hasNext()) {
      ParameterUserMailParser.EmailUsuario emailUsuario = (ParameterUserMailParser.EmailUsuario) iter.next();
      InternetAddress enderecoEmail = new InternetAddress(emailUsuario.getEmail());
      String resultadoOuStatus = emailUsuario.getResultadoOuStatus();
      if ("A".equals(resultadoOuStatus) || tipo.equals(resultadoOuStatus)) {
        listaEmail.add(enderecoEmail);
      }
    }
    return listaEmail;
  }
  
  /**
   * Builds an SMTP session from the system parameters, or returns null when no server is set. When
   * authentication is needed, both user and password are required, or IllegalStateException is
   * thrown. The stored password is Base64-decoded each time the authenticator is asked.
   */
  private Session createSessionSmtp() throws Exception {
    final String userSmtp;
    final String passUserSmtp;
    Session session;
    String enderecoServidorSmpt = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("servidor.smtp.geral"));
    if (enderecoServidorSmpt == null) {
      return null;
    }
    
    userSmtp = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.nome.usuario.smtp"));
    passUserSmtp = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.senha.usuario.smtp"));
    String tipoAutenticacao = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.tipo.auth.smtp"));
 
    Properties sessionProperties = new Properties();
    session = null;
    
    // For example, a null or "L" auth type gives an authenticated session, while any other value
    // such as "N" gives one without credentials.
    boolean needAuth = tipoAutenticacao == null || tipoAutenticacao.equals("L");
    if (enderecoServidorSmpt == null) {
      throw new IllegalStateException("Endereço do servidor de smtp não informado.");
    }
    
    sessionProperties.put("mail.smtp.host", enderecoServidorSmpt);
    if (needAuth) {
      if (userSmtp == null || passUserSmtp == null) {
        throw new IllegalStateException("Servidor requer autenticação, mas parâmetros de autenticação não foram informados.");
      }
      sessionProperties.put("mail.smtp.auth", "true");
      session = Session.getInstance(sessionProperties, new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userSmtp, new String(Base64Impl.decode(passUserSmtp)));
        } 
      });
    } else {
      session = Session.getInstance(sessionProperties);
    }
    return session;
  }
  
  /**
   * Groups the sample tables by the email of each project's responsible user, so each coordinator
   * gets one message covering all of their projects. Projects whose responsible user has no email
   * are skipped. Every message carries the same CC list from getListEmailsAdicionais, and emailDe
   * is the sender of each message.
   */
  private void criaTextoEnviaEmail(String assunto, String parteTexto,Map mapProjetos,Session session,InternetAddress emailDe) throws Exception {
    Collection emailsAdicionais = getListEmailsAdicionais();
    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    StringBuffer bufText = new StringBuffer();
    InternetAddress emailPara = null;
    Map projetosPorCoordenador = new HashMap();
    Iterator iter = mapProjetos.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      
      BigDecimal codProj = (BigDecimal) entry.getKey();
      DynamicVO voProjeto = (DynamicVO) entityFacade.findEntityByPrimaryKey("Projeto", codProj).getValueObject();
      BigDecimal codUsuResp = (BigDecimal) voProjeto.getProperty("CODUSURESP");
      DynamicVO voUsuario = (DynamicVO) entityFacade.findEntityByPrimaryKey("Usuario", codUsuResp).getValueObject();
      String destinatario = StringUtils.getEmptyAsNull((String) voUsuario.getProperty("EMAIL"));
      if (destinatario == null) {
        continue;
      }
      
      String abrevProjeto = (String) voProjeto.getProperty("ABREVIATURA");
      bufText.append("<br><br><b>").append(codProj).append(' ').append(abrevProjeto).append('\n').append("</b><br>");
      Collection amostras = (Collection) entry.getValue();
      bufText.append("<table border=\"1\" cellspacing=\"0\"><tr style=\"font-weight: bold\"><td>ID Amostra</td>");
      // Status notifications get Status and Observação header columns; analysis notifications get
      // only the ID Amostra column.
      if (statusOuAnalise == RESULTADO_STATUS) {
        bufText.append("<td>Status</td><td>Observação</td></tr>");
      } else {
        bufText.append("</tr>");
      }
      
      Iterator iterator = amostras.iterator();
      while (iterator.hasNext()) {
        String idAmostra = (String) iterator.next();
        bufText.append("<tr>").append(idAmostra).append('\n');
      }
      if (bufText.length() > 0) {
        bufText.append("</table>");
        StringBuffer bufEmail = (StringBuffer) projetosPorCoordenador.get(destinatario);
        if (bufEmail == null) {
          bufEmail = new StringBuffer();
          projetosPorCoordenador.put(destinatario, bufEmail);
        }
        
        bufEmail.append('\n').append(bufText);
        // Empties the shared buffer so the next project's section starts from nothing.
        bufText.delete(0, bufText.length());
      }
    }

    Iterator iter1 = projetosPorCoordenador.entrySet().iterator();
    while (iter1.hasNext()) {
      Map.Entry entry = (Map.Entry) iter1.next();
      String destinatario = (String) entry.getKey();
      StringBuffer bufEmail = (StringBuffer) entry.getValue();
      // Each insert goes at position 0, so the two inserts run in reverse: the body ends up as the
      // html head, then the intro text, then the project sections.
      bufEmail.insert(0, parteTexto).append('\n');
      bufEmail.insert(0, "<html><head><title>Notificação</title></head><body>");
      bufEmail.append("</body></html>");
      
      emailPara = new InternetAddress(destinatario);
      sendMail(assunto, bufEmail.toString(), session, emailDe, emailPara, emailsAdicionais);
    }    
  }
  
  /**
   * Sends an HTML message to one TO address and adds CC only when the list is non-empty.
   * Transport.send uses the host and authenticator held by the session.
   */
  private void sendMail(String assunto, String msgText, Session session, InternetAddress emailDe, InternetAddress emailPara, Collection emailsAsicionais) throws MessagingException {
    Message msg = new MimeMessage(session);
    
    msg.setFrom(emailDe);
    msg.setContent(msgText, "text/html");
    msg.setRecipient(Message.RecipientType.TO, emailPara);
    if (emailsAsicionais.size() > 0) {
      // Adiciona os emails adicionais em copia
      msg.setRecipients(Message.RecipientType.CC, (InternetAddress []) emailsAsicionais.toArray(new InternetAddress[0]));
    }
    
    msg.setSubject(assunto);
    Transport.send(msg);
  }
 
  private class MultPartFilter implements Pop3Service.MessageFilter {

    public boolean filter(Message m) {
      try {
        return m.isMimeType("multipart/*");
      }
      catch (MessagingException e) {
        e.printStackTrace();
      }
      return false;
    }
  }
  
  /**
   * Receives each matching attachment's file name, content stream and received time; exceptions it
   * throws propagate out of verificaEmails.
   */
  public interface FileMailProcessor {
    public void process(String nomeArquivo,InputStream inputStream,Timestamp dataHora) throws Exception;
  }
  
  /**
   * Verifica se o parâmetro de apontamento Brain está marcado; retorna false se não for informado ou não existir.
   */
  public static boolean isParametroApontamentoBrain() {
    // Returns false when the parameter is null or when the lookup or the Boolean cast throws.
    try {
      Boolean usaApontamentoBrain = (Boolean) MGECoreParameter.getParameter("os.usa.apontamento.brain");
      return usaApontamentoBrain != null && usaApontamentoBrain;
    }
    catch (Exception e) {
      return false;
    }
  }
  
}
