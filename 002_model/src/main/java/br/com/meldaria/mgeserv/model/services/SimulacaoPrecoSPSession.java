/*
 * Container-facing subclass of SimulacaoPrecoSPBean: ejbActivate, ejbPassivate, setSessionContext
 * and ejbRemove pass straight to the superclass, while unsetSessionContext and ejbCreate do
 * nothing.
 */
package br.com.meldaria.mgeserv.model.services;

public class SimulacaoPrecoSPSession extends SimulacaoPrecoSPBean implements javax.ejb.SessionBean {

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
	 * An EJB 2.x container needs a no-argument ejbCreate to pair with a home create(), and nothing
	 * is set up here.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
