package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * A scheduled call is copied to every weekday (and the Saturdays asked for) up to the final
 * date, keeping its time and duration; the grid shows the contact's phone, else the partner's, and
 * offers no personalised filters.
 */
class RelacionamentoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j60;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/relacionamentos.sql");
	}

	private static ServiceContext lanca(String numero) throws Exception {
		return Start.callService("RelacionamentoSP.lancaRelacionamentosEmPeriodo", new ByteArrayInputStream(
				("<serviceRequest><requestBody><params numeroRelacionamento='" + numero + "' dataFinal='23/12/2026' sabados='true' domingos='false'/>"
						+ "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
	}

	private static String load(Map<String, String> filtro) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", "Relacionamento", filtro, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8");
	}

	@Test
	void lancaCopiasNoPeriodo() throws Exception {
		Element result = lanca("1").getBodyElement().getChild("result");
		// Friday 18/12 onwards: Saturday 19, Monday 21, Tuesday 22, Wednesday 23 (Sunday skipped).
		assertEquals("4", result.getAttributeValue("numeroRelacionamentos"));
		assertEquals("0", result.getAttributeValue("numeroRelacionamentosJaExistentes"));
		String copia = load(Map.of("DHCHAMADA", "21/12/2026 10:00:00"));
		assertTrue(copia.contains("total=\"1\""), copia);
		assertTrue(copia.contains("<TEMPPREVISTO>21/12/2026 11:30:00</TEMPPREVISTO>"), copia);

		ServiceContext semAgenda = lanca("2");
		Throwable erro = (Throwable) semAgenda.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		assertTrue(semAgenda.buildResponse(erro).contains("O relacionamento \"2\" não possui data e hora do agendamento."));
	}

	@Test
	void telefoneDoContatoOuDoParceiro() throws Exception {
		assertTrue(load(Map.of("NUREL", "1")).contains("<TELEFONEPARC>(34) 99999-1111</TELEFONEPARC>"));
		assertTrue(load(Map.of("NUREL", "2")).contains("<TELEFONEPARC>(34) 3333-0000</TELEFONEPARC>"));
		// the form's dynamic-form helper turns the personalised filters off
		assertTrue(load(Map.of("NUREL", "2")).contains("filtroPersonalizado=\"N\""));
	}
}
