/*
 * Calculates, for one contract, the next invoice amount for the vehicles of the current month
 * together with counts of full-month, newly installed and uninstalled vehicles. calculaPorContrato
 * captures the month bounds, loads the ContratoVeiculo rows active in that month ordered by
 * installation date, opens a JDBC session and bills each vehicle. A vehicle installed before the
 * month adds the full monthly price; one installed during the month adds a prorated share of a
 * 30-day commercial month, and an uninstallation subtracts a share. Monthly prices are looked up
 * once per service through a reused native query and cached. Callers read the results through the
 * getters.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe que realiza o calculo da fatura de veiculos por contrato.
 */
public class CalculoFaturaVeiculos {

	private final BigDecimal numeroContrato;

	/**
	 * Dias do mes comercial
	 */
	private final static BigDecimal DIAS_MES_COMERCIAL = BigDecimal.valueOf(30);

	/**
	 * Both bounds are taken from the clock at construction and are used to choose the vehicles and
	 * to decide between full and prorated charges.
	 */
	private final Timestamp dataFimMes;
	private final Timestamp dataInicioMes;
	/**
	 * Price cache keyed by service code; ten vehicles on the same service cost a single query.
	 */
	private final Map<BigDecimal, BigDecimal> precoPorServico;

	/**
	 * Built on the first cache miss. Contract and month end are bound once, and only CODPROD
	 * changes per lookup.
	 */
	private NativeSql sqlPrecoContrato;
	private Quantidade quantidade;
	private BigDecimal totalProximaFatura;
	/**
	 * Assigned in calculaFaturaMes before any price lookup; buildSqlPrecoContrato depends on it
	 * already being set.
	 */
	private JdbcWrapper jdbc;
	/**
	 * A 64-digit context is required because dividing by 30 often never terminates (100/30 =
	 * 3.333…), and BigDecimal.divide without a context would throw ArithmeticException.
	 */
	private final static MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Calcula a fatura do mes corrente para o contrato informado.
	 *
	 * @param numeroContrato
	 * @throws Exception
	 */
	public static CalculoFaturaVeiculos calculaPorContrato(BigDecimal numeroContrato) throws Exception {
		// The constructor is private, so this factory is the only way to get an instance, and it
		// always returns one that is fully calculated.
		CalculoFaturaVeiculos calculoFatura = new CalculoFaturaVeiculos(numeroContrato);
		calculoFatura.calculaFaturaMes();
		return calculoFatura;
	}

