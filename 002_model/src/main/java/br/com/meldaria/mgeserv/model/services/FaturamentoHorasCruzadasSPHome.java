/*
 * Home interface of FaturamentoHorasCruzadasSP. It gives the component-environment and global JNDI
 * names and a no-argument create() returning the remote interface.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FaturamentoHorasCruzadasSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/FaturamentoHorasCruzadasSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/FaturamentoHorasCruzadasSP";

	public abstract FaturamentoHorasCruzadasSP create() throws CreateException, RemoteException;
}
