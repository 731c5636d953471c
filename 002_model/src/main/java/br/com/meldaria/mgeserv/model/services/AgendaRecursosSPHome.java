package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * EJB home for the scheduling session. It exposes the local and global lookup names, and create
 * returns the AgendaRecursosSP remote interface.
 */
public abstract interface AgendaRecursosSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/AgendaRecursosSP";

	public static final String JNDI_NAME = "mge/servico/ejb/session/AgendaRecursosSP";

	public abstract AgendaRecursosSP create() throws CreateException,
			RemoteException;
}
