/*
 * Remote interface for questionnaire operations; every method takes only the request's
 * ServiceContext, returns void and may fail with MGEModelException or RemoteException, so callers
 * get nothing back from the call itself.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DiagnosticoSP  extends EJBObject{
	public void carregaInformacoesQuestionarioFluxo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void ignorarQuestionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void limparQuestionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void responderQuestionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarQuestionario(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
