/*
 * EJB 2.x home whose create() yields the TipoNegociacaoPreVendaSP remote object, and COMP_NAME and
 * JNDI_NAME are the names used to look it up.
 */
package br.com.meldaria.mgeserv.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TipoNegociacaoPreVendaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/TipoNegociacaoPreVendaSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/TipoNegociacaoPreVendaSP";

	public TipoNegociacaoPreVendaSP create() throws CreateException, java.rmi.RemoteException;
}
