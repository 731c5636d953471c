/*
 * Exercises the item-reclassification service against an in-memory H2 database in Oracle mode,
 * loaded from the OS process fixtures, both through the XML service and through the OS session
 * facade. The first test calls the service three times in a row on the same items, so each later
 * check depends on the state the earlier call left behind. The facade test reads item 502/2, which
 * the service test never touches.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static br.com.meldaria.platform.ChamadasTeste.loadCompacto;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Reclassifying items sets motive, charge and rework; an item whose service does not accept
 * the motive is kept and reported.
 */
class ReclassificacaoOSSPTest {

	@BeforeAll
	static void database() throws Exception {
		// The URL property is set before the script runs so Start.sql and every later call reach
		// this named in-memory database; DB_CLOSE_DELAY=-1 keeps it alive after a connection
		// closes, so the fixture rows survive until the tests read them.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j28;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void reclassificaItens() throws Exception {
		// Service 203 (item 501/1) only accepts motive 1.
		assertEquals("<responseBody><mensagens><mensagem>O.S. Nr 501 Item 1 não pode ser alterada porque o motivo não pode ser incluído com esse serviço!"
				+ "</mensagem></mensagens></responseBody>",
				resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='S' motivo='2'><item NUMOS='502' NUMITEM='1'/><item NUMOS='501' NUMITEM='1'/></itens>"));
		// Item 502/1 is updated even though 501/1 in the same request was rejected: the refusal
		// comes back as a message, not as an error that undoes the batch.
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "1")).matches("(?s).*<CLASSIFICACAO>S</CLASSIFICACAO><COBRAR>S</COBRAR>.*<CODOCOROS>2</CODOCOROS>.*"));
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1")).contains("<CODOCOROS />"));

		// An empty body means every item was accepted; classificacao N also sets COBRAR to N and
		// RETRABALHO to S, as the next check shows.
		assertEquals("<responseBody />", resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N' motivo='1'><item NUMOS='501' NUMITEM='1'/></itens>"));
		String item = loadCompacto("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1"));
		assertTrue(item.matches("(?s).*<CLASSIFICACAO>N</CLASSIFICACAO><COBRAR>N</COBRAR>.*<CODOCOROS>1</CODOCOROS>.*<RETRABALHO>S</RETRABALHO>.*"), item);

		// Without the motivo attribute the request is refused with a message that names it.
		assertTrue(resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N'/>").contains("atributo 'motivo'"));
	}

	@Test
	void reclassificaPelaFachadaDeOS() throws Exception {
		// The facade takes the items as their records: 502/2 (service 201) takes motive 2, 501/1 is reported.
		String erros = comando("home", "mge/serv/ejb/session/OrdemServicoFacadeBean", "create", "x", "--", "reclassificarItensOS",
				"ItemOrdemServico:502;2|ItemOrdemServico:501;1", "2", "S");
		assertTrue(erros.contains("1 registro(s)") && erros.contains("msg=O.S. Nr 501 Item 1 não pode ser alterada"), erros);
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "2")).contains("<CODOCOROS>2</CODOCOROS>"));
	}
}
