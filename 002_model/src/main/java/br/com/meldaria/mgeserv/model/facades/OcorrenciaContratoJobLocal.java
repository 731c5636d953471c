/*
 * Local EJB view with a single onSchedule entry point that may throw any Exception.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.EJBLocalObject;

public interface OcorrenciaContratoJobLocal extends EJBLocalObject {
  public void onSchedule() throws Exception;
}
