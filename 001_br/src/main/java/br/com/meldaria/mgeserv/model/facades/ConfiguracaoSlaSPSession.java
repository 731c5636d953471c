/*
 * Concrete session bean over ConfiguracaoSlaSPBean: its four lifecycle callbacks forward to the
 * superclass, while unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public class ConfiguracaoSlaSPSession extends ConfiguracaoSlaSPBean implements javax.ejb.SessionBean
{

	public ConfiguracaoSlaSPSession()
	{
	}

	public void ejbActivate() throws javax.ejb.EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	/**
	 * Forwarding matters because the superclass keeps this context for marking rollback.
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext()
	{
	}

	public void ejbRemove() throws javax.ejb.EJBException, RemoteException
	{
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException
	{
	
	}

}
