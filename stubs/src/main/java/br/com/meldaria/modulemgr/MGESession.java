// Stand-in for the ERP platform's web session helper (the main session a child window shares).
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {

	/** The main session of a window's session; with one window per session it is the session itself. */
	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
