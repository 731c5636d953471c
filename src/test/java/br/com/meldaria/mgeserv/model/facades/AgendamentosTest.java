package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgeserv.model.dwfdata.vo.AgendamentoVO;
import br.com.meldaria.mgeserv.model.utils.FiltroAgendamento;
import br.com.meldaria.mgeserv.model.utils.ListaAgendamento;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.platform.Start;

/**
 * The OS calendar of user 30 for 14-18/12/2026 through the OS facade. The visibility filter
 * (AgendamentoFinderListener) lets through the OS of 30 and of 31, whom 30 manages, and hides those
 * of the unrelated user 32; the pending ones before and after the week are counted, the leave of 31
 * is an unavailability and 30's work schedule comes along.
 */
class AgendamentosTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j70;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		System.setProperty("mgeserv.user", "30");
		Start.sql("examples/agendamentos.sql");
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	@Test
	void agendaDoUsuarioComFiltroDeVisibilidade() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		AuthenticationInfo.setCurrent(auth);
		try {
			OrdemServicoFacade facade = ((OrdemServicoFacadeHome) new InitialContext().lookup(OrdemServicoFacadeHome.JNDI_NAME)).create(auth);
			FiltroAgendamento filtro = new FiltroAgendamento();
			filtro.setInicio(Timestamp.valueOf("2026-12-14 00:00:00"));
			filtro.setFim(Timestamp.valueOf("2026-12-18 00:00:00"));
			filtro.setParticipacao(FiltroAgendamento.PARTICIPACAO_TODOS);

			ListaAgendamento lista = facade.getAgendamentos(filtro);

			TreeSet<BigDecimal> os = new TreeSet<BigDecimal>();
			for (Object vo : lista.getAgendamentosNoPeriodo()) {
				os.add(((AgendamentoVO) vo).getID_A());
			}
			assertEquals("[901, 902]", os.toString());
			assertEquals(1, lista.getAnterioresPendentes());
			assertEquals(1, lista.getFuturasPendentes());
			List<Object> indisponiveis = new ArrayList<Object>(lista.getIndisponibilidades());
			assertEquals(1, indisponiveis.size());
			Map<?, ?> cargaPorUsuario = lista.getCargaHorariaPorUsuario();
			assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) cargaPorUsuario.get(new BigDecimal(30))));

			// with the certification filter on, the result centre 3 that 30 is allowed also shows OS 903
			Start.sql("examples/agendamentos-certificacao.sql");
			TreeSet<BigDecimal> comRegra = new TreeSet<BigDecimal>();
			for (Object vo : facade.getAgendamentos(filtro).getAgendamentosNoPeriodo()) {
				comRegra.add(((AgendamentoVO) vo).getID_A());
			}
			assertEquals("[901, 902, 903]", comRegra.toString());
		} finally {
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}
}
