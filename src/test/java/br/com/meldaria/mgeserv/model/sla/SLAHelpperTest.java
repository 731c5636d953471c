/*
 * Runs the SLA helpers against an in-memory H2 database in Oracle mode, which the SQL script loads
 * once for the whole class. The database outlives each test, so rows inserted by one test stay
 * visible to the others. Each test runs inside its own Jape session with logged user 0, and the
 * session is closed afterwards. Rule matching writes TCSRSI rows, the limit calculation writes
 * DHLIMITESLA into TCSITE, and the suspension calls change CODCOS on the TCSOSE header of OS 1003.
 */
package br.com.meldaria.mgeserv.model.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;

/**
 * An item takes the exception rules it matches (else the OS-wide default rule), its SLA
 * limit is counted on the contract's working hours, and a suspending status is set once and then
 * restored.
 */
class SLAHelpperTest {

	/**
	 * OS number used by the rule, limit and suspension tests; its header and items are expected to
	 * come from the loaded script.
	 */
	private static final BigDecimal OS = new BigDecimal(1003);

	private JapeSession.SessionHandle hnd;

	@BeforeAll
	static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
		// closes, so the script's rows survive between the per-test sessions. The property is set
		// before the script runs so the load goes into this database.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j97;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/sla.sql");
	}

	@BeforeEach
	void abre() {
		// The handle is kept in a field so the after-each method closes the very session this test
		// opened.
		hnd = JapeSession.open();
		// Every test runs with 0 stored in the session as the logged user.
		JapeSession.putProperty("usuario_logado", BigDecimal.ZERO);
	}

	@AfterEach
	void fecha() {
		JapeSession.close(hnd);
	}

	@Test
	void combinaRegrasECalculaLimite() throws Exception {
		// Matches rules for items 1 and 2 of OS 1003. The query below then expects exactly two
		// rows: the first under NUMITEM 0 with rule 1, the second with rule 2.
		SLAHelpper.combinaRegraSLA(OS, BigDecimal.ONE);
		SLAHelpper.combinaRegraSLA(OS, new BigDecimal(2));
		List<Map<String, Object>> regras = AcessoBanco.consulta("SELECT NUMITEM, NUMREG FROM TCSRSI WHERE NUMOS = 1003 ORDER BY NUMITEM");
		assertEquals(2, regras.size());
		assertEquals(0, ((BigDecimal) regras.get(0).get("NUMITEM")).intValue());
		assertEquals(1, ((BigDecimal) regras.get(0).get("NUMREG")).intValue());
		assertEquals(2, ((BigDecimal) regras.get(1).get("NUMREG")).intValue());

		// Runs after the matching, so each item already has its TCSRSI row when its limit is
		// computed.
		SLAHelpper.calcularDhPrevistaOS(OS, BigDecimal.ONE);
		SLAHelpper.calcularDhPrevistaOS(OS, new BigDecimal(2));
		// 11:30 + 1h00 on shifts 08-12/13-18 ends at 13:30; + 2h00 ends at 14:30.
		assertEquals(Timestamp.valueOf("2026-12-14 13:30:00"), AcessoBanco.valor("SELECT DHLIMITESLA FROM TCSITE WHERE NUMOS = 1003 AND NUMITEM = 1"));
		// For item 2, 30 minutes are spent from 11:30 to 12:00, the gap until 13:00 is skipped,
		// and the remaining 90 minutes run to 14:30.
		assertEquals(Timestamp.valueOf("2026-12-14 14:30:00"), AcessoBanco.valor("SELECT DHLIMITESLA FROM TCSITE WHERE NUMOS = 1003 AND NUMITEM = 2"));
	}

	@Test
	void regraEmDiasContaDias() throws Exception {
		// OS 1005 of contract 11 (SLA 3, clock minutes) called Monday 11:30, item 1 under an exception of 1 day.
		AcessoBanco.executa("INSERT INTO TCSRSL (NUSLA, NUMREG, ORDEM, PADRAO, BASECALCTEMPO, TIPOTEMPO, VALORTEMPO) VALUES (3, 3, 3, 'N', 'O', 'D', 1)");
		// The OS and its item both start at Monday 11:30, so the one-day rule has a single,
		// unambiguous starting point.
		AcessoBanco.executa("INSERT INTO TCSOSE (NUMOS, NUMCONTRATO, CODPARC, DHCHAMADA, POSSUISLA, SITUACAO) VALUES (1005, 11, 1, TIMESTAMP '2026-12-14 11:30:00', 'S', 'A')");
		AcessoBanco.executa("INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, DHENTRADA) VALUES (1005, 1, 500, TIMESTAMP '2026-12-14 11:30:00')");
		// Links item 1 straight to rule 3 of SLA 3, without calling the matching, so the
		// calculation picks up the one-day exception.
		AcessoBanco.executa("INSERT INTO TCSRSI (NUMOS, NUMITEM, NUSLA, NUMREG) VALUES (1005, 1, 3, 3)");
		SLAHelpper.calcularDhPrevistaOS(new BigDecimal(1005), BigDecimal.ONE);
		// One day from Monday 11:30 lands on Tuesday at the same clock time, not at a count of
		// working hours.
		assertEquals(Timestamp.valueOf("2026-12-15 11:30:00"), AcessoBanco.valor("SELECT DHLIMITESLA FROM TCSITE WHERE NUMOS = 1005 AND NUMITEM = 1"));
	}

	@Test
	void limiteNoFimDoTurno() throws Exception {
		// 11:30 + 0h30 on shifts 08-12/13-18 ends when the morning shift ends.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		// The utility takes the JDBC wrapper as an argument, so the test opens the wrapper's
		// session itself and closes it in finally even if the assertion fails.
		jdbc.openSession();
		try {
			// Thirty minutes from 11:30 use exactly what is left of the 08-12 shift, so the limit
			// stays at 12:00 instead of moving to the 13:00 shift start.
			assertEquals(Timestamp.valueOf("2026-12-14 12:00:00"), SLAUtil.calculaDataHoraLimiteSLA(Timestamp.valueOf("2026-12-14 11:30:00"), new BigDecimal(30), new BigDecimal(1000), jdbc, null));
		} finally {
			jdbc.closeSession();
		}
	}

	@Test
	void suspendeEReabreSLA() throws Exception {
		// Status 1 is the suspending status used throughout this test.
		BigDecimal aguardandoCliente = BigDecimal.ONE;
		// Suspending item 2 with status 1 records that status as CODCOS on the OS header.
		SuspensaoFechamentoSLA.suspenderOuFecharSLA(OS, new BigDecimal(2), aguardandoCliente);
		assertEquals(1, ((BigDecimal) AcessoBanco.valor("SELECT CODCOS FROM TCSOSE WHERE NUMOS = 1003")).intValue());
		// A second suspension, made while the header already holds a suspending status, is refused
		// with the message checked below.
		Exception e = assertThrows(Exception.class, () -> SuspensaoFechamentoSLA.suspenderOuFecharSLA(OS, new BigDecimal(2), aguardandoCliente));
		assertTrue(e.getMessage().contains("O status atual da Ordem de Serviço suspende ou fecha o SLA"), e.getMessage());
		// The validation on its own also throws for status 1 paired with 501.
		assertThrows(Exception.class, () -> SuspensaoFechamentoSLA.validaSuspensaoEFechamento(aguardandoCliente, new BigDecimal(501)));

		// Cancelling the suspension of item 2 leaves CODCOS null again.
		SuspensaoFechamentoSLA.cancelarSuspencaoSLA(OS, new BigDecimal(2));
		assertNull(AcessoBanco.valor("SELECT CODCOS FROM TCSOSE WHERE NUMOS = 1003"));
	}
}
