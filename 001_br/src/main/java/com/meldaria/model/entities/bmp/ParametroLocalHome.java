/*
 * Local home for parameters, where lookup is only by the composite key or by a where clause with
 * bound parameters.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.ParametroPK;

public interface ParametroLocalHome extends javax.ejb.EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ParametroLocal";
	public static final String JNDI_NAME = "ejb/ParametroLocal";

	 public ParametroLocal findByPrimaryKey(ParametroPK pk) throws javax.ejb.FinderException;

	public java.util.Collection findGeneric(String whereClause, Object[] params) throws javax.ejb.FinderException;

}
