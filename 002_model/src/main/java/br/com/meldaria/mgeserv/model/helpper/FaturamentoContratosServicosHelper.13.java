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
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FaturamentoContratosServicosHelper {
	/**
	 * One OS item, identified by OS number and item number, that the billing queries must leave
	 * out.
	 */
	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;
		
		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem){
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
	
	public static class DadosServicosAvulsos {
		private BigDecimal nuNota;
		private BigDecimal numOS;
		private BigDecimal nuFin;
		
		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin){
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
	 * Key for per-day time totals: one user on one execution date. tempoGasto is left out of
	 * equals and hashCode so it can add up while the object sits as a map key.
	 */
	private static class TempoGastoDia {
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
		private BigDecimal codUsu;
		
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Nulls are rejected here because equals and hashCode dereference both key fields
			// without checks.
			if(dataExec == null || codUsu == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341", new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			}
		
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o == null){
				return false;
			}
			
			TempoGastoDia t = (TempoGastoDia) o;
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}
		
		@Override
		public int hashCode() {
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}	
	
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;
	private Collection<BigDecimal> notasImpressaoOpcional;
	
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;

	/**
	 * Provisional financial NUFINs recorded per generated NUNOTA; they receive the note's NUMNOTA
	 * once it is confirmed.
	 */
	private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
	
	private boolean paramExibeParcelaFaturamento;

	private boolean paramNovoReajuste;
	private int paramTipFaturamentoContrato;
	private boolean paramUtilizaAutorizacaoSubOS;
	
	private void calcularImpostosMensais(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		// Monthly-base taxes are deleted first so the retention is computed from none of them. The
		// retained value comes off VLRNOTA, e.g. 1000.00 with 15.00 retained leaves 985.00.
		if (cfg.impostosMensais) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoNota",
					"this.NUNOTA = ? AND this.CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S' )",
					new Object[] { nuNota }));

			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			double vlrImpostoMensal = outrosImpostosHelper
					.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));

			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA",
						cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject((EntityVO) cabVO);
			}

			// Inibe a alteracao de impostos mensais em regras especificas.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// Inibe a alteracao de impostos mensais em regras especificas.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}
		// Gets cabVO carrying the reduced VLRNOTA whenever a monthly tax was retained.
		recalculaValorFinanceiro(cabVO);
	}
	
	/**
	 * Each note is confirmed in its own session and transaction. A failure is printed and added to
	 * mensagens instead of thrown, so the caller goes on to the next note. The class name is used
	 * when the exception has no message.
	 */
	private void confirmaNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				@Override
				public void doWithTx() throws Exception {
					if(confirmaNotaSemTX(nuNota)){
						atualizarNroNotaFinanceiros(nuNota);
					}
				}
			});
		} catch(Exception e){
			e.printStackTrace();
			mensagens.add(e.getMessage() == null? e.getClass().getSimpleName() : e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Copies the confirmed note's NUMNOTA onto its provisional financials. This does nothing
	 * unless the parcel display parameter is on and the note has entries in
	 * financeirosProvPorNota.
	 */
	private void atualizarNroNotaFinanceiros(BigDecimal nuNota) throws Exception {
		if(paramExibeParcelaFaturamento && financeirosProvPorNota.containsKey(nuNota)){
			Collection<?> fins = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", 
					"this.NUFIN inCollection[0]", 
					new Object[]{ financeirosProvPorNota.get(nuNota)}));
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			PersistentLocalEntity finEntity;
			DynamicVO finVO;
			for(Iterator<?> iterator = fins.iterator(); iterator.hasNext();){
				finEntity = (PersistentLocalEntity) iterator.next();
				finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}
	
	private boolean confirmaNotaSemTX(BigDecimal nuNota) throws Exception {
		return confirmaNotaSemTX(nuNota, false);
	}
	/**
	 * Returns false, without confirming, when the operation type has NAOINCCONF = 'S'. The session
	 * properties are set before confirmarNota so the confirmation rules can read them.
	 */
	private boolean confirmaNotaSemTX(BigDecimal nuNota, boolean atualizaNroFinanceiros) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if ("S".equals(cabVO.asString("TipoOperacao.NAOINCCONF"))) {
			return false;
		}
		
		JapeSession.putProperty("CabecalhoNota.confirmacao.Meldaria", Boolean.TRUE);
		if (cfg.taxaBoleta) {
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);
		}
		
		if (!MGECoreParameter.getParameterAsBoolean("mgeos.validar.local.servico.faturamento.contratos")) {
			JapeSession.putProperty("ignorar.validacao.local.faturamento.contratos", true);
		}

		BarramentoRegra barramento = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoMeldaria.xml",
				AuthenticationInfo.getCurrent());
		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);

		// The attribute may be absent, so the null check has to come before the Boolean unboxing.
		boolean ehImpressaoOpcional = barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
				&& (Boolean) barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional");
		if (ehImpressaoOpcional) {
			notasImpressaoOpcional.add(nuNota);
		}

		// Print requests, release requests and messages from every confirmation build up in the
		// instance collections.
		impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
		liberacoesSolicitadas.addAll(barramento.getLiberacoesSolicitadas());

		for (Iterator<?> ite = barramento.getMensagens().iterator(); ite.hasNext();) {
			Object msg = ite.next();
			mensagens.add(msg.toString());
		}

		if(atualizaNroFinanceiros){
			atualizarNroNotaFinanceiros(nuNota);
		}
		return true;
	}

	/**
	 * A note counts as already billed when DTVAL equals dtRef. With DTVAL null, it counts when
	 * DTNEG falls within dtIniNeg..dtFimNeg, both ends included. The params list must follow the
	 * order of the ? markers.
	 */
	private boolean contratoFaturado(BigDecimal numContrato, BigDecimal codParc, BigDecimal codTipOper,
			BigDecimal codEmp) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer whereContratoFaturado = new StringBuffer();
		whereContratoFaturado.append(" this.NUMCONTRATO = ? ");
		whereContratoFaturado.append(" AND this.CODPARC = ? ");
		whereContratoFaturado.append(" AND this.CODTIPOPER = ? ");
		whereContratoFaturado.append(" AND this.CODEMP = ? ");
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

		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", whereContratoFaturado.toString(),
				params.toArray())).isEmpty();
	}

	/**
	 * Tax data is computed from the incoming VO. SEQUENCIA exists only after createEntity, so it
	 * is read from the persisted VO before the tax rows are attached.
	 */
	private DynamicVO criaItemNota(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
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
	 * Calcula a diferenca em minutos de um par de horas hhmm.
	 * 
	 * @param horaFim
	 * @param horaIni
	 * @throws Exception
	 */
	private BigDecimal diferencaHorasEmMinutos(BigDecimal horaFim, BigDecimal horaIni) throws Exception {
		// A null hour counts as 0000.
		horaFim = BigDecimalUtil.getValueOrZero(horaFim);
		horaIni = BigDecimalUtil.getValueOrZero(horaIni);

		// Pads to four digits so HHmm parses, e.g. 830 becomes "0830". With 1745 and 830 the gap
		// is 9h15, or 555 minutes.
		String fimStr = StringUtils.stringZero(horaFim, 4);
		String iniStr = StringUtils.stringZero(horaIni, 4);

		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");

		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(new Timestamp(sdf.parse(fimStr).getTime()),
				new Timestamp(sdf.parse(iniStr).getTime())));
	}

	/**
	 * Copies every header field except the NF-e/NFS-e, protocol, settlement, WMS and delivery
	 * fields listed here. Those keep the entity defaults. A new field that must not be carried
	 * into the copy has to be added to this list.
	 */
	private DynamicVO duplicar(DynamicVO cabVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		VOProperty voProperty;
		String fieldName;
		for (Iterator<?> ite = cabVO.iterator(); ite.hasNext();) {
			voProperty = (VOProperty) ite.next();
			fieldName = voProperty.getName();
			if ("DANFE".equals(fieldName) || 
					"CHAVENFE".equals(fieldName) || 
					"NUMALEATORIO".equals(fieldName)
					|| "NUMPROTOC".equals(fieldName)
					|| "DHPROTOC".equals(fieldName)
					|| "NULOTENFE".equals(fieldName)
					|| "STATUSNFE".equals(fieldName)
					|| "TPEMISNFE".equals(fieldName)
					|| "NUMREGDPEC".equals(fieldName)
					|| "DHREGDPEC".equals(fieldName)
					|| "CODMAQ".equals(fieldName)
					|| "NUNOTAPEDFRET".equals(fieldName)
					|| "DTPREVENT".equals(fieldName)
					|| "DHBAIXA".equals(fieldName)
					|| "VLRBAIXA".equals(fieldName)
					|| "CODUSUBAIXA".equals(fieldName)
					|| "CODTIPOPERBAIXA".equals(fieldName)
					|| "DHTIPOPERBAIXA".equals(fieldName)
					|| "NUBCO".equals(fieldName)
					|| "QTDWMS".equals(fieldName)
					|| "QTDFIXADA".equals(fieldName) 
					|| "QTDENTREGUE".equals(fieldName)
					|| "QTDCONFERIDA".equals(fieldName)
					|| "NUMNFSE".equals(fieldName) 
					|| "TPEMISNFSE".equals(fieldName)
					|| "NULOTENFSE".equals(fieldName)
					|| "STATUSNFSE".equals(fieldName)) {
				continue;
			} else {
				cloneVO.setProperty(fieldName, voProperty.getValue());
			}
		}

		return cloneVO;
	}
	
	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, BigDecimal qtdProvisoes) throws Exception {
		excluirProvisoes(numContrato, data, true, qtdProvisoes);
	}
	
	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, boolean nextMonth, BigDecimal qtdProvisoes) throws Exception {
		// Zero or null quantity means nothing to remove.
		if(BigDecimalUtil.getValueOrZero(qtdProvisoes).intValue() == 0){
			return;
		}
		
		Timestamp dtVcto = null;
		// nextMonth = true starts at the day after the month end, so any date in March gives 1
		// April. Otherwise the cutoff is the first day of the month that holds data.
		if(nextMonth){
			dtVcto = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(data.getTime()), 1, Calendar.DAY_OF_MONTH));			
		} else {
			dtVcto = new Timestamp(TimeUtils.getMonthStart(data.getTime()));
		}
		
		//caso o financeiro ja tenha sido baixado ele pode ser provisorio
		//entao atualiza setando a data de baixa como null
		String criteria = null;
		// Mode 0 touches only receivables (RECDESP = 1). Other modes follow the contract's
		// RECDESP. The update criteria and the delete criteria must stay paired.
		if(paramTipFaturamentoContrato == 0){
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		} else {
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";			
		}
		
		Collection<?> financeirosBaixados = 
				dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro", 
								criteria, 
								new Object[]{ numContrato, dtVcto }));
		
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		// Settled provisions get DHBAIXA cleared first. The delete criteria below are the same
		// minus the DHBAIXA filter, so every row updated here is then removed.
		for(Iterator<?> iterator = financeirosBaixados.iterator(); iterator.hasNext();){
			finEntity = (PersistentLocalEntity) iterator.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("DHBAIXA", null);
			finEntity.setValueObject((EntityVO) finVO);
		}
		
		if(paramTipFaturamentoContrato == 0){
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("Financeiro", 
							"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0", 
							new Object[]{ numContrato, dtVcto }));
		} else {
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("Financeiro", 
							"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0", 
							new Object[]{ numContrato, dtVcto }));			
		}
	}

	private boolean faltaReajustar(Timestamp dtBaseReaj, Timestamp datHoje, int freqReaj) {
		// A frequency of 0 means the contract is never readjusted.
		if (freqReaj == 0) {
			return false;
		}

		if (paramNovoReajuste) {
			// New rule: due once the base date plus freqReaj months is reached. With base 15 March
			// and 12 months, it is due from 15 March of the next year.
			return (TimeUtils.add(dtBaseReaj.getTime(), freqReaj, Calendar.MONTH) <= datHoje.getTime());
		} else {
			// Old rule: counts from the first day of the month before the base. The same example
			// is due from 1 February of the next year.
			long inicioMesAnterior = TimeUtils.getMonthStart(TimeUtils.add(dtBaseReaj.getTime(), -1, Calendar.MONTH));
			return (TimeUtils.add(inicioMesAnterior, freqReaj, Calendar.MONTH) <= datHoje.getTime());
		}
	}
	
	/**
	 * Fatura a OS de forma individual utilizando {@link CentralFaturamento}.
	 * 
	 * @param servico
	 * @param centralFaturamento
	 * @param naoFaturar
	 * @param jdbcWrapper
	 * @return o NUNOTA gerado, ou zero se nenhuma nota foi gerada
	 * @throws Exception
	 */
	private BigDecimal faturarOSExecutadaIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<BigDecimal> oses = new HashSet<>();
		// With chkOSExecPed the OS list comes from the query. Otherwise only the service's own OS
		// is billed.
		if (cfg.chkOSExecPed) {
			NativeSql queConsultaOSE = new NativeSql(jdbcWrapper);
			queConsultaOSE.loadSql(this.getClass(), "queConsultaOSE.sql");

			queConsultaOSE.setNamedParameter("NUNOTA", servico.nuNota);
			queConsultaOSE.setNamedParameter("NUMOS", servico.numOS);
			queConsultaOSE.setNamedParameter("TIPFATSERV", "A");
			queConsultaOSE.setNamedParameter("DATINI", cfg.dtIni);
			queConsultaOSE.setNamedParameter("DATFIM", cfg.dtFim);
			queConsultaOSE.setNamedParameter("SIM", "S");

			if(paramUtilizaAutorizacaoSubOS){
				String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
				// The SQL file must contain the placeholder comment, or the authorization filter
				// is silently left out.
				StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queConsultaOSE.getSqlBuf(), true);
			}
			
			// The exclusion criteria use the ITE alias of the query.
			if(naoFaturar != null && !naoFaturar.isEmpty()){
				adicionarCriterioNaoFaturar(queConsultaOSE, naoFaturar, "ITE");
			}

			ResultSet rset = null;
			try {
				rset = queConsultaOSE.executeQuery();
				while (rset.next()) {
					oses.add(rset.getBigDecimal("NUMOS"));
				}
			} finally {
				NativeSql.releaseResources(queConsultaOSE);
				JdbcUtils.closeResultSet(rset);
			}
		} else {
			oses.add(servico.numOS);
		}

		// Confirmation is turned off so the note can be adjusted below before it is confirmed.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);

		atualizaItensPedidoMed(oses, Arrays.asList(servico.nuNota), naoFaturar, jdbcWrapper);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if(setNunota != null && setNunota.size() > 0){
			// Only the first NUNOTA returned by fatura1 is used.
			nuNota = setNunota.iterator().next();
		}
		
		// All the adjustments below run only when a note was generated.
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(oses, naoFaturar);

			Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(conformidades, null);
			calculaHrDobradaConformidade(nuNota, conformidades, temposGastosDia, jdbcWrapper);

			// Zero-quantity items are removed after the double-hour calculation and before the
			// note values are recalculated, so the totals leave them out.
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", 
							new Object[] { nuNota }));

			updateQtdEntregueItensPendentes(nuNota);

			calculaValoresNota(nuNota, true, jdbcWrapper);
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);

			gravaObservacao(nuNota, jdbcWrapper);
		}
		
		return nuNota;
	}
	
}
