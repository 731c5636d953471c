/*
 * Local home for TGFLOC entities that offers finders only: all rows, one row by LocalPK, or
 * caller-supplied SQL with parameters, with no create method.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.LocalPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface LocalLocalHome extends EJBLocalHome {
	
	public static String COMP_NAME = "java:comp/env/ejb/LocalLocal";
	public static String JNDI_NAME = "ejb/LocalLocal";


	Collection findAll() throws FinderException;

	LocalLocal findByPrimaryKey(LocalPK pk) throws FinderException;

	Collection findGeneric(String strSql, Object[] wherePars)
			throws FinderException;

}
