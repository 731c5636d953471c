/*
 * Exercises the project template facade, created through ServiceLocator, on an H2 database loaded
 * from examples/projetos.sql, with user 10 configured through a system property. One test builds,
 * extends and trims the stage tree of template 1 and checks the hour total after each change. A
 * second test checks that summing from the tree's root gives the same total. The third drives the
 * same calls through the command runner, passing the tree from one call on to the next.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.platform.Start;

import com.meldaria.util.ServiceLocator;
import com.meldaria.util.TimeUtils;

/**
 * The template facade totals template 1 of examples/projetos.sql (32:00 of stages), adds a
 * stage under Planejamento while reordering its siblings, and removes a stage.
 */
class ModeloProjetoFacadeTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j42;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// AuthenticationInfo.forConfiguredUser reads this property. It is cleared after all tests
		// so that later test classes do not inherit the user.
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/projetos.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	/**
	 * Returns the DESCRICAO of each direct child in the order getChildren yields them, so the
	 * tests can check sibling order as well as membership.
	 */
	private static List<String> filhos(DefaultTreeNode no) {
		List<String> nomes = new ArrayList<String>();
		for (Object o : no.getChildren()) {
			nomes.add(((DefaultTreeNode) o).getNodeVO().asString("DESCRICAO"));
		}
		return nomes;
	}

	@Test
	void montaIncluiERemoveEtapasDoModelo() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
			// The current authentication is set before the facade is created and is cleared again
			// in the finally block.
			AuthenticationInfo.setCurrent(auth);
			ModeloProjetoFacade facade = ((ModeloProjetoFacadeHome) ServiceLocator.getHome(ModeloProjetoFacadeHome.JNDI_NAME, ModeloProjetoFacadeHome.class)).create(auth);
			BigDecimal modelo = BigDecimal.ONE;
			// Totals are returned as hours:minutes text.
			assertEquals("32:00", facade.calculateTotalHorasEtapa(modelo));
			Map arvore = facade.montaArvoreModeloEtapa(modelo);
			assertEquals("32:00", arvore.get("horasTotal"));
			assertEquals(List.of("Planejamento", "Homologação"), filhos((DefaultTreeNode) arvore.get("tree")));

			// Unlike the nodes for stages 3 and 2 that follow it, this node has no stage number,
			// and its data comes from the info map set below.
			DefaultTreeNode nova = new DefaultTreeNode(modelo, null, BigDecimal.ONE);
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("DESCRICAO", "Testes");
			info.put("CODPROD", new BigDecimal(503));
			info.put("TIPVALOR", "H");
			info.put("VALOR", new BigDecimal(300));
			nova.setNodeInfo(info);
			// The list order becomes the new sibling order, which the tree then shows as Testes,
			// Desenvolvimento, Levantamento. The new stage's VALOR of 300 with TIPVALOR H adds
			// 3:00, so the total goes from 32:00 to 35:00.
			facade.incluirAlterarModeloEtapa(Arrays.asList(nova, new DefaultTreeNode(modelo, new BigDecimal(3), BigDecimal.ONE),
					new DefaultTreeNode(modelo, new BigDecimal(2), BigDecimal.ONE)));
			DefaultTreeNode planejamento = (DefaultTreeNode) ((DefaultTreeNode) facade.montaArvoreModeloEtapa(modelo).get("tree")).getChildren().iterator().next();
			assertEquals(List.of("Testes", "Desenvolvimento", "Levantamento"), filhos(planejamento));
			assertEquals("35:00", facade.calculateTotalHorasEtapa(modelo));

			// Mixing a node whose third argument is 99999 with the template's nodes makes the
			// whole batch fail with this internal error.
			MGEModelException e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarModeloEtapa(
					Arrays.asList(new DefaultTreeNode(modelo, new BigDecimal(2), BigDecimal.ONE), new DefaultTreeNode(modelo, new BigDecimal(4), new BigDecimal(99999)))));
			assertEquals("Erro interno: Nem todos os nós de Modelo de Etapa são do mesmo domínio.", e.getMessage());

			// Removing stage 4 takes the total from 35:00 down to 31:00, so that stage counted
			// 4:00.
			facade.removerModeloEtapa(modelo, new BigDecimal(4));
			assertEquals("31:00", facade.calculateTotalHorasEtapa(modelo));
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	@Test
	void totalDaArvoreComPercentualEmSubEtapa() throws Exception {
		// Desenvolvimento, under Planejamento, is 50% of the template's 40:00.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
			AuthenticationInfo.setCurrent(auth);
			ModeloProjetoFacade facade = ((ModeloProjetoFacadeHome) ServiceLocator.getHome(ModeloProjetoFacadeHome.JNDI_NAME, ModeloProjetoFacadeHome.class)).create(auth);
			DefaultTreeNode arvore = (DefaultTreeNode) facade.montaArvoreModeloEtapa(BigDecimal.ONE).get("tree");
			// The root's total is worked out from the 40:00 passed as 4000, and once TimeUtils
			// turns it into display text it must equal the facade's own total for template 1.
			BigDecimal total = facade.calculaValorTotalNodePai(arvore, 4000, null);
			assertEquals(facade.calculateTotalHorasEtapa(BigDecimal.ONE), TimeUtils.getDisplayableTime(total));
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}

	@Test
	void etapasDoModeloPeloStart() throws Exception {
		// Template 2 gets two stages from a file (3:00 and 1:30); its tree, passed on with @tree, totals 4:30.
		String saida = comando("home", ModeloProjetoFacadeHome.JNDI_NAME, "create", "x", "--", "incluirAlterarModeloEtapa", "examples/modelo-etapas-nos.xml",
				"--", "montaArvoreModeloEtapa", "2", "--", "calculaValorTotalNodePai", "@tree", "0", "0").replace("\r", "");
		// The same 4:30 appears as 04:30 in the printed tree and as 430 from
		// calculaValorTotalNodePai. Carriage returns are removed first so the check holds with
		// either line ending.
		assertTrue(saida.contains("horasTotal:\n    04:30\n") && saida.endsWith("calculaValorTotalNodePai:\n  430\n"), saida);
	}
}
