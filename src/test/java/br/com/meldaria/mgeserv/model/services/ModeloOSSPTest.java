/*
 * Tests OS templates with a database seeded by four scripts in the order listed. OS 2 is saved as
 * a template with its users and then read back, and OS 3 is refused because it has several open
 * sub-OS. A new OS is copied from OS 2, and a copy refused for an invalid reason/service pair must
 * leave the OS count unchanged. The negotiation and status lookups used when copying are also
 * checked. A second test saves an OS without open sub-OS as a template and checks that it is
 * closed.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * An OS saved as a template is closed and keeps its users; a new OS is copied from it
 * through the OS session facade; a copy the validation refuses leaves nothing behind.
 */
class ModeloOSSPTest {

	@BeforeAll
	static void database() throws Exception {
		// The seed scripts are loaded in this order, because later scripts can refer to rows of
		// earlier ones.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j20;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		for (String f : new String[] { "os-cadastros", "os-dados", "os-ordens", "os-modelo" }) {
			Start.sql("examples/" + f + ".sql");
		}
	}

	/**
	 * Counts OrdemServico entities with NUMOS > 0 inside a Jape session. The session is closed in
	 * finally so a failing query does not leave it open for later calls.
	 */
	private static int contaOS() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("OrdemServico", "this.NUMOS > 0")).size();
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	void salvaModeloECopiaOS() throws Exception {
		// One user (tipo U) and one group (tipo G) are attached to the template; the check below
		// expects both back as selected entries.
		assertNull(call("ModeloOSSP.salvarModelo", "<params numOs='2' nome='Instalação padrão' visivelAppOS='true'><u codigo='10' tipo='U'/><g codigo='1' tipo='G'/></params>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		Element modelo = call("ModeloOSSP.verificarModeloItensAbertos", "<params numOs='2'/>").getBodyElement();
		assertEquals("false", modelo.getAttributeValue("possuiVariosItens"));
		assertEquals("Instalação padrão", modelo.getAttributeValue("nomeModelo"));
		assertEquals(2, modelo.getChildren("selecionado").size());
		// OS 3 has more than one open sub-OS, so saving it as a template sets an error naming that
		// condition.
		Throwable varios = (Throwable) call("ModeloOSSP.salvarModelo", "<params numOs='3' nome='X'/>").getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(varios.getMessage().contains("possui mais de uma Sub-OS aberta"), varios.getMessage());

		// The count before the copy is the reference for both the successful and the refused copy.
		int antes = contaOS();
		// Dates are sent as dd/MM/yyyy HH:mm. The problem text becomes the new OS description, as
		// checked below.
		ServiceContext copia = call("ModeloOSSP.incluirOS", "<params numOS='2' numItem='1' codServ='2000' codProd='3000' classificacao='N' codStatus='1' codMotivo='1'"
				+ " prioridade='2' dthrLimite='20/12/2026 18:00' dthrAgendamento='18/12/2026 09:00' executante='11'><problema>Instalar ERP</problema></params>");
		assertNull(copia.getAttribute(Start.ERROR_ATTRIBUTE));
		// The executor is returned as "code - name".
		assertEquals("11 - BRUNO TECNICO", copia.getBodyElement().getAttributeValue("executante"));
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			BigDecimal numOS = new BigDecimal(copia.getBodyElement().getAttributeValue("numOS"));
			// The new OS is read by its primary key within its own session, which is closed in
			// finally.
			DynamicVO os = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
			assertEquals("Instalar ERP", os.asString("DESCRICAO"));
			assertEquals("P", os.asString("SITUACAO"));
			// The copy carries no template name, so it is an ordinary OS and not another template.
			assertNull(os.asString("NOMEMODELO"));
		} finally {
			JapeSession.close(hnd);
		}
		// Exactly one OS was added by the successful copy.
		assertEquals(antes + 1, contaOS());

		// reason 3 is not allowed with service 2000: the header already written is rolled back
		Throwable motivo = (Throwable) call("ModeloOSSP.incluirOS", "<params numOS='2' numItem='1' codServ='2000' codProd='3000' codStatus='1' codMotivo='3'"
				+ " dthrLimite='20/12/2026 18:00' dthrAgendamento='18/12/2026 09:00' executante='10'><problema>X</problema></params>").getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(motivo);
		assertTrue(motivo.getMessage().contains("Relação motivo '3 - MELHORIA' x serviço '2000 - SUPORTE TECNICO' inválida"), motivo.getMessage());
		// The count is unchanged after the refused copy, so the header written before validation
		// was rolled back.
		assertEquals(antes + 1, contaOS());

		// Negotiation 100 offers 1 product and 2 services.
		Element produtos = call("ModeloOSSP.buscarProdutosServicosNegociacao", "<params tipo='1' numNegociacao='100'/>").getBodyElement().getChild("produtosServico");
		assertEquals(1, produtos.getChild("produtos").getChildren().size());
		assertEquals(2, produtos.getChild("servicos").getChildren().size());
		// Service 2000 has 2 allowed statuses and 2 allowed reasons.
		Element status = call("ModeloOSSP.buscarStatusMotivoClassificaoOS", "<params codServ='2000'/>").getBodyElement().getChild("info");
		assertEquals(2, status.getChild("status").getChildren().size());
		assertEquals(2, status.getChild("motivos").getChildren().size());
	}

	/** An OS whose sub-OS are all finished is saved as a template and closed. */
	@Test
	void salvaModeloDeOSSemSubOSAberta() throws Exception {
		// OS 4 is inserted directly with no items, so it has no open sub-OS.
		AcessoBanco.executa("INSERT INTO TCSOSE (NUMOS, NUMCONTRATO, CODPARC, CODATEND, CODUSURESP, DHCHAMADA, DTPREVISTA, DESCRICAO, SITUACAO, POSSUISLA)"
				+ " VALUES (4, 100, 500, 0, 0, TIMESTAMP '2026-12-01 08:00:00', TIMESTAMP '2026-12-31 18:00:00', 'Sem sub-OS aberta', 'P', 'N')");
		assertNull(call("ModeloOSSP.salvarModelo", "<params numOs='4' nome='Sem sub-OS' visivelAppOS='false'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		// Saving a template closes the OS (SITUACAO F) and stores the given name.
		assertEquals("F", AcessoBanco.valor("SELECT SITUACAO FROM TCSOSE WHERE NUMOS = 4"));
		assertEquals("Sem sub-OS", AcessoBanco.valor("SELECT NOMEMODELO FROM TCSOSE WHERE NUMOS = 4"));
	}
}
