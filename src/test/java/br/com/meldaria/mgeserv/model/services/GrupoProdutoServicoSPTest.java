/*
 * Tests saving and validating sales-goal percentages of product groups against a hierarchy of one
 * synthetic parent (100) and two analytic children (110, 120) written to a temporary SQL file.
 * Goals of 60 and 40 are saved and read back through the generic load, and validation passes.
 * Lowering 120 to 30 makes validation fail with a message naming the parent. The helper percMeta
 * reads one group's stored goal for the assertions.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Saving goals writes PERCMETA of every group given; the check passes when the analytic
 * children of a parent sum to 100 and fails naming the parent when they sum to 90.
 */
class GrupoProdutoServicoSPTest {

	/**
	 * JUnit creates this directory once for the class, because the field is static, and removes it
	 * after the class; the seed script is written into it.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j62;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Path sql = dir.resolve("gru.sql");
		// Parent 100 is non-analytic with CODGRUPAI -1, and 110 and 120 are analytic children of
		// 100. Only these children take part in the 100% check below.
		Files.write(sql, ("INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, CODGRUPAI, ANALITICO) VALUES (100, 'Serviços', -1, 'N');\n"
				+ "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, CODGRUPAI, ANALITICO) VALUES (110, 'Consultoria', 100, 'S');\n"
				+ "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, CODGRUPAI, ANALITICO) VALUES (120, 'Treinamento', 100, 'S');\n")
				.getBytes(StandardCharsets.UTF_8));
		Start.sql(sql.toString());
	}

	/** PERCMETA of the group, read back with the start's load. */
	private static BigDecimal percMeta(String codGrupo) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", "GrupoProduto", Map.of("CODGRUPOPROD", codGrupo), new PrintStream(out, true, "UTF-8")));
		Element entities = new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement();
		return new BigDecimal(((Element) entities.getChildren("entity").get(0)).getChildText("PERCMETA"));
	}

	@Test
	void salvaEValidaMetas() throws Exception {
		ServiceContext salva = call("GrupoProdutoServicoSP.salvaMetasGrupo",
				"<metasGrupo><param codGrupoProduto='110' percMeta='60'/><param codGrupoProduto='120' percMeta='40'/></metasGrupo>");
		assertNull(salva.getAttribute(Start.ERROR_ATTRIBUTE));
		// compareTo is used instead of equals so a stored value with another scale, such as 60.00,
		// still matches 60.
		assertEquals(0, percMeta("110").compareTo(new BigDecimal("60")));
		assertEquals(0, percMeta("120").compareTo(new BigDecimal("40")));

		// The validation takes no parameters and checks the stored goals: 60 + 40 = 100, so no
		// error is set.
		assertNull(call("GrupoProdutoServicoSP.validaMetasGrupo", "").getAttribute(Start.ERROR_ATTRIBUTE));

		// Only group 120 is sent, so 110 keeps 60 and the children now sum to 60 + 30 = 90.
		assertNull(call("GrupoProdutoServicoSP.salvaMetasGrupo",
				"<metasGrupo><param codGrupoProduto='120' percMeta='30'/></metasGrupo>").getAttribute(Start.ERROR_ATTRIBUTE));
		ServiceContext valida = call("GrupoProdutoServicoSP.validaMetasGrupo", "");
		Throwable erro = (Throwable) valida.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(erro);
		// buildResponse renders the error as the response text that the client would receive.
		String resposta = valida.buildResponse(erro);
		// The parent is named as code, dash, description, with a space before the closing quote
		// that the assertion keeps.
		assertTrue(resposta.contains("O Grupo \"100 - Serviços \" deve totalizar os percentuais em 100%"), resposta);
	}
}
