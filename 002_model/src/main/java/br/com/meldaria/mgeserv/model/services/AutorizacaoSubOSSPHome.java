/*
 * Remote home interface through which clients get AutorizacaoSubOSSP session instances; create()
 * is its only factory, and the constants give its lookup names.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home remoto para EJB Session Beans sem estado.
 * 
 *
 *
 */

public interface AutorizacaoSubOSSPHome extends EJBHome {

	public static final String COMP_NAME="java:comp/env/ejb/AutorizacaoSubOSSP";
	public static final String JNDI_NAME="mge/servico/ejb/session/AutorizacaoSubOSSP";

	public AutorizacaoSubOSSP create() throws CreateException, RemoteException;

}
