package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {

	private Collection<String> mensagens;
	private List<BigDecimal> financeirosGerados;
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Maps a note number to the NUFINs of the provisions settled while billing it.
	 */
	private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
	/**
	 * Holds the NUFINs of provisions settled during this run, so several notes can share one
	 * period's provision.
	 */
	private Set<BigDecimal> provisoesBaixadasNaTransacao;
	
	private String paramTipJuroTaxaBoleta;
	private boolean paramContProv;
	private boolean paramContSoft;
	private boolean paramExibeParcelaFaturamento;
	private boolean paramGerarImpostosNoFinanceiro;
	private boolean paramTaxaNaNota;
	private int paramTipFaturamentoContrato;
	private boolean paramSomaImpostosRetidosValorFinanceiro;

	/**
	 * Creates one ComissaoMultipla per query row, with no check for existing ones.
	 */
	private void gravaComissaoMultipla(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTGFCCM = new NativeSql(jdbcWrapper);
		queTGFCCM.loadSql(this.getClass(), "queTGFCCM.sql");
		// Habilita no SQL o trecho especifico do banco em uso
		boolean isMSSQL = (dwfEntityFacade.getDSDescriptor().getDialect() == 1);
		// Stripping both the opening and the closing marker turns the current dialect's block into
		// live SQL, while the other dialect's block stays commented out. Removing only one marker
		// would leave an unbalanced comment.
		StringUtils.replaceString(isMSSQL ? "/*SQLSERVER" : "/*ORACLE", "", queTGFCCM.getSqlBuf());
		StringUtils.replaceString(isMSSQL ? "SQLSERVER*/" : "ORACLE*/", "", queTGFCCM.getSqlBuf());
		queTGFCCM.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queTGFCCM.executeQuery();
			while (rset.next()) {
				DynamicVO ccmVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
				ccmVO.setProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
				ccmVO.setProperty("CODVEND", rset.getBigDecimal("CODVEND"));
				ccmVO.setProperty("PERCCOM", rset.getBigDecimal("PERCCOM"));
				dwfEntityFacade.createEntity("ComissaoMultipla", (br.com.meldaria.jape.vo.EntityVO) ccmVO);
			}
		} finally {
			NativeSql.releaseResources(queTGFCCM);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Returns the NUFIN of the created financial row, or of the first note-linked row on the
	 * delegated path.
	 */
	private BigDecimal gravaFin(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal nuNota, BigDecimal codTipTit, BigDecimal parcela, BigDecimal valorFat, String provisao, Timestamp dtVencto) throws Exception {
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			// A null valorFat falls back to the note total. Without a note it ends up as zero in
			// VLRDESDOB.
			if (valorFat == null) {
				valorFat = cabVO.asBigDecimalOrZero("VLRNOTA");
			}
		} catch (FinderException ignored) {
			// Pode ser um contrato sem nota
		}
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContratoFaturamento });

		Timestamp dtVenctoContrato = null;
		if ("L".equals(contratoVO.asString("TIPO"))) {
			dtVenctoContrato = calculaVencimentoLivre(contratoVO);
		} else {
			dtVenctoContrato = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
		}
		Timestamp dtVenctoFaturamento = null;
		if ("L".equals(faturamentoVO.asString("TIPO"))) {
			dtVenctoFaturamento = calculaVencimentoLivre(faturamentoVO);
		} else {
			dtVenctoFaturamento = calculaVencimento(faturamentoVO.asInt("DIAPAG"), faturamentoVO.asInt("PRAZOVENCTO"), faturamentoVO.asBigDecimal("CODPARC"), faturamentoVO.asString("DIAUTIL"));
		}
		// This only warns and carries on. It compares the contract's due date, not the billing
		// contract's.
		if (dtVenctoContrato.getTime() < cfg.dtFat.getTime()) {
			mensagens.add("Vencto menor que data de negociação. Nro Contrato: " + numContrato + ".");
		}

		Timestamp datVencto = null;
		// With a note and either gerarFinTipNeg set, or the soft parameter with CODTIPVENDA > 0
		// and provisao "N", the financial rows come from the note itself and the dtVencto argument
		// is ignored. The due date is null unless gerarFinTipNeg is set.
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0 && (cfg.gerarFinTipNeg || (paramContSoft && (contratoVO.asInt("CODTIPVENDA") > 0) && "N".equals(provisao)))) {
			if (cfg.gerarFinTipNeg) {
				datVencto = dtVenctoFaturamento;
			} else {
				datVencto = null;
			}
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(nuNota);
			centralFinanceiro.gerarFinanceiroComPPG(datVencto, provisao, 1);
			// Every row referencing the note is read back, not just the ones generated here. Zero
			// is returned when there are none.
			Collection<PersistentLocalEntity> financeirosGerados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
			if (financeirosGerados.isEmpty()) {
				return BigDecimal.ZERO;
			}

			if (cabVO != null && StringUtils.isNotEmpty(cabVO.getProperty("OBSERVACAO"))) {
				for (PersistentLocalEntity financeiroGeradoEntity : financeirosGerados) {
					DynamicVO financeiroGeradoVO = (DynamicVO) financeiroGeradoEntity.getValueObject();
					financeiroGeradoVO.setProperty("HISTORICO", cabVO.getProperty("OBSERVACAO"));
					financeiroGeradoEntity.setValueObject((EntityVO) financeiroGeradoVO);
				}
			}

			PersistentLocalEntity financeiroGerado = financeirosGerados.iterator().next();
			return ((DynamicVO) financeiroGerado.getValueObject()).asBigDecimal("NUFIN");
		}

		BigDecimal codTaBcoInt = null;
		if (paramContSoft && (contratoVO.asInt("Parceiro.CODCTABCOINT") == 0)) {
			codTaBcoInt = BigDecimalUtil.getValueOrZero(cfg.codCtaBco);
		} else {
			codTaBcoInt = contratoVO.asBigDecimalOrZero("Parceiro.CODCTABCOINT");
		}
		// codTaBcoInt is passed three times so one finder covers both cases. A nonzero value
		// selects that exact account; zero selects the company's EXCLUSIVA = 'S' accounts. For
		// example, 0 with CODEMP 1 means any exclusive account of company 1, and only the first is
		// used.
		Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)", new Object[] { codTaBcoInt, codTaBcoInt, codTaBcoInt, contratoVO.asBigDecimal("CODEMP") }));
		DynamicVO contaVO = null;
		if (!contas.isEmpty()) {
			contaVO = (DynamicVO) contas.iterator().next();
		}

		String parcelaFat = null;
		if (paramExibeParcelaFaturamento) {
			BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO);
			parcelaFat = parcelas == null ? null : parcelas.toString();
		}

		// A provision row (PROVISAO 'S', DESDOBDUPL 'T') in the period is settled by its own
		// DTVENC and VLRDESDOB. Its NUFIN is recorded per note and for the whole run.
		if (paramExibeParcelaFaturamento && BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			String where = "this.NUMCONTRATO = ? AND DTVENC >= ? AND DTVENC <= ? AND PROVISAO = 'S' AND DESDOBDUPL = 'T'";
			Timestamp dtIni = null, dtFin = null;
			// The period runs from DTREFPROXFAT to DTTERMINO for free contracts; otherwise it is
			// the calendar month of the contract due date.
			if ("L".equals(faturamentoVO.asString("TIPO"))) {
				dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				dtFin = contratoVO.asTimestamp("DTTERMINO");
			} else {
				dtIni = new Timestamp(TimeUtils.getMonthStart(dtVenctoContrato.getTime()));
				dtFin = new Timestamp(TimeUtils.getMonthEnd(dtVenctoContrato.getTime()));
			}
			Collection<?> parcelasFaturamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where, new Object[] { faturamentoVO.asBigDecimal("NUMCONTRATO"), dtIni, dtFin }));
			if (!parcelasFaturamento.isEmpty()) {
				PersistentLocalEntity parcelaFatEntity = (PersistentLocalEntity) parcelasFaturamento.iterator().next();
				DynamicVO parcelaFatVO = (DynamicVO) parcelaFatEntity.getValueObject();
				// This check must come before the DHBAIXA test. A provision settled earlier in
				// this same run already has DHBAIXA set, so a second note for the same period
				// would otherwise fail with SVC_E00329 instead of just renumbering its parcel.
				if (provisoesBaixadasNaTransacao.contains(parcelaFatVO.asBigDecimal("NUFIN"))) {
					BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO, true);
					parcelaFat = parcelas == null ? null : parcelas.toString();
				} else {
					if (parcelaFatVO.getProperty("DHBAIXA") != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00329", new Exception("Provisão para o período já foi faturada."));
					} else {
						parcelaFatVO.setProperty("DHBAIXA", parcelaFatVO.asTimestamp("DTVENC"));
						parcelaFatVO.setProperty("VLRBAIXA", parcelaFatVO.asBigDecimal("VLRDESDOB"));
						if (!financeirosProvPorNota.containsKey(nuNota)) {
							financeirosProvPorNota.put(nuNota, new ArrayList<BigDecimal>());
						}
						financeirosProvPorNota.get(nuNota).add(parcelaFatVO.asBigDecimal("NUFIN"));
						provisoesBaixadasNaTransacao.add(parcelaFatVO.asBigDecimal("NUFIN"));
						parcelaFatEntity.setValueObject((EntityVO) parcelaFatVO);
					}
				}
			}
		}

		DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			finVO.setProperty("NUNOTA", nuNota);
		}

		// Dados do CONTRATO

		finVO.setProperty("NUMCONTRATO", numContrato);
		finVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		if (paramExibeParcelaFaturamento) {
			finVO.setProperty("DESDOBRAMENTO", parcelaFat);
		} else {
			finVO.setProperty("DESDOBRAMENTO", "1");
		}
		finVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		finVO.setProperty("DTNEG", cfg.dtFat);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		finVO.setProperty("DTALTER", now);
		finVO.setProperty("DHMOV", now);
		finVO.setProperty("DTENTSAI", now);
		// The stored due date is always the dtVencto argument. The computed contract dates only
		// drive the warning and the provision period.
		finVO.setProperty("DTVENC", dtVencto);
		finVO.setProperty("DTVENCINIC", dtVencto);

		DynamicVO topVO = getTipoOperacao();
		finVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		finVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		finVO.setProperty("CODTIPTIT", codTipTit);
		finVO.setProperty("CODTIPOPERBAIXA", null);
		finVO.setProperty("DHTIPOPERBAIXA", null);
		finVO.setProperty("BASEICMS", BigDecimal.ZERO);
		finVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		finVO.setProperty("NUBCO", null);
		finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		finVO.setProperty("VLRDESC", BigDecimal.ZERO);
		finVO.setProperty("CODBCO", (contaVO == null) ? BigDecimal.ZERO : contaVO.asBigDecimal("CODBCO"));
		// A value of 0 forces RECDESP 1; any other value copies it from the contract.
		if (paramTipFaturamentoContrato == 0) {
			finVO.setProperty("RECDESP", BigDecimal.ONE);
		} else {
			finVO.setProperty("RECDESP", contratoVO.asBigDecimal("RECDESP"));
		}
		if (contratoVO.asInt("Parceiro.CODCTABCOINT") == 0) {
			finVO.setProperty("CODCTABCOINT", (contaVO == null) ? null : contaVO.asBigDecimal("CODCTABCOINT"));
		} else {
			finVO.setProperty("CODCTABCOINT", contratoVO.asBigDecimal("Parceiro.CODCTABCOINT"));
		}
		// A zero account, from either source, is stored as null rather than 0.
		if (finVO.asInt("CODCTABCOINT") == 0) {
			finVO.setProperty("CODCTABCOINT", null);
		}
		DynamicVO parceiroVO = contratoVO.asDymamicVO("Parceiro");
		finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		finVO.setProperty("AUTORIZADO", "N");
		finVO.setProperty("PROVISAO", provisao);
		if (paramContProv && BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			finVO.setProperty("DESDOBDUPL", "T");
			finVO.setProperty("ORIGEM", "F");
			// This overrides the DESDOBRAMENTO set above when a provision is created without a
			// note. It must stay after that assignment.
			finVO.setProperty("DESDOBRAMENTO", parcela == null ? null : String.valueOf(parcela));
		} else {
			finVO.setProperty("ORIGEM", "E");
		}
		finVO.setProperty("TIPMARCCHEQ", "I");
		finVO.setProperty("RATEADO", "N");
		finVO.setProperty("CODNAT", contratoVO.asBigDecimalOrZero("CODNAT"));
		finVO.setProperty("CODCENCUS", contratoVO.asBigDecimalOrZero("CODCENCUS"));
		finVO.setProperty("CODPROJ", contratoVO.asBigDecimalOrZero("CODPROJ"));
		finVO.setProperty("VLRDESDOB", (valorFat == null) ? BigDecimal.ZERO : valorFat);
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);

		// Verifica se e necessario taxa de boleto

		if (cfg.taxaBoleta && !paramTaxaNaNota && (contaVO != null) && (finVO.asDouble("VLRDESDOB") < contaVO.asDouble("VLRMINBOLETA")) && (contaVO.asDouble("TAXA") > 0)) {
			try {
				DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { finVO.asBigDecimal("CODPARC") });
				if (!"S".equals(cplParcVO.asString("ISENTOTAXAMINBOLETA"))) {
					finVO.setProperty("VLRJURO", contaVO.asBigDecimalOrZero("TAXA"));
					finVO.setProperty("TIPJURO", paramTipJuroTaxaBoleta);
					if ("1".equals(paramTipJuroTaxaBoleta)) {
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
					}
				}
			} catch (FinderException ignored) {
			}
		}

		finVO.setProperty("IRFRETIDO", "S");
		finVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finVO.setProperty("VLRISS", BigDecimal.ZERO);
		finVO.setProperty("INSSRETIDO", "S");
		if (cabVO != null && StringUtils.getEmptyAsNull(cabVO.asString("IRFRETIDO")) != null) {
			finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
		}
		if (cabVO != null && StringUtils.getEmptyAsNull(cabVO.asString("ISSRETIDO")) != null) {
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));
		}
		
		if (paramGerarImpostosNoFinanceiro) {
			if (cabVO != null && cabVO.asInt("NUNOTA") != 0) {
				finVO.setProperty("VLRIRF", cabVO.asBigDecimal("VLRIRF"));
				// IRF is added whatever the retention flag says; INSS and ISS are added only when
				// their flag is "S". For example, 100.00 plus IRF 1.50 plus retained ISS 5.00
				// gives 106.50.
				if (paramSomaImpostosRetidosValorFinanceiro) {
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRIRF")));
				}
				finVO.setProperty("VLRINSS", cabVO.asBigDecimal("VLRINSS"));
				if (paramSomaImpostosRetidosValorFinanceiro && "S".equals(finVO.asString("INSSRETIDO"))) {
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRINSS")));
				}
				finVO.setProperty("VLRISS", cabVO.asBigDecimal("VLRISS"));
				if (paramSomaImpostosRetidosValorFinanceiro && "S".equals(finVO.asString("ISSRETIDO"))) {
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRISS")));
				}
				double impostos = ImpostosHelpper.getTotalOutrosImpostosNota(nuNota);
				// Subtracting a negative total raises VLRDESDOB. For example, -3.20 adds 3.20.
				if(impostos < 0) {
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").subtract(BigDecimal.valueOf(impostos)));
				}
			}
		}

		FieldMetadata fieldMetadataHistorico = DataDictionaryUtils.getFieldMetadata("Financeiro", "HISTORICO");
		if (cabVO != null && StringUtils.isNotEmpty(cabVO.getProperty("OBSERVACAO")) && fieldMetadataHistorico != null) {
			String observacao = cabVO.asString("OBSERVACAO").trim();
			// HISTORICO is cut to the column size from the data dictionary. The step is skipped
			// when that metadata is missing.
			if (observacao.length() > fieldMetadataHistorico.getSize()) {
				finVO.setProperty("HISTORICO", observacao.substring(0, fieldMetadataHistorico.getSize()));
			} else {
				finVO.setProperty("HISTORICO", observacao);
			}
		}

		PersistentLocalEntity finEntity = dwfEntityFacade.createEntity("Financeiro", (br.com.meldaria.jape.vo.EntityVO) finVO);

		return ((DynamicVO) finEntity.getValueObject()).asBigDecimalOrZero("NUFIN");
	}

}
