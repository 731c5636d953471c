/*
 * Local home for NotificacaoContratoJobLocal. create takes no arguments and, being local, declares
 * CreateException only, without RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface NotificacaoContratoJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/NotificacaoContratoJobLocal";
  public static final String JNDI_NAME = "NotificacaoContratoJobLocal";
  public NotificacaoContratoJobLocal create() throws CreateException;
}
