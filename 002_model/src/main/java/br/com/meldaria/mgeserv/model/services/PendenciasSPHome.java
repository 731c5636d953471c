package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of PendenciasSP. JNDI_NAME is the global lookup name; COMP_NAME is the name under
 * a component's java:comp/env.
 */
public interface PendenciasSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/PendenciasSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/PendenciasSP";

	public PendenciasSP create() throws CreateException, RemoteException;
}
