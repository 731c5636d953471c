/*
 * EJB home whose create method returns the ConfiguracaoOSAtendimentoSP remote interface; COMP_NAME
 * and JNDI_NAME are the names used to look it up.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoOSAtendimentoSPHome extends EJBHome
{
	
    public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoOSAtendimentoSP";
    
    public static final String JNDI_NAME = "mge/servico/ejb/session/ConfiguracaoOSAtendimentoSP";
    
    public ConfiguracaoOSAtendimentoSP create() throws CreateException, RemoteException;
	
}
