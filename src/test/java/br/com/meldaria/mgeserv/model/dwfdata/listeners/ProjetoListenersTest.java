/*
 * Every test gets a new in-memory database named by an incrementing counter and reloaded from
 * examples/projetos.sql, and runs as user 10. The helper crud runs a Start.crud command and parses
 * the printed XML into its entity elements. The helper erro expects the same call to throw and
 * returns the message for substring checks. Two tests first insert extra projects and stages over
 * plain JDBC on the same URL, then drive the listeners through crud. Listener rules are exercised
 * only through saves, removes and loads, never by calling listeners directly.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.platform.Start;

/**
 * The persistence and CRUD listeners of projects, their stages and project templates, run
 * through the start's generic save/remove/load on examples/projetos.sql as user 10 (coordinator of
 * project 1). Each test starts from a fresh copy of the data.
 */
class ProjetoListenersTest {

	/**
	 * Incremented before each test, this yields j43_1, j43_2 and so on. Because DB_CLOSE_DELAY=-1
	 * keeps earlier databases alive, reusing a name would hand a test the data another test
	 * already changed.
	 */
	private static int banco;

	@BeforeEach
	void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j43_" + (++banco) + ";DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/projetos.sql");
	}

	@AfterEach
	void usuario() {
		// Clearing the user after each test keeps user 10 from leaking into other test classes
		// that run in the same JVM.
		System.clearProperty("mgeserv.user");
	}

	@SuppressWarnings("unchecked")
	private static List<Element> crud(String cmd, String entity, Map<String, String> fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud(cmd, entity, fields, new PrintStream(out, true, "UTF-8")));
		// The output of a remove is not parsed, so callers must not dereference the null result of
		// a remove.
		if ("remove".equals(cmd)) {
			return null;
		}
		// JDOM returns a raw list here, which is why the method suppresses unchecked warnings.
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity");
	}

	private static String erro(String cmd, String entity, Map<String, String> fields) {
		// An exit code other than 0 raises an assertion error, which is not an Exception, so it
		// fails the test instead of counting as the expected refusal.
		return assertThrows(Exception.class, () -> crud(cmd, entity, fields)).getMessage();
	}

	@Test
	void projetoPedidosEProdutos() throws Exception {
		// Closing with STATUS C is refused while the project still has an open OS.
		assertTrue(erro("save", "ProjetoServico", Map.of("NUFAP", "1", "STATUS", "C")).contains("Projeto ainda possui 1 Ordens de Serviço em aberto"));
		assertEquals("P", crud("save", "ProjetoServico", Map.of("NUFAP", "1", "STATUS", "P", "OBSERVACAO", "Início")).get(0).getChildText("STATUS"));
		Thread.sleep(10); // history rows are keyed by the change time
		// Only the remarks change here and STATUS is left out. Together with the previous save
		// this gives the two remarks-history rows checked below.
		crud("save", "ProjetoServico", Map.of("NUFAP", "1", "OBSERVACAO", "Relatório extra"));
		assertEquals("P", crud("load", "HistoricoStatusProjeto", Map.of("NUFAP", "1")).get(0).getChildText("STATUS"));
		// Each remarks change keeps the previous text: first none, then "Início".
		List<Element> alteracoes = crud("load", "HistoricoAlteracaoFAP", Map.of("NUFAP", "1"));
		assertEquals(2, alteracoes.size());
		assertEquals("Início", alteracoes.get(1).getChildText("OBSERVACAO"));

		// 80h negotiated in order 1000 less 40h allocated, less the 1:30 already spent.
		assertEquals("38:30", crud("load", "PedidoProjeto", Map.of("NUFAP", "1")).get(0).getChildText("SALDOPEDIDO"));
		// Whitespace is stripped so that only the field order counts, and SALDOPEDIDO must be the
		// last field declared.
		assertTrue(comando("metadata", "PedidoProjeto").replaceAll("\\s+", "").endsWith("<fieldname=\"SALDOPEDIDO\"/></fields></metadata>"));
		assertEquals("600", crud("save", "ProdutoProjeto", Map.of("NUFAP", "1", "CODPROD", "600")).get(0).getChildText("CODPROD"));
		assertEquals(1, crud("load", "ProjetoServico", Map.of("NUFAP", "1")).size());
	}

	@Test
	void pedidoComFracaoDeHora() throws Exception {
		// Project 2: orders 1000 and 1001 with 1:30 each, one stage of 1:40.
		try (Connection c = DriverManager.getConnection(System.getProperty("mgeserv.db.url"), "sa", ""); Statement st = c.createStatement()) {
			// The project's 3 hours equal the two orders of 1.5 each. Removing order 1001 leaves
			// 1.5.
			st.executeUpdate("INSERT INTO TCSFAP (NUFAP, NUNOTA, CODPARC, CODCONTATO, CODCOORD, QTDHORAS, STATUS, LIMITAPROD) VALUES (2, 1000, 100, 1, 10, 3, 'NC', 'N')");
			st.executeUpdate("INSERT INTO TCSFPD (NUFAP, NUNOTA, QTDHORAS) VALUES (2, 1000, 1.5)");
			st.executeUpdate("INSERT INTO TCSFPD (NUFAP, NUNOTA, QTDHORAS) VALUES (2, 1001, 1.5)");
			// 99999 is the same parent value that a root template stage receives in
			// etapasDeModelo.
			st.executeUpdate("INSERT INTO TCSFET (NUFAP, NUMETAPA, NUMETAPAPAI, NUMSEQ, DESCRICAO, CODPROD, TIPVALOR, VALOR, CONCLUIDA) VALUES (2, 1, 99999, 1, 'Única', 501, 'H', 140, 'N')");
		}
		// The 1:30 left does not hold the 1:40 stage.
		assertTrue(erro("remove", "PedidoProjeto", Map.of("NUFAP", "2", "NUNOTA", "1001"))
				.contains("Quantidade de Horas dos pedidos do projeto insuficiente para comportar o total de horas das etapas"));
	}

	@Test
	void etapasEFilhas() throws Exception {
		crud("save", "EtapaPredecessora", Map.of("NUFAP", "1", "NUMETAPA", "3", "NUMETAPAPRED", "2", "TIPO", "FI"));
		// The reverse link would make each stage the predecessor of the other, so it is refused.
		assertTrue(erro("save", "EtapaPredecessora", Map.of("NUFAP", "1", "NUMETAPA", "2", "NUMETAPAPRED", "3", "TIPO", "FI")).contains("Vínculo inválido!"));

		crud("save", "InsumoEtapa", Map.of("NUFAP", "1", "NUMETAPA", "3", "CODPROD", "600", "QTDNEG", "2"));
		// A second input for the same product in the same stage is refused even with a different
		// quantity.
		assertTrue(erro("save", "InsumoEtapa", Map.of("NUFAP", "1", "NUMETAPA", "3", "CODPROD", "600", "QTDNEG", "3"))
				.contains("Já existe insumo nesta etapa para o produto e controle informados."));
		assertTrue(erro("save", "RequisitoFap", Map.of("NUFAP", "1", "CODREQ", "3", "NOME", "Integração", "PESO", "10"))
				.contains("O somatório dos pesos dos Requisitos não pode ser maior que 100%."));
		// User 11 still takes part in a stage of project 1, so removing the member is refused.
		assertTrue(erro("remove", "EquipeProjeto", Map.of("NUFAP", "1", "CODUSU", "11", "CODTIPFUNCAO", "1"))
				.contains("Membro de equipe com participação em etapa(s)."));
		assertEquals("503", crud("save", "ServicoEtapa", Map.of("NUFAP", "1", "NUMETAPA", "3", "CODPROD", "503")).get(0).getChildText("CODPROD"));

		// 28h of stages fit in the 40h project: a 10h stage does, a further 4h one does not.
		Element nova = crud("save", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPAPAI", "4", "DESCRICAO", "Treinamento", "CODPROD", "503", "VALOR", "1000")).get(0);
		assertEquals("1", nova.getChildText("NUMSEQ"));
		// VALOR 1000 is the 10h stage and 400 the 4h one. 28 + 10 = 38 fits in 40, but 38 + 4 = 42
		// does not.
		assertTrue(erro("save", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPAPAI", "4", "DESCRICAO", "Extra", "CODPROD", "503", "VALOR", "400"))
				.contains("Tempo alocado para o Projeto insuficiente para encaixar esta nova etapa: Extra"));
		// Parent stage 4 reads VALOR 0 once it has a child.
		assertEquals("0", crud("load", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPA", "4")).get(0).getChildText("VALOR"));
	}

	@Test
	void projetoComEtapaEmSuplementacao() throws Exception {
		// Projects 2 and 3, each with one stage that lent half an hour to another.
		try (Connection c = DriverManager.getConnection(System.getProperty("mgeserv.db.url"), "sa", ""); Statement st = c.createStatement()) {
			for (int nuFap = 2; nuFap <= 3; nuFap++) {
				st.executeUpdate("INSERT INTO TCSFAP (NUFAP, NUNOTA, CODPARC, CODCONTATO, CODCOORD, QTDHORAS, STATUS, LIMITAPROD) VALUES (" + nuFap + ", 1000, 100, 1, 10, 10, 'NC', 'N')");
				// VLRSUPLEMENTAREA 0.5 marks each stage as having lent half an hour.
				st.executeUpdate("INSERT INTO TCSFET (NUFAP, NUMETAPA, NUMETAPAPAI, NUMSEQ, DESCRICAO, CODPROD, TIPVALOR, VALOR, CONCLUIDA, VLRSUPLEMENTAREA) VALUES (" + nuFap + ", 1, 99999, 1, 'Única', 501, 'H', 400, 'N', 0.5)");
			}
		}
		String suplementacao = "Impossível remover Etapa, ela participa de suplementação.";
		// One session spans the three calls, so the second refusal shows that removing project 2
		// inside it does not lift the check on project 3's stage.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			assertTrue(erro("remove", "EtapaProjeto", Map.of("NUFAP", "3", "NUMETAPA", "1")).contains(suplementacao));
			// Removing a project takes such stages along; a stage removed on its own later is checked again.
			crud("remove", "ProjetoServico", Map.of("NUFAP", "2"));
			assertTrue(erro("remove", "EtapaProjeto", Map.of("NUFAP", "3", "NUMETAPA", "1")).contains(suplementacao));
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	void etapasDeModelo() throws Exception {
		// Without NUMMODELOPAI the stage is saved as a root, with parent 99999.
		Element raiz = crud("save", "ModeloEtapa", Map.of("CODMETOD", "2", "DESCRICAO", "Atendimento", "CODPROD", "501", "TIPVALOR", "H", "VALOR", "0")).get(0);
		assertEquals("99999", raiz.getChildText("NUMMODELOPAI"));
		crud("save", "ModeloEtapa", Map.of("CODMETOD", "2", "NUMMODELOPAI", "1", "DESCRICAO", "Triagem", "CODPROD", "501", "TIPVALOR", "P", "VALOR", "60"));
		Element segunda = crud("save", "ModeloEtapa", Map.of("CODMETOD", "2", "NUMMODELOPAI", "1", "DESCRICAO", "Solução", "CODPROD", "502", "TIPVALOR", "P", "VALOR", "40")).get(0);
		assertEquals("2", segunda.getChildText("NUMSEQ"));
		// Triagem 60 plus Solução 40 already reach 100%, so another 5% would make 105%.
		assertTrue(erro("save", "ModeloEtapa", Map.of("CODMETOD", "2", "NUMMODELOPAI", "1", "DESCRICAO", "Extra", "CODPROD", "503", "TIPVALOR", "P", "VALOR", "5"))
				.contains("Percentual total de Etapas não pode exceder 100%."));
		// A stage without CODPROD is refused with a message that names the field.
		assertTrue(erro("save", "ModeloEtapa", Map.of("CODMETOD", "2", "DESCRICAO", "Sem serviço", "TIPVALOR", "H", "VALOR", "100")).contains("CODPROD"));

		crud("save", "InsumoModeloEtapa", Map.of("CODMETOD", "2", "NUMMODELO", "2", "CODPROD", "600", "QTDNEG", "1"));
		// The duplicate resource is only required to be refused with some message.
		assertTrue(erro("save", "InsumoModeloEtapa", Map.of("CODMETOD", "2", "NUMMODELO", "2", "CODPROD", "600", "QTDNEG", "1")).length() > 0);

		// A new template created while the session names template 2 as the old one gets its stages, with their services and resources.
		crud("save", "ServicoModEtapa", Map.of("CODMETOD", "2", "NUMMODELO", "2", "CODPROD", "503"));
		crud("save", "RecursoModEtapa", Map.of("CODMETOD", "2", "NUMMODELO", "2", "CODTIPFUNCAO", "1"));
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The property lives in the session opened here. Closing the session in finally keeps
			// it from affecting later saves.
			JapeSession.putProperty("modelo.projeto.old.codMetod", "2");
			crud("save", "ModeloProjeto", Map.of("CODMETOD", "3", "NOMEMETOD", "Suporte v2", "QTDHORAS", "2000"));
		} finally {
			JapeSession.close(hnd);
		}
		List<String> etapas = new ArrayList<String>();
		for (Element e : crud("load", "ModeloEtapa", Map.of("CODMETOD", "3"))) {
			etapas.add(e.getChildText("DESCRICAO"));
		}
		// The copied stages keep their descriptions and their order.
		assertEquals(List.of("Atendimento", "Triagem", "Solução"), etapas);
		assertEquals("503", crud("load", "ServicoModEtapa", Map.of("CODMETOD", "3", "NUMMODELO", "2")).get(0).getChildText("CODPROD"));
		assertEquals("1", crud("load", "RecursoModEtapa", Map.of("CODMETOD", "3", "NUMMODELO", "2")).get(0).getChildText("CODTIPFUNCAO"));
	}
}
