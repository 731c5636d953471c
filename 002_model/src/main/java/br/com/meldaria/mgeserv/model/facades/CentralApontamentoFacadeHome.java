/*
 * Remote home for CentralApontamentoFacade with a no-argument create. Its JNDI_NAME uses the
 * mge/modelcore prefix, unlike the other facade homes here.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CentralApontamentoFacadeHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/CentralApontamentoFacade";
  public static final String JNDI_NAME = "mge/modelcore/ejb/session/CentralApontamentoFacade";

  public abstract CentralApontamentoFacade create()
    throws CreateException, RemoteException;
}
