package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * EJB Session Bean de implementação de sessão sem estado (Stateless Session Bean).
 * Utilizada para construção, execução e processamento de regras de negócio realizadas através deste sistema.
 * 
 *
 *
 */

public class AutorizacaoSubOSSPSession extends AutorizacaoSubOSSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {		
		super.ejbPassivate();
	}

	/**
	 * This must reach the bean, because the bean keeps this context to mark transactions
	 * rollback-only on failure.
	 */
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {

	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Empty create callback, as the container requires for stateless beans; there is nothing to
	 * set up per instance.
	 */
	public void ejbCreate() throws CreateException {

	}

}
