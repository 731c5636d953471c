/*
 * Tests the licence services and the licence e-mail job when the licence store and generator
 * refuse every request. The test checks the validations and queries that run before or beside that
 * refusal, and that nothing is written once it happens. The database is seeded by two example
 * scripts, and requests are read from files under examples/. The helpers erro and contagem turn a
 * service context into its error text and a count query into a long. The last test alters the seed
 * data, since all four tests share one database.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The licence store, the licence server and the licence generator are not available, so every
 * licence job runs up to their refusal and reports it; what runs before and beside them is checked
 * (examples/licencas.sql, examples/licenca-envio-email.sql).
 */
class LicencasTest {

	/**
	 * Fragments of the two refusal messages, matched with contains so the surrounding text may
	 * vary.
	 */
	private static final String RECUSA_ARMAZENAMENTO = "Licenciamento de aplicativos indisponível";
	private static final String RECUSA_GERACAO = "Geração de licença não disponível";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j72;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/licencas.sql");
		Start.sql("examples/licenca-envio-email.sql");
	}

	/**
	 * Opens examples/<exemplo> as the request body and closes it once callService returns, so the
	 * service must read the whole stream before returning.
	 */
	private static ServiceContext call(String service, String exemplo) throws Exception {
		try (InputStream in = new FileInputStream("examples/" + exemplo)) {
			return Start.callService(service, in);
		}
	}

	/**
	 * Returns null when no error is set. Assertions that call contains on the result therefore
	 * also fail when the call succeeded, because contains on null throws.
	 */
	private static String erro(ServiceContext ctx) {
		Throwable e = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		return e == null ? null : ctx.buildResponse(e);
	}

	/**
	 * The query must return one numeric value that AcessoBanco yields as BigDecimal, as COUNT(*)
	 * does here; any other type makes the cast throw.
	 */
	private static long contagem(String sql) throws Exception {
		return ((BigDecimal) AcessoBanco.valor(sql)).longValue();
	}

	@Test
	void administracaoDeLicencasRecusada() throws Exception {
		// Both tasks that need the store reach it and report its refusal.
		assertTrue(erro(call("AdministracaoTasksSP.liberarLicencaAtiva", "licenca-liberar.json")).contains(RECUSA_ARMAZENAMENTO));
		assertTrue(erro(call("AdministracaoTasksSP.substituirLicencaAtiva", "licenca-substituir.xml")).contains(RECUSA_ARMAZENAMENTO));
		// The request checks come before the store.
		assertTrue(erro(call("AdministracaoTasksSP.substituirLicencaAtiva", "licenca-substituir-sem-pendente.xml"))
				.contains("É necessário selecionar um registro para fazer a troca de licença."));
		assertTrue(erro(call("AdministracaoTasksSP.substituirLicencaAtiva", "licenca-substituir-app-invalido.xml"))
				.contains("Aplicação informada não é válida para fazer a troca de licença."));
		// The count only logs its failure: no answer; no app passes the licence check.
		ServiceContext qtd = call("AdministracaoTasksSP.getQntidadeLicencas", "licenca-qtd.json");
		// The count task logs its failure instead of setting an error, so the context has no error
		// and the body is empty.
		assertNull(erro(qtd));
		assertTrue(qtd.buildResponse(null).contains("<responseBody />"), qtd.buildResponse(null));
		// With no app passing the licence check, the list is an empty JSON array.
		assertTrue(call("AdministracaoTasksSP.getApps", "licenca-apps.json").buildResponse(null).contains("\"apps\":[]"));
		// No licence row is stored by any of the refused tasks above.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TCSLIA"));
	}

	@Test
	void licencaDoParceiro() throws Exception {
		assertTrue(erro(call("LicencaMeldariaSP.gerarLicencaParaDownload", "licenca-download.xml")).contains(RECUSA_GERACAO));
		assertTrue(erro(call("LicencaMeldariaSP.gerarLicencaParaEmail", "licenca-email.xml")).contains(RECUSA_GERACAO));
		// An address list separated by semicolons is rejected with a message about the semicolon
		// before the generator is reached.
		assertTrue(erro(call("LicencaMeldariaSP.gerarLicencaParaEmail", "licenca-email-ponto-virgula.xml")).contains("ponto e vírgula"));
		// No outgoing mail row is left by the refused or rejected requests.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TMDFMG"));

		// The partner's address is read from the dadosParceiro element of the response body.
		assertEquals("ti@software.example.com", call("LicencaMeldariaSP.getEmailParceiro", "licenca-email-parceiro.xml")
				.getBodyElement().getChild("dadosParceiro").getAttributeValue("email"));
		assertTrue(erro(call("LicencaMeldariaSP.getEmailParceiro", "licenca-email-parceiro-sem-codigo.xml")).contains("Código do parceiro não foi informado!"));
		assertEquals("Segue a licença do sistema Jiva.", call("LicencaMeldariaSP.getMensagemPadrao", "licenca-mensagem-padrao.xml")
				.getBodyElement().getChildText("mensagem"));

		// Products with a licence occurrence, grouped; only the active licensed company.
		Element infos = call("LicencaMeldariaSP.getInformacoesAdicionais", "licenca-infos.xml").getBodyElement().getChild("infosAdicionais");
		// Flattens the grouped response into "group:product" strings in document order, so the
		// assertion below checks both grouping and order.
		List<String> produtos = new ArrayList<String>();
		for (Object g : infos.getChildren("grupo")) {
			for (Object i : ((Element) g).getChildren("info")) {
				produtos.add(((Element) g).getAttributeValue("NOMEGRUPO") + ":" + ((Element) i).getAttributeValue("CODPROD"));
			}
		}
		assertEquals(List.of("ERP:4001", "Padrao:4003"), produtos);
		assertEquals(1, infos.getChild("empresas").getChildren("empresa").size());
		// The single company's CNPJ is returned in the formatted form, with dots, slash and dash.
		assertEquals("12.345.678/0001-95", ((Element) infos.getChild("empresas").getChildren().get(0)).getChildText("cnpjCpf"));
	}

	@Test
	void empresaLicenciadaValidaCnpjCpf() throws Exception {
		// Discards the entity output; only the return codes, exceptions and database rows are
		// checked.
		PrintStream nada = new PrintStream(new ByteArrayOutputStream());
		// An 11-digit CPF passes validation and the save returns 0.
		assertEquals(0, Start.crud("save", "EmpresaLicenciada", Map.of("NUMCONTRATO", "410", "NOME", "CONSULTOR", "CNPJCPF", "12345678909", "ATIVO", "N"), nada));
		// A 7-digit value fails the CNPJ/CPF check, and the save throws instead of returning a
		// code.
		Exception e = assertThrows(Exception.class,
				() -> Start.crud("save", "EmpresaLicenciada", Map.of("NUMCONTRATO", "410", "NOME", "ERRADA", "CNPJCPF", "1234567"), nada));
		assertTrue(e.getMessage().contains("O CNPJ/CPF informado não parece ser válido."), e.toString());
		// Exactly one CONSULTOR row exists under contract 410, so the first save wrote once.
		assertEquals(1, contagem("SELECT COUNT(*) FROM TCSELC WHERE NUMCONTRATO = 410 AND NOME = 'CONSULTOR'"));
	}

	@Test
	void envioAutomaticoParaNaGeracaoDaLicenca() throws Exception {
		PrintStream nada = new PrintStream(new ByteArrayOutputStream());
		// Licence 4001 expires in 3 days: its renewal occurrence is created, then the licence to attach is
		// refused and the run rolls back.
		Exception e = assertThrows(Exception.class, () -> Start.job("EnviadorEmailLicencaMeldariaJob", nada));
		assertTrue(e.getMessage().contains(RECUSA_GERACAO), e.toString());
		// After the failed run contract 410 has 3 occurrences. The same count after the second run
		// shows that run added none.
		assertEquals(3, contagem("SELECT COUNT(*) FROM TCSOCC WHERE NUMCONTRATO = 410"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TMDFMG"));

		// No contact of the partner takes licences: no occurrence, nothing to send, the run ends normally.
		Start.sql(java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("j74", ".sql"),
				"UPDATE TGFCTT SET AD_ENVIARLICENCA = 'N' WHERE CODPARC = 400;\n").toString());
		// With no recipient the job finds nothing to send and returns 0 instead of throwing.
		assertEquals(0, Start.job("EnviadorEmailLicencaMeldariaJob", nada));
		assertEquals(3, contagem("SELECT COUNT(*) FROM TCSOCC WHERE NUMCONTRATO = 410"));
	}
}
