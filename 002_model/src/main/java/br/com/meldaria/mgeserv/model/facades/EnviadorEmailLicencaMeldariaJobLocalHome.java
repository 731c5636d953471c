/*
 * Local home for EnviadorEmailLicencaMeldariaJobLocal. create declares only CreateException, and
 * JNDI_NAME is a bare name without the path prefix the remote homes use.
 */
package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface EnviadorEmailLicencaMeldariaJobLocalHome extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/EnviadorEmailLicencaMeldariaJobLocal";
  public static final String JNDI_NAME = "EnviadorEmailLicencaMeldariaJobLocal";

  public abstract EnviadorEmailLicencaMeldariaJobLocal create()
    throws CreateException;
}
