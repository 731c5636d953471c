/*
 * Remote interface exposing the single billing-exception operation whose body is in
 * ExcecaoFaturamentoSubOSSPBean; it may throw any Exception.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ExcecaoFaturamentoSubOSSP extends EJBObject
{
	public void enviarExcecaoFaturamento(ServiceContext ctx) throws Exception, RemoteException;
}
