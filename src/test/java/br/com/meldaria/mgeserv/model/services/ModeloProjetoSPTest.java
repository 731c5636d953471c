/*
 * Tests the hours summary of a project template stage and the stage tree of a methodology, using
 * examples/projetos.sql. The summary of template 1 is checked as hours and as a percentage of the
 * template's 40:00. The tree's total and the order and nesting of its stages are also checked.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Template 1 of examples/projetos.sql has 40:00; Planejamento sums its leaves Levantamento
 * (8:00) and Desenvolvimento (50% = 20:00), and the whole template adds Homologação (4:00).
 */
class ModeloProjetoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j41;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/projetos.sql");
	}

	@Test
	void sinteseEArvoreDoModelo() throws Exception {
		// The summary of template 1 covers Planejamento: Levantamento 8:00 plus Desenvolvimento
		// 20:00 gives 28:00.
		ServiceContext sintese = call("ModeloProjetoSP.getSinteseEtapa", "<etapa codMetod='1' numModelo='1'/>");
		assertNull(sintese.getAttribute(Start.ERROR_ATTRIBUTE));
		Element valores = sintese.getBodyElement().getChild("sintese");
		// Hours come back as digits without a separator (28:00 gives "2800"), and the percentage
		// uses a decimal comma: 28 / 40 = 70,00.
		assertEquals("2800", valores.getAttributeValue("valorHoras"));
		assertEquals("70,00", valores.getAttributeValue("valorPercentual"));

		Element arvore = call("ModeloProjetoSP.montaArvoreModeloEtapa", "<params codmetod='1'/>").getBodyElement().getChild("arvore");
		// The methodology total is 28:00 from Planejamento plus 4:00 from Homologação, giving
		// 32:00.
		assertEquals("32:00", arvore.getAttributeValue("horasMetod"));
		Element raiz = arvore.getChild("item");
		assertEquals("Etapas do Projeto", raiz.getAttributeValue("descricao"));
		List<String> etapas = new ArrayList<String>();
		for (Object o : raiz.getChildren("item")) {
			etapas.add(((Element) o).getAttributeValue("descricao"));
		}
		// The root's direct children are the top-level stages in this order.
		assertEquals(List.of("Planejamento", "Homologação"), etapas);
		// Planejamento holds its two leaves, Levantamento and Desenvolvimento.
		assertEquals(2, ((Element) raiz.getChildren("item").get(0)).getChildren("item").size());
	}
}
