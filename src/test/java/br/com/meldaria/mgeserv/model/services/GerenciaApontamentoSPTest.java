/*
 * Tests the timesheet management service against an in-memory database seeded by two example
 * scripts and one timesheet saved before the test. The test lists the executor's timesheets,
 * summary and expenses with one criteria file, then releases a modified set of items. It checks
 * the resulting time-clock row and financial authorisation, and that the released OS can no longer
 * be deleted. The test user property is set before the seeding and cleared once all tests end.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The timesheets of an executor are listed with their totals, summarised per executor, their
 * expenses listed, and released: a released shift gets its time-clock entry unless its reason is
 * in os.lista.motivos.nao.ponto.
 */
class GerenciaApontamentoSPTest {

	@BeforeAll
	static void database() throws Exception {
		// Each test class uses its own named H2 database. DB_CLOSE_DELAY=-1 keeps the in-memory
		// data alive between connections for the whole JVM, so the seeding below is seen by every
		// later call.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j02;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// The services run as user 10. The property is global to the JVM, so it is removed in
		// usuario() to keep it out of other test classes.
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/apontamento-campo.sql");
		Start.sql("examples/apontamento-despesas.sql");
		// The timesheet is saved through the service rather than by SQL, so the listing and
		// release steps below see it. If the save fails, the assertion message is the full service
		// response.
		ServiceContext salvo = ApontamentoSPTest.call("ApontamentoSP.salvarApontamento", ApontamentoSPTest.arquivo("apontamento-os.xml"));
		assertNull(salvo.getAttribute(Start.ERROR_ATTRIBUTE), ApontamentoSPTest.resposta(salvo));
	}

	@AfterAll
	static void usuario() {
		System.clearProperty("mgeserv.user");
	}

	@Test
	void listaELiberaApontamentos() throws Exception {
		String criterio = ApontamentoSPTest.arquivo("apontamento-gerencia.xml");
		String lista = ApontamentoSPTest.resposta(ApontamentoSPTest.call("GerenciaApontamentoSP.carregarApontamentos", criterio));
		// Both fragments must be present. The total covers every listed timesheet of the criteria,
		// and the vehicle is rendered as description plus plate in brackets.
		assertTrue(lista.contains("totalTempoTotal=\"08:30\"") && lista.contains("veiculo=\"Hilux 4x4 [Placa ABC1D23]\""), lista);
		String resumo = ApontamentoSPTest.resposta(ApontamentoSPTest.call("GerenciaApontamentoSP.carregarExecutantes", criterio));
		// The summary is matched as one contiguous attribute run, so attribute order matters. ANA
		// has 2 timesheets whose times add up to the same 08:30 as the listing total.
		assertTrue(resumo.contains("nomeExecutante=\"ANA\" totalHoras=\"08:30\" numeroContrato=\"77\" qtdApontamentos=\"2\""), resumo);
		String despesas = ApontamentoSPTest.resposta(ApontamentoSPTest.call("GerenciaApontamentoSP.carregarFinanceiros", criterio));
		// The expense total is compared as the service renders it (42.9, no trailing zero),
		// together with the cost centre description.
		assertTrue(despesas.contains("total=\"42.9\"") && despesas.contains("descrCenCus=\"Operações de campo\""), despesas);

		// The request is derived from apontamento-liberacoes.xml. replaceAll drops every
		// self-closing apontamento element of OS 2, and the first replace inserts a release of
		// item 2 of OS 1 right after item 1, so both items of OS 1 are released together.
		ServiceContext liberado = ApontamentoSPTest.call("GerenciaApontamentoSP.alterarLiberacoes",
				ApontamentoSPTest.arquivo("apontamento-liberacoes.xml").replaceAll("<apontamento numOs=\"2\"[^>]*/>", "")
						.replace("numOs=\"1\" numItem=\"1\" status=\"S\"/>", "numOs=\"1\" numItem=\"1\" status=\"S\"/><apontamento numOs=\"1\" numItem=\"2\" status=\"S\"/>")
						.replace("nuFin=\"3\"", "nuFin=\"3\""));
		assertNull(liberado.getAttribute(Start.ERROR_ATTRIBUTE), ApontamentoSPTest.resposta(liberado));
		List<Map<String, Object>> ponto = ApontamentoSPTest.consulta("SELECT TURNO, ENTRADA, SAIDA FROM TFPPON");
		// Two items are released but exactly one time-clock row must exist. Only one of the two
		// released shifts produces an entry.
		assertEquals(1, ponto.size());
		// ENTRADA and SAIDA are read through inteiro so the comparison does not depend on the
		// numeric type the driver returns.
		assertEquals(800, ApontamentoSPTest.inteiro(ponto.get(0).get("ENTRADA")));
		assertEquals(1200, ApontamentoSPTest.inteiro(ponto.get(0).get("SAIDA")));
		// The financial record 3 named in the release request must now be authorised.
		assertEquals("S", ApontamentoSPTest.consulta("SELECT AUTORIZADO FROM TGFFIN WHERE NUFIN = 3").get(0).get("AUTORIZADO"));
		String excluir = ApontamentoSPTest.resposta(ApontamentoSPTest.call("ApontamentoSP.excluirApontamento",
				"<serviceRequest><requestBody><param NUMOS=\"1\"/></requestBody></serviceRequest>"));
		// Deleting OS 1 after its release is refused, and the refusal text comes back in the
		// response body rather than as a thrown exception.
		assertTrue(excluir.contains("Ordem de Serviço já liberada! Não pode ser excluida."), excluir);
	}
}
