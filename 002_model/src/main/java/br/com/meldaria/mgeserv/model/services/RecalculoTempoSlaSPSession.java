/*
 * Container-facing session class that inherits recalcular from RecalculoTempoSlaSPBean and
 * forwards each lifecycle callback to that base bean, so its behaviour stays in one place.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Sessão EJB do serviço de recalculo do tempo gasto de SLA da OS.
 *
 */
public class RecalculoTempoSlaSPSession extends RecalculoTempoSlaSPBean implements SessionBean {

	
	public RecalculoTempoSlaSPSession() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/**
	 * Passing ctx through lets the base bean keep it in its private context field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}
}
