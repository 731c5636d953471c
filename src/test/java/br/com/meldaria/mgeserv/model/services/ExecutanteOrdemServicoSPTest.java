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
 * J26: the pending sub-OS of an executor go to the substitute, who is authorised for their
 * product and service; a closed sub-OS stays and is reported; a queue is told apart.
 */
class ExecutanteOrdemServicoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j26;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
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
	void substituiExecutante() throws Exception {
		String resp = call("ExecutanteOrdemServicoSP.substituirExecutante", "<param codExecutanteAtual='10' codExecutanteSubst='11'/>");
		assertTrue(resp.startsWith("<responseBody nroSubOS=\"2\">"), resp);
		assertTrue(resp.contains("Motivo: Item 1 da Ordem de Serviço 502 já está fechado."), resp);
		String transferido = load("ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1"));
		assertTrue(transferido.matches("(?s).*<CODUSU>11</CODUSU>.*<CODUSUREM>10</CODUSUREM>.*"), transferido);
		assertTrue(load("ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "1")).contains("<CODUSU>10</CODUSU>"));
		assertTrue(load("ServicoProdutoExecutante", Map.of("CODUSU", "11", "CODSERV", "203")).contains("total=\"1\""));

		assertTrue(call("ExecutanteOrdemServicoSP.substituirExecutante", "<param codExecutanteAtual='12' codExecutanteSubst='11'/>")
				.contains("Não existem itens pendentes para este executante"));
	}

	@Test
	void filaOuUsuario() throws Exception {
		assertEquals("<responseBody isFila=\"true\" />", call("ExecutanteOrdemServicoSP.isFila", "<param codExecutanteAtual='20'/>"));
		assertEquals("<responseBody isFila=\"false\" />", call("ExecutanteOrdemServicoSP.isFila", "<param codExecutanteAtual='10'/>"));
	}
}
