/*
 * Local EJB view: a schedule configuration string plus an onSchedule entry point.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.EJBLocalObject;

public interface SincronizadorAgendaJobLocal extends EJBLocalObject {
  public String getScheduleConfig() throws Exception;
  public void onSchedule() throws Exception;
}
