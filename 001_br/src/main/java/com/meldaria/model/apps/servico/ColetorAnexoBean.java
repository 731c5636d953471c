/*
 * Session bean that deletes expired attachments. getScheduleConfig returns the configured schedule
 * parameter, and onSchedule performs the run. Each method opens a JapeSession and closes it in
 * finally, so the session is released even on error. onSchedule looks up the attachment home and
 * finds type W or J records whose expiry is before today. It removes each one, and on any
 * exception marks the container transaction for rollback before rethrowing.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.jape.core.JapeSession;

import com.meldaria.model.entities.bmp.AnexoLocal;
import com.meldaria.model.entities.bmp.AnexoLocalHome;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class ColetorAnexoBean implements SessionBean {
	/**
	 * Kept from the container so onSchedule can mark the transaction for rollback.
	 */
	private SessionContext ctx;
	
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

	public String getScheduleConfig() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return (String)ParameterAdapter.getParameter("os.agendamento.coleta.anexo");
		} finally {
			JapeSession.close(hnd);
		}
    }

    /**
     * Remove os anexos do tipo W ou J cuja data de expiracao ja passou.
     */
    public void onSchedule() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			System.out.println("Coletor de anexos executado em " + df.format(new Date()));
			
			AnexoLocalHome lh = (AnexoLocalHome)ServiceLocator.getHome("ejb/AnexoLocal", AnexoLocalHome.class);
			// Today's date is the cutoff, and records with a null expiry are excluded explicitly.
			Collection c = lh.findGeneric("(TSIATA.TIPO = 'W' OR TSIATA.TIPO = 'J') AND TSIATA.DTEXPIRA IS NOT NULL AND TSIATA.DTEXPIRA < ?", 
		            new Object[] {new Timestamp(TimeUtils.getToday())});
			Iterator ite = c.iterator();
			while(ite.hasNext()) {
				AnexoLocal anexo = (AnexoLocal)ite.next();
				anexo.remove();
			}
			// Logs how many records the query returned.
			System.out.println("Total de anexos coletados: " + c.size());
		} catch (Exception e) {
            // Marking rollback before rethrowing lets the container undo removals already made in
            // this run.
            ctx.setRollbackOnly();
			throw e;
		} finally {
        	JapeSession.close(hnd);
        }
	}

}
