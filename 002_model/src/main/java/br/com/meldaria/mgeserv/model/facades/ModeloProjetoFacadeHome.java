/*
 * Remote home for ModeloProjetoFacade. Unlike the no-argument homes in this package, create
 * requires an AuthenticationInfo, so a caller must authenticate before obtaining the facade.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ModeloProjetoFacadeHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ModeloProjetoFacade";
  public static final String JNDI_NAME = "mge/serv/ejb/session/ModeloProjetoFacadeBean";
  public ModeloProjetoFacade create(AuthenticationInfo auth) throws CreateException, java.rmi.RemoteException;
}
