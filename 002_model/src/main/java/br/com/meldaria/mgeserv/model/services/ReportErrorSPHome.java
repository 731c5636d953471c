package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of ReportErrorSP. JNDI_NAME is the global lookup name; COMP_NAME is the name under
 * a component's java:comp/env.
 */
public interface ReportErrorSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ReportErrorSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/ReportErrorSP";

	public ReportErrorSP create() throws CreateException, RemoteException;
}
