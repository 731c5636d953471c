// Stand-in for the ERP platform's EJB home locator (looks homes up in the in-process container).
package com.meldaria.util;

import javax.naming.NamingException;

import br.com.meldaria.platform.EjbContainer;

/**
 * Finds EJB homes by JNDI name.
 */
public class ServiceLocator {

	/** The home bound under jndiName, as the given home type. */
	public static <T> T getHome(String jndiName, Class<T> homeClass) throws NamingException {
		Object home = EjbContainer.getInstance().lookup(jndiName);
		if (!homeClass.isInstance(home)) {
			throw new NamingException(jndiName + " não é um " + homeClass.getName());
		}
		return homeClass.cast(home);
	}
}
