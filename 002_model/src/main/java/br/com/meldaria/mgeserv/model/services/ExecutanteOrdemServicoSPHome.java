/*
 * EJB home for ExecutanteOrdemServicoSP: it provides the component-environment and global JNDI
 * names and a no-argument create method that returns the remote interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ExecutanteOrdemServicoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ExecutanteOrdemServicoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/ExecutanteOrdemServicoSP";

	public abstract ExecutanteOrdemServicoSP create()
			throws CreateException, RemoteException;
}
