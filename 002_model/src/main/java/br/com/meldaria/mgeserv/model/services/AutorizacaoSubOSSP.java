package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Stateless Session Bean remote callback interface
 * called from Client to invoke bean business method.
 * 
 *
 * 
 */

public interface AutorizacaoSubOSSP extends EJBObject {

    /**
     * All input arrives in the request body of ctx; failures are reported as MGEModelException.
     */
    public void autorizarSubOS(ServiceContext ctx) throws MGEModelException, RemoteException;

}
