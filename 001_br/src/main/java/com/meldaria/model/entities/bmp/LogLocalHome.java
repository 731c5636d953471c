/*
 * Local home for TSILOG entities: create inserts a log row from a LogVO, and the finders return
 * all rows, one row by its LogPK, or the rows matched by caller-supplied SQL with parameters.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.LogPK;
import com.meldaria.model.entities.vo.LogVO;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface LogLocalHome extends EJBLocalHome {
	
	/**
	 * COMP_NAME is JNDI_NAME placed under the component's java:comp/env context.
	 */
	public static String COMP_NAME = "java:comp/env/ejb/LogLocal";
	public static String JNDI_NAME = "ejb/LogLocal";
	
	LogLocal create(LogVO vo) throws CreateException;


	Collection findAll() throws FinderException;

	LogLocal findByPrimaryKey(LogPK pk) throws FinderException;

	Collection findGeneric(String strSql, Object[] wherePars)
			throws FinderException;

}
