/*
 * Remote home for OrdemServicoAppFacade. create needs no credentials, in contrast to
 * OrdemServicoFacadeHome, and throws CreateException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemServicoAppFacadeHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/OrdemServicoAppFacade";
  public static final String JNDI_NAME = "mge/servico/ejb/session/OrdemServicoAppFacade";
  public OrdemServicoAppFacade create() throws CreateException, java.rmi.RemoteException;
}
