/*
 * Checks that the pre-sale negotiation types come back ordered by description, using rows the test
 * writes to a temporary SQL script. The codes are inserted as 1, 2 and 3, so the expected order 2,
 * 3, 1 shows that the sort uses the description and not the key.
 */
package br.com.meldaria.mgeserv.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The negotiation types come back sorted by description.
 */
class TipoNegociacaoPreVendaSPTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j58;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Path sql = dir.resolve("tpn.sql");
		Files.write(sql, ("INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (1, 'Venda consultiva');\n"
				+ "INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (2, 'Atualização de versão');\n"
				+ "INSERT INTO TCSTPN (CODTPN, DESCRICAO) VALUES (3, 'Migração de dados');\n").getBytes(StandardCharsets.UTF_8));
		// Start.sql takes the script's path as text and runs it into the database set above.
		Start.sql(sql.toString());
	}

	@Test
	void tiposVemOrdenadosPorDescricao() throws Exception {
		ServiceContext ctx = Start.callService("TipoNegociacaoPreVendaSP.getTiposNegociacaoPreVenda",
				new ByteArrayInputStream("<serviceRequest><requestBody/></serviceRequest>".getBytes(StandardCharsets.UTF_8)));

		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		Element lista = ctx.getBodyElement().getChild("listaTiposNegociacao");
		List<String> descricoes = new ArrayList<String>();
		List<String> codigos = new ArrayList<String>();
		for (Object o : lista.getChildren("tipoNegociacao")) {
			descricoes.add(((Element) o).getAttributeValue("descricao"));
			codigos.add(((Element) o).getAttributeValue("codigo"));
		}
		// The descriptions sort by their first letters: A, M, V.
		assertEquals(List.of("Atualização de versão", "Migração de dados", "Venda consultiva"), descricoes);
		assertEquals(List.of("2", "3", "1"), codigos);
	}
}
