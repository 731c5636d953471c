/*
 * Remote EJB interface for the resource scheduling service. Every operation takes a single
 * ServiceContext that carries the request and receives the response, returns nothing, and declares
 * MGEModelException for model failures and RemoteException for remote call failures. The
 * operations cover recurrences, loading, printing and emailing schedules, template download, event
 * cancel and save, a project stage tree, negotiations and a simplified order entry.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AgendaRecursosSP extends EJBObject
{

	public abstract void carregarRecorrencia(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void carregarAgendas(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void imprimirAgendas(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void enviarAgendasEmail(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void downloadTemplate(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void cancelarEvento(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void salvarEvento(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void montaArvoreProjetoEtapa(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getNegociacoes(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void incluirOSsimplificado(ServiceContext ctx)
			throws MGEModelException, RemoteException;

}
