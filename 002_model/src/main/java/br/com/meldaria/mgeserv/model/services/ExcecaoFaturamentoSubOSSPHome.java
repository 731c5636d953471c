/*
 * Home interface for obtaining ExcecaoFaturamentoSubOSSP remote objects; JNDI_NAME is the global
 * lookup name and COMP_NAME the name under the component's java:comp/env environment.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExcecaoFaturamentoSubOSSPHome extends EJBHome
{
	public static final String JNDI_NAME = "mge/servico/ejb/session/ExcecaoFaturamentoSubOSSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ExcecaoFaturamentoSubOSSP";
	
    public ExcecaoFaturamentoSubOSSP create() throws CreateException, RemoteException;
}
