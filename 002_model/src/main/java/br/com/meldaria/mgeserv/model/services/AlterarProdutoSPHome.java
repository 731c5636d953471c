package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of AlterarProdutoSP. JNDI_NAME is the global lookup name; COMP_NAME is the name
 * under a component's java:comp/env.
 */
public interface AlterarProdutoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AlterarProdutoSP";
	public static final String JNDI_NAME = "mge/servico/ejb/session/AlterarProdutoSP";

	public AlterarProdutoSP create() throws CreateException, RemoteException;
}
