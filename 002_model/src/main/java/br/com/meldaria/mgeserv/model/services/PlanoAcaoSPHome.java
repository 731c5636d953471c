package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of PlanoAcaoSP. JNDI_NAME is the global lookup name; COMP_NAME is the name under a
 * component's java:comp/env.
 */
public interface PlanoAcaoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/PlanoAcaoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/PlanoAcaoSP";

	public PlanoAcaoSP create() throws CreateException, RemoteException;
}
