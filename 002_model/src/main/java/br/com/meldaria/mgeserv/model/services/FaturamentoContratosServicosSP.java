/*
 * Declares eight remote operations. Each takes a ServiceContext and returns void, so any result
 * must be written into that context. Every one may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * As an EJBObject, each call goes through the container remotely, which is why RemoteException
 * appears on every signature.
 */
public abstract interface FaturamentoContratosServicosSP extends EJBObject {
	public abstract void buscarMensagensInicializacao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void buscarServicosAvulsos(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void buscarServicosComplementares(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void faturaContratos(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void faturaOrdensServico(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void faturaParcelasAdicionais(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void faturaServicos(ServiceContext ctx)
			throws MGEModelException, RemoteException;
	
	public abstract void gerarFuturasProvisoesSemFaturar(ServiceContext ctx)
	throws MGEModelException, RemoteException;
}
