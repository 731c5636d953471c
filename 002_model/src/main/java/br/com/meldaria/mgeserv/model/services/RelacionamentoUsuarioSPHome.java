/*
 * EJB home for the user-relationship tree service: COMP_NAME is the component-environment name,
 * JNDI_NAME the global name, and create returns the remote interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelacionamentoUsuarioSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/RelacionamentoUsuarioSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/RelacionamentoUsuarioSP";
	
	public RelacionamentoUsuarioSP create() throws CreateException, RemoteException;
}
