/*
 * Local home for the Endereco entity: COMP_NAME is the component-environment lookup name,
 * JNDI_NAME the plain JNDI name, and each finder is served by the ejbFind method of the same name
 * in EnderecoBean.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.EnderecoPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface EnderecoLocalHome extends EJBLocalHome {

   public static final String COMP_NAME = "java:comp/env/ejb/EnderecoLocal";
   public static final String JNDI_NAME = "ejb/EnderecoLocal";

   public Collection findAll() throws FinderException;

   public EnderecoLocal findByPrimaryKey(EnderecoPK pk) throws FinderException;

   public Collection findGeneric(String query, Object[] params) throws FinderException;

}
