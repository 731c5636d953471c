// Stand-in for the ERP platform's custom module loader (only classes already on the classpath).
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/**
 * Loads classes of custom Java modules registered in the platform. Module jars stored in the
 * database are not installed here, so only classes already on the classpath are found.
 */
public class CustomModuleLoader {

	/**
	 * @return the class, or null when it is not available.
	 */
	public static Class getClass(EntityFacade dwfFacade, BigDecimal codModulo, String className) {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return Class.forName(className, true, cl != null ? cl : CustomModuleLoader.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
