/*
 * Exercises the executor authorisation service against the OS process fixtures.
 * configuraCopiaERemove runs its steps in order on users 12 and 20. Each check reads the
 * ServicoProdutoExecutante rows left by the call before it, and the final removal leaves both
 * users with none.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Authorisations of executors per product and service: tree by service or by product,
 * combinations created, copied from a base user and removed.
 */
class ServicoPorExecutanteSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j27;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	private static String links(String codUsu) throws Exception {
		// Whitespace is stripped from the load output so the contains checks can match adjacent
		// CODPROD and CODSERV tags whatever the formatting.
		return load("ServicoProdutoExecutante", Map.of("CODUSU", codUsu)).replaceAll("(?s)\\s+", "");
	}

	/** The Servico entity is the products used as services (USOPROD 'S'): software 100 and 101 are left out, inactive 204 too. */
	@Test
	void servicosSoOsDeUsoServico() throws Exception {
		String servicos = resposta("ServicoPorExecutanteSP.getServicos", "");
		// Splitting on "<servico>" yields one more piece than there are elements, hence the minus
		// one.
		assertEquals(3, servicos.split("<servico>").length - 1, servicos);
		assertTrue(servicos.contains("<CODPROD>201</CODPROD>") && servicos.contains("<CODPROD>203</CODPROD>") && !servicos.contains("<CODPROD>100</CODPROD>"), servicos);
	}

	@Test
	void configuraCopiaERemove() throws Exception {
		// With pivot N the tree puts products at the top and their services beneath, here for user
		// 10.
		assertEquals("<responseBody><node DESCR=\"Produtos\" COD=\"0\"><node DESCR=\"[100] ERP Gestão\" COD=\"100\">"
				+ "<node DESCR=\"[201] Análise\" COD=\"201\" /><node DESCR=\"[202] Desenvolvimento\" COD=\"202\" /></node>"
				+ "<node DESCR=\"[101] ERP Folha\" COD=\"101\"><node DESCR=\"[201] Análise\" COD=\"201\" /></node></node></responseBody>",
				resposta("ServicoPorExecutanteSP.getHierarquiaProdutosServicos", "<params codUsu='10' pivot='N'/>"));

		// Each listed user gets each product-service pair: 1 user × 1 product × 2 services = 2
		// rows, as the next check counts.
		resposta("ServicoPorExecutanteSP.configurarUsuarios", "<configuracoes><usuarios><u CODUSU='12'/></usuarios>"
				+ "<produtos><p CODPROD='101'/></produtos><servicos><s CODPROD='201'/><s CODPROD='202'/></servicos></configuracoes>");
		assertTrue(links("12").contains("total=\"2\""));

		// Base user 10 on product 100 (services 201 and 202) copied to the queue 20.
		resposta("ServicoPorExecutanteSP.copiarConfiguracoesUsuario", "<configuracao><filtro><CODUSUBASE>10</CODUSUBASE><CODPROD>100</CODPROD></filtro>"
				+ "<executantes><e CODUSU='20'/></executantes></configuracao>");
		assertTrue(links("20").contains("<CODPROD>100</CODPROD><CODSERV>201</CODSERV>") && links("20").contains("total=\"2\""), links("20"));

		// Removing service 202 for user 12 leaves only the 201 link.
		resposta("ServicoPorExecutanteSP.removeProdutoServico", "<params><usuario>12</usuario><servico>202</servico></params>");
		assertTrue(links("12").contains("total=\"1\"") && links("12").contains("<CODSERV>201</CODSERV>"), links("12"));
		resposta("ServicoPorExecutanteSP.removerConfiguracoesUsuario", "<configuracoes><usuarios><u CODUSU='20'/><u CODUSU='12'/></usuarios></configuracoes>");
		assertTrue(links("20").contains("total=\"0\"") && links("12").contains("total=\"0\""));

		// A body without the configuracoes root is refused with this message.
		assertTrue(resposta("ServicoPorExecutanteSP.configurarUsuarios", "<usuarios/>").contains("É necessário informar a tag 'configuracoes'."));
	}
}
