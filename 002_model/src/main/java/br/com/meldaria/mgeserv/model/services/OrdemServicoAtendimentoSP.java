package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the service-desk OS entry. Each operation reads its request from and writes
 * its reply to the ServiceContext.
 */
public interface OrdemServicoAtendimentoSP extends EJBObject {

	public void buscaNegociacoes(ServiceContext ctx) throws Exception, RemoteException;

	public void buscaProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaSeries(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultaParceirosPorTelefone(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getParametros(ServiceContext ctx) throws Exception, RemoteException;

	public void incluirOrdemServico(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void verificaAtrasoParceiro(ServiceContext ctx) throws Exception, RemoteException;

}