	private CalculoFaturaVeiculos(BigDecimal numeroContrato) {
		this.numeroContrato = numeroContrato;
		this.dataInicioMes = new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis()));
		this.dataFimMes = new Timestamp(TimeUtils.getMonthEnd(System.currentTimeMillis()));
		this.precoPorServico = new HashMap<BigDecimal, BigDecimal>();
	}

	public BigDecimal getTotalProximaFatura() {
		return totalProximaFatura;
	}

	public Quantidade getQuantidadeInstalacoes() {
		return quantidade;
	}

	/**
	 * The vehicle search runs through the facade before the JDBC session is opened; the session is
	 * closed even when billing fails.
	 */
	private void calculaFaturaMes() throws Exception {
		Collection<DynamicVO> veiculosParaFaturar = findVeiculosParaFaturar();
		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			calculaTotalProximaFatura(veiculosParaFaturar);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Localiza os Contratos de Veiculo que devem ser considerados para o Cálculo da Fatura
	 *
	 * @return Lista com todos os Contratos de Veiculo que devem ser considerados para o Cálculo da Fatura
	 * @throws Exception
	 */
	private Collection<DynamicVO> findVeiculosParaFaturar() throws Exception {
		// A vehicle qualifies if it is installed on or before the month end and not uninstalled
		// before the month start. Example: installed the previous month and uninstalled on the
		// 10th is included; uninstalled in an earlier month is not.
		StringBuilder where = new StringBuilder();
		Object[] args = new Object[3];

		// busca os registros de acordo com o contrato
		where.append(" this.NUMCONTRATO = ?");
		args[0] = this.numeroContrato;

		// vigencia do contrato
		where.append(" AND  (this.DTDESINSTAL IS NULL OR this.DTDESINSTAL >= ?)");
		args[1] = dataInicioMes;

		where.append(" AND  (this.DTINSTAL IS NOT NULL AND this.DTINSTAL <= ?)");
		args[2] = dataFimMes;

		FinderWrapper finder = new FinderWrapper("ContratoVeiculo", where.toString(), args);
		finder.setOrderBy("this.DTINSTAL");
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> veiculosParaFaturar = dwfFacade.findByDynamicFinderAsVO(finder);
		return veiculosParaFaturar;
	}

	private void calculaTotalProximaFatura(Collection<DynamicVO> veiculosParaFaturar) throws Exception {
		// The total and counters are reset here, so they always reflect only this calculation.
		this.totalProximaFatura = BigDecimal.ZERO;
		this.quantidade = new Quantidade();
		for (DynamicVO contratoVeiculoVO : veiculosParaFaturar) {
			faturarVeiculo(contratoVeiculoVO);
		}
	}

	private void faturarVeiculo(DynamicVO contratoVeiculoVO) throws Exception {
		BigDecimal codigoServico = contratoVeiculoVO.asBigDecimal("CODSERV");
		BigDecimal precoMensalServico = findPrecoMensalServico(codigoServico);

		// instalacao
		Timestamp dataInstalacao = contratoVeiculoVO.asTimestamp("DTINSTAL");
		faturarInstalacao(dataInstalacao, precoMensalServico);

		// desinstalacao
		Timestamp dataDesinstalacao = contratoVeiculoVO.asTimestamp("DTDESINSTAL");
		faturarDesinstalacao(dataDesinstalacao, precoMensalServico);
	}

	/**
	 * A null from the cache means the service has not been looked up yet. A service with no price
	 * row yields zero, which is cached as well.
	 */
	private BigDecimal findPrecoMensalServico(BigDecimal codigoServico) throws Exception {
		BigDecimal precoMensalServico = this.precoPorServico.get(codigoServico);
		if (precoMensalServico != null) {
			return precoMensalServico;
		}

		precoMensalServico = findPrecoMensalFromDatabase(codigoServico);
		this.precoPorServico.put(codigoServico, precoMensalServico);
		return precoMensalServico;
	}

	private BigDecimal findPrecoMensalFromDatabase(BigDecimal codigoServico) throws Exception, SQLException {
		buildSqlPrecoContrato();
		ResultSet rset = null;
		BigDecimal precoMensalServico = BigDecimal.ZERO;
		try {
			this.sqlPrecoContrato.setNamedParameter("CODPROD", codigoServico);
			rset = this.sqlPrecoContrato.executeQuery();
			if (rset.next()) {
				precoMensalServico = rset.getBigDecimal("VALOR");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return precoMensalServico;
	}

	private void buildSqlPrecoContrato() throws Exception {
		if (this.sqlPrecoContrato == null) {
			this.sqlPrecoContrato = new NativeSql(jdbc);
			// The query text comes from a SQL resource next to the class. Statement reuse suits
			// the one execution per distinct service.
			this.sqlPrecoContrato.loadSql(getClass(), "ContratoSPBean_queTCSPRE.sql");
			this.sqlPrecoContrato.setReuseStatements(true);
			this.sqlPrecoContrato.setNamedParameter("NUMCONTRATO", this.numeroContrato);
			this.sqlPrecoContrato.setNamedParameter("DATFIM", this.dataFimMes);
		}
	}

	private void faturarInstalacao(Timestamp dataInstalacao, BigDecimal precoMensalServico) {
		// Installed before the month starts: the full price is added and the vehicle counts as
		// complete. Otherwise the charge is prorated: price 300 installed on day 10 gives 300/30 =
		// 10 per day × (30 − 10) = 20 days = 200, and the vehicle counts as installed. Day 30 or
		// 31 adds nothing and is not counted.
		if (dataInstalacao.before(dataInicioMes)) {
			// Fatura mês inteiro
			this.totalProximaFatura = totalProximaFatura.add(precoMensalServico);
			this.quantidade.completos++;
		} else {
			int diaInstalacao = TimeUtils.getDayOfMonth(dataInstalacao);

			if (diaInstalacao < DIAS_MES_COMERCIAL.intValue()) {
				// Instalação a partir do dia 30 não é cobrada nem contada no mês atual
				BigDecimal precoDiarioServico = precoMensalServico.divide(DIAS_MES_COMERCIAL, MATH_CTX);
				BigDecimal diasCobrados = BigDecimal.valueOf(DIAS_MES_COMERCIAL.intValue() - diaInstalacao);

				BigDecimal valorFatura = precoDiarioServico.multiply(diasCobrados, MATH_CTX);

				this.totalProximaFatura = totalProximaFatura.add(valorFatura);
				this.quantidade.instalados++;
			}
		}
	}

	private void faturarDesinstalacao(Timestamp dataDesinstalacao, BigDecimal precoMensalServico) {
		// Any uninstallation before the month end is counted, but only days below 30 give a
		// discount: price 300 uninstalled on day 20 subtracts 10 × (30 − 20) = 100. Installed on
		// day 10 and uninstalled on day 20 of the same month nets 200 − 100 = 100, i.e. 10 days.
		if (dataDesinstalacao != null && dataDesinstalacao.before(dataFimMes)) {
			this.quantidade.desinstalados++;

			int diaDesinstalacao = TimeUtils.getDayOfMonth(dataDesinstalacao);
			// Desinstalação a partir do dia 30 não gera desconto
			if (diaDesinstalacao < DIAS_MES_COMERCIAL.intValue()) {
				// Desconta os dias restantes até o final do mês
				BigDecimal precoDiarioServico = precoMensalServico.divide(DIAS_MES_COMERCIAL, MATH_CTX);
				BigDecimal diasCobrados = BigDecimal.valueOf(DIAS_MES_COMERCIAL.intValue() - diaDesinstalacao);

				BigDecimal valorFatura = precoDiarioServico.multiply(diasCobrados, MATH_CTX);

				this.totalProximaFatura = totalProximaFatura.subtract(valorFatura);
			}
		}
	}

	/**
	 * Counters filled directly by the enclosing calculation through package-private fields and
	 * exposed through getQuantidadeInstalacoes.
	 */
	public static class Quantidade {
		/**
		 * Quantidade de veiculos instalados
		 */
		int instalados;

		/**
		 * Quantidade de veiculos desinstalados
		 */
		int desinstalados;

		/**
		 * Veiculos com instalação do mês anterior que irão pagar o mês inteiro
		 */
		int completos;

	}

}
