// Stand-in for the ERP platform's Office 365 calendar access (refuses: no Office 365 service here).
package br.com.meldaria.modelcore.oauth;

/**
 * Synchronises the users' calendars with Office 365. This installation has no connection to
 * Office 365, so synchronisation is refused.
 */
public class OfficeCalendarAcess {

	private final String appId;
	private final String appSecret;
	private final String tokenLocatorUrl;

	public OfficeCalendarAcess(String appId, String appSecret, String tokenLocatorUrl) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.tokenLocatorUrl = tokenLocatorUrl;
	}

	/**
	 * @throws Exception always: Office 365 is not available here.
	 */
	public void synchronizeAllCalendars() throws Exception {
		throw new Exception("Sincronização de agendas com o Office 365 (aplicativo " + appId + ") não está disponível nesta instalação.");
	}
}
