/*
 * Tests the ConfiguracaoSlaSP service through call. call returns a ServiceContext whose error
 * attribute is null on success and holds the Throwable on failure. One test saves the user's
 * grouping fields, then reads the exception tree and its criteria. The other copies exceptions
 * from SLA 1 to SLA 2 and reads the copied rules straight from TCSRSL inside its own Jape session.
 * Both tests share the database that sla.sql seeds once.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * The exception tree follows the user's saved grouping fields, and copying exceptions numbers
 * them after the destination's highest ORDEM.
 */
class ConfiguracaoSlaSPTest {

	@BeforeAll
	static void database() throws Exception {
		// Each test class uses its own in-memory database name, so its seed data stays separate.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j64;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/sla.sql");
	}

	/**
	 * Collects the nome attribute of the direct no children in document order, so list equality
	 * also checks their order.
	 */
	private static List<String> nomes(Element pai) {
		List<String> nomes = new ArrayList<String>();
		for (Object o : pai.getChildren("no")) {
			nomes.add(((Element) o).getAttributeValue("nome"));
		}
		return nomes;
	}

	@Test
	void arvoreSegueConfiguracaoDoUsuario() throws Exception {
		// Both fields are visible, motive first. The tree nests by motive, then by priority.
		assertNull(call("ConfiguracaoSlaSP.saveConfiguracao", "<configs><config name='CODOCOROS' descricao='Motivo' aliase='OOS' visible='true'/>"
				+ "<config name='PRIORIDADE' descricao='Prioridade' visible='true'/></configs>").getAttribute(Start.ERROR_ATTRIBUTE));

		Element root = call("ConfiguracaoSlaSP.getExtruturaExcecoes", "<nusla>1</nusla>").getBodyElement().getChild("root");
		// Exceptions with no motive are grouped under the "Motivo (Não definido)" node.
		assertEquals(List.of("5 - Falha de hardware", "Motivo (Não definido)"), nomes(root));
		Element semMotivo = (Element) root.getChildren("no").get(1);
		assertEquals(List.of("Prioridade 1"), nomes(semMotivo));
		// The criterion joins each level's condition with AND, and a missing motive becomes IS
		// NULL. The double space is asserted exactly.
		assertEquals("this.CODOCOROS IS NULL  AND this.PRIORIDADE = 1", ((Element) semMotivo.getChildren("no").get(0)).getAttributeValue("criterio"));

		// Hiding the only field leaves nothing visible, so saving is refused with an error.
		ServiceContext nenhum = call("ConfiguracaoSlaSP.saveConfiguracao", "<configs><config name='PRIORIDADE' visible='false'/></configs>");
		Throwable erro = (Throwable) nenhum.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		assertTrue(nenhum.buildResponse(erro).contains("Pelo Menos um item deve ser marcado!"));
	}

	@Test
	void copiaExcecoesAposMaiorOrdem() throws Exception {
		// Copies every exception of SLA 1 into SLA 2.
		assertNull(call("ConfiguracaoSlaSP.copiarExcecoes", "<sla origem='1' destino='2'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		List<Map<String, Object>> regras;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// Only non-default rules (PADRAO = 'N') are read, ordered by ORDEM.
			regras = AcessoBanco.consulta("SELECT ORDEM, PRIORIDADE FROM TCSRSL WHERE NUSLA = ? AND PADRAO = 'N' ORDER BY ORDEM", new BigDecimal(2));
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(3, regras.size());
		// The three copies are numbered 2, 3 and 4. The middle one keeps priority 1.
		assertEquals(List.of(2, 3, 4), List.of(((BigDecimal) regras.get(0).get("ORDEM")).intValue(), ((BigDecimal) regras.get(1).get("ORDEM")).intValue(),
				((BigDecimal) regras.get(2).get("ORDEM")).intValue()));
		assertEquals(1, ((BigDecimal) regras.get(1).get("PRIORIDADE")).intValue());

		// An empty body carries no nusla, and the service answers with an error message.
		ServiceContext semSla = call("ConfiguracaoSlaSP.getExtruturaExcecoes", "");
		assertTrue(semSla.buildResponse((Throwable) semSla.getAttribute(Start.ERROR_ATTRIBUTE)).contains("Número do SLA deve ser informado!"));
	}
}
