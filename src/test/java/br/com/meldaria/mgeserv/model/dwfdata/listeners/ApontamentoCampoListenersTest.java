/*
 * Drives the field-timesheet listeners end to end: each test saves or removes records through
 * Start.crud, the generic entry point, then checks the echoed fields, the refusal text, or rows
 * read back with consulta. All tests share one in-memory H2 database loaded once by two example
 * scripts, so records saved by one test remain for the others. The logged-in user comes from the
 * JVM-wide mgeserv.user property; a test may switch it but must set it back to 10.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static br.com.meldaria.platform.ChamadasTeste.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.meldaria.platform.Start;

/**
 * Through the start's generic save/remove, on the field data of examples/apontamento-campo.sql:
 * movement hour limits, item budget and goal, stoppages, planned services per object, billing
 * forecast and summaries of the measurement bulletins, team/equipment/vehicle allocations, samples.
 */
class ApontamentoCampoListenersTest {

	/**
	 * JUnit creates this directory once for the class. The measurement-bulletin test writes its
	 * one-off SQL script into it.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close,
		// so the scripts' data survives between tests. MODE=Oracle with DEFAULT_NULL_ORDERING=HIGH
		// makes H2 accept Oracle syntax and sort nulls as Oracle does.
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j07;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		// Both properties must be set before Start.sql runs, because the scripts and every later
		// save use this database and user.
		System.setProperty("mgeserv.user", "10");
		Start.sql("examples/apontamento-campo.sql");
		Start.sql("examples/apontamento-certificacao.sql");
	}

	@AfterAll
	static void usuario() {
		// System properties live for the whole JVM, so the user is cleared here so that later test
		// classes do not run as user 10.
		System.clearProperty("mgeserv.user");
	}

	/** Saves through the start; answers the saved record's fields (and AVISO lines under "AVISO"). */
	private static Map<String, String> save(String entity, String... fields) throws Exception {
		return crud("save", entity, fields);
	}

