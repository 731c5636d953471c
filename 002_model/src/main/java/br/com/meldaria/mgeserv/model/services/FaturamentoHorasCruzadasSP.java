/*
 * Remote interface of the FaturamentoHorasCruzadasSP session bean; its one service method,
 * faturarItensOS, takes a ServiceContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface FaturamentoHorasCruzadasSP extends EJBObject
{
	public void faturarItensOS(ServiceContext ctx) throws MGEModelException, RemoteException;
}
