/*
 * EJB home for the license administration session. COMP_NAME is the component-local lookup name,
 * JNDI_NAME the global one, and create hands out the remote interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AdministracaoTasksSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/AdministracaoTasksSP";

	public static final String JNDI_NAME = "mge/servico/ejb/session/AdministracaoTasksSP";

	public abstract AdministracaoTasksSP create() throws CreateException,
			RemoteException;
}
