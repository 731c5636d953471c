// Stand-in for the ERP platform's Office 365 calendar access: the accounts' calendars are the local ones of SincronizadorAgendaUtil.
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Synchronises the users' calendars with Office 365: the accounts (entity ContaSincAgenda) with
 * SINCAGENDA 'O', a token, and a user whose access limit date is unset or not yet passed. The calendar
 * server is played by the local calendars of {@link SincronizadorAgendaUtil}; the sign-in with the
 * application's id and secret is not rebuilt.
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
	 * Synchronises each Office 365 account with its calendar named by mge.os.nome.padrao.agenda.sinc.
	 */
	public void synchronizeAllCalendars() throws Exception {
		String nomePadraoAgenda = (String) MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");
		for (PersistentLocalEntity conta : EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ContaSincAgenda",
				"this.SINCAGENDA = 'O' AND this.TOKEN IS NOT NULL AND EXISTS(SELECT 1 FROM TSIUSU USU WHERE USU.CODUSU = this.CODUSU AND "
						+ "(USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbDate()))", new Object[0]))) {
			SincronizadorAgendaUtil.sincronizarAgenda(conta, true, nomePadraoAgenda, null);
		}
	}
}
