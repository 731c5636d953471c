// Stand-in for the ERP platform's base class of service-provider session beans.
package br.com.meldaria.modelcore.util;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean plumbing for service beans: keeps the session context the container gives and
 * answers the lifecycle callbacks with nothing to do.
 */
public class BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