	/**
	 * Each field string is split at its first '=': "DHMOV=02/03/2026" becomes key DHMOV, value
	 * 02/03/2026, and any later '=' stays in the value. A string with no '=' makes substring(0,
	 * -1) throw. The LinkedHashMap keeps the fields in the order they were given.
	 */
	private static Map<String, String> crud(String cmd, String entity, String... fields) throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String f : fields) {
			values.put(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Start.crud(cmd, entity, values, new PrintStream(out, true, "UTF-8"));
		String text = out.toString("UTF-8");
		Map<String, String> result = new LinkedHashMap<String, String>();
		// Everything after "AVISO: " (7 characters) is kept, trimmed, as the warning. It is then
		// cut off, so only the record's XML is parsed below.
		int aviso = text.indexOf("AVISO: ");
		if (aviso >= 0) {
			result.put("AVISO", text.substring(aviso + 7).trim());
			text = text.substring(0, aviso);
		}
		// Only a save echoes the record. Its root's first child is the entity, and each child
		// element becomes name → text; an empty element gives "". A remove answers at most the
		// AVISO entry.
		if ("save".equals(cmd)) {
			Element entityElem = (Element) new SAXBuilder().build(new StringReader(text)).getRootElement().getChildren().get(0);
			for (Object o : entityElem.getChildren()) {
				result.put(((Element) o).getName(), ((Element) o).getText());
			}
		}
		return result;
	}

	/** The message of the refusal, without the error code registered with it. */
	private static String erro(String entity, String... fields) {
		// assertThrows fails the test if the save succeeds. A leading code such as "SVC_E123: " is
		// stripped, so the assertions compare only the message text.
		return assertThrows(Exception.class, () -> save(entity, fields)).getMessage().replaceFirst("^SVC_E\\d+: ", "");
	}

	private static BigDecimal valor(String sql) throws Exception {
		// Takes the first value of the first returned row. The query must name a single column and
		// return at least one row, or get(0) throws.
		return (BigDecimal) consulta(sql).get(0).values().iterator().next();
	}

	@Test
	void movimentoEItensRespeitamLimitesEMetas() throws Exception {
		// STATUS=A is sent but the saved record comes back with F, and CODUSU is filled with the
		// logged-in user 10.
		Map<String, String> mov = save("MovimentoApontamento", "CODPROJ=1001", "DHMOV=02/03/2026", "HRINICIAL=730", "HRFINAL=1700", "INTERVALO=60", "STATUS=A");
		assertEquals("F", mov.get("STATUS"));
		assertEquals("10", mov.get("CODUSU"));
		String nuAponta = mov.get("NUAPONTA");
		// From 07:00 to 18:00 with a 60 break gives ten hours, over the nine-hour limit in the
		// message. The earlier 07:30–17:00 movement stays under it.
		assertEquals("A carga horária total não pode ser maior que 09:00hs.",
				erro("MovimentoApontamento", "CODPROJ=1001", "DHMOV=04/03/2026", "HRINICIAL=700", "HRFINAL=1800", "INTERVALO=60"));
		// Project 1000 is refused here for not being analytic, yet it is the project accepted
		// below where a synthetic one is required.
		assertEquals("O projeto deve ser analítico.", erro("MovimentoApontamento", "CODPROJ=1000", "DHMOV=04/03/2026"));
		// user 10 is denied project 1003: refused on it, and its movement 9003 (of user 11) left out of 10's searches
		assertEquals("Usuário logado não possui certificação para este Projeto.", erro("MovimentoApontamento", "CODPROJ=1003", "DHMOV=04/03/2026"));
		assertTrue(load("MovimentoApontamento", Map.of("CODPROJ", "1003")).contains("total=\"0\""));
		System.setProperty("mgeserv.user", "11");
		assertTrue(load("MovimentoApontamento", Map.of("CODPROJ", "1003")).contains("<NUAPONTA>9003</NUAPONTA>"));
		// Restored at once, because the next saves rely on being made as user 10.
		System.setProperty("mgeserv.user", "10");
		assertEquals("Por questões de vinculação de recursos, não é possível alterar a data de um apontamento.",
				erro("MovimentoApontamento", "NUAPONTA=" + nuAponta, "DHMOV=05/03/2026"));

		// The stoppage ends at 1630, after the 1600 closing hour, so it is refused.
		assertEquals("A hora final da paralisacao não deve ser maior do que a hora de fechamento.",
				erro("ParalisacaoPorApontamento", "NUAPONTA=" + nuAponta, "HRINICIAL=1500", "HRFINAL=1630", "HRFECHAMENTO=1600"));

		// Planned services: 100 m budgeted for service 900, split 60 + 40 between the holes; 10 samples for 901, 5 on F-02.
		assertEquals("Quantidade orçada menor que o total distribuido entre os objetos de projeto.",
				erro("ServicoObjeto", "CODPROJ=1001", "NOMETAB=FURO", "IDOBJETO=F-02", "CODSERV=900", "QTDPLA=50"));
		// F-02 asks for CM while service 900 was planned in M, so the save is refused.
		assertEquals("Não é possível utilizar uma Unidade diferente da planejada. Planejada: M",
				erro("ServicoObjeto", "CODPROJ=1001", "NOMETAB=FURO", "IDOBJETO=F-02", "CODSERV=900", "CODVOL=CM"));
		// Unlike the case above, service 901 sent with KG is saved and comes back with UN in place
		// of the given unit.
		assertEquals("UN", save("ServicoObjeto", "CODPROJ=1001", "NOMETAB=FURO", "IDOBJETO=F-01", "CODSERV=901", "QTDPLA=3", "CODVOL=KG").get("CODVOL"));
		// Service 50 has no budget line, so any quantity other than 0 is refused.
		assertEquals("Serviço não orçado. A quantidade deve ser 0 (ZERO).",
				erro("ServicoObjeto", "CODPROJ=1001", "NOMETAB=FURO", "IDOBJETO=F-01", "CODSERV=50", "QTDPLA=1"));

		save("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=900", "QTDSERV=20", "CODVOL=M", "NOMETAB=FURO", "IDOBJETO=F-01");
		save("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=900", "QTDSERV=30", "CODVOL=M", "NOMETAB=FURO", "IDOBJETO=F-02");
		// QTDREAL is the sum of the two items, 20 + 30 = 50. compareTo is used because
		// BigDecimal.equals would also compare scale (50 against 50.00).
		assertEquals(0, new BigDecimal("50").compareTo(valor("SELECT QTDREAL FROM TGMMET WHERE CODMETA = 5 AND CODPROD = 900")));
		assertEquals("Quantidade do serviço 900 excedeu o planejado em 10.0",
				erro("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=900", "QTDSERV=70", "CODVOL=M", "NOMETAB=FURO", "IDOBJETO=F-01"));
		assertEquals("O objeto utilizado no item de apontamento não está cadastrado ou seu cadastro foi removido: 'F-99'",
				erro("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=900", "QTDSERV=5", "CODVOL=M", "NOMETAB=FURO", "IDOBJETO=F-99"));

		// Removing the 20 m item gives its quantity back to the goal.
		crud("remove", "ItemApontamento", "NUAPONTA=" + nuAponta, "NUMITEM=1");
		// The item removed is NUMITEM=1, the first one saved in this movement. The goal drops from
		// 50 to 50 − 20 = 30.
		assertEquals(0, new BigDecimal("30").compareTo(valor("SELECT QTDREAL FROM TGMMET WHERE CODMETA = 5 AND CODPROD = 900")));
	}

	@Test
	void intervaloMaiorQueOPeriodoSemCargaMaxima() throws Exception {
		// Project 1003 sets no maximum daily load: an interval longer than the span is still refused.
		System.setProperty("mgeserv.user", "11");
		// The finally block puts user 10 back even when the assertion fails, so other tests keep
		// their user.
		try {
			assertEquals("Carga horária inválida. Verifique tamanho do intervalo.",
					erro("MovimentoApontamento", "CODPROJ=1003", "DHMOV=05/03/2026", "HRINICIAL=800", "HRFINAL=900", "INTERVALO=200"));
		} finally {
			System.setProperty("mgeserv.user", "10");
		}
	}

	@Test
	void boletimDeMedicaoMantemPrevisaoEResumo() throws Exception {
		String nuAponta = save("MovimentoApontamento", "CODPROJ=1001", "DHMOV=09/03/2026", "HRINICIAL=800", "HRFINAL=1600").get("NUAPONTA");
		Path item = dir.resolve("item.sql");
		// The item row is inserted by a script written to the temp dir. It carries the movement
		// number just generated, as item 1: service 900, 12 M on F-01.
		Files.write(item, ("INSERT INTO TAPIAP (NUAPONTA, NUMITEM, CODSERV, QTDSERV, CODVOL, NOMETAB, IDOBJETO) VALUES (" + nuAponta
				+ ", 1, 900, 12, 'M', 'FURO', 'F-01');\n").getBytes(StandardCharsets.UTF_8));
		Start.sql(item.toString());
		// A bulletin for contract 77; its number NURM is read from the echoed record.
		String nuRm = save("MovimentoRM", "CODPROJ=1001", "NUMCONTRATO=77", "DHMOV=31/03/2026", "CODUSU=99").get("NURM");
		save("ItemMovimentoRM", "NURM=" + nuRm, "CODSERV=900", "CODVOL=M", "QTDSERV=12", "VLRUNI=150");
		// Links item 1 of the movement to the bulletin. That link is what forbids changing the
		// bulletin's project below.
		save("FaturamentoItemApontamento", "NUAPONTA=" + nuAponta, "NUMITEM=1", "NURM=" + nuRm, "SEQUENCIA=1");
		assertEquals("Existem itens de apontamentos ligados à este RM, impossível alterar o projeto.",
				erro("MovimentoRM", "NURM=" + nuRm, "CODPROJ=1000"));

		// Removing the bulletin frees the item, which goes back to the billing forecast at the contract price.
		crud("remove", "MovimentoRM", "NURM=" + nuRm);
		Map<String, Object> previsao = consulta("SELECT QTDNEG, VLRUNIT FROM TAPPRV WHERE CODPROJ = 1001 AND IDOBJETO = 'F-01' AND CODPROD = 900").get(0);
		// The freed 12 M come back with the 150 unit price that the bulletin line carried.
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) previsao.get("QTDNEG")));
		assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) previsao.get("VLRUNIT")));

		// A billing summary gets one item per contract service, retention from the project of the service.
		String nuFat = save("ResumoFaturamento", "NUMCONTRATO=77", "DHMOV=31/03/2026").get("NUFAT");
		// Ordering by CODSERV fixes which service is itens.get(0) and which is itens.get(1) in the
		// checks below.
		List<Map<String, Object>> itens = consulta("SELECT CODSERV, QTDCOMDESC, QTDRET, QTDDESC FROM TAPIFT WHERE NUFAT = " + nuFat + " ORDER BY CODSERV");
		assertEquals(2, itens.size());
		assertEquals(0, new BigDecimal("0.04").compareTo((BigDecimal) itens.get(0).get("QTDRET")));
		assertEquals(0, new BigDecimal("-2.04").compareTo((BigDecimal) itens.get(0).get("QTDDESC")));
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) itens.get(1).get("QTDRET")));
	}

	@Test
	void recursosAlocadosAoProjeto() throws Exception {
		Map<String, String> membro = save("MembroEquipe", "NUEQUIPE=1", "TIPOMEMBRO=F", "CODMEMBRO=101", "CODEMPFUN=1",
				"INICIOPARTICIPA=01/03/2026", "FINALPARTICIPA=31/03/2026");
		// The save succeeds although the employee is unavailable: the conflict comes back only as
		// an AVISO line, not as a refusal.
		assertEquals("Bruno Lima", membro.get("NOME"));
		assertEquals("O funcionário selecionado está indisponível no período entre '10/03/2026' e '30/03/2026'.", membro.get("AVISO"));
		// Changing only the member recomputes the name.
		assertEquals("Ana Souza", save("MembroEquipe", "NUEQUIPE=1", "SEQUENCIA=" + membro.get("SEQUENCIA"), "CODMEMBRO=100").get("NOME"));
		// A member of type F with no CODEMPFUN is refused.
		assertEquals("Por favor, preencha o campo 'Empresa'.", erro("MembroEquipe", "NUEQUIPE=1", "TIPOMEMBRO=F", "CODMEMBRO=100"));
		// The empty text shows that the company sent with the team is not kept.
		assertEquals("", save("Equipe", "NOME=Equipe 2", "TIPOCOORD=U", "CODEMPFUN=1").get("CODEMPFUN"));

		save("EquipePorProjeto", "CODPROJ=1000", "NUEQUIPE=1", "DHINICIAL=01/04/2026", "DHFINAL=30/04/2026");
		// Saving a second link inside the period 01/04–30/04 only warns; it is not refused.
		assertEquals("A equipe 'Equipe Sonda 1' está vinculada ao projeto 'SERRA' de 01/04/2026 à 30/04/2026.",
				save("EquipePorProjeto", "CODPROJ=1000", "NUEQUIPE=1", "DHINICIAL=15/04/2026").get("AVISO"));
		// Project 1001 is analytic, so linking a team to it is refused.
		assertEquals("O projeto deve ser sintético.", erro("EquipePorProjeto", "CODPROJ=1001", "NUEQUIPE=1", "DHINICIAL=15/04/2026"));
		save("EquipamentoProjeto", "CODPROJ=1000", "CODPROD=50", "CODBEM=S14-01", "DHINICIAL=01/03/2026");
		// As with teams, a second link of the same equipment from 20/03 is accepted with a
		// warning.
		assertEquals("O equipamento 'Sonda CS-14 n. 1' está vinculado ao projeto 'SERRA' a partir de 01/03/2026.",
				save("EquipamentoProjeto", "CODPROJ=1000", "CODPROD=50", "CODBEM=S14-01", "DHINICIAL=20/03/2026").get("AVISO"));
		save("VeiculoPorProjeto", "CODPROJ=1000", "CODVEICULO=3", "DHINICIAL=01/03/2026", "DHFINAL=10/03/2026");
		// DHFINAL 01/03 precedes DHINICIAL 10/03, so the save is refused.
		assertEquals("A data Final deve ser maior ou igual a data Inicial.",
				erro("VeiculoPorProjeto", "CODPROJ=1000", "CODVEICULO=3", "DHINICIAL=10/03/2026", "DHFINAL=01/03/2026"));
	}

	@Test
	void amostrasEColetas() throws Exception {
		// With no IDAMOSTRA given, the ID is generated from the next sequence number.
		assertEquals("AS-SERRA-F-001", save("Amostra", "CODPROJ=1001", "TIPOAMOSTRA=S").get("IDAMOSTRA"));
		save("Amostra", "CODPROJ=1001", "TIPOAMOSTRA=R", "IDAMOSTRA=AS-SERRA-F-002");
		// Generation skips 002, taken by the manual save just before, and yields 003.
		assertEquals("AS-SERRA-F-003", save("Amostra", "CODPROJ=1001", "TIPOAMOSTRA=S").get("IDAMOSTRA"));
		// A manual ID already used in the same project is refused.
		assertEquals("ID de amostra já utilizado: AS-SERRA-F-001", erro("Amostra", "CODPROJ=1001", "TIPOAMOSTRA=R", "IDAMOSTRA=AS-SERRA-F-001"));
		// The same ID in another project is accepted, but moving that sample into project 1001 is refused.
		String outroProjeto = save("Amostra", "CODPROJ=1000", "TIPOAMOSTRA=R", "IDAMOSTRA=AS-SERRA-F-001").get("NUAMOSTRA");
		assertEquals("ID de amostra já utilizado: AS-SERRA-F-001", erro("Amostra", "NUAMOSTRA=" + outroProjeto, "CODPROJ=1001"));

		String nuAponta = save("MovimentoApontamento", "CODPROJ=1001", "DHMOV=06/03/2026").get("NUAPONTA");
		String coleta = save("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=901", "QTDSERV=1", "CODVOL=UN", "NOMETAB=FURO", "IDOBJETO=F-02").get("NUMITEM");
		// The collection attaches sample 1 to the item of service 901.
		save("ColetaAmostra", "NUAPONTA=" + nuAponta, "NUMITEM=" + coleta, "NUAMOSTRA=1", "PROFFINAL=1.5");
		// A zero quantity is accepted for a service that has a budget line, unlike the unbudgeted
		// service 50 above.
		String sondagem = save("ItemApontamento", "NUAPONTA=" + nuAponta, "CODSERV=900", "QTDSERV=0", "CODVOL=M", "NOMETAB=FURO", "IDOBJETO=F-02").get("NUMITEM");
		// Service 900 is not a collection service, so attaching sample 3 to its item is refused.
		assertEquals("Serviço selecionado não esta na lista de serviços de coleta.",
				erro("ColetaAmostra", "NUAPONTA=" + nuAponta, "NUMITEM=" + sondagem, "NUAMOSTRA=3"));
	}
}
