package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the action plan service. Each operation reads its request from and writes its
 * reply to the ServiceContext.
 */
public interface PlanoAcaoSP extends EJBObject {

	public void incluirOS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void reabrirPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;

}
