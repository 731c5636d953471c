/*
 * Runs the OS import job on an in-memory H2 database seeded from three example scripts. The folder
 * parameter points to a path that does not exist, and the job runs first with the importer
 * switched off and then switched on. The helper executa applies parameter updates as temporary SQL
 * scripts through Start.sql and runs every other statement as a query inside its own Jape session.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;

/**
 * Configuration rules: with the importer switched off nothing happens; a folder that does not
 * exist stops the run and mails the configuration error instead of importing.
 */
class ImportadorOsJobConfiguracaoTest {

	@BeforeAll
	static void database() throws Exception {
		// A database name used only by this class keeps its data apart from other test classes,
		// and DB_CLOSE_DELAY=-1 keeps the in-memory data alive between connections.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j80cfg;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
		Start.sql("examples/importador-os.sql");
	}

	@TempDir
	static Path dir;

	private static List<Map<String, Object>> executa(String sql) throws Exception {
		// Only statements that start with UPDATE are written to a temporary script and return
		// null. Any other statement runs as a query, and its session is closed even when the query
		// throws.
		if (sql.startsWith("UPDATE")) {
			Path arquivo = Files.createTempFile(dir, "param", ".sql");
			Files.write(arquivo, (sql + ";\n").getBytes(StandardCharsets.UTF_8));
			Start.sql(arquivo.toString());
			return null;
		}
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return AcessoBanco.consulta(sql);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	void desligadoEPastaInexistente() throws Exception {
		PrintStream nada = new PrintStream(new ByteArrayOutputStream(), true, "UTF-8");
		// The folder is set before the first run, so the on/off flag is the only thing that
		// differs between the two runs.
		executa("UPDATE TSIPAR SET TEXTO = 'pasta-que-nao-existe' WHERE CHAVE = 'os.pasta.importacao.os'");
		executa("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'os.ativa.importador.os'");
		// While the importer is off, the job returns 0 and queues no e-mail, even though the
		// folder is missing.
		assertEquals(0, Start.job("ImportadorOsJob", nada));
		assertEquals(0, executa("SELECT 1 FROM TMDFMG").size());

		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'os.ativa.importador.os'");
		assertEquals(0, Start.job("ImportadorOsJob", nada));
		List<Map<String, Object>> emails = executa("SELECT ASSUNTO, MENSAGEM FROM TMDFMG");
		assertEquals(1, emails.size());
		assertEquals("Erro na importação de OS", emails.get(0).get("ASSUNTO"));
		assertEquals("A pasta 'pasta-que-nao-existe' informada no parâmetro não existe.", String.valueOf(emails.get(0).get("MENSAGEM")));
		// The failed folder check creates no service order.
		assertEquals(0, executa("SELECT 1 FROM TCSOSE").size());
	}
}
