/*
 * Local home for SerieProdutoContratoBean, with no create method. The container runs each find
 * method through the bean's ejbFind counterpart and returns a local object for findByPrimaryKey.
 * COMP_NAME is JNDI_NAME placed under java:comp/env.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.SerieProdutoContratoPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface SerieProdutoContratoLocalHome extends EJBLocalHome{
	String COMP_NAME = "java:comp/env/ejb/SerieProdutoContratoLocal";
	String JNDI_NAME = "ejb/SerieProdutoContratoLocal";

	@SuppressWarnings("rawtypes")
	Collection findAll() throws FinderException;

	SerieProdutoContratoLocal findByPrimaryKey(SerieProdutoContratoPK key) throws FinderException;

	@SuppressWarnings("rawtypes")
	Collection findGeneric(String whereClause, Object[] params) throws FinderException ;
}
