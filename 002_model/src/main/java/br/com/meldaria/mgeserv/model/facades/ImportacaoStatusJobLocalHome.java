/*
 * Local home for ImportacaoStatusJobLocal. create takes no arguments and, being local, throws only
 * CreateException, never RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportacaoStatusJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoStatusJobLocal";
  public static final String JNDI_NAME = "ImportacaoStatusJobLocal";
  public ImportacaoStatusJobLocal create() throws CreateException;
}
