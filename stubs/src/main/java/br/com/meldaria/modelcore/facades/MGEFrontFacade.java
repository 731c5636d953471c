// Stand-in for the ERP platform's front facade of the web session (parameters and module beans).
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.ServiceLocator;

import java.lang.reflect.Method;

import javax.ejb.EJBObject;

/**
 * What the web layer offers to services: parameters and the beans of the modules.
 */
public class MGEFrontFacade {

	/** @return the parameter's value. */
	public Object getMGEParameter(String chave) throws Exception {
		return MGECoreParameter.getParameter(chave);
	}

	/**
	 * @return a bean of the module whose home interface is given (looked up by the home's JNDI_NAME and
	 *         created for the logged user when its create method asks for one).
	 */
	public EJBObject getModuleFacade(Class<?> homeClass) throws Exception {
		String jndi = (String) homeClass.getField("JNDI_NAME").get(null);
		Object home = ServiceLocator.getHome(jndi, homeClass);
		for (Method m : homeClass.getMethods()) {
			if ("create".equals(m.getName())) {
				if (m.getParameterCount() == 0) {
					return (EJBObject) m.invoke(home);
				}
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == AuthenticationInfo.class) {
					return (EJBObject) m.invoke(home, AuthenticationInfo.getCurrent());
				}
			}
		}
		throw new IllegalStateException("A interface " + homeClass.getName() + " não possui método create utilizável.");
	}
}
