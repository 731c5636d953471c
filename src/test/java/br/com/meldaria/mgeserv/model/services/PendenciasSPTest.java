package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

/**
 * The sound notifications of the logged user's items (own items are consumed, queue items
 * only heard), the user's screen configuration with executor names, and the signature status
 * refresh that only asks about documents still waiting for signature. The digital signature of OS
 * items, from the platform's signature screen to the signed documents' download.
 */
class PendenciasSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j29;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
		System.setProperty("mgeserv.user", "11");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	@Test
	void notificacoesEConfiguracao() throws Exception {
		// 500/1 is Ana's; 501/2 belongs to queue 20, of which Bruno is a member; 500/2 is Bruno's.
		assertEquals("<responseBody arquivoNotificacao=\"fila.wav;outro.wav\" />", resposta("PendenciasSP.getArquivosNotificacao",
				"<param><c NUMOS='500' NUMITEM='1'/><c NUMOS='501' NUMITEM='2'/><c NUMOS='500' NUMITEM='2'/><c NUMOS='999' NUMITEM='1'/></param>"));
		assertTrue(load("NotificacaoSonora", Map.of()).contains("total=\"2\""));

		String config = resposta("PendenciasSP.getConfig", "<config chave='pendencias.usuario'/>");
		assertTrue(config.contains("<executante value=\"10\" label=\"ANA\" /><executante value=\"11\" label=\"BRUNO\" />"), config);
		assertTrue(resposta("PendenciasSP.getConfig", "<config/>").contains("atributo 'chave'"));

		// 502/3 is already signed and 500/1 has no document: nothing to ask the signature service.
		assertEquals("<responseBody />", resposta("PendenciasSP.atualizarStatusAssinDig",
				"<params><param NUMOS='502' NUMITEM='3'/><param NUMOS='500' NUMITEM='1'/></params>"));
	}

	@Test
	void assinaturaDigital() throws Exception {
		Start.sql("examples/assinatura-os.sql");
		assertTrue(executa("assinatura", "solicitar", "OS", "{\"500\": true}").contains("ERRO: Nenhum item de Ordem de Serviço informado"));
		assertEquals("assinatura solicitada: {\"500.1\": true, \"500.2\": true}", executa("assinatura", "solicitar", "OS", "{\"500.1\": true, \"500.2\": true}"));
		assertTrue(executa("save", "ItemOrdemServico", "NUMOS=500", "NUMITEM=1", "SOLUCAO=x").contains("Solicitação de assinatura digital já efetuada."));

		// the provider has signed both: the refresh records it and the items stay locked
		String itens = "<params><param NUMOS='500' NUMITEM='1'/><param NUMOS='500' NUMITEM='2'/></params>";
		assertEquals("<responseBody />", resposta("PendenciasSP.atualizarStatusAssinDig", itens));
		assertTrue(executa("save", "ItemOrdemServico", "NUMOS=500", "NUMITEM=2", "SOLUCAO=x").contains("Sub-OS possui assinatura digital."));
		String detalhes = resposta("PendenciasSP.getDetalhesAssinatura", "<param NUMOS='500' NUMITEM='1'/>");
		assertTrue(detalhes.matches("(?s).*cgcCpfRemetente=\"98765432000110\" nomeRemetente=\"Meldaria Serviços\" cgcCpfDestinatario=\"12345678000190\" "
				+ "nomeDestinatario=\"Mineradora Serra Azul\" codUsuSolic=\"11\" nomeUsuSolic=\"BRUNO\" dhSolic=\"[0-9/: ]+\" "
				+ "chaveArquivo=\"\\d+/OS 500 item 1.txt\" dhResp=\"[0-9/: ]+\".*"), detalhes);

		ServiceContext download = call("PendenciasSP.realizaDownloadDocumentos", itens);
		SessionFile zip = (SessionFile) download.getHttpSessionAttribute(download.getBodyElement().getChild("file").getAttributeValue("name"));
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.get()))) {
			ZipEntry entrada = in.getNextEntry();
			assertEquals("OS 500 item 1.txt", entrada.getName());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Ordem de Serviço 500 - item 1\nParceiro: Mineradora Serra Azul"));
			assertEquals("OS 500 item 2.txt", in.getNextEntry().getName());
		}

		// revoking frees the item; a second revocation finds nothing to revoke
		assertEquals("assinatura revogada: {\"500.1\": true}", executa("assinatura", "revogar", "OS", "{\"500.1\": true}"));
		assertTrue(executa("assinatura", "revogar", "OS", "{\"500.1\": true}").contains("não possui assinatura digital a revogar"));
		assertTrue(executa("save", "ItemOrdemServico", "NUMOS=500", "NUMITEM=1", "SOLUCAO=Feito").contains("<SOLUCAO>Feito</SOLUCAO>"));
	}

	/** Runs the start with those arguments (a JSON text as the params file of a signature command); answers its output. */
	private static String executa(String... args) throws Exception {
		if (args[0].equals("assinatura")) {
			Path params = Files.createTempFile("assinatura", ".json");
			Files.write(params, args[3].getBytes(StandardCharsets.UTF_8));
			args[3] = params.toString();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(out, true, "UTF-8");
		Start.run(args, print, print);
		return out.toString("UTF-8").trim();
	}
}
