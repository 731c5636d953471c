package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the contract price readjustment service. Input and output travel in the
 * ServiceContext.
 */
public interface ReajusteContratoSP extends EJBObject {

	public void reajustarContratos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
