// Stand-in for the ERP platform's calendar synchronisation with Google (refuses: no Google calendar service here).
package br.com.meldaria.modelcore.sincagenda;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Synchronises the users' calendars (entity ContaSincAgenda: account, token) with Google Calendar.
 * This installation has no connection to Google Calendar, so synchronising an account is refused,
 * and a user with a synchronised account is never up to date. The log goes to standard output;
 * setting {@code mgeserv.agenda.debug=true} turns on debug mode.
 */
public class SincronizadorAgendaUtil {

	public static boolean debugMode = Boolean.getBoolean("mgeserv.agenda.debug");

	/** Writes the message to the log. */
	public static void showLog(String msg) {
		System.out.println("[" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "] Sincronização de agenda: " + msg);
	}

	/** Events are only duplicated by a synchronisation, which does not run here: nothing to cancel. */
	public static void cancelarEventosDuplicados(JapeSession.SessionHandle hnd) {
	}

	/** Cancelled events are only removed from a synchronised calendar, which does not exist here. */
	public static void limparEventosCancelados(JapeSession.SessionHandle hnd) {
	}

	/**
	 * @throws Exception always: Google Calendar is not available here.
	 */
	public static void sincronizarAgenda(PersistentLocalEntity contaAgenda, boolean completa, String nomePadraoAgenda, JapeSession.SessionHandle hnd)
			throws Exception {
		throw new Exception("Sincronização com o Google Agenda não está disponível nesta instalação.");
	}

	/**
	 * @return whether the user's calendar is up to date: true for a user without a synchronised account
	 *         (entity ContaSincAgenda with a token), false otherwise, since no synchronisation runs here.
	 */
	public static boolean sincronizacaoEmDia(BigDecimal codUsu) throws Exception {
		if (EntityDefinitions.find("ContaSincAgenda") == null) {
			return true;
		}
		return EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("ContaSincAgenda", "this.CODUSU = ? AND this.TOKEN IS NOT NULL", new Object[] { codUsu })).isEmpty();
	}
}
