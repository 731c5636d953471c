package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Stateless Session Bean remote callback interface
 * called from Client to invoke bean business method.
 * 
 */

public interface CadastroBannerSP extends EJBObject {

	/**
	 * Envia os banners cadastrados para o servidor FTP.
	 * 
	 * @param ctx Contexto do serviço.
	 * 
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void sendDataBanner(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Este método faz um teste de conexão com o FTP para validar os parâmetros informados.
	 * 
	 * @param ctx
	 * 
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException, RemoteException;

}
