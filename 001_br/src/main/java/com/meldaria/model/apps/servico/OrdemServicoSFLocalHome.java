/*
 * Local home whose create takes the caller's authentication info and returns the service-order
 * facade; the two constants hold the names used to look it up.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the service-order session facade.
 */
public interface OrdemServicoSFLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemServicoSFLocal";
	public static final String JNDI_NAME = "ejb/OrdemServicoSFLocal";

	public OrdemServicoSFLocal create(AuthenticationInfo authInfo) throws CreateException;
}
