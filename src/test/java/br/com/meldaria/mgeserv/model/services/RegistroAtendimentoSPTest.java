/*
 * Drives the call-registration service end to end against an in-memory H2 database in Oracle mode,
 * built from four fixture scripts. The lookups and the launch share codes: the partner 500,
 * contract 100 and product 3000 queried for contacts and products are the ones passed to lancarOS.
 * The new OS number is then read back through the entity facade inside a persistence session the
 * test opens itself. The attachment test maps an upload key to a file through a system property
 * and clears it afterwards. The last test inserts its own contract 102 before launching.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Call registration lists the partner's contacts, contracts and products, builds the default
 * problem text from the process path and launches the OS through the session's OS facade; a file
 * uploaded into the session is attached to the OS once.
 */
class RegistroAtendimentoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j16;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// The scripts run in the array's order, all into the one database named above.
		for (String f : new String[] { "os-cadastros", "os-dados", "os-atendimento", "os-registro" }) {
			Start.sql("examples/" + f + ".sql");
		}
	}

	@Test
	void registraELancaOS() throws Exception {
		Element contatos = call("RegistroAtendimentoSP.getContatos", "<param codParc='500' perioConsulOS='30'/>").getBodyElement().getChild("Contatos");
		assertEquals("1", contatos.getChild("Total").getChildText("total"));
		Element produtos = call("RegistroAtendimentoSP.getProdutos", "<param numContrato='100' codParc='500' perioConsulOS='30'/>").getBodyElement().getChild("Produtos");
		// Contract 100 of partner 500 lists three products; the period is sent with each lookup as
		// perioConsulOS.
		assertEquals("3", produtos.getChild("Total").getChildText("total"));
		assertEquals("1", call("RegistroAtendimentoSP.getServicos", "<param numContrato='100'/>").getBodyElement().getChild("Servicos").getChild("Total").getChildText("total"));
		assertEquals("Processos/Procedimentos: SUPORTE AO ERP \u00bb EMISSAO DE NOTA FISCAL\nDescreva o problema:",
				call("RegistroAtendimentoSP.getProblemaPadrao", "<param codProcesso='101'/>").getBodyElement().getChild("problemaPadrao").getChildText("value"));

		// The date goes as dd/MM/yyyy and the hours as bare numbers; impacto and urgencia are
		// optional, as the last test launches without them.
		ServiceContext lanca = call("RegistroAtendimentoSP.lancarOS", "<osParam Problema='Impressora fiscal parada' codExecutante='11' codSolicitante='12' numContrato='100'"
				+ " codParc='500' codContato='1' codProd='3000' codServ='2000' codMotivo='1' classificacao='N' prioridade='2' codOrigem='1' codCos='1' codSit='1'"
				+ " dtPrevista='18/12/2026' horaIniPrevista='900' horaFimPrevista='1100' impacto='A' urgencia='M'/>");
		assertNull(lanca.getAttribute(Start.ERROR_ATTRIBUTE));
		BigDecimal numOS = new BigDecimal(lanca.getBodyElement().getChild("osLancada").getAttributeValue("nuOS"));
		// The facade lookups need a JapeSession, which the test opens here and closes in finally
		// because it runs outside any service call.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVO os = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
			assertEquals("A", os.asString("IMPACTO"));
			assertEquals(12, os.asBigDecimal("CODUSUSOLICITANTE").intValue());
			// CODCENCUS is not in the request; the last test shows that a contract without a cost
			// centre leaves it null.
			assertEquals(10, os.asBigDecimal("CODCENCUS").intValue());
			// The item's primary key is composite: the OS number plus item number 1.
			DynamicVO item = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { numOS, BigDecimal.ONE });
			assertEquals("N", item.asString("CLASSIFICACAO"));
			// The item's user comes from codExecutante 11, while the OS keeps codSolicitante 12 as
			// its requester.
			assertEquals(11, item.asBigDecimal("CODUSU").intValue());
		} finally {
			JapeSession.close(hnd);
		}
		// A launch without codExecutante fails with an error whose message names that attribute.
		Throwable semExecutante = (Throwable) call("RegistroAtendimentoSP.lancarOS", "<osParam Problema='x' codSolicitante='12'/>").getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(semExecutante.getMessage().contains("codExecutante"), semExecutante.getMessage());
	}

	@Test
	void incluiAnexoEnviadoNaSessao() throws Exception {
		String anexo = "<anexoOS ARQUIVO='foto.jpg' CODATA='1004' CODUSU='0' fileKey='k1' DESCRICAO='Foto' DTALTER='17/12/2026' DTEXPIRA='00/00/0000' EDITA='N'/>";
		// Makes the file at this path the content of upload k1, the fileKey the request names.
		System.setProperty(Start.UPLOAD_PROPERTY_PREFIX + "k1", "examples/repositorio/banners/banner-pequeno.png");
		try {
			assertNull(call("RegistroAtendimentoSP.incluirAnexoOS", anexo).getAttribute(Start.ERROR_ATTRIBUTE));
			// Filters the attachment rows by the request's CODATA and the TIPO 'W' the service
			// writes.
			List<Map<String, Object>> anexos = consulta("SELECT OCTET_LENGTH(CONTEUDO) TAMANHO, TIPOCONTEUDO, PUBLICO FROM TSIATA WHERE CODATA = 1004 AND TIPO = 'W'");
			assertEquals(1, anexos.size());
			// The stored content is 87 bytes long, checked against the file mapped to k1.
			assertEquals(87, ((Number) anexos.get(0).get("TAMANHO")).intValue());
			assertEquals("I", anexos.get(0).get("TIPOCONTEUDO"));
			assertEquals("S", anexos.get(0).get("PUBLICO"));
			// Sending the same request again is refused with "já existe" instead of adding a
			// second row.
			Throwable repetido = (Throwable) call("RegistroAtendimentoSP.incluirAnexoOS", anexo).getAttribute(Start.ERROR_ATTRIBUTE);
			assertTrue(repetido.getMessage().contains("já existe"), repetido.getMessage());
		} finally {
			// Clearing the property in finally keeps upload k1 from reaching other tests in the
			// same JVM.
			System.clearProperty(Start.UPLOAD_PROPERTY_PREFIX + "k1");
		}
	}

	/** A contract without a cost centre launches the OS without one. */
	@Test
	void lancaOSDeContratoSemCentroDeResultado() throws Exception {
		// Contract 102 is created with no cost centre column set; products 2000 and 3000 and a
		// price for 2000 are added below so the launch can find them.
		AcessoBanco.executa("INSERT INTO TCSCON (NUMCONTRATO, CODPARC, CODEMP, ATIVO, DTCONTRATO) VALUES (102, 500, 1, 'S', DATE '2026-01-01')");
		AcessoBanco.executa("INSERT INTO TCSPSC (NUMCONTRATO, CODPROD, SITPROD, QTDEPREVISTA, VLRUNIT, LIMITANTE) VALUES (102, 2000, 'A', 600, 100, 'N')");
		AcessoBanco.executa("INSERT INTO TCSPRE (NUMCONTRATO, CODPROD, REFERENCIA, VALOR) VALUES (102, 2000, DATE '2026-01-01', 150)");
		AcessoBanco.executa("INSERT INTO TCSPSC (NUMCONTRATO, CODPROD, SITPROD, QTDEPREVISTA, VLRUNIT, LIMITANTE) VALUES (102, 3000, 'A', 0, 500, 'N')");
		ServiceContext lanca = call("RegistroAtendimentoSP.lancarOS", "<osParam Problema='Sistema lento' codExecutante='11' codSolicitante='12' numContrato='102'"
				+ " codParc='500' codContato='1' codProd='3000' codServ='2000' codMotivo='1' classificacao='N' prioridade='2' codOrigem='1' codCos='1' codSit='1'"
				+ " dtPrevista='18/12/2026' horaIniPrevista='900' horaFimPrevista='1100'/>");
		assertNull(lanca.getAttribute(Start.ERROR_ATTRIBUTE));
		BigDecimal numOS = new BigDecimal(lanca.getBodyElement().getChild("osLancada").getAttributeValue("nuOS"));
		// numOS is a number parsed from the response, so concatenating it into the SQL adds no
		// quoting.
		List<Map<String, Object>> os = consulta("SELECT NUMCONTRATO, CODCENCUS FROM TCSOSE WHERE NUMOS = " + numOS);
		assertEquals(102, ((Number) os.get(0).get("NUMCONTRATO")).intValue());
		// A null CODCENCUS confirms that no cost centre is substituted when the contract has none.
		assertNull(os.get(0).get("CODCENCUS"));
	}
}
