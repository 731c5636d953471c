/*
 * Drives the OS timesheet service end to end on an H2 database loaded from two example scripts,
 * with user 10 set for the whole class. Requests are read from files under examples and sent
 * through call. Results are checked both in the response, rendered by resposta, and directly in
 * the tables through consulta, which opens its own session. The first test depends on its own
 * order: the OS number returned by the first save feeds the read, the altered request, the count
 * after the refused saves and the deletion.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * An OS timesheet with two shifts, a vehicle log and expenses is saved, read back, altered
 * (one shift less, new hours, new expense value) and deleted; the screen configuration is saved
 * and read.
 */
class ApontamentoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j01;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// Every service call in this class runs as user 10. The property is cleared after all
		// tests so it does not carry over to other classes in the same JVM.
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/apontamento-campo.sql");
		Start.sql("examples/apontamento-despesas.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	/**
	 * Sends the request text as UTF-8 bytes and returns the context without checking for errors;
	 * callers read Start.ERROR_ATTRIBUTE themselves.
	 */
	static ServiceContext call(String service, String request) throws Exception {
		ServiceContext ctx = Start.callService(service, new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		return ctx;
	}

	static String arquivo(String nome) throws Exception {
		return new String(Files.readAllBytes(Paths.get("examples", nome)), StandardCharsets.UTF_8);
	}

	static String resposta(ServiceContext ctx) {
		// Renders the response with whatever error the call stored, so a failed call yields its
		// message and a successful one its body. It also serves as the assertion message.
		return ctx.buildResponse((Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE));
	}

	static List<Map<String, Object>> consulta(String sql) throws Exception {
		// AcessoBanco.consulta needs an open session; closing it in finally releases it even when
		// the query fails.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return AcessoBanco.consulta(sql);
		} finally {
			JapeSession.close(hnd);
		}
	}

	static int inteiro(Object valor) {
		// Numeric columns come back as BigDecimal here; intValue drops any fraction.
		return ((BigDecimal) valor).intValue();
	}

	@Test
	void incluiAlteraEExcluiApontamento() throws Exception {
		ServiceContext salvo = call("ApontamentoSP.salvarApontamento", arquivo("apontamento-os.xml"));
		assertNull(salvo.getAttribute(Start.ERROR_ATTRIBUTE), resposta(salvo));
		// The first child of the response body carries the number of the new OS as text.
		int numOs = Integer.parseInt(((Element) salvo.getBodyElement().getChildren().get(0)).getText());

		// ORDER BY TURNO makes index 0 the first shift, so 240 and 270 are checked against the
		// right shift.
		List<Map<String, Object>> itens = consulta("SELECT TURNO, TEMPGASTO, CODPROD, CODSERV FROM TCSITE WHERE NUMOS = " + numOs + " ORDER BY TURNO");
		assertEquals(2, itens.size());
		assertEquals(240, inteiro(itens.get(0).get("TEMPGASTO")));
		assertEquals(270, inteiro(itens.get(1).get("TEMPGASTO")));
		assertEquals(901, inteiro(itens.get(0).get("CODSERV")));
		List<Map<String, Object>> fin = consulta("SELECT NUFIN, CODPARC, CODCTABCOINT, CODPROJ, VLRDESDOB FROM TGFFIN WHERE NUMOS = " + numOs);
		assertEquals(1, fin.size());
		assertEquals(500, inteiro(fin.get(0).get("CODPARC")));
		assertEquals(7, inteiro(fin.get(0).get("CODCTABCOINT")));
		// compareTo ignores scale, so a stored 42.9 still equals 42.90.
		assertEquals(0, new BigDecimal("42.90").compareTo((BigDecimal) fin.get(0).get("VLRDESDOB")));

		String lido = resposta(call("ApontamentoSP.getApontamento", "<serviceRequest><requestBody><param NUMOS=\"" + numOs + "\"/></requestBody></serviceRequest>"));
		assertEquals(true, lido.contains("<PLACA>ABC1D23</PLACA>"), lido);
		assertEquals(true, lido.contains("<IDENTIFICACAO>Sondagem Serra Azul - furos</IDENTIFICACAO>"), lido);

		// The alteration file is written for OS 1 and title 3. Both are swapped for the numbers
		// just created so the change lands on the saved records.
		String alteracao = arquivo("apontamento-os-alteracao.xml").replace("<NUMOS>1</NUMOS>", "<NUMOS>" + numOs + "</NUMOS>")
				.replace("<NUFIN>3</NUFIN>", "<NUFIN>" + fin.get(0).get("NUFIN") + "</NUFIN>");
		ServiceContext alterado = call("ApontamentoSP.salvarApontamento", alteracao);
		assertNull(alterado.getAttribute(Start.ERROR_ATTRIBUTE), resposta(alterado));
		itens = consulta("SELECT TURNO, TEMPGASTO FROM TCSITE WHERE NUMOS = " + numOs);
		// The altered request has one shift less, so only one item remains, now with 210.
		assertEquals(1, itens.size());
		assertEquals(210, inteiro(itens.get(0).get("TEMPGASTO")));
		assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) consulta("SELECT VLRDESDOB FROM TGFFIN WHERE NUMOS = " + numOs).get(0).get("VLRDESDOB")));

		String semProjeto = resposta(call("ApontamentoSP.salvarApontamento", arquivo("apontamento-os.xml").replace("<CODPROJ>1001</CODPROJ>", "<CODPROJ>0</CODPROJ>")));
		assertEquals(true, semProjeto.contains("Número do Projeto não pode ser igual a zero"), semProjeto);
		// Lowering the arrival km to 1100 puts it below the departure km in the file, which the
		// save refuses.
		String km = resposta(call("ApontamentoSP.salvarApontamento", arquivo("apontamento-os.xml").replace("<KMCHEGADA>1290", "<KMCHEGADA>1100")));
		assertEquals(true, km.contains("KM final não pode ser menor que KM inicial."), km);
		// Neither refused save created an OS; the table still holds only the one saved above.
		assertEquals(1, inteiro(consulta("SELECT COUNT(*) N FROM TCSOSE").get(0).get("N")));

		ServiceContext excluido = call("ApontamentoSP.excluirApontamento", "<serviceRequest><requestBody><param NUMOS=\"" + numOs + "\"/></requestBody></serviceRequest>");
		assertNull(excluido.getAttribute(Start.ERROR_ATTRIBUTE), resposta(excluido));
		// After the deletion, the OS, the TCSCVE rows and every title tied to an OS must all be
		// gone. The title with NUMOS 99 is left out of the sum.
		assertEquals(0, inteiro(consulta("SELECT (SELECT COUNT(*) FROM TCSOSE) + (SELECT COUNT(*) FROM TCSCVE) + (SELECT COUNT(*) FROM TGFFIN WHERE NUMOS IS NOT NULL AND NUMOS <> 99) N FROM DUAL").get(0).get("N")));
	}

	@Test
	void cadastrosEConfiguracao() throws Exception {
		String motivos = resposta(call("ApontamentoSP.getMotivosOS", "<serviceRequest><requestBody/></serviceRequest>"));
		// The motives are ordered by code as a number, so 2 comes before 10, where as text "10"
		// would sort first. Deslocamento must come after both.
		assertEquals(true, motivos.indexOf("2 - Atendimento normal") < motivos.indexOf("10 - Chuva")
				&& motivos.indexOf("10 - Chuva") < motivos.indexOf("Deslocamento"), motivos);
		String projeto = resposta(call("ApontamentoSP.getInformacoesProjeto", "<serviceRequest><requestBody><param CODPROJ=\"1001\"/></requestBody></serviceRequest>"));
		assertEquals(true, projeto.contains("<NUMCONTRATO>77</NUMCONTRATO>") && projeto.contains("<CODPARC>600</CODPARC>"), projeto);
		String semContrato = resposta(call("ApontamentoSP.getInformacoesProjeto", "<serviceRequest><requestBody><param CODPROJ=\"1000\"/></requestBody></serviceRequest>"));
		// A project with no contract is reported by its number in the message.
		assertEquals(true, semContrato.contains("Não foi encontrado nenhum contrato para este projeto: 1000"), semContrato);

		ServiceContext salvo = call("ApontamentoSP.salvarConfiguracaoApontamento", arquivo("apontamento-configuracao.json"));
		assertNull(salvo.getAttribute(Start.ERROR_ATTRIBUTE), resposta(salvo));
		// The services of the saved JSON are stored together as one comma-separated text parameter
		// under SERVCONFGAPONTA.
		assertEquals("1100:5:30101,1100:5:30103", consulta("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'SERVCONFGAPONTA'").get(0).get("TEXTO"));
		String config = resposta(call("ApontamentoSP.getConfiguracaoApontamento", "<serviceRequest><requestBody/></serviceRequest>"));
		// The read returns nature descriptions, such as Hospedagem, alongside the saved codes.
		assertEquals(true, config.contains("DESCRNAT=\"Hospedagem\""), config);
	}
}
