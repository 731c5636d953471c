/*
 * The concrete class the container instantiates; every service method is inherited from
 * LicencaMeldariaSPBean. Passing the SessionContext up through setSessionContext matters because
 * the bean's rollback helper reads that field. Without the super call, a failure in
 * getInformacoesAdicionais would find the context still null.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Container-facing subclass. Its lifecycle methods only delegate to LicencaMeldariaSPBean, and
 * ejbCreate and unsetSessionContext do nothing.
 */
public class LicencaMeldariaSPSession extends LicencaMeldariaSPBean implements javax.ejb.SessionBean {
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }
    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }
    public void unsetSessionContext() {
    }
    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    public void ejbCreate()  throws CreateException {
    }
}
