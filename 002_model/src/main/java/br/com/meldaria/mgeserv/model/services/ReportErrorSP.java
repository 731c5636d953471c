package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the error report configuration service. Each operation reads its request from
 * and writes its reply to the ServiceContext.
 */
public interface ReportErrorSP extends EJBObject {

	public void carregarConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarStatusMotivoClassificaoOS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarProdutosServicos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
