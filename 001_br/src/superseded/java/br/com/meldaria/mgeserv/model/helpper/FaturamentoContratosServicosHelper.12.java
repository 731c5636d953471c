package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Invoices service contracts: per-note hour rounding, ISS from the contract, other taxes, monthly
 * taxes and confirmation. Errors that must not stop the batch go into mensagens.
 */
public class FaturamentoContratosServicosHelper {
	/**
	 * Keeps 32 significant digits, rounding HALF_UP, for intermediate divisions. Money values are
	 * rounded to 2 places separately.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private BigDecimal paramServArredonda;
	private Collection<String> mensagens; // mensagens de erro do processamento
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;
	private List<BigDecimal> paramParceirosSemArredondamentoHoras;
	private List<BigDecimal> paramProjetosSemArredondamentoHoras;
	private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
	private boolean paramBuscaIssRetidoContrato;
	private boolean paramCalculaIssPeloContrato;
	private boolean paramContSoft;
	private boolean paramExibeParcelaFaturamento;
	private boolean paramCalcularImpostosViaProcedure;

	/**
	 * Unit price of an order item. The no-arg form, with every field zero, means no matching item
	 * was found.
	 */
	private static class PrecoPedido {
		private BigDecimal codProd;
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal vlrUnit;

		public PrecoPedido() {
			this.vlrUnit = BigDecimal.ZERO;
			this.nuNota = BigDecimal.ZERO;
			this.sequencia = BigDecimal.ZERO;
			this.codProd = BigDecimal.ZERO;
		}

		public PrecoPedido(BigDecimal vlrUnit, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) {
			this.vlrUnit = vlrUnit;
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.codProd = codProd;
		}
	}

