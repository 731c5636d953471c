package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The SLA time of closed OS counts only the schedule's working minutes, minus the
 * suspending sub-OS and the holidays its contract counts; each item gets its own time and the span
 * of its rule.
 */
class RecalculoTempoSlaSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j65;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/sla.sql");
	}

	private static ServiceContext call(String body) throws Exception {
		return Start.callService("RecalculoTempoSlaSP.recalcular", new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
	}

	/** First column of the query, read in a persistence session of its own. */
	private static Object consulta(String sql, Object... params) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return AcessoBanco.valor(sql, params);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private static int valor(String sql, Object... params) throws Exception {
		return ((Number) consulta(sql, params)).intValue();
	}

	@Test
	void recalculaTempoGastoDasOS() throws Exception {
		ServiceContext ctx = call("<criterio somenteSemTempoGasto='N'/>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		Element result = ctx.getBodyElement().getChild("result");
		assertEquals("3", result.getAttributeValue("osProcessadas"));
		assertEquals("3", result.getAttributeValue("osAtualizadas"));
		assertEquals("0", result.getAttributeValue("erros"));

		// Monday 09:00-15:00 on shifts 08-12/13-18: 180 + 120 minutes.
		assertEquals(300, valor("SELECT TEMPOGASTOSLA FROM TCSOSE WHERE NUMOS = ?", new BigDecimal(1000)));
		// Monday 10:00 to Tuesday 10:00 is 540 working minutes, less the 120 suspended.
		assertEquals(420, valor("SELECT TEMPOGASTOSLA FROM TCSOSE WHERE NUMOS = ?", new BigDecimal(1001)));
		assertEquals(60, valor("SELECT TEMPOGASTOSLASUB FROM TCSITE WHERE NUMOS = 1001 AND NUMITEM = 1"));
		assertEquals(240, valor("SELECT TEMPOGASTOSLASUB FROM TCSITE WHERE NUMOS = 1001 AND NUMITEM = 3"));
		assertEquals(420, valor("SELECT TEMPOGASTOSLAPROC FROM TCSITE WHERE NUMOS = 1001 AND NUMITEM = 3"));
		assertNull(consulta("SELECT TEMPOGASTOSLASUB FROM TCSITE WHERE NUMOS = 1001 AND NUMITEM = 2"));
		// Monday 10:00 to Wednesday 10:00 over the state holiday on Tuesday: 420 + 120 minutes.
		assertEquals(540, valor("SELECT TEMPOGASTOSLA FROM TCSOSE WHERE NUMOS = ?", new BigDecimal(1004)));

		// Only OS without time: none left.
		Element soSemTempo = call("<criterio somenteSemTempoGasto='S'/>").getBodyElement().getChild("result");
		assertEquals("0", soSemTempo.getAttributeValue("osProcessadas"));
	}

	@Test
	void semCriterioRecusa() throws Exception {
		ServiceContext ctx = call("");
		Throwable erro = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		assertTrue(ctx.buildResponse(erro).contains("É necessário informar a tag 'criterio'."));
	}
}
