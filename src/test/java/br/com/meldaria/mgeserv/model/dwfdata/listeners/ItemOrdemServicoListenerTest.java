package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import static br.com.meldaria.platform.ChamadasTeste.comando;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.platform.Start;

/**
 * A new sub-OS is classified, stamped and notified to its executor; one product per OS; a
 * released timesheet or a signed sub-OS cannot change; the OS grid gets the type of each OS and,
 * grouped, one item per OS; the Executadas screen gets its totals and shows the signature status.
 */
class ItemOrdemServicoListenerTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j32;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-processos.sql");
	}

	private static String crud(String cmd, String entity, Map<String, String> fields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud(cmd, entity, fields, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8");
	}

	private static String erro(String cmd, String entity, Map<String, String> fields) {
		return assertThrows(Exception.class, () -> crud(cmd, entity, fields)).getMessage();
	}

	@Test
	void novaSubOsAvisaExecutante() throws Exception {
		String item = crud("save", "ItemOrdemServico", Map.of("NUMOS", "501", "CODPROD", "100", "CODSERV", "201", "CODUSU", "10",
				"COBRAR", "N", "RETRABALHO", "N"));
		assertTrue(item.contains("<NUMITEM>3</NUMITEM>") && item.contains("<CLASSIFICACAO>C</CLASSIFICACAO>") && item.contains("<CODUSUALTER>0</CODUSUALTER>"), item);
		String aviso = crud("load", "AvisoSistema", Map.of("CODUSU", "10"));
		assertTrue(aviso.contains("<TITULO>Nova OS enviada por SUP</TITULO>"), aviso);
		assertTrue(aviso.contains("<DESCRICAO>Sub-OS 501/3&lt;br/&gt;Mineradora Serra Azul&lt;br/&gt;&lt;br/&gt;Suporte avulso</DESCRICAO>"), aviso);

		assertTrue(erro("save", "ItemOrdemServico", Map.of("NUMOS", "501", "CODPROD", "101", "CODSERV", "201", "CODUSU", "10"))
				.contains("Não é permitido múltiplos produtos para a mesma Ordem de Serviço."));
		assertTrue(erro("save", "ItemOrdemServico", Map.of("NUMOS", "501", "CODPROD", "100", "CODSERV", "202", "CODUSU", "20", "HRINICIAL", "800"))
				.contains("SubOS para filas não podem ter campos de tempo preenchidos."));
	}

	@Test
	void alteracoesBloqueadas() throws Exception {
		crud("save", "ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "2", "LIBERADO", "S", "TURNO", "1"));
		assertTrue(erro("remove", "ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "2")).contains("Apontamento já liberado, não pode ser excluido! Tuno: 1"));
		assertTrue(erro("save", "ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "2", "HRFINAL", "1100"))
				.contains("Apontamento já liberado, não pode ser alterado!"));
		assertTrue(erro("save", "ItemOrdemServico", Map.of("NUMOS", "502", "NUMITEM", "3", "SOLUCAO", "x"))
				.contains("Sub-OS possui assinatura digital."));
	}

	@Test
	void gerenteNaoAlteraSubOsDeOutroExecutante() throws Exception {
		// os.gerente.altera.subos is off: Ana, Bruno's services manager, may not change his sub-OS.
		crud("save", "RelacionamentoUsuario", Map.of("CODUSU", "10", "TIPO", "G", "CODUSUREL", "11"));
		System.setProperty("mgeserv.user", "10");
		try {
			assertTrue(erro("save", "ItemOrdemServico", Map.of("NUMOS", "500", "NUMITEM", "2", "SOLUCAO", "x"))
					.contains("Usuário logado não tem autorização para alterar SubOS de outro executante!"));
		} finally {
			System.clearProperty("mgeserv.user");
		}
	}

	@Test
	void executadasTotaisEMetadados() throws Exception {
		// OS 502: 240 + 90 minutes conforming, 60 of rework, sent to the screen as a client event.
		String grade = comando("load", "ItemOrdemServico", "NUMOS=502", "nome.tela=Executadas");
		assertTrue(grade.contains("<ctx TEMPOTOTAL=\"390\" TEMPOCONFORM=\"330\" TEMPONAOCONFORM=\"60\" TEMPOSERVCOMP=\"0\" />"), grade);
		// The dictionary hides the signed document's status; the screen's metadata shows it.
		Start.sql("examples/dicionario-campos.sql");
		String metadados = comando("metadata", "ItemOrdemServico", "nome.tela=Executadas").replaceAll("(?s)>\\s+<", "><");
		assertTrue(metadados.contains("<entity path=\"ItemOSDocAssinados.DocumentoAssinado\"><field name=\"STATUS\" numero=\"1\" visivel=\"S\" /></entity>"), metadados);
	}

	@Test
	void gradeComTipoDaOs() throws Exception {
		String grade = crud("load", "ItemOrdemServico", Map.of("NUMOS", "500"));
		assertTrue(grade.contains("total=\"2\"") && grade.split("<TIPOOS>A</TIPOOS>").length == 3, grade);
		assertTrue(crud("load", "ItemOrdemServico", Map.of("NUMOS", "501", "NUMITEM", "1")).contains("<TIPOOS />"));

		// Grouped by OS, the grid keeps the item with the highest NUMITEM of each OS.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			JapeSession.putProperty("agrupar.os", "S");
			String agrupada = crud("load", "ItemOrdemServico", Map.of("NUMOS", "502"));
			assertTrue(agrupada.contains("total=\"1\"") && agrupada.contains("<NUMITEM>3</NUMITEM>"), agrupada);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
