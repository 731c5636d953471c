package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the price simulation service. Each operation reads its request from and
 * writes its reply to the ServiceContext.
 */
public interface SimulacaoPrecoSP extends EJBObject {

	public void salvarSimulacaoPreco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getPermissaoAlteracaoPropostaComercial(ServiceContext ctx) throws Exception, RemoteException;

	public void removerSimulacaoPreco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void obtemPrecoProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void calcularSimulacaoPreco(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void simularCenarios(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaProdutosSimulacao(ServiceContext ctx) throws MGEModelException, RemoteException;

}
