/*
 * Checks the prospect service on one in-memory database seeded by prospect.sql: building partner
 * address codes from prospect 5's address texts, the state of a city, and converting prospects 5
 * and 6 into partners. Calls go through ChamadasTeste.call. The conversion's effects are read
 * straight from the tables with consulta, which answers rows as column maps. The conversion test
 * expects the new partner to get code 51.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The prospect's address texts are matched to address codes, and converting it creates the
 * partner with its contacts and profiles and links the prospect to it.
 */
class ProspectSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j59;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/prospect.sql");
	}

	@Test
	void enderecoDoProspect() throws Exception {
		// The codes found here (88, 12, 3170206) are the same ones the conversion test passes as
		// endereco, bairro and cidade.
		Element parceiro = call("ProspectSP.buildEnderecoParceiroFromEnderecoProspect", "<codigoProspect>5</codigoProspect>").getBodyElement().getChild("parceiro");
		assertEquals("88", parceiro.getAttributeValue("CODEND"));
		assertEquals("12", parceiro.getAttributeValue("CODBAI"));
		assertEquals("3170206", parceiro.getAttributeValue("CODCID"));
		assertEquals("MG", call("ProspectSP.getUFCidade", "<codigoCidade>3170206</codigoCidade>").getBodyElement().getChildText("UF"));
	}

	@Test
	void convertePropectEmParceiro() throws Exception {
		ServiceContext ctx = call("ProspectSP.convertProspectIntoParceiro", "<parceiro codigoProspect='5' endereco='88' bairro='12' cidade='3170206'/>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		assertEquals("51", ctx.getBodyElement().getChild("resultado").getAttributeValue("codParc"));

		// The partner's name and its CLASSIFICMS 'R' come from prospect 5, along with the city
		// given in the request.
		Map<String, Object> parceiro = consulta("SELECT NOMEPARC, CODCID, CLASSIFICMS FROM TGFPAR WHERE CODPARC = 51").get(0);
		assertEquals("Gama Tecnologia", parceiro.get("NOMEPARC"));
		assertEquals("R", parceiro.get("CLASSIFICMS"));
		// Ordered by CODCONTATO, so the first contact is the one with extension 21 and the second
		// has none.
		List<Map<String, Object>> contatos = consulta("SELECT NOMECONTATO, RAMAL FROM TGFCTT WHERE CODPARC = 51 ORDER BY CODCONTATO");
		assertEquals(2, contatos.size());
		assertEquals(21, ((BigDecimal) contatos.get(0).get("RAMAL")).intValue());
		assertNull(contatos.get(1).get("RAMAL"));
		// The profile row with type 7 is linked to the new partner.
		assertEquals(1, consulta("SELECT 1 FROM TGFPPA WHERE CODPARC = 51 AND CODTIPPARC = 7").size());
		// Prospect 5 now points to partner 51.
		assertEquals(51, ((BigDecimal) consulta("SELECT CODPARC FROM TCSPAP WHERE CODPAP = 5").get(0).get("CODPARC")).intValue());

		// Prospect 6 is refused; buildResponse renders the thrown error so its message can be
		// checked.
		ServiceContext invalido = call("ProspectSP.convertProspectIntoParceiro", "<parceiro codigoProspect='6' endereco='88' bairro='12' cidade='3170206'/>");
		Throwable erro = (Throwable) invalido.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		assertTrue(invalido.buildResponse(erro).contains("Tipo de pessoa inválida: deve ser Física ou Jurídica!"));
	}
}
