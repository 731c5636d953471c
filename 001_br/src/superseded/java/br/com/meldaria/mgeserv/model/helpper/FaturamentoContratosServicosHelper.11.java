package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {

	private static class PrecoPedido {
		private BigDecimal vlrUnit;
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal codProd;

		/**
		 * Zeroes every field, so callers can read a default instance without null checks.
		 */
		public PrecoPedido() {
			vlrUnit = BigDecimal.ZERO;
			nuNota = BigDecimal.ZERO;
			sequencia = BigDecimal.ZERO;
			codProd = BigDecimal.ZERO;
		}

		public PrecoPedido(BigDecimal vlrUnit, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) {
			this.vlrUnit = vlrUnit;
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codProd = codProd;
		}
	}

	private static class TempoGastoDia {
		private Timestamp dataExec;
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;

		/**
		 * Both key fields must be non-null because equals and hashCode dereference them without
		 * checks.
		 */
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null)
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		/**
		 * Equality uses only the date and the user, never tempoGasto, so a map keyed by this class
		 * finds the running total for a day and user however much has already been added to it.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			TempoGastoDia t = (TempoGastoDia) o;
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	/**
	 * Uses 32 digits, HALF_UP, for the divisions by 100 that come before rounding to two places.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;
	private boolean paramServComplAtualizaQtdAtendida;
	private double paramVlrMinCalIRF;
	private int paramTipFaturamentoContrato;

	private void baixarProvisaoAnterior(BigDecimal numContrato, Timestamp data) throws Exception {
		if (data == null)
			return;

		// Settles everything due up to the end of the month of data, not only on that day. A null
		// data does nothing.
		Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
		Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());

		String criteria = null;
		// With parameter 0, only rows with RECDESP 1 are taken. Otherwise a row must match the
		// contract's RECDESP.
		if (paramTipFaturamentoContrato == 0)
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = 1 AND this.NUNOTA IS NULL";
		else
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL";

		Collection<?> fins = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", criteria, new Object[] { numContrato, dtFimMes }));

		Iterator<?> ite = fins.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimal("CODEMP"));
			finVO.setProperty("DHBAIXA", dtBaixa);
			// Each provision is settled for its full VLRDESDOB, dated today, under the current
			// user.
			finVO.setProperty("VLRBAIXA", finVO.asBigDecimal("VLRDESDOB"));
			finVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
			finVO.setProperty("DTALTER", dtBaixa);

			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * @param nuNotaOrig do pedido adquirido
	 * @param nuNota     da nota corrente
	 * @param sequencia  do pedido adquirido
	 */
	private BigDecimal buscaMenorSequenciaTGFVAR(BigDecimal nuNotaOrig, BigDecimal nuNota, BigDecimal sequencia,
			JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTGFVAR = null;
		try {
			queTGFVAR = new NativeSql(jdbcWrapper);
			queTGFVAR.loadSql(this.getClass(), "queTGFVAR.sql");
			queTGFVAR.setNamedParameter("NUNOTAORIG", nuNotaOrig);
			queTGFVAR.setNamedParameter("NUNOTA", nuNota);
			queTGFVAR.setNamedParameter("SEQUENCIAORIG", sequencia);
			// The query flag is the inverse of the parameter.
			queTGFVAR.setNamedParameter("IGNORAQTDATENDIDA", paramServComplAtualizaQtdAtendida ? "N" : "S");

			ResultSet rset = queTGFVAR.executeQuery();
			// No row gives ONE, and a row with a null SEQUENCIA gives zero.
			if (rset.next())
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA"));
		} finally {
			NativeSql.releaseResources(queTGFVAR);
		}

		// nao encontrado
		return BigDecimal.ONE;
	}

	private BigDecimal buscaVendedorExecutante(BigDecimal codExec, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queExecVen = null;
		try {
			queExecVen = new NativeSql(jdbcWrapper);
			queExecVen.loadSql(this.getClass(), "queEXEC_VEN.sql");
			queExecVen.setNamedParameter("CODEXEC", codExec);

			BigDecimal codVend = BigDecimal.ZERO;

			ResultSet rset = queExecVen.executeQuery();
			// Stays zero when the executor has no row.
			if (rset.next())
				codVend = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODVEND"));

			return codVend;
		} finally {
			NativeSql.releaseResources(queExecVen);
		}
	}

	private DadosImpostoItemNota calculaDadosIRFItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		DadosImpostoItemNota dadosImpostoIRF = null;

		// IRF here depends on the same calculaISSPeloContrato flag as ISS. The item total must
		// also reach paramVlrMinCalIRF, or the method returns null.
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF"))
				&& contratoVO.asDouble("PERCIRF") != 0 && itemVO.asBigDecimalOrZero("VLRTOT").doubleValue() >= paramVlrMinCalIRF) {

			dadosImpostoIRF = new DadosImpostoItemNota();
			dadosImpostoIRF.nuNota = itemVO.asBigDecimal("NUNOTA");
			dadosImpostoIRF.tipoImposto = 8;

			// Taxaçao
			dadosImpostoIRF.tipoIncidencia = 0;

			// gravar dados de IRF
			dadosImpostoIRF.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
			dadosImpostoIRF.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
			dadosImpostoIRF.setAliquota(contratoVO.asBigDecimal("PERCIRF"));
			dadosImpostoIRF.setValor(BigDecimalUtil.getRounded(dadosImpostoIRF.getBase().multiply(dadosImpostoIRF.getAliquota())
					.divide(BigDecimal.valueOf(100), mathCtx), 2));
			dadosImpostoIRF.tipo = -1;

		}
		return dadosImpostoIRF;
	}

	private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		return calculaDadosISSItem(itemVO, contratoVO, false);
	}

	private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO, boolean isParcelaAdicional) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		// Runs before the isParcelaAdicional return, so additional installments still get their
		// stock fields updated.
		ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

		if (isParcelaAdicional) {
			return null;
		}

		DadosImpostoItemNota dadosImpostoISS = null;
		// Stays 7 when contract-based calculation is off or the contract has no ISS. It becomes 1
		// when the header's ISSRETIDO is 'S', and 0 otherwise.
		BigDecimal codTribISS = BigDecimal.valueOf(7);
		BigDecimal aliquotaISS = BigDecimal.ZERO;

		if (cfg.calculaISSPeloContrato) {
			if ("S".equals(contratoVO.asString("TEMISS")) && contratoVO.asDouble("PERCISS") != 0) {
				if ("S".equals(cabVO.asString("ISSRETIDO")))
					// Englobando
					codTribISS = BigDecimal.valueOf(1l);
				else
					// Taxaçao
					codTribISS = BigDecimal.valueOf(0l);

				aliquotaISS = contratoVO.asBigDecimal("PERCISS");
				dadosImpostoISS = new DadosImpostoItemNota();

				dadosImpostoISS.nuNota = itemVO.asBigDecimal("NUNOTA");
				dadosImpostoISS.tipoImposto = 4;
				dadosImpostoISS.tipoIncidencia = 2;

				// gravar dados de ISS
				dadosImpostoISS.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
				dadosImpostoISS.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
				dadosImpostoISS.setAliquota(aliquotaISS);
				dadosImpostoISS.setValor(BigDecimalUtil.getRounded(dadosImpostoISS.getBase().multiply(dadosImpostoISS.getAliquota())
						.divide(BigDecimal.valueOf(100), mathCtx), 2));
			} else
				// Nao Tributaçao
				codTribISS = BigDecimal.valueOf(7);
		}

		// A zero rate is stored as null, not as 0.
		if (aliquotaISS.doubleValue() == 0)
			itemVO.setProperty("ALIQISS", null);
		else
			itemVO.setProperty("ALIQISS", aliquotaISS);
		itemVO.setProperty("CODTRIBISS", codTribISS);

		return dadosImpostoISS;
	}

	private Timestamp calculaDtProxFaturamento(String periodicidade) {
		return calculaDtProxFaturamento(periodicidade, null);
	}

	/**
	 * @return proxima data de faturamento
	 */
	private Timestamp calculaDtProxFaturamento(String periodicidade, DynamicVO contratoVO) {
		int meses;
		if ("B".equals(periodicidade))
			meses = 2;
		else if ("T".equals(periodicidade))
			meses = 3;
		else if ("Q".equals(periodicidade))
			meses = 4;
		else if ("S".equals(periodicidade))
			meses = 6;
		else if ("A".equals(periodicidade))
			meses = 12;
		else if ("L".equals(periodicidade) && contratoVO != null)
			return new Timestamp(TimeUtils.add(contratoVO.asTimestamp("DTTERMINO").getTime(), 1, Calendar.DAY_OF_MONTH));
		else
			meses = 1;

		// Other periods add months to cfg.dtRef, so 'T' from 15 Jan gives 15 Apr. Unknown codes
		// count as one month.
		return new Timestamp(TimeUtils.add(cfg.dtRef.getTime(), meses, Calendar.MONTH));
	}

	private void calculaHrDobradaConformidade(BigDecimal nuNota, Collection<DynamicVO> conformidades, Map<TempoGastoDia, TempoGastoDia> temposGastosDia,
			JdbcWrapper jdbcWrapper) throws Exception {
		Iterator<DynamicVO> iterator = conformidades.iterator();
		while (iterator.hasNext()) {
			/*
			 * preciso comparar tempo normal X dobrada para cada item de cada
			 * conformidade aproveitando que tenho a data e a hora de inicio
			 */
			DynamicVO itemOsVO = iterator.next();

			PrecoPedido precoPedido = calculaPrecoPedido(itemOsVO.asBigDecimalOrZero("NUMOS"), itemOsVO.asBigDecimalOrZero("CODSERV"), jdbcWrapper);
			BigDecimal sequencia = buscaMenorSequenciaTGFVAR(precoPedido.nuNota, nuNota, precoPedido.sequencia, jdbcWrapper);

			boolean isServicoComplementar = "S".equals(itemOsVO.asString("COBRAR")) && "N".equals(itemOsVO.asString("RETRABALHO"));
			boolean zerarQtdAtendida = !paramServComplAtualizaQtdAtendida && isServicoComplementar;

			BigDecimal codServ = null;

			// If the ordered product differs from the service on the order item, the note item is
			// looked up by the ordered product.
			if (precoPedido.codProd.longValue() != itemOsVO.asLong("CODSERV"))
				codServ = precoPedido.codProd;
			else
				codServ = itemOsVO.asBigDecimalOrZero("CODSERV");

			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.CODPROD = ?",
							new Object[] { nuNota, sequencia, codServ }));

			if (!itensNota.isEmpty()) {
				BigDecimal hrDobrada = foraDoHorario(itemOsVO.asBigDecimalOrZero("HRINICIAL"), itemOsVO.asBigDecimalOrZero("HRFINAL"),
						itemOsVO.asBigDecimalOrZero("CODSERV"), itemOsVO.asTimestamp("INICEXEC"), itemOsVO.asBigDecimal("NUMOS"),
						itemOsVO.asBigDecimalOrZero("TEMPGASTO"), itemOsVO.asBigDecimal("CODUSU"), temposGastosDia);

				// Caps the doubled time at the total time spent, so hrNormal computed below is
				// never negative.
				if (hrDobrada.intValue() > itemOsVO.asInt("TEMPGASTO"))
					hrDobrada = itemOsVO.asBigDecimalOrZero("TEMPGASTO");

				BigDecimal hrNormal = itemOsVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada);

				// Bonus hours are converted to minutes and removed only after the split, each from
				// its own share. The result may drop to zero or below, and the > 0 checks then
				// skip that share.
				if (hrDobrada.intValue() > 0 && itemOsVO.asInt("QTDHORAEXTBONIF") > 0) {
					hrDobrada = hrDobrada.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORAEXTBONIF")));
				}

				if (hrNormal.intValue() > 0 && itemOsVO.asInt("QTDHORABONIF") > 0) {
					hrNormal = hrNormal.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORABONIF")));
				}

				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itensNota.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				// Normal time is handled before doubled time, and both subtract from the same note
				// item's QTDNEG. Minutes become hours rounded to two places, so 90 minutes gives
				// 1.50. QTDNEG is floored at zero instead of going negative.
				if (hrNormal.intValue() > 0) {
					BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrNormal.doubleValue() / 60, 2); // novo valor de qtdneg pela hora normal

					// abate o tempo ($ normal) do iteServ ua original:
					itemVO.setProperty("QTDNEG",
							itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
					itemVO.setProperty("VLRTOT",
							BigDecimal.valueOf(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")).doubleValue()));
					itemEntity.setValueObject((EntityVO) itemVO);

					// cria avulsas p/ a hora normal com preco normal
					DynamicVO novoItemVO = gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrNormal, precoPedido.vlrUnit, false,
							itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);

					// When zerarQtdAtendida holds, the links are still written but carry a zero
					// quantity.
					gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrNormal);
					alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
				}

				if (hrDobrada.intValue() > 0) {
					BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrDobrada.doubleValue() / 60, 2); // novo valor de qtdneg pela hora dobrada

					// abate o tempo (hora dobrada) do iteServ ua original:
					itemVO.setProperty("QTDNEG",
							itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
					itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")));
					itemEntity.setValueObject((EntityVO) itemVO);

					// cria avulsas p/ a hora dobrada
					DynamicVO novoItemVO = gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrDobrada, precoPedido.vlrUnit, true,
							itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);

					gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrDobrada);
					alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
				}
			}
		}

	}

	private void calculaIRF(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF")) && contratoVO.asDouble("PERCIRF") != 0) {
			BigDecimal totVlrIRF = BigDecimal.ZERO;
			BigDecimal totBaseIRF = BigDecimal.ZERO;

			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
				DynamicVO iteVO = (DynamicVO) ite.next();
				BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
				BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCIRF");
				// Example: a base of 1000.00 at a rate of 1.5 gives 15.00. The division uses
				// mathCtx, so precision is kept until the final rounding to two places.
				BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100), mathCtx), 2);

				DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();

				dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
				dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
				dadosImposto.tipoImposto = 8;

				// TAXACAO
				dadosImposto.tipoIncidencia = 0;

				// dados de IRF:
				dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
				dadosImposto.setBase(base);
				dadosImposto.setAliquota(aliquota);
				dadosImposto.setValor(valor);

				impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);

				totBaseIRF = totBaseIRF.add(base);
				totVlrIRF = totVlrIRF.add(valor);
			}

			// The total goes through ajustarISS_IRF before the minimum check, so the check sees
			// the adjusted value.
			totVlrIRF = impostosHelper.ajustarISS_IRF((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class), totVlrIRF, 8);

			if (totVlrIRF.doubleValue() != 0 && totVlrIRF.doubleValue() >= paramVlrMinCalIRF) {
				cabVO.setProperty("BASEIRF", totBaseIRF);
				cabVO.setProperty("VLRIRF", totVlrIRF);
				// VLRIRF is set on the line above, so this subtracts the new value. Swapping the
				// two lines would subtract whatever VLRIRF held before.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRIRF")));
			} else {
				cabVO.setProperty("BASEIRF", BigDecimal.ZERO);
				cabVO.setProperty("VLRIRF", BigDecimal.ZERO);

				try {
					// Removes only IRF rows with tax code 8, incidence 0 and DIGITADO other than
					// 'S'. A FinderException is treated as nothing to remove.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.CODIMP = ? and this.CODINC = ? and this.DIGITADO <> 'S'",
							new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), BigDecimal.valueOf(8L), BigDecimal.valueOf(0L) }));
				} catch (FinderException ignored) {
					// ok
				}
			}
		}
	}

}
