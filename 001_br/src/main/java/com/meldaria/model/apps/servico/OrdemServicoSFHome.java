package com.meldaria.model.apps.servico;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the service-order session facade; each create opens a facade for the given user.
 */
public interface OrdemServicoSFHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemServicoSFRemote";
	public static final String JNDI_NAME = "ejb/OrdemServicoSFRemote";

	public OrdemServicoSF create(AuthenticationInfo authInfo) throws CreateException, RemoteException;
}
