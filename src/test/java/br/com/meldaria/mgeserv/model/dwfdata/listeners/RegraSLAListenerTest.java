/*
 * A shared H2 database loaded once from examples/sla.sql backs the tests. The helper save wraps
 * Start.crud the same way as the other listener tests. The first two tests go through the CRUD
 * entry point. The third test calls CorSLAListener.beforeInsert directly, passing a JdbcWrapper
 * subclass that records every PreparedStatement it hands out. It then checks that the listener
 * opens exactly one statement and closes it, both when the colour is accepted and when it is
 * refused.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.platform.Start;

/**
 * A new SLA rule is numbered after the SLA's highest ORDEM; the time base 'L' admits only
 * 'Restante' colours and alerts.
 */
class RegraSLAListenerTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j67;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/sla.sql");
	}

	private static String save(String entity, Map<String, String> fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("save", entity, fields, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8");
	}

	@Test
	void novaRegraRecebeProximaOrdem() throws Exception {
		// ORDEM 4 follows from the rule in the class comment only if the highest ORDEM of SLA 1 in
		// the script is 3.
		String regra = save("RegraSLA", Map.of("NUSLA", "1", "PRIORIDADE", "4", "VALORTEMPO", "300"));
		assertTrue(regra.contains("<ORDEM>4</ORDEM>"), regra);
		assertTrue(regra.contains("<PADRAO>N</PADRAO>"), regra);
	}

	@Test
	void baseDataLimiteExigeTempoRestante() throws Exception {
		Exception cor = assertThrows(Exception.class, () -> save("CorSLA", Map.of("NUSLA", "1", "NUMREG", "3", "SEQUENCIA", "1", "DECORESTA", "D")));
		// String.valueOf keeps a null message from throwing inside contains, and the raw message
		// doubles as the failure text.
		assertTrue(String.valueOf(cor.getMessage()).contains("o tipo de tempo deve ser 'Restante'"), cor.getMessage());
		// The same rule 3 accepts a 'Restante' notification.
		assertTrue(save("NotificacaoSLA", Map.of("NUSLA", "1", "NUMREG", "3", "SEQNOTIFICA", "1", "DECORESTA", "R")).contains("<DECORESTA>R</DECORESTA>"));

		// Only the colour's own SEQUENCIA is numbered: without its rule (NUMREG) it is refused.
		Exception semRegra = assertThrows(Exception.class, () -> save("CorSLA", Map.of("NUSLA", "1", "DECORESTA", "R")));
		assertTrue(String.valueOf(semRegra.getMessage()).contains("Regra de SLA ainda não confirmada."), semRegra.getMessage());

		// Rule 2 has a 'Decorrido' colour: switching it to base 'L' is refused.
		Exception base = assertThrows(Exception.class, () -> save("RegraSLA", Map.of("NUSLA", "1", "NUMREG", "2", "BASECALCTEMPO", "L")));
		assertTrue(String.valueOf(base.getMessage()).contains("Existem Cores com tipo de tempo 'Decorrido'"), base.getMessage());
	}

	@Test
	void corFechaConsultaDaRegra() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			for (String decoresta : new String[] { "R", "D" }) {
				List<PreparedStatement> consultas = new ArrayList<PreparedStatement>();
				// Overriding getPreparedStatement captures each statement the listener obtains
				// through the event's wrapper, so its closed state can be checked after the call.
				JdbcWrapper jdbc = new JdbcWrapper() {
					@Override
					public PreparedStatement getPreparedStatement(String sql) throws SQLException {
						PreparedStatement pstm = super.getPreparedStatement(sql);
						consultas.add(pstm);
						return pstm;
					}
				};
				DynamicVO vo = DynamicVOImpl.newInstance("CorSLA");
				vo.setProperty("NUSLA", BigDecimal.ONE);
				vo.setProperty("NUMREG", new BigDecimal(3));
				vo.setProperty("DECORESTA", decoresta);
				boolean recusada = false;
				try {
					// The event carries only the new VO, with no old VO, and the wrapper that
					// captures statements.
					new CorSLAListener().beforeInsert(new PersistenceEvent(PersistenceEvent.INSERT, null, vo, null, new ModifingFields(), jdbc));
				} catch (Exception e) {
					recusada = true;
				}
				// 'R' must pass and 'D' must be refused, because rule 3 uses base 'L'.
				assertEquals("D".equals(decoresta), recusada);
				assertEquals(1, consultas.size());
				// The statement must be closed on the refusal path as well as on the accepted one.
				assertTrue(consultas.get(0).isClosed(), decoresta);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
