/*
 * Home interface that hands out ProjetoSP remote references, with names for lookups inside a
 * component environment and globally.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ProjetoSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ProjetoSP";
  public static final String JNDI_NAME = "mge/servico/ejb/session/ProjetoSP";

  public abstract ProjetoSP create()
    throws CreateException, RemoteException;
}
