/*
 * Remote home for ApontamentoFacade, giving its component-environment name and its global JNDI
 * name.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ApontamentoFacadeHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ApontamentoFacade";
  public static final String JNDI_NAME = "mge/serv/ejb/session/ApontamentoFacade";

  /**
   * Unlike the other homes here, create takes an AuthenticationInfo.
   */
  public abstract ApontamentoFacade create(AuthenticationInfo paramAuthenticationInfo)
    throws CreateException, RemoteException;
}
