/*
 * Home interface used to obtain ContratoSP remote objects; JNDI_NAME is the global lookup name and
 * COMP_NAME the component-environment reference.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContratoSPHome  extends EJBHome{
	public static final String JNDI_NAME="mge/servico/ejb/session/ContratoSP";

	public ContratoSP create() throws CreateException, RemoteException;
 
	public static final String COMP_NAME="java:comp/env/ejb/ContratoSP";
}
