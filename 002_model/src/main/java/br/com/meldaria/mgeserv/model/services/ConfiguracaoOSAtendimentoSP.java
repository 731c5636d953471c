/*
 * Remote EJB interface with a read and a save operation for attendance order settings; both take a
 * ServiceContext and report failures as MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoOSAtendimentoSP extends EJBObject
{
	
	public void leConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvaConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
