/*
 * Local home for NotificacaoOSExternaJobLocal, looked up through COMP_NAME or the short JNDI_NAME.
 * create declares only CreateException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface NotificacaoOSExternaJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/NotificacaoOSExternaJobLocal";
  public static final String JNDI_NAME = "NotificacaoOSExternaJobLocal";
  public NotificacaoOSExternaJobLocal create() throws CreateException;
}
