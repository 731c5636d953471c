/*
 * Tests share one in-memory H2 database that is loaded once from examples/prevenda.sql, so rows
 * saved by one test stay visible to the others. The helper save runs Start.crud with "save" and
 * returns the XML it printed, which the tests check by substring. A refused save surfaces as an
 * exception, and its message is compared exactly. The grid test opens a JapeSession and installs a
 * ServiceContext as current before CrudService.load, then reads the client event and the response
 * from that same context after both are released.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.platform.CrudService;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The projection percentage stays within 0-100, a proposal needs a price simulation of its
 * OS, and the negotiation grids tell the client whether the OS is in scenario mode.
 */
class PreVendaListenersTest {

	@BeforeAll
	static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
		// closes, so the script loaded here is still there for every test. MODE=Oracle and
		// DEFAULT_NULL_ORDERING=HIGH make H2 accept Oracle syntax and sort nulls the way Oracle
		// does.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j63;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/prevenda.sql");
	}

	private static String save(String entity, Map<String, String> fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A nonzero exit code fails here as an assertion error, while a listener refusal
		// propagates as an exception to the callers' assertThrows.
		assertEquals(0, Start.crud("save", entity, fields, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8");
	}

	@Test
	void percentualDeProjecaoEntreZeroECem() throws Exception {
		assertTrue(save("ExpectativaEsforcoPreVenda", Map.of("DESCRICAO", "Fechamento", "PERCPRO", "90")).contains("<PERCPRO>90</PERCPRO>"));
		// The update of record 2 to 150 falls outside 0-100 and must be refused.
		Exception e = assertThrows(Exception.class, () -> save("ExpectativaEsforcoPreVenda", Map.of("CODEPV", "2", "PERCPRO", "150")));
		assertEquals("SVC_E00003: O valor do campo percentual de projeção deve estar entre 0 e 100", e.getMessage());
	}

	@Test
	void propostaExigeSimulacao() throws Exception {
		Exception e = assertThrows(Exception.class, () -> save("PropostaNegociacaoPreVenda", Map.of("NUMOS", "2001", "DESCRPROPOSTA", "Inicial")));
		assertEquals("SVC_E00026: Não existe simulação de preço para inserir na proposta!", e.getMessage());
		// The same save on OS 2000 goes through, and the returned entity must carry sequence 2.
		assertTrue(save("PropostaNegociacaoPreVenda", Map.of("NUMOS", "2000", "DESCRPROPOSTA", "Inicial")).contains("<SEQPROPOSTA>2</SEQPROPOSTA>"));
	}

	@Test
	void gradeDeProdutosInformaModoCenario() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		// The context is made current before the load so that code running inside it can record
		// client events on it. The finally block clears it so that a failing load does not leave
		// it behind for later tests.
		ServiceContext ctx = new ServiceContext("CRUDServiceProvider.loadRecords", null, null, null);
		ServiceContext.setCurrent(ctx);
		try {
			assertEquals("2", CrudService.load("ProdutoNegociacao", Map.of("NUMOS", "2000")).getAttributeValue("total"));
		} finally {
			ServiceContext.setCurrent(null);
			JapeSession.close(hnd);
		}
		// ctx is still held after being cleared as current, so the event and the response it
		// collected can be inspected here.
		assertTrue(ctx.hasClientEvent("verifica.uso.cenarios.prevenda"));
		String resposta = ctx.buildResponse(null);
		// OS 2000 runs diagnostic flow 7, listed in mgeos.fluxos.que.geram.cenarios.
		assertTrue(resposta.contains("modoCenario=\"true\""), resposta);
	}
}
