package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * Builds note headers (CabecalhoNota) for contract service billing; the fields on cfg and the
 * param flags decide dates, series, fees and which checks run.
 */
public class FaturamentoContratosServicosHelper {

	private boolean paramExibeParcelaFaturamento;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramBuscaIssRetidoContrato;
	private boolean paramTaxaNaNota;
	private ConfiguracaoFaturamento cfg;
	private boolean fatParcial;
	private int diasFatParcial;
	/**
	 * Written by gravaCab and left holding the note value, including any slip fee;
	 * gravaCabParcelaAdicional uses its own local of the same name and leaves this field
	 * untouched.
	 */
	private double vlrProp;

	/**
	 * Creates the header for one contract and returns the NUNOTA the entity receives on creation.
	 */
	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor,
			BigDecimal codCidContrato, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		// Faturamento parcial: valor proporcional aos dias, sobre base de 30 dias
		if (fatParcial) {
			// Partial billing takes days over a 30-day base, rounded to 2 places: valor 300 with
			// diasFatParcial 10 gives 300 / 30 * 10 = 100.00.
			vlrProp = BigDecimalUtil.getRoundedDouble((valor.doubleValue() / 30) * diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContrato });
		DynamicVO cabVO = getDefaultCabInstance();
		DynamicVO topVO = getTipoOperacao();
		// Numbering is checked here only when no company is configured on cfg.
		if (cfg.codEmp == null) {
			validarNumeracaoFatContratos(topVO, contratoVO.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
		}
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		java.util.Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato",
				"CODPARC = ? AND CODCONTATO = ? AND ATIVO = 'S'",
				new Object[] { contratoVO.asBigDecimal("CODPARC"), contratoVO.asBigDecimalOrZero("CODCONTATO") }));
		// The contact is copied only when an active contact of the same partner exists and the
		// contract code is not zero.
		if (!contatos.isEmpty() && contratoVO.asInt("CODCONTATO") != 0) {
			cabVO.setProperty("CODCONTATO", contratoVO.asBigDecimalOrZero("CODCONTATO"));
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		cabVO.setProperty("CODCID", codCidContrato);
		if (cfg.usarTipNegContrato && contratoVO.asInt("CODTIPVENDA") != 0) {
			// The contract's negotiation type cannot be combined with the 'Parcela Faturamento'
			// parameter, so this combination stops with SVC_E00328.
			if (paramExibeParcelaFaturamento)
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00328",
						new Exception("Aplicação não está preparada p/ Exibir 'Parcela Faturamento' e Tipo de Negoc."
								+ "no contrato."));
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(contratoVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// Fallback when the contract gave no negotiation type or usarTipNegContrato is off.
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// ISSRETIDO is set only when a billing contract is given. With paramBuscaIssRetidoContrato
		// the contract's RETEMISS is copied as is. Otherwise it is "S" if the contract or the
		// billing contract's partner retains.
		if (numContratoFaturamento != null) {
			DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContratoFaturamento });
			if (paramBuscaIssRetidoContrato) {
				cabVO.setProperty("ISSRETIDO", contratoVO.asString("RETEMISS"));
			} else {
				if ("S".equals(contratoVO.asString("RETEMISS"))
						|| "S".equals(faturamentoVO.asString("Parceiro.RETEMISS"))) {
					cabVO.setProperty("ISSRETIDO", "S");
				} else {
					cabVO.setProperty("ISSRETIDO", "N");
				}
			}
		}
		cabVO.setProperty("CODNAT", contratoVO.asBigDecimalOrZero("CODNAT"));
		cabVO.setProperty("CODCENCUS", contratoVO.asBigDecimalOrZero("CODCENCUS"));
		cabVO.setProperty("CODPROJ", contratoVO.asBigDecimalOrZero("CODPROJ"));
		DynamicVO parceiroVO = contratoVO.asDymamicVO("Parceiro");
		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			if (parceiroVO != null) {
				// A partner without its own bank account falls back to the first exclusive account
				// of the contract's company, in whatever order the finder returns.
				if (parceiroVO.asInt("CODCTABCOINT") == 0) {
					java.util.Collection contas = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
									"this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { contratoVO
											.asBigDecimal("CODEMP") }));
					if (!contas.isEmpty())
						contaVO = ((DynamicVO) contas.iterator().next());
				} else {
					// A missing account leaves contaVO null, which means no fee.
					try {
						contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
								new Object[] { parceiroVO.asBigDecimalOrZero("CODCTABCOINT") });
					} catch (FinderException ignored) {
					}
				}
			}
			// Without an account the minimum and fee are 0, so line 119 never charges.
			double vlrMinBoleta = contaVO == null ? 0.0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0.0D : contaVO.asDouble("TAXA");
			// The fee applies only when the value is below the slip minimum, the fee is positive
			// and the partner is not exempt. For example, a value of 40 with a minimum of 50 and a
			// fee of 3.5 gives VLRJURO 3.5.
			if (vlrProp < vlrMinBoleta && taxa > 0) {
				DynamicVO complParc = parceiroVO != null ? parceiroVO.asDymamicVO("ComplementoParc") : null;
				if (complParc == null || !"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
			}
			// Adds whatever VLRJURO holds at this point, so in the example above VLRNOTA becomes
			// 43.5.
			vlrProp += cabVO.asDouble("VLRJURO");
		}
		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));
		if (parceiroVO != null)
			cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		Timestamp dtRef = null;
		boolean contratoProRata = (contratoVO != null) && contratoVO.asBoolean("FATURPRORATA");
		// TIPPAG "A" takes the date in advance and "C" the current one. Any other value uses the
		// overdue date, which takes the pro rata flag into account.
		if ("A".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtAntecipado(contratoVO.asString("TIPO"));
		} else if ("C".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtCorrente(contratoVO.asString("TIPO"));
		} else {
			dtRef = getDtVencido(contratoProRata);
		}
		cabVO.setProperty("OBSERVACAO", getReferencia(contratoVO.asString("TIPO"), dtRef, contratoVO));
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		DynamicVO newCabVO = (DynamicVO) cabEntity.getValueObject();
		// Runs against the created entity's value object, not cabVO, so generated fields such as
		// NUNOTA are present.
		validarRestricaoExcecao(newCabVO);
		serviceReturn = newCabVO.asBigDecimal("NUNOTA");
		return serviceReturn;
	}

	/**
	 * Unlike gravaCab, this always validates numbering and fills every value and tax field
	 * explicitly from the parcel and its contract.
	 */
	private BigDecimal gravaCabParcelaAdicional(DynamicVO parcelaVO, BigDecimal valor, JdbcWrapper jdbcWrapper)
			throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		double vlrProp = 0D;
		if (fatParcial) {
			vlrProp = BigDecimalUtil.getRoundedDouble((valor.doubleValue() / 30) * diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		DynamicVO topVO = getTipoOperacao();
		validarNumeracaoFatContratos(topVO, parcelaVO.asBigDecimal("Contrato.CODEMP"), jdbcWrapper);

		// The same instant feeds DTALTER and HRMOV.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		cabVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		cabVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", cfg.dtFat);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", cfg.dtFat);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		cabVO.setProperty("CODEMPNEGOC", parcelaVO.asBigDecimal("Contrato.CODEMP"));
		cabVO.setProperty("CODPARC", parcelaVO.asBigDecimal("Contrato.CODPARC"));
		if (parcelaVO.asInt("Contrato.CODCONTATO") != 0)
			cabVO.setProperty("CODCONTATO", parcelaVO.asBigDecimalOrZero("Contrato.CODCONTATO"));
		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));

		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}

		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		// Usuário logado que esta gerando o faturamento
		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");
		cabVO.setProperty("CODNAT", parcelaVO.asBigDecimalOrZero("CODNAT"));
		cabVO.setProperty("CODCENCUS", parcelaVO.asBigDecimalOrZero("Contrato.CODCENCUS"));
		cabVO.setProperty("CODPROJ", parcelaVO.asBigDecimalOrZero("Contrato.CODPROJ"));
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");
		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			// The exclusive-account fallback applies only when a partner exists without an
			// account. The direct lookup reads the account through the parcel's contract path
			// instead.
			if (parceiroVO != null && parceiroVO.asInt("CODCTABCOINT") == 0) {
				Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
						"this.EXCLUSIVA = 'S' AND this.CODEMP = ?",
						new Object[] { parcelaVO.asBigDecimal("Contrato.CODEMP") }));
				if (!contas.isEmpty()) {
					contaVO = (DynamicVO) contas.iterator().next();
				}
			} else if (parcelaVO.asInt("Contrato.Parceiro.CODCTABCOINT") > 0) {
				contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[] { parcelaVO.asBigDecimal("Contrato.Parceiro.CODCTABCOINT") });
			}
			double vlrMinBoleta = (contaVO == null) ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = (contaVO == null) ? 0D : contaVO.asDouble("TAXA");
			if (vlrProp < vlrMinBoleta && taxa > 0) {
				DynamicVO complParc = parceiroVO.asDymamicVO("ComplementoParc");
				if ((complParc == null) || (!"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
			// VLRJURO was zeroed above, so only a fee charged at line 228 changes the total.
			vlrProp += cabVO.asDouble("VLRJURO");
		}
		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));
		cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
		cabVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("APROVADO", "S");
		cabVO.setProperty("STATUSNOTA", "A");
		cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		Timestamp dtRef = null;
		if ("A".equals(parcelaVO.asString("Contrato.TIPPAG"))) {
			dtRef = getDtAntecipado(parcelaVO.asString("PERIODICIDADE"));
		} else if ("C".equals(parcelaVO.asString("Contrato.TIPPAG"))) {
			dtRef = getDtCorrente(parcelaVO.asString("PERIODICIDADE"));
		} else {
			dtRef = getDtVencido();
		}
		// DTVAL takes the configured cfg.dtRef. The locally computed dtRef feeds only OBSERVACAO.
		cabVO.setProperty("DTVAL", cfg.dtRef);
		cabVO.setProperty("OBSERVACAO", getReferencia(parcelaVO.asString("PERIODICIDADE"), dtRef));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(cfg.codObsPadrao));
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		serviceReturn = ((DynamicVO) cabEntity.getValueObject()).asBigDecimal("NUNOTA");
		return serviceReturn;
	}

	// Gera um novo cabecalho de nota a partir do pedido informado, com os valores zerados
	private BigDecimal gravaCabServicoAvulsoNCC(BigDecimal nuPedido, CentralFaturamento centralFaturamento,
			JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		// DTNEG and DTMOV hold the date with the time cleared, while HRMOV keeps the time of day.
		Timestamp data = new Timestamp(TimeUtils.clearTime(dataHora.getTime()));
		DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuPedido });
		DynamicVO cabVO = duplicar(pedidoVO);
		// Clearing the copied key makes createEntity insert a new header instead of reusing the
		// order's.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", data);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTENTSAI", cfg.dtFat);
		cabVO.setProperty("DTALTER", dataHora);
		cabVO.setProperty("DTMOV", data);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(dataHora));
		DynamicVO topVO = null;
		// Sem TOP configurada, usa a TOP do pedido
		if (cfg.codTipOper == null) {
			topVO = getTipoOperacao(pedidoVO.asBigDecimal("CODTIPOPER"), jdbcWrapper);
		} else {
			topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// The partner is resolved with the order's TOP, not the one chosen above.
		cabVO.setProperty("CODPARC",
				getCodParc(centralFaturamento, pedidoVO.asBigDecimal("CODPARC"), pedidoVO.asBigDecimal("CODTIPOPER")));
		// These values are forced to zero so the new header starts empty; the items are expected
		// to fill it.
		cabVO.setProperty("TIPMOV", "V");
		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");
		cabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
		cabVO.setProperty("BASEISS", BigDecimal.ZERO);
		cabVO.setProperty("VLRISS", BigDecimal.ZERO);
		cabVO.setProperty("VLRIRF", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("STATUSNOTA", "A");
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		// Returns zero rather than null if the created entity carries no NUNOTA.
		serviceReturn = ((DynamicVO) cabEntity.getValueObject()).asBigDecimalOrZero("NUNOTA");
		return serviceReturn;
	}

}
