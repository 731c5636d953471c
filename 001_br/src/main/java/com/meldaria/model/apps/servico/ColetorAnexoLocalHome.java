/*
 * Local home of the attachment collector bean: create yields its local view, and the two constants
 * hold its lookup names.
 */
package com.meldaria.model.apps.servico;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ColetorAnexoLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ColetorAnexoLocal";
    public static final String JNDI_NAME = "ColetorAnexoLocal";
    
    public ColetorAnexoLocal create() throws CreateException;
}
