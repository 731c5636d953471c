/*
 * Remote interface for contract operations: each takes the request's ServiceContext, returns
 * nothing, and reports failure through MGEModelException or the RemoteException that remote EJB
 * calls require. Callers obtain it from ContratoSPHome.create().
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContratoSP extends EJBObject{
	public void calcularTotais(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaItens(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmaInclusaoDeProdutosNoContrato(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void lancarOcorrencias(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaPedidosNotasTop(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaPedidosNotasGrupoTop(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaPedidosNotasTopNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void copiaProdServ(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTotaisContratoVeiculos(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Unlike the other operations, this one also declares plain Exception, so callers must catch
	 * or propagate Exception rather than only MGEModelException.
	 */
	public void gerarPedidoCompras(ServiceContext ctx) throws MGEModelException, Exception, RemoteException;

	public void gerarPedidoEntrega(ServiceContext ctx) throws MGEModelException, RemoteException;
}
