/*
 * The three tests run in @Order and share one database loaded from examples/assistencia.sql, so
 * each depends on the state the previous one left. Order 1 creates quote 7904 and its items, Order
 * 2 approves and then disapproves it, and Order 3 deletes an item and then the note. The helper
 * call sends an XML request file from examples to an AssistenciaTecnicaGarantiaSP method. The
 * helper erro reads the failure stored in the returned context and does not expect an exception.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

/**
 * On OS 700 (examples/assistencia.sql): the quote is made from model 7900 for the attended
 * partner 720 and gets three items, two under warranty (FATURAR N); approving it makes one requisition per
 * kind (warranty to the OS partner 710, the other to 720), links them to the quote items and confirms all;
 * disapproving removes the requisitions and reopens the quote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AssistenciaTecnicaGarantiaSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j78;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.user", "70");
		// The reports directory feeds getRelatorios and visualizarRelatorio in the second test.
		System.setProperty("mgeserv.reports.dir", "examples/relatorios");
		Start.sql("examples/assistencia.sql");
	}

	@AfterAll
	static void limpa() {
		System.clearProperty("mgeserv.user");
		System.clearProperty("mgeserv.reports.dir");
	}

	private static ServiceContext call(String metodo, String exemplo) throws Exception {
		try (InputStream in = new FileInputStream("examples/" + exemplo)) {
			return Start.callService("AssistenciaTecnicaGarantiaSP." + metodo, in);
		}
	}

	private static String erro(ServiceContext ctx) {
		Throwable e = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		// null means the call succeeded. Otherwise the text of the error response is returned for
		// contains checks.
		return e == null ? null : ctx.buildResponse(e);
	}

	private static Object valor(String sql) throws Exception {
		return AcessoBanco.valor(sql);
	}

	private static int inteiro(String sql) throws Exception {
		// The query must return a non-null BigDecimal, or this cast and intValue fail.
		return ((BigDecimal) valor(sql)).intValue();
	}

	@Test
	@Order(1)
	void orcamentoEItens() throws Exception {
		Element resultado = call("incluirAlterarCabecalhoNota", "assistencia-os.xml").getBodyElement().getChild("resultado");
		// The new quote is numbered 7904, and every later query and request file refers to that
		// number.
		assertEquals("7904", resultado.getChild("pk").getChildText("NUNOTA"));
		assertEquals(720, inteiro("SELECT CODPARC FROM TGFCAB WHERE NUNOTA = 7904"));
		assertEquals(700, inteiro("SELECT NUMOS FROM TGFCAB WHERE NUNOTA = 7904"));
		assertTrue(erro(call("incluirAlterarCabecalhoNota", "assistencia-os-sem-atendido.xml")).contains("parceiro atendido igual a ZERO"));

		assertNull(erro(call("incluirAlterarItemNota", "assistencia-itens.xml")));
		assertEquals(0, new BigDecimal("840").compareTo((BigDecimal) valor("SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 7904")));

		Element item = call("inicializaProdutoItemNota", "assistencia-inicializa-produto.xml").getBodyElement().getChild("item");
		assertEquals("FONTE", item.getChildText("DESCRPROD"));
		assertTrue(erro(call("inicializaProdutoItemNota", "assistencia-inicializa-produto-inexistente.xml")).contains("Produto [9999]"));
		Element campos = call("getInfoCamposItemNota", "assistencia-vazio.xml").getBodyElement().getChild("campos");
		assertTrue(campos.getChildren("campo").size() > 5);
	}

	@Test
	@Order(2)
	void aprovaVisualizaEDesaprova() throws Exception {
		// User 70 maps to seller 75, which approval later writes into the quote's CODVEND.
		assertEquals("75", call("getVendedorUsuLogado", "assistencia-vazio.xml").getBodyElement().getChild("usuarioVendedor").getAttributeValue("valor"));
		assertEquals("720", call("getParceiroAtendido", "assistencia-os.xml").getBodyElement().getChild("parceiroAtendido").getAttributeValue("valor"));
		assertEquals("20", ((Element) call("getRelatorios", "assistencia-vazio.xml").getBodyElement().getChild("relatorios").getChildren().get(0)).getAttributeValue("nurfe"));
		// Disapproving before any approval is refused.
		assertTrue(erro(call("desaprovarOrcamento", "assistencia-aprovar.xml")).contains("Orçamento não está aprovado!"));

		assertNull(erro(call("aprovarOrcamento", "assistencia-aprovar.xml")));
		assertEquals("L", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 7904"));
		assertEquals(75, inteiro("SELECT CODVEND FROM TGFCAB WHERE NUNOTA = 7904"));
		assertEquals(710, inteiro("SELECT DISTINCT CAB.CODPARC FROM TGFVAR VAR JOIN TGFITE ITE ON ITE.NUNOTA = VAR.NUNOTAORIG AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG "
				+ "JOIN TGFCAB CAB ON CAB.NUNOTA = VAR.NUNOTA WHERE VAR.NUNOTAORIG = 7904 AND ITE.FATURAR = 'N'"));
		assertEquals(720, inteiro("SELECT DISTINCT CAB.CODPARC FROM TGFVAR VAR JOIN TGFITE ITE ON ITE.NUNOTA = VAR.NUNOTAORIG AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG "
				+ "JOIN TGFCAB CAB ON CAB.NUNOTA = VAR.NUNOTA WHERE VAR.NUNOTAORIG = 7904 AND ITE.FATURAR = 'S'"));
		// There is one TGFVAR link per quote item.
		assertEquals(3, inteiro("SELECT COUNT(*) FROM TGFVAR WHERE NUNOTAORIG = 7904"));
		// The quote and its two requisitions all end with status L.
		assertEquals(3, inteiro("SELECT COUNT(*) FROM TGFCAB WHERE NUMOS = 700 AND STATUSNOTA = 'L'"));
		// confirming the requisitions totals them from their items
		assertEquals(660, inteiro("SELECT VLRNOTA FROM TGFCAB WHERE NUMOS = 700 AND NUNOTA <> 7904 AND CODPARC = 710"));
		assertEquals(180, inteiro("SELECT VLRNOTA FROM TGFCAB WHERE NUMOS = 700 AND NUNOTA <> 7904 AND CODPARC = 720"));

		ServiceContext relatorio = call("visualizarRelatorio", "assistencia-relatorio.xml");
		SessionFile pdf = (SessionFile) relatorio.getHttpSessionAttribute(relatorio.getBodyElement().getChild("relatorio").getAttributeValue("valor"));
		// Every PDF file starts with the bytes "%PDF".
		assertTrue(new String(pdf.get(), 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF"));

		assertNull(erro(call("desaprovarOrcamento", "assistencia-aprovar.xml")));
		assertEquals("A", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 7904"));
		// Disapproving removes both requisitions and leaves only the quote.
		assertEquals(1, inteiro("SELECT COUNT(*) FROM TGFCAB WHERE NUMOS = 700"));
		assertEquals(0, inteiro("SELECT COUNT(*) FROM TGFVAR"));
		assertEquals(3, inteiro("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = 7904"));
	}

	@Test
	@Order(3)
	void exclusoesDeItemENota() throws Exception {
		assertNull(erro(call("excluirItemNota", "assistencia-excluir-item.xml")));
		assertEquals(2, inteiro("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = 7904"));
		// 840 - 680 shows that the deleted item was worth 160.
		assertEquals(0, new BigDecimal("680").compareTo((BigDecimal) valor("SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = 7904")));
		assertNull(erro(call("excluirNotas", "assistencia-excluir-notas.xml")));
		assertEquals(0, inteiro("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 7904"));
	}
}
