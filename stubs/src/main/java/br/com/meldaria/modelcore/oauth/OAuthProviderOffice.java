// Stand-in for the ERP platform's Office 365 OAuth registration (read from the parameters).
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * The Office 365 registration: application id and secret from parameters mge.msagenda.app.id and
 * mge.msagenda.secrets, tokens from the Microsoft identity platform.
 */
public class OAuthProviderOffice extends OAuthProvider {

	private static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

	private OAuthProviderOffice(String appId, String appSecret) {
		super(appId, appSecret, TOKEN_URL);
	}

	public static OAuthProvider getInstance() throws Exception {
		return new OAuthProviderOffice((String) MGECoreParameter.getParameter("mge.msagenda.app.id"), (String) MGECoreParameter.getParameter("mge.msagenda.secrets"));
	}
}
