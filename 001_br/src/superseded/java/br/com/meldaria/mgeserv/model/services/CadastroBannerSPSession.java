/*
 * Session-bean class over CadastroBannerSPBean. It passes activation, passivation, removal and the
 * session context to the parent, and adds an empty ejbCreate and unsetSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CadastroBannerSPSession extends CadastroBannerSPBean implements SessionBean
{
	public void ejbActivate()
            throws EJBException,
                   RemoteException
    {
        super.ejbActivate();
    }

    public void ejbPassivate()
            throws EJBException, RemoteException
    {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException
    {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext()
    {
    }

    public void ejbRemove()
            throws EJBException, RemoteException
    {
        super.ejbRemove();
    }

    /**
     * Needs no creation setup; the only state, the session context, arrives through
     * setSessionContext.
     */
    public void ejbCreate() throws CreateException { }
}
