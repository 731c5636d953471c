/*
 * Remote home for ConfiguracaoSlaSP. create takes no arguments, and JNDI_NAME sits under
 * mge/servico/ejb/session like AssistenciaTecnicaGarantiaSPHome.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoSlaSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/ConfiguracaoSlaSP";
	public final static String JNDI_NAME = "mge/servico/ejb/session/ConfiguracaoSlaSP";

	public ConfiguracaoSlaSP create() throws CreateException, RemoteException;

}
