/*
 * Declares five remote operations that each take only a ServiceContext, return void and declare
 * MGEModelException and RemoteException, so any data passes through the context.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoSlaSP extends EJBObject {

	void getConfiguracoesExcecoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getConfiguracoesPadrao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getExtruturaExcecoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	void saveConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void copiarExcecoes(ServiceContext ctx) throws MGEModelException, RemoteException;
}
