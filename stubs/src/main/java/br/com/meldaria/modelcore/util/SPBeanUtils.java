// Stand-in for the ERP platform's helpers for service-provider beans.
package br.com.meldaria.modelcore.util;

import javax.ejb.SessionContext;

import br.com.meldaria.modelcore.MGEModelException;

public class SPBeanUtils {

	/** Marks the container transaction for rollback and rethrows the failure as an MGEModelException. */
	public static void throwExceptionRollingBack(Exception e, SessionContext ctx) throws MGEModelException {
		if (ctx != null) {
			ctx.setRollbackOnly();
		}
		MGEModelException.throwMe(e);
	}
}
