/*
 * Local home for the Empresa entity: COMP_NAME is the component-environment lookup name, JNDI_NAME
 * the plain JNDI name, and each finder is served by the ejbFind method of the same name in
 * EmpresaBean.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.EmpresaPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface EmpresaLocalHome extends EJBLocalHome {

   public static final String COMP_NAME = "java:comp/env/ejb/EmpresaLocal";
   public static final String JNDI_NAME = "ejb/EmpresaLocal";

   public Collection findAll() throws FinderException;

   public EmpresaLocal findByPrimaryKey(EmpresaPK pk) throws FinderException;

   public Collection findGeneric(String query, Object[] params) throws FinderException;

}
