/*
 * Remote home for AssistenciaTecnicaGarantiaSP. create takes no arguments, and JNDI_NAME sits
 * under mge/servico rather than the mge/serv prefix of ApontamentoFacadeHome.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AssistenciaTecnicaGarantiaSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AssistenciaTecnicaGarantiaSP";
	public final static String JNDI_NAME = "mge/servico/ejb/session/AssistenciaTecnicaGarantiaSP";

	public AssistenciaTecnicaGarantiaSP create() throws CreateException, RemoteException;

}
