/*
 * Home interface of the commission service, with its component and JNDI lookup names and a create
 * method that returns the CalculoComissaoOsSP component.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoComissaoOsSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/CalculoComissaoOsSP";
	public final static String JNDI_NAME = "mge/servico/ejb/session/CalculoComissaoOsSP";
	
	CalculoComissaoOsSP create() throws CreateException, RemoteException;
}
