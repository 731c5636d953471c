/*
 * Checks two platform services on an in-memory H2 database loaded from the attachment collector
 * script. Per-user table definitions are read and written through the TableDSFacade JNDI entry
 * inside a Jape session, and the ColetorAnexo job is run through Start.job.
 */
package com.meldaria.model.apps.servico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.platform.Start;

/**
 * The table definitions each user saves through the platform's table contract (TableDSFacade);
 * The scheduled collector removes the expired attachments of types W and J (examples/coletor-anexos.sql).
 */
class TabelaEAnexosTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j76;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/coletor-anexos.sql");
	}

	@Test
	void definicaoDeTabelaPorUsuario() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// Definitions are keyed by form name and user code; user 30 has none before the first
			// save.
			TableDataSource tabelas = (TableDataSource) new InitialContext().lookup("TableDSFacade");
			assertNull(tabelas.getTableDefinition("grid.os.lista", 30));
			tabelas.saveTableDefinition("grid.os.lista", 30, "<tabela><coluna nome='NUMOS' largura='80'/></tabela>");
			tabelas.saveTableDefinition("grid.os.lista", 31, "<tabela><coluna nome='DESCRICAO'/></tabela>");
			// Saving again for the same form and user replaces the earlier definition instead of
			// adding a row, which is why three saves leave a count of 2.
			tabelas.saveTableDefinition("grid.os.lista", 30, "<tabela><coluna nome='NUMOS' largura='120'/></tabela>");
			assertEquals("<tabela><coluna nome='NUMOS' largura='120'/></tabela>", tabelas.getTableDefinition("grid.os.lista", 30));
			assertEquals("<tabela><coluna nome='DESCRICAO'/></tabela>", tabelas.getTableDefinition("grid.os.lista", 31));
			// An unknown form name yields null rather than an error.
			assertNull(tabelas.getTableDefinition("grid.inexistente", 30));
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(2, ((BigDecimal) AcessoBanco.valor("SELECT COUNT(*) FROM TSICONF WHERE FORM = 'grid.os.lista'")).intValue());
	}

	@Test
	void coletaAnexosExpirados() throws Exception {
		// Exit status 0 means the job succeeded; its printed output is discarded.
		assertEquals(0, Start.job("ColetorAnexo", new PrintStream(new ByteArrayOutputStream())));
		// Codes 3 to 6 are the attachments expected to remain once the expired ones are gone.
		assertEquals("3,4,5,6", AcessoBanco.valor("SELECT LISTAGG(CODATA, ',') WITHIN GROUP (ORDER BY CODATA) FROM TSIATA"));
	}
}
