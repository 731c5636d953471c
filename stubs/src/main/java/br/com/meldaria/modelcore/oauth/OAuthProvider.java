// Stand-in for the ERP platform's OAuth provider settings (application id, secret, token URL).
package br.com.meldaria.modelcore.oauth;

/**
 * The registration of this system with an OAuth provider.
 */
public class OAuthProvider {

	private final String appId;
	private final String appSecret;
	private final String tokenLocatorUrl;

	public OAuthProvider(String appId, String appSecret, String tokenLocatorUrl) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.tokenLocatorUrl = tokenLocatorUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getTokenLocatorUrl() {
		return tokenLocatorUrl;
	}
}
