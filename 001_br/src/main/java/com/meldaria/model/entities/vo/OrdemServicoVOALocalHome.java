package com.meldaria.model.entities.vo;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Home of {@link OrdemServicoVOALocal}, bound as "ejb/OrdemServicoVOALocal".
 */
public interface OrdemServicoVOALocalHome extends EJBLocalHome {

	String JNDI_NAME = "ejb/OrdemServicoVOALocal";

	OrdemServicoVOALocal create() throws CreateException;
}
