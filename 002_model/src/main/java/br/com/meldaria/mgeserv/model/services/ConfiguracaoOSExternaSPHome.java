/*
 * EJB home whose create method returns the ConfiguracaoOSExternaSP remote interface; COMP_NAME and
 * JNDI_NAME are the names used to look it up.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoOSExternaSPHome extends EJBHome
{
	
    public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoOSExternaSP";
    
    public static final String JNDI_NAME = "mge/servico/ejb/session/ConfiguracaoOSExternaSP";
    
    public ConfiguracaoOSExternaSP create() throws CreateException, RemoteException;
	
}
