package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The contract notification job mails the responsible user of contracts ending within the
 * warning window (from the last run) and marks them; the occurrence job writes the situation of
 * today's occurrences onto the contract products and mails the rows it could not apply.
 */
class ContratoJobsTest {

	private static final String URL = "jdbc:h2:mem:j53;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	private static void job(String nome) throws Exception {
		assertEquals(0, Start.job(nome, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));
	}

	@Test
	void notificaContratosAVencer() throws Exception {
		// first run: window from one month ago to today, contract 2 ended three days ago
		job("NotificacaoContratoJob");
		List<String> mensagens = linhas(URL, "SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG WHERE ASSUNTO LIKE 'Contratos com data de término%' ORDER BY CODFILA");
		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).startsWith("ana@exemplo.com|Empresa: Empresa Modelo Ltda\nNro.Contrato: 2 "), mensagens.get(0));
		assertEquals(List.of("1"), linhas(URL, "SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'DTULTNOTIFICCON' AND DATA = CURRENT_DATE"));

		// second run: window from today on, contracts 1 (user with e-mail) and 3 (user without one)
		job("NotificacaoContratoJob");
		mensagens = linhas(URL, "SELECT MENSAGEM FROM TMDFMG WHERE ASSUNTO LIKE 'Contratos com data de término%' ORDER BY CODFILA");
		assertEquals(2, mensagens.size());
		assertTrue(mensagens.get(1).contains("Nro.Contrato: 1 ") && mensagens.get(1).contains("Equipamento: Servidor X"), mensagens.get(1));
		assertEquals(List.of("1", "2", "3"), linhas(URL, "SELECT NUMCONTRATO FROM TCSCON WHERE DTENVIOEMAIL = CURRENT_DATE ORDER BY 1"));
	}

	@Test
	void aplicaOcorrenciasDoDia() throws Exception {
		job("OcorrenciaContratoJob");
		assertEquals(List.of("1/500=S", "1/501=A", "2/500=C"),
				linhas(URL, "SELECT NUMCONTRATO || '/' || CODPROD || '=' || SITPROD FROM TCSPSC WHERE NUMCONTRATO IN (1, 2) ORDER BY 1"));
		List<String> erros = linhas(URL, "SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG WHERE ASSUNTO LIKE '%Notificação do sistema' ORDER BY CODFILA");
		assertEquals(2, erros.size());
		assertTrue(erros.get(0).startsWith("suporte@exemplo.com|"), erros.get(0));
		assertTrue(erros.get(1).startsWith("gerencia@exemplo.com|"), erros.get(1));
		assertTrue(erros.get(0).contains("ProdutoServicoContrato [2, 501]"), erros.get(0));
	}
}
