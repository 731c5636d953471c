package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * J28: reclassifying items sets motive, charge and rework; an item whose service does not accept
 * the motive is kept and reported.
 */
class ReclassificacaoOSSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j28;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	private static String call(String service, String body) throws Exception {
		ServiceContext ctx = Start.callService(service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
		Throwable erro = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		return erro != null ? "ERRO: " + ctx.buildResponse(erro) : new XMLOutputter().outputString(ctx.getBodyElement());
	}

	private static String load(String entity, Map<String, String> filter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", entity, filter, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8").replaceAll("(?s)>\\s+<", "><");
	}

	@Test
	void reclassificaItens() throws Exception {
		// Service 203 (item 501/1) only accepts motive 1.
		assertEquals("<responseBody><mensagens><mensagem>O.S. Nr 501 Item 1 não pode ser alterada porque o motivo não pode ser incluído com esse serviço!"
				+ "</mensagem></mensagens></responseBody>",
				call("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='S' motivo='2'><item NUMOS='502' NUMITEM='1'/><item NUMOS='501' NUMITEM='1'/></itens>"));
		assertTrue(load("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "1")).matches("(?s).*<CLASSIFICACAO>S</CLASSIFICACAO><COBRAR>S</COBRAR>.*<CODOCOROS>2</CODOCOROS>.*"));
		assertTrue(load("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1")).contains("<CODOCOROS />"));

		assertEquals("<responseBody />", call("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N' motivo='1'><item NUMOS='501' NUMITEM='1'/></itens>"));
		String item = load("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1"));
		assertTrue(item.matches("(?s).*<CLASSIFICACAO>N</CLASSIFICACAO><COBRAR>N</COBRAR>.*<CODOCOROS>1</CODOCOROS>.*<RETRABALHO>S</RETRABALHO>.*"), item);

		assertTrue(call("ReclassificacaoOSSP.reclassificarItensOS", "<itens classificacao='N'/>").contains("atributo 'motivo'"));
	}
}
