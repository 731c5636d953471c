/*
 * EJB home for the attendance-registration session bean, giving its component and JNDI names and a
 * create method.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroAtendimentoSPHome extends EJBHome
{
   public static final String COMP_NAME="java:comp/env/ejb/RegistroAtendimentoSP";
   public static final String JNDI_NAME="mge/servico/ejb/session/RegistroAtendimentoSP";
   RegistroAtendimentoSP create() throws CreateException, RemoteException;
}
