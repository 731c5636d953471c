/*
 * Tests proposal generation against an in-memory H2 database loaded from the pre-sale script.
 * First a conclusion is refused, then accepted once the negotiation summary is inserted. The test
 * then lists the proposal reports and renders one, and finally restores the diagnostic after the
 * order has changed. Each step depends on the rows left by the step before, so the calls must stay
 * in this order.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * A proposal is concluded only when its natures match the price simulation; the diagnostic
 * is restored from the proposal's mirror; the proposal reports are listed and rendered.
 */
class GeracaoPropostaSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j57;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// The pre-sale script supplies OS 2000 with proposal 1 and its price simulation.
		Start.sql("examples/prevenda.sql");
	}

	/**
	 * Fails when the call stored no error; otherwise returns the response text built from that
	 * error.
	 */
	private static String erro(ServiceContext ctx) {
		Throwable e = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(e);
		return ctx.buildResponse(e);
	}

	@Test
	void propostaConcluidaImpressaERestaurada() throws Exception {
		String params = "<params numos='2000' seqproposta='1'/>";
		// Before the summary exists, nature 3010000 is in the simulation but not in the proposal,
		// so concluding fails.
		assertTrue(erro(call("GeracaoPropostaSP.concluirProposta", params)).contains("A natureza 3010000 existe na simulação de preço, mas não existe na proposta!"));

		assertNull(call("GeracaoPropostaSP.inserirResumoNegociacao", params).getAttribute(Start.ERROR_ATTRIBUTE));
		// Inserting the summary writes two TCSFIP rows for the proposal, after which conclusion
		// succeeds.
		assertEquals(2, consulta("SELECT 1 FROM TCSFIP WHERE NUMOS = 2000 AND SEQPROPOSTA = 1").size());
		assertNull(call("GeracaoPropostaSP.concluirProposta", params).getAttribute(Start.ERROR_ATTRIBUTE));
		// For OS 2000 and proposal 1 the stored id is 20001.
		assertEquals("20001", consulta("SELECT IDPROPOSTA FROM TCSPNP WHERE NUMOS = 2000 AND SEQPROPOSTA = 1").get(0).get("IDPROPOSTA"));

		Element relatorios = call("GeracaoPropostaSP.getRelatorios", "<params codtpn='1' codcencus='110'/>").getBodyElement().getChild("relatorios");
		assertEquals("Modelo de proposta", relatorios.getChild("modeloProposta").getAttributeValue("descricao"));
		assertEquals("11", relatorios.getChild("folhaRosto").getAttributeValue("nurfe"));
		// Without codcencus no report is found and the body holds only the text semrelatorio.
		assertEquals("semrelatorio", call("GeracaoPropostaSP.getRelatorios", "<params codtpn='1'/>").getBodyElement().getText());

		// A JVM-wide property, cleared in finally so later calls do not read reports from this
		// directory.
		System.setProperty("mgeserv.reports.dir", "examples/relatorios");
		try {
			Element relatorio = call("GeracaoPropostaSP.visualizarRelatorio", "<relatorio nurfe='10' numos='2000' seqproposta='1'/>").getBodyElement().getChild("relatorio");
			assertTrue(relatorio.getAttributeValue("valor").startsWith("relatorio_"));
		} finally {
			System.clearProperty("mgeserv.reports.dir");
		}
		// Rendering the report sets IMPRIMIU to S on the proposal.
		assertEquals("S", consulta("SELECT IMPRIMIU FROM TCSPNP WHERE NUMOS = 2000 AND SEQPROPOSTA = 1").get(0).get("IMPRIMIU"));

		// The order changes after the proposal; the diagnostic comes back as the proposal's mirror kept it.
		PrintStream saida = new PrintStream(new ByteArrayOutputStream());
		// Output of these crud calls is discarded; only the return code 0 is checked.
		assertEquals(0, Start.crud("remove", "ProdutoNegociacao", Map.of("NUMOS", "2000", "SEQUENCIA", "2"), saida));
		assertEquals(0, Start.crud("save", "ProdutoNegociacao", Map.of("NUMOS", "2000", "SEQUENCIA", "1", "QTDNEG", "3", "VLRTOT", "450"), saida));
		// Restoring undoes both changes: the removed product comes back and product 1 returns to
		// its proposal value.
		assertNull(call("GeracaoPropostaSP.restaurarProposta", "<params numos='2000' seqproposta='1'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		List<Map<String, Object>> produtos = consulta("SELECT CODPROD, VLRTOT FROM TCSPRN WHERE NUMOS = 2000 ORDER BY SEQUENCIA");
		assertEquals(2, produtos.size());
		// compareTo ignores scale, so 1500 matches 1500.00 where equals would not.
		assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) produtos.get(0).get("VLRTOT")));
		// The restored TCSRPN values add up to 6500.
		assertEquals(0, new BigDecimal("6500").compareTo((BigDecimal) consulta("SELECT SUM(VALOR) V FROM TCSRPN WHERE NUMOS = 2000").get(0).get("V")));
	}
}
