/*
 * Drives the contract services against an in-memory H2 database in Oracle mode, which is named by
 * a system property and loaded once from a SQL script before the tests run. Each test calls a
 * service through call and checks the context's error attribute. It then reads rows back with
 * linhas, which returns the query's single column as strings. DB_CLOSE_DELAY=-1 keeps the database
 * alive between connections, so rows written by one test stay visible to the others.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Products of an order go into a contract with their unit price and the sellers' split of
 * the multiple commission; a product already in the contract undoes the whole inclusion. Then
 * contract totals, vehicle totals, occurrences and the purchase/delivery orders of a contract.
 */
class ContratoSPTest {

	/**
	 * The mem name gives this class its own database. DB_CLOSE_DELAY=-1 stops H2 from dropping it
	 * when a connection closes. MODE=Oracle and DEFAULT_NULL_ORDERING=HIGH make H2 accept Oracle
	 * SQL and sort nulls last, as Oracle does.
	 */
	private static final String URL = "jdbc:h2:mem:j46;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		// Must be set before Start.sql, so that the script and every later service call use this
		// URL.
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	/**
	 * Fails the test when the call stored no error; otherwise returns the response text the
	 * context builds from that error, so the caller can search it for the expected message.
	 */
	private static String erro(ServiceContext ctx) {
		Throwable e = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(e);
		return ctx.buildResponse(e);
	}

