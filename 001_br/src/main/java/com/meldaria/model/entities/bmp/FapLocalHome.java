package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.FapPK;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface FapLocalHome extends EJBLocalHome {

   public static final String COMP_NAME = "java:comp/env/ejb/FapLocal";
   public static final String JNDI_NAME = "ejb/FapLocal";

   public Collection findAll() throws FinderException;
   /**
    * codCenCus may be null, or at most zero, to skip the cost-center filter. Failures come back as
    * a FinderException.
    */
   public Collection findByParceiro(int codParc, BigDecimal codCenCus) throws FinderException;

   public FapLocal findByPrimaryKey(FapPK pk) throws FinderException;

   public Collection findGeneric(String query, Object[] params) throws FinderException;

}
