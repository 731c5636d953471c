/*
 * Container-facing subclass of ExcecaoFaturamentoSubOSSPBean whose activation, passivation and
 * removal forward to the parent's empty callbacks, and whose setSessionContext forwards so the
 * parent stores the context it later uses to mark rollbacks.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ExcecaoFaturamentoSubOSSPSession extends ExcecaoFaturamentoSubOSSPBean implements SessionBean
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

    public void unsetSessionContext()
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
        super.ejbRemove();
    }
  
    /**
     * Empty: the stored context is the only state the bean needs.
     */
    public void ejbCreate() throws CreateException
    {
    }
}
