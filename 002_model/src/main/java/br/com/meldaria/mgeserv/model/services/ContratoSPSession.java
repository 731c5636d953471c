/*
 * Container-facing subclass of ContratoSPBean whose activation, passivation, context-setup and
 * removal callbacks forward to the parent bean; the create and unset hooks are empty.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ContratoSPSession extends ContratoSPBean implements SessionBean{
  public void ejbActivate()
    throws EJBException, RemoteException {
    super.ejbActivate();
  }
  public void ejbPassivate()
    throws EJBException, RemoteException {
    super.ejbPassivate();
  }
  public void setSessionContext(SessionContext sessionContext)
    throws EJBException, RemoteException {
    super.setSessionContext(sessionContext);
  }
  /**
   * Empty; nothing the parent set through setSessionContext is cleared here.
   */
  public void unsetSessionContext(){}
  public void ejbRemove()
    throws EJBException, RemoteException {
    super.ejbRemove();
  }
  /**
   * No per-instance initialisation is done on create.
   */
  public void ejbCreate()
    throws CreateException {}
}
