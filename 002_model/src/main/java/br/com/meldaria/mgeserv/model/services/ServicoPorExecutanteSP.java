/*
 * Lists the remote operations a client reaches through ServicoPorExecutanteSPHome.create(). None
 * returns a value: requests and replies are exchanged only through the ServiceContext. Each call
 * may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the service that authorises executors per product and service. Input and
 * output travel in the ServiceContext.
 */
public interface ServicoPorExecutanteSP extends EJBObject {

	/**
	 * The reply is placed in ctx, not returned. The same holds for every query below.
	 */
	public void getServicos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getHierarquiaProdutosServicos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeProdutoServico(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void configurarUsuarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerConfiguracoesUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void copiarConfiguracoesUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

}
