/*
 * Container-facing bean class that inherits all operations from CalculoComissaoOsSPBean. Its
 * lifecycle callbacks only delegate to the base class, and ejbCreate and unsetSessionContext do
 * nothing. Delegating setSessionContext is required, because the base class keeps the context that
 * every operation uses to roll back on failure.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class CalculoComissaoOsSPSession
 * 
 */
public class CalculoComissaoOsSPSession extends CalculoComissaoOsSPBean
		implements SessionBean {

	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Without this call the inherited context would stay null and the rollback in every
		// operation's catch block would not receive it.
		super.setSessionContext(ctx);
	}

    public void unsetSessionContext() {}

    /**
     * @throws CreateException
	 */
	public void ejbCreate() throws CreateException {
	}

}
