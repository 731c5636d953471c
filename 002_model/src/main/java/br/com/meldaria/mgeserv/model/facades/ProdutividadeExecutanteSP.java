/*
 * Remote EJB service with one operation that takes a ServiceContext and returns nothing. Any
 * output must therefore go through the context or through side effects.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ProdutividadeExecutanteSP extends EJBObject {
  public void copiarData(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
