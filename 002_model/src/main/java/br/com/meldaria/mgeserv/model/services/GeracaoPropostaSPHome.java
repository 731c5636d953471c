/*
 * Remote home interface for the proposal-generation session bean: create() returns its remote
 * interface, and both constants give the names under which the home is looked up.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GeracaoPropostaSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/servico/ejb/session/GeracaoPropostaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/GeracaoPropostaSP";

	public abstract GeracaoPropostaSP create()
			throws CreateException, RemoteException;
}
