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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * Contract billing helper. Builds the invoice header records for contracts,
 * additional installments and standalone services.
 */
public class FaturamentoContratosServicosHelper {

	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean fatParcial;

	private boolean paramBuscaIssRetidoContrato;
	private boolean paramExibeParcelaFaturamento;
	private boolean paramTaxaNaNota;

	private int diasFatParcial;
	private double vlrProp;

	/**
	 * Builds and persists a contract's note header and returns its NUNOTA. VLRNOTA is the prorated
	 * value plus any minimum-slip fee.
	 */
	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor, BigDecimal codCidContrato, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal nunota = null;
		boolean contratoProRata;

		// Seta o Valor Proporcional
		if (fatParcial) {
			// Prorates the monthly value over a 30-day month, in double arithmetic rounded to 2
			// places. For example, valor 300 with diasFatParcial 10 gives 300/30*10 = 100.00. The
			// result goes into the vlrProp field, which the fee logic below reads and raises.
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue()/30*diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}

		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		DynamicVO cabVO = getDefaultCabInstance();
		DynamicVO topVO = getTipoOperacao();



		// Numbering is validated here only when no company is fixed in the configuration. The
		// additional-installment path always validates.
		if (cfg.codEmp == null ) {
			validarNumeracaoFatContratos(topVO, contratoVO.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
		}

		cabVO.setProperty("NUMCONTRATO", numContrato);

		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "CODPARC = ? AND CODCONTATO = ? AND ATIVO = 'S'",
						new Object[] { contratoVO.asBigDecimal("CODPARC"), contratoVO.asBigDecimalOrZero("CODCONTATO") }));
		// The contact is copied only if it is nonzero and still an active contact of the
		// contract's partner.
		if ((!contatos.isEmpty()) && (contratoVO.asInt("CODCONTATO") != 0)) {
			cabVO.setProperty("CODCONTATO", contratoVO.asBigDecimalOrZero("CODCONTATO"));
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		cabVO.setProperty("CODCID", codCidContrato);

		// The contract's own negotiation type cannot be combined with showing the billing
		// installment, so this combination is rejected before anything is written.
		if (cfg.usarTipNegContrato && (contratoVO.asInt("CODTIPVENDA") != 0)) {
			if (paramExibeParcelaFaturamento) {
				throw new Exception(
						"Aplicação não está preparada p/ Exibir 'Parcela Faturamento' e Tipo de Negoc.no contrato.");
			}
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(contratoVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// If no negotiation type is set by this point, the default one is used.
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// ISSRETIDO is set only when a billing contract is given. With paramBuscaIssRetidoContrato
		// the contract's RETEMISS is copied unchanged. Otherwise it is 'S' if either the contract
		// or the billing contract's partner retains ISS.
		if (numContratoFaturamento != null) {
			DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { numContratoFaturamento });
			if (paramBuscaIssRetidoContrato) {
				cabVO.setProperty("ISSRETIDO", contratoVO.asString("RETEMISS"));
			} else {
				if ("S".equals(contratoVO.asString("RETEMISS")) || "S".equals(faturamentoVO.asString("Parceiro.RETEMISS"))) {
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
		if ((cfg.taxaBoleta) && (paramTaxaNaNota)) {
			DynamicVO contaVO = null;

			if (parceiroVO != null) {
				// A partner without its own account (CODCTABCOINT 0) falls back to the company's
				// exclusive account, taking the first one found. If no account is found, or the
				// lookup throws FinderException, contaVO stays null and both limits are 0, so no
				// fee is added.
				if (parceiroVO.asInt("CODCTABCOINT") == 0) {
					Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
							"ContaBancaria", "this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { contratoVO.asBigDecimal("CODEMP") }));
					if (!contas.isEmpty()) {
						contaVO = (DynamicVO) contas.iterator().next();
					}
				} else {
					try {
						contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
								new Object[] { parceiroVO.asBigDecimalOrZero("CODCTABCOINT") });
					} catch (FinderException ignored) {
					}
				}
			}
			double vlrMinBoleta = contaVO == null ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0D : contaVO.asDouble("TAXA");

			// The fee is charged only when the note value is below the account's minimum slip
			// value and the account has a positive TAXA. A partner whose ComplementoParc has
			// ISENTOTAXAMINBOLETA = 'S' is exempt.
			if ((vlrProp < vlrMinBoleta) && (taxa > 0.0D)) {
				DynamicVO complParc = (parceiroVO != null) ? parceiroVO.asDymamicVO("ComplementoParc") : null;
				if ((complParc == null) || (!"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
			// VLRJURO is set above only when the minimum-slip fee applies. Adding it makes VLRNOTA
			// carry the fee. For example, vlrProp 8.50 with VLRMINBOLETA 10 and TAXA 2.50 gives
			// VLRNOTA 11.00.
			vlrProp += cabVO.asDouble("VLRJURO");
		}
		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));

		if (parceiroVO != null) {
			cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		}

		Timestamp dtRef = null;

		contratoProRata = ((contratoVO != null) && (contratoVO.asBoolean("FATURPRORATA")));

		// TIPPAG 'A' uses the advance reference date and 'C' the current one. Any other value uses
		// the overdue date, which honours FATURPRORATA. The chosen date only feeds the OBSERVACAO
		// text.
		if ("A".equals(contratoVO.asString("TIPPAG")))
			dtRef = getDtAntecipado(contratoVO.asString("TIPO"));
		else if ("C".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtCorrente(contratoVO.asString("TIPO"));
		}
		else {
			dtRef = getDtVencido(contratoProRata);
		}

		cabVO.setProperty("OBSERVACAO",getReferencia(contratoVO.asString("TIPO"), dtRef, contratoVO));

		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);

		DynamicVO newCabVO = (DynamicVO) cabEntity.getValueObject();

		// This runs on the value object returned by createEntity, so it sees the generated NUNOTA.
		this.validarRestricaoExcecao(newCabVO);

		nunota = newCabVO.asBigDecimal("NUNOTA");

		return nunota;
	}

	/**
	 * Builds and persists the header for an additional contract installment and returns its
	 * NUNOTA. Header defaults are set explicitly here, and the prorating and fee rules match
	 * gravaCab.
	 */
	private BigDecimal gravaCabParcelaAdicional(DynamicVO parcelaVO, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
		// This local shadows the vlrProp field, so this method leaves the field untouched.
		double vlrProp = 0.0;

		// Seta o Valor Proporcional
		if (fatParcial) {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue()/30*diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}

		BigDecimal nunota = null;
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		DynamicVO topVO = getTipoOperacao();

		validarNumeracaoFatContratos(topVO, parcelaVO.asBigDecimal("Contrato.CODEMP"), jdbcWrapper);

		// Início da gravação do cabeçalho com base no contrato.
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

		if (parcelaVO.asInt("Contrato.CODCONTATO") != 0) {
			cabVO.setProperty("CODCONTATO", parcelaVO.asBigDecimalOrZero("Contrato.CODCONTATO"));
		}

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

		// VLRJURO starts at zero so the later sum adds nothing unless the fee applies.
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);

		DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");

		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			// Sem conta própria no parceiro, usa a conta exclusiva da empresa
			if (parceiroVO != null && parceiroVO.asInt("CODCTABCOINT") == 0)  {
				Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
						"this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { parcelaVO.asBigDecimal("Contrato.CODEMP") }));

				if (!contas.isEmpty()) {
					contaVO = (DynamicVO) contas.iterator().next();
				}
			} else if (parcelaVO.asInt("Contrato.Parceiro.CODCTABCOINT") > 0) {
				contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { parcelaVO.asBigDecimal("Contrato.Parceiro.CODCTABCOINT") });
			}

			double vlrMinBoleta = contaVO == null ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0D : contaVO.asDouble("TAXA");

			if (vlrProp < vlrMinBoleta && taxa > 0D) {
				DynamicVO complParc = parceiroVO.asDymamicVO("ComplementoParc");
				if (complParc == null || !"S".equals(complParc.asString("ISENTOTAXAMINBOLETA"))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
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

		// DTVAL takes the configured reference date. The local dtRef is used only for the
		// observation text.
		cabVO.setProperty("DTVAL", cfg.dtRef);
		cabVO.setProperty("OBSERVACAO", getReferencia(parcelaVO.asString("PERIODICIDADE"), dtRef));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(cfg.codObsPadrao));

		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);

		nunota = ((DynamicVO) cabEntity.getValueObject()).asBigDecimal("NUNOTA");

		return nunota;
	}

	/**
	 * Creates a new sale header by copying an existing order header, with a new number, dates and
	 * operation type, and all totals reset to zero.
	 */
	private BigDecimal gravaCabServicoAvulsoNCC(BigDecimal nuPedido, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		// DTNEG and DTMOV get the date without time, while HRMOV keeps the time of day from
		// dataHora.
		Timestamp data = new Timestamp(TimeUtils.clearTime(dataHora.getTime()));
		DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuPedido });
		DynamicVO cabVO = duplicar(pedidoVO);

		// NUNOTA is cleared so createEntity assigns a new key instead of reusing the order's.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", data);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", dataHora);
		cabVO.setProperty("DTMOV", data);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(dataHora));

		DynamicVO topVO = null;
		// With no operation type configured, it is derived from the order's own operation type.
		if (cfg.codTipOper == null) {
			topVO = getTipoOperacao(pedidoVO.asBigDecimal("CODTIPOPER"), jdbcWrapper);
		} else {
			topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
		}

		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// The partner is resolved from the order's partner and operation type rather than copied.
		cabVO.setProperty("CODPARC",
				getCodParc(centralFaturamento, pedidoVO.asBigDecimal("CODPARC"), pedidoVO.asBigDecimal("CODTIPOPER")));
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
		// Totals copied from the order are reset, so the new header starts at zero value.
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
		// Returns zero rather than null if the created record has no NUNOTA.
		return ((DynamicVO) cabEntity.getValueObject()).asBigDecimalOrZero("NUNOTA");
	}
}
