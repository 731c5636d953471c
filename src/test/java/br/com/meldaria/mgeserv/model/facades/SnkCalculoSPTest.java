/*
 * Posts the calculation service once per period to an H2 database that is loaded once for the
 * whole class from three example scripts. It then walks the XML result and compares the totals
 * with strings produced by the same formatter. A request missing its end date must come back with
 * the error attribute set.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * For November the report bills 275.00 + 90.00 (the rework and December items stay out),
 * takes the two expenses of contract 300 (not the provision) as 130.00 and the salary event of
 * 3000.00 and Carlos' paid commission of 40.00 (productivity 90), so the client net is
 * 365 - 15% - 40 - 130 = 140.25 and the employee net is 365 - 15% - 40 - 3000 = -2729.75; the
 * revenue passes 30% on. A period without its end date is refused.
 */
class SnkCalculoSPTest {

	@BeforeAll
	static void database() throws Exception {
		// One named in-memory database is shared by the whole class; the scripts run once, in this
		// order, before any test.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j86;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/comissao-os.sql");
		Start.sql("examples/snk-calculo.sql");
	}

	/**
	 * Wraps the period element in serviceRequest/requestBody/parametros. Failures are reported
	 * through ERROR_ATTRIBUTE on the returned context, not by throwing.
	 */
	private static ServiceContext calcula(String periodo) throws Exception {
		return Start.callService("SnkCalculoSP.aplicaCalculo", new ByteArrayInputStream(
				("<serviceRequest><requestBody><parametros>" + periodo + "</parametros></requestBody></serviceRequest>")
						.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void calculoDoPeriodo() throws Exception {
		ServiceContext ctx = calcula("<periodo datainicio='01/11/2026' datafim='30/11/2026'/>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		Element resultado = ctx.getBodyElement().getChild("resultado");
		// Expected values go through the same formatter as the report's text, so the grouping and
		// decimal separators of the default locale match on both sides.
		DecimalFormat df = new DecimalFormat("###,##0.00");

		Element faturamentos = resultado.getChild("consultaFaturamentos");
		assertEquals(2, faturamentos.getChildren("consultaFaturamento").size());
		// 275.00 + 90.00 = 365.00 hours billed across the two billing rows.
		assertEquals(df.format(365), faturamentos.getChild("totaisConsultaFaturamentos").getChildText("totHoras"));

		Element clientes = resultado.getChild("consultaClientes").getChild("totalGeral");
		// Taxes are 15% of 365, which is 54.75.
		assertEquals(df.format(54.75), clientes.getChildText("totImpostos"));
		assertEquals(df.format(130), clientes.getChildText("totDesdob"));
		// 365 - 54.75 - 40 - 130 = 140.25.
		assertEquals(df.format(140.25), clientes.getChildText("totalLiquido"));
		Element paga = resultado.getChild("consultaProdutividades").getChild("consultaProdutividade");
		assertEquals("90.00", paga.getChildText("IndiceProdutividade"));
		assertEquals(df.format(40), resultado.getChild("consultaProdutividadeFuncs").getChild("totaisConsultaProdutividadeFuncs").getChildText("totProdFunc"));

		Element receitas = resultado.getChild("consultaReceitas").getChild("totaisConsultaReceitas");
		// Revenue totals 1000: 30% of it, 300, is passed on, and the remaining 700 is the other
		// share.
		assertEquals(df.format(300), receitas.getChildText("totRepasse"));
		assertEquals(df.format(700), receitas.getChildText("totBP"));

		Element funcs = resultado.getChild("consultaFuncs").getChild("totalGeral");
		assertEquals(df.format(3000), funcs.getChildText("totEventoFunc"));
		// 365 - 54.75 - 40 - 3000 = -2729.75; the salary event drives the employee net below zero.
		assertEquals(df.format(-2729.75), funcs.getChildText("totalLiquidoFunc"));

		// With only a start date the service reports an error instead of calculating.
		assertNotNull(calcula("<periodo datainicio='01/11/2026'/>").getAttribute(Start.ERROR_ATTRIBUTE));
	}
}
