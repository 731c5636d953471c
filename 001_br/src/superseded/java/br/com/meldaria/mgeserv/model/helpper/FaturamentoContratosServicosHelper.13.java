package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FaturamentoContratosServicosHelper {

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;
	private Collection<BigDecimal> notasImpressaoOpcional;
	
	/**
	 * Objeto com configurações padronizadas para o faturamento.
	 */
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;
	
	private boolean paramNovoReajuste;
	
	private int paramTipFaturamentoContrato;
	private boolean paramUtilizaAutorizacaoSubOS;
	
	/**
	 * Carries the note, service order and financial number of one standalone service being billed.
	 */
	public static class DadosServicosAvulsos {
		private BigDecimal nuFin;
		private BigDecimal nuNota;
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.nuFin = nuFin;
		}
		
		public BigDecimal getNuFin() {
			return nuFin;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}

	}
	
	/**
	 * Identifies a service order item that must be left out of billing.
	 */
	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;

		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}
		
		public BigDecimal getNumItem() {
			return numItem;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}

	}

	/**
	 * Key that groups time spent by execution date and user. Equality and hash use only these two,
	 * so tempoGasto, starting at zero, can accumulate while the key stays stable.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Both key fields are required, because equals and hashCode dereference them.
			if (dataExec == null || codUsu == null)
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == null)
				return false;
			final TempoGastoDia t = (TempoGastoDia) o;
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	private boolean confirmaNotaSemTX(BigDecimal nuNota, boolean atualizaNroFinanceiros) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });
		// Operations flagged NAOINCCONF are skipped and report false without confirming.
		if ("S".equals(cabVO.asString("TipoOperacao.NAOINCCONF")))
			return false;
		JapeSession.putProperty("CabecalhoNota.confirmacao.Meldaria", Boolean.TRUE);
		if (cfg.taxaBoleta)
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);

		BarramentoRegra barramento = BarramentoRegra.build(getClass(), "regrasConfirmacaoMeldaria.xml", AuthenticationInfo.getCurrent());

		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);

		// A missing optional-printing attribute counts as false.
		boolean ehImpressaoOpcional = barramento
				.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
				&& (Boolean) barramento
						.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional");
		if (ehImpressaoOpcional)
			notasImpressaoOpcional.add(nuNota);
		// Results are accumulated into the helper's collections, which must already exist before
		// the first call.
		impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
		liberacoesSolicitadas.addAll(barramento.getLiberacoesSolicitadas());
		for (Iterator<?> ite = barramento.getMensagens().iterator(); ite.hasNext();) {
			Object msg = ite.next();
			mensagens.add(msg.toString());
		}
		if (atualizaNroFinanceiros)
			atualizarNroNotaFinanceiros(nuNota);
		return true;
	}

	private boolean contratoFaturado(BigDecimal numContrato, BigDecimal codParc, BigDecimal codTipOper, BigDecimal codEmp)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer whereContratoFaturado  = new StringBuffer();
		whereContratoFaturado.append(" this.NUMCONTRATO = ? ");
		whereContratoFaturado.append(" AND this.CODPARC = ? ");
		whereContratoFaturado.append(" AND this.CODTIPOPER = ? ");
		whereContratoFaturado.append(" AND this.CODEMP = ? ");
		// A note counts when its DTVAL equals the reference date, or when it has no DTVAL and
		// DTNEG lies in the inclusive negotiation range.
		whereContratoFaturado.append(" AND ((this.DTVAL = ?) OR ");
		whereContratoFaturado.append(" \t\t(this.DTVAL IS NULL AND this.DTNEG >= ? AND this.DTNEG <= ?)) ");
		
		Collection<Object> params = new ArrayList<>();
		params.add(numContrato);
		params.add(codParc);
		params.add(codTipOper);
		params.add(codEmp);
		params.add(cfg.dtRef);
		params.add(cfg.dtIniNeg);
		params.add(cfg.dtFimNeg);
		
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
				whereContratoFaturado.toString(), params.toArray())).isEmpty();
	}

	private DynamicVO criaItemNota(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		// Tax data is computed from the unsaved item, but SEQUENCIA exists only after
		// createEntity, so it is set on each tax before saving.
		DadosImpostoItemNota dadosImpostoISS = calculaDadosISSItem(itemVO, contratoVO);
		DadosImpostoItemNota dadosImpostoIRF = calculaDadosIRFItem(itemVO, contratoVO);
		PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
		itemVO = (DynamicVO) itemEntity.getValueObject();
		if (dadosImpostoISS != null) {
			dadosImpostoISS.sequencia = itemVO.asBigDecimal("SEQUENCIA");
			impostosHelper.incluiAlteraDadosImpostosItem(dadosImpostoISS, itemVO);
		}
		if (dadosImpostoIRF != null) {
			dadosImpostoIRF.sequencia = itemVO.asBigDecimal("SEQUENCIA");
			impostosHelper.incluiAlteraDadosImpostosItem(dadosImpostoIRF, itemVO);
		}
		return itemVO;
	}

	/**
	 * Times are HHmm numbers; null counts as 0, and padding to four digits makes 915 parse as
	 * 09:15. For 1730 and 915 the two times are 17:30 and 09:15, which are 495 minutes apart.
	 */
	private BigDecimal diferencaHorasEmMinutos(BigDecimal horaFim, BigDecimal horaIni) throws Exception {
		horaFim = BigDecimalUtil.getValueOrZero(horaFim);
		horaIni = BigDecimalUtil.getValueOrZero(horaIni);
		String fimStr = StringUtils.stringZero(horaFim, 4);
		String iniStr = StringUtils.stringZero(horaIni, 4);
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(new Timestamp(sdf.parse(fimStr).getTime()),
				new Timestamp(sdf.parse(iniStr).getTime())));
	}

	private DynamicVO duplicar(DynamicVO cabVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		for (Iterator<?> ite = cabVO.iterator(); ite.hasNext();) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			// Fields in this list are left at the defaults of the new instance: NF-e/NFS-e
			// emission data, settlement data, WMS and delivered/checked quantities. The clone must
			// not inherit the emitted document or settlement state of the source note.
			if (("DANFE".equals(fieldName) || "CHAVENFE".equals(fieldName) || "NUMALEATORIO".equals(fieldName)
					|| "NUMPROTOC".equals(fieldName) || "DHPROTOC".equals(fieldName) || "NULOTENFE".equals(fieldName)
					|| "STATUSNFE".equals(fieldName) || "TPEMISNFE".equals(fieldName) || "NUMREGDPEC".equals(fieldName)
					|| "DHREGDPEC".equals(fieldName) || "CODMAQ".equals(fieldName) || "NUNOTAPEDFRET".equals(fieldName)
					|| "DTPREVENT".equals(fieldName) || "DHBAIXA".equals(fieldName) || "VLRBAIXA".equals(fieldName)
					|| "CODUSUBAIXA".equals(fieldName) || "CODTIPOPERBAIXA".equals(fieldName)
					|| "DHTIPOPERBAIXA".equals(fieldName) || "NUBCO".equals(fieldName) || "QTDWMS".equals(fieldName)
					|| "QTDFIXADA".equals(fieldName) || "QTDENTREGUE".equals(fieldName)
					|| "QTDCONFERIDA".equals(fieldName) || "NUMNFSE".equals(fieldName)
					|| "TPEMISNFSE".equals(fieldName) || "NULOTENFSE".equals(fieldName)
					|| "STATUSNFSE".equals(fieldName)))
				continue;
			cloneVO.setProperty(fieldName, voProperty.getValue());
		}
		return cloneVO;
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, BigDecimal qtdProvisoes) throws Exception {
		excluirProvisoes(numContrato, data, true, qtdProvisoes);
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, boolean nextMonth, BigDecimal qtdProvisoes)
			throws Exception {
		// A null or zero quantity leaves every provision untouched.
		if (BigDecimalUtil.getValueOrZero(qtdProvisoes).intValue() == 0)
			return;
		Timestamp dtVcto = null;
		// Provisions due on or after dtVcto are affected; nextMonth counts from the month end of
		// data, otherwise from its month start.
		if (nextMonth) {
			dtVcto = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(data.getTime()), 1, 5));
		} else {
			dtVcto = new Timestamp(TimeUtils.getMonthStart(data.getTime()));
		}
		String criteria = null;
		if (paramTipFaturamentoContrato == 0) {
			// With paramTipFaturamentoContrato 0 only receivables (RECDESP 1) are taken; otherwise
			// the contract's own RECDESP decides.
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		} else {
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		}
		Collection<?> financeirosBaixados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
				criteria, new Object[] { numContrato, dtVcto }));
		// Settlement is cleared first so that the removal below, which has no DHBAIXA condition,
		// also takes provisions that had been settled.
		for (Iterator<?> iterator = financeirosBaixados.iterator(); iterator.hasNext();) {
			PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("DHBAIXA", null);
			finEntity.setValueObject((EntityVO) finVO);
		}
		if (paramTipFaturamentoContrato == 0) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",
					"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0",
					new Object[] { numContrato, dtVcto }));
		} else {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",
					"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0",
					new Object[] { numContrato, dtVcto }));
		}
	}

	/**
	 * freqReaj 0 means the adjustment is never due.
	 */
	private boolean faltaReajustar(Timestamp dtBaseReaj, Timestamp datHoje, int freqReaj) {
		if (freqReaj == 0)
			return false;
		if (paramNovoReajuste) {
			// The due test adds freqReaj units to the base date and compares the result with
			// today, inclusive.
			return TimeUtils.add(dtBaseReaj.getTime(), freqReaj, 2) <= datHoje.getTime();
		} else {
			// The older rule first steps one unit back from the base date and moves to the start
			// of that month, then adds freqReaj.
			long inicioMesAnterior = TimeUtils.getMonthStart(TimeUtils.add(dtBaseReaj.getTime(), -1, 2));
			return TimeUtils.add(inicioMesAnterior, freqReaj, 2) <= datHoje.getTime();
		}
	}

	private BigDecimal faturarOSExecutadaIndividualmente(DadosServicosAvulsos servico,
			CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper )
			throws Exception {
		Collection<BigDecimal> oses = new HashSet<>();
		// With chkOSExecPed the orders come from the query, which can be narrowed to authorized
		// sub-items and can exclude naoFaturar items. Without it only the service's own order is
		// used.
		if (cfg.chkOSExecPed) {
			NativeSql queConsultaOSE = new NativeSql(jdbcWrapper);
			queConsultaOSE.loadSql(getClass(), "queConsultaOSE.sql");
			queConsultaOSE.setNamedParameter("NUNOTA", servico.nuNota);
			queConsultaOSE.setNamedParameter("NUMOS", servico.numOS);
			queConsultaOSE.setNamedParameter("TIPFATSERV", "A");
			queConsultaOSE.setNamedParameter("DATINI", cfg.dtIni);
			queConsultaOSE.setNamedParameter("DATFIM", cfg.dtFim);
			queConsultaOSE.setNamedParameter("SIM", "S");
			
			if(paramUtilizaAutorizacaoSubOS ) {
				String criterioNaoAutorizadas =  " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
				// The criterion replaces a placeholder comment inside the loaded SQL, so the file
				// must contain that marker for the filter to apply.
				StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queConsultaOSE.getSqlBuf(), true);
			}
			
			if (naoFaturar != null && !naoFaturar.isEmpty()){				
				adicionarCriterioNaoFaturar(queConsultaOSE, naoFaturar, "ITE");				
			}					
			
			ResultSet rset = queConsultaOSE.executeQuery();
			while (rset.next()) {
				oses.add(rset.getBigDecimal("NUMOS"));
			}
		} else {
			oses.add(servico.numOS);
		}
		// Automatic confirmation is turned off because the generated note is still adjusted below.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		// Order items are updated before fatura1 so that billing sees the adjusted quantities.
		atualizaItensPedidoMed(oses, Arrays.asList(servico.nuNota), naoFaturar, jdbcWrapper);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		// Only the first generated note is used; zero means nothing was billed, and zero is
		// returned.
		if (setNunota != null && setNunota.size() > 0)
			nuNota = (BigDecimal) setNunota.iterator().next();
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(oses, naoFaturar);
			Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(conformidades, null);
			calculaHrDobradaConformidade(nuNota, conformidades, temposGastosDia, jdbcWrapper);
			// Zero-quantity items are dropped before values are recalculated, so totals only cover
			// billed lines.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0",
					new Object[] { nuNota }));
			updateQtdEntregueItensPendentes(nuNota);
			calculaValoresNota(nuNota, true, jdbcWrapper);
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);
			gravaObservacao(nuNota, jdbcWrapper);
		}
		return nuNota;
	}

	private BigDecimal faturarOSFechadaIndividualmente(DadosServicosAvulsos servico,
			CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper )
			throws Exception {
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);

		if (setNunota != null && setNunota.size() > 0)
			nuNota = (BigDecimal) setNunota.iterator().next();
		// Company items are updated after fatura1 whether or not a note was generated.
		atualizaItensPedidoEmp(Arrays.asList(servico.nuNota));
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0",
					new Object[] { nuNota }));
			updateQtdEntregueItensPendentes(nuNota);
			calculaValoresNota(nuNota, false, jdbcWrapper);
			Collection<?> oses = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemServico",
					"this.NUNOTA = ?", new Object[] { servico.nuNota }));
			Collection<BigDecimal> numOSs = new HashSet<>();
			for (Iterator<?> iterator = oses.iterator(); iterator.hasNext();) {
				DynamicVO osVO = (DynamicVO) iterator.next();
				numOSs.add(osVO.asBigDecimal("NUMOS"));
			}
			// A wide date range keeps the billing period from excluding any conformity of these
			// orders.
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(numOSs, naoFaturar,
					TimeUtils.toTimestamp("01/01/2000"), TimeUtils.toTimestamp("31/12/2100"));
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);
			gravaObservacao(nuNota, jdbcWrapper);
		}
		return nuNota;
	}
}
