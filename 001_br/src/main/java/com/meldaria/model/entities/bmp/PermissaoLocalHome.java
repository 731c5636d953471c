package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.PermissaoPK;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Home Interface para a classe.
 * 
 *   => Entity bean que representa as Permissões de acesso.
 * 
 */
public interface PermissaoLocalHome extends EJBLocalHome {

    /**
     * This is the same bean as JNDI_NAME, prefixed for lookup inside the calling component's
     * environment.
     */
    public static final String COMP_NAME="java:comp/env/ejb/PermissaoLocal";

    /**
     * Use COMP_NAME instead when looking up through java:comp/env.
     */
    public static final String JNDI_NAME="ejb/PermissaoLocal";

    /**
	 * @param id
	 * @return Permissao
	 * @exception javax.ejb.FinderException
	 * @ejb.interface-method view-type="local"
	 */
    public PermissaoLocal findByPrimaryKey(PermissaoPK id)
	throws FinderException;
}
