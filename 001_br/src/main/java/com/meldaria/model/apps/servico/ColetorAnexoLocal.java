/*
 * Local EJB view with the collector's schedule-config read and its scheduled run.
 */
package com.meldaria.model.apps.servico;

import javax.ejb.EJBLocalObject;

public interface ColetorAnexoLocal extends EJBLocalObject {
    public String getScheduleConfig() throws Exception;
    public void onSchedule() throws Exception;
}
