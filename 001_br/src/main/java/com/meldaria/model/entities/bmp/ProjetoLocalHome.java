/*
 * Local home for ProjetoBean, with no create method. The container runs each find method through
 * the bean's matching ejbFind method, and COMP_NAME is JNDI_NAME placed under java:comp/env.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.ProjetoPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface ProjetoLocalHome extends EJBLocalHome{
	String COMP_NAME = "java:comp/env/ejb/ProjetoLocal";
	String JNDI_NAME = "ejb/ProjetoLocal";

	Collection findAll() throws FinderException;

	Collection findByIdentificacao(String identificacao) throws FinderException;

	ProjetoLocal findByPrimaryKey(ProjetoPK key) throws FinderException;

	Collection findGeneric(String whereClause, Object[] params) throws FinderException ;
}