	/** Calcula o valor de ISS dos itens e da nota pela alíquota do contrato.
	 *
	 * @param cabVO
	 * @param contratoVO
	 * @throws Exception */
	private void calculaISS(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
		// Runs only when the configuration asks for it, the contract has TEMISS = S and PERCISS is
		// non-zero.
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMISS")) && (contratoVO.asDouble("PERCISS") != 0)) {
			BigDecimal totVlrISS = BigDecimal.ZERO;
			BigDecimal totBaseISS = BigDecimal.ZERO;
			int codTribISS = 0;

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
					cabVO.asBigDecimal("NUNOTA")
			}));

			// ISS retido usa o código de tributação 1
			if ((codTribISS == 0) && ("S".equals(cabVO.asString("ISSRETIDO")))) {
				// codTribISS is still 0 at this point, so only ISSRETIDO decides this.
				codTribISS = 1;
			}

			PersistentLocalEntity itemEntity;
			for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
				itemEntity = (PersistentLocalEntity) ite.next();
				DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
				BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
				BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCISS");
				// ISS is VLRTOT * PERCISS / 100, rounded to 2 places. For example, 1234.56 at 5
				// gives 61.728, which becomes 61.73.
				BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100), mathCtx), 2);

				iteVO.setProperty("ALIQISS", aliquota);
				iteVO.setProperty("VLRISS", valor);
				iteVO.setProperty("BASEISS", base);
				iteVO.setProperty("CODTRIBISS", BigDecimal.valueOf(codTribISS));
				iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));

				// The item is written back before the tax row is stored from the same VO.
				itemEntity.setValueObject((EntityVO) iteVO);

				DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
				dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
				dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
				dadosImposto.tipoImposto = 4;
				dadosImposto.tipoIncidencia = 2;
				// The accounting value is net of discount, while the ISS base is the gross VLRTOT.
				dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
				dadosImposto.setBase(base);
				dadosImposto.setAliquota(aliquota);
				dadosImposto.setValor(valor);

				impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);

				totBaseISS = totBaseISS.add(base);
				totVlrISS = totVlrISS.add(valor);
			}

			// Header totals are sums of the already rounded item values.
			cabVO.setProperty("BASEISS", totBaseISS);
			cabVO.setProperty("VLRISS", totVlrISS);
			if (("S".equals(cabVO.asString("ISSRETIDO"))) && (totVlrISS.doubleValue() != 0)) {
				// Retained ISS is subtracted from the note value, using the VLRISS set just above.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRISS")));
			}
		}
	}

	private BigDecimal calculaMenorVlrUnitITE(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queVlrUnit = new NativeSql(jdbcWrapper);
		queVlrUnit.appendSql("SELECT ");
		queVlrUnit.appendSql(" MIN(VLRUNIT) ");
		queVlrUnit.appendSql("FROM TGFITE ");
		queVlrUnit.appendSql("WHERE NUNOTA = :NUNOTA ");
		queVlrUnit.setNamedParameter("NUNOTA", nuNota);

		BigDecimal vlrUnit = BigDecimal.ZERO;
		ResultSet rset = queVlrUnit.executeQuery();
		if (rset.next()) {
			// MIN over no rows returns one null row, which becomes zero.
			vlrUnit = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}

		return vlrUnit;
	}

	private PrecoPedido calculaPrecoPedido(BigDecimal numOS, BigDecimal codServ, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql quePrecoPed = null;
		try {
			quePrecoPed = new NativeSql(jdbcWrapper);
			quePrecoPed.loadSql(getClass(), "quePrecoPed.sql");
			quePrecoPed.setNamedParameter("NUMOS", numOS);
			quePrecoPed.setNamedParameter("CODSERV", codServ);

			ResultSet rset = quePrecoPed.executeQuery();

			if (rset.next()) {
				// Only the first row is used.
				return new PrecoPedido(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRUNIT")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA")),
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPROD")));
			}
		} finally {
			NativeSql.releaseResources(quePrecoPed);
		}

		// Returned when no row matched, so callers must treat zero values as absent.
		return new PrecoPedido();
	}

	private String calculaPrimeiraPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception {
		String primeiraPrev = "F"; // sempre começa falso

		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);

		try {
			ResultSet rset = quelTGFFIN.executeQuery();

			boolean isEmpty = rset.next() == false;
			// caso esteja vazio ou a qtd de previsões seja 0
			if (isEmpty || (rset.getInt("QTDPREV") == 0)) {
				try {
					// verifica se possui previsões a serem geradas
					DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {
							numContrato
					});
					double qtdPrev = 0;
					if (contratoVO.getProperty("PARCELAQTD") != null) {
						qtdPrev = (contratoVO.asDouble("PARCELAQTD") - 1) * 1;
						if (qtdPrev > 0) {
							primeiraPrev = "S";
						}
					}
				} catch (FinderException ignored) {
				}
			}
		} finally {
			NativeSql.releaseResources(quelTGFFIN);
		}

		return primeiraPrev;
	}

	private BigDecimal calculaQtdNegArredondada(BigDecimal qtdNeg) {
		// Whole hours plus one more if the fraction is 16 minutes or more. For 2.30 the fraction
		// is 0.30 * 60 = 18 minutes, giving 3. For 2.25 it is 15 minutes, giving 2.
		return BigDecimalUtil.truncate(qtdNeg, 0).add(qtdNeg.multiply(BigDecimal.valueOf(60)).remainder(BigDecimal.valueOf(60), mathCtx).subtract(BigDecimal.valueOf(16)).signum() == -1 ? BigDecimal.ZERO : BigDecimal.ONE);
	}

	private BigDecimal calculaTotalNegociado(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queQtdNeg = new NativeSql(jdbcWrapper);
		queQtdNeg.appendSql("SELECT SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA");
		queQtdNeg.setNamedParameter("NUNOTA", nuNota);

		BigDecimal qtdNeg = BigDecimal.ZERO;
		try {
			ResultSet rset = queQtdNeg.executeQuery();
			if (rset.next()) {
				// SUM over no items yields null, which becomes zero.
				qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
			}
		} finally {
			NativeSql.releaseResources(queQtdNeg);
		}

		return qtdNeg;
	}

	private void calculaValoresNota(BigDecimal nuNota, boolean medicao, JdbcWrapper jdbcWrapper) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});

		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		if (medicao) { // Arredondamento de horas
			// Rounds only when the service parameter is non-zero and neither the project nor the
			// partner is on its exclusion list.
			boolean arredonda = !paramProjetosSemArredondamentoHoras.contains(cabVO.asBigDecimalOrZero("CODPROJ")) && (paramServArredonda.intValue() != 0) && !paramParceirosSemArredondamentoHoras.contains(cabVO.asBigDecimal("CODPARC"));
			if (arredonda) {
				BigDecimal qtdNeg = calculaTotalNegociado(nuNota, jdbcWrapper);
				BigDecimal qtdArred = calculaQtdNegArredondada(qtdNeg);
				if (qtdNeg.compareTo(qtdArred) != 0) {
					// The rounding item's quantity is the hour difference expressed in minutes,
					// and it is negative when rounding down. For 2.25 → 2 it is -0.25 * 60 = -15.
					// It is priced at the note's lowest unit value and added before the tax steps,
					// so taxes include it.
					gravaIteServicoAvulso(nuNota, paramServArredonda, BigDecimal.ZERO, qtdArred.subtract(qtdNeg).multiply(BigDecimal.valueOf(60)), calculaMenorVlrUnitITE(nuNota, jdbcWrapper), false, BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);
				}
			}
		}

		if (usaServicoUnico(cabVO)) {
			gravaIteServicoUnico(cabVO, jdbcWrapper);
		}

		// With the parameter on and a contract present, ISSRETIDO follows the contract's RETEMISS.
		// Otherwise it follows the partner's RETEMISS.
		if ((paramBuscaIssRetidoContrato) && (cabVO.asInt("NUMCONTRATO") != 0)) {
			DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {
					cabVO.asBigDecimal("NUMCONTRATO")
			});
			cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS"));
		} else if (!cabVO.asString("ISSRETIDO").equals(cabVO.asString("Parceiro.RETEMISS"))) {
			cabVO.setProperty("ISSRETIDO", cabVO.asString("Parceiro.RETEMISS"));
		}

		impostosHelper.referenciarNota(cabVO, cabEntity);
		// When taxes are computed by procedure, the Java ISS/INSS/IRF calculations are skipped.
		if (!paramCalcularImpostosViaProcedure) {
			impostosHelper.calcularISS(nuNota);
			impostosHelper.calcularINSS(nuNota);
			impostosHelper.calcularIRF(nuNota);
		}

		OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
		if ("C".equals(cabVO.asString("TipoOperacao.CALCICMS"))) {
			outrosImpostosHelper.calcular((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
		}

		if (paramCalcularImpostosViaProcedure) {
			// The returned total is not written to VLRNOTA in this branch.
			impostosHelper.calcularTotalNota(nuNota, BigDecimal.ZERO);
		} else {
			BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
			cabVO.setProperty("VLRNOTA", totalNota);
			cabEntity.setValueObject((EntityVO) cabVO);
		}

		// desconta imposto mensal
		double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
		if (vlrImpostoMensal > 0) {
			// The monthly tax is deducted and the result rounded to 2 places.
			cabVO.setProperty("VLRNOTA", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)), 2));
			cabEntity.setValueObject((EntityVO) cabVO);
		}

		// Set before the financial recalculation and confirmation so confirmation does not
		// recompute monthly taxes already deducted here.
		JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		recalculaValorFinanceiro(cabVO);

		if (cfg.confirmaNota) {
			// Confirms inside the caller's current transaction.
			confirmaNotaSemTX(nuNota);
		}
		impostosHelper.atualizaCFO(nuNota);
	}

	/** Método responsável por calcular os impostos da nota e, se configurado,
	 * reter os impostos mensais.
	 *
	 * @param nuNota
	 * @throws Exception */
	private void calcularImpostos(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});

		// Contract-based ISS path. The else branch delegates to the ICMS calculation instead.
		if (cfg.calculaISSPeloContrato || (paramContSoft && !paramCalculaIssPeloContrato)) {
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ((DynamicVO) cabEntity.getValueObject()).wrapInterface(
					CabecalhoNotaVO.class);
			OutrosImpostosNotaHelpper outrosImpostosNotaHelpper = new OutrosImpostosNotaHelpper();
			outrosImpostosNotaHelpper.calcular(cabVO);

			// The total is recomputed only if the note has other taxes, and stored only when it is
			// positive.
			if (ImpostosHelpper.getTotalOutrosImpostosNota(nuNota) != 0) {
				impostosHelper.setMeldaria(false);
				impostosHelper.referenciarNota(cabVO, cabEntity);
				BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
				if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
					cabVO.setProperty("VLRNOTA", totalNota);
					cabEntity.setValueObject(cabVO);
				}
			}

			// Se codigo da empresa for menor que 500 calcula o INSS
			if (cabVO.asInt("CODEMP") < 500) {
				cabVO.setProperty("IRFRETIDO", "S");
				impostosHelper.setMeldaria(false);
				impostosHelper.referenciarNota(cabVO, cabEntity);
				impostosHelper.calcularINSS(nuNota);
				// INSS is subtracted from the note value after being calculated.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRINSS")));
			} else { // senão zera
				cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
			}

			cabEntity.setValueObject(cabVO);
		} else {
			impostosHelper.setMeldaria(false);
			impostosHelper.carregarNota(nuNota, true);
			impostosHelper.calculaICMS(true);
			// The header is re-read so the monthly step below uses the stored state rather than
			// the earlier instance.
			cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
					nuNota
			});
		}

		if (cfg.impostosMensais) {
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ((DynamicVO) cabEntity.getValueObject()).wrapInterface(
					CabecalhoNotaVO.class);
			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			// desconta imposto mensal
			double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota(cabVO);
			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject(cabVO);
			}
			// Both branches set this flag, so confirmation never recomputes monthly taxes after
			// this method.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// impede o cálculo dos impostos mensais na confirmação
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}
	}

	/** Método utilizado para calcular o impostos mensais. Ele é similar ao
	 * calcularImpostos, porém não calcula novamente o ISS/INSS etc.
	 *
	 * @param nuNota
	 * @throws Exception */
	private void calcularImpostosMensais(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		if (cfg.impostosMensais) {
			// Existing monthly-base tax rows are removed first so the retention below starts from
			// none.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S' )", new Object[] {
					nuNota
			}));

			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			// desconta imposto mensal
			double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// impede o cálculo dos impostos mensais na confirmação
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}

		// Runs whether or not monthly taxes are enabled.
		recalculaValorFinanceiro(cabVO);
	}

	private void confirmaNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Uses its own session and transaction. The number is copied to the financial records
			// only when confirmation returns true.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					if (confirmaNotaSemTX(nuNota)) {
						atualizarNroNotaFinanceiros(nuNota);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is recorded and not rethrown, so the caller continues with the next
			// note. A null message falls back to the exception's class name.
			mensagens.add(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		} finally {
			// Runs even if opening the session failed.
			JapeSession.close(hnd);
		}
	}

	private void atualizarNroNotaFinanceiros(BigDecimal nuNota) throws Exception {
		// Only provisional financial records registered for this note are touched.
		if ((paramExibeParcelaFaturamento) && (financeirosProvPorNota.containsKey(nuNota))) {
			Collection<?> fins = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[] {
					financeirosProvPorNota.get(nuNota)
			}));
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
					nuNota
			});
			for (Iterator<?> iterator = fins.iterator(); iterator.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				// NUMNOTA is read from the header after confirmation and copied to each financial
				// record.
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	private boolean confirmaNotaSemTX(BigDecimal nuNota) throws Exception {
		return confirmaNotaSemTX(nuNota, false);
	}
}
