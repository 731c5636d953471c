package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FaturamentoContratosServicosHelper {
	/**
	 * 32 significant digits with HALF_UP keep the chained divisions in the commission percentage
	 * from failing on quotients that never terminate.
	 */
	private static final MathContext mathCtx = new MathContext(32,
			RoundingMode.HALF_UP);

	private BigDecimal paramCodTab;

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramContSoft;
	private int paramPeriodoParcelasMax;
	private double paramPercComissaoMax;

	/**
	 * Equality and hash use only dataExec and codUsu, so tempoGasto can accumulate while the
	 * object serves as its own map key.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			super();
			// Both key fields are required, because equals and hashCode dereference them.
			if (dataExec == null || codUsu == null) {
				throw new IllegalArgumentException(
						"Erro interno: chave nula para o tempo gasto.");
			}

			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;

			TempoGastoDia t = (TempoGastoDia) o;

			return this.dataExec.equals(t.dataExec)
					&& this.codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			return this.dataExec.hashCode() + this.codUsu.hashCode();
		}
	}

	/**
	 * Copies the commissions of the order in NUNOTAPEDLOC onto note nuNota, spreading them over
	 * QTDPARCPGCOM installments.
	 */
	private void insereComissaoTGFCCM(BigDecimal nuNota, DynamicVO contratoVO,
			JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

		NativeSql queTGFCABCon = new NativeSql(jdbcWrapper);
		queTGFCABCon.loadSql(this.getClass(), "queTGFCABCon.sql");
		queTGFCABCon.setNamedParameter("NUMCONTRATO", numContrato);
		queTGFCABCon.setNamedParameter("CODTIPOPER", cfg.codTipOper);
		int cont = 0;
		try {
			ResultSet rset = queTGFCABCon.executeQuery();
			if (rset.next()) {
				cont = rset.getInt(1);
			}
		} finally {
			NativeSql.releaseResources(queTGFCABCon);
		}

		// Nothing is created once the count returned by queTGFCABCon exceeds QTDPARCPGCOM.
		if (cont > contratoVO.asInt("QTDPARCPGCOM")) {
			return;
		}

		if (contratoVO.getProperty("NUNOTAPEDLOC") == null) {
			return;
		}

		// A zero VALOR returns here, before the divisions by VALOR below.
		if (contratoVO.asDouble("VALOR") == 0) {
			return;
		}

		Collection<?> comissoes = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla",
						"this.NUNOTA = ?", new Object[] { contratoVO
								.asBigDecimal("NUNOTAPEDLOC") }));

		// One VO is reused for every seller. NUNOTA is set once, and CODVEND and PERCCOM are
		// overwritten before each createEntity.
		DynamicVO novaComissaoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("ComissaoMultipla");
		novaComissaoVO.setProperty("NUNOTA", nuNota);

		for (Iterator<?> ite = comissoes.iterator(); ite.hasNext();) {
			DynamicVO comissaoVO = (DynamicVO) ite.next();

			validarCadastroComissaoVendedor(comissaoVO);

			// VALOR cancels out, so this is PERCCOM / PERCLOC / QTDPARCPGCOM * 100, rounded to 3
			// places. For example 50 / 1000 / 5 * 100 = 1.000. A zero PERCLOC or QTDPARCPGCOM
			// raises ArithmeticException.
			BigDecimal perc = BigDecimalUtil.getRounded(comissaoVO
					.asBigDecimalOrZero("PERCCOM").divide(
							contratoVO.asBigDecimalOrZero("VALOR"), mathCtx)
					.divide(
							contratoVO.asBigDecimalOrZero("PERCLOC").divide(
									contratoVO.asBigDecimalOrZero("VALOR"),
									mathCtx), mathCtx).divide(
							contratoVO.asBigDecimalOrZero("QTDPARCPGCOM"),
							mathCtx).multiply(BigDecimal.valueOf(100)), 3);

			novaComissaoVO.setProperty("CODVEND", comissaoVO
					.asBigDecimal("CODVEND"));
			novaComissaoVO.setProperty("PERCCOM", perc);

			dwfEntityFacade.createEntity("ComissaoMultipla",
					(EntityVO) novaComissaoVO);
		}

	}

	/**
	 * Builds ComissaoMultipla rows per seller and ComissaoFaturamento rows per billed
	 * contract/product/seller/sequence for note cabVO.
	 */
	private void insereComissaoMultipla(DynamicVO cabVO, DynamicVO contratoVO)
			throws Exception {
		Collection<PersistentLocalEntity> vendedores = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper(
						"VendedorProdutoContrato",
						"this.NUMCONTRATO = ?", contratoVO
								.asBigDecimal("NUMCONTRATO")));

		// With no seller rows the method returns before the TOP is checked.
		if (vendedores.size() == 0) {
			return;
		}

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// The TOP must have ATUALCOM = "C" whenever the contract has seller rows.
		if (!"C".equals(topVO.asString("ATUALCOM"))) {
			throw new Exception(
					String
							.format(
									"O contrato %d possui comissões para serem calculadas, mas a TOP %d não está marcada para calcular comissões.",
									contratoVO.asBigDecimal("NUMCONTRATO")
											.intValue(), topVO.asBigDecimal(
											"CODTIPOPER").intValue()));
		}

		Map<BigDecimal, Double> comissoesPorVendedor = new HashMap<BigDecimal, Double>();
		Map<BigDecimal, BigDecimal> percComissaoPorBase = new HashMap<BigDecimal, BigDecimal>();
		Collection<DynamicVO> comissoesFaturamento = new ArrayList<DynamicVO>();

		// The session is flagged before any commission entity is created. It is not cleared here.
		JapeSession.putProperty("cm.faturando", Boolean.TRUE);

		for (Iterator<PersistentLocalEntity> it = vendedores.iterator(); it
				.hasNext();) {
			PersistentLocalEntity vendedorProdutoContratoEntity = it.next();
			DynamicVO vendedorProdutoContratoVO = (DynamicVO) vendedorProdutoContratoEntity
					.getValueObject();

			int qtdFat = vendedorProdutoContratoVO.asBigDecimalOrZero("QTDFAT")
					.intValue();

			validarCadastroComissaoVendedor(vendedorProdutoContratoVO);

			// A row is billed only while QTDFAT is below the installment limit and dtFat falls
			// within DTINI..DTFIM, dates only, both ends inclusive. Billing it increments QTDFAT.
			if (qtdFat < paramPeriodoParcelasMax
					&& TimeUtils.compareOnlyDates(cfg.dtFat,
							vendedorProdutoContratoVO.asTimestamp("DTINI")) >= 0
					&& TimeUtils.compareOnlyDates(cfg.dtFat,
							vendedorProdutoContratoVO.asTimestamp("DTFIM")) <= 0) {

				vendedorProdutoContratoVO.setProperty("QTDFAT", BigDecimal
						.valueOf(qtdFat + 1));
				vendedorProdutoContratoEntity
						.setValueObject((EntityVO) vendedorProdutoContratoVO);

				// The value is VLRBASE * PERCCOM / 100, summed per CODVEND. For example, 2000 * 5
				// / 100 = 100.
				double comissao = vendedorProdutoContratoVO
						.asBigDecimal("VLRBASE").doubleValue()
						* vendedorProdutoContratoVO.asBigDecimal("PERCCOM")
								.doubleValue() / 100.0;
				if (comissoesPorVendedor.containsKey(vendedorProdutoContratoVO
						.asBigDecimal("CODVEND"))) {
					comissao += comissoesPorVendedor.get(
							vendedorProdutoContratoVO.asBigDecimal("CODVEND"))
							.doubleValue();
				}
				comissoesPorVendedor.put(vendedorProdutoContratoVO
						.asBigDecimal("CODVEND"), comissao);

				// Any exception from this lookup is taken to mean the row does not exist yet, so a
				// new ComissaoFaturamento row is queued.
				try {
					dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"ComissaoFaturamento", new Object[] {
									cabVO.asBigDecimal("NUNOTA"),
									vendedorProdutoContratoVO
											.asBigDecimal("NUMCONTRATO"),
									vendedorProdutoContratoVO
											.asBigDecimal("CODPROD"),
									vendedorProdutoContratoVO
											.asBigDecimal("CODVEND"),
									vendedorProdutoContratoVO
											.asBigDecimal("SEQUENCIA") });
				} catch (Exception ignored) {
					// Registro ainda inexistente: prepara a inclusao
					DynamicVO comissaoFaturamentoVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ComissaoFaturamento");
					comissaoFaturamentoVO.setProperty("NUNOTA", cabVO
							.asBigDecimal("NUNOTA"));
					comissaoFaturamentoVO.setProperty("NUMCONTRATO",
							vendedorProdutoContratoVO
									.asBigDecimal("NUMCONTRATO"));
					comissaoFaturamentoVO.setProperty("CODPROD",
							vendedorProdutoContratoVO.asBigDecimal("CODPROD"));
					comissaoFaturamentoVO.setProperty("CODVEND",
							vendedorProdutoContratoVO.asBigDecimal("CODVEND"));
					comissaoFaturamentoVO.setProperty("SEQUENCIA",
							vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA"));
					comissoesFaturamento.add(comissaoFaturamentoVO);
				}
			}

			// The per-product total counts every seller row, including rows skipped for billing in
			// this run.
			BigDecimal percComissaoTotal = null;
			BigDecimal codProd = vendedorProdutoContratoVO
					.asBigDecimal("CODPROD");
			if (percComissaoPorBase.containsKey(codProd)) {
				percComissaoTotal = percComissaoPorBase.get(codProd).add(
						vendedorProdutoContratoVO.asBigDecimal("PERCCOM"));
			} else {
				percComissaoTotal = vendedorProdutoContratoVO
						.asBigDecimal("PERCCOM");
			}
			percComissaoPorBase.put(codProd, percComissaoTotal);
		}

		for (Iterator<Map.Entry<BigDecimal, BigDecimal>> it = percComissaoPorBase
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<BigDecimal, BigDecimal> entry = it.next();
			// The limit applies to the sum over sellers of one product. For example, 6 + 5 = 11
			// fails when the maximum is 10.
			if (entry.getValue().doubleValue() > paramPercComissaoMax) {
				throw new Exception(
						String
								.format(
										"O percentual de comissão no contrato %d para o produto/serviço %d não pode ultrapassar %.2f%%.",
										contratoVO.asBigDecimal("NUMCONTRATO")
												.intValue(), entry.getKey()
												.intValue(),
										paramPercComissaoMax));
			}
		}

		for (Iterator<Map.Entry<BigDecimal, Double>> it = comissoesPorVendedor
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<BigDecimal, Double> comissaoEntry = it.next();

			// This is the seller's summed value as a percentage of the note value. For example,
			// 100 on a VLRNOTA of 4000 gives 2.5.
			double percComissao = comissaoEntry.getValue().doubleValue()
					/ cabVO.asBigDecimal("VLRNOTA").doubleValue() * 100;

			DynamicVO comissaoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ComissaoMultipla");
			comissaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			comissaoVO.setProperty("CODVEND", comissaoEntry.getKey());
			comissaoVO.setProperty("PERCCOM", BigDecimalUtil.getRounded(
					percComissao, 3));

			dwfEntityFacade.createEntity("ComissaoMultipla",
					(EntityVO) comissaoVO);
		}

		// These rows are created only after the percentage limit check passes. An exception there
		// stops them, although QTDFAT was already written back.
		for (Iterator<DynamicVO> it = comissoesFaturamento.iterator(); it
				.hasNext();) {
			DynamicVO comissaoFaturamentoVO = it.next();
			dwfEntityFacade.createEntity("ComissaoFaturamento",
					(EntityVO) comissaoFaturamentoVO);
		}
	}

	/**
	 * The seller must have ATIVO and COMCM equal to "S", and the row's PERCCOM must lie in 0..100
	 * inclusive.
	 */
	private void validarCadastroComissaoVendedor(DynamicVO vo)
			throws Exception {
		DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Vendedor", vo
						.asBigDecimal("CODVEND"));

		long codVend = vendedorVO.asBigDecimal("CODVEND").longValue();
		String apelido = vendedorVO.asString("APELIDO");

		if (!"S".equals(vendedorVO.asString("ATIVO"))
				|| !"S".equals(vendedorVO.asString("COMCM"))) {
			throw new MGEModelException("O Vendedor <b>" + codVend + " - "
					+ apelido + "</b> deve estar ativo e aceitar comissão em CM.");
		}

		if (vo.asBigDecimal("PERCCOM").doubleValue() < 0
				|| vo.asBigDecimal("PERCCOM").doubleValue() > 100) {
			throw new MGEModelException(
					"O percentual de comissão deve estar entre 0 e 100.");
		}
	}

	private void insereTCSLIP(BigDecimal nuNota, DynamicVO parcelaVO)
			throws Exception {
		DynamicVO lipVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("ParcelaAdicionalPorNota");
		lipVO.setProperty("NUNOTA", nuNota);
		lipVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		lipVO.setProperty("SEQUENCIA", parcelaVO.getProperty("SEQUENCIA"));
		// The row is always stamped with user zero and the current time.
		lipVO.setProperty("CODUSU", BigDecimal.ZERO);
		lipVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		dwfEntityFacade.createEntity("ParcelaAdicionalPorNota",
				(EntityVO) lipVO);
	}

	/**
	 * Returns the NUMOS values joined by commas, for example "12,15", or an empty string when the
	 * query returns no rows.
	 */
	private String montaOSdaNota(BigDecimal nuNota, JdbcWrapper jdbcWrapper)
			throws Exception {

		StringBuffer obs = new StringBuffer();

		NativeSql queObsTGFCAB = new NativeSql(jdbcWrapper);
		queObsTGFCAB.loadSql(this.getClass(), "queObsTGFCAB.sql");
		queObsTGFCAB.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queObsTGFCAB.executeQuery();

		while (rset.next()) {

			if (obs.length() == 0) {
				obs.append(rset.getInt("NUMOS"));
			} else {
				obs.append(",").append(rset.getInt("NUMOS"));
			}

		}
		return obs.toString();
	}

	/**
	 * Returns zero when paramContSoft is off, or when no row is found and cfg.convenio is set.
	 * Otherwise a missing row raises an error.
	 */
	private BigDecimal naturezaServicoISS(BigDecimal numContrato,
			JdbcWrapper jdbcWrapper) throws Exception {
		String mensagem = null;

		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Contrato",
						new Object[] { numContrato });

		BigDecimal codServ = BigDecimal.ZERO;
		if (paramContSoft) {
			NativeSql queProdNat = new NativeSql(jdbcWrapper);
			// With RETEMISS "N" the lookup is by company; any other value looks up by partner.
			if ("N".equals(contratoVO.asString("RETEMISS"))) {
				mensagem = ", Empresa: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class,
						"queProdNat.sql");
				queProdNat.setNamedParameter("CODEMP", contratoVO
						.asBigDecimal("CODEMP"));
			} else {
				mensagem = ", Parceiro: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class,
						"queProdNat2.sql");
				queProdNat.setNamedParameter("CODPARC", contratoVO
						.asBigDecimal("CODPARC"));
			}
			queProdNat.setNamedParameter("CODNAT", contratoVO
					.asBigDecimal("CODNAT"));

			ResultSet rset = queProdNat.executeQuery();
			if (rset.next()) {
				codServ = rset.getBigDecimal("CODSERV");
			} else if (!cfg.convenio) {
				throw new Exception(
						"Não existe 'Natureza x Serviço x ISS' cadastrado para o Contrato: "
								+ contratoVO.asBigDecimal("NUMCONTRATO")
								+ mensagem
								+ ("N".equals(contratoVO.asString("RETEMISS"))
										? contratoVO.asBigDecimal("CODEMP")
										: contratoVO.asBigDecimal("CODPARC"))
								+ " e Natureza: "
								+ contratoVO.asBigDecimal("CODNAT") + ".");
			}
		}
		return codServ;
	}

	private BigDecimal precoServico(BigDecimal codParc, BigDecimal codProd)
			throws Exception {
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParc });

		// A partner without CODTAB falls back to paramCodTab.
		BigDecimal codIni = (parcVO.getProperty("CODTAB") == null) ? paramCodTab
				: parcVO.asBigDecimal("CODTAB");
		Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

		// Takes the table version with the latest DTVIGOR not after today. If none exists, NUTAB
		// stays zero.
		Collection<?> tabelasPreco = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper(
						"TabelaPreco",
						"this.CODTAB = ? AND this.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
						new Object[] { codIni, dtHoje }));

		BigDecimal nuTab = BigDecimal.ZERO;
		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}

		return ComercialUtils.obtemPreco2(nuTab, codProd, dtHoje);
	}

	/**
	 * Either collection may be null. Items from both go into one map, so the same user and day
	 * accumulate into one entry.
	 */
	private Map<TempoGastoDia, TempoGastoDia> preparaTempoGasto(
			Collection<DynamicVO> itensConformidade,
			Collection<DynamicVO> itensNaoConformidade) {
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = new HashMap<TempoGastoDia, TempoGastoDia>();

		if (itensConformidade != null) {
			for (Iterator<DynamicVO> it = itensConformidade.iterator(); it
					.hasNext();) {
				DynamicVO itemVO = it.next();
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		if (itensNaoConformidade != null) {
			for (Iterator<DynamicVO> it = itensNaoConformidade.iterator(); it
					.hasNext();) {
				DynamicVO itemVO = it.next();

				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		return temposGastosDia;
	}

}
