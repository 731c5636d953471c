// Stand-in for the ERP platform's per-request warning messages (shown to the user after the operation).
package com.meldaria.dao.util;

import java.util.logging.Logger;

/**
 * Warnings raised while the current request runs.
 */
public class ThreadMessage {

	private static final Logger LOG = Logger.getLogger(ThreadMessage.class.getName());

	/**
	 * Adds a warning for the current request.
	 */
	public static void addMessage(String message) {
		LOG.warning(message);
	}
}
