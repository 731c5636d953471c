/*
 * Exercises the report-error service. It saves and loads the service's configuration under a
 * system parameter key, checks the lookups behind the configuration screen, and turns a parsed
 * error report into an OS through the EJB home found in JNDI. All steps run in order in one test.
 * The report names parametroId 'report.error.config', so it succeeds only after salvarConfiguracao
 * has stored that key.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.load;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.platform.Start;

/**
 * The report-error configuration is kept in a system parameter; an incoming error report
 * becomes an OS of the configured partner, contract, service and executor, with the screenshots
 * attached.
 */
class ReportErrorSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j31;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	@Test
	void configuraEGeraOs() throws Exception {
		assertEquals("<responseBody />", resposta("ReportErrorSP.salvarConfiguracao", "<params parameterId='report.error.config'><config parceiro='600'"
				+ " contrato='77' produto='100' servico='203' executante='10' responsavel='0' solicitante='0' motivo='1' status='1'/></params>"));
		// The configuration is kept as a ParametroSistema row of TIPO T under the given key.
		assertTrue(load("ParametroSistema", Map.of("CHAVE", "report.error.config")).contains("<TIPO>T</TIPO>"));
		// Service 203 only accepts motive 1.
		assertEquals("<responseBody><info><status /><motivos><motivo data=\"1\" label=\"Erro de sistema\" /></motivos></info></responseBody>",
				resposta("ReportErrorSP.buscarStatusMotivoClassificaoOS", "<params codServ='203'/>"));
		// An unknown key returns an empty body rather than an error.
		assertEquals("<responseBody />", resposta("ReportErrorSP.carregarConfiguracao", "<params parameterId='nao.configurado'/>"));
		// Contract 77: product 100 active (101 suspended); services of the contract's nature 5.
		String negociacao = resposta("ReportErrorSP.buscarProdutosServicos", "<params codContrato='77'/>");
		assertTrue(negociacao.startsWith("<responseBody><produtos><produto label=\"ERP Gestão\" data=\"100\" /></produtos>"
				+ "<servicos><servico label=\"Análise\" data=\"201\" /><servico label=\"Testes\" data=\"203\" /></servicos>"), negociacao);
		assertTrue(resposta("ReportErrorSP.carregarConfiguracao", "<params parameterId='report.error.config'/>").contains("<config parceiro=\"600\" contrato=\"77\""));

		// The report is parsed into a JDOM element and handed straight to the bean instead of
		// going through the XML service; one image element carries a data-URL prefix and the other
		// does not.
		Element relato = new SAXBuilder().build(new StringReader("<requestBody><ocorrencia parceiro='1234' nomeParceiro='Cliente X'"
				+ " usuario='7' nomeUsuario='JOAO' parametroId='report.error.config'><telaOcorrencia>Pedidos</telaOcorrencia>"
				+ "<problema>NullPointerException</problema><descProblema>Erro ao salvar</descProblema>"
				+ "<imageBase64Tela>data:image/jpeg;base64,AQID</imageBase64Tela><imageBase64Workspace>BAUG</imageBase64Workspace>"
				+ "</ocorrencia></requestBody>")).getRootElement();
		JapeSession.SessionHandle hnd = JapeSession.open();
		String numOs;
		try {
			// The bean is called outside a service request, so the logged-in user is put into the
			// session by hand before the call.
			JapeSession.putProperty("usuario_logado", BigDecimal.ZERO);
			ReportErrorHome home = (ReportErrorHome) new InitialContext().lookup(ReportErrorHome.JNDI_NAME);
			numOs = home.create().incluirOS(relato);
		} finally {
			JapeSession.close(hnd);
		}
		// The bean returns the new OS number as text, which the loads below use as their key.
		assertEquals("503", numOs);
		String os = load("OrdemServico", Map.of("NUMOS", numOs));
		// The contract comes from the saved configuration, not from the report.
		assertTrue(os.contains("<NUMCONTRATO>77</NUMCONTRATO>") && os.contains("<CODCOS>1</CODCOS>") && os.contains("<SITUACAO>P</SITUACAO>"), os);
		assertTrue(os.contains("Erro ao salvar") && os.contains("NOME DO PARCEIRO............: Cliente X"), os);
		String item = load("ItemOrdemServico", Map.of("NUMOS", numOs));
		// The item takes the configured service 203, executor 10 and motive 1.
		assertTrue(item.contains("<CODSERV>203</CODSERV>") && item.contains("<CODUSU>10</CODUSU>") && item.contains("<CODOCOROS>1</CODOCOROS>"), item);
		// Both images become attachments keyed by the OS number, hence a total of 2.
		assertTrue(load("Anexo", Map.of("CODATA", numOs)).contains("total=\"2\""));
	}
}
