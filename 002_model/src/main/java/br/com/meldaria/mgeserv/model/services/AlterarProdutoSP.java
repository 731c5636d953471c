package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the service that changes the product of OS items. Each operation reads its
 * input from and writes its reply to the ServiceContext.
 */
public interface AlterarProdutoSP extends EJBObject {

	public void getProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getServicosPorExecutantesNaoAutorizados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvaProdutoItemOS(ServiceContext ctx) throws MGEModelException, RemoteException;

}
