/*
 * Posts the seller-substitution service request, read from an example file, to an H2 database
 * loaded once from its script, then queries the service orders, items, partners and prospects to
 * see which moved to the substitute. It sends the same request a second time with the substitute
 * code changed to one without a user, and expects the error message.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The open pre-sale OS, the unfinished items and the listed partners and prospects of a
 * seller go to the substitute; a substitute without a user is refused.
 */
class SubstituicaoVendedoresSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j61;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// Runs once; the second call in the test sees the rows already changed by the first.
		Start.sql("examples/substituicao-vendedor.sql");
	}

	private static ServiceContext call(String service, String request) throws Exception {
		// Errors come back as ERROR_ATTRIBUTE on the context, not as exceptions.
		return Start.callService(service, new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
	}

	private static int inteiro(Map<String, Object> linha, String coluna) {
		// Numeric columns arrive as BigDecimal; a null column would fail here with a
		// NullPointerException.
		return ((BigDecimal) linha.get(coluna)).intValue();
	}

	@Test
	void substituiVendedor() throws Exception {
		// The request is kept as text so it can be resent below with only the substitute's code
		// changed.
		String pedido = new String(Files.readAllBytes(Paths.get("examples/substituicao-vendedor.xml")), StandardCharsets.UTF_8);
		assertNull(call("SubstituicaoVendedorSP.substituirVendedores", pedido).getAttribute(Start.ERROR_ATTRIBUTE));

		List<Map<String, Object>> os = consulta("SELECT NUMOS, CODVEND FROM TCSOSE ORDER BY NUMOS");
		// The first OS passes to seller 2, and the second keeps seller 1.
		assertEquals(2, inteiro(os.get(0), "CODVEND"));
		assertEquals(1, inteiro(os.get(1), "CODVEND"));
		List<Map<String, Object>> itens = consulta("SELECT NUMITEM, CODUSU, TERMEXEC FROM TCSITE WHERE NUMOS = 3000 ORDER BY NUMITEM");
		assertEquals(3, itens.size());
		// Item 1 already has its end set and stays as it was.
		assertNotNull(itens.get(0).get("TERMEXEC"));
		// The unfinished item 3 passes to user 11 and stays open.
		assertEquals(11, inteiro(itens.get(2), "CODUSU"));
		assertNull(itens.get(2).get("TERMEXEC"));
		List<Map<String, Object>> parceiros = consulta("SELECT CODPARC, CODVEND FROM TGFPAR WHERE CODPARC IN (40, 42) ORDER BY CODPARC");
		// Partner 40 moves to seller 2, and partner 42 keeps seller 1.
		assertEquals(2, inteiro(parceiros.get(0), "CODVEND"));
		assertEquals(1, inteiro(parceiros.get(1), "CODVEND"));
		// Prospect 1 also passes to seller 2.
		assertEquals(2, inteiro(consulta("SELECT CODVEND FROM TCSPAP WHERE CODPAP = 1").get(0), "CODVEND"));

		// The replacement must match the file's attribute text exactly; otherwise the request is
		// sent unchanged.
		ServiceContext semUsuario = call("SubstituicaoVendedorSP.substituirVendedores", pedido.replace("vendedorSub CODIGO=\"2\"", "vendedorSub CODIGO=\"3\""));
		Throwable erro = (Throwable) semUsuario.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		// The error text is only visible in the response that buildResponse makes from the error.
		assertTrue(semUsuario.buildResponse(erro).contains("Não foi possível encontrar o usuário do vendedor substituto 3"));
	}
}
