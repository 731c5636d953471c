/*
 * Remote EJB interface with one operation, getFieldMetadata, which receives the service context
 * and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoOSAppSP extends EJBObject {
	public void getFieldMetadata(ServiceContext ctx) throws MGEModelException, RemoteException;
}
