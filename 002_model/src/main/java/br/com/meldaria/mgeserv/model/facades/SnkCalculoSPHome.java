/*
 * Remote home for SnkCalculoSP. create takes no arguments and throws CreateException or
 * RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SnkCalculoSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/SnkCalculoSP";
  public static final String JNDI_NAME = "mge/servico/ejb/session/SnkCalculoSP";
  public SnkCalculoSP create() throws CreateException, java.rmi.RemoteException;
}
