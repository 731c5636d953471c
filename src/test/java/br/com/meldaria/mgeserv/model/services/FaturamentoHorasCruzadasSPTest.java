package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The hours of the OS items are billed per partner responsible for the OS's cost centre,
 * split into normal and overtime (outside the working schedule) at the negotiation's hour price.
 */
class FaturamentoHorasCruzadasSPTest {

	private static final String URL = "jdbc:h2:mem:j51;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	private static ServiceContext faturar() throws Exception {
		return Start.callService("FaturamentoHorasCruzadasSP.faturarItensOS", Files.newInputStream(Paths.get("examples/contratos/horas-cruzadas.xml")));
	}

	@Test
	void faturaHorasNormaisEExtras() throws Exception {
		ServiceContext semNatureza = faturar();
		Throwable e = (Throwable) semNatureza.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(e);
		assertTrue(semNatureza.buildResponse(e).contains("mge.os.natureza.horas.cruzadas"));
		assertEquals(List.of("0"), linhas(URL, "SELECT COUNT(*) FROM TSICFG"));

		Start.sql("examples/contratos/natureza-horas-cruzadas.sql");
		ServiceContext ctx = faturar();
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals(2, ctx.getBodyElement().getChild("notas").getChildren("nota").size());
		// partner 200: 2 h overtime at 80 x 1.5 and 4 h normal at 80; partner 100: 1 h overtime at 120 x 2 and 2 h at 120
		assertEquals(List.of("100=480.00", "200=560.00"), linhas(URL, "SELECT CODPARC || '=' || VLRNOTA FROM TGFCAB WHERE CODNAT = 9 AND CODTIPOPER = 3200 ORDER BY 1"));
		assertEquals(List.of("2.00x120.0", "4.00x80"), linhas(URL, "SELECT I.QTDNEG || 'x' || I.VLRUNIT FROM TGFITE I, TGFCAB C WHERE C.NUNOTA = I.NUNOTA AND C.CODPARC = 200 AND C.CODNAT = 9 AND C.CODTIPOPER = 3200 ORDER BY I.SEQUENCIA"));
		assertEquals(List.of("5"), linhas(URL, "SELECT COUNT(*) FROM TCSFHC"));
	}
}
