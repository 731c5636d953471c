/*
 * Runs a timed job that syncs user calendars with Office 365 and Google, at most once per
 * configured number of minutes. Each onSchedule call reads the interval parameter and compares it
 * with the last-run time held in the shared AgendadorSincAgenda singleton, returning early if too
 * little time has passed. Otherwise it opens one session, cancels duplicate events, clears
 * cancelled ones, syncs Office when both app parameters are filled, then syncs every eligible
 * Google account in that same session. Office errors are only logged, while Google errors
 * propagate. The last-run time is updated only after all steps finish.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.oauth.OAuthProvider;
import br.com.meldaria.modelcore.oauth.OAuthProviderOffice;
import br.com.meldaria.modelcore.oauth.OfficeCalendarAcess;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class SincronizadorAgendaJobBean implements SessionBean {

	private SessionContext ctx;

	public String getScheduleConfig() throws Exception {
		return "&60000"; // Verificar agenda a cada 1 minuto 
	}

	public void onSchedule() throws Exception {
		// The parameter is cast to BigDecimal and truncated by intValue, so a value of 2.9 gives 2
		// minutes.
		int minutosRequisitarAgenda = ((BigDecimal) MGECoreParameter.getParameter("mge.os.tempo.sincronizar.agenda")).intValue();

		// Zero or negative settings are raised to 1, so the job runs at most once per minute; a
		// setting of 0 becomes 1.
		if (minutosRequisitarAgenda < 1) {
			minutosRequisitarAgenda = 1;
		}

		// Para manter o controle unitário de execução
		AgendadorSincAgenda agendador = AgendadorSincAgenda.getInstance();

		// Null on the first run or after executarAgora, so the sync starts at once without
		// comparing times.
		if (agendador.ultimaExecucao != null) {
			// With an interval of 5, a last run 3 minutes ago makes this skip the whole sync until
			// a later tick.
			if (TimeUtils.getDifferenceInMinutes(new Timestamp(System.currentTimeMillis()), agendador.ultimaExecucao) < minutosRequisitarAgenda) {
				return;
			}
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The whole Google sync for all accounts runs inside this handle, so the session is
			// marked as not able to time out.
			hnd.setCanTimeout(false);
			// Both cleanups run before either provider sync, so the syncs see the event set as it
			// stands after them.
			SincronizadorAgendaUtil.cancelarEventosDuplicados(hnd);
			SincronizadorAgendaUtil.limparEventosCancelados(hnd);
			// Sincronizar as agendas com Office 365
			if (StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.msagenda.app.id")) != null
						&& StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.msagenda.secrets")) != null) {
				// Office sync opens its own session and catches every exception itself, so a
				// failure there never stops the Google sync below.
				sincronizarAgendasOffice();
			}

			// Sincronizar as agendas do contato Google com as agendas Meldaria-W.
			sincronizarAgendasGoogle(hnd);
			
			// Reached only when no step threw; after a Google failure the old timestamp stays, so
			// the next tick tries again.
			agendador.ultimaExecucao = new Timestamp(System.currentTimeMillis());
		} finally {
		    JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an Office calendar client from the provider's app id, secret and token URL and syncs
	 * all calendars in a separate low-priority session. Any exception is swallowed; its stack
	 * trace is logged only when debug mode is on.
	 */
	private void sincronizarAgendasOffice() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			OAuthProvider provider = OAuthProviderOffice.getInstance();
			OfficeCalendarAcess office = new OfficeCalendarAcess(provider.getAppId(), provider.getAppSecret(), provider.getTokenLocatorUrl());
			office.synchronizeAllCalendars();
		} catch (Exception e) {
			if (SincronizadorAgendaUtil.debugMode) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				pw.flush();
				StringBuilder msg = new StringBuilder();
				msg.append("Erro ao sincronizar agenda Office!");
				msg.append(sw.toString());
				
				SincronizadorAgendaUtil.showLog(msg.toString());
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads accounts with SINCAGENDA 'G', a non-null token and a user whose access limit date is
	 * empty or not yet past, then syncs each one in turn with the default calendar name from
	 * parameters. Any Throwable, including errors, is rethrown as MGEModelException, which stops
	 * the remaining accounts.
	 */
	private void sincronizarAgendasGoogle(JapeSession.SessionHandle hnd) throws MGEModelException {
		try {
			SincronizadorAgendaUtil.showLog("Iniciando a sincronização de agendas Meldaria-W <> Google");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> contasAgenda = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("ContaSincAgenda", 
											"this.SINCAGENDA = 'G' AND this.TOKEN IS NOT NULL AND " +
											"EXISTS(SELECT 1 FROM TSIUSU USU WHERE USU.CODUSU = this.CODUSU AND " +
											"(USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbDate()))",
											new Object[0]));
			SincronizadorAgendaUtil.showLog("Temos " + contasAgenda.size() + " contas Google a serem sincronizadas");

			String nomePadraoAgenda = (String) MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");

			for (DynamicVO contaAgendaVO : contasAgenda) {
				SincronizadorAgendaUtil.showLog("Iniciando a sincronização da conta [" + contaAgendaVO.asBigDecimal("CODUSU") + "] " + contaAgendaVO.asString("CONTASINCAGENDA") + "...");

				// The account is reloaded as an entity by CODUSU, which serves as the
				// ContaSincAgenda primary key, so each user has at most one such account.
				PersistentLocalEntity contaAgendaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaSincAgenda", contaAgendaVO.asBigDecimal("CODUSU"));

				SincronizadorAgendaUtil.sincronizarAgenda(contaAgendaEntity, true, nomePadraoAgenda, hnd);

				SincronizadorAgendaUtil.showLog("Sincronização da conta [" + contaAgendaVO.asBigDecimal("CODUSU") + "] " + contaAgendaVO.asString("CONTASINCAGENDA") + " finalizada!");
			}
		} catch (Throwable e) {
			MGEModelException.throwMe(e);
		} 
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Classe para padrão singleton, onde possibilita 
	 * a execução de somente uma instância de task. 
	 */
	public static class AgendadorSincAgenda {

		/**
		 * Lazily created on the first getInstance call and kept for the life of the class.
		 */
		private static AgendadorSincAgenda instance;
		/**
		 * Time the last full sync finished; onSchedule reads and writes it directly, and null
		 * means run at the next tick.
		 */
		private Timestamp ultimaExecucao;

		private AgendadorSincAgenda() {

		}

		public static AgendadorSincAgenda getInstance() {
			if (instance == null) {
				instance = new AgendadorSincAgenda();
			}
			return instance;
		}

		/**
		 * Clearing the time makes the next onSchedule tick run the sync whatever the interval.
		 */
		public synchronized void executarAgora() {
			this.ultimaExecucao = null;
		}

	}
}
