/*
 * Stateless session bean class that passes each container callback up to
 * ProdutividadeExecutanteSPBean. Only setSessionContext has an effect, storing the context
 * copiarData uses to mark rollback, since the parent's other callback bodies are empty.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Classe de Sessão do Stateless ProdutividadeExecutanteSPSession
 */
public class ProdutividadeExecutanteSPSession extends ProdutividadeExecutanteSPBean implements SessionBean {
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
	 * Nothing is set up here; copiarData opens its own session on each call.
	 */
	public void ejbCreate() throws CreateException {
	}

}
