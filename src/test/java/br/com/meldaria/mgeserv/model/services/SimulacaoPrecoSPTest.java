/*
 * Exercises the pricing simulation services with requests read from example XML files, against an
 * in-memory database built from the pre-sale fixtures. calculaSimulacao checks the per-product and
 * per-nature totals and the discount range. cenariosViramPropostas checks the proposals and rows
 * written for OS 2001. The permission test switches the user through the mgeserv.user system
 * property and clears it afterwards.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The models folder's script prices the products (table 0 price when none is given), applies
 * the discount and totals per nature; scenarios become proposals; the proposal may be changed by
 * its seller only.
 */
class SimulacaoPrecoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j56;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/prevenda.sql");
	}

	private static String exemplo(String nome) throws Exception {
		// Reads the whole example file as UTF-8, relative to the working directory.
		return new String(Files.readAllBytes(Paths.get("examples/" + nome)), StandardCharsets.UTF_8);
	}

	private static ServiceContext call(String service, String request) throws Exception {
		return Start.callService(service, new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
	}

	private static String texto(Element entities, int linha, String campo) {
		// getChildren returns a raw list, hence the cast; linha is zero-based.
		return ((Element) entities.getChildren("entity").get(linha)).getChildText(campo);
	}

	@Test
	void calculaSimulacao() throws Exception {
		ServiceContext ctx = call("SimulacaoPrecoSP.calcularSimulacaoPreco", exemplo("simulacao-calcular.xml"));
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		Element produtos = ctx.getBodyElement().getChild("produtos").getChild("entities");
		assertEquals("180", texto(produtos, 0, "VLRUNIT"));
		assertEquals("1620.00", texto(produtos, 0, "VLRTOT"));
		assertEquals("3600.00", texto(produtos, 1, "VLRTOT"));
		Element naturezas = ctx.getBodyElement().getChild("naturezas").getChild("entities");
		assertEquals("3020000", texto(naturezas, 1, "CODNAT"));
		assertEquals("3600.00", texto(naturezas, 1, "VALOR"));
		// The simulation total is the sum of the two product totals: 1620.00 + 3600.00 = 5220.00.
		assertEquals("5220.00", texto(ctx.getBodyElement().getChild("simulacao").getChild("entities"), 0, "VLRTOTAL"));

		// Replacing PERCDESC 10 with 150 pushes the discount above 100%, which the service
		// rejects; the error is stored on the context and rendered into the response, not thrown.
		ServiceContext desconto = call("SimulacaoPrecoSP.calcularSimulacaoPreco", exemplo("simulacao-calcular.xml").replace("<PERCDESC>10<", "<PERCDESC>150<"));
		Throwable erro = (Throwable) desconto.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		assertTrue(desconto.buildResponse(erro).contains("O desconto deve estar entre 0 e 100%."));
	}

	@Test
	void cenariosViramPropostas() throws Exception {
		assertNull(call("SimulacaoPrecoSP.simularCenarios", exemplo("simulacao-cenarios.xml")).getAttribute(Start.ERROR_ATTRIBUTE));
		List<Map<String, Object>> propostas;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The queries run inside a session opened here and closed in finally; the proposals
			// come back ordered by SEQPROPOSTA, so index 0 is the first scenario.
			propostas = AcessoBanco.consulta("SELECT DESCRPROPOSTA FROM TCSPNP WHERE NUMOS = 2001 ORDER BY SEQPROPOSTA");
			// The scenarios together write four TCSFIP rows for OS 2001.
			assertEquals(4, AcessoBanco.consulta("SELECT 1 FROM TCSFIP WHERE NUMOS = 2001").size());
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(2, propostas.size());
		assertEquals("Cenário", propostas.get(0).get("DESCRPROPOSTA"));
		assertEquals("Cenário com desconto", propostas.get(1).get("DESCRPROPOSTA"));
	}

	@Test
	void somenteOVendedorAlteraAProposta() throws Exception {
		String pedido = exemplo("simulacao-permissao.xml");
		try {
			// mgeserv.user sets the user the service sees: 20 may alter this proposal, 21 may not.
			System.setProperty("mgeserv.user", "20");
			assertEquals("true", call("SimulacaoPrecoSP.getPermissaoAlteracaoPropostaComercial", pedido).getBodyElement().getAttributeValue("podeAlterarProposta"));
			System.setProperty("mgeserv.user", "21");
			assertEquals("false", call("SimulacaoPrecoSP.getPermissaoAlteracaoPropostaComercial", pedido).getBodyElement().getAttributeValue("podeAlterarProposta"));
		} finally {
			// Cleared in finally so later tests run without a forced user.
			System.clearProperty("mgeserv.user");
		}
	}
}
