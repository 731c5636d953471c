/*
 * Tests executor substitution on service orders against an in-memory H2 database loaded from the
 * process script. Substituting executor 10 with 11 moves the pending sub-OS and authorises the
 * substitute for its service. It leaves a closed item with the previous executor and reports it. A
 * separate check tells a queue apart from a user.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.loadCompacto;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The pending sub-OS of an executor go to the substitute, who is authorised for their
 * product and service; a closed sub-OS stays and is reported; a queue is told apart.
 */
class ExecutanteOrdemServicoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j26;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void substituiExecutante() throws Exception {
		String resp = resposta("ExecutanteOrdemServicoSP.substituirExecutante", "<param codExecutanteAtual='10' codExecutanteSubst='11'/>");
		// nroSubOS counts the sub-OS handled by the call.
		assertTrue(resp.startsWith("<responseBody nroSubOS=\"2\">"), resp);
		assertTrue(resp.contains("Motivo: Item 1 da Ordem de Serviço 502 já está fechado."), resp);
		String transferido = loadCompacto("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1"));
		// The moved item has the substitute as CODUSU and keeps the previous executor in
		// CODUSUREM.
		assertTrue(transferido.matches("(?s).*<CODUSU>11</CODUSU>.*<CODUSUREM>10</CODUSUREM>.*"), transferido);
		// OS 502 is closed, so its item stays with executor 10.
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "1")).contains("<CODUSU>10</CODUSU>"));
		// The substitute gets an authorisation row for service 203.
		assertTrue(loadCompacto("ServicoProdutoExecutante", Map.of("CODUSU", "11", "CODSERV", "203")).contains("total=\"1\""));

		// Executor 12 has nothing pending, so the response is this message instead of a count.
		assertTrue(resposta("ExecutanteOrdemServicoSP.substituirExecutante", "<param codExecutanteAtual='12' codExecutanteSubst='11'/>")
				.contains("Não existem itens pendentes para este executante"));
	}

	@Test
	void filaOuUsuario() throws Exception {
		// Executor code 20 is a queue; 10 is a user.
		assertEquals("<responseBody isFila=\"true\" />", resposta("ExecutanteOrdemServicoSP.isFila", "<param codExecutanteAtual='20'/>"));
		assertEquals("<responseBody isFila=\"false\" />", resposta("ExecutanteOrdemServicoSP.isFila", "<param codExecutanteAtual='10'/>"));
	}
}
