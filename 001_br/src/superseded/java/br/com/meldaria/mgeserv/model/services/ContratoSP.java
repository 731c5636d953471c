/*
 * Remote EJB interface for a contract service offering nine operations. Each operation receives a
 * ServiceContext that carries the request and response, returns nothing, and reports business
 * failures as MGEModelException and transport failures as RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContratoSP extends EJBObject {
	
	void calcularTotais(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void carregaItens(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void confirmaInclusaoDeProdutosNoContrato(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void lancarOcorrencias(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void carregaPedidosNotasTop(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void carregaPedidosNotasGrupoTop(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void carregaPedidosNotasTopNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	void copiaProdServ(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getTotaisContratoVeiculos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
