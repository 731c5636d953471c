package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the OS template service: keeps templates and opens service orders from them.
 * Input and output travel in the ServiceContext.
 */
public interface ModeloOSSP extends EJBObject {

	public void salvarModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirOS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void verificarModeloItensAbertos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarProdutosServicosNegociacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarProdutosServicosPrevisto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarStatusMotivoClassificaoOS(ServiceContext ctx) throws MGEModelException, RemoteException;

}
