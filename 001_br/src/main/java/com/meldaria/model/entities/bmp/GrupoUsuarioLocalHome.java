/*
 * Local home of the user-group entity. It has finders only, for all rows, by key or by a
 * parameterised where clause, and no create method.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.GrupoUsuarioPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public abstract interface GrupoUsuarioLocalHome extends EJBLocalHome {

	/**
	 * The java:comp/env form of JNDI_NAME, used for lookups from inside a component.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/GrupoUsuarioLocal";
	public static final String JNDI_NAME = "ejb/GrupoUsuarioLocal";

	public abstract Collection findAll() throws FinderException;

	public abstract GrupoUsuarioLocal findByPrimaryKey(GrupoUsuarioPK paramGrupoUsuarioPK) throws FinderException;

	public abstract Collection findGeneric(String paramString, Object[] paramArrayOfObject) throws FinderException;
}
