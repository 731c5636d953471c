/*
 * Tests contract billing, additional installments, future provisions and service billing against
 * an in-memory H2 database loaded from the contracts script. Tests call services through call, or
 * load grids through Start.crud, which writes entity XML to a stream that is parsed with
 * SAXBuilder. The database lives for the whole class, so later tests see notes, titles,
 * property-driven user settings and any dictionary or certification scripts loaded by earlier
 * ones. Results are checked with linhas on notes (TGFCAB, TGFITE), titles (TGFFIN) and the
 * contract tables.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.comando;
import static br.com.meldaria.platform.ChamadasTeste.linhas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * The billing grid shows each active contract's value and due date; a contract is billed into a confirmed note of its current prices with its title due on the
 * payment day, its additional installment into a note of its items, and future provisions are
 * generated without billing. Service orders are billed from their order, contract services
 * into a note of the executed hours, and the candidate services are listed.
 */
class FaturamentoContratosServicosSPTest {

	/**
	 * Its own mem name; DB_CLOSE_DELAY=-1 keeps the data between connections, and the Oracle mode
	 * with high null ordering lets H2 accept Oracle SQL.
	 */
	private static final String URL = "jdbc:h2:mem:j49;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", URL);
		Start.sql("examples/contratos/contratos.sql");
	}

	/**
	 * Placed inside an opening tag, so it supplies the billing attributes shared by several calls:
	 * operation type 3400, title type, sale type, billing date 17/12/2026, reference 01/12/2026
	 * and series.
	 */
	private static final String CFG = "CODTIPOPER='3400' CODTIPTIT='1' CODTIPVENDA='1' dtFaturamento='17/12/2026' dtReferencia='01/12/2026' serie='1'";

	@Test
	void faturaContratoEParcelaAdicional() throws Exception {
		ServiceContext ctx = call("FaturamentoContratosServicosSP.faturaContratos", "<contratos " + CFG + "><contrato NUMCONTRATO='40'/></contratos>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		// faturas holds the number of notes produced: one for contract 40.
		assertEquals("1", ctx.getBodyElement().getChildText("faturas"));
		// The warning does not stop billing; it comes back among the avisos while the note is
		// still created.
		assertEquals("Vencto menor que data de negociação. Nro Contrato: 40.", ctx.getBodyElement().getChild("avisos").getChildText("aviso"));
		// 150 + 75 at the latest prices; title due on the payment day 10 of the reference month
		assertEquals(List.of("225.0/L/225.0/2026-12-10"), linhas(URL, "SELECT C.VLRNOTA || '/' || C.STATUSNOTA || '/' || F.VLRDESDOB || '/' || FORMATDATETIME(F.DTVENC, 'yyyy-MM-dd') "
				+ "FROM TGFCAB C, TGFFIN F WHERE F.NUNOTA = C.NUNOTA AND C.NUMCONTRATO = 40 AND F.PROVISAO = 'N'"));
		// After billing, the contract's next billing reference moves one month past the reference
		// date, to 2027-01-01.
		assertEquals(List.of("2027-01-01"), linhas(URL, "SELECT FORMATDATETIME(DTREFPROXFAT, 'yyyy-MM-dd') FROM TCSCON WHERE NUMCONTRATO = 40"));
		// the platform's locale names the month in Portuguese
		assertEquals(List.of("REFERENTE A NOVEMBRO/26"), linhas(URL, "SELECT OBSERVACAO FROM TGFCAB WHERE NUMCONTRATO = 40"));

		// the installments grid shows the value the installment will be billed at and its due date
		String p = "br.com.meldaria.mgeos.rotinas.faturamentoparcadicionais.";
		// The crud output goes to a UTF-8 PrintStream and is read back with the same charset, so
		// accented text survives the parse.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Start.crud returns 0 on success; the rotina-prefixed keys pass the reference and billing
		// dates to the grid.
		assertEquals(0, Start.crud("load", "ParcelaAdicional", Map.of("NUMCONTRATO", "40", p + "DTREF", "01/12/2026", p + "DTFAT", "17/12/2026"),
				new PrintStream(out, true, "UTF-8")));
		// JDOM's getChildren returns a raw list, hence the cast; the first entity is the only
		// installment of contract 40.
		Element parcela = (Element) new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity").get(0);
		// 150 + 75 + 2 x 45.50 = 316, the same value the installment note gets below.
		assertEquals("316.0", parcela.getChildText("VALOR"));
		assertEquals("15/12/2026 00:00:00", parcela.getChildText("DTVENCTO"));

		ServiceContext parc = call("FaturamentoContratosServicosSP.faturaParcelasAdicionais", "<parcelasAdicionais " + CFG
				+ "><parcela><NUMCONTRATO>40</NUMCONTRATO><SEQUENCIA>1</SEQUENCIA><VALOR>316</VALOR></parcela></parcelasAdicionais>");
		assertNull(parc.getAttribute(Start.ERROR_ATTRIBUTE));
		// item 500 is worth the contract's current prices (150 + 75), plus 2 x 45.50 of 502
		assertEquals(List.of("316.0"), linhas(URL, "SELECT C.VLRNOTA FROM TGFCAB C, TCSLIP L WHERE L.NUNOTA = C.NUNOTA AND L.NUMCONTRATO = 40 AND L.SEQUENCIA = 1"));
		// Billing the installment advances its reference to the next month.
		assertEquals(List.of("2027-01-01"), linhas(URL, "SELECT FORMATDATETIME(REFERENCIA, 'yyyy-MM-dd') FROM TCSPAD WHERE NUMCONTRATO = 40 AND SEQUENCIA = 1"));
	}

	@Test
	void gradeDeFaturamentoMostraValoresEVencimento() throws Exception {
		String p = "br.com.meldaria.mgeos.rotinas.faturamentocontrato.";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", "FaturamentoContrato", Map.of("NUMCONTRATO", "40", p + "DTREF", "01/12/2026", p + "DTFAT", "17/12/2026",
				p + "CODTIPOPER", "3400"), new PrintStream(out, true, "UTF-8")));
		Element contrato = (Element) new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity").get(0);
		// 150 + 75 = 225 at the latest prices, due on payment day 10 of the reference month.
		assertEquals("225", contrato.getChildText("VLRTOTAL"));
		assertEquals("10/12/2026 00:00:00", contrato.getChildText("DTVENCTO"));
	}

	@Test
	void gradeDeFaturamentoMostraUltimoFaturamento() throws Exception {
		// Adds an earlier note dated 2026-10-01 for contract 41, so the grid has a last billing to
		// show.
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.executeUpdate("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG, DTVAL, NUMCONTRATO) "
					+ "VALUES (2990, 90, 1, 200, 3400, 'V', DATE '2026-10-01', DATE '2026-10-01', 41)");
		}
		String p = "br.com.meldaria.mgeos.rotinas.faturamentocontrato.";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", "FaturamentoContrato", Map.of("NUMCONTRATO", "41", p + "DTREF", "01/12/2026", p + "DTFAT", "17/12/2026",
				p + "CODTIPOPER", "3400"), new PrintStream(out, true, "UTF-8")));
		Element contrato = (Element) new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity").get(0);
		assertEquals("01/10/2026 00:00:00", contrato.getChildText("DTREFULTFAT"));
	}

	@Test
	void metadadosDaGradeDeFaturamento() throws Exception {
		// Provisions are not counted: their columns leave the grid; the reference, hidden in the dictionary, is shown.
		Start.sql("examples/dicionario-campos.sql");
		// The dictionary script stays loaded in the shared database for any later test.
		String metadados = comando("metadata", "FaturamentoContrato");
		assertTrue(metadados.contains("<field name=\"REFERENCIA\" numero=\"2\" visivel=\"S\" />") && !metadados.contains("QTDPREV"), metadados);
	}

	@Test
	void agrupaContratosDoMesmoParceiro() throws Exception {
		ServiceContext ctx = call("FaturamentoContratosServicosSP.faturaContratos", "<contratos " + CFG
				+ " agrupar='true'><contrato NUMCONTRATO='42'/><contrato NUMCONTRATO='43'/></contratos>");
		assertNull(ctx.getAttribute(Start.ERROR_ATTRIBUTE));
		// one note with the prices of both contracts summed per product: 50 + 70 and 30
		assertEquals(List.of("500=120.0", "501=30.0"), linhas(URL, "SELECT I.CODPROD || '=' || I.VLRTOT FROM TGFITE I, TGFCAB C "
				+ "WHERE I.NUNOTA = C.NUNOTA AND C.NUMCONTRATO = 42 ORDER BY 1"));
		// TCSRCA records both contracts billed into the grouped note.
		assertEquals(List.of("42", "43"), linhas(URL, "SELECT NUMCONTRATO FROM TCSRCA ORDER BY 1"));
	}

	@Test
	void geraProvisoesFuturas() throws Exception {
		ServiceContext semData = call("FaturamentoContratosServicosSP.gerarFuturasProvisoesSemFaturar",
				"<contratos CODTIPOPER='3400' CODTIPTIT='1' CODTIPVENDA='1'><contrato NUMCONTRATO='41' VLRTOTAL='300'/></contratos>");
		// Without dtFaturamento in the attributes the call fails with this message.
		Throwable e = (Throwable) semData.getAttribute(Start.ERROR_ATTRIBUTE);
		assertNotNull(e);
		assertTrue(semData.buildResponse(e).contains("É necessário informar a data do faturamento"));

		// With CFG the provisions for contract 41 are written as titles with PROVISAO S and no
		// note.
		assertNull(call("FaturamentoContratosServicosSP.gerarFuturasProvisoesSemFaturar",
				"<contratos " + CFG + "><contrato NUMCONTRATO='41' VLRTOTAL='300'/></contratos>").getAttribute(Start.ERROR_ATTRIBUTE));
		// QTDPROVISAO 3 from the month after the reference, day 20 moved off the Sunday
		assertEquals(List.of("2027-01-21=300", "2027-02-21=300", "2027-03-21=300"), linhas(URL,
				"SELECT FORMATDATETIME(DTVENC, 'yyyy-MM-dd') || '=' || VLRDESDOB FROM TGFFIN WHERE NUMCONTRATO = 41 AND PROVISAO = 'S' ORDER BY DTVENC"));
	}

	@Test
	void faturaOrdensEServicos() throws Exception {
		Element avulsos = call("FaturamentoContratosServicosSP.buscarServicosAvulsos",
				"<parametrosServico dtIni='01/11/2026' dtFim='31/12/2026' cTotal='true' CODPARC='200'/>").getBodyElement().getChild("servicosAvulsos");
		// Filtered by partner 200, only note 2001 is a candidate.
		assertEquals(1, avulsos.getChildren("servico").size());
		assertEquals("2001", ((Element) avulsos.getChildren("servico").get(0)).getChildText("NUNOTA"));
		// user 11 is denied partner 200 on the notes: the grid leaves out its note 2001
		Start.sql("examples/contratos/certificacao.sql");
		// The user is a JVM-wide property, so finally clears it and later calls run as the default
		// user again.
		System.setProperty("mgeserv.user", "11");
		try {
			avulsos = call("FaturamentoContratosServicosSP.buscarServicosAvulsos",
					"<parametrosServico dtIni='01/11/2026' dtFim='31/12/2026' cTotal='true'/>").getBodyElement().getChild("servicosAvulsos");
			// Without a partner filter, user 11 sees only note 2000; the certification rows stay
			// loaded.
			assertEquals(1, avulsos.getChildren("servico").size());
			assertEquals("2000", ((Element) avulsos.getChildren("servico").get(0)).getChildText("NUNOTA"));
		} finally {
			System.clearProperty("mgeserv.user");
		}

		// A format string: the %s slots take the OS number and its order note.
		String os = "<servicos conformidade='true' dtFaturamento='17/12/2026' dtIni='01/12/2026' dtFim='31/12/2026' serie='1'>"
				+ "<conformidades><row><NUMOS>%s</NUMOS><NUNOTA>%s</NUNOTA><NUFIN>0</NUFIN></row></conformidades><naoConformidades/></servicos>";
		Throwable semTop = (Throwable) call("FaturamentoContratosServicosSP.faturaOrdensServico", String.format(os, "901", "2001")).getAttribute(Start.ERROR_ATTRIBUTE);
		// Billing OS 901 from order 2001 must fail.
		assertNotNull(semTop);
		assertNull(call("FaturamentoContratosServicosSP.faturaOrdensServico", String.format(os, "900", "2000")).getAttribute(Start.ERROR_ATTRIBUTE));
		// TGFVAR links the new note to origin 2000; it has operation type 3400 and value 380.
		assertEquals(List.of("3400=380"), linhas(URL, "SELECT CODTIPOPER || '=' || VLRNOTA FROM TGFCAB WHERE NUNOTA IN (SELECT NUNOTA FROM TGFVAR WHERE NUNOTAORIG = 2000)"));
		// Billing the order clears its pending flag.
		assertEquals(List.of("N"), linhas(URL, "SELECT PENDENTE FROM TGFCAB WHERE NUNOTA = 2000"));

		// OS executed against order 2010: 1 h not charged separately is taken off the 5 h ordered
		assertNull(call("FaturamentoContratosServicosSP.faturaOrdensServico", "<servicos conformidade='true' cOSExecutada='true' dtFaturamento='17/12/2026' "
				+ "dtIni='01/12/2026' dtFim='31/12/2026' serie='1'><conformidades><row><NUMOS>910</NUMOS><NUNOTA>2010</NUNOTA><NUFIN>0</NUFIN></row>"
				+ "</conformidades><naoConformidades/></servicos>").getAttribute(Start.ERROR_ATTRIBUTE));
		// 5 h ordered minus the 1 h not charged separately leaves 4.00 conferred.
		assertEquals(List.of("4.00"), linhas(URL, "SELECT QTDCONFERIDA FROM TGFITE WHERE NUNOTA = 2010"));
		// Only item 2 of OS 910 is recorded as billed.
		assertEquals(List.of("910/2"), linhas(URL, "SELECT NUMOS || '/' || NUMITEM FROM TCSFAT WHERE NUMOS = 910"));

		assertNull(call("FaturamentoContratosServicosSP.faturaServicos", "<servicos " + CFG + "><item NUMOS='700' NUMITEM='1'/></servicos>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		// 90 and 60 minutes of service 502 out of the schedule: 1.5 h and 1 h at twice the table price 60
		assertEquals(List.of("300.00"), linhas(URL, "SELECT VLRNOTA FROM TGFCAB WHERE NUMCONTRATO = 30 AND CODTIPOPER = 3400"));
		// 1.5 h x 120 + 1 h x 120 = 300; both items of OS 700 are recorded against that note.
		assertEquals(List.of("700/1", "700/2"), linhas(URL, "SELECT NUMOS || '/' || NUMITEM FROM TCSFAT WHERE NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE NUMCONTRATO = 30) ORDER BY 1"));
	}
}
