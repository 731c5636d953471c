/*
 * Runs one long scenario through the facade obtained from JNDI, against an in-memory H2 database
 * in Oracle mode that two SQL scripts seed. Each step feeds the facade XML from the examples
 * directory or plain maps, then checks what it wrote with direct SQL. Later steps depend on rows
 * the earlier ones leave. The movement number returned by the first receipt is reused by the
 * service, bulletin and billing steps. The RM and billing numbers are read back as the table
 * maximum right after they are saved. A Jape session and the current authentication wrap the whole
 * test and are released in finally.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;

/**
 * Through the container: a daily field movement (RDO) received from a device with its
 * stoppage, expense, team, items and a sample collection; then a measurement bulletin built from
 * its items (the sample item through its service formula), linked to a billing summary and unlinked again.
 */
class CentralApontamentoFacadeTest {

	@BeforeAll
	static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database open between connections, so the rows
		// from the scripts below are still there when the test runs.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j05;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// This property is cleared again in usuario after every test of this class has run.
		System.setProperty("mgeserv.user", "10");
		// The scripts run once before the test, in this order. The assertions rely on their rows,
		// such as project 1001 and contract 77.
		Start.sql("examples/apontamento-campo.sql");
		Start.sql("examples/apontamento-despesas.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	/**
	 * The path is relative to the working directory. The root element is returned so callers can
	 * change attributes before sending it.
	 */
	private static Element xml(String arquivo) throws Exception {
		return new SAXBuilder().build(new File("examples", arquivo)).getRootElement();
	}

	/**
	 * All numeric checks use compareTo, so scale does not matter: 21.5 and 21.50 compare equal.
	 */
	private static BigDecimal n(long v) {
		return BigDecimal.valueOf(v);
	}

	/**
	 * Expects the single-value query to return a BigDecimal. Any other type fails with a
	 * ClassCastException.
	 */
	private static BigDecimal valor(String sql) throws Exception {
		return (BigDecimal) AcessoBanco.valor(sql);
	}

	@Test
	void recebeMovimentoEFazBoletimDeMedicao() throws Exception {
		// This handle must be closed, which the finally block does even when an assertion fails.
		JapeSession.SessionHandle hnd = JapeSession.open();
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		// The facade calls below run as this user until the finally block resets it to null.
		AuthenticationInfo.setCurrent(auth);
		try {
			CentralApontamentoFacade central = ((CentralApontamentoFacadeHome) new InitialContext().lookup(CentralApontamentoFacadeHome.JNDI_NAME)).create();

			// The RDO of 02/03 with its dependents.
			Element rdo = xml("apontamento-campo-rdo.xml");
			// The response element's NUAPONTA attribute carries the number of the new movement. It
			// is parsed once and concatenated into every later query.
			BigDecimal nuAponta = new BigDecimal(central.receberApontamento(rdo, auth).getAttributeValue("NUAPONTA"));
			// These checks read what the receipt wrote: two item rows, one TAPPAP row, partner 500
			// in TGFFIN, the sample identifier through TAPCAM, and ULTIMORDO 15 and QTDREAL 20
			// updated on the project and goal.
			assertEquals(0, n(2).compareTo(valor("SELECT COUNT(*) FROM TAPIAP WHERE NUAPONTA = " + nuAponta)));
			assertEquals(0, n(1).compareTo(valor("SELECT COUNT(*) FROM TAPPAP WHERE NUAPONTA = " + nuAponta)));
			assertEquals(0, n(500).compareTo(valor("SELECT CODPARC FROM TGFFIN WHERE NUAPONTA = " + nuAponta)));
			assertEquals("AS-SERRA-F-001", AcessoBanco.valor("SELECT AMO.IDAMOSTRA FROM TAPCAM CAM JOIN TAPAMO AMO ON AMO.NUAMOSTRA = CAM.NUAMOSTRA WHERE CAM.NUAPONTA = " + nuAponta));
			assertEquals(0, n(15).compareTo(valor("SELECT ULTIMORDO FROM TCSPRJ WHERE CODPROJ = 1001")));
			assertEquals(0, n(20).compareTo(valor("SELECT QTDREAL FROM TGMMET WHERE CODMETA = 5 AND CODPROD = 900")));

			// Putting the new number into numApontamentoMGE turns the same RDO into a
			// retransmission, which the facade refuses because that movement is closed.
			rdo.setAttribute("numApontamentoMGE", nuAponta.toString());
			Exception fechado = assertThrows(Exception.class, () -> central.receberApontamento(rdo, auth));
			assertTrue(fechado.getMessage().contains("Apontamento fechado. Não pode ser retransmitido."), fechado.getMessage());
			// A fresh copy is read because rdo was already changed. Its date moves to 12/03 and
			// the first team entry gets sequence 2, which should hit the member's unavailability.
			Element ferias = xml("apontamento-campo-rdo.xml");
			ferias.setAttribute("dhMov", "12/03/2026");
			((Element) ferias.getChild("equipes").getChildren().get(0)).getChild("sequencia").setText("2");
			Exception indisponivel = assertThrows(Exception.class, () -> central.receberApontamento(ferias, auth));
			assertTrue(indisponivel.getMessage().contains("Membro da equipe \"Bruno Lima\" com indisponibilidade"), indisponivel.getMessage());
			// Member 101 with 1 has exactly one absence row between 1 and 31 March.
			assertEquals(1, central.getAfastamentoMembro(n(101), n(1), java.sql.Timestamp.valueOf("2026-03-01 00:00:00"),
					java.sql.Timestamp.valueOf("2026-03-31 00:00:00")).size());
			assertEquals(0, n(77).compareTo(central.getContratoPorProjeto(n(1001))));
			// The id returned by registraLogRecebido feeds registraLogEnvio. Ordered by NULOG, the
			// check expects the received row (2048 bytes) before the sent one (512).
			central.registraLogEnvio(central.registraLogRecebido(n(10), n(1), n(2048), null), n(512));
			assertEquals("R:2048 E:512", AcessoBanco.valor("SELECT LISTAGG(TIPO || ':' || QTDBYTES, ' ') WITHIN GROUP (ORDER BY NULOG) FROM TAPLOG"));

			// A service added to the movement afterwards: one item per object, with the team member and equipment.
			Element servico = xml("apontamento-campo-servico.xml");
			// Setting nuAponta attaches the service to the movement already received instead of
			// creating one.
			servico.setAttribute("nuAponta", nuAponta.toString());
			central.adicionaServicoApontamento(servico, auth);
			// The service becomes item 3, after the two items the receipt wrote, with quantity 10,
			// one TAPEAP row and equipment S14-01.
			assertEquals(0, n(10).compareTo(valor("SELECT QTDSERV FROM TAPIAP WHERE NUAPONTA = " + nuAponta + " AND NUMITEM = 3")));
			assertEquals(0, n(1).compareTo(valor("SELECT COUNT(*) FROM TAPEAP WHERE NUAPONTA = " + nuAponta + " AND NUMITEM = 3")));
			assertEquals("S14-01", AcessoBanco.valor("SELECT CODBEM FROM TAPQAP WHERE NUAPONTA = " + nuAponta + " AND NUMITEM = 3"));
			// Object F-02 now shows QTDNEG 10 for product 900 in TAPPRV.
			assertEquals(0, n(10).compareTo(valor("SELECT QTDNEG FROM TAPPRV WHERE IDOBJETO = 'F-02' AND CODPROD = 900")));

			// A bulletin of project 1001: the 20 m item linked to a new RM item, the sample item by formula.
			Start.crud("save", "MovimentoRM", Map.of("CODPROJ", "1001", "NUMCONTRATO", "77", "DHMOV", "31/03/2026"), new PrintStream(new java.io.ByteArrayOutputStream()));
			// The output of crud is discarded. The new bulletin number is taken as MAX(NURM),
			// which holds only while nothing else inserts bulletins.
			BigDecimal nuRm = valor("SELECT MAX(NURM) FROM TAPMRM");
			// The RM item: service 900 in unit M, quantity 20 at 150 each.
			Map<String, Object> campos = new HashMap<String, Object>();
			campos.put("NURM", nuRm);
			campos.put("CODSERV", n(900));
			campos.put("CODVOL", "M");
			campos.put("QTDSERV", n(20));
			campos.put("VLRUNI", n(150));
			// Links movement item 1 (the 20 m item) to that RM item.
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("NUAPONTA", nuAponta);
			item.put("NUMITEM", n(1));
			List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
			itens.add(item);
			central.incluirAlterarServicosRM(campos, itens);
			// Once one of its items is linked, the movement counts as already billed.
			assertTrue(central.isApontamentoJaFaturado(nuAponta));
			Collection<EntityPrimaryKey> coleta = new ArrayList<EntityPrimaryKey>();
			// The key is movement number plus item number 2, the sample collection item.
			coleta.add(new EntityPrimaryKey(new Object[] { nuAponta, n(2) }));
			// The formula script is loaded only now, after the manual link, and just before
			// aplicarFormula uses it.
			Start.sql("examples/apontamento-formula.sql");
			central.aplicarFormula(coleta, nuRm);
			// The collection formula bills one sample and its 1.5 m depth as drilling, added to the 20 m already there.
			assertEquals(0, n(40).compareTo(valor("SELECT VLRUNI FROM TAPIRM WHERE NURM = " + nuRm + " AND CODSERV = 901")));
			// Traced: service 901 gets 1 sample at 40, and service 900 gets 20 + 1.5 = 21.5.
			assertEquals(0, n(1).compareTo(valor("SELECT QTDSERV FROM TAPIRM WHERE NURM = " + nuRm + " AND CODSERV = 901")));
			assertEquals(0, new BigDecimal("21.5").compareTo(valor("SELECT QTDSERV FROM TAPIRM WHERE NURM = " + nuRm + " AND CODSERV = 900")));
			// The bulletin now holds two services, 900 and 901.
			assertEquals(2, central.getServicos(n(77), nuRm).size());
			// The drilling RM item now comes from the 20 m item and, through the formula, the sample item.
			assertEquals(2, central.getApontamentosRelacionados(nuRm, n(1)).size());

			// Linked to a billing summary: 2 % retention of project 1001 goes to QTDDESC (21.5 m x 0.02).
			Start.crud("save", "ResumoFaturamento", Map.of("NUMCONTRATO", "77", "DHMOV", "31/03/2026"), new PrintStream(new java.io.ByteArrayOutputStream()));
			// Read back as MAX(NUFAT), like the bulletin number above.
			BigDecimal nuFat = valor("SELECT MAX(NUFAT) FROM TAPFAT");
			Element producoes = xml("apontamento-producoes.xml");
			// NUFAT on the root and NURM on the first child tie the productions to this summary
			// and this bulletin.
			producoes.setAttribute("NUFAT", nuFat.toString());
			((Element) producoes.getChildren().get(0)).setAttribute("NURM", nuRm.toString());
			// Before linking, the productions of contract 77 report vinculada as false.
			assertEquals("false", central.getProducoes(n(77), null).getAttributeValue("vinculada"));
			central.vincularProducoes(producoes);
			// The total is formatted with a dot for thousands and a comma for decimals.
			assertEquals("3.199,70", central.getProducoes(null, nuFat).getAttributeValue("total"));
			// Worked: 21.5 × 0.02 = 0.43.
			assertEquals(0, new BigDecimal("0.43").compareTo(valor("SELECT QTDDESC FROM TAPIFT WHERE NUFAT = " + nuFat + " AND CODSERV = 900")));
			// A service outside the summary gets one summary item of this billing; the active 2 % retention adds its link.
			Start.crud("save", "ItemMovimentoRM", Map.of("NURM", nuRm.toString(), "CODSERV", "50", "QTDSERV", "3", "VLRUNI", "10"), new PrintStream(new java.io.ByteArrayOutputStream()));
			// The recalculation adds service 50 to the summary before adjustments. Then the 2%
			// retention gives QTDRET 3 × 0.02 = 0.06.
			central.recalcularResumoFaturamento(nuFat);
			central.adicionarRetencoes(nuFat);
			assertEquals(0, n(1).compareTo(valor("SELECT COUNT(*) FROM TAPFRM WHERE NUFAT = " + nuFat + " AND TIPO = 'R'")));
			assertEquals(0, n(1).compareTo(valor("SELECT COUNT(*) FROM TAPIFT WHERE NUFAT = " + nuFat + " AND CODSERV = 50 AND QTDRET = 0.06")));
			// This counts TAPIFT rows across the whole table, not just this summary.
			assertEquals(0, n(3).compareTo(valor("SELECT COUNT(*) FROM TAPIFT")));
			assertEquals(2, central.getServicos(n(77), null).size());
			((Element) producoes.getChildren().get(0)).setAttribute("TIPO", "F");
			central.desvincularProducoes(producoes);
			// Unlinking brings QTDCOMDESC of service 900 back to zero.
			assertEquals(0, BigDecimal.ZERO.compareTo(valor("SELECT QTDCOMDESC FROM TAPIFT WHERE NUFAT = " + nuFat + " AND CODSERV = 900")));

			// Removing the link deletes the TAPARM row of item 1. QTDNEG of object F-01 stays at
			// 20.
			central.removerServicosRM(nuRm, n(1), itens);
			assertEquals(0, valor("SELECT COUNT(*) FROM TAPARM WHERE NUAPONTA = " + nuAponta + " AND NUMITEM = 1").intValue());
			assertEquals(0, n(20).compareTo(valor("SELECT QTDNEG FROM TAPPRV WHERE IDOBJETO = 'F-01' AND CODPROD = 900")));
		} finally {
			// Runs even when an assertion fails, so the next code on this thread does not inherit
			// the user.
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}
}
