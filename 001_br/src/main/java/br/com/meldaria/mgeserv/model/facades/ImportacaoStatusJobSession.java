package br.com.meldaria.mgeserv.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete session bean for ImportacaoStatusJobBean, which declares none of the lifecycle callbacks
 * but setSessionContext. The bean keeps no conversational state, so activation, passivation and
 * removal have nothing to do.
 */
public class ImportacaoStatusJobSession extends ImportacaoStatusJobBean implements SessionBean {
    public void ejbActivate() throws EJBException, RemoteException {
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
    }
    
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }
    
    public void unsetSessionContext() {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
    }
    
    /**
     * No-argument create, matching ImportacaoStatusJobLocalHome.create(); nothing needs to be prepared.
     */
    public void ejbCreate() throws CreateException {
    }
    
}
