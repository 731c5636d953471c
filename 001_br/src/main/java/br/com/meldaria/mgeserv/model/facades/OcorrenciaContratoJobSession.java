/*
 * Stateless session bean class that passes each container callback up to
 * OcorrenciaContratoJobBean. Since that bean's activate, passivate and remove bodies are empty,
 * only setSessionContext has an effect, storing the context. unsetSessionContext and ejbCreate do
 * nothing.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Classe de Sessão do Stateless OcorrenciaContratoJobSession
 */
public class OcorrenciaContratoJobSession 
        extends     OcorrenciaContratoJobBean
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
     * No setup is needed at creation, since onSchedule opens and closes its own sessions on every
     * run.
     */
    public void ejbCreate()
            throws CreateException
    {
    }

}
