/*
 * Wraps a JavaMail POP3 store. The constructor prepares a session and store, connect logs in on
 * port 110, and getMessages opens INBOX read-write and returns the messages the optional filter
 * accepts. closeInbox and close release the folder and the store. The inbox field is shared by
 * getMessages, expunge and closeInbox, so getMessages must run before the other two can act on it.
 */
package br.com.meldaria.mgeserv.model.utils;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class Pop3Service{

  private Folder inbox;
  private MessageFilter messageFilter;
  private Session mailSession;
  private Store pop3;
  private String password;
  private String pop3Server;
  private String userName;
 
  public Pop3Service(String userName, String password, String pop3Server){
    if (StringUtils.getEmptyAsNull(pop3Server) == null) {
      throw new IllegalArgumentException("Servidor pop3 deve ser informado");
    }

    this.userName = userName;
    this.password = password;
    this.pop3Server = pop3Server;
    // Works on a copy of the JVM properties, so adding the STARTTLS default leaves System
    // properties unchanged.
    Properties system = (Properties) System.getProperties().clone();
    // Logs in over TLS (STARTTLS) when the server offers it, unless the JVM properties say otherwise.
    system.putIfAbsent("mail.pop3.starttls.enable", "true");
    try {
      mailSession = Session.getInstance(system);
      mailSession.setDebug(false);
      if (mailSession != null) {
        pop3 = mailSession.getStore("pop3");        
      }
    }
    catch (NoSuchProviderException e) {
      IllegalArgumentException ie = new IllegalArgumentException(e.getMessage());
      ie.initCause(e);
      throw ie;
    }
  }

  /**
   * Any error, including a call made before connect, is printed and leaves the returned list empty
   * or partly filled. Each call opens INBOX again and replaces the stored folder.
   */
  public Collection getMessages(){
    Collection messagesRet = new ArrayList();
    try {
      inbox = pop3.getFolder("INBOX");
      inbox.open(Folder.READ_WRITE);
      Message [] messages = inbox.getMessages();
      for (int i=0; i < messages.length; i++) {
        Message message = messages[i];
        if (messageFilter == null || messageFilter.filter(message)) {
          messagesRet.add(message);
        }
      }
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return messagesRet;
  }

  /**
   * Replaces any earlier filter; with null, getMessages accepts every message.
   */
  public void addMessageFilter(MessageFilter m) {
    this.messageFilter = m;
  }

  public void connect() throws Exception {
    // POP3 on port 110, switched to TLS before the login when the server offers STARTTLS.
    pop3.connect(pop3Server, 110, userName, password);
  }
  
  public void close() throws Exception {
    if (pop3 != null) {
      pop3.close();
    }
  }
  
  public void closeInbox(boolean expunge) throws Exception {
    if (inbox != null) {
      inbox.close(expunge);
    }
  }

  /**
   * Collects the messages flagged deleted, then closes with expunge and reopens read-write so the
   * folder stays usable. Returns null when no folder is open.
   */
  public Message [] expunge() throws Exception {
    if (inbox != null && inbox.isOpen()) {
      Message [] messages = inbox.getMessages();
      ArrayList deleted = new ArrayList();
      for (int i=0; i < messages.length; i++) {
        if (messages[i].isSet(Flags.Flag.DELETED)) {
          deleted.add(messages[i]);
        }
      }
      inbox.close(true);
      inbox.open(Folder.READ_WRITE);
      return (Message []) deleted.toArray(new Message[deleted.size()]);
    }
    return null;
  }
  
  public interface MessageFilter {
    public boolean filter(Message m);
  }

}
