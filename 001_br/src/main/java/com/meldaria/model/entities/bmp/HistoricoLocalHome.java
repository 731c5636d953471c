/*
 * Local home of the history entity, offering finders for all rows, by key or by where clause, and
 * no create method.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.HistoricoPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public abstract interface HistoricoLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/HistoricoLocal";
	public static final String JNDI_NAME = "ejb/HistoricoLocal";

	public abstract Collection findAll() throws FinderException;

	public abstract HistoricoLocal findByPrimaryKey(HistoricoPK paramHistoricoPK) throws FinderException;

	public abstract Collection findGeneric(String paramString, Object[] paramArrayOfObject) throws FinderException;
}
