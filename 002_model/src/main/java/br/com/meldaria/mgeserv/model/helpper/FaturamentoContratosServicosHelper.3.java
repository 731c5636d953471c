package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FaturamentoContratosServicosHelper {
	
	private Collection<BigDecimal> faturasGeradas;
	private Collection<String> mensagens;
	private List<BigDecimal> financeirosGerados;
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
	private Set<BigDecimal> provisoesBaixadasNaTransacao;

	private boolean paramBuscaIssRetidoContrato;
	private boolean paramContProv;
	private int paramQtdMesProvFatC;
	private int paramMaxLoteFatCont;
	
	private int quantidadeNotasContrato;
	private int quantidadeEmailsEnviados;
	
	private boolean paramGrupoFaturamentoContrato;
	private boolean paramRenegociacaoAutomatica;
	private boolean financeirosRenegociados;
	
	private boolean paramUsaContratoGrupoComoBaseFaturamento;
	private boolean paramFaturarProRataSemGrupoIsolado;

	public void faturarContratos(Collection<DynamicVO> contratos) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		ResourceLock.LockHandle lockCodUsuHandle = null;
		JdbcWrapper jdbc = null;
		
		// This is cleared before validation, so provisions settled in an earlier call are not
		// carried into this one.
		provisoesBaixadasNaTransacao.clear();
				
		if (contratos.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00290", 
					new Exception("Ao menos um contrato deve ser selecionado para faturamento."));
		}
		
		try {
		
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();		
			
			validarConfiguracoes();
			
            // The lock is per user ID and is released in the outer finally even when a batch
            // fails.
            lockCodUsuHandle = ResourceLock.getLock("faturamento.contratos.codusu." + AuthenticationInfo.getCurrent().getUserID());
						
			// Splits the contracts into batches of at most paramMaxLoteFatCont each
			Collection<Collection<DynamicVO>> finalLoteContratos = new ArrayList<>(); 
			// Batching applies only when the maximum is above 1, contracts are not grouped, and
			// there are more contracts than the maximum. Otherwise the whole collection is one
			// batch.
			if (paramMaxLoteFatCont > 1 && !cfg.agruparContratos && contratos.size() > paramMaxLoteFatCont) {
				Collection<DynamicVO> contratosDoLote = new ArrayList<>();
				Iterator<DynamicVO> iteContratos = contratos.iterator();
				while (iteContratos.hasNext()) {
					contratosDoLote.add(iteContratos.next());
					// A batch is closed once it holds paramMaxLoteFatCont contracts or the last
					// contract was added. For example, 7 contracts with a maximum of 3 give
					// batches of 3, 3 and 1.
					if (contratosDoLote.size() <= paramMaxLoteFatCont - 1 && iteContratos.hasNext()) continue;
					finalLoteContratos.add(contratosDoLote);
					// A new list is started only while contracts remain, so no empty batch is
					// added at the end.
					if (iteContratos.hasNext()) contratosDoLote = new ArrayList<>(); 
				}
			} else {
				finalLoteContratos.add(contratos);
			}

			// The temporary grouping table is created only for dialect 0.
			if (cfg.agruparContratos && EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
				criarTabelaTemporariaAgrupamentoContratos(jdbc);
			}

			mensagens = new ArrayList<>();
			
			ArrayList<BigDecimal> faturasGeradasNosLotes = new ArrayList<>();
			for (final Collection<DynamicVO> loteContratos: finalLoteContratos) {
				faturasGeradas = new ArrayList<>();
				financeirosProvPorNota.clear();
				
				// Each batch runs in its own transaction. The inner session reuses the JDBC
				// connection, while the outer one does not.
				hnd.execWithTX(new JapeSession.TXBlock() {	
					
					@Override
					public void doWithTx() throws Exception {
						JapeSession.SessionHandle hnd = null;
						JdbcWrapper jdbcWrapper = null;
						try {
							hnd = JapeSession.open();
							hnd.setReuseJDBCConnection(true);
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							Collection<DynamicVO> contratosProRata = new ArrayList<>();
							Collection<DynamicVO> contratosProRataSemGrupo = new ArrayList<>();
							
							Iterator<DynamicVO> ite = loteContratos.iterator();
							while (ite.hasNext()) {
								DynamicVO contratoVO = ite.next();
								
								if (contratoVO.asBoolean("FATURPRORATA")) {			
									if (paramFaturarProRataSemGrupoIsolado && StringUtils.isEmpty(contratoVO.asString("GRUPOFATURPRORATA"))) {
										contratosProRataSemGrupo.add(contratoVO);
									} else {
										contratosProRata.add(contratoVO);
									}
		
									// Pro-rata contracts are removed from the batch itself. When
									// there is a single batch, this is the caller's own
									// collection, so the caller sees them removed after the call.
									ite.remove();
								}
							}
							
						    if (!contratosProRata.isEmpty()) {			    	
						    	if (paramGrupoFaturamentoContrato) {
						    		faturarProRataPorGrupoDeContratos(contratosProRata, jdbcWrapper);
						    	} else {
						    		faturarConvencional(contratosProRata, jdbcWrapper);
						    	}
						    }
						    
						    if (!contratosProRataSemGrupo.isEmpty()) {			    	
					    		faturarConvencional(contratosProRataSemGrupo, jdbcWrapper);
						    }
							
							// This returns from doWithTx only. It happens when the batch held
							// nothing but pro-rata contracts, and the steps after the transaction
							// still run for that batch.
							if (loteContratos.isEmpty()) return;
							
							if (cfg.codEmp != null) {						
								validarNumeracaoFatContratos(cfg.codEmp, jdbcWrapper);
							}
							
							if (cfg.agruparContratos) {
								for (Collection<DynamicVO> preGroup : preAgrupa(loteContratos)) {
									agruparContratos(preGroup, jdbcWrapper);
								}
							} else {
								faturarConvencional(loteContratos, jdbcWrapper);
							}
							
						} finally {
							JapeSession.close(hnd);
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});
				
				faturasGeradasNosLotes.addAll(faturasGeradas);
				
				processaNFSE(faturasGeradas);
				
				// This is overwritten per batch, so it keeps the count of the last batch only.
				quantidadeNotasContrato = faturasGeradas.size();
				
				DynamicVO topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
				// Renegotiation runs in a separate transaction after the batch commits. It needs a
				// TOP with TIPMOV "V" and the automatic renegotiation parameter.
				if ("V".equals(topVO.asString("TIPMOV")) && paramRenegociacaoAutomatica) {
					hnd.execWithTX(new JapeSession.TXBlock() {	
						
						public void doWithTx() throws Exception {
							if (cfg.agruparContratos) {
								renegAutoAgrupado(faturasGeradas, financeirosGerados, false);
							} else {
								renegAutoFatConvencional(financeirosGerados, loteContratos);
							}
							
							if (financeirosRenegociados) {
								mensagens.add("Financeiros renegociados com sucesso.");
							}
							
							mensagens.add("Quantidade de e-mails enviados: " + quantidadeEmailsEnviados); 
						}
					});

				}
			}

			// faturasGeradas is replaced on every batch. After the loop it is set to the notes of
			// all batches together.
			faturasGeradas = faturasGeradasNosLotes;
		} finally {
	        if (lockCodUsuHandle != null) lockCodUsuHandle.release();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
		
	/**
	 * Contracts with equal keys are invoiced together. Group order follows the HashMap, so it is
	 * unspecified.
	 */
	private Collection<Collection<DynamicVO>> preAgrupa(Collection<DynamicVO> loteContratos) throws Exception {
			Map<String, Collection<DynamicVO>> preGrupos = new HashMap<>();
			
			for (DynamicVO vo : loteContratos) {
				String chavePreAgrupamento = criaChaveAgrupamento(vo);
				Collection<DynamicVO> preGrupo = preGrupos.get(chavePreAgrupamento);
				if (preGrupo == null) {
					preGrupo = new ArrayList<>();
					preGrupos.put(chavePreAgrupamento, preGrupo);
				}
				preGrupo.add(vo);
			}
		return preGrupos.values();
	}

	/**
	 * A null property is appended as "null", so contracts that all lack a value share a key.
	 */
	private String criaChaveAgrupamento(DynamicVO contrato) throws Exception {
		StringBuffer buf = new StringBuffer();
		
		buf.append(":GERARFINNOTA=").append(contrato.getProperty("GERARFINNOTA"));
		buf.append(":CODPARC=").append(contrato.getProperty("CODPARC"));
		buf.append(":DIAPAG=").append(contrato.getProperty("DIAPAG"));
		buf.append(":DIAUTIL=").append(contrato.getProperty("DIAUTIL"));
		buf.append(":CODCRITERIO=").append(contrato.getProperty("CODCRITERIO"));
		buf.append(":QTDPARCPGCOM=").append(contrato.getProperty("QTDPARCPGCOM"));
		buf.append(":TIPO=").append(contrato.getProperty("TIPO"));
		
		return buf.toString();
	}

	private void faturarProRataPorGrupoDeContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		if (contratos.isEmpty()) return;
		DynamicVO primeiroContratoVO = null;

		if (!paramUsaContratoGrupoComoBaseFaturamento) {
	    	for (DynamicVO contratoVO : contratos) {
	    		if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
	    			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00291", 
	    					new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado."));
	    		}
	
	    		// The contract with the lowest NUMCONTRATO, compared as int, supplies the header
	    		// data. Here it is chosen once across all contracts, and any contract needing
	    		// readjustment aborts before a note is created.
	    		if (primeiroContratoVO == null || primeiroContratoVO.asBigDecimal("NUMCONTRATO").intValue() > contratoVO.asBigDecimal("NUMCONTRATO").intValue()) {
	    			primeiroContratoVO = contratoVO;
	    		}
	    	}
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FaturamentoProRataHelpper proRataHelpper = null;
        FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper();
		try {
	        proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
			Collection<FaturamentoProRataHelpper.AgrupamentoFatura> agrupamentos = proRataHelpper.buildAgrupamentoFaturas(contratos, cfg.getDtRef());			

			for (FaturamentoProRataHelpper.AgrupamentoFatura aggFatura : agrupamentos) {
				
				DynamicVO cabVO = getDefaultCabInstance();
				
	    		if (paramUsaContratoGrupoComoBaseFaturamento) {
	    			Collection<DynamicVO> contratosPorAgrupamento = aggFatura.getContratos();
	    			
	    			// With the group contract as base, the lowest-numbered contract is chosen
	    			// again for each grouping. A grouping without contracts falls back to all
	    			// contracts.
	    			primeiroContratoVO = null;
	    			
	    			if (contratosPorAgrupamento == null || contratosPorAgrupamento.isEmpty()) {
	    				contratosPorAgrupamento = contratos;
	    			}
	    			
	    			for (DynamicVO contratoVO : contratosPorAgrupamento) {
	    				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
	    					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00291", 
	    							new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado."));
	    				}
	
	    	    		if (primeiroContratoVO == null || primeiroContratoVO.asBigDecimal("NUMCONTRATO").intValue() > contratoVO.asBigDecimal("NUMCONTRATO").intValue()) {
	    	    			primeiroContratoVO = contratoVO;
	    	    		}
	    	    	}			
	    		}
	    		
				cabVO.setProperty("CODPARC", aggFatura.codParc);
				cabVO.setProperty("CODEMP", aggFatura.codEmp);
		        cabVO.setProperty("CODEMPNEGOC", aggFatura.codEmp);

				cabVO.setProperty("CODCENCUS", primeiroContratoVO.asBigDecimal("CODCENCUS"));
				cabVO.setProperty("CODNAT", primeiroContratoVO.asBigDecimal("CODNAT"));
				cabVO.setProperty("CODPROJ", primeiroContratoVO.asBigDecimal("CODPROJ"));
				cabVO.setProperty("NUMCONTRATO", primeiroContratoVO.asBigDecimal("NUMCONTRATO"));
	            // The contact is copied only when it is non-zero.
	            if (primeiroContratoVO.asInt("CODCONTATO") != 0) {
	            	cabVO.setProperty("CODCONTATO", primeiroContratoVO.asBigDecimalOrZero("CODCONTATO"));	            	
	            }

	            // The grouping's own TOP takes precedence over the configured one.
	            DynamicVO topVO = aggFatura.codTipOper != null ? ComercialUtils.getTipoOperacao(aggFatura.codTipOper) : getTipoOperacao();
				cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
				cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
				cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
				cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
				
				cabVO.setProperty("OBSERVACAO", montarObservacaoAgrupamentoProRata(aggFatura));				
				
				if (StringUtils.isNotEmpty(aggFatura.serie)) {
	                cabVO.setProperty("SERIENOTA", aggFatura.serie);
				}
				
	            DynamicVO tpvVO = null;
	            if (cfg.usarTipNegContrato && primeiroContratoVO != null && primeiroContratoVO.asInt("CODTIPVENDA") != 0) {
	                tpvVO = ComercialUtils.getTipoNegociacao(primeiroContratoVO.asBigDecimal("CODTIPVENDA"));
	            } else {
	                tpvVO = getTipoNegociacao();
	            }
	            
	            cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
	            cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
	            
	            DynamicVO parceiroVO = primeiroContratoVO.asDymamicVO("Parceiro");
	            if (parceiroVO != null) {
	            	cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
	            }

	            //BUSCA DO ISS RETIDO COM BASE NOS CONTRATOS
		        if (paramBuscaIssRetidoContrato) {		        	
		            cabVO.setProperty("ISSRETIDO",  primeiroContratoVO.asString("RETEMISS"));				        	
		        } else {
		        	//BUSCA DO ISS RETIDO COM BASE NO CONTRATO OU NO PARCEIRO
		        	if ("S".equals(primeiroContratoVO.asString("RETEMISS")) || "S".equals(primeiroContratoVO.asDymamicVO("Parceiro") != null ? primeiroContratoVO.asString("Parceiro.RETEMISS") : "") ){
		        		cabVO.setProperty("ISSRETIDO", "S");
		 	    	}else {
		        		cabVO.setProperty("ISSRETIDO", "N");
		        	}
		        }

				dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
				// NUNOTA is read from the VO after creation and keys the items, pendencies and
				// financial entries below.
				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		        for (FaturamentoProRataHelpper.ItemFatura item : aggFatura.getItens()) {
					gravaIte(nuNota, item.numContrato, item.numContrato, getQueFatContratosProRata(item.contratoVO, item.codProd, jdbcWrapper),
							BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);						
		        }
		        
				for (DynamicVO contratoVO : aggFatura.getContratos()) {
					proRataHelpper.incorporarPendenciasNaNota(dwfFacade, contratoVO.asBigDecimal("NUMCONTRATO"), Arrays.asList(new BigDecimal[] {nuNota}));
				}

				recalculaTotalNota(nuNota);
				
                calcularImpostos(nuNota);					
				
				// Each grouping overwrites this date. The provision loop below uses the due date
				// of the last grouping processed for every contract.
				dtVctoContrato.setWrapperReference(
						calculaVencimento(primeiroContratoVO.asInt("DIAPAG"), primeiroContratoVO.asInt("PRAZOVENCTO"), primeiroContratoVO.asBigDecimal("CODPARC"), primeiroContratoVO.asString("DIAUTIL")));

				// A financial entry and apportionment are created only for a note with a non-zero
				// value.
				if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() != 0d) {
					
					BigDecimal nuFin = gravaFin(primeiroContratoVO.asBigDecimal("NUMCONTRATO"), primeiroContratoVO.asBigDecimal("NUMCONTRATO"), nuNota, 
							cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVctoContrato.getWrapperReference());

					// Without a criterion, the contract's nature, cost center and project are
					// apportioned. With one, the config chooses apportionment by note ("E") or by
					// financial entry ("F"), and the latter only when one was created.
					if (primeiroContratoVO.getProperty("CODCRITERIO") == null) {
						gravaRateio(nuNota, primeiroContratoVO.asBigDecimal("CODNAT"), primeiroContratoVO.asBigDecimal("CODCENCUS"), primeiroContratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);						
					} else {
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nuNota, primeiroContratoVO.asBigDecimal("CODCRITERIO"));	
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, primeiroContratoVO.asBigDecimal("CODCRITERIO"));	
						}
					}
				}

				faturasGeradas.add(nuNota);
			}
    	} finally {
			// Helper resources are released even when invoicing a grouping throws.
			FaturamentoProRataHelpper.releaseResources(proRataHelpper);
    	}
    	
    	// This runs once all notes exist. CODCRITERIO, QTDPREV and QTDGERARPREV are read from
    	// primeiroContratoVO, which is the lowest-numbered contract of the last grouping when the
    	// group contract is the base.
    	for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
	 
			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			// The map holds only this contract, so qtdGerarProv equals qtdGerarPrev, or zero when
			// that is null.
			Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<>();
	        
			BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
			if (!paramContProv) {
				// Without continuous provisions, existing provisions are deleted and qtdProvisoes
				// new ones are created from the due date.
				excluirProvisoes(numContrato, dtVctoContrato.getWrapperReference(), qtdProvisoes);
			}
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);
	        
	        BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
	        
			String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
			
			BigDecimal valorFat = contratoVO.asBigDecimalOrZero("VLRTOTAL").add(getPendenciasNota(numContrato));
			
			if (!paramContProv) {
	        	incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
	        			valorFat, dtVctoContrato.getWrapperReference(), 
	        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
			} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {				
				if ("S".equals(primeiraPrev)) {
					incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
		        			valorFat, dtVctoContrato.getWrapperReference(), 
		        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDPREV"));
				} else { 
		        	incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
		        			valorFat, dtVctoContrato.getWrapperReference(), 
		        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDGERARPREV"));
				}
			}
	    	
	        // The previous provision is settled for every contract, whichever branch ran.
	        baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
	        
	        registrarProxFat(contratoVO.asBigDecimal("NUMCONTRATO"));
		}
	}

}
