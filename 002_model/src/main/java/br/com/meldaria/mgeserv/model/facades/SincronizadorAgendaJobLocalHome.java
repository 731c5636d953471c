/*
 * Local home for SincronizadorAgendaJobLocal, looked up through COMP_NAME or the short JNDI_NAME.
 * create declares only CreateException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface SincronizadorAgendaJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/SincronizadorAgendaJobLocal";
  public static final String JNDI_NAME = "SincronizadorAgendaJobLocal";
  public SincronizadorAgendaJobLocal create() throws CreateException;
}
