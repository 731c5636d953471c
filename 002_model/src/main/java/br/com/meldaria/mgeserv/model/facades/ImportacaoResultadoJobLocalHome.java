/*
 * Local home for ImportacaoResultadoJobLocal. Because it is local, create declares only
 * CreateException, and lookups use COMP_NAME or the bare JNDI_NAME.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportacaoResultadoJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoResultadoJobLocal";
  public static final String JNDI_NAME = "ImportacaoResultadoJobLocal";
  public ImportacaoResultadoJobLocal create() throws CreateException;
}
