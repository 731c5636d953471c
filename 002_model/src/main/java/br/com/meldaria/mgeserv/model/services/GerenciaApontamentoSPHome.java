/*
 * Remote home interface for the appointment-management bean: create() returns the
 * GerenciaApontamentoSP remote interface, and the constants hold its lookup names.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GerenciaApontamentoSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/servico/ejb/session/GerenciaApontamentoSP";
	public static final String COMP_NAME = "java:comp/env/ejb/GerenciaApontamentoSP";

	public abstract GerenciaApontamentoSP create()
			throws CreateException, RemoteException;
}
