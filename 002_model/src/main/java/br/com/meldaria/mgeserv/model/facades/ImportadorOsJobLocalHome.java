/*
 * Local home for ImportadorOsJobLocal, found under COMP_NAME inside a component or JNDI_NAME
 * globally. create throws only CreateException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportadorOsJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ImportadorOsJobLocal";
  public static final String JNDI_NAME = "ImportadorOsJobLocal";
  public ImportadorOsJobLocal create() throws CreateException;
}
