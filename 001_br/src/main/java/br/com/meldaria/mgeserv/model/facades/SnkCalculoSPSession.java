/*
 * Subclasses SnkCalculoSPBean and forwards each overridden lifecycle callback to it. Only
 * setSessionContext does work there, storing the context that the parent uses to mark rollback;
 * unsetSessionContext does nothing.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SnkCalculoSPSession extends SnkCalculoSPBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

}
