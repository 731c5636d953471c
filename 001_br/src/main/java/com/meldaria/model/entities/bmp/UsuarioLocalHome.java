/*
 * Local home for user entities: its finders return UsuarioLocal objects or collections, and it
 * declares two permission queries against TGFSEU. It also defines the JNDI names used to look up
 * this home.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.UsuarioPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface UsuarioLocalHome extends EJBLocalHome {
	/**
	 * JNDI_NAME is a compile-time constant, so although it is declared below, COMP_NAME resolves
	 * to "java:comp/env/ejb/UsuarioLocal".
	 */
	public final static String COMP_NAME="java:comp/env/" + UsuarioLocalHome.JNDI_NAME;
    public final static String JNDI_NAME="ejb/UsuarioLocal";
	
	public Collection findAll()
		throws FinderException;
	public UsuarioLocal findByPrimaryKey(UsuarioPK priKey)
			throws FinderException;
	public UsuarioLocal findByNomeUsuario(java.lang.String nome)
			throws FinderException;
	public Collection findGeneric(String where, Object[] params) 
			throws FinderException;
	public Collection findByFapEtapa(int numeroFap, int numeroEtapa) 
			throws FinderException;
	public Collection findByProdutoServico(int codProduto, int codServico)
    		throws FinderException;
	public Collection findByUsuariosAtivos() throws FinderException;
	/**
	 * Throws AppException when the user has no TGFSEU row for the product and service;
	 * getExecutoresServico returns plain user codes rather than entities.
	 */
	public void validarProdutoServico(int codUsuario, int codProduto, int codServico)	throws AppException;
	public Collection getExecutoresServico(int codProduto, int codServico) throws AppException;

	
}
