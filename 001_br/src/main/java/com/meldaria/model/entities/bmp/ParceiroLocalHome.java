/*
 * Local home interface through which callers reach the partner entity. The finders correspond to
 * the ejbFind methods of ParceiroBean. isProspect, gerarLicensa and validarAtraso correspond to
 * its ejbHome methods through the EJB home-method naming rule.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.ParceiroPK;
import com.meldaria.model.exceptions.AtrasoException;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/*
 * Interface: ParceiroLocalHome
 *   Propósito: Home Interface Local da Entidade Parceiro
 *  
*/

public interface ParceiroLocalHome extends EJBLocalHome
{
	
	public final static String JNDI_NAME = "ejb/ParceiroLocal";  
		
	/**
	 * Resolves to java:comp/env/ejb/ParceiroLocal, the environment-relative name used for lookups.
	 */
	public final static String COMP_NAME = "java:comp/env/" + JNDI_NAME;

	public ParceiroLocal findByPrimaryKey(ParceiroPK pkid) throws FinderException;

	public java.util.Collection findAll() throws FinderException;

	public java.util.Collection findGeneric(String where, Object []params) throws FinderException;

	// ---------------------------
	// 	 MÉTODOS PRINCIPAIS DA
	//   	  ENTIDADE
	// ---------------------------
	public boolean isProspect(int codParceiro) throws AppException;
	
	/**
	 * Returns LicenseVO entries, not a license document. A partner with no matching products fails
	 * with AppException.
	 */
	public Collection gerarLicensa(int codParceiro) throws AppException;
	
	public void validarAtraso(int codParc, int numContrato) throws AtrasoException;

}
