/*
 * Exercises the process-flow service on one shared in-memory database seeded by os-processos.sql:
 * transitions between flow activities, the executors of an activity, and detaching an OS from its
 * flow. Each call goes through ChamadasTeste.resposta, which answers the response as text, so the
 * checks are substring tests on that XML or on entity loads. Failures also come back as text, and
 * a missing required attribute is named in the form "atributo 'x'". The tests share the data but
 * work on different activities (the transition 201→203 is removed again, executors go to 202, and
 * the 203 attempt is undone) and on OS 500 and 501.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Transitions leave only the activities not yet reachable; linking, substituting and
 * removing executors of a flow activity; detaching an OS clears the flow of its header and items.
 */
class ProcessoServicoSPTest {

	@BeforeAll
	static void database() throws Exception {
		// Named database j22; DB_CLOSE_DELAY=-1 keeps it alive across the connections opened by
		// each call.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j22;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void transicoesEAtividadesDisponiveis() throws Exception {
		// Adding a transition answers the origin's transitions, with each destination's service
		// description joined in (203 shows as "Testes").
		String t = resposta("ProcessoServicoSP.addTransicao",
				"<transicao codProd='100' variacao='1' codServOrig='201' sequenciaOrig='1' codServDest='203' sequenciaDest='3'/>");
		assertTrue(t.contains("<CODSERVDEST>203</CODSERVDEST><DESCRSERV>Testes</DESCRSERV><SEQUENCIADEST>3</SEQUENCIADEST>"), t);

		// Origin 201/1 excludes itself, sequence 2 (the next one) and the destination 203/3 already linked.
		String livres = resposta("ProcessoServicoSP.getAtividadesDisponiveis", "<criterio codProd='100' variacao='1' codServ='201' sequencia='1'/>");
		assertTrue(livres.contains("<CODSERV>204</CODSERV>"), livres);
		assertFalse(livres.contains("<CODSERV>203</CODSERV>") || livres.contains("<CODSERV>202</CODSERV>"), livres);

		String removida = resposta("ProcessoServicoSP.removerTransicao",
				"<transicao codProd='100' variacao='1' codServOrig='201' sequenciaOrig='1' codServDest='203' sequenciaDest='3'/>");
		// The empty <transicoes /> shows that removing the one transition added above leaves
		// origin 201/1 with none.
		assertTrue(removida.contains("<transicoes />"), removida);
		// Without sequenciaOrig the transition is refused, and the message names the missing
		// attribute.
		assertTrue(resposta("ProcessoServicoSP.addTransicao", "<transicao codProd='100' variacao='1' codServOrig='201'/>")
				.contains("atributo 'sequenciaOrig'"));
	}

	@Test
	void executantesDaAtividade() throws Exception {
		// Each <e> child links one user to activity 202/2; the answer lists the linked executors
		// with their names.
		String lista = resposta("ProcessoServicoSP.addExecutantes",
				"<param codProd='100' variacao='1' codServ='202' sequencia='2'><e codUsu='10'/><e codUsu='11'/></param>");
		assertTrue(lista.contains("<CODUSU>10</CODUSU><NOMEUSU>ANA</NOMEUSU>") && lista.contains("<NOMEUSU>BRUNO</NOMEUSU>"), lista);

		// Carla's access expired: she is never available; Ana and Bruno are linked already.
		String disponiveis = resposta("ProcessoServicoSP.getExecutantesDisponiveis", "<criterio codProd='100' variacao='1' codServ='202' sequencia='2'/>");
		assertTrue(disponiveis.contains("<CODUSU>20</CODUSU>"), disponiveis);
		assertFalse(disponiveis.contains("<CODUSU>12</CODUSU>") || disponiveis.contains("<CODUSU>10</CODUSU>"), disponiveis);

		// User 11 is replaced by 20 and 10 in the flow of product 100 variation 1; 10 is already
		// linked, and the call still does not answer with an ERRO text.
		assertFalse(resposta("ProcessoServicoSP.susbstituirExecutantes", "<param aplicarTodos='N' codProd='100' variacao='1'>"
				+ "<execASubstituir><e codUsu='11'/></execASubstituir><execSubstitutos><e codUsu='20'/><e codUsu='10'/></execSubstitutos></param>")
				.startsWith("ERRO"));
		String depois = resposta("ProcessoServicoSP.getExecutantesPorFluxo", "<param codProd='100' variacao='1' codServ='202' sequencia='2'/>");
		// After the substitution, activity 202/2 holds 10 and 20 and no longer 11.
		assertTrue(depois.contains("<CODUSU>10</CODUSU>") && depois.contains("<CODUSU>20</CODUSU>") && !depois.contains("<CODUSU>11</CODUSU>"), depois);

		// A link without codUsu fails and undoes the links created before it in the same call.
		assertTrue(resposta("ProcessoServicoSP.addExecutantes", "<param codProd='100' variacao='1' codServ='203' sequencia='3'><e codUsu='10'/><e/></param>")
				.contains("atributo 'codUsu'"));
		// The empty <executantes /> proves that the link for user 10 made before the failing <e/>
		// was rolled back.
		assertTrue(resposta("ProcessoServicoSP.getExecutantesPorFluxo", "<param codProd='100' variacao='1' codServ='203' sequencia='3'/>")
				.contains("<executantes />"));
	}

	@Test
	void desvinculaOsDoFluxo() throws Exception {
		// A successful detach answers an empty body.
		assertEquals("<responseBody />", resposta("ProcessoServicoSP.desvincularOsDeFluxo", "<param numOs='500'/>"));
		String os = load("OrdemServico", Map.of("NUMOS", "500"));
		// Empty CODSERVFLUXO and VARIACAOFLUXO elements mean the header's flow columns are now
		// null.
		assertTrue(os.contains("<CODSERVFLUXO />") && os.contains("<VARIACAOFLUXO />"), os);
		String itens = load("ItemOrdemServico", Map.of("NUMOS", "500"));
		assertFalse(itens.contains("<SEQFLUXO>"), itens);
		// The item rules ran on the update: who changed the item is recorded.
		assertTrue(itens.contains("<CODUSUALTER>0</CODUSUALTER>"), itens);

		// OS 501 has no flow, so the detach is refused with a message instead of an empty body.
		String semFluxo = resposta("ProcessoServicoSP.desvincularOsDeFluxo", "<param numOs='501'/>");
		assertTrue(semFluxo.contains("OS não é de fluxo de processo!"), semFluxo);
	}
}
