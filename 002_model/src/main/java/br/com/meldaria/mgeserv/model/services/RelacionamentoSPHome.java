/*
 * EJB home for the relationship-period service: COMP_NAME is the component-environment lookup
 * name, JNDI_NAME the global one, and create returns the remote interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelacionamentoSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/RelacionamentoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/RelacionamentoSP";
	
	public RelacionamentoSP create() throws CreateException, RemoteException;
}
