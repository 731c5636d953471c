/*
 * Stateless session bean class whose container callbacks for activate, passivate, set context and
 * remove are each passed up to NotificacaoOSExternaJobBean. It adds no state of its own, and
 * unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Classe de Sessão do Stateless NotificacaoOSExternaJobSession
 */
public class NotificacaoOSExternaJobSession 
        extends     NotificacaoOSExternaJobBean
        implements  SessionBean
{
    public void ejbActivate()
            throws EJBException, RemoteException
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
     * Nothing is set up at creation, so any instance state comes only from the context passed to
     * setSessionContext.
     */
    public void ejbCreate()
            throws CreateException
    {
    }

}
