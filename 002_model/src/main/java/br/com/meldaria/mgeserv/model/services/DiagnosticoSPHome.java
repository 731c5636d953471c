/*
 * Home interface for creating DiagnosticoSP remote objects, with the global JNDI name and the
 * java:comp/env reference name as constants.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DiagnosticoSPHome  extends EJBHome{
	public static final String JNDI_NAME="mge/servico/ejb/session/DiagnosticoSP";

	public DiagnosticoSP create()
    throws CreateException, RemoteException;
 
	public static final String COMP_NAME="java:comp/env/ejb/DiagnosticoSP";
}
