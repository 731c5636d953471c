package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {
	/**
	 * 32 significant digits with half-up rounding. Dividing by 60 without a context would throw on
	 * non-terminating quotients such as 100/60.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private Collection<String> mensagens;
	private List<BigDecimal> financeirosGerados;
	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private String paramTipJuroTaxaBoleta;
	private boolean paramContProv;
	private boolean paramContSoft;
	private boolean paramFaturarQtdPorPreco;
	private boolean paramUsaQtdContratoNota;
	private boolean paramTaxaNaNota;
	private int paramTipFaturamentoContrato;

	// Sobrecarga que delega para a versão completa, sem o parâmetro textual (passado como null)
	private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento,
			NativeSql queFatCon, BigDecimal valor, BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS,
			JdbcWrapper jdbcWrapper) throws Exception {
		return gravaIte(nuNota, nroCont, numContratoFaturamento, queFatCon, null, valor, valorOriginal,
				codServRelacionadoNatISS, jdbcWrapper);
	}

	/**
	 * The result depends only on paramUsaQtdContratoNota. When it is false, QTDNEG is 1; otherwise
	 * it is numUsuario. paramFaturarQtdPorPreco never changes the outcome.
	 */
	private void setQtdNegByParams(DynamicVO iteVO, BigDecimal numUsuario) throws Exception {
		if (((!this.paramUsaQtdContratoNota) && (this.paramFaturarQtdPorPreco))
				|| ((!this.paramUsaQtdContratoNota) && (!this.paramFaturarQtdPorPreco))) {
			iteVO.setProperty("QTDNEG", BigDecimal.ONE);
		} else if (((this.paramUsaQtdContratoNota) && (this.paramFaturarQtdPorPreco))
				|| ((this.paramUsaQtdContratoNota) && (!this.paramFaturarQtdPorPreco))) {
			iteVO.setProperty("QTDNEG", numUsuario);
		}
	}

	// Gravar item para nota de faturamento do tipo Nao Conformidades
	private BigDecimal gravaITENaoConformidade(BigDecimal nuNota, BigDecimal numContrato, BigDecimal codProd,
			BigDecimal codExec, BigDecimal numOS, BigDecimal numItem, BigDecimal qtdNeg, boolean hrDobrada,
			JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });
		DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		inicializaIte(itemVO);
		itemVO.setProperty("NUNOTA", nuNota);
		itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		itemVO.setProperty("CODPROD", codProd);
		DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });
		itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
		// A null qtdNeg counts as zero. It is divided by 60 and rounded to 2 places, so 90 becomes
		// 1.50.
		itemVO.setProperty("QTDNEG",
				BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(qtdNeg).divide(BigDecimal.valueOf(60L), mathCtx),
						2));
		BigDecimal unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);
		// With hrDobrada the unit price is doubled.
		itemVO.setProperty("VLRUNIT", hrDobrada ? unitario.multiply(BigDecimal.valueOf(2L)) : unitario);
		// The total is taken from the values already stored in the item, as doubles, then rounded
		// to 2 places. For example, 1.50 × 80.00 = 120.00.
		itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
				itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
		itemVO.setProperty("VLRCUS", BigDecimal.ZERO);
		itemVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));
		// The observation is written only for a non-zero O.S. number; a null numOS counts as zero.
		if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
			itemVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
		}
		DynamicVO contratoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContrato });
		// VLRTOT is read from the VO returned by criaItemNota, not from the one built above.
		itemVO = criaItemNota(itemVO, contratoVO);
		return itemVO.asBigDecimalOrZero("VLRTOT");
	}

	private BigDecimal gravaFinParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, BigDecimal codTipTit,
			BigDecimal parcela, BigDecimal valorFat, String provisao) throws Exception {
		Timestamp dtVencto = calculaVencimento(parcelaVO.asInt("DIAPAG"), parcelaVO.asInt("VENCTO"),
				parcelaVO.asBigDecimal("Contrato.CODPARC"), parcelaVO.asString("Contrato.DIAUTIL"));
		// A due date earlier than the billing date only records a message; the financial record is
		// still generated.
		if (dtVencto.getTime() < this.cfg.dtFat.getTime()) {
			this.mensagens.add("Vencto menor que data de negociação. Nro Contrato: "
					+ parcelaVO.getProperty("NUMCONTRATO") + ".");
		}
		// With a note, paramContSoft, a sale type above zero and provisao "N", the financial
		// records come from the note through CentralFinanceiro. Otherwise one Financeiro is built
		// by hand.
		if ((BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) && (this.paramContSoft)
				&& (parcelaVO.asInt("Contrato.CODTIPVENDA") > 0) && ("N".equals(provisao))) {
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(nuNota);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, 1);
		} else {
			BigDecimal codTaBcoInt = parcelaVO.asBigDecimalOrZero("Contrato.Parceiro.CODCTABCOINT");
			// If the partner has a bank account, that account is matched. If not, the company's
			// exclusive account is used. The code is bound once per placeholder, and only the
			// first result is kept.
			Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
					"(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)",
					new Object[] { codTaBcoInt, codTaBcoInt, codTaBcoInt, parcelaVO.asBigDecimal("Contrato.CODEMP") }));
			DynamicVO contaVO = null;
			if (!contas.isEmpty()) {
				contaVO = (DynamicVO) contas.iterator().next();
			}
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
				finVO.setProperty("NUNOTA", nuNota);
			}
			finVO.setProperty("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
			finVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
			finVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			finVO.setProperty("DTNEG", this.cfg.dtFat);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			finVO.setProperty("DTALTER", now);
			finVO.setProperty("DHMOV", now);
			finVO.setProperty("DTVENC", dtVencto);
			finVO.setProperty("DTVENCINIC", dtVencto);
			DynamicVO topVO = getTipoOperacao();
			finVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			finVO.setProperty("CODPARC", parcelaVO.asBigDecimal("Contrato.CODPARC"));
			finVO.setProperty("CODTIPTIT", codTipTit);
			finVO.setProperty("CODTIPOPERBAIXA", null);
			finVO.setProperty("DHTIPOPERBAIXA", null);
			finVO.setProperty("BASEICMS", BigDecimal.ZERO);
			finVO.setProperty("ALIQICMS", BigDecimal.ZERO);
			finVO.setProperty("NUBCO", null);
			finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
			finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			finVO.setProperty("VLRDESC", BigDecimal.ZERO);
			finVO.setProperty("CODBCO", contaVO == null ? BigDecimal.ZERO : contaVO.asBigDecimal("CODBCO"));
			// Type 0 always sets RECDESP to 1; any other type copies it from the contract.
			if (this.paramTipFaturamentoContrato == 0) {
				finVO.setProperty("RECDESP", BigDecimal.ONE);
			} else {
				finVO.setProperty("RECDESP", parcelaVO.asBigDecimal("Contrato.RECDESP"));
			}
			DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");
			// The partner's own account takes precedence over the account found above.
			if (parceiroVO.asInt("CODCTABCOINT") == 0) {
				finVO.setProperty("CODCTABCOINT", contaVO == null ? null : contaVO.asBigDecimal("CODCTABCOINT"));
			} else {
				finVO.setProperty("CODCTABCOINT", parceiroVO.asBigDecimal("CODCTABCOINT"));
			}
			// A zero account is stored as null, so the fee check below skips it.
			if (finVO.asInt("CODCTABCOINT") == 0) {
				finVO.setProperty("CODCTABCOINT", null);
			}
			finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
			finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
			finVO.setProperty("AUTORIZADO", "N");
			finVO.setProperty("PROVISAO", provisao);
			// A provisional record without a note is split as a duplicate with origin F, using the
			// given parcel number. Every other case uses origin E.
			if ((this.paramContProv) && (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0)) {
				finVO.setProperty("DESDOBDUPL", "T");
				finVO.setProperty("ORIGEM", "F");
				finVO.setProperty("DESDOBRAMENTO", parcela);
			} else {
				finVO.setProperty("ORIGEM", "E");
			}
			finVO.setProperty("TIPMARCCHEQ", "I");
			finVO.setProperty("RATEADO", "N");
			finVO.setProperty("CODNAT", parcelaVO.asBigDecimal("CODNAT"));
			finVO.setProperty("CODCENCUS", parcelaVO.asBigDecimal("Contrato.CODCENCUS"));
			finVO.setProperty("CODPROJ", parcelaVO.asBigDecimal("Contrato.CODPROJ"));
			finVO.setProperty("VLRDESDOB", valorFat);
			finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			// The boleto fee applies only when enabled in the configuration, not charged on the
			// note, and an account is set.
			if ((this.cfg.taxaBoleta) && (!this.paramTaxaNaNota) && (finVO.asInt("CODCTABCOINT") != 0)) {
				DynamicVO ctaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[] { finVO.getProperty("CODCTABCOINT") });
				if ((finVO.asDouble("VLRDESDOB") < finVO.asDouble("VLRMINBOLETA"))
						&& (ctaVO.asDouble("TAXA") > 0.0D)) {
					// A partner without ComplementoParc gets no fee; the FinderException is
					// swallowed.
					try {
						DynamicVO cplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
								new Object[] { finVO.asBigDecimal("CODPARC") });
						if (!"S".equals(cplVO.asString("ISENTOTAXAMINBOLETA"))) {
							finVO.setProperty("VLRJURO", ctaVO.asBigDecimal("TAXA"));
							finVO.setProperty("TIPJURO", this.paramTipJuroTaxaBoleta);
							// With type "1" the fee is added to the amount, for example 50.00 +
							// 3.50 = 53.50. Any other type leaves it only in VLRJURO.
							if ("1".equals(this.paramTipJuroTaxaBoleta)) {
								finVO.setProperty("VLRDESDOB",
										finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
							}
						}
					} catch (FinderException ignored) {
					}
				}
			}
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}
		// This runs on both paths. It returns the NUFIN of the first Financeiro linked to nuNota,
		// or zero if there is none.
		Collection<?> financeirosGerados = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
		if (financeirosGerados.isEmpty()) {
			return BigDecimal.ZERO;
		}
		return ((DynamicVO) financeirosGerados.iterator().next()).asBigDecimal("NUFIN");
	}
}
