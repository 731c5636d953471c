/*
 * Remote EJB interface with one relationship-launch operation that takes the request's
 * ServiceContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RelacionamentoSP extends EJBObject
{
  public abstract void lancaRelacionamentosEmPeriodo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
