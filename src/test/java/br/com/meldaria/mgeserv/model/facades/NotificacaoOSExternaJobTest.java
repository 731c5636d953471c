/*
 * Runs NotificacaoOSExternaJob on an H2 database built from the OS registers, the OS data and the
 * external validation script. It then reads the queued e-mails in TMDFMG and the DHEMAILVAL stamps
 * in TCSITE. A second run shows that the stamps written by the first run stop the same items from
 * being mailed again.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * Only the pending items of the validated queues whose contact has an e-mail and that were
 * not mailed in the last 3 days (OS 2001 and 2002) get a validation e-mail with the portal link,
 * and their DHEMAILVAL is set; a second run finds nothing due.
 */
class NotificacaoOSExternaJobTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j83;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
		Start.sql("examples/os-validacao-externa.sql");
	}

	@Test
	void notificaOSPendentesDeValidacao() throws Exception {
		assertEquals(0, Start.job("NotificacaoOSExternaJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));

		// Ordering by subject puts the mail for OS 2001 first.
		List<Map<String, Object>> emails = consulta("SELECT EMAIL, ASSUNTO, MENSAGEM, STATUS FROM TMDFMG ORDER BY ASSUNTO");
		assertEquals(2, emails.size());
		assertEquals("Validação da OS 2001", emails.get(0).get("ASSUNTO"));
		assertEquals("Validação da OS 2002", emails.get(1).get("ASSUNTO"));
		assertEquals("maria@alfa.example.com", emails.get(0).get("EMAIL"));
		assertEquals("Pendente", emails.get(0).get("STATUS"));
		String mensagem = String.valueOf(emails.get(0).get("MENSAGEM"));
		assertTrue(mensagem.startsWith("Por favor, valide o atendimento abaixo."), mensagem);
		assertTrue(mensagem.contains("Parceiro: CLIENTE ALFA"), mensagem);
		assertTrue(mensagem.contains("Solucao:\nRolo trocado"), mensagem);
		// The link parameter is the text between "pb64=" and the closing quote and bracket of the
		// anchor. Once Base64-decoded, it must equal the whole guest access query, whose redirect
		// separates its own parameters with @ instead of &.
		String pb64 = mensagem.substring(mensagem.indexOf("pb64=") + 5, mensagem.indexOf("\">"));
		assertEquals("servico=guestacess&parceiro=500&email=maria@alfa.example.com&senha=segredo"
				+ "&redirect=/mgeos/OSPortal.mgeos?acao=abrirOSParaValidacao@numOS=2001@numItem=1@standalone=true",
				new String(Base64.getDecoder().decode(pb64), "UTF-8"));

		// Rows are ordered by NUMOS, so index 0 is the item of OS 2001, which is stamped. The
		// items of OS 2004 to 2006 are skipped by the job and stay null.
		List<Map<String, Object>> itens = consulta("SELECT NUMOS, DHEMAILVAL FROM TCSITE WHERE NUMOS IN (2001, 2004, 2005, 2006) ORDER BY NUMOS");
		assertNotNull(itens.get(0).get("DHEMAILVAL"));
		assertNull(itens.get(1).get("DHEMAILVAL"));
		assertNull(itens.get(2).get("DHEMAILVAL"));
		assertNull(itens.get(3).get("DHEMAILVAL"));

		assertEquals(0, Start.job("NotificacaoOSExternaJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));
		// The second run adds no rows, so the total stays at the two mails from the first run.
		assertEquals(2, consulta("SELECT 1 FROM TMDFMG").size());
	}
}
