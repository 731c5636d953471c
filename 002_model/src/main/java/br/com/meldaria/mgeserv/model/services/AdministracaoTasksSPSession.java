/*
 * Container-facing session class that adds ejbCreate and unsetSessionContext. Its other lifecycle
 * callbacks only forward to AdministracaoTasksSPBean.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The service methods are inherited unchanged, so behaviour changes belong in
 * AdministracaoTasksSPBean.
 */
public class AdministracaoTasksSPSession extends AdministracaoTasksSPBean implements SessionBean {
	public AdministracaoTasksSPSession() {
	}

	public void unsetSessionContext() {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		super.setSessionContext(sessionContext);
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
