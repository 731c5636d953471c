/*
 * Tests the service-desk flow on a database seeded by three scripts. The partner is found by phone
 * and the contract by serial, and the active serials are counted. The OS is then opened, and the
 * test checks that it gets a closed item for the attendant and an open item for the executor. A
 * second test interleaves desk OS and entity-created OS to show they draw on one number sequence.
 * A third adds another partner's contract to check the partner filter of the contract search.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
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
 * The service desk finds the partner by phone and the contract by serial, and opens the OS:
 * the call is recorded as the attendant's closed item and the OS is forwarded to the configured
 * executor in an open item.
 */
class OrdemServicoAtendimentoSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j15;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		for (String f : new String[] { "os-cadastros", "os-dados", "os-atendimento" }) {
			Start.sql("examples/" + f + ".sql");
		}
	}

	@Test
	void atendeEAbreOS() throws Exception {
		// The phone lookup reports its count in nuParceiros and lists the matching partners as
		// children.
		Element parceiros = call("OrdemServicoAtendimentoSP.consultaParceirosPorTelefone", "<telefone>32321010</telefone>").getBodyElement().getChild("listaParceiros");
		assertEquals("1", parceiros.getAttributeValue("nuParceiros"));
		assertEquals("CLIENTE ALFA", ((Element) parceiros.getChildren().get(0)).getAttributeValue("nomeparc"));
		Element porSerie = call("OrdemServicoAtendimentoSP.buscaNegociacoes", "<criteria><NUSERIE>erp-0002</NUSERIE></criteria>").getBodyElement().getChild("contratos");
		assertEquals("100", ((Element) porSerie.getChildren().get(0)).getAttributeValue("NUMCONTRATO"));
		// the inactive serial is not offered
		assertEquals("2", call("OrdemServicoAtendimentoSP.buscaSeries", "<criteria><numcontrato>100</numcontrato><codproduto>3000</codproduto></criteria>")
				.getBodyElement().getChild("series").getAttributeValue("qtdseries"));

		// HRINICIAL 0 is sent, and the closed attendant item below ends at the same time it
		// starts.
		ServiceContext inclui = call("OrdemServicoAtendimentoSP.incluirOrdemServico", "<CRITERIA><CODPROD>3000</CODPROD><NUMCONTRATO>100</NUMCONTRATO><CODPARC>500</CODPARC>"
				+ "<CODCONTATO>1</CODCONTATO><NOMECONTATO>MARIA COMPRAS</NOMECONTATO><PROBLEMA>Erro ao emitir nota</PROBLEMA><HRINICIAL>0</HRINICIAL><NUSERIE>ERP-0001</NUSERIE></CRITERIA>");
		assertNull(inclui.getAttribute(Start.ERROR_ATTRIBUTE));
		Element os = inclui.getBodyElement().getChild("ordemservico");
		// The returned item number is 2, the forwarded item, not the attendant's item 1.
		assertEquals("2", os.getAttributeValue("numeroItem"));
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			BigDecimal numOS = new BigDecimal(os.getAttributeValue("numeroOS"));
			// ItemOrdemServico has a composite key of OS number and item number, passed as an
			// array in that order.
			DynamicVO atendimento = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { numOS, BigDecimal.ONE });
			DynamicVO encaminhado = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { numOS, BigDecimal.valueOf(2) });
			assertEquals(0, atendimento.asBigDecimal("CODUSU").intValue());
			// The attendant item is closed at once, so HRFINAL equals HRINICIAL, whereas the
			// forwarded item 2 has no HRFINAL yet.
			assertEquals(atendimento.asBigDecimal("HRINICIAL"), atendimento.asBigDecimal("HRFINAL"));
			assertEquals(11, encaminhado.asBigDecimal("CODUSU").intValue());
			assertNull(encaminhado.asBigDecimal("HRFINAL"));
		} finally {
			JapeSession.close(hnd);
		}

		// Without CODPROD the service refuses before creating anything, with this exact message.
		Throwable semProduto = (Throwable) call("OrdemServicoAtendimentoSP.incluirOrdemServico", "<CRITERIA><CODPARC>500</CODPARC><HRINICIAL>0</HRINICIAL></CRITERIA>")
				.getAttribute(Start.ERROR_ATTRIBUTE);
		assertEquals("Código do produto deve ser informado", semProduto.getMessage());
	}

	/** Desk OS and OS created through the entity take their numbers from the one TGFNUM counter. */
	@Test
	void umaNumeracaoDeOS() throws Exception {
		// A minimal desk request with no contact or serial, reused for both desk calls below.
		String chamado = "<CRITERIA><CODPROD>3000</CODPROD><NUMCONTRATO>100</NUMCONTRATO><CODPARC>500</CODPARC><PROBLEMA>Lentidão</PROBLEMA><HRINICIAL>0</HRINICIAL></CRITERIA>";
		int balcao = Integer.parseInt(call("OrdemServicoAtendimentoSP.incluirOrdemServico", chamado).getBodyElement().getChild("ordemservico").getAttributeValue("numeroOS"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The entity save gets only CODPARC and DESCRICAO, so NUMOS is assigned by the save
		// itself.
		assertEquals(0, Start.crud("save", "OrdemServico", Map.of("CODPARC", "500", "DESCRICAO", "Pela entidade"), new PrintStream(out, true, "UTF-8")));
		assertTrue(out.toString("UTF-8").contains("<NUMOS>" + (balcao + 1) + "</NUMOS>"), out.toString("UTF-8"));
		// The numbers run balcao, balcao + 1, balcao + 2 with no gap, so both paths draw from the
		// same counter and no other OS may be created in between.
		assertEquals(String.valueOf(balcao + 2), call("OrdemServicoAtendimentoSP.incluirOrdemServico", chamado).getBodyElement().getChild("ordemservico").getAttributeValue("numeroOS"));
	}

	/** The partner filter also holds for another partner's contract with a release today. */
	@Test
	void negociacoesSoDoParceiro() throws Exception {
		// Contract 150 belongs to partner 501 and gets a release occurrence dated today (SITPROD
		// L), which must not bring it into partner 500's search.
		AcessoBanco.executa("INSERT INTO TCSCON (NUMCONTRATO, CODPARC, CODEMP, ATIVO, DTCONTRATO) VALUES (150, 501, 1, 'S', DATE '2026-01-01')");
		AcessoBanco.executa("INSERT INTO TCSOCO (CODOCOR, DESCRICAO, SITPROD) VALUES (90, 'Liberação', 'L')");
		AcessoBanco.executa("INSERT INTO TCSOCC (NUMCONTRATO, CODPROD, DTOCOR, CODOCOR) VALUES (150, 3000, CURRENT_DATE, 90)");
		Element contratos = call("OrdemServicoAtendimentoSP.buscaNegociacoes", "<criteria><CODPARC>500</CODPARC></criteria>").getBodyElement().getChild("contratos");
		// The list must be non-empty so the loop below cannot pass without checking anything.
		assertTrue(contratos.getChildren().size() > 0);
		for (Object contrato : contratos.getChildren()) {
			assertEquals("500", ((Element) contrato).getChildText("CODPARC"));
		}
	}
}
