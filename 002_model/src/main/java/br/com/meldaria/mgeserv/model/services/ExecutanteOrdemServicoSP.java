/*
 * Remote interface declaring two void operations, each taking only the request's ServiceContext
 * and failing with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ExecutanteOrdemServicoSP  extends EJBObject
{
	public void substituirExecutante(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void isFila(ServiceContext ctx) throws MGEModelException, RemoteException;
}
