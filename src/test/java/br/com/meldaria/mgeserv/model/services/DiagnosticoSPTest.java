/*
 * Tests the questionnaire service of a service-order flow against an in-memory H2 database loaded
 * from the process and diagnostic scripts. One test loads the flow's questionnaire, answers it,
 * rejects an answer to a question with no registered answer, marks it as not applicable and clears
 * it. After each step it checks the entity data through load, so the steps depend on the order in
 * which they are called.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The questionnaire of a flow activity is loaded with its opening question, its questions and
 * their dependents; answers are stored per OS and activity, ignored and cleared.
 */
class DiagnosticoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j24;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
		Start.sql("examples/os-diagnostico.sql");
	}

	/**
	 * Left open on purpose: each call appends either "/>" or its own attributes and child elements
	 * to finish the element.
	 */
	private static final String QUEST = "<QUESTIONARIO CODQUEST='1' NUMOS='500' CODFLD='5'";

	@Test
	void carregaRespondeELimpa() throws Exception {
		// The flow node id is built from flow 5 and questionnaire 1.
		assertTrue(resposta("DiagnosticoSP.carregaInformacoesQuestionarioFluxo", "<fluxo codFld='5'/>")
				.contains("name=\"Diagnóstico inicial\" codQuest=\"1\" nodeId=\"questionario_5_1\""));

		String quest = resposta("DiagnosticoSP.carregarQuestionario", QUEST + "/>");
		assertTrue(quest.contains("<QUESTIONARIO CODIGO=\"1\" NUPESQ=\"1\" NROPERGPORPAG=\"5\" RESPABERTURA=\"1\">"), quest);
		// Question 13 depends on answer 2 of question 11.
		assertTrue(quest.contains("<PERGUNTA CODIGO=\"13\" TIPO=\"0\"><DESCRICAO>Qual distribuição Linux?</DESCRICAO><RESPOSTASMESTRE><CODRESP>2</CODRESP>"), quest);

		String resp = resposta("DiagnosticoSP.responderQuestionario", QUEST + "><OBSERVACAO>Visita</OBSERVACAO>"
				+ "<PERGUNTA CODPERG='11'><RESPOSTA CODRESP='2'><OBSERVACAO>Debian</OBSERVACAO></RESPOSTA></PERGUNTA>"
				+ "<PERGUNTA CODPERG='12'><TEXTO> 35 </TEXTO></PERGUNTA></QUESTIONARIO>");
		assertTrue(resp.contains("<OBSERVACAO>Visita</OBSERVACAO>"), resp);
		assertTrue(resp.contains("<PERGUNTA CODPERG=\"11\"><RESPOSTA CODRESP=\"2\"><OBSERVACAO>Debian</OBSERVACAO></RESPOSTA></PERGUNTA>"), resp);
		// The text answer " 35 " is stored trimmed as 35.
		assertTrue(resp.contains("<PERGUNTA CODPERG=\"12\"><TEXTO>35</TEXTO></PERGUNTA>"), resp);

		String semResposta = resposta("DiagnosticoSP.responderQuestionario", QUEST + "><PERGUNTA CODPERG='14'><TEXTO>x</TEXTO></PERGUNTA></QUESTIONARIO>");
		// Question 14 has no registered answer, so its text is refused with this message.
		assertTrue(semResposta.contains("pois ela não tem uma resposta cadastrada"), semResposta);

		// Only checks that the response does not start with ERRO; the effect is checked through
		// the entities below.
		assertFalse(resposta("DiagnosticoSP.ignorarQuestionario", QUEST + " VALOR='true'/>").startsWith("ERRO"));
		// Ignoring the questionnaire marks the OS survey as not applicable (APLICAVEL N) and
		// removes the answers stored earlier.
		assertTrue(load("PesquisaOrdemServico", Map.of("NUMOS", "500")).contains("<APLICAVEL>N</APLICAVEL>"));
		assertTrue(load("RespostaPerguntaPesquisa", Map.of()).contains("total=\"0\""));

		// Clearing removes both the OS survey and the survey itself, so both loads report total 0.
		assertFalse(resposta("DiagnosticoSP.limparQuestionario", QUEST + "/>").startsWith("ERRO"));
		assertTrue(load("PesquisaOrdemServico", Map.of()).contains("total=\"0\""));
		assertTrue(load("Pesquisa", Map.of()).contains("total=\"0\""));
	}
}
