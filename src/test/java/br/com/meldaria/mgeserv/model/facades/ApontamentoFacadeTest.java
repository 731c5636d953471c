/*
 * One ordered test walks the timesheet facade end to end on a database loaded once from the two
 * apontamento scripts, running as user 10. It sets the expense configuration, fills the expense
 * datasource, saves and then edits one OS, runs the summary queries, releases shifts and finally
 * sees the delete refused. The facade comes from its JNDI home and is created with the current
 * AuthenticationInfo. That info and the JapeSession are cleared in finally so that other tests
 * start without them.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.Apontamento;
import br.com.meldaria.mgeserv.model.vo.ApontamentoExecutanteVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.platform.Start;

/**
 * Through the container: the timesheet facade saves an OS timesheet with the expenses typed
 * in its expense datasource, reads it back, keeps the expense configuration, answers the queries by
 * executor and project and releases shifts and expenses.
 */
class ApontamentoFacadeTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j03;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/apontamento-campo.sql");
		Start.sql("examples/apontamento-despesas.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	private static Timestamp data(int dia) {
		// Day 2, for example, becomes "-02", which gives midnight of that day in the fixed month.
		return Timestamp.valueOf("2026-03-" + (dia < 10 ? "0" : "") + dia + " 00:00:00");
	}

	private static BigDecimal n(long v) {
		return BigDecimal.valueOf(v);
	}

	/**
	 * Every shift shares planned day 2, project 1001 and the solution text. Only its times and
	 * occurrence differ, and times are given as numbers such as 800 and 1200.
	 */
	private static Map<String, Object> turno(long hrInicial, long hrFinal, long codOcor) {
		Map<String, Object> turno = new HashMap<String, Object>();
		turno.put("HRINICIAL", n(hrInicial));
		turno.put("HRFINAL", n(hrFinal));
		turno.put("CODOCOROS", n(codOcor));
		turno.put("DHPREVISTA", data(2));
		turno.put("CODPROJ", n(1001));
		turno.put("SOLUCAO", "Sondagem");
		return turno;
	}

	@Test
	@SuppressWarnings("unchecked")
	void apontamentoPelaFachada() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		AuthenticationInfo.setCurrent(auth);
		try {
			ApontamentoFacade facade = ((ApontamentoFacadeHome) new InitialContext().lookup(ApontamentoFacadeHome.JNDI_NAME)).create(auth);

			// Expense configuration: read from the parameter, confirmed with the OS product/service/reason.
			assertEquals(2, ((Collection<?>) facade.initializeConfigApontamentos().get("dsvConfigApontamento")).size());
			Map<String, Object> config = new HashMap<String, Object>();
			config.put("codProd_apto", n(900));
			config.put("codServico_apto", n(901));
			config.put("codMotivo", n(2));
			facade.confirmConfigApontamentos(config);
			assertEquals(n(2), AcessoBanco.valor("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'SERVCODMOTAPT'"));
			// Confirming the configuration writes the reason and the configuration text into
			// TSIPAR, where they are read back here.
			assertEquals("1100:5:30101,1100:5:30102", AcessoBanco.valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'SERVCONFGAPONTA'"));

			// A new timesheet: the meal expense typed in the expense datasource becomes a provision.
			facade.populateDSVApontamento();
			List<DynamicVO> despesas = (List<DynamicVO>) DWFVirtualDatasource.getSingleton()
					.getRows(DWFVirtualDatasource.getSingleton().open("dsvApontamentoDespesas", auth.getAuthenticationID()));
			assertEquals(2, despesas.size());
			// Only the first row gets a value. After the save, the OS's TGFFIN row must hold
			// 35.00.
			despesas.get(0).setProperty("VLRDESDOB", new BigDecimal("35.00"));
			Map<String, Object> dados = new HashMap<String, Object>();
			dados.put("NUMCONTRATO", n(77));
			dados.put("CODPARC", n(600));
			dados.put("DHCHAMADA", data(2));
			dados.put("CIDADE", "Ouro Preto");
			dados.put("DESCRICAO", "Apontamento");
			dados.put("turno1", turno(800, 1200, 2));
			dados.put("turno2", turno(1300, 1500, 1));
			dados.put("veiculo", new HashMap<String, Object>());
			facade.incluirAlterarApontamento(dados);
			// The facade writes the new OS number back into the map it received.
			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			assertEquals(new BigDecimal("35.00"), AcessoBanco.valor("SELECT VLRDESDOB FROM TGFFIN WHERE NUMOS = ?", numOs));

			Apontamento lido = facade.getApontamento(numOs, BigDecimal.ZERO);
			assertEquals(n(800), lido.getManhaHoraInicial());
			assertEquals(n(1500), lido.getTardeHoraFinal());
			assertEquals("Mineradora Serra Azul", lido.getNomParc());

			// Editing the afternoon shift changes that shift's item; the OS keeps one item per shift.
			Map<String, Object> edicao = new HashMap<String, Object>(dados);
			edicao.put("turno1", turno(800, 1200, 2));
			edicao.put("turno2", turno(1300, 1700, 1));
			edicao.put("veiculo", new HashMap<String, Object>());
			facade.incluirAlterarApontamento(edicao);
			assertEquals(n(1700), facade.getApontamento(numOs, BigDecimal.ZERO).getTardeHoraFinal());
			// compareTo ignores BigDecimal scale, so the count matches 2 whatever scale the driver
			// returns.
			assertEquals(0, n(2).compareTo((BigDecimal) AcessoBanco.valor("SELECT COUNT(*) FROM TCSITE WHERE NUMOS = ?", numOs)));

			// Queries by executor and by project.
			assertEquals(2, facade.getApontamentosPorExecutante(n(10), n(77), data(1), data(31), "T").size());
			List<ApontamentoExecutanteVO> resumo = new ArrayList<ApontamentoExecutanteVO>(facade.getResumoExecutantesPorProjeto(n(1001), data(1), data(31), null));
			assertEquals(1, resumo.size());
			// 1200 - 800 plus 1700 - 1300 gives 400 + 400 = 800 for the single executor.
			assertEquals(0, n(800).compareTo(resumo.get(0).getTotalHoras()));
			assertEquals(1, facade.getFinanceiroPorProjeto(n(1001), data(1), data(31), "T", null).size());

			// Releasing the morning shift writes its time-clock entry; the rainy afternoon (reason 1) writes none.
			Map<Object, Object> turnos = new HashMap<Object, Object>();
			// Each key is the (NUMOS, shift) primary key and "S" releases that shift. The second
			// map passed below is empty, so no expense changes are made.
			turnos.put(new EntityPrimaryKey(new Object[] { numOs, n(1) }), "S");
			turnos.put(new EntityPrimaryKey(new Object[] { numOs, n(2) }), "S");
			facade.alterarLiberacoes(turnos, new HashMap<Object, Object>());
			List<Map<String, Object>> ponto = AcessoBanco.consulta("SELECT TURNO, ENTRADA, SAIDA FROM TFPPON");
			assertEquals(1, ponto.size());
			assertEquals(0, n(1200).compareTo((BigDecimal) ponto.get(0).get("SAIDA")));
			// The one time-clock row is shift 1, ending at 1200.
			assertEquals(0, n(1).compareTo((BigDecimal) ponto.get(0).get("TURNO")));

			Map<String, Object> excluir = new HashMap<String, Object>();
			excluir.put("NUMOS", numOs);
			// Once a shift is released, deleting the timesheet is refused.
			Exception liberada = assertThrows(Exception.class, () -> facade.excluirApontamento(excluir));
			assertTrue(String.valueOf(liberada.getMessage()).contains("já liberada"), liberada.getMessage());
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}
}
