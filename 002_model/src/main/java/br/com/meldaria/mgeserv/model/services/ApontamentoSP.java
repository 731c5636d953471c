/*
 * Declares nine void operations. Each takes one ServiceContext and declares MGEModelException
 * alongside the RemoteException that every EJB remote method must declare.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the OS timesheet service, returned by ApontamentoSPHome.create(). Input and
 * output travel in the ServiceContext.
 */
public interface ApontamentoSP extends EJBObject {

	/**
	 * Callers must catch both checked exceptions: MGEModelException for errors raised by the
	 * service, and RemoteException for failures of the remote call itself.
	 */
	public void getMotivosOS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * novoApontamento, salvarApontamento and excluirApontamento share one signature, so this
	 * interface does not fix what ServiceContext content each one expects.
	 */
	public void novoApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getUsuarioLogado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInformacoesProjeto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getConfiguracaoApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarConfiguracaoApontamento(ServiceContext ctx) throws MGEModelException, RemoteException;

}
