/*
 * Remote home for SubstituicaoVendedorSP, reachable by COMP_NAME or JNDI_NAME. create takes no
 * arguments and no credentials.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SubstituicaoVendedorSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/SubstituicaoVendedorSP";
  public static final String JNDI_NAME = "mge/servico/ejb/session/SubstituicaoVendedorSP";
  public SubstituicaoVendedorSP create() throws CreateException, java.rmi.RemoteException;
}
