/*
 * Drives the project service over stages and their hours, supplementation, baseline, team,
 * requirements, orders and OS launching, and the stage-tree import and export. Each test gets a
 * new in-memory database. Service calls go through the local call helper, which wraps the body in
 * a serviceRequest, rethrows any error attribute as an Exception and answers the body element. The
 * erro helper turns that into the message, or null on success. Data is read back through crud,
 * which runs the start's crud command into a memory stream and parses the XML it prints. The last
 * test instead calls the service bean directly, inside its own JapeSession with the configured
 * user as the current authentication.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ServiceLocator;

/**
 * Project 1 of examples/projetos.sql (40h of order 1000, stages Planejamento > Levantamento
 * 8h / Desenvolvimento 20h and Homologação 4h, OS 5000 with 200 charged and 90 conforming minutes),
 * worked by its coordinator, user 10. Each test starts from a fresh copy of the data.
 */
class ProjetoSPTest {

	/**
	 * Counter that gives each test a database name of its own (j33_1, j33_2, …). Since
	 * DB_CLOSE_DELAY=-1 keeps a named in-memory database alive, reusing a name would carry one
	 * test's changes into the next.
	 */
	private static int banco;

	/**
	 * Runs before each test rather than once, so every test starts from the seed; user 10 is the
	 * project coordinator.
	 */
	@BeforeEach
	void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j33_" + (++banco) + ";DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/projetos.sql");
	}

	/**
	 * Clears the user so that it does not leak into other test classes that run in the same JVM.
	 */
	@AfterEach
	void usuario() {
		System.clearProperty("mgeserv.user");
	}

	private static Element call(String service, String body) throws Exception {
		ServiceContext ctx = Start.callService(service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
		// The service leaves its failure in the error attribute instead of throwing; rethrowing it
		// with its own message lets erro and the assertions compare exact texts.
		Throwable erro = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		if (erro != null) {
			throw new Exception(erro.getMessage(), erro);
		}
		return ctx.getBodyElement();
	}

	/**
	 * Answers null when the call succeeds, and otherwise the error's message; the message is what
	 * the tests compare.
	 */
	private static String erro(String service, String body) {
		try {
			call(service, body);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private static Element crud(String cmd, String entity, Map<String, String> fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The crud command must return 0; its output is an XML document whose root holds one
		// entity child per row.
		assertEquals(0, Start.crud(cmd, entity, fields, new PrintStream(out, true, "UTF-8")));
		return new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
	}

	/** Column of the stage, read back with the start's load. */
	private static String etapa(String numEtapa, String campo) throws Exception {
		// NUFAP is fixed to project 1, and the first entity is taken, so a missing stage fails
		// with an index error rather than a null.
		Element entities = crud("load", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPA", numEtapa));
		return ((Element) entities.getChildren("entity").get(0)).getChildText(campo);
	}

	@Test
	void etapasSinteseECamposCalculados() throws Exception {
		// Stage 1's value 28:00 is its children Levantamento 8h + Desenvolvimento 20h; the time
		// spent, 04:50, is 290 minutes, that is the 200 charged plus the 90 conforming minutes of
		// OS 5000.
		Element sintese = call("ProjetoSP.getSinteseEtapa", "<etapa nuFAP='1' numEtapa='1'/>").getChild("etapa");
		assertEquals("28:00", sintese.getAttributeValue("valor"));
		assertEquals("04:50", sintese.getAttributeValue("tempoGasto"));

		// One call changes stage 3's VALOR to 1800 (18:00) and adds a child worth 200 (2:00) under
		// stage 4, in the hierarchy part.
		call("ProjetoSP.incluirAlterarEtapas", "<projeto nuFAP='1'><etapasAlteradas><etapa NUFAP='1' NUMETAPA='3' VALOR='1800'/></etapasAlteradas>"
				+ "<hierarquia><etapa NUFAP='1' NUMETAPA='4'><etapa DESCRICAO='Testes integrados' CODPROD='503' VALOR='200'/></etapa></hierarquia></projeto>");
		// The new child becomes stage 5, the next number after 4, with 4 as its parent.
		assertEquals("4", etapa("5", "NUMETAPAPAI"));
		// Once it has a child, stage 4 keeps no value of its own; the hours sit on stage 5.
		assertEquals("0", etapa("4", "VALOR"));

		Element campos = call("ProjetoSP.getCamposCalculados", "<projeto nuFAP='1'/>").getChild("fields");
		// Hours to define are 40:00 − (8 + 18 + 2) = 12:00 over the leaf stages after the change;
		// the hours available, 38:30, are the 40:00 minus the 01:30 spent.
		assertEquals("40:00", campos.getAttributeValue("horasAlocadas"));
		assertEquals("12:00", campos.getAttributeValue("horasADefinir"));
		assertEquals("01:30", campos.getAttributeValue("horasGastas"));
		assertEquals("38:30", campos.getAttributeValue("horasDisponiveis"));
	}

	@Test
	void suplementacaoELinhaDeBase() throws Exception {
		// Stage 3 is marked as able to give 200, but stage 2 is not yet marked to receive, so
		// asking for donors of stage 2 fails.
		crud("save", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPA", "3", "SUPLEMENTA", "S", "VLRSUPLEMENTA", "200"));
		assertEquals("Etapa não pode ser suplementada.", erro("ProjetoSP.getEtapasSuplementaveis", "<etapa nuFAP='1' numEtapa='2'/>"));
		crud("save", "EtapaProjeto", Map.of("NUFAP", "1", "NUMETAPA", "2", "SUPLEMENTADO", "S", "VLRSUPLEMENTADO", "300"));

		Element etapas = call("ProjetoSP.getEtapasSuplementaveis", "<etapa nuFAP='1' numEtapa='2'/>").getChild("etapas");
		// The first donor listed offers 200, the VLRSUPLEMENTA just set on stage 3.
		assertEquals("200", ((Element) etapas.getChildren("etapa").get(0)).getAttributeValue("disponivel"));
		// Moving 100 from stage 3 to stage 2 fills the realised fields on both sides with 100.
		call("ProjetoSP.suplementarEtapa", "<suplementacao nuFAP='1' numEtapa='2'><etapa numEtapa='3' alocado='100'/></suplementacao>");
		assertEquals("100", etapa("2", "VLRSUPLEMENTADOREA"));
		assertEquals("100", etapa("3", "VLRSUPLEMENTAREA"));
		// Undoing history entry 1, the move from 3 to 2 of 100, puts stage 2's realised value back
		// to 0.
		call("ProjetoSP.desfazerSuplementacoes", "<historicosSuplementacao nuFap='1'><historico sequencia='1' numEtapaOrig='3' numEtapaDest='2' qtdHoras='100'/></historicosSuplementacao>");
		assertEquals("0", etapa("2", "VLRSUPLEMENTADOREA"));

		// nova='false' means updating an existing baseline, which is refused while none is saved.
		assertEquals("Não existe Linha de Base salva para ser atualizada.", erro("ProjetoSP.salvaLinhaBase", "<linhaBase nuFAP='1' nova='false'/>"));
		call("ProjetoSP.salvaLinhaBase", "<linhaBase nuFAP='1' nova='true' observacao='Base inicial'/>");
		// Stage 3 changes after the baseline is saved, so the comparison shows the saved 2000
		// against the current 1800.
		call("ProjetoSP.incluirAlterarEtapas", "<projeto nuFAP='1'><etapasAlteradas><etapa NUFAP='1' NUMETAPA='3' VALOR='1800'/></etapasAlteradas></projeto>");
		Element comparacao = call("ProjetoSP.comparaLinhaBase", "<linhaBase nuFAP='1'/>").getChild("comparacao");
		assertEquals("Base inicial", comparacao.getAttributeValue("observacao"));
		// Stays null if no "Valor" field of stage 3 is in the comparison, and then the final
		// assertion fails.
		String valores = null;
		for (Object e : comparacao.getChildren("etapa")) {
			Element etapa = (Element) e;
			for (Object c : etapa.getChildren("campo")) {
				Element campo = (Element) c;
				if ("3".equals(etapa.getAttributeValue("numEtapa")) && "Valor".equals(campo.getAttributeValue("nome"))) {
					valores = campo.getAttributeValue("vlrLB") + "->" + campo.getAttributeValue("vlrProj");
				}
			}
		}
		assertEquals("2000->1800", valores);
	}

	/** A stage pasted under another is created with its team and services. */
	@Test
	void copiarColarEtapaComEquipeEServicos() throws Exception {
		// Gives stage 2 a service so that the paste has one to carry over.
		crud("save", "ServicoEtapa", Map.of("NUFAP", "1", "NUMETAPA", "2", "CODPROD", "503"));
		call("ProjetoSP.copiarColar", "<copiarColar nuFAP='1' dest='4'><etapa numEtapa='2'/></copiarColar>");
		// The pasted copy of stage 2 becomes stage 5 under stage 4, and takes stage 2's team
		// member 11 and service 503.
		assertEquals("4", etapa("5", "NUMETAPAPAI"));
		assertEquals("11", crud("load", "EquipeEtapa", Map.of("NUFAP", "1", "NUMETAPA", "5")).getChild("entity").getChildText("CODUSU"));
		assertEquals("503", crud("load", "ServicoEtapa", Map.of("NUFAP", "1", "NUMETAPA", "5")).getChild("entity").getChildText("CODPROD"));
	}

	@Test
	void equipeDaEtapa() throws Exception {
		Element disponiveis = call("ProjetoSP.getMembrosEquipeDisponiveisEtapa", "<etapa nuFAP='1' numEtapa='2'/>").getChild("membrosDisponiveis");
		List<String> usuarios = new ArrayList<String>();
		for (Object o : disponiveis.getChildren("membro")) {
			usuarios.add(((Element) o).getAttributeValue("codUsu"));
		}
		// Only users 12 and 13 are available for stage 2, in this order, since 11 is already on
		// its team.
		assertEquals(List.of("12", "13"), usuarios);

		call("ProjetoSP.adicionarMembrosEquipeEtapa", "<novosMembros nuFAP='1' numEtapa='3'><membro codUsu='11' codTipFuncao='1'/></novosMembros>");
		Element membros = call("ProjetoSP.getMembrosEquipeEtapas", "<etapas nuFAP='1'><etapa numEtapa='3'/></etapas>").getChild("membrosEquipe");
		// Two members after adding user 11 to stage 3, so stage 3 had one member before.
		assertEquals(2, membros.getChildren("membroEquipe").size());

		// User 11 cannot leave stage 2 because OS already exist for that user there; the message
		// carries the code, the member's name and the stage's description.
		assertEquals("SVC_E00408: Não é possível fazer a exclusão do membro de equipe \"Ana Analista\" porque já existem Ordens de Serviço lançadas na etapa \"Levantamento\" para ele.",
				erro("ProjetoSP.removeMembroEquipeEtapa", "<membro nuFAP='1' numEtapa='2' codUsu='11' codTipFuncao='1'/>"));
		// The substitution acts at project level: user 13 with function 2 becomes user 12, as
		// stage 4's team shows.
		call("ProjetoSP.substituirMembroEquipeProjeto", "<substituicao codProjeto='1' codUsuario='13' codTipoFuncao='2' novoUsuario='12' novoCodTipoFuncao='2'/>");
		assertEquals("12", ((Element) crud("load", "EquipeEtapa", Map.of("NUFAP", "1", "NUMETAPA", "4")).getChildren("entity").get(0)).getChildText("CODUSU"));
	}

	@Test
	void requisitosDasEtapas() throws Exception {
		Element etapas = call("ProjetoSP.vincularEtapasAoRequisito", "<etapasReq codReq='1' nuFAP='1'><etapa numEtapa='3'/></etapasReq>").getChild("etapasReq");
		// Linking stage 3 answers every stage linked to requirement 1, which is two, so stage 2
		// was already linked; unlinking 2 then leaves only 3.
		assertEquals(2, etapas.getChildren("etapa").size());
		etapas = call("ProjetoSP.desvincularEtapaDoRequisito", "<etapasReq codReq='1' nuFAP='1' numEtapa='2'/>").getChild("etapasReq");
		assertEquals(1, etapas.getChildren("etapa").size());
		assertEquals("3", ((Element) etapas.getChildren("etapa").get(0)).getChildText("NUMETAPA"));

		// Requirement 2 applies to every stage; requirement 1 only to the stages linked to it.
		assertEquals(1, call("ProjetoSP.getRequisitosFAP", "<criterio nuFAP='1' numEtapa='2'/>").getChild("requisitos").getChildren("requisito").size());
		// Stage 2 sees one requirement because it was unlinked from requirement 1 just above.
		assertEquals(2, call("ProjetoSP.getRequisitosFAP", "<criterio nuFAP='1' numEtapa='3'/>").getChild("requisitos").getChildren("requisito").size());
	}

	@Test
	void pedidosELancamentoDeOS() throws Exception {
		// Order 1000 still has 40 hours available, the 40h given to the project.
		assertEquals("40", call("ProjetoSP.getTempoDisponivelPedido", "<pedido nuNota='1000'/>").getChild("tempoDisponivel").getAttributeValue("valor"));
		assertEquals("S", call("ProjetoSP.checarPedidoDU", "<pedido nuNota='1000' codParc='100'/>").getChild("checkList").getAttributeValue("ok"));
		Element checkList = call("ProjetoSP.checarPedidoDU", "<pedido nuNota='1001' codParc='100'/>").getChild("checkList");
		// Order 1001 fails the check list for partner 100, with ok="N".
		assertEquals("N", checkList.getAttributeValue("ok"));

		// OS only for running projects, and only for executors authorised for the stage's service.
		crud("save", "ProjetoServico", Map.of("NUFAP", "1", "STATUS", "P"));
		// Authorises executor 13 on service 503 under product 600 before stage 4's OS is launched.
		call("ProjetoSP.autorizarServicoExecutante", "<param codProd='600' codServ='503' codExec='13'/>");
		call("ProjetoSP.lancarOSEtapas", "<dadosLanc nuFAP='1' codProd='600' codMotivo='1' codStatus='1' tipoLancamento='P'><etapas><etapa numEtapa='4'/></etapas></dadosLanc>");
		Element os = call("ProjetoSP.getOSPorProjeto", "<projeto nuFAP='1'/>").getChild("ordensServico");
		// Two OS for the project: the seeded 5000 and the newly launched 5001.
		assertEquals(2, os.getChildren("os").size());
		Element nova = (Element) crud("load", "OrdemServico", Map.of("NUMOS", "5001")).getChildren("entity").get(0);
		assertEquals("Execução da etapa Homologação", nova.getChildText("DESCRICAO"));
		assertEquals("1", nova.getChildText("NUFAP"));

		// The team's OS for stage 4 hands back the header's contact name (contact 1 of partner 100).
		Element lancada = call("ProjetoSP.lancarOSEquipeFAP", "<osParam codParc='100' codContato='1' codMotivo='1' codProd='600' codResponsavel='10' codServ='503' codSit='1'"
				+ " codUsuario='13' nuEtapa='4' nuFap='1' nuNota='1000' classificacao='N' dtPrevista='15/12/2026' dtLimite='20/12/2026' horaIniPrevista='900' horaFimPrevista='1000'/>").getChild("osLancada");
		// The team OS takes 5002, the next number after the 5001 launched earlier in this test.
		assertEquals("5002", lancada.getAttributeValue("nuOS"));
		assertEquals("Paulo", lancada.getAttributeValue("nomeContato"));
	}

	@Test
	void projetoCriadoDaArvoreDoProject() throws Exception {
		// A direct bean call needs an open JapeSession and a current authentication; both are
		// undone in finally even when an assertion fails.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
			AuthenticationInfo.setCurrent(auth);
			ProjetoSP sp = ((ProjetoSPHome) ServiceLocator.getHome(ProjetoSPHome.JNDI_NAME, ProjetoSPHome.class)).create();
			Document arvore = new SAXBuilder().build(new StringReader("<etapas>"
					+ "<etapa NUMMODELO='1' NUMMODELOPAI='99999' NUMSEQ='1' DESCRICAO='Fase única' CODPROD='501' VALOR='0'>"
					+ "<etapa NUMMODELO='2' NUMMODELOPAI='1' NUMSEQ='1' DESCRICAO='Análise' CODPROD='501' VALOR='600' DTCEDOINIPREV='01/03/2027' DTCEDOFIMPREV='02/03/2027' DTTARDEFIMPREV='03/03/2027'/>"
					+ "<etapa NUMMODELO='3' NUMMODELOPAI='1' NUMSEQ='2' DESCRICAO='Construção' CODPROD='502' VALOR='1000' DTCEDOINIPREV='03/03/2027' DTCEDOFIMPREV='08/03/2027' DTTARDEFIMPREV='09/03/2027'>"
					+ "<predecessora NUMETAPAPRED='2' TIPO='FI'/></etapa></etapa></etapas>"));
			// The tree's root holds the phase with model number 1, and the phase carries the
			// Análise and Construção stages.
			DefaultTreeNode fase = (DefaultTreeNode) sp.montaArvoreEtapaProjeto(arvore).getChildren().iterator().next();
			assertEquals(2, fase.getChildren().size());

			// A project needs its order, and linking the order checks the company licence, which
			// cannot be confirmed here.
			Map<String, Object> dados = new HashMap<String, Object>();
			dados.put("NUNOTA", new BigDecimal(1000));
			dados.put("CODPARC", new BigDecimal(100));
			dados.put("CODCONTATO", BigDecimal.ONE);
			dados.put("CODCOORD", new BigDecimal(10));
			dados.put("QTDHORAS", new BigDecimal(20));
			// Including the project must fail on the licence check, after the stage tree and
			// product list have been given.
			Exception e = assertThrows(Exception.class, () -> sp.incluirProjeto(auth, dados, Arrays.asList(new BigDecimal(600)), arvore));
			assertTrue(e.getMessage().contains("Licença da empresa 1 não pode ser confirmada"), e.getMessage());
			// Project 1's export is read as ISO-8859-1 bytes and must name it "Projeto Nr. 1".
			assertTrue(new String(sp.exportFAPtoProject(BigDecimal.ONE), StandardCharsets.ISO_8859_1).contains("<Name>Projeto Nr. 1</Name>"));
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
		// Rolled back: no project 2, no stages, products or order link of it.
		for (String entidade : new String[] { "ProjetoServico", "EtapaProjeto", "ProdutoProjeto", "PedidoProjeto" }) {
			// No entity child for NUFAP 2 in any of the four entities proves the failed inclusion
			// left no rows.
			assertNull(crud("load", entidade, Map.of("NUFAP", "2")).getChild("entity"), entidade);
		}
	}
}
