/*
 * EJB home for the license service: clients look it up under JNDI_NAME, or COMP_NAME from a
 * component environment, and call create to get a LicencaMeldariaSP reference.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface LicencaMeldariaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LicencaMeldariaSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/LicencaMeldariaSP";
	/**
	 * Returns the LicencaMeldariaSP interface for a new bean instance.
	 */
	public abstract LicencaMeldariaSP create() throws CreateException, RemoteException;
}
