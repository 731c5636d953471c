/*
 * Checks the life of one action plan against an in-memory H2 database in Oracle mode, seeded from
 * four example scripts: opening its OS, the two-step cancellation, reopening, and then cancelling
 * a plan that has no OS. Each service call goes through ChamadasTeste.call and returns a
 * ServiceContext whose error attribute must stay null. After each call, the state is read back by
 * primary key through the vo helper. The single test runs these steps in sequence, and each step
 * depends on the rows the previous one left.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * An action plan opens its OS from the template OS through the OS session facade, cancelling
 * it closes the open items with situation 5 and the OS, and reopening puts the OS back to pending.
 */
class PlanoAcaoSPTest {

	/**
	 * The named database j21 with DB_CLOSE_DELAY=-1 stays alive between connections, so the
	 * scripts, which run in the listed order, and every later call share one copy of the data.
	 */
	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j21;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		for (String f : new String[] { "os-cadastros", "os-dados", "os-ordens", "os-plano-acao" }) {
			Start.sql("examples/" + f + ".sql");
		}
	}

	/**
	 * Key values go in the entity's primary-key order, for example NUMOS then NUMITEM for
	 * ItemOrdemServico; the session is closed in finally so a failed lookup does not leave it
	 * open.
	 */
	private static DynamicVO vo(String entity, Object... key) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entity, key);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	void incluiCancelaEReabreOSDoPlano() throws Exception {
		// The effort '2:30' is read as hours:minutes and stored as 2 × 60 + 30 = 150 minutes in
		// TEMPPREVISTO, as the check below shows.
		ServiceContext inclui = call("PlanoAcaoSP.incluirOS", "<params codPla='1' esforco='2:30' codServ='2001'><problema>Migrar o servidor</problema></params>");
		assertNull(inclui.getAttribute(Start.ERROR_ATTRIBUTE));
		String numOS = inclui.getBodyElement().getAttributeValue("numOS");
		// numbered by TGFNUM (last code 1000)
		assertEquals("1001", numOS);
		DynamicVO os = vo("OrdemServico", new java.math.BigDecimal(numOS));
		assertEquals(150, os.asBigDecimal("TEMPPREVISTO").intValue());
		assertEquals("A", os.asString("TIPO"));
		assertEquals(1, os.asBigDecimal("CODPLA").intValue());
		assertEquals(11, vo("ItemOrdemServico", new java.math.BigDecimal(numOS), java.math.BigDecimal.ONE).asBigDecimal("CODUSU").intValue());
		assertEquals("I", vo("PlanoAcao", java.math.BigDecimal.ONE).asString("STATUS"));

		// With confirmado='false' the call only lists the plan's open OS under OSAbertas; the
		// second call with 'true' is the one that closes them.
		Element abertas = call("PlanoAcaoSP.cancelarPlanoAcao", "<planoAcao codPla='1' confirmado='false'/>").getBodyElement().getChild("OSAbertas");
		assertEquals(1, abertas.getChildren("item").size());
		assertNull(call("PlanoAcaoSP.cancelarPlanoAcao", "<planoAcao codPla='1' confirmado='true'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals("F", vo("OrdemServico", new java.math.BigDecimal(numOS)).asString("SITUACAO"));
		// the action-plan module honours the cancellation flag: the plan ends cancelled
		assertEquals("C", vo("PlanoAcao", java.math.BigDecimal.ONE).asString("STATUS"));
		DynamicVO item = vo("ItemOrdemServico", new java.math.BigDecimal(numOS), java.math.BigDecimal.ONE);
		assertEquals(5, item.asBigDecimal("CODSIT").intValue());
		assertTrue(item.asString("SOLUCAO").startsWith("Plano de acao cancelado por: "), item.asString("SOLUCAO"));

		// Reopening also clears HRFINAL of item 1, which cancellation had filled.
		assertNull(call("PlanoAcaoSP.reabrirPlanoAcao", "<planoAcao codPla='1'/>").getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals("P", vo("OrdemServico", new java.math.BigDecimal(numOS)).asString("SITUACAO"));
		assertNull(vo("ItemOrdemServico", new java.math.BigDecimal(numOS), java.math.BigDecimal.ONE).asBigDecimal("HRFINAL"));

		// a plan without OS is cancelled at once
		call("PlanoAcaoSP.cancelarPlanoAcao", "<planoAcao codPla='2' confirmado='false'/>");
		// Plan 2 reaches status C from the unconfirmed call alone, because it has no open OS to
		// list.
		assertEquals("C", vo("PlanoAcao", java.math.BigDecimal.valueOf(2)).asString("STATUS"));
	}
}
