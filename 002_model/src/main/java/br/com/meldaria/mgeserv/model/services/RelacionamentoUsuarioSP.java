/*
 * Remote interface for the user-relationship tree; the method writes its result into the
 * ServiceContext body and returns nothing.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelacionamentoUsuarioSP extends EJBObject
{
	public void getArvoreRelacionamentoUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;
}
