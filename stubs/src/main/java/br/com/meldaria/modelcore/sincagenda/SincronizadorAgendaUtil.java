// Stand-in for the ERP platform's calendar synchronisation (Google, Office 365): a local iCalendar file per account plays the calendar server.
package br.com.meldaria.modelcore.sincagenda;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.LastModified;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.UtcProperty;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

/**
 * Synchronises the users' agendas (entity EventoAgendado) with their calendar accounts (entity
 * ContaSincAgenda: account, token). The outside calendar server is played by a local calendar: one
 * iCalendar file per account and calendar, {@code <folder>/<CODUSU>/<calendar>.ics}, the folder being
 * the setting {@code mgeserv.agenda.dir} (default {@code target/agendas}). The sign-in is not rebuilt:
 * the account's token is taken as valid. An event is written there under UID {@code evento-<NUEVENTO>};
 * a changed occurrence of a recurring event (NUEVENTOPAI, DHINICIOPAI) under its parent's UID with a
 * RECURRENCE-ID, a cancelled one as an EXDATE of its parent. An event records when it was last written
 * to or read from the calendar (DHSINC), an account when it was last synchronised (DHULTSINC). The log
 * goes to standard output; setting {@code mgeserv.agenda.debug=true} turns on debug mode.
 */
public class SincronizadorAgendaUtil {

	public static boolean debugMode = Boolean.getBoolean("mgeserv.agenda.debug");

	private static final String PREFIXO_UID = "evento-";

