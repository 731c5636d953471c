/*
 * Local home for SLAScheduleJobLocal. create takes no arguments and, being local, throws
 * CreateException only.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface SLAScheduleJobLocalHome extends EJBLocalHome {
  public static final String COMP_NAME = "java:comp/env/ejb/SLAScheduleJobLocal";
  public static final String JNDI_NAME = "SLAScheduleJobLocal";
  public SLAScheduleJobLocal create() throws CreateException;
}
