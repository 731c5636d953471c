/*
 * Runs the project facade against an H2 in-memory database in Oracle mode, which is rebuilt from
 * the example script under a new name before each test, so no test sees another's writes. Setup
 * opens a JapeSession, publishes the configured user's authentication both thread-wide and as a
 * session property, and creates the facade from its home through ServiceLocator. Teardown undoes
 * these steps in reverse order. Tests call the facade directly or through the `comando` start
 * helper, then read rows back by primary key through the DWF entity facade to check what was
 * stored.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;

import com.meldaria.util.ServiceLocator;

/**
 * The project facade over project 1 of examples/projetos.sql, called through the
 * container by its coordinator (user 10). Each test starts from a fresh copy of the data.
 */
class ProjetoFacadeTest {

	/**
	 * Counts tests so each one gets its own database name. It is static because JUnit creates a
	 * new instance per test, and an instance field would restart at zero. With DB_CLOSE_DELAY=-1
	 * an in-memory database outlives its connections, so a reused name would carry the previous
	 * test's data over.
	 */
	private static int banco;

	/**
	 * Opened in setup and closed in teardown; every test runs inside exactly one session.
	 */
	private JapeSession.SessionHandle hnd;

	private ProjetoFacade facade;

	/**
	 * Key of the project every test works on. It is also the first part of the composite key of
	 * stages and team members.
	 */
	private static final BigDecimal FAP = BigDecimal.ONE;

	@BeforeEach
	void database() throws Exception {
		// The counter is incremented before use, so the first test connects to jdbc:h2:mem:j38_1
		// and the second to j38_2. MODE=Oracle accepts the script's Oracle syntax, and
		// DEFAULT_NULL_ORDERING=HIGH sorts nulls last in ascending order, as Oracle does.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j38_" + (++banco) + ";DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// User 10, the project's coordinator, is the one the authentication below is built for;
		// teardown clears the property again.
		System.setProperty("mgeserv.user", "10");
		// Must run after the URL is set, because the script loads into the database named there.
		Start.sql("examples/projetos.sql");
		hnd = JapeSession.open();
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		// The same authentication object is set as current, stored in the session and passed to
		// create, so every lookup path sees user 10.
		AuthenticationInfo.setCurrent(auth);
		JapeSession.putProperty("authInfo", auth);
		facade = ((ProjetoFacadeHome) ServiceLocator.getHome(ProjetoFacadeHome.JNDI_NAME, ProjetoFacadeHome.class)).create(auth);
	}

	@AfterEach
	void close() {
		// The current authentication is cleared before the session closes, so no later test
		// inherits user 10 by accident.
		AuthenticationInfo.setCurrent(null);
		JapeSession.close(hnd);
		// Only the user is cleared; the next setup overwrites the database URL anyway.
		System.clearProperty("mgeserv.user");
	}

	/**
	 * Returns the ids of the direct children only, as strings, in the order the node holds them;
	 * grandchildren are not visited.
	 */
	private static List<String> filhos(DefaultTreeNode no) {
		List<String> ids = new ArrayList<String>();
		for (Object o : no.getChildren()) {
			ids.add(((DefaultTreeNode) o).getNodeId().toString());
		}
		return ids;
	}

