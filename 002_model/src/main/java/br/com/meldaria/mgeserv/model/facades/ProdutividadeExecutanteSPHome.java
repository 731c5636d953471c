/*
 * Remote home for ProdutividadeExecutanteSP, reachable through the component-local COMP_NAME or
 * the global JNDI_NAME. create takes no arguments.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProdutividadeExecutanteSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ProdutividadeExecutanteSP";
  public static final String JNDI_NAME = "mge/servico/ejb/session/ProdutividadeExecutanteSP";
  public ProdutividadeExecutanteSP create() throws CreateException, java.rmi.RemoteException;
}
