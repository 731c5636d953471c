/*
 * Tests pending service orders on the data of examples/os-processos.sql. The result of order 7001
 * is compared as a whole response: its last execution and the hours spent against the hours
 * negotiated. Orders leave the pending list only when their TOP allows it, and the validity date
 * is changed. The third test repeats both changes through the OS session facade on an order it
 * inserts.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static br.com.meldaria.platform.ChamadasTeste.loadCompacto;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Result of the OS of a service order (last execution, time spent against time negotiated);
 * orders leave the pending list only when their TOP allows it; validity changes by date.
 */
class PedidoServicoPendenteSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j30;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void resultadoDoPedido() throws Exception {
		// 10 h + 2.5 h negotiated; 240 + 90 min spent (the rework item does not count).
		assertEquals("<responseBody><dadosOSPedido><infoUltimaOS ultDtExec=\"14/11/2026\" ultNumOS=\"502\" ultItem=\"3\" ultExecutante=\"BRUNO\" />"
				+ "<totaisPedido tempoGasto=\"05:30\" tempoTotalNeg=\"12:30\" saldo=\"07:00\" /></dadosOSPedido></responseBody>",
				resposta("PedidoServicoPendenteSP.calcularResultadoOSPedido", "<param nuNota='7001'/>"));
	}

	@Test
	void pendenciaEValidade() throws Exception {
		// TOP 1002 of order 7002 does not allow leaving the pending list, and the refusal comes
		// back in the response text.
		assertTrue(resposta("PedidoServicoPendenteSP.marcarPedidosComoNaoPendentes", "<params><n>7001</n><n>7002</n></params>")
				.contains("A TOP \"1002\" não permite que o pedido \"7002\" seja marcado como não pendente!"));
		// 7001 is still pending after the batch with 7002, so the refusal left the whole batch
		// unchanged.
		assertTrue(loadCompacto("CabecalhoNota", Map.of("NUNOTA", "7001")).contains("<PENDENTE>S</PENDENTE>"));
		// Alone, 7001 is marked, and the success response has an empty body.
		assertEquals("<responseBody />", resposta("PedidoServicoPendenteSP.marcarPedidosComoNaoPendentes", "<params><n>7001</n></params>"));
		assertTrue(loadCompacto("CabecalhoNota", Map.of("NUNOTA", "7001")).contains("<PENDENTE>N</PENDENTE>"));

		assertEquals("<responseBody />", resposta("PedidoServicoPendenteSP.alterarDataValidade", "<params novaDtVal='15/01/2027 10:30:00'><n>7002</n></params>"));
		// The time given as 10:30 is not kept: the stored validity is the date at 00:00:00.
		assertTrue(loadCompacto("CabecalhoNota", Map.of("NUNOTA", "7002")).contains("<DTVAL>15/01/2027 00:00:00</DTVAL>"));
	}

	@Test
	void pendenciaEValidadePelaFachadaDeOS() throws Exception {
		// Order 7003 uses TOP 1001, is pending, and is loaded from a temporary script that is
		// deleted once it has run.
		Path sql = Files.createTempFile("j30", ".sql");
		Files.writeString(sql, "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG, DTVAL, PENDENTE)"
				+ " VALUES (7003, 3, 1, 600, 1001, 'P', DATE '2026-11-06', DATE '2026-12-31', 'S');\n");
		Start.sql(sql.toString());
		Files.delete(sql);
		// The facade takes the orders as their records and skips 7002, whose TOP may not leave the pending list.
		comando("home", "mge/serv/ejb/session/OrdemServicoFacadeBean", "create", "x", "--", "marcarPedidosComoNaoPendentes", "CabecalhoNota:7003|CabecalhoNota:7002",
				"--", "alterarDataValidade", "CabecalhoNota:7003", "20/02/2027 08:00:00");
		// 7003 leaves the pending list although 7002 is refused in the same facade call, unlike
		// the service call above, where 7001 stayed pending; its validity also loses the time.
		String pedido = loadCompacto("CabecalhoNota", Map.of("NUNOTA", "7003"));
		assertTrue(pedido.contains("<PENDENTE>N</PENDENTE>") && pedido.contains("<DTVAL>20/02/2027 00:00:00</DTVAL>"), pedido);
		assertTrue(loadCompacto("CabecalhoNota", Map.of("NUNOTA", "7002")).contains("<PENDENTE>S</PENDENTE>"));
	}
}
