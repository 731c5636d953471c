/*
 * Runs contract readjustment on one named in-memory database seeded from contratos.sql and shared
 * by both tests. Results are read with plain SQL through linhas. The method order is fixed: test 1
 * reads the readjustment grid before test 2 readjusts the same contracts. The reajustar helper
 * always sends ajusteValor='A' and decimal='2' with the occurrence code it is given, and returns
 * the ServiceContext without checking its error attribute.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Contracts due for readjustment get a new price per product (last price times the index of
 * their currency over the period), an occurrence describing it and a new base date; an occurrence
 * code of the wrong situation is refused before anything changes. The readjustment grid lists the
 * products due.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReajusteContratoSPTest {

	/**
	 * Kept as a constant because linhas opens its own connection by URL; DB_CLOSE_DELAY=-1 keeps
	 * the data alive between connections.
	 */
	private static final String URL = "jdbc:h2:mem:j48;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	private static ServiceContext reajustar(String codOcor) throws Exception {
		return Start.callService("ReajusteContratoSP.reajustarContratos", new ByteArrayInputStream(
				("<serviceRequest><requestBody><parametros ajusteValor='A' decimal='2' codOcor='" + codOcor + "'/></requestBody></serviceRequest>")
						.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	@Order(1)
	void gradeDeReajusteListaOsProdutosVencidos() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Loads the grid entity with no filter; the crud command must return 0, and its XML lists
		// one entity per product due.
		assertEquals(0, Start.crud("load", "ReajusteProdutoServicoContrato", Map.of(), new PrintStream(out, true, "UTF-8")));
		List<String> produtos = new ArrayList<String>();
		for (Object o : new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity")) {
			produtos.add(((Element) o).getChildText("NUMCONTRATO") + "/" + ((Element) o).getChildText("CODPROD"));
		}
		// Contract 22 is absent from the grid, matching the later note that it is not due yet.
		assertEquals(List.of("20/500", "20/501", "21/500"), produtos);
	}

	@Test
	@Order(2)
	void reajustaPrecosPeloIndice() throws Exception {
		ServiceContext erro = reajustar("2");
		assertNotNull(erro.getAttribute(Start.ERROR_ATTRIBUTE));
		assertTrue(erro.buildResponse((Throwable) erro.getAttribute(Start.ERROR_ATTRIBUTE)).contains("A Ocorrência \"Suspensão\" está inativa."));
		// The refusal happens before any writing: the four price rows of contracts 20 to 22 are
		// unchanged.
		assertEquals(List.of("4"), linhas(URL, "SELECT COUNT(*) FROM TCSPRE WHERE NUMCONTRATO BETWEEN 20 AND 22"));

		ServiceContext ctx = reajustar("10");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		// The count 2 matches the two contracts due, 20 and 21.
		assertEquals("2", ctx.getBodyElement().getChild("reajuste").getAttributeValue("num"));
		// contract 20: monthly rates 1%, 2%, 1% -> 1.040502, rounded to 1.0405; contract 21: valued
		// currency 100 -> 105; contract 22 is not due yet
		assertEquals(List.of("20/500=104.05", "20/501=260.13", "21/500=1050.00"), linhas(URL,
				"SELECT NUMCONTRATO || '/' || CODPROD || '=' || VALOR FROM TCSPRE P WHERE NUMCONTRATO BETWEEN 20 AND 22 "
						+ "AND REFERENCIA = (SELECT MAX(REFERENCIA) FROM TCSPRE P2 WHERE P2.NUMCONTRATO = P.NUMCONTRATO AND P2.CODPROD = P.CODPROD) "
						+ "AND REFERENCIA > DATE_TRUNC('MONTH', CURRENT_DATE) - 400 AND NUMCONTRATO <> 22 ORDER BY 1"));
		// Months from product 500's first price reference to each contract's base date, in
		// contract order 20, 21, 22.
		assertEquals(List.of("3", "6", "0"), linhas(URL,
				"SELECT DATEDIFF(MONTH, P.REFERENCIA, C.DTBASEREAJ) FROM TCSCON C, TCSPRE P WHERE P.NUMCONTRATO = C.NUMCONTRATO AND P.CODPROD = 500 "
						+ "AND C.NUMCONTRATO BETWEEN 20 AND 22 AND P.REFERENCIA = (SELECT MIN(REFERENCIA) FROM TCSPRE P2 WHERE P2.NUMCONTRATO = P.NUMCONTRATO AND P2.CODPROD = 500) ORDER BY C.NUMCONTRATO"));
		List<String> ocorrencias = linhas(URL, "SELECT DESCRICAO FROM TCSOCC WHERE NUMCONTRATO = 20 AND CODOCOR = 10 ORDER BY CODPROD");
		assertEquals(2, ocorrencias.size());
		// Each product of contract 20 gets its own occurrence; the index 4.05 is the factor 1.0405
		// written as a percentage, (1.0405 − 1) × 100.
		assertTrue(ocorrencias.get(0).startsWith("Índice: 4.05 Período: "), ocorrencias.get(0));
	}
}
