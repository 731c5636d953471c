/*
 * Runs the sub-OS authorisation and billing-exception services on an H2 database loaded from the
 * contracts script. Each effect is checked with SQL through linhas, and the grids through crud
 * load. A second script then adds user restrictions, and the grids are reloaded as user 11. The
 * single test relies on the order of its steps: the denial overwrites an authorisation made just
 * before, and the exception is unmarked after being marked.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.comando;
import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static br.com.meldaria.platform.ChamadasTeste.loadCompacto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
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
 * Sub-OS billing is authorised or denied with a reason, items are marked and unmarked as
 * billing exceptions, and the pre-billing grid shows the authorisation with its reason.
 */
class AutorizacaoSubOSSPTest {

	/**
	 * Kept as a field because linhas queries this same database directly by URL.
	 */
	private static final String URL = "jdbc:h2:mem:j52;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	@Test
	void autorizaNegaEMarcaExcecao() throws Exception {
		assertNull(call("AutorizacaoSubOSSP.autorizarSubOS", "<param autorizar='true'><itemOS NUMOS='700' NUMITEM='1'/><itemOS NUMOS='701' NUMITEM='1'/></param>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		// The denial replaces the authorisation just given to OS 701 item 1 and stores motive 2
		// with it.
		assertNull(call("AutorizacaoSubOSSP.autorizarSubOS", "<param autorizar='false' nuMotivo='2'><itemOS NUMOS='701' NUMITEM='1'/></param>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		// An itemOS without NUMITEM makes the call fail, and the table below shows it changed
		// nothing.
		assertNotNull(call("AutorizacaoSubOSSP.autorizarSubOS", "<param autorizar='true'><itemOS NUMOS='700'/></param>").getAttribute(Start.ERROR_ATTRIBUTE));
		// NVL with TO_CHAR turns a missing motive into the text null, so the authorised row reads
		// 700/1=S/null. ORDER BY 1 sorts by the whole built string.
		assertEquals(List.of("700/1=S/null", "701/1=N/2"), linhas(URL, "SELECT NUMOS || '/' || NUMITEM || '=' || AUTORIZADO || '/' || NVL(TO_CHAR(NUMOTIVO), 'null') FROM TCSAFO ORDER BY 1"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// crud returns 0 when the load succeeds and writes the grid as XML into out. UTF-8 on both
		// sides keeps the accented motive description intact.
		assertEquals(0, Start.crud("load", "ItemOSPreFaturamento", Map.of("NUMOS", "701"), new PrintStream(out, true, "UTF-8")));
		Element item = (Element) new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity").get(0);
		assertEquals("N", item.getChildText("AUTORIZADO"));
		assertEquals("Cortesia comercial", item.getChildText("DESCRMOTIVO"));

		// user 11 is denied partner 200 on the notes: the grids leave out the items of OS 910 (note of partner 200);
		// the pre-billing grid keeps OS without a note, the authorisation grid only those whose note passes
		Start.sql("examples/contratos/certificacao.sql");
		// With no user property set, OS 910 is still in the grid, which gives the filtered check
		// below its meaning.
		assertTrue(loadCompacto("ItemOSPreFaturamento", Map.of()).contains("<NUMOS>910</NUMOS>"));
		System.setProperty("mgeserv.user", "11");
		try {
			String preFaturamento = loadCompacto("ItemOSPreFaturamento", Map.of());
			assertTrue(preFaturamento.contains("total=\"7\"") && !preFaturamento.contains("<NUMOS>910</NUMOS>"), preFaturamento);
			String autorizacao = loadCompacto("ItemOSAutorizacaoFaturamento", Map.of("COBRAR", "S"));
			assertTrue(autorizacao.contains("total=\"1\"") && autorizacao.contains("<NUMOS>900</NUMOS>"), autorizacao);
		} finally {
			// Cleared in finally so a failed assertion cannot leave user 11 set for the later
			// steps.
			System.clearProperty("mgeserv.user");
		}

		// The same item is sent twice; the single TCSFAT row below shows the duplicate is stored
		// once.
		String excecao = "<param marcar='%s' nuMotivo='1'><itemOS NUMOS='700' NUMITEM='2' NUNOTA='1000'/><itemOS NUMOS='700' NUMITEM='2' NUNOTA='1000'/></param>";
		assertNull(call("ExcecaoFaturamentoSubOSSP.enviarExcecaoFaturamento", String.format(excecao, "true")).getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(List.of("700/2=S/1/1000"), linhas(URL, "SELECT NUMOS || '/' || NUMITEM || '=' || EXCECAOFAT || '/' || NUMOTIVO || '/' || NUNOTA FROM TCSFAT"));
		assertNull(call("ExcecaoFaturamentoSubOSSP.enviarExcecaoFaturamento", String.format(excecao, "false")).getAttribute(Start.ERROR_ATTRIBUTE));
		// Unmarking with marcar='false' deletes the exception row.
		assertEquals(List.of("0"), linhas(URL, "SELECT COUNT(*) FROM TCSFAT"));

		// The grids' metadata names the columns their listeners add to each record.
		for (String grade : new String[] { "ItemOSPreFaturamento", "ItemOSExcecaoFaturamento", "ItemOSAutorizacaoFaturamento" }) {
			// Whitespace is stripped so the check does not depend on how the metadata is
			// formatted.
			String metadados = comando("metadata", grade).replaceAll("\\s+", "");
			assertTrue(metadados.contains("<fieldname=\"NUMOTIVO\"/><fieldname=\"DESCRMOTIVO\"/></fields>"), metadados);
		}
	}
}
