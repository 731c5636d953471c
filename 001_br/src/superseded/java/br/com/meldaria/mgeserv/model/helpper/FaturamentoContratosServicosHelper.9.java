package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Faturamento de contratos de serviço: faturamento convencional e renegociação automática
// dos financeiros gerados, com geração de boleto.
public class FaturamentoContratosServicosHelper {
	
	private Collection<BigDecimal> faturasGeradas;
	private Collection<String> mensagens;
	private List<BigDecimal> financeirosGerados;

	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;

	private boolean fatParcial;
    private boolean paramBilFaixa;
	private boolean paramContProv;
    private boolean paramPrimFatParcial;
    private int diasFatParcial;
	private int paramQtdMesProvFatC;

	private int quantidadeNFSeCriadas;
	private int quantidadeNotasContrato;
	private int quantidadeEmailsEnviados;
	private boolean paramFaturamentoProRata;
	private boolean financeirosRenegociados;
	
	/**
	 * Validates every contract before any is billed, so one failing contract aborts the run before
	 * any note is written here. The provision counter is computed in this first pass and reused
	 * when provisions are created.
	 */
	private void faturarConvencional(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<>();
		
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);

			validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
			
			// With provision control on, a counter of 1 requires the contract to carry its own
			// QTDGERARPREV.
			if (paramContProv && qtdGerarPrev.intValue() == 1 && contratoVO.getProperty("QTDGERARPREV") == null) {
				throw new Exception("Para o contrato " + numContrato + " deverá ser informada a quantidade de provisões a serem geradas.");
			}
			
