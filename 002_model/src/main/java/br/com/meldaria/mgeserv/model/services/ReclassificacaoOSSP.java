/*
 * Remote business interface whose single method, reclassificarItensOS, is implemented by
 * ReclassificacaoOSSPBean and reads an 'itens' request element.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ReclassificacaoOSSP extends EJBObject {
	public void reclassificarItensOS(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException, RemoteException;
}
