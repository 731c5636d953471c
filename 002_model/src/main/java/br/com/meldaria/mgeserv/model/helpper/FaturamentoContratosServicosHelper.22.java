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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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
	 * Without a MathContext, BigDecimal.divide throws on non-terminating quotients such as 1/3.
	 * This context keeps 32 digits, HALF_UP.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private BigDecimal paramCodTab;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ConfiguracaoFaturamento cfg;
	private double paramPercComissaoMax;
	private boolean paramContSoft;
	private int paramPeriodoParcelasMax;

	/**
	 * Key for time spent per execution date and user. tempoGasto is left out of equals and
	 * hashCode, so one instance can be both map key and value.
	 */
	private static class TempoGastoDia {
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
		private BigDecimal codUsu;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Both key fields are required because equals and hashCode dereference them.
			if (dataExec == null || codUsu == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
						new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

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

	private void insereComissaoTGFCCM(final BigDecimal nuNota, final DynamicVO contratoVO,
									  final JdbcWrapper jdbcWrapper) throws Exception {
		final BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
		NativeSql queTGFCABCon = new NativeSql(jdbcWrapper);
		queTGFCABCon.loadSql(getClass(), "queTGFCABCon.sql");
		queTGFCABCon.setNamedParameter("NUMCONTRATO", numContrato);
		queTGFCABCon.setNamedParameter("CODTIPOPER", cfg.codTipOper);
		int cont = 0;
		ResultSet rset = null;
		try {
			rset = queTGFCABCon.executeQuery();
			if (rset.next())
				cont = rset.getInt(1);
		} finally {
			NativeSql.releaseResources(queTGFCABCon);
			JdbcUtils.closeResultSet(rset);
		}
		// Commission is copied from the rental order only while the count from queTGFCABCon.sql
		// (contract plus cfg.codTipOper) does not exceed QTDPARCPGCOM. A contract with no
		// NUNOTAPEDLOC gets nothing.
		if (cont > contratoVO.asInt("QTDPARCPGCOM") || contratoVO.getProperty("NUNOTAPEDLOC") == null)
			return;
		// A zero VALOR is also a divisor in the percentage below, so this return runs before any
		// division.
		if (contratoVO.asDouble("VALOR") == 0)
			return;

		Collection<?> comissoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[] { contratoVO.asBigDecimal("NUNOTAPEDLOC") }));
		// One VO is shared by every iteration. NUNOTA is set once, and each pass only overwrites
		// CODVEND and PERCCOM before createEntity.
		DynamicVO novaComissaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
		novaComissaoVO.setProperty("NUNOTA", nuNota);
		// The PERCCOM/VALOR and PERCLOC/VALOR quotients share VALOR, so the result is PERCCOM /
		// PERCLOC / QTDPARCPGCOM * 100, rounded to 3 places. For example, PERCCOM 5, PERCLOC 50
		// and 4 installments give 5/50/4*100 = 2.5.
		for (Iterator<?> ite = comissoes.iterator(); ite.hasNext();) {
			final DynamicVO comissaoVO = (DynamicVO) ite.next();
			validarCadastroComissaoVendedor(comissaoVO);
			// pcom de tcscom dividido pelo valor do contrato dividido pelo perc de remu da loc sobre o valor do contrato divido pela qtd de parcelas
			BigDecimal perc = BigDecimalUtil.getRounded(comissaoVO.asBigDecimalOrZero("PERCCOM").divide( contratoVO.asBigDecimalOrZero("VALOR"), mathCtx).divide(
			contratoVO.asBigDecimalOrZero("PERCLOC").divide(contratoVO.asBigDecimalOrZero("VALOR"), mathCtx), mathCtx).divide( contratoVO.asBigDecimalOrZero("QTDPARCPGCOM"), mathCtx).multiply(BigDecimal.valueOf(100)),3);

			novaComissaoVO.setProperty("CODVEND", comissaoVO.asBigDecimal("CODVEND"));
			novaComissaoVO.setProperty("PERCCOM", perc);
			dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) novaComissaoVO);
		}
		
	}
	
	private void insereComissaoMultipla(final DynamicVO cabVO, final DynamicVO contratoVO) throws Exception {
		final Collection<PersistentLocalEntity> vendedores = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VendedorProdutoContrato", "this.NUMCONTRATO = ?", contratoVO.asBigDecimal("NUMCONTRATO")));

		// With no sellers on the contract, the method returns before the TOP check, so a TOP
		// without ATUALCOM 'C' is accepted.
		if (vendedores.size() == 0) {
			return;
		}

		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (!"C".equals(topVO.asString("ATUALCOM"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00330",
			new Exception(String.format("O contrato %d possui comissões para serem calculadas, mas a TOP %d não está marcada para calcular comissões.", contratoVO.asBigDecimal("NUMCONTRATO").intValue(),
			topVO.asBigDecimal("CODTIPOPER").intValue())));
		}

		final Map<BigDecimal, BigDecimal> comissoesPorVendedor = new HashMap<BigDecimal, BigDecimal>();
		final Map<BigDecimal, BigDecimal> percComissaoPorBase = new HashMap<BigDecimal, BigDecimal>();

		final Collection<DynamicVO> comissoesFaturamento = new ArrayList<DynamicVO>();

		// The session flag is set before entities are changed in the loop. It is not cleared in
		// this method.
		JapeSession.putProperty("cm.faturando", Boolean.TRUE);
		for (PersistentLocalEntity vendedorProdutoContratoEntity : vendedores) {
			final DynamicVO vendedorProdutoContratoVO = (DynamicVO) vendedorProdutoContratoEntity.getValueObject();
			final int qtdFat = vendedorProdutoContratoVO.asBigDecimalOrZero("QTDFAT").intValue();

			validarCadastroComissaoVendedor(vendedorProdutoContratoVO);

			// A row bills only while QTDFAT is below paramPeriodoParcelasMax and cfg.dtFat falls
			// within DTINI..DTFIM, comparing dates only with both ends inclusive. The incremented
			// QTDFAT is written back to the entity.
			if (qtdFat < this.paramPeriodoParcelasMax && (TimeUtils.compareOnlyDates(this.cfg.dtFat, vendedorProdutoContratoVO.asTimestamp("DTINI")) >= 0)
			        && (TimeUtils.compareOnlyDates(this.cfg.dtFat, vendedorProdutoContratoVO.asTimestamp("DTFIM")) <= 0)) {
				vendedorProdutoContratoVO.setProperty("QTDFAT", BigDecimal.valueOf(qtdFat + 1));
				vendedorProdutoContratoEntity.setValueObject((EntityVO) vendedorProdutoContratoVO);

				// VLRBASE 1000 at PERCCOM 5 gives 50. Amounts for the same CODVEND are summed
				// across products.
				BigDecimal comissao = vendedorProdutoContratoVO.asBigDecimal("VLRBASE").multiply(vendedorProdutoContratoVO.asBigDecimal("PERCCOM")).divide( BigDecimal.valueOf( 100 ), mathCtx );

				if (comissoesPorVendedor.containsKey(vendedorProdutoContratoVO.asBigDecimal("CODVEND"))) {
					comissao = comissao.add(comissoesPorVendedor.get(vendedorProdutoContratoVO.asBigDecimal("CODVEND")));
				}

				comissoesPorVendedor.put(vendedorProdutoContratoVO.asBigDecimal("CODVEND"), comissao);

				// A missing ComissaoFaturamento key lands in the catch, which only queues the
				// record. All creation waits until the limit check below has passed, so a throw
				// there leaves no new ComissaoMultipla or ComissaoFaturamento rows. QTDFAT was
				// already updated above, though.
				try {
					this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComissaoFaturamento", new Object[] { cabVO.asBigDecimal("NUNOTA"), vendedorProdutoContratoVO.asBigDecimal("NUMCONTRATO"),
					vendedorProdutoContratoVO.asBigDecimal("CODPROD"), vendedorProdutoContratoVO.asBigDecimal("CODVEND"), vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA") });
				} catch (Exception ignored) {
					DynamicVO comissaoFaturamentoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ComissaoFaturamento");
					comissaoFaturamentoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					comissaoFaturamentoVO.setProperty("NUMCONTRATO", vendedorProdutoContratoVO.asBigDecimal("NUMCONTRATO"));
					comissaoFaturamentoVO.setProperty("CODPROD", vendedorProdutoContratoVO.asBigDecimal("CODPROD"));
					comissaoFaturamentoVO.setProperty("CODVEND", vendedorProdutoContratoVO.asBigDecimal("CODVEND"));
					comissaoFaturamentoVO.setProperty("SEQUENCIA", vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA"));
					comissoesFaturamento.add(comissaoFaturamentoVO);
				}
			}

			// This runs for every row, even ones outside the billing window, so the limit applies
			// to the summed PERCCOM per CODPROD. For example, two sellers at 3 and 4 on one
			// product give 7, which is then compared to paramPercComissaoMax.
			BigDecimal percComissaoTotal = null;
			final BigDecimal codProd = vendedorProdutoContratoVO.asBigDecimal("CODPROD");
			if (percComissaoPorBase.containsKey(codProd)) {
				percComissaoTotal = percComissaoPorBase.get(codProd).add(vendedorProdutoContratoVO.asBigDecimal("PERCCOM"));
			} else {
				percComissaoTotal = vendedorProdutoContratoVO.asBigDecimal("PERCCOM");
			}

			percComissaoPorBase.put(codProd, percComissaoTotal);
		}

		for (Map.Entry<BigDecimal, BigDecimal> entry : percComissaoPorBase.entrySet()) {
			if (entry.getValue().doubleValue() > paramPercComissaoMax) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00331",
				new Exception(String.format("O percentual de comissão no contrato %d para o produto/serviço %d não pode ultrapassar %.2f%%.",
				contratoVO.asBigDecimal("NUMCONTRATO").intValue(), entry.getKey().intValue(), paramPercComissaoMax)));
			}
		}

		for (Map.Entry<BigDecimal, BigDecimal> comissaoEntry : comissoesPorVendedor.entrySet()) {
			// The summed amount becomes a share of VLRNOTA. For example, 50 on a 1000 note gives
			// 5, stored with 3 decimals.
			BigDecimal percComissao = comissaoEntry.getValue().divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx).multiply(BigDecimalUtil.valueOf(100L));

			DynamicVO comissaoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
			comissaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			comissaoVO.setProperty("CODVEND", comissaoEntry.getKey());
			comissaoVO.setProperty("PERCCOM", BigDecimalUtil.getRounded(percComissao, 3));

			this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) comissaoVO);
		}

		for (DynamicVO comissaoFaturamentoVO : comissoesFaturamento) {
			this.dwfEntityFacade.createEntity("ComissaoFaturamento", (EntityVO) comissaoFaturamentoVO);
		}
	}

	private void validarCadastroComissaoVendedor(final DynamicVO vo) throws Exception {
		// The seller must be active with COMCM 'S'. PERCCOM must be within 0..100, both ends
		// allowed.
		DynamicVO vendedorVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", vo.asBigDecimal("CODVEND"));
		long codVend = vendedorVO.asBigDecimal("CODVEND").longValue();
		final String apelido = vendedorVO.asString("APELIDO");
		if (!"S".equals(vendedorVO.asString("ATIVO")) || !"S".equals(vendedorVO.asString("COMCM"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00332",
			new MGEModelException("O Vendedor <b>" + codVend + " - " + apelido + "</b> deve estar ativo e aceitar comissão em CM."));
		}

		if ((vo.asBigDecimal("PERCCOM").doubleValue() < 0) || (vo.asBigDecimal("PERCCOM").doubleValue() > 100)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00333", new MGEModelException("O percentual de comissão deve estar entre 0 e 100."));
		}
	}

	/**
	 * Insere a parcela adicional vinculada à nota.
	 */
	private void insereTCSLIP(final BigDecimal nuNota, final DynamicVO parcelaVO) throws Exception {
		DynamicVO lipVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ParcelaAdicionalPorNota");
		lipVO.setProperty("NUNOTA", nuNota);
		lipVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		lipVO.setProperty("SEQUENCIA", parcelaVO.getProperty("SEQUENCIA"));
		lipVO.setProperty("CODUSU", BigDecimal.ZERO);
		lipVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		this.dwfEntityFacade.createEntity("ParcelaAdicionalPorNota", (EntityVO) lipVO);
	}

	/**
	 * Com base no {@code NUNOTA}, monta uma string com os números
	 * de ordem de serviço separados por vírgula.
	 */
	private String montaOSdaNota(final BigDecimal nuNota, final JdbcWrapper jdbcWrapper) throws Exception {
		StringBuffer obs = new StringBuffer();
		NativeSql queObsTGFCAB = new NativeSql(jdbcWrapper);
		queObsTGFCAB.loadSql(getClass(), "queObsTGFCAB.sql");
		queObsTGFCAB.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queObsTGFCAB.executeQuery();
			while (rset.next()) {
				// No comma before the first number. With no rows, the result is an empty string.
				if (obs.length() == 0) {
					obs.append(rset.getInt("NUMOS"));
				} else {
					obs.append(",").append(rset.getInt("NUMOS"));
				}
			}
		} finally {
			NativeSql.releaseResources(queObsTGFCAB);
			JdbcUtils.closeResultSet(rset);
		}
		return obs.toString();
	}

	/**
	 * Obtém o contrato e, apenas quando {@code paramContSoft} está ativo,
	 * retorna o código do serviço cadastrado em 'Natureza x Serviço x ISS'.
	 */
	private BigDecimal naturezaServicoISS(final BigDecimal numContrato, final JdbcWrapper jdbcWrapper) throws Exception {
		String mensagem = null;
		DynamicVO contratoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		// ZERO is returned when paramContSoft is off, or when no row exists and cfg.convenio is
		// set.
		BigDecimal codServ = BigDecimal.ZERO;

		if (paramContSoft) {
			NativeSql queProdNat = new NativeSql(jdbcWrapper);

			// RETEMISS 'N' looks the service up by company, and anything else looks it up by
			// partner. The message names whichever was used.
			if ("N".equals(contratoVO.asString("RETEMISS"))) {
				mensagem = ", Empresa: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class, "queProdNat.sql");
				queProdNat.setNamedParameter("CODEMP", contratoVO.asBigDecimal("CODEMP"));
			} else {
				mensagem = ", Parceiro: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class, "queProdNat2.sql");
				queProdNat.setNamedParameter("CODPARC", contratoVO.asBigDecimal("CODPARC"));
			}
			
			queProdNat.setNamedParameter("CODNAT", contratoVO.asBigDecimal("CODNAT"));

			ResultSet rset = null;

			try {
				rset = queProdNat.executeQuery();
				if (rset.next()) {
					codServ = rset.getBigDecimal("CODSERV");
				} else if (!cfg.convenio) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00334",
					new Exception("Não existe 'Natureza x Serviço x ISS' cadastrado para o Contrato: " + contratoVO.asBigDecimal("NUMCONTRATO") + mensagem
					+ ("N".equals(contratoVO.asString("RETEMISS")) ? contratoVO.asBigDecimal("CODEMP") : contratoVO.asBigDecimal("CODPARC"))
					+ " e Natureza: " + contratoVO.asBigDecimal("CODNAT") + "."));
				}
			} finally {
				NativeSql.releaseResources(queProdNat);
				JdbcUtils.closeResultSet(rset);
			}
		}
		return codServ;
	}

	/**
	 * Obtém o preço do produto na tabela de preço vigente do parceiro
	 * ou, se ele não tiver uma, na tabela padrão ({@code paramCodTab}).
	 */
	private BigDecimal precoServico(final BigDecimal codParc, final BigDecimal codProd) throws Exception {
		DynamicVO parcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		// A partner without CODTAB falls back to paramCodTab.
		BigDecimal codIni = (parcVO.getProperty("CODTAB") == null ? this.paramCodTab : parcVO.asBigDecimal("CODTAB"));
		final Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
		// This takes the table version with the latest DTVIGOR not after today.
		Collection<?> tabelasPreco = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
		new Object[] { codIni, dtHoje }));
		// Stays zero when no version is in force yet. That zero is what obtemPreco2 receives.
		BigDecimal nuTab = BigDecimal.ZERO;

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) ((tabelasPreco.iterator().next()));
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}

		return ComercialUtils.obtemPreco2(nuTab, codProd, dtHoje);
	}

	/**
	 * Obtém uma sumarização do tempo gasto por usuário
	 * em dada data de execução.
	 */
	private Map<TempoGastoDia, TempoGastoDia> preparaTempoGasto(Collection<DynamicVO> itensConformidade, Collection<DynamicVO> itensNaoConformidade) {
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = new HashMap<TempoGastoDia, TempoGastoDia>();

		// Either collection may be null. Both go into the same map, keyed by date and user.
		if (itensConformidade != null) {
			for (DynamicVO itemVO : itensConformidade) {
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		if (itensNaoConformidade != null) {
			for (DynamicVO itemVO : itensNaoConformidade) {
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		return temposGastosDia;
	}
}
