/*
 * Remote business interface for the appointment-management session bean. Each of its four
 * operations takes a ServiceContext and returns nothing. carregarFinanceiros is the only one
 * declared to throw plain Exception; the other three declare MGEModelException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GerenciaApontamentoSP extends EJBObject {
	public abstract void alterarLiberacoes(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void carregarApontamentos(
			ServiceContext paramServiceContext) throws MGEModelException,
			RemoteException;

	public abstract void carregarFinanceiros(ServiceContext paramServiceContext)
			throws Exception, RemoteException;

	public abstract void carregarExecutantes(
			ServiceContext paramServiceContext) throws MGEModelException,
			RemoteException;
}