	@Test
	void incluiProdutosDoPedidoNoContrato() throws Exception {
		// Contract 30 with operation type 3100 yields two field elements in the response.
		ServiceContext grupos = call("ContratoSP.carregaPedidosNotasGrupoTop", "<param numContrato='30' codTipOper='3100'/>");
		assertNull(grupos.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(2, grupos.getBodyElement().getChild("fields").getChildren("field").size());

		// The unit value is VLRTOT divided by QTDCONTRATO: 300 / 3 = 100 for product 500 and 140 /
		// 1 = 140 for 501. The same value is written as the product's price in TCSPRE.
		ServiceContext ctx = call("ContratoSP.confirmaInclusaoDeProdutosNoContrato", "<param numContrato='30' nuNota='1000'><itens>"
				+ "<item CODPROD='500' DESCRPROD='Suporte mensal' VLRTOT='300' QTDCONTRATO='3' NUMUSUARIOS='1'/>"
				+ "<item CODPROD='501' DESCRPROD='Licença de uso' VLRTOT='140' QTDCONTRATO='1' NUMUSUARIOS='5'/></itens></param>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("500=100", "501=140"), linhas(URL, "SELECT CODPROD || '=' || VLRUNIT FROM TCSPSC WHERE NUMCONTRATO = 30 ORDER BY 1"));
		assertEquals(List.of("500=100", "501=140"), linhas(URL, "SELECT CODPROD || '=' || VALOR FROM TCSPRE WHERE NUMCONTRATO = 30 ORDER BY 1"));
		// account manager 5 takes 3%; presenters 6 and 7 share 2% in proportion 1:3; inactive 8 is left out
		assertEquals(List.of("500/5=3/N", "500/6=0.5/N", "500/7=1.5/N", "501/5=3/N", "501/6=0.5/N", "501/7=1.5/N"),
				linhas(URL, "SELECT CODPROD || '/' || CODVEND || '=' || PERCCOM || '/' || TIPO FROM TCSVPC WHERE NUMCONTRATO = 30 ORDER BY 1"));

		// Product 502 is new but 500 is already in contract 30, so the call fails.
		ServiceContext duplicado = call("ContratoSP.confirmaInclusaoDeProdutosNoContrato", "<param numContrato='30' nuNota='1000'><itens>"
				+ "<item CODPROD='502' DESCRPROD='Implantação' VLRTOT='80' QTDCONTRATO='2' NUMUSUARIOS='1'/>"
				+ "<item CODPROD='500' DESCRPROD='Suporte mensal' VLRTOT='300' QTDCONTRATO='3' NUMUSUARIOS='1'/></itens></param>");
		assertTrue(erro(duplicado).contains("já existe no Contrato: 30"));
		// Still two rows: product 502, listed before the duplicate, was not kept either, so the
		// inclusion is all or nothing.
		assertEquals(List.of("2"), linhas(URL, "SELECT COUNT(*) FROM TCSPSC WHERE NUMCONTRATO = 30"));

		// Copies the prices of contract 30 into contract 31; the check below expects the same two
		// product=value pairs.
		assertNull(call("ContratoSP.copiaProdServ", "<param fromNumContrato='30' toNumContrato='31'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("500=100", "501=140"), linhas(URL, "SELECT CODPROD || '=' || VALOR FROM TCSPRE WHERE NUMCONTRATO = 31 ORDER BY 1"));
	}

	@Test
	void valorUnitarioDeDivisaoNaoExata() throws Exception {
		// 100 over 3 has no exact decimal quotient; the unit value keeps the column's four places
		ServiceContext ctx = call("ContratoSP.confirmaInclusaoDeProdutosNoContrato", "<param numContrato='4' nuNota='1000'><itens>"
				+ "<item CODPROD='502' DESCRPROD='Implantação' VLRTOT='100' QTDCONTRATO='3' NUMUSUARIOS='1'/></itens></param>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("502=33.3333"), linhas(URL, "SELECT CODPROD || '=' || VLRUNIT FROM TCSPSC WHERE NUMCONTRATO = 4"));
	}

	@Test
	void pedidoDeComprasSemQuantidadeAvisa() throws Exception {
		// Inserts a purchase row for contract 40 straight through JDBC. It has QTDPEDIR 0, so
		// nothing is left to order. sa with an empty password is H2's default user.
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.executeUpdate("INSERT INTO TCSCPR (NUMCONTRATO, GRUPO, CODPROD, CODFORN, DTPREVINST, QTDNEG, QTDPED, QTDPEDIR, VALOR) "
					+ "VALUES (40, 1, 502, 300, DATE '2027-01-15', 2, 2, 0, 50)");
		}
		ServiceContext compra = call("ContratoSP.gerarPedidoCompras", "<param nuContrato='40' nuGrupo='1' codLocal='0' itensSelected='502'/>");
		// A zero quantity is not an error: the call succeeds and reports it in a msg element
		// instead.
		assertNull(compra.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals("O Pedido não pode ser gerado com a quantidade 0", compra.getBodyElement().getChild("msg").getAttributeValue("value"));
	}

	@Test
	void totaisOcorrenciasEPedidos() throws Exception {
		ServiceContext totais = call("ContratoSP.calcularTotais", "<param nu='20'/>");
		Element t = totais.getBodyElement().getChild("totais");
		// Totals come back as text with a comma decimal separator and two places.
		assertEquals("350,00", t.getAttributeValue("totContrato"));
		assertEquals("120,00", t.getAttributeValue("totProv"));
		assertEquals("30,00", t.getAttributeValue("totFat"));

		// complete month 300 + 300; installed on day 10: 20 days of 10 = 200; removed on day 20: -100
		Element fatura = call("ContratoSP.getTotaisContratoVeiculos", "<numeroContrato>50</numeroContrato>").getBodyElement().getChild("fatura");
		// 300 + 300 + 200 - 100 = 700; completos counts only the two complete months.
		assertEquals("700", fatura.getChildText("total"));
		assertEquals("2", fatura.getChild("quantidade").getChildText("completos"));

		// The first launch records the occurrence for products 500 and 501, dated 01/12.
		assertNull(call("ContratoSP.lancarOcorrencias", "<param nu='30' parc='100' prods='500,501' dt='01/12/2026' usu='10' ctt='1' ocor='2' descr='Suspensão'/>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		// With alterarData the second launch, for 500 only, moves that product's date to 05/12,
		// while 501 keeps 01/12.
		assertNull(call("ContratoSP.lancarOcorrencias", "<param nu='30' parc='100' prods='500' dt='05/12/2026' usu='10' ctt='1' ocor='2' alterarData='true'/>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("500=2026-12-05", "501=2026-12-01"), linhas(URL, "SELECT CODPROD || '=' || FORMATDATETIME(DTOCOR, 'yyyy-MM-dd') FROM TCSOCC WHERE NUMCONTRATO = 30 ORDER BY 1"));
		// Without nu the call fails with a message that names the missing attribute.
		assertTrue(erro(call("ContratoSP.lancarOcorrencias", "<param parc='100' prods='500'/>")).contains("atributo 'nu'"));

		// Without itensSelected no product is chosen and the call fails.
		assertTrue(erro(call("ContratoSP.gerarPedidoCompras", "<param nuContrato='50' nuGrupo='1'/>")).contains("Nenhum produto selecionado!"));
		ServiceContext compra = call("ContratoSP.gerarPedidoCompras", "<param nuContrato='50' nuGrupo='1' codLocal='0' itensSelected='500,501'/>");
		assertNull(compra.getAttribute(Start.ERROR_ATTRIBUTE));
		// 4 to order of 500 at 25, the rest of 501 (2) at 100
		assertEquals(List.of("300=300.00"), linhas(URL, "SELECT CODPARC || '=' || VLRNOTA FROM TGFCAB WHERE NUMCONTRATO = 50 AND CODTIPOPER = 3300"));
		// Ordering moves the remaining quantities into QTDPED, 4 and 2, and leaves QTDPEDIR at 0.
		// The order is worth 4 x 25 + 2 x 100 = 300.
		assertEquals(List.of("500=4/0", "501=2/0"), linhas(URL, "SELECT CODPROD || '=' || QTDPED || '/' || QTDPEDIR FROM TCSCPR WHERE NUMCONTRATO = 50 ORDER BY 1"));
		// The delivery order for sequence 1 goes to partner 100 with destination 200, worth 450.
		assertNull(call("ContratoSP.gerarPedidoEntrega", "<param nuContrato='50' nuGrupo='1' codLocal='0' sequenciaIds='1'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("100/200=450.00"), linhas(URL, "SELECT CODPARC || '/' || CODPARCDEST || '=' || VLRNOTA FROM TGFCAB WHERE NUMCONTRATO = 50 AND CODTIPOPER = 3100"));
	}
}
