/*
 * Local EJB job view with a schedule string and an onSchedule entry point whose throws clause
 * lists MGEModelException beside Exception.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface NotificacaoOSExternaJobLocal extends EJBLocalObject {
  public String getScheduleConfig() throws Exception;
  public void onSchedule() throws Exception, MGEModelException;
}
