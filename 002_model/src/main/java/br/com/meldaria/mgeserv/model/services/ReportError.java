/*
 * Remote interface whose single method takes an XML element and returns a string.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import org.jdom.Element;

public interface ReportError extends EJBObject
{
	public String incluirOS (Element xmlelm) throws Exception, RemoteException;
}
