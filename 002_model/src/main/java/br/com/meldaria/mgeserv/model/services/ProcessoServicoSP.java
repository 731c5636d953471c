/*
 * Declares the remote calls a client gets from ProcessoServicoSPHome.create(). Every operation
 * takes only a ServiceContext and returns void, so its arguments and its result both travel inside
 * that context. A failure reaches the caller as MGEModelException, or as RemoteException because
 * the bean is remote.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the service process flow service (transitions and executors). Input and
 * output travel in the ServiceContext.
 */
public interface ProcessoServicoSP extends EJBObject {

	/**
	 * Like every operation here, it reads its input from ctx and writes its answer back into the
	 * same ctx, never through a return value.
	 */
	public void addExecutantes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void addTransicao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desvincularOsDeFluxo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getAtividadesDisponiveis(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getExecutantesDisponiveis(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getExecutantesPorFluxo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getExecutantesUtilizados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTransicoesPorFluxo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerExecutante(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerTransicao(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * The name is spelled susbstituirExecutantes. Callers and the bean class must use exactly this
	 * spelling, or the remote method will not match.
	 */
	public void susbstituirExecutantes(ServiceContext ctx) throws MGEModelException, RemoteException;

}
