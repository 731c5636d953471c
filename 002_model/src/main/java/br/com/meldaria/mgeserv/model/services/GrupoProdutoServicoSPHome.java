/*
 * Home interface that creates GrupoProdutoServicoSP instances and holds the component-environment
 * and global JNDI names used to look the bean up.
 */
package br.com.meldaria.mgeserv.model.services;

public interface GrupoProdutoServicoSPHome extends javax.ejb.EJBHome {
    
    static final String COMP_NAME = "java:comp/env/ejb/GrupoProdutoServicoSP";

	static final String JNDI_NAME = "mge/servico/ejb/session/GrupoProdutoServicoSP";
    
	GrupoProdutoServicoSP create() throws javax.ejb.CreateException,
            java.rmi.RemoteException;

}
