/*
 * Concrete session-bean class the container instantiates, forwarding lifecycle callbacks to
 * ProjetoSPBean.
 */
package br.com.meldaria.mgeserv.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ProjetoSPSession
  extends ProjetoSPBean
  implements SessionBean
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

  public void setSessionContext(SessionContext sessionContext)
    throws EJBException, RemoteException
  {
    super.setSessionContext(sessionContext);
  }

  /**
   * Not a SessionBean callback; unlike the others it does not reach the superclass.
   */
  public void unsetSessionContext(){}

  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  /**
   * The empty no-argument ejbCreate pairs with ProjetoSPHome.create(), since every home create
   * method needs a matching ejbCreate.
   */
  public void ejbCreate()
    throws CreateException
  {
  }
}
