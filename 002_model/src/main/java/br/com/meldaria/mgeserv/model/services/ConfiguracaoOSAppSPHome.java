/*
 * EJB home whose create method returns the ConfiguracaoOSAppSP remote interface; COMP_NAME and
 * JNDI_NAME are the names it is looked up by.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoOSAppSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoOSAppSP";

    public static final String JNDI_NAME = "mge/servico/ejb/session/ConfiguracaoOSAppSP";

    public ConfiguracaoOSAppSP create() throws CreateException, RemoteException;

}