	/** Writes the message to the log. */
	public static void showLog(String msg) {
		System.out.println("[" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date()) + "] Sincronização de agenda: " + msg);
	}

	/**
	 * Cancels the events that stand for the same occurrence of a recurring event of one user (same
	 * NUEVENTOPAI and DHINICIOPAI), keeping the last one recorded.
	 */
	public static void cancelarEventosDuplicados(JapeSession.SessionHandle hnd) throws Exception {
		for (PersistentLocalEntity evento : EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("EventoAgendado",
				"this.NUEVENTOPAI IS NOT NULL AND NVL(this.CANCELADO, 'N') <> 'S' AND EXISTS(SELECT 1 FROM TCSEAG OUTRO WHERE "
						+ "OUTRO.CODUSU = this.CODUSU AND OUTRO.NUEVENTOPAI = this.NUEVENTOPAI AND OUTRO.DHINICIOPAI = this.DHINICIOPAI "
						+ "AND NVL(OUTRO.CANCELADO, 'N') <> 'S' AND OUTRO.NUEVENTO > this.NUEVENTO)", new Object[0]))) {
			alterar(evento, "CANCELADO", "S");
		}
	}

	/**
	 * Removes the cancelled events that were synchronised from their user's calendar (named by
	 * mge.os.nome.padrao.agenda.sinc), and clears their DHSINC.
	 */
	public static void limparEventosCancelados(JapeSession.SessionHandle hnd) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String nomePadraoAgenda = (String) MGECoreParameter.getParameter("mge.os.nome.padrao.agenda.sinc");
		for (PersistentLocalEntity evento : dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado",
				"this.CANCELADO = 'S' AND this.DHSINC IS NOT NULL", new Object[0]))) {
			DynamicVO eventoVO = evento.getValueObject();
			for (DynamicVO contaVO : dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaSincAgenda", "this.CODUSU = ?",
					new Object[] { eventoVO.asBigDecimal("CODUSU") }))) {
				File arquivo = arquivoAgenda(contaVO, nomePadraoAgenda);
				if (arquivo.exists()) {
					Calendar agenda = lerAgenda(arquivo, null);
					BigDecimal nuEventoPai = eventoVO.asBigDecimal("NUEVENTOPAI");
					removerEventos(agenda, PREFIXO_UID + (nuEventoPai == null ? eventoVO.asBigDecimal("NUEVENTO") : nuEventoPai),
							nuEventoPai == null ? null : eventoVO.asTimestamp("DHINICIOPAI"));
					gravarAgenda(arquivo, agenda);
				}
			}
			alterar(evento, "DHSINC", null);
		}
	}

	/**
	 * Synchronises the account's calendar named nomePadraoAgenda (the account's own name when null):
	 * first brings back the events changed there since they were last synchronised (a cancelled one,
	 * or one deleted there, as CANCELADO; the rule of a recurring one in ICALEXP), then writes there
	 * the user's events marked SINCRONIZAR, and records the time in the account. The local calendar is
	 * always synchronised whole, so completa changes nothing.
	 */
	public static void sincronizarAgenda(PersistentLocalEntity contaAgenda, boolean completa, String nomePadraoAgenda, JapeSession.SessionHandle hnd)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaVO = contaAgenda.getValueObject();
		BigDecimal codUsu = contaVO.asBigDecimal("CODUSU");
		File arquivo = arquivoAgenda(contaVO, nomePadraoAgenda);
		Calendar agenda = lerAgenda(arquivo, arquivo.getName().replaceFirst("\\.ics$", ""));
		Timestamp agora = new Timestamp(System.currentTimeMillis() / 1000 * 1000);

		Set<String> uids = new HashSet<String>();
		for (Object componente : agenda.getComponents(Component.VEVENT)) {
			VEvent ev = (VEvent) componente;
			String uid = ev.getUid() == null ? "" : ev.getUid().getValue();
			uids.add(uid);
			Collection<PersistentLocalEntity> pais = uid.matches(PREFIXO_UID + "\\d+") ? dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado",
					"this.NUEVENTO = ? AND this.CODUSU = ?", new Object[] { new BigDecimal(uid.substring(PREFIXO_UID.length())), codUsu }))
					: Collections.<PersistentLocalEntity>emptyList();
			if (pais.isEmpty()) {
				continue;
			}
			PersistentLocalEntity evento = pais.iterator().next();
			DynamicVO eventoVO = evento.getValueObject();
			Timestamp recorrencia = ev.getRecurrenceId() == null ? null : new Timestamp(ev.getRecurrenceId().getDate().getTime());
			if (recorrencia != null) {
				DynamicVO paiVO = eventoVO;
				Collection<PersistentLocalEntity> ocorrencias = dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado",
						"this.NUEVENTOPAI = ? AND this.DHINICIOPAI = ?", new Object[] { paiVO.asBigDecimal("NUEVENTO"), recorrencia }));
				evento = ocorrencias.isEmpty() ? null : ocorrencias.iterator().next();
				eventoVO = evento == null ? paiVO.buildClone() : evento.getValueObject();
				if (evento == null) {
					eventoVO.setPrimaryKey(null);
					eventoVO.setProperty("NUEVENTO", null);
					eventoVO.setProperty("NUEVENTOPAI", paiVO.asBigDecimal("NUEVENTO"));
					eventoVO.setProperty("DHINICIOPAI", recorrencia);
					eventoVO.setProperty("ICALEXP", null);
					eventoVO.setProperty("DHSINC", paiVO.asTimestamp("DHSINC"));
				}
			}
			Timestamp dhSinc = eventoVO.asTimestamp("DHSINC");
			UtcProperty modificacao = ev.getLastModified() != null ? ev.getLastModified() : ev.getDateStamp();
			if (dhSinc == null || modificacao == null || modificacao.getDateTime().getTime() <= dhSinc.getTime()) {
				continue;
			}
			Date inicio = ev.getStartDate().getDate();
			eventoVO.setProperty("CANCELADO", ev.getStatus() != null && "CANCELLED".equals(ev.getStatus().getValue()) ? "S" : "N");
			eventoVO.setProperty("DESCRABREV", ev.getSummary() == null ? null : ev.getSummary().getValue());
			eventoVO.setProperty("DESCRLONGA", ev.getDescription() == null ? null : ev.getDescription().getValue());
			eventoVO.setProperty("LOCALEVENTO", ev.getLocation() == null ? null : ev.getLocation().getValue());
			eventoVO.setProperty("DHINICIO", new Timestamp(inicio.getTime()));
			eventoVO.setProperty("DHFINAL", new Timestamp(ev.getEndDate() == null ? inicio.getTime() : ev.getEndDate().getDate().getTime()));
			eventoVO.setProperty("DIATODO", inicio instanceof DateTime ? "N" : "S");
			if (recorrencia == null) {
				eventoVO.setProperty("ICALEXP", ev.getProperty(Property.RRULE) == null ? null : ev.toString());
			}
			eventoVO.setProperty("DHSINC", agora);
			if (evento == null) {
				dwfFacade.createEntity("EventoAgendado", (EntityVO) eventoVO);
			} else {
				evento.setValueObject((EntityVO) eventoVO);
			}
		}

		for (PersistentLocalEntity evento : dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado",
				"this.CODUSU = ? AND this.NUEVENTOPAI IS NULL AND this.DHSINC IS NOT NULL AND NVL(this.CANCELADO, 'N') <> 'S'", new Object[] { codUsu }))) {
			if (!uids.contains(PREFIXO_UID + evento.getValueObject().asBigDecimal("NUEVENTO"))) {
				alterar(evento, "CANCELADO", "S");
			}
		}

		for (PersistentLocalEntity evento : dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado",
				"this.CODUSU = ? AND this.SINCRONIZAR = 'S' AND this.NUEVENTOPAI IS NULL AND NVL(this.CANCELADO, 'N') <> 'S'", new Object[] { codUsu }))) {
			DynamicVO eventoVO = evento.getValueObject();
			String uid = PREFIXO_UID + eventoVO.asBigDecimal("NUEVENTO");
			removerEventos(agenda, uid, null);
			VEvent mestre = montarEvento(eventoVO, uid, agora);
			if (eventoVO.asString("ICALEXP") != null) {
				VEvent regra = ICalendarUtils.getVEvent(ICalendarUtils.removerTimeZone(eventoVO.asString("ICALEXP")));
				mestre.getProperties().addAll(regra.getProperties(Property.RRULE));
				mestre.getProperties().addAll(regra.getProperties(Property.EXDATE));
			}
			agenda.getComponents().add(mestre);
			Collection<PersistentLocalEntity> ocorrencias = dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ?",
					new Object[] { eventoVO.asBigDecimal("NUEVENTO") }));
			Set<Long> alteradas = new HashSet<Long>();
			for (PersistentLocalEntity ocorrencia : ocorrencias) {
				if (!"S".equals(ocorrencia.getValueObject().asString("CANCELADO"))) {
					alteradas.add(Long.valueOf(ocorrencia.getValueObject().asTimestamp("DHINICIOPAI").getTime()));
				}
			}
			for (PersistentLocalEntity ocorrencia : ocorrencias) {
				DynamicVO ocorrenciaVO = ocorrencia.getValueObject();
				DateTime dhInicioPai = new DateTime(ocorrenciaVO.asTimestamp("DHINICIOPAI"));
				if ("S".equals(ocorrenciaVO.asString("CANCELADO"))) {
					// Not when another row stands for the occurrence, nor when the rule already excludes it.
					boolean excluida = alteradas.contains(Long.valueOf(dhInicioPai.getTime()));
					for (Object exDate : mestre.getProperties(Property.EXDATE)) {
						for (Object data : ((ExDate) exDate).getDates()) {
							excluida |= ((Date) data).getTime() == dhInicioPai.getTime();
						}
					}
					if (!excluida) {
						DateList datas = new DateList(Value.DATE_TIME);
						datas.add(dhInicioPai);
						mestre.getProperties().add(new ExDate(datas));
					}
				} else {
					VEvent alterada = montarEvento(ocorrenciaVO, uid, agora);
					alterada.getProperties().add(new RecurrenceId(dhInicioPai));
					agenda.getComponents().add(alterada);
					alterar(ocorrencia, "DHSINC", agora);
				}
			}
			alterar(evento, "DHSINC", agora);
		}
		gravarAgenda(arquivo, agenda);
		alterar(contaAgenda, "DHULTSINC", agora);
	}

	/**
	 * @return whether the user's calendar is up to date: true for a user without a synchronised account
	 *         (entity ContaSincAgenda with a token); for one with it, whether the account was synchronised
	 *         within the last two intervals of mge.os.tempo.sincronizar.agenda minutes (one run may be late).
	 */
	public static boolean sincronizacaoEmDia(BigDecimal codUsu) throws Exception {
		if (EntityDefinitions.find("ContaSincAgenda") == null) {
			return true;
		}
		Collection<DynamicVO> contas = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("ContaSincAgenda", "this.CODUSU = ? AND this.TOKEN IS NOT NULL", new Object[] { codUsu }));
		if (contas.isEmpty()) {
			return true;
		}
		Timestamp dhUltSinc = contas.iterator().next().asTimestamp("DHULTSINC");
		BigDecimal minutos = (BigDecimal) MGECoreParameter.getParameter("mge.os.tempo.sincronizar.agenda");
		int intervalo = Math.max(1, minutos == null ? 1 : minutos.intValue());
		return dhUltSinc != null && System.currentTimeMillis() - dhUltSinc.getTime() <= 2L * intervalo * 60000;
	}

	private static void alterar(PersistentLocalEntity entidade, String campo, Object valor) throws Exception {
		DynamicVO vo = entidade.getValueObject();
		vo.setProperty(campo, valor);
		entidade.setValueObject((EntityVO) vo);
	}

	private static File arquivoAgenda(DynamicVO contaVO, String nomePadraoAgenda) {
		String nome = nomePadraoAgenda == null || nomePadraoAgenda.trim().length() == 0 ? contaVO.asString("CONTASINCAGENDA") : nomePadraoAgenda;
		File pasta = new File(System.getProperty("mgeserv.agenda.dir", "target" + File.separator + "agendas"), contaVO.asBigDecimal("CODUSU").toString());
		return new File(pasta, nome + ".ics");
	}

	/** The calendar of the file, or a new one with that name when the file does not exist yet. */
	private static Calendar lerAgenda(File arquivo, String nome) throws Exception {
		if (arquivo.exists()) {
			try (Reader in = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
				return new CalendarBuilder().build(in);
			}
		}
		Calendar agenda = new Calendar();
		agenda.getProperties().add(new ProdId("-//mgeserv//agenda//PT"));
		agenda.getProperties().add(Version.VERSION_2_0);
		agenda.getProperties().add(new XProperty("X-WR-CALNAME", nome));
		return agenda;
	}

	private static void gravarAgenda(File arquivo, Calendar agenda) throws Exception {
		arquivo.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.UTF_8)) {
			new CalendarOutputter(false).output(agenda, out);
		}
	}

	/** Removes the events of the UID: all of them, or only the occurrence that starts at recorrencia. */
	private static void removerEventos(Calendar agenda, String uid, Timestamp recorrencia) {
		agenda.getComponents().removeIf(c -> c instanceof VEvent && ((VEvent) c).getUid() != null && uid.equals(((VEvent) c).getUid().getValue())
				&& (recorrencia == null || ((VEvent) c).getRecurrenceId() != null && ((VEvent) c).getRecurrenceId().getDate().getTime() == recorrencia.getTime()));
	}

	private static VEvent montarEvento(DynamicVO eventoVO, String uid, Timestamp agora) {
		boolean diaTodo = "S".equals(eventoVO.asString("DIATODO"));
		VEvent ev = new VEvent();
		PropertyList<Property> props = ev.getProperties();
		props.add(new Uid(uid));
		props.add(new LastModified(new DateTime(agora)));
		props.add(new DtStart(diaTodo ? new Date(eventoVO.asTimestamp("DHINICIO")) : new DateTime(eventoVO.asTimestamp("DHINICIO"))));
		if (!diaTodo && eventoVO.asTimestamp("DHFINAL") != null) {
			props.add(new DtEnd(new DateTime(eventoVO.asTimestamp("DHFINAL"))));
		}
		props.add(new Summary(eventoVO.asString("DESCRABREV")));
		if (eventoVO.asString("DESCRLONGA") != null) {
			props.add(new Description(eventoVO.asString("DESCRLONGA")));
		}
		if (eventoVO.asString("LOCALEVENTO") != null) {
			props.add(new Location(eventoVO.asString("LOCALEVENTO")));
		}
		return ev;
	}
}
