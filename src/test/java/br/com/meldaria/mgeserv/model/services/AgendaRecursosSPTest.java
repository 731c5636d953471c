/*
 * Runs against one H2 database loaded once from three scripts, as user 10. The tests are ordered
 * because each builds on the data the earlier ones leave behind. The tests cover loading, printing
 * and mailing agendas, creating and cancelling events, and opening an OS from an event. They also
 * check the sync job that writes calendar files per user into a temporary folder and reads edits
 * back from them.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import br.com.meldaria.mgeserv.model.facades.SincronizadorAgendaJobBean;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

/**
 * On the agendas of users 30 and 31 in the week of 14/12/2026 (examples/agenda.sql):
 * the daily meeting of 31 recurs 14-18/12, its 16/12 occurrence moved to the afternoon and its 17/12 one
 * cancelled. The jobs run in order (the event maintenance changes the events the agenda reads); the last synchronises them with local calendars.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgendaRecursosSPTest {

	/**
	 * Scripts run in this order once for all five tests; rows written by one test remain for the
	 * next.
	 */
	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j68;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// Events created in the tests are recorded with this user as the one who created them, as
		// the CODUSULANCADOR check shows.
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
		Start.sql("examples/agenda.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	/**
	 * Reads the request from a file in examples and closes the stream once the call returns.
	 */
	private static ServiceContext call(String service, String exemplo) throws Exception {
		try (InputStream in = new FileInputStream("examples/" + exemplo)) {
			return Start.callService(service, in);
		}
	}

	/**
	 * Wraps the given body in serviceRequest/requestBody for requests built inline.
	 */
	private static ServiceContext callBody(String service, String body) throws Exception {
		return Start.callService(service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
	}

	private static Object valor(String sql) throws Exception {
		return AcessoBanco.valor(sql);
	}

	/** The task starts of the lane of the user, in order. */
	private static List<String> tarefas(ServiceContext ctx, String codUsu) {
		List<String> inicios = new ArrayList<String>();
		for (Object l : ctx.getBodyElement().getChild("timeline").getChildren("lane")) {
			Element lane = (Element) l;
			// Lanes of other users are skipped; if no lane matches, the list is empty.
			if (codUsu.equals(lane.getAttributeValue("id"))) {
				for (Object t : lane.getChildren("task")) {
					// Each entry is the task's start and its TIPO, for example "... 09:00:00
					// ESTATICO".
					inicios.add(((Element) t).getAttributeValue("start") + " " + ((Element) t).getAttributeValue("TIPO"));
				}
			}
		}
		return inicios;
	}

	@Test
	@Order(1)
	void mostraImprimeEEnviaAgendas() throws Exception {
		ServiceContext agendas = call("AgendaRecursosSP.carregarAgendas", "agenda-carregar.xml");
		assertNull(agendas.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("14/12/2026 09:00:00 ESTATICO", "15/12/2026 14:00:00 ESTATICO"), tarefas(agendas, "30"));
		// The moved occurrence appears as a static task in the afternoon, and the cancelled one is
		// missing from the four listed.
		assertEquals(List.of("14/12/2026 08:00:00 DINAMICO", "15/12/2026 08:00:00 DINAMICO", "16/12/2026 15:00:00 ESTATICO",
				"18/12/2026 08:00:00 DINAMICO"), tarefas(agendas, "31"));

		ServiceContext recorrencia = call("AgendaRecursosSP.carregarRecorrencia", "agenda-recorrencia.xml");
		Element recurrence = recorrencia.getBodyElement().getChild("recurrence");
		assertEquals("DAILY", recurrence.getAttributeValue("frequency"));
		// A daily rule with 5 occurrences.
		assertEquals("5", recurrence.getAttributeValue("count"));

		ServiceContext impressao = call("AgendaRecursosSP.imprimirAgendas", "agenda-imprimir.xml");
		assertNull(impressao.getAttribute(Start.ERROR_ATTRIBUTE));
		// The response carries only a key; the PDF itself sits in the HTTP session under that key.
		SessionFile pdf = (SessionFile) impressao.getHttpSessionAttribute(impressao.getBodyElement().getChild("chave").getAttributeValue("valor"));
		assertEquals("application/pdf", pdf.getContentType());
		// The first bytes must be the PDF header.
		assertTrue(new String(pdf.get(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		// Without a sending configuration the call is cancelled, asking the client about the partners of the events.
		ServiceContext pergunta = call("AgendaRecursosSP.enviarAgendasEmail", "agenda-email-parceiros.xml");
		assertNotNull(pergunta.getAttribute(Start.ERROR_ATTRIBUTE));
		assertTrue(pergunta.hasClientEvent("br.com.meldaria.mgeserv.event.envio.email"));
		String resposta = pergunta.buildResponse((Throwable) pergunta.getAttribute(Start.ERROR_ATTRIBUTE));
		// The question lists partners 300 and 301 as attributes in the response.
		assertTrue(resposta.contains("CODPARC=\"300\"") && resposta.contains("CODPARC=\"301\""), resposta);

		assertNull(call("AgendaRecursosSP.enviarAgendasEmail", "agenda-email-enviar.xml").getAttribute(Start.ERROR_ATTRIBUTE));
		// Two messages with the PDF attached were queued for the partners' addresses. compareTo is
		// used because it ignores the BigDecimal scale that COUNT(*) returns.
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) valor(
				"SELECT COUNT(*) FROM TMDFMG F JOIN TMDAXM X ON X.CODFILA = F.CODFILA JOIN TMDAMG A ON A.NUANEXO = X.NUANEXO "
						+ "WHERE F.ASSUNTO = 'Agenda da semana' AND A.TIPO = 'application/pdf' AND F.EMAIL IN ('norte@example.com', 'sul@example.com')")));
	}

	@Test
	@Order(2)
	void semUsuariosNaoHaAgendaParaImprimir() throws Exception {
		// An empty user list leaves nothing to print, and the service refuses.
		ServiceContext ctx = callBody("AgendaRecursosSP.imprimirAgendas", "<params start='14/12/2026' end='18/12/2026' agruparPor='P'><users/></params>");
		Throwable erro = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(ctx.buildResponse(erro).contains("Não existem agendas para serem impressas."));
	}

	@Test
	@Order(3)
	void mantemEventosEAbreOS() throws Exception {
		assertNull(call("AgendaRecursosSP.salvarEvento", "agenda-salvar.xml").getAttribute(Start.ERROR_ATTRIBUTE));
		BigDecimal nuEvento = (BigDecimal) valor("SELECT NUEVENTO FROM TCSEAG WHERE DESCRABREV = 'Reunião de kickoff'");
		// The new event is found by its description; its creator is user 10.
		assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) valor("SELECT CODUSULANCADOR FROM TCSEAG WHERE NUEVENTO = " + nuEvento)));

		assertNull(call("AgendaRecursosSP.cancelarEvento", "agenda-cancelar.xml").getAttribute(Start.ERROR_ATTRIBUTE));
		// Event 1 is cancelled, and a request without a valid event gets an error.
		assertEquals("S", valor("SELECT CANCELADO FROM TCSEAG WHERE NUEVENTO = 1"));
		assertNotNull(call("AgendaRecursosSP.cancelarEvento", "agenda-cancelar-sem-evento.xml").getAttribute(Start.ERROR_ATTRIBUTE));

		Element arvore = call("AgendaRecursosSP.montaArvoreProjetoEtapa", "agenda-arvore.xml").getBodyElement().getChild("arvore");
		// The tree nests project, then stage, then sub-stage.
		Element etapa1 = arvore.getChild("item").getChild("item");
		assertEquals("Levantamento", etapa1.getAttributeValue("descricao"));
		assertEquals("Entrevistas", etapa1.getChild("item").getAttributeValue("descricao"));

		// The OS opened from event 2 is tied to it.
		ServiceContext os = call("AgendaRecursosSP.incluirOSsimplificado", "agenda-incluir-os.xml");
		assertNull(os.getAttribute(Start.ERROR_ATTRIBUTE));
		String numOs = os.getBodyElement().getChild("ordemServico").getAttributeValue("NUMOS");
		assertEquals(0, new BigDecimal(numOs).compareTo((BigDecimal) valor("SELECT NUMOS FROM TCSEAG WHERE NUEVENTO = 2")));
		// The new OS belongs to contract 100; a request without a reason is refused.
		assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) valor("SELECT NUMCONTRATO FROM TCSOSE WHERE NUMOS = " + numOs)));
		assertNotNull(call("AgendaRecursosSP.incluirOSsimplificado", "agenda-incluir-os-sem-motivo.xml").getAttribute(Start.ERROR_ATTRIBUTE));
	}

	@Test
	@Order(4)
	void negociacoesDoParceiro() throws Exception {
		Element negociacoes = call("AgendaRecursosSP.getNegociacoes", "agenda-negociacoes.xml").getBodyElement().getChild("negociacoes");
		List<String> tipos = new ArrayList<String>();
		for (Object n : negociacoes.getChildren("negociacao")) {
			tipos.add(((Element) n).getAttributeValue("tipo") + ":" + ((Element) n).getAttributeValue("numNegociacao"));
		}
		// Negotiations come back in type order: type 1 number 310, then type 2 number 320.
		assertEquals(List.of("1:310", "2:320"), tipos);
	}

	@Test
	@Order(5)
	void sincronizaAgendasComAsContas() throws Exception {
		// A new temporary folder for each run. The job writes one folder per user, each holding an
		// .ics file.
		Path pasta = Files.createTempDirectory("agendas");
		System.setProperty("mgeserv.agenda.dir", pasta.toString());
		try {
			Start.sql("examples/agenda-conta-google.sql");
			Start.job("SincronizadorAgendaJob", new PrintStream(new ByteArrayOutputStream()));
			// The files are named per user folder, 30 and 31.
			Path agenda30 = pasta.resolve("30/Meldaria-W.ics");
			Path agenda31 = pasta.resolve("31/Meldaria-W.ics");
			assertTrue(Files.readString(agenda30).contains("UID:evento-2"));
			String ics31 = Files.readString(agenda31);
			// The recurrence, the moved occurrence and the excluded occurrence are all exported.
			assertTrue(ics31.contains("RRULE:FREQ=DAILY;COUNT=5") && ics31.contains("RECURRENCE-ID:20261216T080000")
					&& ics31.contains("EXDATE:20261217T080000"), ics31);
			// The expired user 32 is not synchronised, and only his lane shows a connection problem.
			assertFalse(Files.exists(pasta.resolve("32")));
			ServiceContext agendas = callBody("AgendaRecursosSP.carregarAgendas",
					"<params start='14/12/2026' end='18/12/2026'><users><user code='30'/><user code='31'/><user code='32'/></users></params>");
			for (Object l : agendas.getBodyElement().getChild("timeline").getChildren("lane")) {
				Element lane = (Element) l;
				// Only lane 32 has CONNECTIONPROBLEM 'S'.
				assertEquals("32".equals(lane.getAttributeValue("id")) ? "S" : "N", lane.getAttributeValue("CONNECTIONPROBLEM"));
			}

			// The meeting's rule is shortened in the calendar (changed there after the run), the training is cancelled in the agenda.
			Files.writeString(agenda31, ics31.replace("COUNT=5", "COUNT=3").replaceFirst("LAST-MODIFIED:\\w+", "LAST-MODIFIED:20990101T000000Z")
					.replace("SUMMARY:Reunião diária\r\n", "SUMMARY:Reunião curta\r\n"));
			assertNull(callBody("AgendaRecursosSP.cancelarEvento", "<evento nuEvento='2'/>").getAttribute(Start.ERROR_ATTRIBUTE));
			// In the second run, LAST-MODIFIED set far in the future makes the calendar copy
			// newer, so its rule and summary go back into event 4, and the cancelled event 2 drops
			// out of user 30's file.
			SincronizadorAgendaJobBean.AgendadorSincAgenda.getInstance().executarAgora();
			Start.job("SincronizadorAgendaJob", new PrintStream(new ByteArrayOutputStream()));
			assertEquals("Reunião curta", valor("SELECT DESCRABREV FROM TCSEAG WHERE NUEVENTO = 4"));
			assertTrue(((String) valor("SELECT ICALEXP FROM TCSEAG WHERE NUEVENTO = 4")).contains("COUNT=3"));
			assertFalse(Files.readString(agenda30).contains("UID:evento-2"));
		} finally {
			// Cleared even if an assertion fails, so no later test writes into this folder.
			System.clearProperty("mgeserv.agenda.dir");
		}
	}
}
