/*
 * Remote EJB service with one void operation that receives a ServiceContext. Any result has to
 * travel through that context.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface SnkCalculoSP extends EJBObject {
  public void aplicaCalculo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
