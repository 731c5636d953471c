/*
 * Calls the ProdutividadeExecutanteSP copy service and the IndiceEfetividade CRUD through Start,
 * on an H2 database built from the registers and commission examples. copiar wraps its attributes
 * in a produtividadeExecutante element inside a service request. A service failure is returned as
 * a context attribute instead of being thrown. After each step the test reads TCSIE to check the
 * month copy, that reference dates are moved to day 1, and how the user is filled in on a partner
 * user's screen.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Copying November to 15/12 creates only the December index of seller 32 (seller 30
 * already has one); a row saved on the 15th is kept on day 1, on a partner user's screen with the
 * user of the seller's partner; the form shows the user's group.
 */
class ProdutividadeExecutanteSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j85;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/comissao-os.sql");
	}

	/**
	 * The attribute text is inserted into the request XML exactly as given.
	 */
	private static ServiceContext copiar(String atributos) throws Exception {
		return Start.callService("ProdutividadeExecutanteSP.copiarData", new ByteArrayInputStream(
				("<serviceRequest><requestBody><produtividadeExecutante " + atributos + "/></requestBody></serviceRequest>")
						.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void copiaMesEFormulario() throws Exception {
		ServiceContext ctx = copiar("refOrigem='01/11/2026' refDestino='15/12/2026'");
		// No error attribute on the context means the copy succeeded.
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		assertTrue(ctx.buildResponse(null).contains("qtdeNovosRegistros=\"1\""));
		// The 15/12 destination is stored as 2026-12-01. Seller 30 keeps its existing index of 95,
		// and seller 32 gets a copied index of 80.
		List<Map<String, Object>> dezembro = consulta("SELECT CODVEND, INDICE1 FROM TCSIE WHERE REFERENCIA = DATE '2026-12-01' ORDER BY CODVEND");
		assertEquals(2, dezembro.size());
		assertEquals(95, ((Number) dezembro.get(0).get("INDICE1")).intValue());
		assertEquals(32, ((Number) dezembro.get(1).get("CODVEND")).intValue());
		assertEquals(80, ((Number) dezembro.get(1).get("INDICE1")).intValue());
		// A second copy to 01/12 creates nothing, because both sellers already have a December row
		// whatever day was given.
		assertTrue(copiar("refOrigem='01/11/2026' refDestino='01/12/2026'").buildResponse(null).contains("qtdeNovosRegistros=\"0\""));

		// Leaving out refOrigem produces an error that the response reports as an invalid field.
		ServiceContext semOrigem = copiar("refDestino='15/12/2026'");
		Throwable erro = (Throwable) semOrigem.getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(semOrigem.buildResponse(erro).contains("Campo refOrigem inválido!"));

		PrintStream nada = new PrintStream(new ByteArrayOutputStream(), true, "UTF-8");
		// The CRUD call returns 0 when the save succeeds, and the 15/01/2027 date is stored as
		// 2027-01-01.
		assertEquals(0, Start.crud("save", "IndiceEfetividade",
				Map.of("REFERENCIA", "15/01/2027", "CODVEND", "31", "CODUSU", "41", "INDICE1", "70", "INDICE2", "1", "INDICE3", "1"), nada));
		assertEquals(1, consulta("SELECT 1 FROM TCSIE WHERE CODVEND = 31 AND REFERENCIA = DATE '2027-01-01'").size());

		// a partner user's screen: the user comes from the seller's partner (none for seller 32)
		System.setProperty(Start.SESSION_PROPERTY_PREFIX + "usuario.parceiro", "true");
		try {
			Start.crud("save", "IndiceEfetividade", Map.of("REFERENCIA", "20/02/2027", "CODVEND", "30", "INDICE1", "90"), nada);
			Start.crud("save", "IndiceEfetividade", Map.of("REFERENCIA", "20/02/2027", "CODVEND", "32", "INDICE1", "90"), nada);
		} finally {
			System.clearProperty(Start.SESSION_PROPERTY_PREFIX + "usuario.parceiro");
		}
		List<Map<String, Object>> fevereiro = consulta("SELECT CODVEND, CODUSU FROM TCSIE WHERE REFERENCIA = DATE '2027-02-01' ORDER BY CODVEND");
		// Seller 30 gets user 40 from its partner, while seller 32, which has no partner user,
		// gets 0.
		assertEquals(40, ((Number) fevereiro.get(0).get("CODUSU")).intValue());
		assertEquals(0, ((Number) fevereiro.get(1).get("CODUSU")).intValue());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The load prints XML with one entity element per row. The first row for seller 31 is the
		// one saved above with user 41, and it shows that user's group code and name.
		assertEquals(0, Start.crud("load", "IndiceEfetividade", Map.of("CODVEND", "31"), new PrintStream(out, true, "UTF-8")));
		Element registro = (Element) new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity").get(0);
		assertEquals("5", registro.getChildText("Usuario.CODGRUPO"));
		assertEquals("TECNICOS", registro.getChildText("Usuario.GrupoUsuario.NOMEGRUPO"));
	}
}
