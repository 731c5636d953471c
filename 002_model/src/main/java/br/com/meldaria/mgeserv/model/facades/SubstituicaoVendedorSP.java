/*
 * Remote EJB service whose three operations each take a ServiceContext and return nothing, so
 * input and output pass through the context. Each reports business failures as MGEModelException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface SubstituicaoVendedorSP extends EJBObject {
  /**
   * Has the same shape as the two lookups below, so the method name alone decides what a given
   * context is used for.
   */
  public void substituirVendedores(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
  public void buscarProspectsParcs(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
  public void buscarCenCusUsuario(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
