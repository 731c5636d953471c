/*
 * Loads the expense grid of OS 99 through the CRUD start helper and parses its XML output. The
 * test first loads without the configuration script, which must fail on the missing parameter. It
 * then loads the script and checks the rows, saves a new configuration through the timesheet
 * service, and loads again to see the change.
 */
package br.com.meldaria.mgeserv.model.helpper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Loading the expenses of an OS timesheet gives one row per entry configured in
 * SERVCONFGAPONTA, filled from the OS's financial title of the same nature; the configuration the
 * timesheet screen saves is the one the grid reads.
 */
class ApontamentoCRUDListenerTest {

	@BeforeAll
	static void database() throws Exception {
		// Only the URL is set here; the data script is loaded inside the test, after the first
		// load has failed.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j11;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
	}

	@SuppressWarnings("unchecked")
	private static List<Element> despesas(String numOs) throws Exception {
		// Runs a load on Financeiro filtered by NUMOS, writes the XML to memory, and returns the
		// root's entity elements in the order they were written.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Start.crud("load", "Financeiro", Map.of("NUMOS", numOs), new PrintStream(out, true, "UTF-8"));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity");
	}

	@Test
	void despesasConfiguradas() throws Exception {
		Exception semParametro = assertThrows(Exception.class, () -> despesas("99"));
		// Before the script runs, SERVCONFGAPONTA is missing and the load throws.
		assertTrue(semParametro.getMessage().contains("SERVCONFGAPONTA"), semParametro.getMessage());

		Start.sql("examples/apontamento-despesas.sql");
		List<Element> linhas = despesas("99");
		assertEquals(2, linhas.size());
		assertEquals("30101", linhas.get(0).getChildText("CODNAT"));
		assertEquals("1", linhas.get(0).getChildText("NUFIN"));
		// The first configured nature matches title 1, so its value and history come from that
		// title.
		assertEquals("85.50", linhas.get(0).getChildText("VLRDESDOB"));
		assertEquals("Almoço equipe", linhas.get(0).getChildText("HISTORICO"));
		assertEquals("30102", linhas.get(1).getChildText("CODNAT"));
		assertEquals("-2", linhas.get(1).getChildText("NUFIN"));
		// The second nature has no title, so its row gets a negative NUFIN and an empty value.
		assertEquals("", linhas.get(1).getChildText("VLRDESDOB"));

		try (InputStream json = new FileInputStream("examples/apontamento-configuracao.json")) {
			// The stream is closed after the call; the saved configuration changes what the next
			// load reads.
			assertNull(Start.callService("ApontamentoSP.salvarConfiguracaoApontamento", json).getAttribute(Start.ERROR_ATTRIBUTE));
		}
		linhas = despesas("99");
		// The second row now reflects the saved configuration: nature 30103, history Hotel.
		assertEquals("30103", linhas.get(1).getChildText("CODNAT"));
		assertEquals("Hotel", linhas.get(1).getChildText("HISTORICO"));
	}
}
