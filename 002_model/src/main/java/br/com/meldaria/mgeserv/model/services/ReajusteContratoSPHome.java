package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of ReajusteContratoSP. JNDI_NAME is the global lookup name; COMP_NAME is the name
 * under a component's java:comp/env.
 */
public interface ReajusteContratoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ReajusteContratoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/ReajusteContratoSP";

	public ReajusteContratoSP create() throws CreateException, RemoteException;
}
