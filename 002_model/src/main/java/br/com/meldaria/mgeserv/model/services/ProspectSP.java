/*
 * Declares the remote EJB interface ProspectSP, with four methods that each take a ServiceContext
 * and return void, so results must come back through that context. Each may throw
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ProspectSP
  extends EJBObject
{
  public abstract void convertProspectIntoParceiro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getTipoEndereco(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUFCidade(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void buildEnderecoParceiroFromEnderecoProspect(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
