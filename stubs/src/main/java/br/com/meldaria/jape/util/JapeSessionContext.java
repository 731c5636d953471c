// Stand-in for the ERP platform's session context (the properties of the thread's persistence session).
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Properties of the current persistence session (the same ones {@link JapeSession#putProperty} holds): the
 * logged-in user, flags read by listeners, ... They end with the outermost session.
 */
public class JapeSessionContext {

	public static void putProperty(String name, Object value) {
		JapeSession.putProperty(name, value);
	}

	public static Object getProperty(String name) {
		return JapeSession.getProperty(name);
	}

	public static <T> T getProperty(String name, T defaultValue) {
		return JapeSession.getProperty(name, defaultValue);
	}

	/** The property's value; fails when it is not set. */
	public static Object getRequiredProperty(String name) {
		Object value = JapeSession.getProperty(name);
		if (value == null) {
			throw new IllegalStateException("Propriedade de contexto não definida: " + name);
		}
		return value;
	}

	public static Object removeProperty(String name) {
		Object value = JapeSession.getProperty(name);
		JapeSession.removeProperty(name);
		return value;
	}

	public static void clear() {
		JapeSession.clearProperties();
	}
}
