/*
 * Local EJB view whose two methods declare plain Exception and, being local, no RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.EJBLocalObject;

public abstract interface EnviadorEmailLicencaMeldariaJobLocal extends EJBLocalObject
{
  public abstract void onSchedule()
    throws Exception;

  public abstract String getScheduleConfig()
    throws Exception;
}
