package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the user pending items service (notification files and OS digital
 * signatures). Input and output travel in the ServiceContext.
 */
public interface PendenciasSP extends EJBObject {

	public void getArquivosNotificacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getConfig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atualizarStatusAssinDig(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDetalhesAssinatura(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void realizaDownloadDocumentos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
