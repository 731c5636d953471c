// Stand-in for the ERP platform's outgoing e-mail configuration (read from settings).
package br.com.meldaria.modelcore.senders;

/**
 * The platform's outgoing e-mail account. Values come from the settings (system properties)
 * {@code mgeserv.mail.from}, {@code mgeserv.mail.smtp.host}, {@code mgeserv.mail.smtp.user},
 * {@code mgeserv.mail.smtp.password} and {@code mgeserv.mail.smtp.security} (e.g. "SSL", "TLS").
 */
public class ConfigEmailUtil {

	/**
	 * Sender, server, account and connection type of the outgoing e-mail.
	 */
	public static class ConfigEMail {

		private final String remetente;
		private final String servSMTP;
		private final String usuEMail;
		private final String senhaEMail;
		private final String typeConnection;

		public ConfigEMail(String remetente, String servSMTP, String usuEMail, String senhaEMail, String typeConnection) {
			this.remetente = remetente;
			this.servSMTP = servSMTP;
			this.usuEMail = usuEMail;
			this.senhaEMail = senhaEMail;
			this.typeConnection = typeConnection;
		}

		public String getRemetente() {
			return remetente;
		}

		public String getServSMTP() {
			return servSMTP;
		}

		public String getUsuEMail() {
			return usuEMail;
		}

		public String getSenhaEMail() {
			return senhaEMail;
		}

		public String getTypeConnection() {
			return typeConnection;
		}
	}

	/**
	 * @return the configured outgoing account (values may be null when not set).
	 */
	public static ConfigEMail getConfigEMail() {
		return new ConfigEMail(System.getProperty("mgeserv.mail.from"), System.getProperty("mgeserv.mail.smtp.host"),
				System.getProperty("mgeserv.mail.smtp.user"), System.getProperty("mgeserv.mail.smtp.password"),
				System.getProperty("mgeserv.mail.smtp.security"));
	}
}
