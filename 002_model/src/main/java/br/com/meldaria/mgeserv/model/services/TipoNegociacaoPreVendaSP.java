/*
 * Remote EJB interface through which clients ask getTiposNegociacaoPreVenda to write its list into
 * the ServiceContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public interface TipoNegociacaoPreVendaSP extends javax.ejb.EJBObject {

	public void getTiposNegociacaoPreVenda(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

}
