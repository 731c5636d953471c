/*
 * Tests the OS commission service on an H2 database loaded from the registration and commission
 * scripts. Service calls go through call, which wraps each body in a serviceRequest. Results are
 * checked with SQL via consulta or by loading the ItemOSComissao grid through crud.
 * osSemVendedorImportaExecutantes inserts its own OS and removes its seller rows at the end, so
 * the unfiltered TCSCNV count in the first test holds whichever test runs first.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static br.com.meldaria.platform.ChamadasTeste.loadCompacto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Sellers of the OS executors and of the OS are imported once (per nature when asked),
 * item commissions are recorded, changed and removed, the hourly value is recalculated only for
 * items without commission, and the commission grid computes hours x rate x productivity / 6000
 * for the items of sellers with a productivity index.
 */
class CalculoComissaoOsSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j84;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/comissao-os.sql");
	}

	/**
	 * Prefixes the service name and wraps the body in serviceRequest/requestBody, sent as UTF-8.
	 */
	private static ServiceContext call(String service, String body) throws Exception {
		return Start.callService("CalculoComissaoOsSP." + service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void vendedoresEComissoesDaNegociacao() throws Exception {
		assertNull(call("importarVendedoresNegociacao", "<params numOS='3001' importaNatureza='N'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertNull(call("importarVendedoresNegociacao", "<params numOS='3001' importaNatureza='S'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		// Importing again without natures adds nothing. The six rows below are the three sellers,
		// once with nature 0 and once with nature 20.
		assertNull(call("importarVendedoresNegociacao", "<params numOS='3001' importaNatureza='N'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		List<Map<String, Object>> vendedores = consulta("SELECT CODVEND, CODNAT FROM TCSCNV WHERE NUMOS = 3001 ORDER BY CODNAT, CODVEND");
		assertEquals(6, vendedores.size());
		// Sorted by nature and then seller, so the nature-0 pairs come first.
		assertEquals("30:0 31:0 32:0 30:20 31:20 32:20", texto(vendedores));

		assertNull(call("excluirComissoesNegociacao", "<params numOS='3001'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(0, consulta("SELECT 1 FROM TCSCNV").size());
		// With no seller rows left, the second removal fails with a message instead of passing
		// silently.
		ServiceContext semVendedores = call("excluirComissoesNegociacao", "<params numOS='3001'/>");
		Throwable erro = (Throwable) semVendedores.getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(semVendedores.buildResponse(erro).contains("Nenhuma comissão de negociação foi removida"));
	}

	@Test
	void osSemVendedorImportaExecutantes() throws Exception {
		// OS 3002 has no seller of its own; its executor 40 is seller 30.
		JapeSession.SessionHandle hnd = JapeSession.open();
		// AcessoBanco.executa needs an open session, which is closed in finally even if an insert
		// fails.
		try {
			AcessoBanco.executa("INSERT INTO TCSOSE (NUMOS, CODPARC, SITUACAO, DHCHAMADA, DESCRICAO) VALUES (3002, 700, 'P', TIMESTAMP '2026-11-05 08:00:00', 'Sem vendedor')");
			AcessoBanco.executa("INSERT INTO TCSITE (NUMOS, NUMITEM, CODUSU, INICEXEC, QTDHORA, VLRHORACOM) VALUES (3002, 1, 40, TIMESTAMP '2026-11-12 08:00:00', 100, 50)");
		} finally {
			JapeSession.close(hnd);
		}
		assertNull(call("importarVendedoresNegociacao", "<params numOS='3002' importaNatureza='N'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		// With no seller on the OS, the seller of executor 40 is imported, with nature 0.
		assertEquals("30:0", texto(consulta("SELECT CODVEND, CODNAT FROM TCSCNV WHERE NUMOS = 3002")));
		// Removes the rows again so the TCSCNV count in vendedoresEComissoesDaNegociacao does not
		// see them.
		assertNull(call("excluirComissoesNegociacao", "<params numOS='3002'/>").getAttribute(Start.ERROR_ATTRIBUTE));
	}

	/**
	 * Joins rows as CODVEND:CODNAT pairs separated by one space; for example, rows (30,0) and
	 * (31,20) give "30:0 31:20". The separator is skipped while the builder is empty.
	 */
	private static String texto(List<Map<String, Object>> linhas) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> l : linhas) {
			// Cast to Number, so any numeric type the query returns works.
			sb.append(sb.length() == 0 ? "" : " ").append(((Number) l.get("CODVEND")).intValue()).append(':')
					.append(((Number) l.get("CODNAT")).intValue());
		}
		return sb.toString();
	}

	@Test
	void gradeGravacaoERecalculo() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0 means the load succeeded. The grid XML is written to out in UTF-8 and parsed back with
		// SAXBuilder.
		assertEquals(0, Start.crud("load", "ItemOSComissao", Map.of("NUMOS", "3001"), new PrintStream(out, true, "UTF-8")));
		Element grade = new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
		List<?> itens = grade.getChildren("entity");
		// item 3 (seller without index) and item 4 (executor without seller) leave the grid
		assertEquals(2, itens.size());
		Element item1 = (Element) itens.get(0);
		assertEquals("1", item1.getChildText("NUMITEM"));
		// With the grid's formula and productivity 90, 139.50 × 6000 / 90 = 9300, which is item
		// 1's hours times rate.
		assertEquals(0, new BigDecimal("139.50").compareTo(new BigDecimal(item1.getChildText("VLRCOMISSAO"))));
		assertEquals(0, new BigDecimal("90").compareTo(new BigDecimal(item1.getChildText("PRODUTIVIDADE"))));
		assertEquals("SUPORTE", item1.getChildText("DESCRCENCUS"));
		assertEquals(0, new BigDecimal("67.50").compareTo(new BigDecimal(((Element) itens.get(1)).getChildText("VLRCOMISSAO"))));

		// The first save records commissions for items 1 and 2 of seller 30.
		assertNull(call("gravarComissao", "<itensOrdemServico><item CODVEND='30' NUMOSORIG='3001' NUMITEMORIG='1' VLRCOM='139.50'/>"
				+ "<item CODVEND='30' NUMOSORIG='3001' NUMITEMORIG='2' VLRCOM='67.50'/></itensOrdemServico>").getAttribute(Start.ERROR_ATTRIBUTE));
		// Resending changes item 1 to 140, and the value -1 removes item 2's commission, leaving
		// one row.
		assertNull(call("gravarComissao", "<itensOrdemServico><item CODVEND='30' NUMOSORIG='3001' NUMITEMORIG='1' VLRCOM='140'/>"
				+ "<item CODVEND='30' NUMOSORIG='3001' NUMITEMORIG='2' VLRCOM='-1'/></itensOrdemServico>").getAttribute(Start.ERROR_ATTRIBUTE));
		List<Map<String, Object>> comissoes = consulta("SELECT NUMITEMORIG, VLRCOM, TIPO FROM TGFCOM");
		assertEquals(1, comissoes.size());
		assertEquals(0, new BigDecimal("140").compareTo((BigDecimal) comissoes.get(0).get("VLRCOM")));
		assertEquals("S", comissoes.get(0).get("TIPO"));

		ServiceContext recalculo = call("recalcularValorHora", "<itensOrdemServico><item NUMOS='3001' NUMITEM='3'/></itensOrdemServico>");
		// Item 3 has no commission, so its hourly value is recalculated and calculouTodas is true.
		// buildResponse(null) renders the body with no error.
		assertTrue(recalculo.buildResponse(null).contains("calculouTodas=\"true\""));
		recalculo = call("recalcularValorHora", "<itensOrdemServico><item NUMOS='3001' NUMITEM='1'/><item NUMOS='3001' NUMITEM='3'/></itensOrdemServico>");
		// Item 1 now has a commission and is not recalculated, so adding it to the same call turns
		// the flag false.
		assertTrue(recalculo.buildResponse(null).contains("calculouTodas=\"false\""));
		ServiceContext vazio = call("gravarComissao", "<itensOrdemServico/>");
		Throwable erro = (Throwable) vazio.getAttribute(Start.ERROR_ATTRIBUTE);
		// An empty item list is refused with its own message.
		assertTrue(vazio.buildResponse(erro).contains("Não há itens de OS para calcular comissão!"));

		// user 42 is denied result centre 10100 (executor 40's): 42's grid keeps only executor 41's item 3
		Start.sql("examples/comissao-certificacao.sql");
		// After the certification script, and with no user set, the grid of OS 3001 holds three
		// items.
		assertTrue(loadCompacto("ItemOSComissao", Map.of("NUMOS", "3001")).contains("total=\"3\""));
		// User 42 is set only for this check and cleared in finally, so a failure cannot leave it
		// set.
		System.setProperty("mgeserv.user", "42");
		try {
			String grade42 = loadCompacto("ItemOSComissao", Map.of("NUMOS", "3001"));
			assertTrue(grade42.contains("total=\"1\"") && grade42.contains("<NUMITEM>3</NUMITEM>"), grade42);
		} finally {
			System.clearProperty("mgeserv.user");
		}
	}
}
