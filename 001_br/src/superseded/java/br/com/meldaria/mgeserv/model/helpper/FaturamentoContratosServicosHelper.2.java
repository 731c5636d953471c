package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoContratosServicosHelper
{

	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramBilFaixa;
	private boolean paramfatContSeq;

	public static final class DadosProRata
	{
		private double vlrTotal;
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;

		public DadosProRata()
		{
			contDesinstal = 0;
			vlrTotal = 0;
		}

		public int getContCompleto()
		{
			return contCompleto;
		}

		public int getContDesinstal()
		{
			return contDesinstal;
		}

		public int getContInstal()
		{
			return contInstal;
		}

		public double getVlrTotal()
		{
			return vlrTotal;
		}
	}

	private static class FinanceiroInfo
	{
		BigDecimal vlrFinPend;
		int qtdFinPend;
	}

	public static Element buildServicosComplementaresDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter) throws Exception
	{
		Element servicosComplementares = new Element("servicosComplementares");
		// Without chkOSExecutada the element is returned empty and no query runs.
		if (!cfg.chkOSExecutada)
		{
			return servicosComplementares;
		}

		// montar o filtro personalizado
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO.CompiledCriteria compiledCriteria = null;
		if (personalFilter != null)
		{
			String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
			if (!StringUtils.isEmpty(expression))
			{
				Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
			}
		}

		StringBuffer personalFilterSql = new StringBuffer();
		Collection<Object> personalFilterParams = new ArrayList<Object>();
		if (compiledCriteria != null)
		{
			// The personal filter is compiled against CabecalhoNota and wrapped in an EXISTS
			// correlated on NUNOTA, so it narrows the rows without changing the columns selected.
			personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
			if (!StringUtils.isEmpty(compiledCriteria.getFrom()))
			{
				personalFilterSql.append(compiledCriteria.getFrom());
			}
			personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
			if (!StringUtils.isEmpty(compiledCriteria.getWhere()))
			{
				personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
			}
			personalFilterSql.append(" ) ");
			for (Object param : compiledCriteria.getParams())
			{
				personalFilterParams.add(param);
			}
		}

		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(FaturamentoContratosServicosHelper.class, "queNCMedicao.sql");
			// The placeholder comment in the loaded SQL is replaced only when order authorization
			// is enabled. Otherwise it stays a comment and has no effect.
			if (MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os"))
			{
				StringUtils.replaceString("/* $filtro_OS_autorizadas$ */", " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ", sql.getSqlBuf(), true);
			}

			// Aplicar filtros na instrução SQL
			adicionaFiltroQueryServicos(sql.getSqlBuf(), personalFilterParams, cfg);
			sql.getSqlBuf().append(personalFilterSql);

			// passar parametros
			sql.setNamedParameter("DATINI", cfg.dtIni);
			sql.setNamedParameter("DATFIM", cfg.dtFim);
			sql.addParameter(personalFilterParams);

			ResultSet rset = sql.executeQuery();

			ResultSetMetaData rsetMetaData = rset.getMetaData();
			Collection<String> columnNames = new ArrayList<String>();
			// Every result column becomes a child element named by its label, so adding a column
			// to the SQL adds it to the XML.
			for (int i = 1; i <= rsetMetaData.getColumnCount(); i++)
			{
				columnNames.add(rsetMetaData.getColumnLabel(i));
			}

			Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<BigDecimal, FinanceiroInfo>();
			while (rset.next())
			{
				Element servicoComplementar = new Element("servico");
				for (String columnName : columnNames)
				{
					XMLUtils.addContentElement(servicoComplementar, columnName, rset);
				}
				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				// Pending financial data is looked up once per partner and reused for that
				// partner's later rows.
				FinanceiroInfo finInfo = financeirosPorParceiro.get(codParc);
				if (finInfo == null)
				{
					finInfo = getFinPendentesParceiros(dwfEntityFacade, codParc);
					financeirosPorParceiro.put(codParc, finInfo);
				}

				XMLUtils.addContentElement(servicoComplementar, "QTDFINPEND", finInfo.qtdFinPend);
				XMLUtils.addContentElement(servicoComplementar, "VLRFINPEND", finInfo.vlrFinPend);
				servicosComplementares.addContent(servicoComplementar);
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}

		return servicosComplementares;
	}

	public void atualizaCidadeISS(BigDecimal nuNota) throws Exception
	{
		// Atualiza a cidade do Parceiro no Cabeçalho da nota apenas quando o ISS está retido
		// e quando o parâmetro de CNAE e cidade do contrato não estiver ativo.
		if (!MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato"))
		{
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			if ("S".equals(cabVO.asString("ISSRETIDO")))
			{
				cabVO.setProperty("CODCID", cabVO.asDymamicVO("Parceiro").asBigDecimal("CODCID"));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}
	}

	public Map<BigDecimal, BigDecimal> calculaDescLib(Collection<BigDecimal> contratos, JdbcWrapper jdbcWrapper) throws Exception
	{
		Map<BigDecimal, BigDecimal> valores = new HashMap<BigDecimal, BigDecimal>();

		// The map stays empty when no contracts are given or when paramBilFaixa is off.
		if (contratos.isEmpty())
		{
			return valores;
		}

		if (paramBilFaixa)
		{
			StringBuffer contratosBuff = new StringBuffer();
			contratosBuff.append(" IN (");
			Iterator<BigDecimal> iterator = contratos.iterator();
			while (iterator.hasNext())
			{
				BigDecimal numContrato = iterator.next();
				// Every requested contract is seeded with zero, so it has an entry even if the
				// query returns no released row for it.
				valores.put(numContrato, BigDecimal.ZERO);
				contratosBuff.append(numContrato);
				if (iterator.hasNext())
				{
					contratosBuff.append(',');
				}
			}
			contratosBuff.append(')');

			NativeSql queTCSSD = null;
			try
			{
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
				// The per-contract condition is stripped from the loaded SQL, so the query is not
				// restricted to one contract.
				StringUtils.replaceString("SD.NUMCONTRATO = :NUMCONTRATO AND", " ", queTCSSD.getSqlBuf(), false);
				queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
				queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
				ResultSet rset = queTCSSD.executeQuery();
				while (rset.next())
				{
					// A value is kept only when the row is released and not rejected. A null
					// VLRLIBERADO becomes zero.
					if ("S".equals(rset.getString("LIBERADO")) && !"S".equals(rset.getString("REPROVADO")))
					{
						valores.put(rset.getBigDecimal("NUMCONTRATO"), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO")));
					}
				}
			}
			finally
			{
				NativeSql.releaseResources(queTCSSD);
			}
		}

		return valores;
	}

	public BigDecimal calculaDescLib(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception
	{
		// Reaproveita o método acima suportando receber contratos na lista de parâmetro.
		Map<BigDecimal, BigDecimal> valores = calculaDescLib(Arrays.asList(numContrato), jdbcWrapper);
		// The map is empty when paramBilFaixa is off, and the result is then zero.
		if (valores.isEmpty())
		{
			return BigDecimal.ZERO;
		}
		return (BigDecimal) valores.entrySet().iterator().next().getValue();
	}

	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO) throws Exception
	{
		return calculaParcelasFaturamento(contratoVO, false);
	}

	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO, boolean ignorarDesdobramentoNegativo) throws Exception
	{
		Timestamp vencimento = null;
		int diaPag = contratoVO.asInt("DIAPAG");
		if (diaPag != 0)
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			int mes = cal.get(Calendar.MONTH);
			// Calendar.MONTH is zero-based, so 1 is February, and the payment day is capped at 28
			// there.
			if ((mes == 1) && (diaPag > 28))
			{
				diaPag = 28;
			}
			cal.set(Calendar.DAY_OF_MONTH, diaPag);
			vencimento = new Timestamp(cal.getTimeInMillis());
		}
		else
		{
			vencimento = contratoVO.asTimestamp("DTVENCTO");
		}

		if (vencimento == null)
		{
			return null;
		}

		Timestamp dtIni = null;
		Timestamp dtFin = null;
		String where = "this.NUMCONTRATO = ? and this.DTVENC >= ? and this.DTVENC <= ? and this.PROVISAO = 'S' and this.DESDOBDUPL = 'T'";
		// Contracts of type "L" search their billing window from DTREFPROXFAT to DTTERMINO. Other
		// types search the whole month of the due date.
		if ("L".equals(contratoVO.asString("TIPO")))
		{
			dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
			dtFin = contratoVO.asTimestamp("DTTERMINO");
		}
		else
		{
			dtIni = new Timestamp(TimeUtils.getMonthStart(vencimento.getTime()));
			dtFin = new Timestamp(TimeUtils.getMonthEnd(vencimento.getTime()));
		}
		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where,
				new Object[] { contratoVO.asBigDecimalOrZero("NUMCONTRATO"), dtIni, dtFin }));
		if (!financeiros.isEmpty())
		{
			// Only the first matching provisional record is used.
			DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
			try
			{
				// A record that is already settled (DHBAIXA set) returns its installment number
				// negated, unless the caller asks to ignore that.
				if (finVO.getProperty("DHBAIXA") == null || ignorarDesdobramentoNegativo)
				{
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO"));
				}
				else
				{
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO")).multiply(BigDecimal.valueOf(-1));
				}
			}
			catch (Exception ignored)
			{
				return null;
			}
		}
		return null;
	}

	public BigDecimal calculaQtdGerarPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception
	{
		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);
		ResultSet rset = quelTGFFIN.executeQuery();
		if (rset.next())
		{
			// A missing row or a null QTDPREV gives zero.
			return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDPREV"));
		}
		return BigDecimal.ZERO;
	}

	public Timestamp calculaVencimentoLivre(DynamicVO contratoVO) throws Exception
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(contratoVO.asTimestamp("DTREFPROXFAT"));
		// The due date is DTREFPROXFAT plus PRAZOVENCTO calendar days, with no adjustment for
		// holidays.
		cal.add(Calendar.DAY_OF_MONTH, contratoVO.asInt("PRAZOVENCTO"));
		return new Timestamp(cal.getTimeInMillis());
	}

	public Timestamp calculaVencimento(int diaPag, int prazo, BigDecimal codParc, String diaUtil) throws Exception
	{
		Timestamp result = null;

		if (diaPag == 0)
		{
			// With no payment day, the due date is the start of the dtRef month plus prazo days,
			// moved by vencimentoParaSegunda.
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), prazo, Calendar.DATE)),
					codParc, false);
		}
		else if ("N".equals(diaUtil))
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			// Day 31 means the last day of the dtRef month. February is capped at 28, so day 29 is
			// never used even in a leap year.
			if (diaPag == 31)
			{
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			else
			{
				int dia = diaPag;
				int mes = cal.get(Calendar.MONTH);
				if (mes == Calendar.FEBRUARY && dia > 28)
				{
					dia = 28;
				}
				cal.set(Calendar.DAY_OF_MONTH, dia);
			}
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())), codParc, false);
		}
		else
		{
			// Otherwise diaPag counts business days after the base date, which is dtFat or the
			// start of the dtRef month when dtFat is null or the zero date. For example, diaPag 3
			// gives the third business day after the base date.
			Timestamp dtVenc = null;
			if (cfg.dtFat == null || cfg.dtFat.getTime() == TimeUtils.getZeroDate())
			{
				dtVenc = new Timestamp(TimeUtils.getMonthStart(cfg.dtRef.getTime()));
			}
			else
			{
				dtVenc = new Timestamp(cfg.dtFat.getTime());
			}

			// Avança dia útil a dia útil até completar a quantidade de dias de pagamento
			int qtdDias = 0;
			dtVenc = new Timestamp(TimeUtils.add(dtVenc.getTime(), 1, Calendar.DATE));
			// This sets result before the loop, so a negative diaPag still returns a date.
			result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc, true);
			while (qtdDias < diaPag)
			{
				result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc, true);
				qtdDias++;
				dtVenc = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DATE));
			}
		}

		return result;
	}

	public DadosProRata calcularProRata(BigDecimal numContrato, BigDecimal codServ) throws Exception
	{
		DadosProRata dados = new DadosProRata();
		// The end date is pushed to the end of its day so that installations made during the last
		// day of the period still match the DTINSTAL filter.
		Timestamp dtFim = new Timestamp(TimeUtils.getDayEnd(cfg.dtFim.getTime()));

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			// The session takes its own connection instead of reusing the caller's, and the
			// finally block closes the wrapper before the session.
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queTCSPRE = new NativeSql(jdbcWrapper);
			queTCSPRE.loadSql(FaturamentoContratosServicosHelper.class, "queTCSPRE.sql");
			queTCSPRE.setNamedParameter("NUMCONTRATO", numContrato);
			queTCSPRE.setNamedParameter("DATFIM", dtFim);

			final StringBuffer whereQueTCSCVE = new StringBuffer();
			whereQueTCSCVE.append("this.NUMCONTRATO = ? ");
			whereQueTCSCVE.append("AND (? = 0 OR this.CODSERV = ?) ");
			whereQueTCSCVE.append("AND this.DTINSTAL IS NOT NULL ");
			whereQueTCSCVE.append("AND this.DTINSTAL <= ? ");
			whereQueTCSCVE.append("AND (this.DTDESINSTAL IS NULL OR this.DTDESINSTAL >= ?) ");

			// codServ fills both placeholders of "(? = 0 OR this.CODSERV = ?)", so a zero codServ
			// selects every service of the contract.
			FinderWrapper finder = new FinderWrapper("ContratoVeiculo", whereQueTCSCVE.toString(), new Object[] { numContrato, codServ, codServ, dtFim, cfg.dtIni });
			finder.setOrderBy("this.DTINSTAL");
			Collection<?> contratosVeiculos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Calendar cal = new GregorianCalendar();
			Iterator<?> ite = contratosVeiculos.iterator();
			while (ite.hasNext())
			{
				DynamicVO contratoVeiculoVO = (DynamicVO) ite.next();
				queTCSPRE.setNamedParameter("CODPROD", contratoVeiculoVO.asBigDecimal("CODSERV"));
				try
				{
					ResultSet rset = queTCSPRE.executeQuery();
					double valor = 0.0;
					if (rset.next())
					{
						valor = rset.getDouble("VALOR");
					}

					// Pro rata calculado sobre um mês de 30 dias
					Timestamp dtInstal = contratoVeiculoVO.getProperty("DTINSTAL") == null ? null
							: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTINSTAL").getTime()));
					if (dtInstal != null && dtInstal.getTime() > cfg.dtIni.getTime())
					{
						cal.setTimeInMillis(dtInstal.getTime());
						final int dia = cal.get(Calendar.DAY_OF_MONTH);
						final int diasRestantes = 30 - dia;
						if (dia < 30)
						{
							if (diasRestantes >= 30)
							{
								dados.contCompleto++;
								dados.vlrTotal += valor;
							}
							else
							{
								dados.contInstal++;
								dados.vlrTotal += BigDecimalUtil.getRoundedDouble((valor / 30) * diasRestantes, 2);
							}
						}
					}
					else
					{
						dados.contCompleto++;
						dados.vlrTotal += valor;
					}
					Timestamp dtDesinstal = contratoVeiculoVO.getProperty("DTDESINSTAL") == null ? null
							: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTDESINSTAL").getTime()));
					// A removal before dtFim subtracts the unused days. For example, with VALOR
					// 300 and a removal on day 20, 300 / 30 * 10 = 100.00 is taken off. A removal
					// on day 30 or 31 only increments the counter.
					if (dtDesinstal != null && dtDesinstal.getTime() < cfg.dtFim.getTime())
					{
						cal.setTimeInMillis(dtDesinstal.getTime());
						final int dia = cal.get(Calendar.DAY_OF_MONTH);

						dados.contDesinstal++;
						if (dia < 30)
						{
							final int diasRestantes = 30 - dia;
							dados.vlrTotal -= BigDecimalUtil.getRoundedDouble((valor / 30) * diasRestantes, 2);
						}
					}
				}
				finally
				{
					// The same query object runs once per vehicle with a new CODPROD, so its
					// result set is released at the end of every iteration.
					NativeSql.releaseResources(queTCSPRE);
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

		return dados;
	}

	private void validaRefContFat(BigDecimal numContrato, Timestamp dtRefUltFat, String tipo) throws Exception
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		Date dtRef = cfg.dtRef;
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTime(dtRef);
		gcalendar.add(Calendar.MONTH, -1);
		Date dtMesAnterior = gcalendar.getTime();

		// The check applies only to type "M" contracts with a previous billing, and only when
		// paramfatContSeq is on. It fails when the last billed reference is earlier than the month
		// before dtRef. For example, with dtRef in month 3 and the last billing in month 1, it
		// throws.
		if (paramfatContSeq && "M".equals(tipo) && dtRefUltFat != null)
		{
			if (dtMesAnterior.after(dtRefUltFat))
			{
				throw new Exception("Para o contrato " + numContrato + " existe um período anterior não faturado. " +
						"Para faturar esta referência, fature antes a referência anterior faltante ou remova este contrato da grade.");
			}
		}
	}

}
