/*
 * Local EJB view with a single onSchedule entry point and no schedule getter.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.EJBLocalObject;

public interface ImportadorOsJobLocal extends EJBLocalObject {
  public void onSchedule() throws Exception;
}
