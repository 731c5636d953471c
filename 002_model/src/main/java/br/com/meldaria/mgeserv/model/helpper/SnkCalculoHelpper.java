/*
 * Builds one XML report, rooted at a "resultado" element, from a filter of partner, cost center
 * and period. It runs ten steps in a fixed order: eight run SQL over the financial, service-order,
 * commission and payroll tables, and two compute summary totals. Each query step builds its SQL
 * text, binds the filter values and walks its ResultSet. It hands each row to a matching montaXML
 * method and appends a totals element when at least one row came back. Some query steps also store
 * a running total in one of two accumulator objects, which the two calculaTotal methods later read
 * to build the client and employee summaries. The parsed filter and the accumulators live in
 * instance fields that each resolveCalculo call replaces, so an instance carries one calculation
 * at a time.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class SnkCalculoHelpper {

	private EntityFacade dwfEntityFacade = null;

	private Interpreter bsh;

	/**
	 * Source of every statement prepared here: each processa method passes its SQL text to
	 * getPreparedStatementForSearch and executes the result directly.
	 */
	private JdbcWrapper jdbcWrapper;

	/**
	 * Filter values parsed from the request element. They are rebuilt at the start of each
	 * resolveCalculo call and read by every query method when binding placeholders.
	 */
	private ParametrosInformados parametrosInformados;

	/**
	 * Client-side running totals. The despesa, faturamento and produtividade-paga steps write
	 * them, and calculaTotalGeralClientes reads them.
	 */
	private ResultadoGeralClientes resultadoGeralClientes;

	/**
	 * Employee-side running totals. The eventos, projetos, faturamento-funcionario and
	 * produtividade-funcionario steps write them, and calculaTotalGeralFuncionarios reads them.
	 */
	private ResultadoGeralFuncs resultadoGeralFuncs;

	/**
	 * This and the following statement fields each hold the statement prepared by the matching
	 * processa method on its latest run. Each field is reassigned on every call, and inside the
	 * methods only the ResultSet is closed in the finally block.
	 */
	private PreparedStatement pstmConsultaDespesa;

	private PreparedStatement pstmConsultaEventosFunc;

	private PreparedStatement pstmConsultaFaturamento;

	private PreparedStatement pstmConsultaFaturamentoFunc;

	private PreparedStatement pstmConsultaProdutividadeFunc;

	private PreparedStatement pstmConsultaProdutividade;

	private PreparedStatement pstmConsultaProjeto;

	private PreparedStatement pstmConsultaReceita;

	/**
	 * Only keeps the collaborators; no query runs until resolveCalculo is called.
	 */
	public SnkCalculoHelpper(EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbcWrapper = jdbcWrapper;
	}

	/**
	 * Entry point that turns the request parameters into the full report. It throws whatever the
	 * parameter parsing, SQL preparation or result reading throws, and no partial element is
	 * returned in that case.
	 */
	public Element resolveCalculo(Element parametros) throws Exception {
		// Cria objetos conforme estrutura de parâmetro informado
		parametrosInformados = new ParametrosInformados(parametros);
		// Fresh accumulators start every total at 0.0. A query that returns no rows therefore
		// contributes zero to the summaries instead of a value left over from an earlier call on
		// the same instance.
		resultadoGeralClientes = new ResultadoGeralClientes();
		resultadoGeralFuncs = new ResultadoGeralFuncs();

		// Cria elemento resultado para repasse dos valores dos dados
		// Dataset individuais e totalizadores
		Element resElement = new Element("resultado");

		// Cada datatset terá seu processamento isolado para simplificar o
		// desenvolvimento e manutenção
		resElement.addContent(processaConsultaReceita());
		// Despesa runs before the client summary because it stores the absolute expense split
		// total that the summary subtracts.
		resElement.addContent(processaConsultaDespesa());
		// Faturamento stores totHoras, the base from which the client summary derives every
		// percentage.
		resElement.addContent(processaConsultaFaturamento());
		resElement.addContent(processaConsultaProdutividadePaga());
		// Must stay after the despesa, faturamento and produtividade-paga steps, because it only
		// reads the accumulators those steps have filled. Moved earlier, it would report zeros.
		resElement.addContent(calculaTotalGeralClientes());
		// Eventos stores totEventoFunc for the employee summary, which must therefore also run
		// after this call.
		resElement.addContent(processaConsultaEventosFunc());
		resElement.addContent(processaConsultaProjetos());
		resElement.addContent(processaConsultaFaturamentoFuncionario());
		resElement.addContent(processaConsultaProdutividadePagaFuncionario());
		// Must stay after the eventos, projetos, faturamento-funcionario and
		// produtividade-funcionario steps for the same reason as the client summary.
		resElement.addContent(calculaTotalGeralFuncionarios());

		// The children appear in call order, so any consumer that reads them by position depends
		// on the sequence above.
		return resElement;
	}

	/**
	 * Derives the client summary from the accumulators alone, without querying. Each value is
	 * formatted with the default locale's separators, so 1234.5 prints as 1,234.50 under an
	 * English locale.
	 */
	private Element calculaTotalGeralClientes() throws Exception {
		DecimalFormat dfValor = new DecimalFormat("###,##0.00");
		double totalLiquido = 0;
		Element consultaClientesEl = new Element("consultaClientes");
		Element totalGeralEl = new Element("totalGeral");

		// Net result is totHoras minus 15 percent of it, minus totProd, minus totDesdobDesp. With
		// totHoras 1000, totProd 100 and totDesdobDesp 50 this gives 1000 - 150 - 100 - 50 = 700.
		totalLiquido = resultadoGeralClientes.totHoras - (resultadoGeralClientes.totHoras * 0.15)
				- resultadoGeralClientes.totProd - resultadoGeralClientes.totDesdobDesp;

		XMLUtils.addContentElement(totalGeralEl, "totFaturar", dfValor.format(resultadoGeralClientes.totHoras));
		XMLUtils.addContentElement(totalGeralEl, "totImpostos", dfValor.format(resultadoGeralClientes.totHoras * 0.15));
		// The 3 and 10 percent figures are computed from totHoras and emitted as their own
		// elements, but they do not enter totalLiquido. In the example above they print 30.00 and
		// 100.00 while the net stays 700.00.
		XMLUtils.addContentElement(totalGeralEl, "totComissao", dfValor.format(resultadoGeralClientes.totHoras * 0.03));
		XMLUtils.addContentElement(totalGeralEl, "totRoyalts", dfValor.format(resultadoGeralClientes.totHoras * 0.10));
		XMLUtils.addContentElement(totalGeralEl, "totProd", dfValor.format(resultadoGeralClientes.totProd));
		XMLUtils.addContentElement(totalGeralEl, "totDesdob", dfValor.format(resultadoGeralClientes.totDesdobDesp));
		XMLUtils.addContentElement(totalGeralEl, "totalLiquido", dfValor.format(totalLiquido));

		consultaClientesEl.addContent(totalGeralEl);

		return consultaClientesEl;
	}

	/**
	 * Employee counterpart of the client summary; it reads the four employee accumulators and
	 * formats them the same way.
	 */
	private Element calculaTotalGeralFuncionarios() throws Exception {
		DecimalFormat dfValor = new DecimalFormat("###,##0.00");
		double totalLiquido = 0;
		Element consultaFuncsEl = new Element("consultaFuncs");
		Element totalGeralEl = new Element("totalGeral");

		// Net result is totHorasFunc minus 15 percent, minus totProdFunc, totDesdobProj and
		// totEventoFunc. With 2000, 200, 100 and 300 this gives 2000 - 300 - 200 - 100 - 300 =
		// 1100. totEventoFunc is stored signed, so a negative event sum raises the net instead of
		// lowering it.
		totalLiquido = resultadoGeralFuncs.totHorasFunc - (resultadoGeralFuncs.totHorasFunc * 0.15)
				- resultadoGeralFuncs.totProdFunc - resultadoGeralFuncs.totDesdobProj
				- resultadoGeralFuncs.totEventoFunc;

		XMLUtils.addContentElement(totalGeralEl, "totFaturarFunc", dfValor.format(resultadoGeralFuncs.totHorasFunc));
		XMLUtils.addContentElement(totalGeralEl, "totImpostosFunc",
				dfValor.format(resultadoGeralFuncs.totHorasFunc * 0.15));
		XMLUtils.addContentElement(totalGeralEl, "totComissaoFunc",
				dfValor.format(resultadoGeralFuncs.totHorasFunc * 0.03));
		XMLUtils.addContentElement(totalGeralEl, "totRoyaltsFunc",
				dfValor.format(resultadoGeralFuncs.totHorasFunc * 0.10));
		XMLUtils.addContentElement(totalGeralEl, "totProdFunc", dfValor.format(resultadoGeralFuncs.totProdFunc));
		XMLUtils.addContentElement(totalGeralEl, "totDesdobFunc", dfValor.format(resultadoGeralFuncs.totDesdobProj));
		XMLUtils.addContentElement(totalGeralEl, "totEventoFunc", dfValor.format(resultadoGeralFuncs.totEventoFunc));
		XMLUtils.addContentElement(totalGeralEl, "totalLiquidoFunc", dfValor.format(totalLiquido));

		consultaFuncsEl.addContent(totalGeralEl);

		return consultaFuncsEl;
	}

	/**
	 * Copies the current row of the despesa ResultSet into one element without moving the cursor;
	 * the caller advances it. DTNEG is formatted with no null check, unlike DHBAIXA, so every row
	 * reaching here is expected to carry a negotiation date.
	 */
	private Element montaXMLConsultaDespesa(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaDespesaEl = new Element("consultaDespesa");
		// A new formatter per row keeps each call independent, since SimpleDateFormat holds
		// mutable state.
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaDespesaEl, "DTNEG", ddmmyyyyyFormat.format(rs.getDate("DTNEG")));
		XMLUtils.addContentElement(consultaDespesaEl, "DESCRNAT", rs.getString("DESCRNAT"));
		XMLUtils.addContentElement(consultaDespesaEl, "CODPARC", rs.getString("CODPARC"));
		XMLUtils.addContentElement(consultaDespesaEl, "NOMEPARC", rs.getString("NOMEPARC"));
		// JDBC label lookup is case-insensitive, so VLDESDOB matches the VlDesdob alias of the
		// query. The value is rounded to two decimals before being turned into text.
		XMLUtils.addContentElement(consultaDespesaEl, "VLDESDOB",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLDESDOB"), 2).toString());
		XMLUtils.addContentElement(consultaDespesaEl, "NOMEPARC2", rs.getString("NOMEPARC2"));
		XMLUtils.addContentElement(consultaDespesaEl, "VLBAIXA",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLBAIXA"), 2).toString());
		// An empty string stands in for a missing DHBAIXA, so the element is always present.
		XMLUtils.addContentElement(consultaDespesaEl, "DHBAIXA",
				rs.getDate("DHBAIXA") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DHBAIXA")));
		XMLUtils.addContentElement(consultaDespesaEl, "RECDESP", rs.getString("RECDESP"));
		XMLUtils.addContentElement(consultaDespesaEl, "NUFIN", rs.getString("NUFIN"));
		XMLUtils.addContentElement(consultaDespesaEl, "CODEMP", rs.getString("CODEMP"));
		XMLUtils.addContentElement(consultaDespesaEl, "RAZAOSOCIAL", rs.getString("RAZAOSOCIAL"));
		// fim montagem do elemento resposta.

		return consultaDespesaEl;
	}

	/**
	 * Maps one grouped payroll-event row; the sign applied by the query is already inside
	 * ValorEvento.
	 */
	private Element montaXMLConsultaEventosFunc(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaEventoFuncEl = new Element("consultaEventoFunc");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaEventoFuncEl, "REFERENCIA",
				rs.getDate("REFERENCIA") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("REFERENCIA")));
		XMLUtils.addContentElement(consultaEventoFuncEl, "DESCREVENTO", rs.getString("DESCREVENTO"));
		XMLUtils.addContentElement(consultaEventoFuncEl, "ValorEvento",
				BigDecimalUtil.getRounded(rs.getBigDecimal("ValorEvento"), 2).toString());
		XMLUtils.addContentElement(consultaEventoFuncEl, "NOMEFUNC", rs.getString("NOMEFUNC"));
		XMLUtils.addContentElement(consultaEventoFuncEl, "DESCRDEP", rs.getString("DESCRDEP"));
		// getInt returns 0 for a SQL NULL, so a missing event code would appear as 0.
		XMLUtils.addContentElement(consultaEventoFuncEl, "CODEVENTO", rs.getInt("CODEVENTO"));
		// fim montagem do elemento resposta.

		return consultaEventoFuncEl;
	}

	/**
	 * Maps one service-item row from the client faturamento query. In that query horasReais and
	 * horasExtras are minutes, not hours, because it never divides them by 60.
	 */
	private Element montaXMLConsultaFaturamento(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaFaturamentoEl = new Element("consultaFaturamento");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaFaturamentoEl, "CODUSU", rs.getString("CODUSU"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "NOMEUSU", rs.getString("NOMEUSU"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "NOMEPARC", rs.getString("NOMEPARC"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "INICEXEC",
				rs.getDate("INICEXEC") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("INICEXEC")));
		XMLUtils.addContentElement(consultaFaturamentoEl, "NUMOS", rs.getInt("NUMOS"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "NUMITEM", rs.getInt("NUMITEM"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "HRINICIAL", rs.getString("HRINICIAL"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "HRFINAL", rs.getString("HRFINAL"));
		// The element is named TEMPOHORAS but is read from the TempoHoras alias, which is
		// TEMPGASTO divided by 60.
		XMLUtils.addContentElement(consultaFaturamentoEl, "TEMPOHORAS",
				BigDecimalUtil.getRounded(rs.getBigDecimal("TempoHoras"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "horasReais",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasReais"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "horasExtras",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasExtras"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "VLRFAT",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLRFAT"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "Faturamento",
				BigDecimalUtil.getRounded(rs.getBigDecimal("Faturamento"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "qtdeHora",
				BigDecimalUtil.getRounded(rs.getBigDecimal("qtdeHora"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "vlrHoraFat",
				BigDecimalUtil.getRounded(rs.getBigDecimal("vlrHoraFat"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "qtdeHoraExtra",
				BigDecimalUtil.getRounded(rs.getBigDecimal("qtdeHoraExtra"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "vlrHoraExtraFat",
				BigDecimalUtil.getRounded(rs.getBigDecimal("vlrHoraExtraFat"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoEl, "DESCROPER", rs.getString("DESCROPER"));
		XMLUtils.addContentElement(consultaFaturamentoEl, "DESCRCENCUS", rs.getString("DESCRCENCUS"));
		// fim montagem do elemento resposta.

		return consultaFaturamentoEl;
	}

	/**
	 * Same column set and rounding as montaXMLConsultaFaturamento. Only the element name differs,
	 * so the two faturamento lists can be told apart in the report.
	 */
	private Element montaXMLConsultaFaturamentoFunc(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaFaturamentoFuncEl = new Element("consultaFaturamentoFunc");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "CODUSU", rs.getString("CODUSU"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "NOMEUSU", rs.getString("NOMEUSU"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "NOMEPARC", rs.getString("NOMEPARC"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "INICEXEC",
				rs.getDate("INICEXEC") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("INICEXEC")));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "NUMOS", rs.getInt("NUMOS"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "NUMITEM", rs.getInt("NUMITEM"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "HRINICIAL", rs.getString("HRINICIAL"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "HRFINAL", rs.getString("HRFINAL"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "TEMPOHORAS",
				BigDecimalUtil.getRounded(rs.getBigDecimal("TempoHoras"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "horasReais",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasReais"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "horasExtras",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasExtras"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "VLRFAT",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLRFAT"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "Faturamento",
				BigDecimalUtil.getRounded(rs.getBigDecimal("Faturamento"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "qtdeHora",
				BigDecimalUtil.getRounded(rs.getBigDecimal("qtdeHora"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "vlrHoraFat",
				BigDecimalUtil.getRounded(rs.getBigDecimal("vlrHoraFat"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "qtdeHoraExtra",
				BigDecimalUtil.getRounded(rs.getBigDecimal("qtdeHoraExtra"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "vlrHoraExtraFat",
				BigDecimalUtil.getRounded(rs.getBigDecimal("vlrHoraExtraFat"), 2).toString());
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "DESCROPER", rs.getString("DESCROPER"));
		XMLUtils.addContentElement(consultaFaturamentoFuncEl, "DESCRCENCUS", rs.getString("DESCRCENCUS"));
		// fim montagem do elemento resposta.

		return consultaFaturamentoFuncEl;
	}

	/**
	 * Maps one commission row for the employee view. Here HorasReais and HorasExtras already
	 * arrive in hours rounded to two decimals, unlike in the faturamento rows.
	 */
	private Element montaXMLConsultaProdutividadeFunc(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaProdutividadeFuncEl = new Element("consultaProdutividadeFunc");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "CodExecutante", rs.getString("CodExecutante"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "NomeExecutante", rs.getString("NomeExecutante"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "RefComissao",
				rs.getDate("RefComissao") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("RefComissao")));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "NomeCliente", rs.getString("NomeCliente"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "DtExec",
				rs.getDate("DtExec") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DtExec")));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "NroOS", rs.getInt("NroOS"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "NroItem", rs.getInt("NroItem"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "HoraInicial", rs.getString("HoraInicial"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "HoraFinal", rs.getString("HoraFinal"));
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "TempoBase10",
				BigDecimalUtil.getRounded(rs.getBigDecimal("TempoBase10"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "horasReais",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasReais"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "horasExtras",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasExtras"), 2).toString());
		// IndiceProdutividade is the product of the three TCSIE indices, rounded here to two
		// decimals.
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "IndiceProdutividade",
				BigDecimalUtil.getRounded(rs.getBigDecimal("IndiceProdutividade"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "VlrComissao",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VlrComissao"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeFuncEl, "DESCROPER", rs.getString("DESCROPER"));
		// fim montagem do elemento resposta.

		return consultaProdutividadeFuncEl;
	}

	/**
	 * Same mapping as montaXMLConsultaProdutividadeFunc under the element name
	 * consultaProdutividade, used by the client-side commission list.
	 */
	private Element montaXMLConsultaProdutividade(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaProdutividadeEl = new Element("consultaProdutividade");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaProdutividadeEl, "CodExecutante", rs.getString("CodExecutante"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "NomeExecutante", rs.getString("NomeExecutante"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "RefComissao",
				rs.getDate("RefComissao") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("RefComissao")));
		XMLUtils.addContentElement(consultaProdutividadeEl, "NomeCliente", rs.getString("NomeCliente"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "DtExec",
				rs.getDate("DtExec") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DtExec")));
		XMLUtils.addContentElement(consultaProdutividadeEl, "NroOS", rs.getInt("NroOS"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "NroItem", rs.getInt("NroItem"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "HoraInicial", rs.getString("HoraInicial"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "HoraFinal", rs.getString("HoraFinal"));
		XMLUtils.addContentElement(consultaProdutividadeEl, "TempoBase10",
				BigDecimalUtil.getRounded(rs.getBigDecimal("TempoBase10"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeEl, "horasReais",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasReais"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeEl, "horasExtras",
				BigDecimalUtil.getRounded(rs.getBigDecimal("horasExtras"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeEl, "IndiceProdutividade",
				BigDecimalUtil.getRounded(rs.getBigDecimal("IndiceProdutividade"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeEl, "VlrComissao",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VlrComissao"), 2).toString());
		XMLUtils.addContentElement(consultaProdutividadeEl, "DESCROPER", rs.getString("DESCROPER"));
		// fim montagem do elemento resposta.

		return consultaProdutividadeEl;
	}

	/**
	 * Maps one settled financial row from the projetos query; both value columns arrive already
	 * signed by RECDESP.
	 */
	private Element montaXMLConsultaProjeto(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaProjetoEl = new Element("consultaProjeto");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaProjetoEl, "NOMEPARC", rs.getString("NOMEPARC"));
		XMLUtils.addContentElement(consultaProjetoEl, "DHBAIXA",
				rs.getDate("DHBAIXA") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DHBAIXA")));
		XMLUtils.addContentElement(consultaProjetoEl, "DTNEG",
				rs.getDate("DTNEG") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DTNEG")));
		XMLUtils.addContentElement(consultaProjetoEl, "DESCRNAT", rs.getString("DESCRNAT"));
		XMLUtils.addContentElement(consultaProjetoEl, "ValorBaixa",
				BigDecimalUtil.getRounded(rs.getBigDecimal("ValorBaixa"), 2).toString());
		XMLUtils.addContentElement(consultaProjetoEl, "ValorDesdob",
				BigDecimalUtil.getRounded(rs.getBigDecimal("ValorDesdob"), 2).toString());
		XMLUtils.addContentElement(consultaProjetoEl, "HISTORICO", rs.getString("HISTORICO"));
		// fim montagem do elemento resposta.

		return consultaProjetoEl;
	}

	/**
	 * Maps one revenue row, including the two values the query derives from AD_REPASSE.
	 */
	private Element montaXMLConsultaReceita(ResultSet rs) throws Exception {
		// Recupero objetos para acesso a conteúdo da consulta informada
		Element consultaReceitaEl = new Element("consultaReceita");
		DateFormat ddmmyyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Montar Elemento com dados a serem repassados ao usuário
		XMLUtils.addContentElement(consultaReceitaEl, "DTNEG",
				rs.getDate("DTNEG") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DTNEG")));
		XMLUtils.addContentElement(consultaReceitaEl, "DESCRNAT", rs.getString("DESCRNAT"));
		XMLUtils.addContentElement(consultaReceitaEl, "NOMEPARC", rs.getString("NOMEPARC"));
		XMLUtils.addContentElement(consultaReceitaEl, "VLDESDOB",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLDESDOB"), 2).toString());
		XMLUtils.addContentElement(consultaReceitaEl, "VLBAIXA",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VLBAIXA"), 2).toString());
		// PERCREPASSE is read from the PercRepasse alias and emitted as the percentage itself, not
		// as a fraction.
		XMLUtils.addContentElement(consultaReceitaEl, "PERCREPASSE",
				BigDecimalUtil.getRounded(rs.getBigDecimal("PERCREPASSE"), 2).toString());
		XMLUtils.addContentElement(consultaReceitaEl, "VALORREPASSESNK",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VALORREPASSESNK"), 2).toString());
		XMLUtils.addContentElement(consultaReceitaEl, "VALORBP",
				BigDecimalUtil.getRounded(rs.getBigDecimal("VALORBP"), 2).toString());
		XMLUtils.addContentElement(consultaReceitaEl, "DHBAIXA",
				rs.getDate("DHBAIXA") == null ? "" : ddmmyyyyyFormat.format(rs.getDate("DHBAIXA")));
		XMLUtils.addContentElement(consultaReceitaEl, "RECDESP", rs.getString("RECDESP"));
		XMLUtils.addContentElement(consultaReceitaEl, "NUFIN", rs.getString("NUFIN"));
		XMLUtils.addContentElement(consultaReceitaEl, "CODEMP", rs.getString("CODEMP"));
		XMLUtils.addContentElement(consultaReceitaEl, "RAZAOSOCIAL", rs.getString("RAZAOSOCIAL"));
		// fim montagem do elemento resposta.

		return consultaReceitaEl;
	}

		/**
		 * Lists expense titles for the filter, adds a totals element and stores the absolute split
		 * total for the client summary. When the query returns no rows the returned element is
		 * empty and the accumulator keeps 0.0.
		 */
		private Element processaConsultaDespesa() throws Exception {
			ResultSet rsConsultaDespesa = null;

			Element consultaDespesasEl = new Element("consultaDespesas");
			Element totaisConsultaDespesasEl = new Element("totaisConsultaDespesas");
			try {
				// Monta consulta SQL a ser executada
				StringBuffer sqlBuf = new StringBuffer();

				sqlBuf.append("SELECT ");
				// CAMPOS SELECIONADOS .....
				sqlBuf.append("FIN.DTNEG, ");
				sqlBuf.append("NAT.DESCRNAT, ");
				sqlBuf.append("PAR.NOMEPARC, ");
				sqlBuf.append("PAR.CODPARC, ");
				// Multiplying by RECDESP carries the title's sign into the value, and
				// totDesdobDesp and totBaixaDesp below add these signed values.
				sqlBuf.append("FIN.VLRDESDOB * FIN.RECDESP AS VlDesdob, "); // Composicao do total 1
				sqlBuf.append("PARC.NOMEPARC as NOMEPARC2, ");
				sqlBuf.append("FIN.VLRBAIXA * FIN.RECDESP AS VlBaixa, "); // Composicao do total 2
				sqlBuf.append("FIN.DHBAIXA, ");
				sqlBuf.append("FIN.RECDESP, ");
				sqlBuf.append("FIN.NUFIN, ");
				sqlBuf.append("FIN.CODEMP, ");
				sqlBuf.append("EMP.RAZAOSOCIAL ");
				// TABELAS ENVOLVIDAS COM A QUERY ...
				sqlBuf.append("FROM TGFFIN FIN ");
				sqlBuf.append(", TCSCON CON ");
				sqlBuf.append(", TGFPAR PARC ");
				sqlBuf.append(", TGFNAT NAT ");
				sqlBuf.append(", TGFPAR PAR ");
				sqlBuf.append(", TSIEMP EMP ");
				// CLAUSULAS ADOTADAS ......
				sqlBuf.append("WHERE FIN.NUMCONTRATO = CON.NUMCONTRATO ");
				// The same partner value is compared both to the contract's partner (PARC) and to
				// the title's partner (PAR), so a row matches through either one. When no partner
				// was given, the bound flag is 'S' and the clause is true for every row.
				sqlBuf.append("AND  (PARC.CODPARC = ? or PAR.CODPARC = ? or ? = 'S') ");
				// PARC is tied to the contract partner, so only titles linked to a contract in
				// TCSCON can appear.
				sqlBuf.append("AND PARC.CODPARC = CON.CODPARC ");
				sqlBuf.append("AND FIN.CODNAT = NAT.CODNAT ");
				sqlBuf.append("AND FIN.CODPARC = PAR.CODPARC ");
				sqlBuf.append("AND FIN.CODEMP  = EMP.CODEMP ");
				// Cost-center filter with the same all-or-one flag pattern as the partner filter.
				sqlBuf.append("AND (FIN.CODCENCUS = ? or ? = 'S')  AND ");
				// BETWEEN is inclusive at both ends, so titles negotiated on the start or end date
				// are included.
				sqlBuf.append(" ( FIN.DTNEG BETWEEN ? AND ?) AND ");
				sqlBuf.append("nullValue(FIN.PROVISAO, 'N') = 'N' ");
				// Despesa keeps natures above 199999 and the receita query keeps natures up to
				// 199999, so the two lists split the nature codes at the same boundary.
				sqlBuf.append("AND FIN.CODNAT > 199999 ");

				pstmConsultaDespesa = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

				// Seven placeholders are bound by position, so the order here must follow the SQL
				// text. With no partner in the request this binds 0, 0, 'S', and only the flag
				// makes the clause match.
				pstmConsultaDespesa.setBigDecimal(1, parametrosInformados.parceiro);
				pstmConsultaDespesa.setBigDecimal(2, parametrosInformados.parceiro);
				pstmConsultaDespesa.setString(3, parametrosInformados.todosParceiros);
				pstmConsultaDespesa.setBigDecimal(4, parametrosInformados.centroResultado);
				pstmConsultaDespesa.setString(5, parametrosInformados.todosCentrosResultados);
				// Both period dates are required: a missing datainicio or datafim leaves the
				// Timestamp null and getTime throws a NullPointerException before the query runs.
				pstmConsultaDespesa.setDate(6, new Date(parametrosInformados.dataInicio.getTime()));
				pstmConsultaDespesa.setDate(7, new Date(parametrosInformados.dataFim.getTime()));

				rsConsultaDespesa = pstmConsultaDespesa.executeQuery();

				// Reading the first row ahead lets the totals element be created only when at
				// least one row exists.
				boolean hasRegister = rsConsultaDespesa.next();
				if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
									// total geral
					double totDesdobDesp = 0;
					double totBaixaDesp = 0;
					while (hasRegister) {
						// getDouble returns 0 for a SQL NULL, so a row with no split value adds
						// nothing to the sum.
						totDesdobDesp += rsConsultaDespesa.getDouble("VlDesdob");
						totBaixaDesp += rsConsultaDespesa.getDouble("VlBaixa");
						consultaDespesasEl.addContent(montaXMLConsultaDespesa(rsConsultaDespesa));
						hasRegister = rsConsultaDespesa.next();
					} // Fim processo gravação XLM dados simples
					// Grava totalizadores obtidos nas consultas de cada dataset
					DecimalFormat dfValor = new DecimalFormat("###,##0.00");
					// Stores the magnitude regardless of sign: a signed sum of -500 is stored as
					// 500, so calculaTotalGeralClientes always subtracts it.
					resultadoGeralClientes.totDesdobDesp = totDesdobDesp > 0 ? totDesdobDesp : totDesdobDesp * -1;
					// The displayed total keeps its sign, so it can differ in sign from the stored
					// accumulator, for example -500.00 shown against 500 stored.
					XMLUtils.addContentElement(totaisConsultaDespesasEl, "totDesdobDesp",
							dfValor.format(totDesdobDesp));
					XMLUtils.addContentElement(totaisConsultaDespesasEl, "totBaixaDesp", dfValor.format(totBaixaDesp));
					consultaDespesasEl.addContent(totaisConsultaDespesasEl);
					// Fim grava totalizadores.
				}
			} finally {
				if (rsConsultaDespesa != null) {
					rsConsultaDespesa.close();
				}
			}

			return consultaDespesasEl;
		}

	/**
	 * Sums payroll events per reference, event, employee and department, and stores the signed
	 * grand total for the employee summary. Its period filter is applied to the payroll reference,
	 * not to a financial date.
	 */
	private Element processaConsultaEventosFunc() throws Exception {
		ResultSet rsConsultaEventosFunc = null;

		Element consultaEventosFuncsEl = new Element("consultaEventosFuncs");
		Element totaisConsultaEventosFuncsEl = new Element("totaisConsultaEventosFuncs");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("SELECT ");
			sqlBuf.append("BAS.REFERENCIA, ");
			sqlBuf.append("EVE.DESCREVENTO, ");
			// DECODE keeps the value positive for event type 1 and negates it for any other type.
			// A group with 1000 of type 1 and 200 of type 2 yields 800.
			sqlBuf.append("SUM(FOL.VLREVENTO * DECODE(FOL.TIPEVENTO, 1, 1, -1)) AS ValorEvento, ");
			sqlBuf.append("FUN.NOMEFUNC, DEP.DESCRDEP, ");
			sqlBuf.append("FOL.CODEVENTO ");
			sqlBuf.append("FROM TFPBAS BAS, TFPFOL FOL, TFPEVE EVE, TFPFUN FUN, TFPDEP DEP ");
			// Here the partner is matched against the employee's partner code, with the usual 'S'
			// flag to accept all.
			sqlBuf.append("WHERE ((FUN.CODPARC   = ?) OR (? = 'S')) AND ");
			sqlBuf.append("((DEP.CODCENCUS = ?) OR (? = 'S')) AND ");
			sqlBuf.append("( BAS.REFERENCIA >= ?) AND ");
			sqlBuf.append("( BAS.REFERENCIA <= ?) AND ");
			// Only event code 1 passes this filter, so every group carries that single code.
			sqlBuf.append("( FOL.CODEVENTO in (1)) ");
			sqlBuf.append("AND FOL.CODEVENTO=EVE.CODEVENTO ");
			sqlBuf.append("AND BAS.CODEMP = FOL.CODEMP ");
			sqlBuf.append("AND BAS.CODFUNC = FOL.CODFUNC ");
			sqlBuf.append("AND BAS.REFERENCIA = FOL.REFERENCIA ");
			sqlBuf.append("AND BAS.TIPFOLHA = FOL.TIPFOLHA ");
			sqlBuf.append("AND FOL.CODEMP=FUN.CODEMP ");
			sqlBuf.append("AND FOL.CODFUNC=FUN.CODFUNC ");
			sqlBuf.append("AND FUN.CODDEP=DEP.CODDEP ");
			// Employees whose partner is one of these fixed codes are always excluded, whatever
			// filter was sent.
			sqlBuf.append("AND FUN.CODPARC NOT IN (2827,2822,2847,2807,2832,2834) ");
			// Every non-aggregated selected column is listed in the GROUP BY, which the SUM above
			// requires.
			sqlBuf.append("Group by BAS.REFERENCIA ");
			sqlBuf.append(", EVE.DESCREVENTO ");
			sqlBuf.append(", FUN.NOMEFUNC, ");
			sqlBuf.append("DEP.DESCRDEP, ");
			sqlBuf.append("FOL.CODEVENTO ");

			pstmConsultaEventosFunc = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			// Six placeholders: partner, flag, cost center, flag, then the start and end of the
			// reference range.
			pstmConsultaEventosFunc.setBigDecimal(1, parametrosInformados.parceiro);
			pstmConsultaEventosFunc.setString(2, parametrosInformados.todosParceiros);
			pstmConsultaEventosFunc.setBigDecimal(3, parametrosInformados.centroResultado);
			pstmConsultaEventosFunc.setString(4, parametrosInformados.todosCentrosResultados);
			pstmConsultaEventosFunc.setDate(5, new Date(parametrosInformados.dataInicio.getTime()));
			pstmConsultaEventosFunc.setDate(6, new Date(parametrosInformados.dataFim.getTime()));

			rsConsultaEventosFunc = pstmConsultaEventosFunc.executeQuery();

			boolean hasRegister = rsConsultaEventosFunc.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totEvento = 0;
				while (hasRegister) {
					// VALOREVENTO matches the ValorEvento alias because JDBC labels are
					// case-insensitive.
					totEvento += rsConsultaEventosFunc.getDouble("VALOREVENTO");
					consultaEventosFuncsEl.addContent(montaXMLConsultaEventosFunc(rsConsultaEventosFunc));
					hasRegister = rsConsultaEventosFunc.next();
				} // Fim processo gravação XLM dados simples
				// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				// Stored with its sign, unlike the despesa and projetos totals, so
				// calculaTotalGeralFuncionarios subtracts it exactly as summed.
				resultadoGeralFuncs.totEventoFunc = totEvento;
				XMLUtils.addContentElement(totaisConsultaEventosFuncsEl, "totEvento", dfValor.format(totEvento));
				consultaEventosFuncsEl.addContent(totaisConsultaEventosFuncsEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaEventosFunc != null) {
				rsConsultaEventosFunc.close();
			}
		}

		return consultaEventosFuncsEl;
	}

	/**
	 * Lists billable service-order items for the client view, sums their hours and billed values,
	 * and stores the billed total as totHoras for the client summary.
	 */
	private Element processaConsultaFaturamento() throws Exception {
		ResultSet rsConsultaFaturamento = null;

		Element consultaFaturamentosEl = new Element("consultaFaturamentos");
		Element totaisConsultaFaturamentosEl = new Element("totaisConsultaFaturamentos");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();

			sqlBuf.append("SELECT ");
			sqlBuf.append("ITE.CODUSU, PAR.NOMEPARC, USU.NOMEUSU, ITE.INICEXEC, ");
			sqlBuf.append("OSE.NUMOS, ITE.NUMITEM,  ITE.HRINICIAL,  ITE.HRFINAL,   ");
			// TEMPGASTO divided by 60 gives TempoHoras; the loop below sums this into totTempo.
			sqlBuf.append("ITE.TEMPGASTO/60 AS TempoHoras, ");
			// QTDHORA holds an HHMM number, which this turns into minutes: 130 becomes 1 * 60 + 30
			// = 90.
			sqlBuf.append("FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100) AS horasReais, ");
			sqlBuf.append("FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100) AS horasExtras, ");
			// VLRFAT is billable normal minutes (hours minus both bonus columns, each NULL as 0)
			// times VLRHORAFAT over 60, plus the same for extra hours, with each part rounded to
			// two decimals. For QTDHORA 230, QTDHORABONIF 30 and rate 80: (150 - 30) * 80 / 60 =
			// 160.00.
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORABONIF/100) * 60 + MOD(ITE.QTDHORABONIF,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORACOMBONIF/100) * 60 + MOD(ITE.QTDHORACOMBONIF,100),0)) * ITE.VLRHORAFAT/60, 2) + ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTBONIF/100) * 60 + MOD(ITE.QTDHORAEXTBONIF,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTCOMBONIF/100) * 60 + MOD(ITE.QTDHORAEXTCOMBONIF,100),0)) * ITE.VLRHORAEXTFAT/60, 2) AS VLRFAT, ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORABONIF/100) * 60 + MOD(ITE.QTDHORABONIF,100),0) - ");
			// Same billable-minute difference divided by 60; in the example above qtdeHora is 120
			// / 60 = 2.00.
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORACOMBONIF/100) * 60 + MOD(ITE.QTDHORACOMBONIF,100),0))/60, 2) as qtdeHora, ");
			sqlBuf.append("ITE.VLRHORAFAT ");
			sqlBuf.append(" as vlrHoraFat, ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTBONIF/100) * 60 + MOD(ITE.QTDHORAEXTBONIF,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTCOMBONIF/100) * 60 + MOD(ITE.QTDHORAEXTCOMBONIF,100),0))/60, 2) AS qtdeHoraExtra, ");
			sqlBuf.append("ITE.VLRHORAEXTFAT ");
			sqlBuf.append(" as vlrHoraExtraFat, ");
			// Looks up the product of the three indices for the seller and for the month of
			// INICEXEC, or 0 when no row exists. A scalar subquery fails if TCSIE holds more than
			// one row for that seller and month.
			sqlBuf.append("NVL((SELECT INDICE1 * INDICE2 * INDICE3 FROM TCSIE I WHERE I.CODVEND = VEN.CODVEND AND I.REFERENCIA = TRUNC(ITE.INICEXEC,'MONTH')), 0) AS Faturamento, ");
			sqlBuf.append("CAST( ITE.TEMPGASTO AS FLOAT) AS TEMPGASTO, ");
			sqlBuf.append("TPO.DESCROPER, ");
			sqlBuf.append("CUS.DESCRCENCUS ");

			sqlBuf.append("FROM TCSITE ITE, TCSOSE OSE, TGFCAB CAB, TGFPAR PAR, TSIUSU USU, TGFVEN VEN, TSICUS CUS, TGFPRO SER, TGFPRO PRO, TGFTOP TPO ");
			// The period here filters the execution date INICEXEC, not a financial date.
			sqlBuf.append("WHERE (ITE.INICEXEC BETWEEN ? AND ? ) AND");
			// Only items of service orders without a contract, not marked as rework and outside
			// the two fixed service codes are billed.
			sqlBuf.append("( OSE.NUMCONTRATO is null )  AND");
			sqlBuf.append("( ITE.RETRABALHO <> 'S')  AND");
			sqlBuf.append("( ITE.CODSERV NOT IN (50714,50114))");
			// Filters by the client partner of the service order; the employee variant filters by
			// the executing user's partner instead.
			sqlBuf.append("AND ((PAR.CODPARC = ?) OR (? = 'S'))");
			sqlBuf.append("AND ITE.NUMOS = OSE.NUMOS ");
			sqlBuf.append("AND OSE.CODPARC = PAR.CODPARC ");
			sqlBuf.append("AND ITE.CODUSU = USU.CODUSU ");
			sqlBuf.append("AND USU.CODPARC = VEN.CODPARC ");
			sqlBuf.append("AND ITE.CODSERV = SER.CODPROD ");
			sqlBuf.append("AND ITE.CODPROD = PRO.CODPROD ");
			sqlBuf.append("AND OSE.NUNOTA = CAB.NUNOTA ");
			sqlBuf.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
			sqlBuf.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
			sqlBuf.append("AND CAB.CODCENCUS = CUS.CODCENCUS ");

			pstmConsultaFaturamento = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			// Binding order differs from the financial queries: here the two dates come first,
			// then partner and flag.
			pstmConsultaFaturamento.setDate(1, new Date(parametrosInformados.dataInicio.getTime()));
			pstmConsultaFaturamento.setDate(2, new Date(parametrosInformados.dataFim.getTime()));
			pstmConsultaFaturamento.setBigDecimal(3, parametrosInformados.parceiro);
			pstmConsultaFaturamento.setString(4, parametrosInformados.todosParceiros);

			rsConsultaFaturamento = pstmConsultaFaturamento.executeQuery();

			boolean hasRegister = rsConsultaFaturamento.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totTempo = 0;
				double totHoras = 0;
				while (hasRegister) {
					totTempo += rsConsultaFaturamento.getDouble("TempoHoras");
					// totHoras sums the billed value VLRFAT, not hours, and that money total
					// becomes the base of the client summary.
					totHoras += rsConsultaFaturamento.getDouble("VLRFAT");
					consultaFaturamentosEl.addContent(montaXMLConsultaFaturamento(rsConsultaFaturamento));
					hasRegister = rsConsultaFaturamento.next();
				} // Fim processo gravação XLM dados simples
				// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				// Only the billed total goes into the accumulator; totTempo is shown in the report
				// but never used in a summary.
				resultadoGeralClientes.totHoras = totHoras;
				XMLUtils.addContentElement(totaisConsultaFaturamentosEl, "totTempo", dfValor.format(totTempo));
				XMLUtils.addContentElement(totaisConsultaFaturamentosEl, "totHoras", dfValor.format(totHoras));
				consultaFaturamentosEl.addContent(totaisConsultaFaturamentosEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaFaturamento != null) {
				rsConsultaFaturamento.close();
			}
		}

		return consultaFaturamentosEl;
	}

	/**
	 * Same item query as processaConsultaFaturamento except for the partner filter. It stores its
	 * billed total as totHorasFunc for the employee summary.
	 */
	private Element processaConsultaFaturamentoFuncionario() throws Exception {
		ResultSet rsConsultaFaturamentoFunc = null;

		Element consultaFaturamentoFuncsEl = new Element("consultaFaturamentoFuncs");
		Element totaisConsultaFaturamentoFuncsEl = new Element("totaisConsultaFaturamentoFuncs");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("SELECT ");
			sqlBuf.append("ITE.CODUSU, PAR.NOMEPARC, USU.NOMEUSU, ITE.INICEXEC, ");
			sqlBuf.append("OSE.NUMOS, ITE.NUMITEM,  ITE.HRINICIAL,  ITE.HRFINAL,   ");
			sqlBuf.append("ITE.TEMPGASTO/60 AS TempoHoras, ");
			sqlBuf.append("FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100) AS horasReais, ");
			sqlBuf.append("FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100) AS horasExtras, ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORABONIF/100) * 60 + MOD(ITE.QTDHORABONIF,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORACOMBONIF/100) * 60 + MOD(ITE.QTDHORACOMBONIF,100),0)) * ITE.VLRHORAFAT/60, 2) + ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTBONIF/100) * 60 + MOD(ITE.QTDHORAEXTBONIF,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTCOMBONIF/100) * 60 + MOD(ITE.QTDHORAEXTCOMBONIF,100),0)) * ITE.VLRHORAEXTFAT/60, 2) AS VLRFAT, ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORABONIF/100) * 60 + MOD(ITE.QTDHORABONIF,100),0) - ");
			sqlBuf.append("NVL(FLOOR(ITE.QTDHORACOMBONIF/100) * 60 + MOD(ITE.QTDHORACOMBONIF,100),0))/60, 2) as qtdeHora, ");
			sqlBuf.append("ITE.VLRHORAFAT ");
			sqlBuf.append(" as vlrHoraFat, ");
			sqlBuf.append("ROUND((NVL(FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTBONIF/100) * 60 + MOD(ITE.QTDHORAEXTBONIF,100),0) - ");
			sqlBuf.append(" NVL(FLOOR(ITE.QTDHORAEXTCOMBONIF/100) * 60 + MOD(ITE.QTDHORAEXTCOMBONIF,100),0))/60, 2) AS qtdeHoraExtra, ");
			sqlBuf.append("ITE.VLRHORAEXTFAT ");
			sqlBuf.append(" as vlrHoraExtraFat, ");
			sqlBuf.append("NVL((SELECT INDICE1 * INDICE2 * INDICE3 FROM TCSIE I WHERE I.CODVEND = VEN.CODVEND AND I.REFERENCIA = TRUNC(ITE.INICEXEC,'MONTH')), 0) AS Faturamento, ");
			sqlBuf.append("CAST( ITE.TEMPGASTO AS FLOAT) AS TEMPGASTO, ");
			sqlBuf.append("TPO.DESCROPER, ");
			sqlBuf.append("CUS.DESCRCENCUS ");

			sqlBuf.append("FROM TCSITE ITE, TCSOSE OSE, TGFCAB CAB, TGFPAR PAR, TSIUSU USU, TGFVEN VEN, TSICUS CUS, TGFPRO SER, TGFPRO PRO, TGFTOP TPO ");
			sqlBuf.append("WHERE (ITE.INICEXEC BETWEEN ? AND ? ) AND");
			sqlBuf.append("( OSE.NUMCONTRATO is null )  AND");
			sqlBuf.append("( ITE.RETRABALHO <> 'S')  AND");
			sqlBuf.append("( ITE.CODSERV NOT IN (50714,50114))");
			// Filtra pelo parceiro vinculado ao usuário executante
			sqlBuf.append("AND ((USU.CODPARC = ?) OR (? = 'S')) ");
			sqlBuf.append("AND ITE.NUMOS = OSE.NUMOS ");
			sqlBuf.append("AND OSE.CODPARC = PAR.CODPARC ");
			sqlBuf.append("AND ITE.CODUSU = USU.CODUSU ");
			sqlBuf.append("AND USU.CODPARC = VEN.CODPARC ");
			sqlBuf.append("AND ITE.CODSERV = SER.CODPROD ");
			sqlBuf.append("AND ITE.CODPROD = PRO.CODPROD ");
			sqlBuf.append("AND OSE.NUNOTA = CAB.NUNOTA ");
			sqlBuf.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
			sqlBuf.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
			sqlBuf.append("AND CAB.CODCENCUS = CUS.CODCENCUS ");

			// Four placeholders bound in the same order as the client version: start date, end
			// date, partner, flag.
			pstmConsultaFaturamentoFunc = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			pstmConsultaFaturamentoFunc.setDate(1, new Date(parametrosInformados.dataInicio.getTime()));
			pstmConsultaFaturamentoFunc.setDate(2, new Date(parametrosInformados.dataFim.getTime()));
			pstmConsultaFaturamentoFunc.setBigDecimal(3, parametrosInformados.parceiro);
			pstmConsultaFaturamentoFunc.setString(4, parametrosInformados.todosParceiros);

			rsConsultaFaturamentoFunc = pstmConsultaFaturamentoFunc.executeQuery();

			boolean hasRegister = rsConsultaFaturamentoFunc.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totTempoFunc = 0;
				double totHorasFunc = 0;
				while (hasRegister) {
					totTempoFunc += rsConsultaFaturamentoFunc.getDouble("TempoHoras");
					// As on the client side, this sums the money value VLRFAT, which is the base
					// of every percentage in the employee summary.
					totHorasFunc += rsConsultaFaturamentoFunc.getDouble("VLRFAT");
					consultaFaturamentoFuncsEl.addContent(montaXMLConsultaFaturamentoFunc(rsConsultaFaturamentoFunc));
					hasRegister = rsConsultaFaturamentoFunc.next();
				} // Fim processo gravação XLM dados simples
					// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				resultadoGeralFuncs.totHorasFunc = totHorasFunc;
				XMLUtils.addContentElement(totaisConsultaFaturamentoFuncsEl, "totTempoFunc",
						dfValor.format(totTempoFunc));
				XMLUtils.addContentElement(totaisConsultaFaturamentoFuncsEl, "totHorasFunc",
						dfValor.format(totHorasFunc));
				consultaFaturamentoFuncsEl.addContent(totaisConsultaFaturamentoFuncsEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaFaturamentoFunc != null) {
				rsConsultaFaturamentoFunc.close();
			}
		}

		return consultaFaturamentoFuncsEl;
	}

	/**
	 * Lists commissions for service items, filtered through the seller's partner, and stores their
	 * sum as totProdFunc.
	 */
	private Element processaConsultaProdutividadePagaFuncionario() throws Exception {
		ResultSet rsConsultaProdutividadeFunc = null;

		Element consultaProdutividadesFuncEl = new Element("consultaProdutividadeFuncs");
		Element totaisConsultaProdutividadesFuncEl = new Element("totaisConsultaProdutividadeFuncs");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();

			sqlBuf.append("SELECT ");
			// DISTINCT collapses identical output rows, so if the joins produce the same row twice
			// its VlrComissao is listed and summed only once.
			sqlBuf.append(" DISTINCT ");
			sqlBuf.append("ITE.CODUSU As CodExecutante, ");
			sqlBuf.append("USU.NOMEUSU As NomeExecutante, ");
			sqlBuf.append("COM.REFERENCIA As RefComissao, ");
			sqlBuf.append("PAR.NOMEPARC As NomeCliente, ");
			sqlBuf.append("ITE.INICEXEC As DtExec, ");
			sqlBuf.append("OSE.NUMOS As NroOS, ");
			sqlBuf.append("ITE.NUMITEM As NroItem, ");
			sqlBuf.append("ITE.HRINICIAL As HoraInicial, ");
			sqlBuf.append("ITE.HRFINAL As HoraFinal, ");
			// Unlike the faturamento queries, all durations here are converted to hours and
			// rounded to two decimals inside SQL.
			sqlBuf.append("ROUND(ITE.TEMPGASTO/60,2) As TempoBase10, ");
			sqlBuf.append("ROUND((FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100))/60,2) As HorasReais, ");
			sqlBuf.append("ROUND((FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100))/60,2) As HorasExtras, ");
			// TCSIE is an inner join in this query, so items whose seller has no index row for the
			// month are dropped rather than shown with 0.
			sqlBuf.append("(IE.INDICE1 * IE.INDICE2 * IE.INDICE3) As IndiceProdutividade, ");
			sqlBuf.append("COM.VLRCOM As VlrComissao,  ");
			// DESCROPER is NULL for service orders with no NUNOTA; otherwise it is fetched through
			// the order's header and operation type.
			sqlBuf.append("CASE WHEN OSE.NUNOTA IS NULL THEN NULL ELSE (SELECT TPO.DESCROPER FROM TGFCAB CAB, TGFTOP TPO WHERE CAB.NUNOTA = OSE.NUNOTA AND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) END AS DESCROPER ");

			// The three LEFT JOINs from TGFCOM contribute no selected columns.
			sqlBuf.append("FROM TCSOSE OSE, TCSITE ITE, TSIUSU USU, TGFCOM COM LEFT JOIN TFPMOV MOV ON COM.REFERENCIA = MOV.REFERENCIA AND COM.CODEVENTO = MOV.CODEVENTO  AND COM.SEQUENCIA = MOV.SEQUENCIA AND COM.CODFUNC = MOV.CODFUNC LEFT JOIN TGFFIN FIP ON COM.NUFIN = FIP.NUFIN LEFT JOIN TGFFIN FIN ON COM.NUFINORIG = FIN.NUFIN, TGFPAR PAR, TCSIE IE, TGFVEN VEN ");
			sqlBuf.append("WHERE OSE.NUMOS = ITE.NUMOS ");
			sqlBuf.append("AND ITE.CODUSU = USU.CODUSU ");
			sqlBuf.append("AND COM.NUMOSORIG = ITE.NUMOS ");
			sqlBuf.append("AND COM.NUMITEMORIG = ITE.NUMITEM ");
			sqlBuf.append("AND COM.NUMOSORIG = OSE.NUMOS ");
			sqlBuf.append("AND OSE.CODPARC = PAR.CODPARC ");
			sqlBuf.append("AND IE.CODVEND = COM.CODVEND ");
			// The index reference is matched as text, built by prefixing '01' to the month and
			// year of INICEXEC.
			sqlBuf.append("AND IE.REFERENCIA = '01' || TO_CHAR(ITE.INICEXEC,'MM/YYYY') ");
			sqlBuf.append("AND VEN.CODVEND = COM.CODVEND ");
			// The partner is compared with the seller's partner code from TGFVEN, with the usual
			// 'S' flag to accept all.
			sqlBuf.append("AND (( VEN.CODPARC = ?  OR ? = 'S') AND ");
			sqlBuf.append(" ( COM.REFERENCIA= ?) ");
			sqlBuf.append(" ) ");
			// Ordered by executor first, so each employee's commissions appear together in the
			// report.
			sqlBuf.append("ORDER BY CodExecutante, RefComissao, IndiceProdutividade, NomeCliente, DtExec ");

			pstmConsultaProdutividadeFunc = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			// Only three placeholders: partner, flag and the commission reference. dataFim is
			// never bound here, so the period end does not limit this list.
			pstmConsultaProdutividadeFunc.setBigDecimal(1, parametrosInformados.parceiro);
			pstmConsultaProdutividadeFunc.setString(2, parametrosInformados.todosParceiros);
			// A referência da comissão é comparada com a data inicial do período
			pstmConsultaProdutividadeFunc.setDate(3, new Date(parametrosInformados.dataInicio.getTime()));

			rsConsultaProdutividadeFunc = pstmConsultaProdutividadeFunc.executeQuery();

			boolean hasRegister = rsConsultaProdutividadeFunc.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totProdFunc = 0;
				while (hasRegister) {
					// getDouble yields 0 for a NULL VLRCOM, so such rows are listed but add
					// nothing.
					totProdFunc += rsConsultaProdutividadeFunc.getDouble("VlrComissao");
					consultaProdutividadesFuncEl.addContent(montaXMLConsultaProdutividadeFunc(rsConsultaProdutividadeFunc));
					hasRegister = rsConsultaProdutividadeFunc.next();
				} // Fim processo gravação XLM dados simples
					// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				resultadoGeralFuncs.totProdFunc = totProdFunc;
				XMLUtils.addContentElement(totaisConsultaProdutividadesFuncEl, "totProdFunc",
						dfValor.format(totProdFunc));
				consultaProdutividadesFuncEl.addContent(totaisConsultaProdutividadesFuncEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaProdutividadeFunc != null) {
				rsConsultaProdutividadeFunc.close();
			}
		}

		return consultaProdutividadesFuncEl;
	}

	/**
	 * Client-side counterpart of the employee commission list, filtered by the service order's
	 * client partner. Its sum goes into totProd for the client summary.
	 */
	private Element processaConsultaProdutividadePaga() throws Exception {
		ResultSet rsConsultaProdutividade = null;

		Element consultaProdutividadesEl = new Element("consultaProdutividades");
		Element totaisConsultaProdutividadesEl = new Element("totaisConsultaProdutividade");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();

			sqlBuf.append("SELECT ");
			sqlBuf.append(" DISTINCT ");
			sqlBuf.append("ITE.CODUSU As CodExecutante, ");
			sqlBuf.append("USU.NOMEUSU As NomeExecutante, ");
			sqlBuf.append("COM.REFERENCIA As RefComissao, ");
			sqlBuf.append("PAR.NOMEPARC As NomeCliente, ");
			sqlBuf.append("ITE.INICEXEC As DtExec, ");
			sqlBuf.append("OSE.NUMOS As NroOS, ");
			sqlBuf.append("ITE.NUMITEM As NroItem, ");
			sqlBuf.append("ITE.HRINICIAL As HoraInicial, ");
			sqlBuf.append("ITE.HRFINAL As HoraFinal, ");
			sqlBuf.append("ROUND(ITE.TEMPGASTO/60,2) As TempoBase10, ");
			sqlBuf.append("ROUND((FLOOR(ITE.QTDHORA/100) * 60 + MOD(ITE.QTDHORA,100))/60,2) As HorasReais, ");
			sqlBuf.append("ROUND((FLOOR(ITE.QTDHORAEXT/100) * 60 + MOD(ITE.QTDHORAEXT,100))/60,2) As HorasExtras, ");
			sqlBuf.append("(IE.INDICE1 * IE.INDICE2 * IE.INDICE3) As IndiceProdutividade, ");
			sqlBuf.append("COM.VLRCOM As VlrComissao,  ");
			sqlBuf.append("CASE WHEN OSE.NUNOTA IS NULL THEN NULL ELSE (SELECT TPO.DESCROPER FROM TGFCAB CAB, TGFTOP TPO WHERE CAB.NUNOTA = OSE.NUNOTA AND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) END AS DESCROPER ");
			sqlBuf.append("FROM TCSOSE OSE, TCSITE ITE, TSIUSU USU, TGFCOM COM LEFT JOIN TFPMOV MOV ON COM.REFERENCIA = MOV.REFERENCIA AND COM.CODEVENTO = MOV.CODEVENTO  AND COM.SEQUENCIA = MOV.SEQUENCIA AND COM.CODFUNC = MOV.CODFUNC LEFT JOIN TGFFIN FIP ON COM.NUFIN = FIP.NUFIN LEFT JOIN TGFFIN FIN ON COM.NUFINORIG = FIN.NUFIN, TGFPAR PAR, TCSIE IE, TGFVEN VEN ");
			sqlBuf.append("WHERE OSE.NUMOS = ITE.NUMOS ");
			sqlBuf.append("AND ITE.CODUSU = USU.CODUSU ");
			sqlBuf.append("AND COM.NUMOSORIG = ITE.NUMOS ");
			sqlBuf.append("AND COM.NUMITEMORIG = ITE.NUMITEM ");
			sqlBuf.append("AND COM.NUMOSORIG = OSE.NUMOS ");
			sqlBuf.append("AND OSE.CODPARC = PAR.CODPARC ");
			sqlBuf.append("AND IE.CODVEND = COM.CODVEND ");
			sqlBuf.append("AND IE.REFERENCIA = '01' || TO_CHAR(ITE.INICEXEC,'MM/YYYY') ");
			sqlBuf.append("AND VEN.CODVEND = COM.CODVEND ");
			// Differs from the employee variant only in this partner column and in the ordering
			// below.
			sqlBuf.append("AND (( PAR.CODPARC = ?  OR ? = 'S')  AND ");
			sqlBuf.append(" ( COM.REFERENCIA= ?) ");
			sqlBuf.append(" ) ");
			// Ordered by client name first, so the list groups commissions per client.
			sqlBuf.append("ORDER BY NomeCliente, RefComissao, IndiceProdutividade, NomeExecutante, DtExec ");

			pstmConsultaProdutividade = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			pstmConsultaProdutividade.setBigDecimal(1, parametrosInformados.parceiro);
			pstmConsultaProdutividade.setString(2, parametrosInformados.todosParceiros);
			// A referência da comissão é comparada com a data inicial do período
			pstmConsultaProdutividade.setDate(3, new Date(parametrosInformados.dataInicio.getTime()));

			rsConsultaProdutividade = pstmConsultaProdutividade.executeQuery();

			boolean hasRegister = rsConsultaProdutividade.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totProd = 0;
				while (hasRegister) {
					totProd += rsConsultaProdutividade.getDouble("VlrComissao");
					consultaProdutividadesEl.addContent(montaXMLConsultaProdutividade(rsConsultaProdutividade));
					hasRegister = rsConsultaProdutividade.next();
				} // Fim processo gravação XLM dados simples
					// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				// This sum is what calculaTotalGeralClientes subtracts as totProd.
				resultadoGeralClientes.totProd = totProd;
				XMLUtils.addContentElement(totaisConsultaProdutividadesEl, "totProd", dfValor.format(totProd));
				consultaProdutividadesEl.addContent(totaisConsultaProdutividadesEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaProdutividade != null) {
				rsConsultaProdutividade.close();
			}
		}

		return consultaProdutividadesEl;
	}

	/**
	 * Lists settled expense titles in a fixed set of natures for the partner, and stores the
	 * absolute split total as totDesdobProj for the employee summary. This query ignores the
	 * cost-center filter.
	 */
	private Element processaConsultaProjetos() throws Exception {
		ResultSet rsConsultaProjeto = null;

		Element consultaProjetosEl = new Element("consultaProjetos");
		Element totaisConsultaProjetosEl = new Element("totaisConsultaProjetos");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("SELECT ");
			sqlBuf.append("PAR.NOMEPARC, ");
			sqlBuf.append("FIN.DHBAIXA, ");
			sqlBuf.append("FIN.DTNEG, ");
			sqlBuf.append("NAT.DESCRNAT, ");
			// Multiplied by RECDESP, which the WHERE clause fixes at -1, so both values arrive
			// negative.
			sqlBuf.append("FIN.VLRBAIXA  * FIN.RECDESP As ValorBaixa, ");
			sqlBuf.append("FIN.VLRDESDOB * FIN.RECDESP As ValorDesdob, ");
			sqlBuf.append("FIN.HISTORICO ");

			sqlBuf.append("FROM TGFFIN FIN, TGFPAR PAR, TGFNAT NAT ");
			sqlBuf.append(" WHERE ((FIN.CODPARC = ?) OR");
			sqlBuf.append(" (? = 'S')) ");
			sqlBuf.append(" AND FIN.CODPARC = PAR.CODPARC ");
			sqlBuf.append(" AND FIN.CODNAT = NAT.CODNAT ");
			// Only titles whose nature is in this fixed list are included.
			sqlBuf.append(" AND (( FIN.CODNAT in (220101,220102,220103,220104,220105,220201,220202,220203,220204,220205,210300))  AND ");
			// The period filters the settlement date DHBAIXA, so titles still unsettled have a
			// NULL DHBAIXA and never match.
			sqlBuf.append("  ( FIN.DHBAIXA >= ?) AND ");
			sqlBuf.append("  ( FIN.DHBAIXA <= ?) AND ");
			sqlBuf.append("  ( FIN.RECDESP = -1)) ");
			sqlBuf.append(" ORDER BY ");
			sqlBuf.append("FIN.DTNEG, ");
			sqlBuf.append("NAT.DESCRNAT, ");
			sqlBuf.append("FIN.VLRDESDOB, ");
			sqlBuf.append("FIN.VLRBAIXA, ");
			sqlBuf.append("FIN.HISTORICO ");

			pstmConsultaProjeto = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			// Four placeholders: partner, flag, then the settlement range start and end.
			pstmConsultaProjeto.setBigDecimal(1, parametrosInformados.parceiro);
			pstmConsultaProjeto.setString(2, parametrosInformados.todosParceiros);
			pstmConsultaProjeto.setDate(3, new Date(parametrosInformados.dataInicio.getTime()));
			pstmConsultaProjeto.setDate(4, new Date(parametrosInformados.dataFim.getTime()));

			rsConsultaProjeto = pstmConsultaProjeto.executeQuery();

			boolean hasRegister = rsConsultaProjeto.next();
			if (hasRegister) { // Alguns valores lidos nesta consulta também serão acumulados para montagem do
								// total geral
				double totBaixaProj = 0;
				double totDesdobProj = 0;
				while (hasRegister) {
					// Upper-case labels still match the ValorBaixa and ValorDesdob aliases, since
					// JDBC label lookup is case-insensitive.
					totBaixaProj += rsConsultaProjeto.getDouble("VALORBAIXA");
					totDesdobProj += rsConsultaProjeto.getDouble("VALORDESDOB");
					consultaProjetosEl.addContent(montaXMLConsultaProjeto(rsConsultaProjeto));
					hasRegister = rsConsultaProjeto.next();
				} // Fim processo gravação XLM dados simples
					// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				// With rows of 300 and 200 the signed sum is -500, which is stored as 500 so the
				// employee summary subtracts a positive amount. The totals element below still
				// shows -500.00.
				resultadoGeralFuncs.totDesdobProj = totDesdobProj > 0 ? totDesdobProj : totDesdobProj * -1;
				XMLUtils.addContentElement(totaisConsultaProjetosEl, "totBaixaProj", dfValor.format(totBaixaProj));
				XMLUtils.addContentElement(totaisConsultaProjetosEl, "totDesdobProj", dfValor.format(totDesdobProj));
				consultaProjetosEl.addContent(totaisConsultaProjetosEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaProjeto != null) {
				rsConsultaProjeto.close();
			}
		}

		return consultaProjetosEl;
	}

	/**
	 * Lists revenue rows with the pass-through split per row and four totals. Nothing from this
	 * step reaches the summaries, because it writes no accumulator.
	 */
	private Element processaConsultaReceita() throws Exception {
		ResultSet rsConsultaReceita = null;

		Element consultaReceitasEl = new Element("consultaReceitas");
		Element totaisConsultaReceitasEl = new Element("totaisConsultaReceitas");
		try {
			// Monta consulta SQL a ser executada
			StringBuffer sqlBuf = new StringBuffer();

			sqlBuf.append("SELECT ");
			sqlBuf.append("FIN.DTNEG, NAT.DESCRNAT, PAR.NOMEPARC, ");
			sqlBuf.append("FIN.VLRDESDOB * FIN.RECDESP AS VlDesdob, ");
			sqlBuf.append("FIN.VLRBAIXA * FIN.RECDESP AS VlBaixa, ");
			// For VlBaixa 1000 and AD_REPASSE 20, ValorRepasseSNK is 1000 * 20 / 100 = 200 and
			// ValorBP is 1000 - 200 = 800.
			sqlBuf.append("CRN.AD_REPASSE As PercRepasse, ");
			sqlBuf.append("((FIN.VLRBAIXA * FIN.RECDESP) * CRN. AD_REPASSE)/100 as ValorRepasseSNK, ");
			sqlBuf.append("(FIN.VLRBAIXA * FIN.RECDESP) - (((FIN.VLRBAIXA * FIN.RECDESP) * CRN.AD_REPASSE)/100) AS ValorBP, ");
			sqlBuf.append("FIN.DHBAIXA, FIN.RECDESP, FIN.NUFIN, FIN.CODEMP, EMP.RAZAOSOCIAL ");
			sqlBuf.append("FROM FINRAT FIN ");
			sqlBuf.append(", TGFNAT NAT, TGFPAR PAR, TSIEMP EMP, TGFCRN CRN ");
			sqlBuf.append("WHERE ( FIN.CODPARC = ? OR ? = 'S') ");
			sqlBuf.append("AND FIN.CODNAT = NAT.CODNAT ");
			sqlBuf.append("AND FIN.CODPARC = PAR.CODPARC ");
			sqlBuf.append("AND FIN.CODEMP  = EMP.CODEMP ");
			// The TGFCRN join needs a row for the title's cost center and nature; titles without
			// one are left out of the list.
			sqlBuf.append("AND FIN.CODCENCUS = CRN.CODCENCUS ");
			sqlBuf.append("AND FIN.CODNAT    = CRN.CODNAT ");
			sqlBuf.append("AND ( FIN.CODCENCUS = ? OR ? = 'S') AND ");
			// Filters on the negotiation date DTNEG, inclusive at both ends.
			sqlBuf.append("FIN.DTNEG BETWEEN ? AND ? AND ");
			sqlBuf.append("nullValue(FIN.PROVISAO, 'N') = 'N' ");
			// Complements the despesa query's boundary on natures.
			sqlBuf.append("AND FIN.CODNAT <= 199999");

			pstmConsultaReceita = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

			// Six placeholders: partner, flag, cost center, flag, start date, end date.
			pstmConsultaReceita.setBigDecimal(1, parametrosInformados.parceiro);
			pstmConsultaReceita.setString(2, parametrosInformados.todosParceiros);
			pstmConsultaReceita.setBigDecimal(3, parametrosInformados.centroResultado);
			pstmConsultaReceita.setString(4, parametrosInformados.todosCentrosResultados);
			pstmConsultaReceita.setDate(5, new Date(parametrosInformados.dataInicio.getTime()));
			pstmConsultaReceita.setDate(6, new Date(parametrosInformados.dataFim.getTime()));

			rsConsultaReceita = pstmConsultaReceita.executeQuery();

			boolean hasRegister = rsConsultaReceita.next();
			// The four sums are only written into the totals element; none is copied into
			// resultadoGeralClientes.
			if (hasRegister) {
				double totDesdobRec = 0;
				double totBaixaRec = 0;
				double totRepasse = 0;
				double totBP = 0;
				while (hasRegister) {
					totDesdobRec += rsConsultaReceita.getDouble("VlDesdob");
					totBaixaRec += rsConsultaReceita.getDouble("VlBaixa");
					totRepasse += rsConsultaReceita.getDouble("ValorRepasseSNK");
					totBP += rsConsultaReceita.getDouble("ValorBP");
					consultaReceitasEl.addContent(montaXMLConsultaReceita(rsConsultaReceita));
					hasRegister = rsConsultaReceita.next();
				} // Fim processo gravação XLM dados simples
				// Grava totalizadores obtidos nas consultas de cada dataset
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				XMLUtils.addContentElement(totaisConsultaReceitasEl, "totDesdobRec", dfValor.format(totDesdobRec));
				XMLUtils.addContentElement(totaisConsultaReceitasEl, "totBaixaRec", dfValor.format(totBaixaRec));
				XMLUtils.addContentElement(totaisConsultaReceitasEl, "totRepasse",  dfValor.format(totRepasse));
				XMLUtils.addContentElement(totaisConsultaReceitasEl, "totBP",       dfValor.format(totBP));
				consultaReceitasEl.addContent(totaisConsultaReceitasEl);
				// Fim grava totalizadores.
			}
		} finally {
			if (rsConsultaReceita != null) {
				rsConsultaReceita.close();
			}
		}

		return consultaReceitasEl;
	}

	/**
	 * Converts the request element into bind-ready values. Every missing partner or cost center
	 * becomes 0 plus an 'S' flag, so each query's "column = ? OR ? = 'S'" clause matches every
	 * row.
	 */
	private class ParametrosInformados {
		private BigDecimal centroResultado;
		private BigDecimal parceiro;
		private String todosCentrosResultados;
		private String todosParceiros;
		private Timestamp dataFim;
		private Timestamp dataInicio;

		/**
		 * Reads the child elements parceiro, centroResultado and periodo. Parsing errors from the
		 * helpers propagate to resolveCalculo.
		 */
		public ParametrosInformados(Element parametros) throws Exception {
			super();

			dataFim = null;
			dataInicio = null;

			Element parceiroEl = parametros.getChild("parceiro");
			parceiro = XMLUtils.getContentAsBigDecimal(parceiroEl);
			// Example: with no partner value, the queries receive 0 and 'S', and the 'S' side of
			// each OR makes the filter pass. A real code such as 15 gives 15 and 'N', so only
			// equality can pass.
			if (parceiro == null) {
				todosParceiros = "S";
				parceiro = BigDecimalUtil.valueOf(0L);
			} else {
				todosParceiros = "N";
			}

			Element centroResultadoEl = parametros.getChild("centroResultado");
			centroResultado = XMLUtils.getContentAsBigDecimal(centroResultadoEl);
			if (centroResultado == null) {
				todosCentrosResultados = "S";
				centroResultado = BigDecimalUtil.valueOf(0L);
			} else {
				todosCentrosResultados = "N";
			}

			// Dates come from the datainicio and datafim attributes of periodo. When periodo is
			// absent, or getEmptyAsNull returns null, the matching Timestamp stays null and the
			// later getTime call in the queries fails.
			Element periodo = parametros.getChild("periodo");
			String strDataInicio = null;
			String strDataFim = null;
			if (periodo != null) {
				strDataInicio = StringUtils.getEmptyAsNull(periodo
						.getAttributeValue("datainicio"));
				strDataFim = StringUtils.getEmptyAsNull(periodo
						.getAttributeValue("datafim"));
			}
			if (strDataInicio != null) {
				dataInicio = TimeUtils.buildTimestamp(strDataInicio);
			}
			if (strDataFim != null) {
				dataFim = TimeUtils.buildTimestamp(strDataFim);
			}
		}
	}

	/**
	 * Holds the client totals between the query steps and calculaTotalGeralClientes: totDesdobDesp
	 * from despesa (stored as absolute value), totHoras from the faturamento VLRFAT sum, totProd
	 * from the commission sum.
	 */
	private class ResultadoGeralClientes {
		private double totDesdobDesp = 0.0;
		private double totHoras = 0.0;
		private double totProd = 0.0;
	}

	/**
	 * Holds the employee totals between the query steps and calculaTotalGeralFuncionarios:
	 * totDesdobProj from projetos (absolute value), totHorasFunc from the employee VLRFAT sum,
	 * totProdFunc from the commissions, and totEventoFunc from the signed event sum.
	 */
	private class ResultadoGeralFuncs {
		private double totDesdobProj = 0.0;
		private double totHorasFunc = 0.0;
		private double totProdFunc = 0.0;
		private double totEventoFunc = 0.0;
	}
}
