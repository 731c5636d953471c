/*
 * Tests the pre-sale management facade against an in-memory database that a script seeds. The
 * facade is looked up once and shared by all tests. Each call passes seller list [1] and, where a
 * period applies, 1 to 31 December 2026. The last argument is a user: 0 for unfiltered results, 20
 * for an active personalised filter. Results are read from maps and XML elements by key, then
 * compared with compareTo or as strings. One service call also goes through the platform's request
 * entry point.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.mgeserv.model.helpper.TempoMedio;
import br.com.meldaria.mgeserv.model.utils.FunilVenda;
import br.com.meldaria.mgeserv.model.utils.ResumoExecucao;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The sales funnel, the negotiations in progress and the execution summary of seller 1
 * over the pre-sale methodology, narrowed by the user's personalised filter when there is one.
 */
class GerenciaPreVendaTest {

	/**
	 * Set once in database and shared by every test. Its calls only read data.
	 */
	private static GerenciaPreVenda gerencia;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j54;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/gerencia-prevenda.sql");
		gerencia = ((GerenciaPreVendaHome) new InitialContext().lookup(GerenciaPreVendaHome.JNDI_NAME)).create();
	}

	/**
	 * Every funnel and summary call covers this December period.
	 */
	private static final Timestamp INICIO = Timestamp.valueOf("2026-12-01 00:00:00");
	private static final Timestamp FIM = Timestamp.valueOf("2026-12-31 00:00:00");

	/**
	 * Builds a map from alternating key/value pairs, so keys must be Strings. An odd-length array
	 * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private static Map<String, Object> parametros(Object... chaveValor) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < chaveValor.length; i += 2) {
			map.put((String) chaveValor[i], chaveValor[i + 1]);
		}
		return map;
	}

	@Test
	void funilDeVendas() throws Exception {
		// Phases come back under dadosFunil and the average times under tempoMedio.
		Map funil = gerencia.getFunilVendas(INICIO, FIM, List.of(BigDecimal.ONE), parametros("produto", ""), new ArrayList(), BigDecimal.ZERO);
		// Copying into a list allows indexed access to the first three phases.
		List<FunilVenda> fases = new ArrayList<FunilVenda>((java.util.Collection<FunilVenda>) funil.get("dadosFunil"));
		// Phase counts are 2, 1 and 1. The first phase projects a close of 50.
		assertEquals(List.of(2, 1, 1), List.of(fases.get(0).getValor(), fases.get(1).getValor(), fases.get(2).getValor()));
		assertEquals(0, new BigDecimal("50").compareTo(fases.get(0).getProjecaoFechamento()));
		TempoMedio tempo = (TempoMedio) funil.get("tempoMedio");
		// The averages are 7 to close and 2 for lost negotiations.
		assertEquals(0, new BigDecimal("7").compareTo(tempo.getTotalFechamento()));
		assertEquals(0, new BigDecimal("2").compareTo(tempo.getTotalPerdidas()));

		// User 20's active filter keeps only partner 60, so OS 4001 is gone.
		Map filtrado = gerencia.getFunilVendas(INICIO, FIM, List.of(BigDecimal.ONE), parametros("produto", ""), new ArrayList(), new BigDecimal(20));
		// With user 20 the first phase drops from 2 to 1.
		assertEquals(1, ((FunilVenda) ((List) filtrado.get("dadosFunil")).get(0)).getValor().intValue());
		// User 20's filter becomes a where clause on the alias given for OrdemServico.
		assertEquals("TCSOSE.CODPARC = 60", gerencia.buscaCriteriosFiltro(new BigDecimal(20), parametros("OrdemServico", "TCSOSE"), new ArrayList()).getWhere());
		// User 21 gets null, so no filter applies.
		assertNull(gerencia.buscaCriteriosFiltro(new BigDecimal(21), parametros("OrdemServico", "TCSOSE"), new ArrayList()));
	}

	@Test
	void tempoMedioGeralGuardaAsCasasDecimais() throws Exception {
		// Same call as in funilDeVendas. Here the average must keep its fraction instead of being
		// rounded to a whole number.
		Map funil = gerencia.getFunilVendas(INICIO, FIM, List.of(BigDecimal.ONE), parametros("produto", ""), new ArrayList(), BigDecimal.ZERO);
		// 23 days over 4 OS-phase pairs
		assertEquals(0, new BigDecimal("5.75").compareTo(((TempoMedio) funil.get("tempoMedio")).getTotalGeral()));
	}

	@Test
	void negociacoesEResumo() throws Exception {
		// Passes the proposal phase as 50, with empty sub-OS status and product filters.
		Element andamento = gerencia.getNegociacoesEmAndamento(List.of(BigDecimal.ONE), parametros("Proposta", new BigDecimal(50)),
				parametros("statusSubOS", "", "produto", ""), new ArrayList(), BigDecimal.ZERO);
		// The in-progress totals are 2 negotiations worth 1500.00, formatted with a dot.
		assertEquals("2", andamento.getChild("totais").getAttributeValue("quantidade"));
		assertEquals("1500.00", andamento.getChild("totais").getAttributeValue("valor"));
		// The proposal is the second data element of the first sample.
		Element proposta = (Element) andamento.getChild("samplesData").getChild("sample").getChildren("data").get(1);
		// 1000 weighted by 60% and projected at 50%.
		assertEquals("300.00", proposta.getAttributeValue("vlr_projEtapa"));

		// The summary uses model 50 over the same period.
		Map resumo = gerencia.getResumoExecucaoPreVenda(parametros("codModelo", new BigDecimal(50), "produto", "", "dtInicial", INICIO, "dtFinal", FIM),
				List.of(BigDecimal.ONE), new ArrayList(), BigDecimal.ZERO);
		// The summary is keyed first by 901, then by the month string "12/2026".
		ResumoExecucao prospeccao = (ResumoExecucao) ((Map) resumo.get(new BigDecimal(901))).get("12/2026");
		assertEquals(0, new BigDecimal("3").compareTo(prospeccao.getQtdReal()));
		assertEquals(0, new BigDecimal("350").compareTo(prospeccao.getVlrReal()));
		// The actual figures are 3 and 350, and the quantity reaches 75 percent of its goal.
		assertEquals(0, new BigDecimal("75").compareTo(prospeccao.getPerQtdMeta()));

		// Calls the status service through the platform with an empty body. It lists two statuses.
		ServiceContext status = Start.callService("GerenciaPreVenda.getStatusPreVenda",
				new ByteArrayInputStream("<serviceRequest><requestBody/></serviceRequest>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, status.getBodyElement().getChild("entidades").getChildren("status").size());
	}
}
