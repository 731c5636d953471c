package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Stateless Session Bean Home interface
 * called from Client to get Remote access to bean.
 * 
 *
 */

public interface CadastroBannerSPHome extends EJBHome {

	/**
	 * COMP_NAME is the local environment reference; JNDI_NAME is the global name clients look up.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CadastroBannerSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/CadastroBannerSP";

	public CadastroBannerSP create() throws CreateException, RemoteException;

}
