// Stand-in for the ERP platform's per-login model sessions (attributes kept between calls of one login).
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One attribute map per login (authentication id), kept while the process runs.
 */
public class ModelSessionManager {

	private static final ModelSessionManager SINGLETON = new ModelSessionManager();

	private final Map<Object, ModelSession> sessions = new HashMap<Object, ModelSession>();

	public static ModelSessionManager getSingleton() {
		return SINGLETON;
	}

	/** The session of that login, created on first use. */
	public synchronized ModelSession getSession(Object authenticationID) {
		ModelSession s = sessions.get(authenticationID);
		if (s == null) {
			s = new ModelSession();
			sessions.put(authenticationID, s);
		}
		return s;
	}

	/** Attributes of one login. */
	public static class ModelSession {

		private final Map<String, Object> attributes = new HashMap<String, Object>();

		public synchronized Object getAttribute(String name) {
			return attributes.get(name);
		}

		public synchronized void putAttribute(String name, Object value) {
			attributes.put(name, value);
		}

		public synchronized void removeAttribute(String name) {
			attributes.remove(name);
		}
	}
}
