/*
 * Local home for OcorrenciaContratoJobLocal. create takes no arguments and, being a local home,
 * declares CreateException but no RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface OcorrenciaContratoJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/OcorrenciaContratoJobLocal";
  public static final String JNDI_NAME = "OcorrenciaContratoJobLocal";
  public OcorrenciaContratoJobLocal create() throws CreateException;
}
