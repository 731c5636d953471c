package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Container-facing subclass of ModeloProjetoSPBean. Each lifecycle callback forwards to the
 * superclass, except unsetSessionContext and ejbCreate, which do nothing here.
 */
public class ModeloProjetoSPSession extends ModeloProjetoSPBean implements SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * No-argument create, matching ModeloProjetoSPHome.create().
	 */
	public void ejbCreate() throws CreateException {
	}

}
