package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.BairroPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Finders only. No create method is declared, so TSIBAI rows are not inserted through this home.
 */
public interface BairroLocalHome extends EJBLocalHome {
	/**
	 * Component name used to declare references in the java:comp/env context.
	 */
	final static String COMP_NAME = "java:comp/env/ejb/BairroLocal";

	/**
	 * Home interface JNDI get context
	 */
	final static String JNDI_NAME = "ejb/BairroLocal";

	public Collection findAll() throws FinderException;

	public BairroLocal findByPrimaryKey(BairroPK primaryKey) throws FinderException;

	public Collection findGeneric(String query, Object[] args) throws FinderException;

}