	private static DynamicVO etapa(int numEtapa) throws Exception {
		// Stages are keyed by (NUFAP, NUMETAPA), so etapa(5) loads stage 5 of project 1 as a
		// DynamicVO.
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { FAP, new BigDecimal(numEtapa) });
	}

	@Test
	void projetoPorModeloEExportacao() throws Exception {
		Map<String, Object> dados = new HashMap<String, Object>();
		dados.put("NUNOTA", new BigDecimal(1000));
		dados.put("CODPARC", new BigDecimal(100));
		dados.put("CODCONTATO", BigDecimal.ONE);
		dados.put("CODCOORD", new BigDecimal(10));
		dados.put("QTDHORAS", new BigDecimal(30));
		dados.put("CODMETOD", BigDecimal.ONE);
		// Linking the new project to order 1000 checks the company licence, which cannot be
		// confirmed here: the project from template 1 is refused and rolled back.
		Exception e = assertThrows(Exception.class, () -> facade.incluirFap(dados));
		assertTrue(e.getMessage().contains("Licença da empresa 1 não pode ser confirmada"), e.getMessage());
		// Rollback check: after the refusal, no service or stage rows belong to a project other
		// than 1.
		for (String entidade : new String[] { "ProjetoServico", "EtapaProjeto" }) {
			assertTrue(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(entidade, "this.NUFAP <> 1")).isEmpty(), entidade);
		}
		// The failed insert left order 1000's free hours at 40.
		assertEquals(new BigDecimal(40), facade.getTempoDisponivelPedido(new BigDecimal(1000)));
		assertTrue(facade.exportFAPToProject(FAP).contains("<Name>Projeto Nr. 1</Name>"));
	}

	@Test
	void arvoreSinteseEEtapas() throws Exception {
		// Only needs to return without throwing.
		facade.pingModule();
		// Stages 1 and 4 are the only top-level stages; the others hang below them.
		assertEquals(List.of("1", "4"), filhos(facade.montaArvoreEtapa(FAP)));
		// The first synthesis is the planning stage: value 2800 and a balance in minutes.
		SinteseEtapaProjeto planejamento = (SinteseEtapaProjeto) facade.getSinteseEtapas(FAP).iterator().next();
		assertEquals(new BigDecimal(2800), planejamento.getValor());
		// 28h = 1680 minutes, less the 90 conforming minutes of OS 5000.
		assertEquals(new BigDecimal(1590), planejamento.getSaldoEtapa());

		// The node is created for project 1 with 4 as its parent stage, as the NUMETAPAPAI check
		// below confirms.
		DefaultTreeNode novo = new DefaultTreeNode(FAP, null, new BigDecimal(4));
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("DESCRICAO", "Ajustes finais");
		info.put("CODPROD", new BigDecimal(503));
		info.put("VALOR", new BigDecimal(200));
		novo.setNodeInfo(info);
		// The call returns the number it gave the new stage, which is 5, the next after the four
		// existing ones.
		assertEquals(new BigDecimal(5), facade.incluirAlterarEtapa(Arrays.asList(novo)));
		assertEquals(new BigDecimal(4), etapa(5).asBigDecimal("NUMETAPAPAI"));

		// Stage 3 already has a service order, so removing it is refused.
		Exception e = assertThrows(Exception.class, () -> facade.removerEtapa(FAP, new BigDecimal(3)));
		assertTrue(e.getMessage().contains("Impossível remover Etapa, já existe Ordem de Servico lançada."), e.getMessage());
		// Concluding stage 2 closes its open item as a zero-length execution, and OS 5000, left
		// with no open item, is finalized.
		Path sql = Files.createTempFile("j38", ".sql");
		// Adds open item 3 of OS 5000 on stage 2. Start.sql only takes a path, so the row goes
		// through a temporary script, which is deleted once it has run.
		Files.write(sql, ("INSERT INTO TCSITE (NUMOS, NUMITEM, CODOCOROS, CODSIT, CODPROD, CODSERV, CODUSU, NUMETAPA, NUFAP, COBRAR, RETRABALHO)"
				+ " VALUES (5000, 3, 1, 1, 501, 501, 11, 2, 1, 'N', 'N');\n").getBytes(StandardCharsets.UTF_8));
		Start.sql(sql.toString());
		Files.delete(sql);
		facade.concluirEtapa(FAP, new BigDecimal(2));
		DynamicVO item = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { new BigDecimal(5000), new BigDecimal(3) });
		// A zero-length execution: no time spent, and the start time equals the end time.
		assertEquals(BigDecimal.ZERO, item.asBigDecimal("TEMPGASTO"));
		assertEquals(item.asBigDecimal("HRINICIAL"), item.asBigDecimal("HRFINAL"));
		DynamicVO os = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { new BigDecimal(5000) });
		// With its last open item closed, the OS is in situation F.
		assertEquals("F", os.asString("SITUACAO"));
	}

	@Test
	void arvoreDoProjectLidaDeArquivo() throws Exception {
		// Through the start: the tree built from the file synchronises project 1 (stage 2 renamed, stage 5 added).
		comando("home", ProjetoFacadeHome.JNDI_NAME, "create", "x", "--", "montaArvoreEtapaProjeto", "examples/projeto-etapas.xml",
				"--", "sincronizarComProject", "1", "@");
		// Stage 2's name and value now come from the file.
		assertEquals("Levantamento e análise", etapa(2).asString("DESCRICAO"));
		assertEquals(new BigDecimal(1000), etapa(2).asBigDecimal("VALOR"));
		assertEquals("Treinamento", etapa(5).asString("DESCRICAO"));
	}

	@Test
	void etapasDevolvidasPeloStart() throws Exception {
		// Nodes read from a file change stage 4, put it first and add stage 5; the tree built again goes back with @.
		String saida = comando("home", ProjetoFacadeHome.JNDI_NAME, "create", "x", "--", "incluirAlterarEtapa", "examples/projeto-etapas-nos.xml",
				"--", "montaArvoreEtapa", "1", "--", "incluirAlterarEtapa", "@");
		// The output begins with the first call's result, 5, the number of the stage that was
		// added.
		assertTrue(saida.replace("\r", "").startsWith("incluirAlterarEtapa:\n  5\n"), saida);
		assertEquals("Homologação e aceite", etapa(4).asString("DESCRICAO"));
		// Stage 4 now has sequence 1, which shifts stage 1 to 2; the new stage 5 follows at 3.
		assertEquals(BigDecimal.ONE, etapa(4).asBigDecimal("NUMSEQ"));
		assertEquals(new BigDecimal(2), etapa(1).asBigDecimal("NUMSEQ"));
		assertEquals(new BigDecimal(3), etapa(5).asBigDecimal("NUMSEQ"));
	}

	@Test
	void pedidosENegociacoes() throws Exception {
		// Order 1000 negotiates 80 technical hours; project 1 takes 40 of them.
		assertEquals(new BigDecimal(40), facade.getTempoDisponivelPedido(new BigDecimal(1000)));
		// Partner 100 has one negotiation available in general and none once project 1 is given.
		assertEquals(1, facade.getNegociacoesDisponiveis(new BigDecimal(100)).size());
		assertEquals(0, facade.getNegociacoesDisponiveis(new BigDecimal(100), FAP).size());
		DynamicVO produto = (DynamicVO) facade.getProdutosDisponiveis(new BigDecimal(100)).iterator().next();
		// The first product available for partner 100 is product 600.
		assertEquals(new BigDecimal(600), produto.asBigDecimal("CODPROD"));
		DynamicVO pedido = (DynamicVO) facade.getPedidosDisponiveis(FAP).iterator().next();
		assertEquals(new BigDecimal(1000), pedido.asBigDecimal("NUNOTA"));
	}

	@Test
	void requisitosEEquipe() throws Exception {
		// Requirements for stage 3 come back as a map from requirement number to name.
		assertEquals(Map.of(new BigDecimal(2), "Relatórios"), facade.getRequisitosFAP(FAP, new BigDecimal(3)));
		assertEquals("Relatórios", facade.getNomeRequisito(FAP, new BigDecimal(2)));
		assertEquals("1 - Cadastro de clientes", facade.getDetalhesRequisitoFAP(FAP, BigDecimal.ONE).get("NOME"));
		assertTrue(facade.fapPossuiRequisito(FAP));

		// Two collaborators can replace member 13 under key 2.
		assertEquals(2, facade.getColaboradoresSubstitutos(FAP, new BigDecimal(13), new BigDecimal(2)).size());
		// Member 12 takes member 13's place under the same key 2.
		facade.substituirMembroEquipeProjeto(FAP, new BigDecimal(13), new BigDecimal(2), new BigDecimal(12), new BigDecimal(2));
		DynamicVO membro = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EquipeEtapa",
				new Object[] { FAP, new BigDecimal(4), new BigDecimal(12), new BigDecimal(2) });
		// The substitute now appears on stage 4 and carries PRINCIPAL 'S'.
		assertEquals("S", membro.asString("PRINCIPAL"));
	}
}
