/*
 * Remote EJB component interface with four operations; each takes the caller's ServiceContext,
 * returns nothing, and declares MGEModelException for model errors.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes every method a remote call, so each one must also declare
 * RemoteException.
 */
public interface CalculoComissaoOsSP extends EJBObject {

  public void excluirComissoesNegociacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public void importarVendedoresNegociacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public void gravarComissao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public void recalcularValorHora(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
