/*
 * Home interface of the FaturamentoContratosServicosSP bean. It declares the bean's
 * component-environment and global JNDI names and a no-argument create() that returns the remote
 * interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FaturamentoContratosServicosSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/FaturamentoContratosServicosSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/FaturamentoContratosServicosSP";

	public abstract FaturamentoContratosServicosSP create() throws CreateException, RemoteException;
}
