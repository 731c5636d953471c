/*
 * Home interface for the SLA recalculation bean; clients look it up by COMP_NAME or JNDI_NAME,
 * then call create.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RecalculoTempoSlaSPHome extends EJBHome {

	// Nome da referência ao bean
	public static final String COMP_NAME = "java:comp/env/ejb/RecalculoTempoSlaSP";
	// Nome JNDI do Bean
	public static final String JNDI_NAME = "mge/servico/ejb/session/RecalculoTempoSlaSP";

	/**
	 * Container factory method; failures surface as CreateException or RemoteException.
	 */
	public RecalculoTempoSlaSP create() throws CreateException, RemoteException;
}
