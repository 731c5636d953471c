package com.meldaria.model.apps.servico;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete session bean for TableDSFacadeBean, which declares none of the lifecycle callbacks but
 * setSessionContext. The platform reaches it through TableDataSource; the bean keeps no
 * conversational state, so activation, passivation and removal have nothing to do.
 */
public class TableDSFacadeSession extends TableDSFacadeBean implements SessionBean
{
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext()
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * No-argument create, called by the container when it makes an instance; nothing needs to be
	 * prepared.
	 */
	public void ejbCreate() throws CreateException
	{
	}
}
