/*
 * Remote EJB 2.x home for the GerenciaPreVenda session bean. It is looked up by the
 * component-local or the global JNDI name, and create returns the remote interface.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciaPreVendaHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/GerenciaPreVenda";
  public static final String JNDI_NAME = "mge/servico/ejb/session/GerenciaPreVenda";
  public GerenciaPreVenda create() throws CreateException, java.rmi.RemoteException;
}
