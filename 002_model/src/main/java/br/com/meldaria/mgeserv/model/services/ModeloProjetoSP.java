package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the project template service. Every method is void, so input and output both
 * go through the ServiceContext.
 */
public interface ModeloProjetoSP extends EJBObject {

	public void getSinteseEtapa(ServiceContext ctx) throws Exception, RemoteException;

	public void incluirAlterarModeloEtapa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void leConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void montaArvoreModeloEtapa(ServiceContext ctx) throws MGEModelException, RemoteException;

}
