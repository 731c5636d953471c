/*
 * Post-processes the contract rows returned to a billing query and then adjusts that query's field
 * metadata. afterResult splits the contract numbers into batches and loads each batch's open
 * financial entries and helper-computed values. It then fills every row with value, total, due
 * date, reference, pending-financial sums and an out-of-sequence flag, and keeps only the
 * qualifying rows. interceptMetadata hides the forecast quantity fields unless provisions are
 * counted, and makes the REFERENCIA field visible. All request settings come from session
 * properties read through getStringProperty, which turns empty text into null.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoContratoCRUDListener extends CRUDServiceListenerAdapter {

	/**
	 * Prepended to every name passed to getStringProperty, so "DTREF" is read as this prefix plus
	 * DTREF.
	 */
	private static final String PROPERTY_PREFIX = "br.com.meldaria.mgeos.rotinas.faturamentocontrato.";

	@SuppressWarnings("rawtypes")
	public void afterResult(Collection result) throws Exception {

		// An empty result returns here, before any finder runs or JDBC session opens.
		if (result.isEmpty()) return;
        boolean isConvenio = "true".equalsIgnoreCase(getStringProperty("convenio"));
        boolean exibeParcelaFaturamento = "S".equalsIgnoreCase(getStringProperty("exibeParcelaFaturamento"));
        boolean isProRata = "true".equalsIgnoreCase(getStringProperty("proRata"));
        // System-wide switch for pro rata billing; it only applies to rows whose own FATURPRORATA
        // flag is also set.
        boolean paramProRata = MGECoreParameter.getParameterAsBoolean("serv.os.utiliza.faturamento.contrato.prorata");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FaturamentoContratosServicosHelper helper = new FaturamentoContratosServicosHelper();
		FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg = getConfiguracaoFaturamento();
		helper.setConfiguracao(cfg);

		// Contract numbers are grouped into batches of at most 998 for the inCollection finder;
		// for example, 2000 contracts give batches of 998, 998 and 4.
		Collection<Collection<BigDecimal>> miliaresDeContratos = new ArrayList<Collection<BigDecimal>>();
		Collection<BigDecimal> contratos = null;
		// Unbatched list of every contract number in result order, passed whole to calculaDescLib.
		Collection<BigDecimal> contratosSequencia = new ArrayList<BigDecimal>();
		int qtdeContratos = 0;

		Iterator<?> ite = result.iterator();
		while (ite.hasNext()) {
			DynamicVO contratoVO = (DynamicVO) ite.next();

			// A counter of 0 means the previous batch is full (or none exists yet), so a new list
			// is opened and registered.
			if (qtdeContratos == 0) {
				contratos = new ArrayList<BigDecimal>();
				miliaresDeContratos.add(contratos);
			}

			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

			contratos.add(numContrato);
			contratosSequencia.add(numContrato); // todos num contratos serão passados p/ o método calculaDescLib
			qtdeContratos++;

			// Resetting here makes the next contract start a new batch.
			if (qtdeContratos == 998) {
				qtdeContratos = 0;
			}
		}

		Map<BigDecimal, Collection<DynamicVO>> financeirosPorContrato = new HashMap<BigDecimal, Collection<DynamicVO>>();
		Map<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato> valoresContratos = new HashMap<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato>();

		for (Collection<BigDecimal> contratosParcial : miliaresDeContratos) {
			// Open entries only: not settled (DHBAIXA null), not provisions, and RECDESP non-zero.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"Financeiro",
					"this.NUMCONTRATO inCollection[0] AND this.DHBAIXA IS NULL AND this.PROVISAO = 'N' AND this.RECDESP <> 0",
					new Object[] { contratosParcial }));

			Iterator<?> iterator = financeiros.iterator();
			while (iterator.hasNext()) {
				DynamicVO finVO = (DynamicVO) iterator.next();
				BigDecimal numContrato = finVO.asBigDecimal("NUMCONTRATO");
				// Groups the entries by contract number so the second pass can total them per row.
				if (financeirosPorContrato.get(numContrato) == null) {
					Collection<DynamicVO> fins = new ArrayList<DynamicVO>();
					fins.add(finVO);
					financeirosPorContrato.put(numContrato, fins);
				} else {
					financeirosPorContrato.get(numContrato).add(finVO);
				}

			}

			// Helper values from every batch are merged into one map keyed by contract number.
			valoresContratos.putAll(helper.getValoresContrato(contratosParcial));

		}

		Collection<DynamicVO> resultadosValidos = new ArrayList<DynamicVO>();

		JdbcWrapper jdbcWrapper = null;
		FaturamentoProRataHelpper proRataHelpper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Prepared once with statement reuse and rerun for each contract with fresh named
			// parameters.
			NativeSql queDtUltFat = new NativeSql(jdbcWrapper);
			queDtUltFat.setReuseStatements(true);
			queDtUltFat.appendSql(" SELECT MAX(C.DTVAL) AS ULT_FAT");
			queDtUltFat.appendSql(" 	FROM TGFCAB C ");
			queDtUltFat.appendSql("  WHERE ");
			queDtUltFat.appendSql(" 	C.NUMCONTRATO = :NUMCONTRATO ");
			queDtUltFat.appendSql(" 	AND C.DTVAL < :REFERENCIA_TELA ");
			queDtUltFat.appendSql(" 	AND C.CODTIPOPER = :TOP_TELA ");

			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
			// DTREF must be in dd/MM/yyyy form here; dtMesAnterior is the same day one month
			// earlier and is used for the out-of-sequence check.
			Date dtRefMes = sf.parse(getStringProperty("DTREF"));
			GregorianCalendar gcalendar = new GregorianCalendar();
			gcalendar.setTime(dtRefMes);
			gcalendar.add(GregorianCalendar.MONTH, -1);
			Date dtMesAnterior = gcalendar.getTime();

			// Discounts for all contracts are computed in one call on the same session.
			Map<BigDecimal, BigDecimal> descLibPorContrato = helper.calculaDescLib(contratosSequencia, jdbcWrapper);
			
			// The pro rata helper exists only when the system parameter is on, and is released in
			// the finally block.
			if (paramProRata) {
				proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
				proRataHelpper.setSimulacaoPreco(true);
			}

			ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO contratoVO = (DynamicVO) ite.next();

				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				FaturamentoContratosServicosHelper.ValoresContrato valoresContrato = valoresContratos.get(numContrato);
				BigDecimal descLib = BigDecimalUtil.getValueOrZero(descLibPorContrato.get(numContrato));
				boolean isContratoProRata = contratoVO.asBoolean("FATURPRORATA");

				// Pro rata contracts take their value from the interval of the next billing
				// reference, with original and services values zeroed; for example, a total of 300
				// with a discount of 20 gives VLRTOTAL 280.
				if (paramProRata && isContratoProRata) {
					FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), 
							contratoVO.asString("TIPO"), 
							contratoVO.asString("TIPPAG"));
					
					BigDecimal valorContrato = proRataHelpper.calcularTotalProRata(numContrato, 
							intervalo.dtIni, 
							intervalo.dtFim);
					valoresContrato.setValor(valorContrato);
					valoresContrato.setValorOriginal(BigDecimal.ZERO);
					valoresContrato.setValorServicos(BigDecimal.ZERO);
					contratoVO.setProperty("VALOR", valorContrato);
					contratoVO.setProperty("VLRTOTAL", valorContrato.subtract(descLib, BigDecimalUtil.MATH_CTX));
				} else {

					// When the request asks for pro rata, a row whose pro rata total plus services
					// minus discount is zero is skipped outright, for example 50 + 0 - 50; skipped
					// rows get no further fields and are left out of the final result.
					if (isProRata) {
						FaturamentoContratosServicosHelper.DadosProRata proRata = helper.calcularProRata(numContrato, BigDecimal.ZERO);
						if (proRata.getVlrTotal() + valoresContrato.getValorServicos().doubleValue()
								- descLib.doubleValue() == 0)
							continue;

						contratoVO.setProperty("VALOR", BigDecimal.valueOf(proRata.getVlrTotal()));
						contratoVO.setProperty("VLRTOTAL", valoresContrato.getValorServicos().subtract(descLib)
								.add(BigDecimal.valueOf(proRata.getVlrTotal())));
					} else {
						// VALOR shows the helper's value, while VLRTOTAL is built from the current
						// value plus services minus discount.
						contratoVO.setProperty("VALOR", valoresContrato.getValor());
						contratoVO.setProperty("VLRTOTAL", valoresContrato.getValorServicos().subtract(descLib)
								.add(valoresContrato.getValorCorrente()));
					}
				}

				contratoVO.setProperty("VLRORIGINAL", valoresContrato.getValorOriginal());
				contratoVO.setProperty("VLRSERVICOS", valoresContrato.getValorServicos());

				// For convenio, the row is dropped when VALOR plus the partner price is zero,
				// unless it is pro rata; otherwise VLRSERVICOS is replaced by that price.
				if (isConvenio) {
					BigDecimal preco = helper.pegaPreco(contratoVO.asBigDecimalOrZero("CODPARC"));

					if (contratoVO.asBigDecimalOrZero("VALOR").add(preco).doubleValue() == 0 && (!isContratoProRata))
						continue;

					contratoVO.setProperty("VLRSERVICOS", preco);
					resultadosValidos.add(contratoVO);// no caso de ser pro-rata não desconsiderar
				} else {
					// Without convenio, a row is kept only when its value is positive or it is pro
					// rata; rows not kept still get the remaining fields but are discarded at the
					// end.
					if (BigDecimalUtil.getValueOrZero(valoresContrato.getValor()).doubleValue() > 0 || isContratoProRata) {
						resultadosValidos.add(contratoVO);
					}
				}

				// TIPO "L" uses the free due-date calculation; other types use the payment day,
				// due term, partner and business-day flag.
				if ("L".equals(contratoVO.asString("TIPO"))) {
					contratoVO.setProperty("DTVENCTO", helper.calculaVencimentoLivre(contratoVO));
				} else {
					contratoVO.setProperty("DTVENCTO",
							helper.calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"),
									contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
				}

				contratoVO.setProperty("QTDPREV", helper.calculaQtdGerarPrev(numContrato, jdbcWrapper));

				if (exibeParcelaFaturamento) {
					contratoVO.setProperty("PARCELAFAT", helper.calculaParcelasFaturamento(contratoVO));
				}

				// The pending amount is the sum of VLRDESDOB times RECDESP, so its sign follows
				// RECDESP; for example, 100 with RECDESP -1 and 40 with RECDESP 1 give -60 and a
				// count of 2.
				BigDecimal vlrFinPend = BigDecimal.ZERO;
				int qtdFinPend = 0;
				Collection<DynamicVO> finVOsContrato = financeirosPorContrato.get(numContrato);
				if (finVOsContrato != null) {
					for (DynamicVO finVO : finVOsContrato) {
						vlrFinPend = vlrFinPend.add(
								finVO.asBigDecimalOrZero("VLRDESDOB").multiply(finVO.asBigDecimalOrZero("RECDESP")));
						qtdFinPend++;
					}
				}
				contratoVO.setProperty("VLRFINPEND", vlrFinPend);
				contratoVO.setProperty("QTDFINPEND", BigDecimal.valueOf(qtdFinPend));

				Timestamp dtRefTipPag = null;
				boolean contratoProRata = contratoVO != null && (contratoVO.asBoolean("FATURPRORATA"));
				
				// TIPPAG "A" and "C" have their own reference dates; any other value falls back to
				// the overdue reference.
				if ("A".equals(contratoVO.asString("TIPPAG"))) {
					dtRefTipPag = helper.getDtAntecipado(contratoVO.asString("TIPO"), contratoProRata);
				} else if ("C".equals(contratoVO.asString("TIPPAG"))) {
					dtRefTipPag = helper.getDtCorrente(contratoVO.asString("TIPO"));
				} else {
					dtRefTipPag = helper.getDtVencido(contratoProRata);
				}

				contratoVO.setProperty("REFERENCIA", FaturamentoContratosServicosHelper
						.getReferencia(contratoVO.asString("TIPO"), dtRefTipPag, contratoVO));

				// Verificar se existe faturamentos de meses anteriores
				queDtUltFat.cleanParameters();
				// Looks for the latest billing of this contract before the requested reference
				// date with the same operation type.
				queDtUltFat.setNamedParameter("NUMCONTRATO", numContrato);
				queDtUltFat.setNamedParameter("REFERENCIA_TELA", new Timestamp(dtRefMes.getTime()));
				queDtUltFat.setNamedParameter("TOP_TELA", getStringProperty("CODTIPOPER"));
				ResultSet rsQueDtUltFatr = queDtUltFat.executeQuery();
				// For monthly contracts, COLORFATFORASEQ is "S" when the last billing is earlier
				// than one month before the reference; it is "N" otherwise, including when no
				// earlier billing exists and DTREFULTFAT is null.
				if (rsQueDtUltFatr.next()) {
					contratoVO.setProperty("DTREFULTFAT", rsQueDtUltFatr.getTimestamp(1));
					Date dtRefUltFat = (Date) contratoVO.getProperty("DTREFULTFAT");
					if ("M".equals(contratoVO.asString("TIPO")) && dtRefUltFat != null
							&& dtMesAnterior.after(dtRefUltFat)) {
						contratoVO.setProperty("COLORFATFORASEQ", "S");
					} else {
						contratoVO.setProperty("COLORFATFORASEQ", "N");
					}
				}
				rsQueDtUltFatr.close();
			}

		} finally {
			// Releases the pro rata helper (which may be null), the holiday cache and then the
			// session, even when a step above throws.
			FaturamentoProRataHelpper.releaseResources(proRataHelpper);
			FeriadoUtil.releaseResources();
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// The caller's collection is changed in place so it holds only the kept rows.
		result.clear();
		result.addAll(resultadosValidos);

	}

	/**
	 * Removes QTDGERARPREV and QTDPREV from the Contrato entity unless provisions are counted; a
	 * positive month count for provisions overrides counting, so a count of 3 with counting on
	 * still removes them. It then looks up the REFERENCIA field of TCSCON in the data dictionary
	 * and sets that field's "visivel" attribute to "S" when the attribute is present.
	 */
	@SuppressWarnings("rawtypes")
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {

		// TRATAMENTO DA PROVISÃO
		int paramQtdMesProvFatC = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.qtde.meses.prov.fat.contrato"))
				.intValue();
		boolean paramContProv = (Boolean) MGECoreParameter.getParameter("serv.contar.provisoes");

		if ((paramQtdMesProvFatC > 0) && (paramContProv)) {
			paramContProv = false;
		}

		if (!paramContProv) {
			((DataSetEntity) dataSetMetadata.getEntities().get("Contrato")).removeField("QTDGERARPREV");
			((DataSetEntity) dataSetMetadata.getEntities().get("Contrato")).removeField("QTDPREV");
		}

		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo",
				"this.nome = ? AND this.nomeTabela = ?", new Object[] { "REFERENCIA", "TCSCON" }));
		if (!campos.isEmpty()) {
			CampoVO campoVO = (CampoVO) campos.iterator().next();

			Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Contrato"))
					.getAttributesByField();

			Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null) {
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null)
					ac.setValor("S");
			}
		}

		return dataSetMetadata;
	}

	/**
	 * Builds the billing configuration from the request properties: an empty DTREF or DTFAT
	 * becomes the zero date, and an empty CODTIPOPER becomes zero. convenio here matches only
	 * lowercase "true", unlike the case-insensitive check in afterResult.
	 */
	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento getConfiguracaoFaturamento() throws Exception {

		String datRefStr = getStringProperty("DTREF");
		String datFatStr = getStringProperty("DTFAT");
		String codTipOperStr = getStringProperty("CODTIPOPER");
		String convenioStr = getStringProperty("convenio");

		Timestamp dtRef = StringUtils.getEmptyAsNull(datRefStr) == null ? new Timestamp(TimeUtils.getZeroDate())
				: TimeUtils.toTimestamp(datRefStr);
		Timestamp dtFat = StringUtils.getEmptyAsNull(datFatStr) == null ? new Timestamp(TimeUtils.getZeroDate())
				: TimeUtils.toTimestamp(datFatStr);
		BigDecimal codTipOper = StringUtils.getEmptyAsNull(codTipOperStr) == null ? BigDecimal.ZERO
				: BigDecimalUtil.valueOf(codTipOperStr);
		boolean convenio = "true".equals(convenioStr);

		FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg = new FaturamentoContratosServicosHelper.ConfiguracaoFaturamento();
		cfg.setDtRef(dtRef);
		cfg.setDtFat(dtFat);
		cfg.setCodTipOper(codTipOper);
		cfg.setConvenio(convenio);

		return cfg;
	}

	/**
	 * Returns null when the session property is absent or empty.
	 */
	private String getStringProperty(String property) {
		return StringUtils
				.getEmptyAsNull((String) JapeSession.getProperty(PROPERTY_PREFIX + property));
	}

}
