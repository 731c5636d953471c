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
 */

public class CadastroBannerSPSession extends CadastroBannerSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	/**
	 * The context is not passed to CadastroBannerSPBean here.
	 */
	public void setSessionContext(final SessionContext ctx) {

	}

	public void unsetSessionContext() {

	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Empty create callback required by the container for stateless beans.
	 */
	public void ejbCreate() throws CreateException {

	}

}
