/*
 * Local home for the EtapaFap entity; COMP_NAME and JNDI_NAME are its lookup names, and findAll,
 * findByFap, findByPrimaryKey and findGeneric are each served by the matching ejbFind method of
 * EtapaFapBean.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.EtapaFapPK;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface EtapaFapLocalHome extends EJBLocalHome {

   public static final String COMP_NAME = "java:comp/env/ejb/EtapaFapLocal";
   public static final String JNDI_NAME = "ejb/EtapaFapLocal";

   public Collection findAll() throws FinderException;
   /**
    * Served by ejbFindByFap, which throws a FinderException when the query fails.
    */
   public Collection findByFap(int nuFap) throws FinderException;

   public EtapaFapLocal findByPrimaryKey(EtapaFapPK pk) throws FinderException;

   public Collection findGeneric(String query, Object[] params) throws FinderException;

}
