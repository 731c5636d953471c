/*
 * Remote EJB interface declaring four operations, each taking a ServiceContext and declaring
 * Exception as well as RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AdministracaoTasksSP extends EJBObject
{
  public abstract void liberarLicencaAtiva(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void substituirLicencaAtiva(ServiceContext serviceContext)
    throws Exception, RemoteException;

  /**
   * Like the other three methods, this getter returns void, so the return value gives callers
   * nothing back.
   */
  public abstract void getQntidadeLicencas(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void getApps(ServiceContext serviceContext)
    throws Exception, RemoteException;
}
