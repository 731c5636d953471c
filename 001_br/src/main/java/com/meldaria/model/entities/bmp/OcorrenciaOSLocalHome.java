/*
 * Local home for occurrences, offering lookup of all rows, by key, or by a where clause with
 * parameters.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.OcorrenciaOSPK;

public interface OcorrenciaOSLocalHome extends javax.ejb.EJBLocalHome {

	/**
	 * Environment-relative form of JNDI_NAME, used for lookups inside a component's java:comp/env
	 * namespace.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/OcorrenciaOSLocal";
	public static final String JNDI_NAME = "ejb/OcorrenciaOSLocal";

	public java.util.Collection findAll() throws javax.ejb.FinderException;

	public OcorrenciaOSLocal findByPrimaryKey(OcorrenciaOSPK pk) throws javax.ejb.FinderException;

	public java.util.Collection findGeneric(String whereClause, Object[] params) throws javax.ejb.FinderException;

}
