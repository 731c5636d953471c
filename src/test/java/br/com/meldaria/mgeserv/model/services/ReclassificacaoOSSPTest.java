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
 * J28: reclassifying items sets motive, charge and rework; an item whose service does not accept
 * the motive is kept and reported.
 */
class ReclassificacaoOSSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j28;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void reclassificaItens() throws Exception {
		// Service 203 (item 501/1) only accepts motive 1.
		assertEquals("<responseBody><mensagens><mensagem>O.S. Nr 501 Item 1 não pode ser alterada porque o motivo não pode ser incluído com esse serviço!"
				+ "</mensagem></mensagens></responseBody>",
				resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='S' motivo='2'><item NUMOS='502' NUMITEM='1'/><item NUMOS='501' NUMITEM='1'/></itens>"));
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "1")).matches("(?s).*<CLASSIFICACAO>S</CLASSIFICACAO><COBRAR>S</COBRAR>.*<CODOCOROS>2</CODOCOROS>.*"));
		assertTrue(loadCompacto("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1")).contains("<CODOCOROS />"));

		assertEquals("<responseBody />", resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N' motivo='1'><item NUMOS='501' NUMITEM='1'/></itens>"));
		String item = loadCompacto("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1"));
		assertTrue(item.matches("(?s).*<CLASSIFICACAO>N</CLASSIFICACAO><COBRAR>N</COBRAR>.*<CODOCOROS>1</CODOCOROS>.*<RETRABALHO>S</RETRABALHO>.*"), item);

		assertTrue(resposta("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N'/>").contains("atributo 'motivo'"));
	}
}
