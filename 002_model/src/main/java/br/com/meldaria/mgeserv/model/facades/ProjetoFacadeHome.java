/*
 * Remote home for ProjetoFacade. create requires an AuthenticationInfo and throws CreateException
 * or RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProjetoFacadeHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ProjetoFacade";
  public static final String JNDI_NAME = "mge/serv/ejb/session/ProjetoFacadeBean";
  public ProjetoFacade create(AuthenticationInfo auth) throws CreateException, java.rmi.RemoteException;
}