			if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
				throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
			}
		}
		
		NativeSql queTCSSD = null;
		if (this.paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
		}
		
		FaturamentoProRataHelpper proRataHelpper = paramFaturamentoProRata ? new FaturamentoProRataHelpper(jdbcWrapper) : null;
		
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal vlrDesc = BigDecimal.ZERO;
			ResourceLock.LockHandle lockContratoHandle = null;
			
			// Type L contracts bill from DTREFPROXFAT to DTTERMINO. These dates are written into
			// the shared cfg, so they stay in place for the contracts that follow in this loop.
			if ("L".equals(contratoVO.asString("TIPO"))) {
				cfg.dtRef = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtFim = contratoVO.asTimestamp("DTTERMINO");
			}
			
			try {
				// Lock per contract number, taken before the already-billed check so two runs
				// cannot both bill the same contract. The finally below releases it on every path,
				// including the continue statements.
				lockContratoHandle = ResourceLock.getLock("faturamento.contratos.numcontrato." + numContrato);
				
				if (contratoFaturado(numContrato, contratoVO.asBigDecimal("CODPARC"), 
										BigDecimalUtil.getValueOrZero(cfg.codTipOper), contratoVO.asBigDecimal("CODEMP"))) {
					continue; // se já está faturado pula para o próx. contrato
				}
				
				if (paramBilFaixa) {
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						// Reads cfg.dtIni, so a type L contract queries from its own
						// next-reference date.
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						
						ResultSet rset = queTCSSD.executeQuery();
						boolean isEmpty = !rset.next();
						// An empty result or a rejected row still bills with no discount. A
						// released row uses VLRLIBERADO, or zero when it is null. Any other state
						// skips the contract without billing it.
						if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
							vlrDesc = BigDecimal.ZERO;
						} else if (!isEmpty && "S".equals(rset.getString("LIBERADO"))) {
							vlrDesc = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
						} else {
							// nem reprovado nem liberado: pula para o próx. contrato
							continue;
						}
					} finally {
						// Runs on every path through this block, including the continue that skips
						// the contract.
						NativeSql.releaseResources(queTCSSD);
					}
				}
				
				BigDecimal codServ = naturezaServicoISS(numContrato, jdbcWrapper);
				
				NativeSql queFatContratos = contratoVO.asBoolean("FATURPRORATA") ? 
						getQueFatContratosProRata(contratoVO, jdbcWrapper) : getQueFatContratos(contratoVO, jdbcWrapper);
				if (paramPrimFatParcial && !cfg.proRata) {
					// Faturamento parcial quando a data do contrato é anterior à data de faturamento em menos de 30 dias
					this.diasFatParcial = TimeUtils.getDifference(cfg.dtFat, contratoVO.asTimestamp("DTCONTRATO"), false);
					if (this.diasFatParcial < 1) {
						// Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!
						throw new Exception("Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!");
					} else {
						fatParcial = diasFatParcial < 30;
					}
				} else {
					fatParcial = false;
				}
				
				BigDecimal vlrTotal = contratoVO.asBigDecimalOrZero("VLRTOTAL");
				
				// retorna o código do Local de Tributação antes da nota ser montada
				BigDecimal codCidContrato = getLocalTributacaoCNAE(contratoVO);
				 
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>();
				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
				// gravaIte can return more than one note for the contract. Every later step loops
				// over that list, not over this header.
				nuNota.setWrapperReference(gravaCab(numContrato, numContrato, vlrTotal, codCidContrato, jdbcWrapper));
				
				notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), numContrato, numContrato, queFatContratos, 
						contratoVO.asBigDecimalOrZero("VALOR"), contratoVO.asBigDecimalOrZero("VLRORIGINAL"), codServ, jdbcWrapper));
				
				if (paramFaturamentoProRata && contratoVO.asBoolean("FATURPRORATA")) {
					proRataHelpper.incorporarPendenciasNaNota(dwfEntityFacade, numContrato, notasDesteContrato);
				}
				
				if (cfg.gerarUnicaFatura) {
					BigDecimal valorNaoConf = BigDecimal.ZERO;
					
					if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0) {
						valorNaoConf = BigDecimalUtil.getRounded(vlrTotal.add(valorNaoConf), 2);
						
						for (BigDecimal nunota : notasDesteContrato) {
							recalculaTotalNota(nunota, valorNaoConf, numContrato, jdbcWrapper);
						}
					}
				}
				
				//Atualiza a cidade do ISS e calcula os impostos
				for (BigDecimal nunota : notasDesteContrato) {
					atualizaCidadeISS(nunota);
					calcularImpostos(nunota);
				}
				
				Timestamp dtVenctoFaturamento = null;
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVenctoFaturamento = calculaVencimentoLivre(contratoVO);
				} else {
					dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}
				
				// Existing provisions are removed before new ones are added further down.
				if (!paramContProv) {
					excluirProvisoes(numContrato, dtVenctoFaturamento, qtdProvisoes);
				}

				for (BigDecimal nunota : notasDesteContrato) {
					
					boolean gerarFin = true;
					if (contratoVO.asBoolean("FATURPRORATA")) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						
						// A pro-rata note whose total is zero gets no financial record.
						if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() == 0) {
							gerarFin = false;
						}
					}
					
					BigDecimal nuFin = null;
					if (gerarFin) {
						nuFin = gravaFin(numContrato, numContrato, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(contratoVO.asString("GERARFINNOTA"), nunota), dtVenctoFaturamento);
					}
					
					if (nuFin != null) {
						financeirosGerados.add(nuFin);
					}
					
					// With no criterion, the split comes from the contract's nature, cost center
					// and project. With a criterion, it is split by note or by financial record.
					// The financial-record split needs a financial record, so it is skipped when
					// none was generated.
					if (contratoVO.getProperty("CODCRITERIO") == null) {
						gravaRateio(nunota, contratoVO.asBigDecimal("CODNAT"), contratoVO.asBigDecimal("CODCENCUS"), contratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);
					} else {
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nunota, contratoVO.asBigDecimal("CODCRITERIO"));
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
						}
					}
				}

				BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
				String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
				int cont = 0;
				for (BigDecimal nunota : notasDesteContrato) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
					
					if (!paramContProv) {
						incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
					} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {
						if ("S".equals(primeiraPrev)) {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDPREV"));
						} else {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
						}
					}
					
					// cont is 0 only on the first note. This way the previous provision is written
					// off, and the next billing date registered, once per contract even when it
					// produced several notes.
					if (cont == 0) {
						baixarProvisaoAnterior(numContrato, dtVenctoFaturamento);
					}
					
					if (contratoVO.asInt("QTDPARCPGCOM") != 0) { // GERAR AS COMISSÕES QUE SERÃO PAGAS AO PARCEIRO
						insereComissaoTGFCCM(nunota, contratoVO, jdbcWrapper);
					} else {
						insereComissaoMultipla(cabVO, contratoVO);
					}
					
					if (cont == 0) {
						registrarProxFat(numContrato);
					}
					
					if (usaServicoUnico(cabVO)) {
						gravaIteServicoUnico(cabVO, jdbcWrapper);
					}
					
					impostosHelper.setMeldaria(true);
					impostosHelper.atualizaCFO(nunota);
					
					cont++;
				}
				
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						// Notes are confirmed last, after financials, splits, commissions and CFOP
						// are in place.
						confirmaNotaSemTX(nunota, true);
					}
				}
			} finally {
				if (lockContratoHandle != null) {
					lockContratoHandle.release();
				}
			}
		}
	}

	private BigDecimal getQtdProvisao(int paramQtdMesProvFatC, BigDecimal qtdProvisao) {
		// Zero or null falls back to the parameter. For example, QTDPROVISAO 0 with the parameter
		// at 12 gives 12.
		return (BigDecimal.ZERO.equals(qtdProvisao) || qtdProvisao == null) ? new BigDecimal(paramQtdMesProvFatC) : qtdProvisao;
	}
	
	private void renegAutoFatConvencional(List<BigDecimal> listaNufin, Collection<DynamicVO> contratos) throws Exception {
		if(listaNufin.size() > 0) {
			// Renegotiation runs only when every note of the contracts has an NFS-e created.
			// Otherwise nothing is renegotiated and only messages are added.
			if (this.quantidadeNFSeCriadas == this.quantidadeNotasContrato) {
				for (DynamicVO contratoVO : contratos) {
					List<BigDecimal> listaNufinsContrato = new ArrayList<>();
					List<BigDecimal> listaNotasContrato = new ArrayList<>();
					int numContrato = contratoVO.asInt("NUMCONTRATO");
					for(BigDecimal nuFin : listaNufin){
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
						// A financial record without a contract number counts as contract 0. A
						// contract with no matching financial records passes empty lists, and
						// renegAutoAgrupado then does nothing.
						if(finVO.asBigDecimalOrZero("NUMCONTRATO").intValue() == numContrato){
							listaNufinsContrato.add(nuFin);
							listaNotasContrato.add(finVO.asBigDecimal("NUNOTA"));
						}
					}
					renegAutoAgrupado(listaNotasContrato, listaNufinsContrato, "V".equals(contratoVO.asString("TIPPAG")));
				}
			} else {
				this.mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				this.mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}
	
	private void renegAutoAgrupado(Collection<BigDecimal> notas, List<BigDecimal> listaNufin, boolean tipoPagVencido) throws Exception {
		if(listaNufin.size() > 0) {
			if (this.quantidadeNFSeCriadas == this.quantidadeNotasContrato) {
				Collection<BigDecimal> finsGerarBoleto = new ArrayList<>();
				
				// Two or more financial records are merged into one renegotiation and its
				// resulting records get the boleto. A single record gets a boleto directly, but
				// only if it has an internal bank account that issues boletos.
				if(listaNufin.size() > 1) {		
					Collection<PersistentLocalEntity> lstTitulosFaturaOrigem = new ArrayList<>();
					for(BigDecimal nuFin : listaNufin){
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
						lstTitulosFaturaOrigem.add(financeiroEntity);
					}					
					
					DadosRenegociacao dadosRenegociacao = montaDadosRenegociacao(lstTitulosFaturaOrigem, tipoPagVencido);
							
					RenegociacaoHelper helper = new RenegociacaoHelper();
					helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());						
					helper.setDadosRenegociacao(dadosRenegociacao);
					helper.renegociar(lstTitulosFaturaOrigem);
					finsGerarBoleto = RenegociacaoHelper.getFinanceirosParaGerarBoleto(dadosRenegociacao.getNureneg());
					
					// The heading is added only before the first renegotiation number of the run.
					if (!this.financeirosRenegociados) {
						mensagens.add("Renegociações geradas: ");
					}
					mensagens.add(String.valueOf(dadosRenegociacao.getNureneg()));
					
					this.financeirosRenegociados = true;
				} else {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", listaNufin.iterator().next());
					if (finVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0 && "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"))) {
						finsGerarBoleto = listaNufin;
					}
				}
				
				if (!finsGerarBoleto.isEmpty()) {
					// This local cfg hides the billing configuration field inside this block.
					BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
					cfg.setUsaContaBcoFinanceiros(true);
					cfg.setFinanceirosSelecionados(finsGerarBoleto);
					cfg.setNotasGeradasFaturamento(notas);
					cfg.setGerarNumeroBoleto(true);
					cfg.setTipoSaidaBoleto(1);
					cfg.setEnviarEmail(true);
					cfg.setEnviarEmailParceiro(true);
					cfg.setTipoEnvioContatoParceiro("EMAIL_CONTATO_RECEBEMBOLETOEMAIL");
					cfg.setEnviarNotaJuntoComBoleto(true);
					
					BoletoHelper boletoHelper = new BoletoHelper();						
					try {
						// A boleto failure becomes a message and does not undo the renegotiation
						// or stop the remaining contracts.
						boletoHelper.gerarBoleto(cfg);
						this.quantidadeEmailsEnviados += boletoHelper.getQtdEmailEnviados();
					} catch (Exception e) {
						mensagens.add("ERRO NA GERAÇÃO DO BOLETO: " + e.getMessage());
					}
				}
			} else {
				this.mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				this.mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}

}
