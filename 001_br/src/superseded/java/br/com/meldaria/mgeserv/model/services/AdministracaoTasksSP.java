/*
 * Remote EJB interface exposing three license-administration operations; each receives a
 * ServiceContext and returns nothing, so any output must go through that context.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AdministracaoTasksSP extends EJBObject {
	  public void liberarLicencaAtiva(ServiceContext ctx) throws Exception, RemoteException;
	  public void substituirLicencaAtiva(ServiceContext ctx) throws Exception, RemoteException;
	  /**
	   * Despite the getter-style name this returns void, so callers read any count from the
	   * context.
	   */
	  public void getQntidadeLicencas(ServiceContext ctx) throws Exception, RemoteException;
}
