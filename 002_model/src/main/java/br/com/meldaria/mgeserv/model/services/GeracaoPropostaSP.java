/*
 * Remote interface of the GeracaoPropostaSP session bean, with five service methods that each take
 * a ServiceContext. Only restaurarProposta declares the broad Exception instead of
 * MGEModelException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GeracaoPropostaSP extends EJBObject{
	public void inserirResumoNegociacao(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void getRelatorios(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void concluirProposta(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void restaurarProposta(ServiceContext ctx) throws Exception, RemoteException;
}
