package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of ProcessoServicoSP. JNDI_NAME is the global lookup name; COMP_NAME is the name
 * under a component's java:comp/env.
 */
public interface ProcessoServicoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ProcessoServicoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/ProcessoServicoSP";

	public ProcessoServicoSP create() throws CreateException, RemoteException;
}
