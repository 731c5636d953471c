package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * EJB Session Bean de implementação de sessão sem estado (Stateless Session Bean).
 * Utilizada para construção, execução e processamento de regras de negócio realizadas através deste sistema.
 *
 *
 */

public class ApontamentoSPSession extends ApontamentoSPBean implements SessionBean {

	/**
	 * Each lifecycle callback forwards to ApontamentoSPBean, so container events reach the bean's
	 * own handling.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * Left empty on purpose; the SessionBean contract does not call this method.
	 */
	public void unsetSessionContext() {

	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

}
