/*
 * Concrete session bean: it takes all behaviour from ModeloProjetoFacadeBean, passes the session
 * context up to it, and leaves the activation, passivation and removal callbacks empty.
 */
package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ModeloProjetoFacadeSession extends ModeloProjetoFacadeBean implements SessionBean
{

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext()
    {
    }

    public void ejbRemove()
    {
    }
}
