package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * J29: the sound notifications of the logged user's items (own items are consumed, queue items
 * only heard), the user's screen configuration with executor names, and the signature status
 * refresh that only asks about documents still waiting for signature.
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
}
