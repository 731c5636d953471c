/*
 * Container-facing subclass of FaturamentoContratosServicosSPBean. Its lifecycle and
 * setSessionContext methods only delegate to the bean's. unsetSessionContext is empty and leaves
 * the stored context as it is.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FaturamentoContratosServicosSPSession extends FaturamentoContratosServicosSPBean implements SessionBean
{
	public FaturamentoContratosServicosSPSession()
	{
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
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
		super.ejbRemove();
	}
}
