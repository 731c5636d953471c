/*
 * Seeds an H2 database from the three example scripts and points the import folder parameter at an
 * entrada folder under a JUnit temporary directory. It then copies four example XML files into
 * that folder and runs ImportadorOsJob once. The test reads back the orders and items in TCSOSE
 * and TCSITE, checks which subfolder each file was moved to, and checks the single e-mail queued
 * in TMDFMG.
 */
package br.com.meldaria.mgeserv.model.facades;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.meldaria.platform.Start;

/**
 * Of the four os_*.xml files, the two complete ones become service orders of contract 100
 * (equipment matched ignoring case) and go to processados; the one without CodiRequ and the one
 * whose contract nature has no product go to erros, and one e-mail listing both is queued.
 */
class ImportadorOsJobTest {

	@TempDir
	static Path pasta;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j80;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
		Start.sql("examples/importador-os.sql");
		// The folder path is known only at runtime, so the parameter update is written to a script
		// here and run through Start.sql, after the example scripts have created the parameter
		// row.
		Path sql = pasta.resolve("pasta.sql");
		Files.write(sql, ("UPDATE TSIPAR SET TEXTO = '" + pasta.resolve("entrada") + "' WHERE CHAVE = 'os.pasta.importacao.os';\n")
				.getBytes(StandardCharsets.UTF_8));
		Start.sql(sql.toString());
		// The folder and its four input files must exist before the job runs in the test.
		Files.createDirectories(pasta.resolve("entrada"));
		for (String nome : new String[] { "os_0001.xml", "os_0002.xml", "os_0003.xml", "os_0004.xml" }) {
			Files.copy(Paths.get("examples/importador-os", nome), pasta.resolve("entrada").resolve(nome));
		}
	}

	@Test
	void importaArquivosDaPasta() throws Exception {
		// The job still returns 0 although two of the four files fail; those failures show up only
		// in the moved files and the e-mail.
		assertEquals(0, Start.job("ImportadorOsJob", new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));

		// Each imported order has a single item in this data, so the join gives one row per file.
		// Ordering by NUMOSCLIENTE puts order 0001 in row 0 and the other imported order in row 1.
		List<Map<String, Object>> os = consulta("SELECT OSE.NUMOSCLIENTE, OSE.NUMCONTRATO, OSE.CODUSURESP, ITE.CODSERV, ITE.CODPROD, ITE.CODUSU"
				+ " FROM TCSOSE OSE JOIN TCSITE ITE ON ITE.NUMOS = OSE.NUMOS ORDER BY OSE.NUMOSCLIENTE");
		assertEquals(2, os.size());
		assertEquals("0001", os.get(0).get("NUMOSCLIENTE"));
		assertEquals(100, ((Number) os.get(0).get("NUMCONTRATO")).intValue());
		assertEquals(2000, ((Number) os.get(0).get("CODSERV")).intValue());
		assertEquals(10, ((Number) os.get(0).get("CODUSU")).intValue());
		// CodiRequPendFina replaces the service and CodiPostTrab the executor
		assertEquals(2001, ((Number) os.get(1).get("CODSERV")).intValue());
		assertEquals(11, ((Number) os.get(1).get("CODUSU")).intValue());
		assertEquals(2000, ((Number) os.get(1).get("CODPROD")).intValue());

		// The job creates the processados and erros folders under the input folder, and each file
		// ends up in exactly one of them.
		assertTrue(Files.exists(pasta.resolve("entrada/processados/os_0001.xml")));
		assertTrue(Files.exists(pasta.resolve("entrada/processados/os_0002.xml")));
		assertTrue(Files.exists(pasta.resolve("entrada/erros/os_0003.xml")));
		assertTrue(Files.exists(pasta.resolve("entrada/erros/os_0004.xml")));

		List<Map<String, Object>> emails = consulta("SELECT EMAIL, ASSUNTO, MENSAGEM FROM TMDFMG");
		assertEquals(1, emails.size());
		assertEquals("suporte@example.com", emails.get(0).get("EMAIL"));
		String mensagem = String.valueOf(emails.get(0).get("MENSAGEM"));
		// Both failures go into one message: the missing CodiRequ tag and the contract nature that
		// has no product.
		assertTrue(mensagem.startsWith("Erros ao importar arquivos xmls:"), mensagem);
		assertTrue(mensagem.contains("'CodiRequ'"), mensagem);
		assertTrue(mensagem.contains("Código do produto não informado na Natureza ligada ao contrato"), mensagem);
	}
}
