package br.com.meldaria.mgeserv.model.facades;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete session bean. Lifecycle callbacks do nothing, the session context is kept by the parent,
 * and ejbCreate(AuthenticationInfo) for ProjetoFacadeHome.create comes from the parent.
 */
public class ProjetoFacadeSession extends ProjetoFacadeBean implements SessionBean
{

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException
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
