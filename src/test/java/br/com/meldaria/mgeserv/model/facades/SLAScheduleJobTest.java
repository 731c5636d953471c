package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;

/**
 * For the open sub-OS of OS 1002 (called 3 hours ago) the job keeps the SLA time, paints the
 * colour reached last and queues the due alert to the executor once.
 */
class SLAScheduleJobTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j66;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/sla.sql");
	}

	private static int inteiro(Map<String, Object> linha, String coluna) {
		return ((BigDecimal) linha.get(coluna)).intValue();
	}

	@Test
	void processaFilaSLA() throws Exception {
		assertEquals(0, Start.job("SLAScheduleJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));

		List<Map<String, Object>> tempos = consulta("SELECT NUMITEM, TEMPOSLA, SLADECORRIDO, SLARESTANTE FROM TCSTSL WHERE NUMOS = 1002 ORDER BY NUMITEM");
		assertEquals(2, tempos.size());
		// Default rule 2h00: 120 minutes, about 3h00 elapsed, 1h00 over.
		assertEquals(120, inteiro(tempos.get(0), "TEMPOSLA"));
		assertTrue(inteiro(tempos.get(0), "SLADECORRIDO") >= 259 && inteiro(tempos.get(0), "SLADECORRIDO") <= 300, tempos.toString());
		assertEquals(300, inteiro(tempos.get(1), "TEMPOSLA"));

		// Both colours of the rule are due (50% and 100%): the later one wins.
		List<Map<String, Object>> cores = consulta("SELECT NUMITEM, CORSLA FROM TCSITE WHERE NUMOS = 1002 ORDER BY NUMITEM");
		assertEquals(16711680, inteiro(cores.get(0), "CORSLA"));
		assertEquals(null, cores.get(1).get("CORSLA"));

		List<Map<String, Object>> mensagens = consulta("SELECT CODCON, TIPOENVIO, MENSAGEM FROM TMDFMG");
		assertEquals(1, mensagens.size());
		assertEquals(500, inteiro(mensagens.get(0), "CODCON"));
		assertEquals("OS 1002/1 pendente para TECNICO com 100.00% do tempo de SLA já decorrido.", mensagens.get(0).get("MENSAGEM"));
		assertEquals(1, consulta("SELECT 1 FROM TCSSNI WHERE NUMOS = 1002 AND NUMITEM = 1").size());
	}

	@Test
	void regraEmDiasContaDias() throws Exception {
		// OS 1006 of contract 11 (SLA 3), open item 1 under an exception of 1 day.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AcessoBanco.executa("INSERT INTO TCSRSL (NUSLA, NUMREG, ORDEM, PADRAO, BASECALCTEMPO, TIPOTEMPO, VALORTEMPO) VALUES (3, 3, 3, 'N', 'O', 'D', 1)");
			AcessoBanco.executa("INSERT INTO TCSOSE (NUMOS, NUMCONTRATO, CODPARC, DHCHAMADA, POSSUISLA, SITUACAO) VALUES (1006, 11, 1, CURRENT_TIMESTAMP - INTERVAL '1' HOUR, 'S', 'A')");
			AcessoBanco.executa("INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, CODUSU, DHENTRADA) VALUES (1006, 1, 500, 30, CURRENT_TIMESTAMP - INTERVAL '1' HOUR)");
			AcessoBanco.executa("INSERT INTO TCSRSI (NUMOS, NUMITEM, NUSLA, NUMREG) VALUES (1006, 1, 3, 3)");
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(0, Start.job("SLAScheduleJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));

		// One day is 1440 minutes.
		assertEquals(1440, inteiro(consulta("SELECT TEMPOSLA FROM TCSTSL WHERE NUMOS = 1006").get(0), "TEMPOSLA"));
	}

	@Test
	void corNoHorarioDaRegra() throws Exception {
		// OS 1007 of contract 11 (SLA 3), open item 1 under an exception of 48h00 on schedule 1
		// (Mon-Fri 08:00-12:00 and 13:00-18:00), coloured at 50% elapsed; called 48 hours ago.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AcessoBanco.executa("INSERT INTO TCSRSL (NUSLA, NUMREG, ORDEM, PADRAO, BASECALCTEMPO, TIPOTEMPO, VALORTEMPO, CODCARGAHOR) VALUES (3, 4, 4, 'N', 'O', 'H', 4800, 1)");
			AcessoBanco.executa("INSERT INTO TCSCSL (NUSLA, NUMREG, SEQUENCIA, DECORESTA, TIPOTEMPO, VALORTEMPO, CORRGB) VALUES (3, 4, 1, 'D', 'P', 50, 16776960)");
			AcessoBanco.executa("INSERT INTO TCSOSE (NUMOS, NUMCONTRATO, CODPARC, DHCHAMADA, POSSUISLA, SITUACAO) VALUES (1007, 11, 1, CURRENT_TIMESTAMP - INTERVAL '48' HOUR, 'S', 'A')");
			AcessoBanco.executa("INSERT INTO TCSITE (NUMOS, NUMITEM, CODSERV, CODUSU, DHENTRADA) VALUES (1007, 1, 500, 30, CURRENT_TIMESTAMP - INTERVAL '48' HOUR)");
			AcessoBanco.executa("INSERT INTO TCSRSI (NUMOS, NUMITEM, NUSLA, NUMREG) VALUES (1007, 1, 3, 4)");
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(0, Start.job("SLAScheduleJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));

		// At most 18 working hours fit in 48 clock hours, so the colour at 24 working hours is not due yet.
		assertTrue(inteiro(consulta("SELECT SLADECORRIDO FROM TCSTSL WHERE NUMOS = 1007").get(0), "SLADECORRIDO") <= 1800);
		assertEquals(null, consulta("SELECT CORSLA FROM TCSITE WHERE NUMOS = 1007").get(0).get("CORSLA"));
	}
}
