package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemServicoFacadeHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/OrdemServicoFacade";
  public static final String JNDI_NAME = "mge/serv/ejb/session/OrdemServicoFacadeBean";
  public OrdemServicoFacade create(AuthenticationInfo auth) throws CreateException, java.rmi.RemoteException;
}
