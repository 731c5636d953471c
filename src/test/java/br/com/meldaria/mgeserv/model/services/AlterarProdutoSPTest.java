/*
 * Checks the service that changes the product of an OS, on an in-memory H2 database loaded from
 * examples/os-processos.sql. Product listings are compared as whole response texts. The change of
 * OS 500 is checked in steps: first the unauthorised executors are listed, then a save is refused
 * and a save is accepted, and the rows are read back with load.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Products of a contract or order; changing the product of an OS refuses executors not
 * authorised for it unless told to authorise them, then moves every item.
 */
class AlterarProdutoSPTest {

	@BeforeAll
	static void database() throws Exception {
		// The database name differs from the other test classes, so each class gets its own data.
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the script
		// loaded next is still there when the services run.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j25;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void produtosDaNegociacao() throws Exception {
		// Contract 77: 100 active, 101 suspended but released today; 204 cancelled.
		assertEquals("<responseBody><produtos><produto><CODPROD>101</CODPROD><DESCRPROD>ERP Folha</DESCRPROD></produto>"
				+ "<produto><CODPROD>100</CODPROD><DESCRPROD>ERP Gestão</DESCRPROD></produto></produtos></responseBody>",
				resposta("AlterarProdutoSP.getProdutos", "<params tipoNeg='0' numeroNegociacao='77'/>"));
		// Order 7001 minus the items of the software services group.
		assertEquals("<responseBody><produtos><produto><CODPROD>100</CODPROD><DESCRPROD>ERP Gestão</DESCRPROD></produto></produtos></responseBody>",
				resposta("AlterarProdutoSP.getProdutos", "<params tipoNeg='2' numeroNegociacao='7001'/>"));
		// An unknown negotiation type comes back as an error message inside the response text, not
		// as an exception thrown out of resposta.
		assertTrue(resposta("AlterarProdutoSP.getProdutos", "<params tipoNeg='5' numeroNegociacao='1'/>").contains("Tipo de negociação desconhecido: 5"));
	}

	@Test
	void alteraProdutoDosItens() throws Exception {
		assertTrue(resposta("AlterarProdutoSP.getServicosPorExecutantesNaoAutorizados", "<params numos='500' codprod='101'/>")
				.contains("codigoUsuario=\"11\" codigoServico=\"202\""));
		// This refused save must run first; the load below shows it moved no item to product 101.
		assertTrue(resposta("AlterarProdutoSP.salvaProdutoItemOS", "<params numos='500' codprod='101' incluirNaoAutorizados='false'/>")
				.contains("Existem executantes que não estão autorizados a executar este serviços no produto 101"));
		assertFalse(load("ItemOrdemServico", Map.of("NUMOS", "500")).contains("<CODPROD>101</CODPROD>"));

		assertEquals("<responseBody />", resposta("AlterarProdutoSP.salvaProdutoItemOS", "<params numos='500' codprod='101' incluirNaoAutorizados='true'/>"));
		// The (?s) flag lets . cross lines. The lookahead fails if any item is still on product
		// 100, and total="2" requires both items of OS 500 to remain.
		assertTrue(load("ItemOrdemServico", Map.of("NUMOS", "500")).matches("(?s)(?!.*<CODPROD>100</CODPROD>).*total=\"2\".*"));
		// The accepted save also recorded user 11 as authorised for service 202 on product 101.
		assertTrue(load("ServicoProdutoExecutante", Map.of("CODPROD", "101", "CODSERV", "202", "CODUSU", "11")).contains("total=\"1\""));
	}
}
