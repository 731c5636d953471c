/*
 * Container-facing subclass of TipoNegociacaoPreVendaSPBean in which every lifecycle callback
 * defers to the bean, whose activate, passivate and remove are empty and whose setSessionContext
 * stores the context.
 */
package br.com.meldaria.mgeserv.model.services;

public class TipoNegociacaoPreVendaSPSession extends TipoNegociacaoPreVendaSPBean implements javax.ejb.SessionBean {

	@Override
	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	@Override
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	/**
	 * Pairs with the home's no-argument create(), and no setup is needed because each service call
	 * opens its own JDBC session.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
