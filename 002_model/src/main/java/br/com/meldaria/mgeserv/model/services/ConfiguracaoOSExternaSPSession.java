/*
 * Session-bean wrapper that passes the container's activation, passivation, context-setup and
 * removal callbacks straight to the inherited ConfiguracaoOSExternaSPBean, so the parent class
 * holds the behaviour.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfiguracaoOSExternaSPSession extends ConfiguracaoOSExternaSPBean implements SessionBean
{
    public void ejbActivate() throws EJBException, RemoteException
    {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException
    {
        super.setSessionContext(sessionContext);
    }

    /**
     * Not a SessionBean callback and empty, so nothing the parent received through
     * setSessionContext is cleared.
     */
    public void unsetSessionContext()
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
        super.ejbRemove();
    }
  
    /**
     * Empty, so creating an instance adds no state beyond what the parent's callbacks set.
     */
    public void ejbCreate() throws CreateException
    {
    }
  
}
