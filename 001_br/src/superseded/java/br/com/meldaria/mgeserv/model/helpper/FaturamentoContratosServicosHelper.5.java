package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {
	
	
	private Collection<BigDecimal> faturasGeradas;
	
	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	public static class DadosServicosAvulsos {
		private BigDecimal nuFin;
		private BigDecimal nuNota;
		private BigDecimal numOS;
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
	
	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;
		public DadosServicosAvulsosNCC(BigDecimal nuNota, BigDecimal numOS, BigDecimal numItem){			
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.numItem = numItem;
		}
		public BigDecimal getNuNota() {
			return nuNota;
		}
		public BigDecimal getNumItem() {
			return numItem;
		}
		public BigDecimal getNumOS() {
			return numOS;
		}
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}
		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}
		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
	}
	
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
		public void setNumOS(BigDecimal numOs) {
			this.numOS = numOs;
		}
	}
	
	public void faturarServicosConformidade(Collection<DadosServicosAvulsos> servicos, Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes, Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		// cfg must already be set; only the billing date is checked here, and the service list
		// just below.
		if(cfg.dtFat == null){
			throw new Exception("É necessário informar a data do faturamento !");
		}
		if(servicos.isEmpty()){
			throw new Exception("Ao menos um serviço deve ser selecionado para faturamento.");
		}
		// Reset on every call, so results and messages never carry over from an earlier run.
		faturasGeradas = new ArrayList<BigDecimal>();
		mensagens = new ArrayList<String>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			if(!cfg.impostosMensais){			
				JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
			}
			
			CentralFaturamento centralFaturamento = new CentralFaturamento();					
			// servicos was checked non-empty above, so next() has an element. The first service's
			// note alone decides which of the two billing paths runs.
			DynamicVO firstCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{(servicos.iterator().next()).nuNota});
			// Only the first note's TIPFATSERV is tested. The other notes are checked in the loop
			// below for partner and target TOP, not for billing type.
			if(cfg.gerarUnicaFatura && "A".equals(firstCabVO.asString("TipoOperacao.TIPFATSERV"))){		
				BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
				CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
				cfgFat.setDtEntSai(cfg.dtFat);


				// The target TOP of the source notes is used only when no explicit TOP was given.
				cfgFat.setUsaTopDestino(cfg.codTipOper==null);
				cfgFat.setCodTipOper(codTop);
				cfgFat.setUmaNotaPorPedido(false);
				cfgFat.setUmaNota(false);
				centralFaturamento.setConfiguracaoFaturamento(cfgFat);							
				Map<BigDecimal, DadosServicosAvulsos> servicosPorNota = new HashMap<BigDecimal, FaturamentoContratosServicosHelper.DadosServicosAvulsos>();
				Collection<BigDecimal> notas = new HashSet<BigDecimal>();
				// Every note in the loop must resolve to this same partner, or the call fails
				// before any transaction starts.
				final BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
				// With no ComplementoParc row, or with DIAPAG empty, no due date is set here.
				try {
					DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
					if(cplVO.getProperty("DIAPAG") != null){
						cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
					}
				} catch (FinderException e) {					
				}
				Collection<BigDecimal> numOSs = new HashSet<BigDecimal>();
				for(DadosServicosAvulsos servico : servicos){
					if(!servicosPorNota.containsKey(servico.nuNota)){
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
						if(cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0){
							throw new Exception("TOP p/Faturamento da TOP "+cabVO.asString("TipoOperacao.DESCROPER")+" não configurada.");
						}
						// Each note's partner is resolved with that note's own CODTIPOPER, but it
						// is compared to a partner resolved with codTop.
						if(codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()){
							throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
						}
						if(cfg.codTipOper == null && codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO")){
							throw new Exception("Programa não está preparado para juntar TOP p/Faturamento diferentes.");
						}
						centralFaturamento.abreCabecalhoNotaOrigem(cabVO.asBigDecimal("NUNOTA"), false);
						notas.add(servico.nuNota);
					}
					// Collects OS numbers from every service, even when several share one note.
					numOSs.add(servico.numOS);
				}
				if(!notas.isEmpty()){
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new JapeSession.TXBlock() {
			           public void doWithTx() throws Exception {
			        	   JdbcWrapper jdbcWrapper = null;
			        	   try{
			        		   jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			        		   jdbcWrapper.openSession();
				        
				        		   final BigDecimal codParc = firstCabVO.asBigDecimal("CODPARC");
				        		   cfgFat.setCodParcDestino(getCodParc(centralFaturamento, codParc, codTop));
				        		   cfgFat.setDtFaturamento(cfg.dtFat);
				        		   cfgFat.setConfirmarNota(false);
				        		   cfgFat.setUmaNotaPorPedido(false);
				        		   cfgFat.setUmaNota(false);
				        		   cfgFat.setTipMov("P");
				        		   cfgFat.setTipMovDest("V");
				        		   cfgFat.setCodTipOper(codTop);
				        		   cfgFat.setSerie(cfg.serie);
				        		   if(cfg.codTipOper != null){
				        			   cfgFat.setUsaTopDestino(false);				
				        		   }
				        		   centralFaturamento.setConfiguracaoFaturamento(cfgFat);	
				        		   
				        		   // Runs before fatura2, inside the same transaction, so both
				        		   // commit or roll back together.
				        		   atualizaItensPedidoMed(numOSs, notas, naoFaturar, jdbcWrapper);
				        		   
				        		   Set<BigDecimal> setNunota = centralFaturamento.fatura2(notas, firstCabVO.asBigDecimal("NUNOTA"), jdbcWrapper);
				        		   
				        		   if(setNunota != null && setNunota.size() > 0){
						        			// Only the first note number in the returned set is
						        			// kept. Any others are not added to faturasGeradas.
						        			nuNota.setWrapperReference(setNunota.iterator().next());
						        		}
				        		   
				        		   // A null or zero note number means nothing was generated, and
				        		   // every step below is skipped.
				        		   if(BigDecimalUtil.getValueOrZero(nuNota.getWrapperReference()).intValue() != 0){
				        			   // Read before the steps that follow. The removal at 222
				        			   // then deletes only items whose sequence is below this
				        			   // mark.
				        			   final BigDecimal proxSequencia = proximaSequenciaIte(nuNota.getWrapperReference(), jdbcWrapper);		        			   
				        			   Map<TempoGastoDia, TempoGastoDia> temposGastosDia = null;
				        			   Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(numOSs, naoFaturar);			        			   
				        			   Collection<DynamicVO> naoConformidades = null;
				        			   if(!servicosNaoConformidadeClientes.isEmpty()){
				        				   naoConformidades = getServicosAvulsosNaoConformidade(servicosNaoConformidadeClientes);
				        				   temposGastosDia = preparaTempoGasto(conformidades, naoConformidades);
				        			   }else{
				        				   temposGastosDia = preparaTempoGasto(conformidades, null);
				        			   }			        			   
				        			   
				        			   calculaHrDobradaConformidade(nuNota.getWrapperReference(), conformidades, temposGastosDia, jdbcWrapper);
				        			   
				        			   if(!servicosNaoConformidadeClientes.isEmpty()){
					        			   incluiItensNaoConformidade(nuNota.getWrapperReference(), true, servicosNaoConformidadeClientes, naoConformidades, temposGastosDia, jdbcWrapper);
					        		   }
					        		   
					        		   // Runs after the conformity and non-conformity steps and
					        		   // before the totals are recalculated. Moving it after
					        		   // calculaValoresNota would leave the totals counting
					        		   // removed items.
					        		   dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA < ?", new Object[]{nuNota.getWrapperReference(), proxSequencia}));
					        		   calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);					        		   
					        		   atualizaTCSFAT(nuNota.getWrapperReference(), conformidades, jdbcWrapper);			        		   
					        		   // Zero-quantity items are removed only after values and
					        		   // TCSFAT are written.
					        		   dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", new Object[]{nuNota.getWrapperReference()}));
					        		   
					        		   updateQtdEntregueItensPendentes(notas);
					        		   
					        		   gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
					        		   
					        		   gravaComissaoMultipla(nuNota.getWrapperReference(), jdbcWrapper);
					        		   
					        		   atualizaCidadeISS(nuNota.getWrapperReference());
				        		   }
			        	   }finally {
			                   JdbcWrapper.closeSession(jdbcWrapper);
			               }		        		   
			           }
				   });
					// Set only after execWithTX returns, so a rolled-back transaction never adds a
					// note.
					if(nuNota.getWrapperReference() != null){
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}else{
				// One note and one transaction per service. If a later service throws, earlier
				// notes stay committed, but processaNFSE is not reached for them.
				for(DadosServicosAvulsos servico : servicos){
					CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
					cfgFat.setDtEntSai(cfg.dtFat);
					cfgFat.setUsaTopDestino(true);
					cfgFat.setDtFaturamento(cfg.dtFat);
					cfgFat.setConfirmarNota(false);						
					cfgFat.setUmaNotaPorPedido(true);
					cfgFat.setUmaNota(true);			        		
					cfgFat.setTipMov("P");
					cfgFat.setTipMovDest("V");
					cfgFat.setSerie(cfg.serie);			        		
			        		
					final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});		        		
					final BigDecimal codParc = getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cfgFat.getCodTipOper());
					try {
						DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
						if(cplVO.getProperty("DIAPAG") != null){
							cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
						}
					} catch (FinderException e) {					
					}
					// With no TOP given, the source TOP's target TOP is used. A zero target is
					// rejected just below.
					cfgFat.setCodTipOper(cfg.codTipOper == null ? cabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper);
			        if(cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0){
			        	throw new Exception("TOP p/Faturamento da TOP: "+cabVO.asBigDecimal("CODTIPOPER")+" - "+cabVO.asString("TipoOperacao.DESCROPER")+" não configurada.");
			        }
			        cfgFat.setCodParcDestino(codParc);
	
			        if(cfg.codTipOper != null){
			        	cfgFat.setUsaTopDestino(false);				
			        }
			        centralFaturamento.setConfiguracaoFaturamento(cfgFat);				        
			        final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
			        hnd.execWithTX(new JapeSession.TXBlock() {
			           public void doWithTx() throws Exception {
			        	   JdbcWrapper jdbcWrapper = null;
			        	   try{
			        		   jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			        		   jdbcWrapper.openSession();
				        
				        		// Dispatch on the billing type: P, S or U, A, and F. Any other
				        		// value throws inside the transaction, so it rolls back.
				        		if("P".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarParcelaFinanceiroIndividualmente(servico, centralFaturamento, jdbcWrapper));
				        		}else if("S".equals(cabVO.asString("TipoOperacao.TIPFATSERV")) || "U".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarTotalIndividualmente(servico, centralFaturamento, jdbcWrapper));
				        		}else if("A".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarOSExecutadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
				        		}else if("F".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarOSFechadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
				        		}else{
				        			throw new Exception("Tipo de Faturamento de serviço não previsto.");
				        		}
			        	   }finally {
			                   JdbcWrapper.closeSession(jdbcWrapper);
			               }		        		   
			           }
			        });
			        if(nuNota.getWrapperReference() != null){
			        	faturasGeradas.add(nuNota.getWrapperReference());
			        }
				}
			}
	        // Runs once, after all notes were created in their own transactions.
	        processaNFSE(faturasGeradas);
		} finally {
			// Always closes the session, even when billing throws.
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * A map key for time spent per day and user. Equality and hash use only dataExec and codUsu;
	 * tempoGasto is the accumulated value and never part of the key.
	 */
	private static class TempoGastoDia{
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu){
			// Rejecting nulls here means equals and hashCode never see a null field.
			if(dataExec == null || codUsu == null){
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."); 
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
			// Example: the same date with codUsu 5 and codUsu 7 gives two keys. Two equal keys
			// always give equal sums, as HashMap requires.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

}
