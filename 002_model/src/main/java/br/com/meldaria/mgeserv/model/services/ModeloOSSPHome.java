package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of ModeloOSSP. JNDI_NAME is the global lookup name; COMP_NAME is the name under a
 * component's java:comp/env.
 */
public interface ModeloOSSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ModeloOSSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/ModeloOSSP";

	public ModeloOSSP create() throws CreateException, RemoteException;
}
