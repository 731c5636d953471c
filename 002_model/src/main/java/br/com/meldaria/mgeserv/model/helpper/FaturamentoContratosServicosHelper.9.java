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
import com.meldaria.util.JdbcUtils;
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

public class FaturamentoContratosServicosHelper {

	private Collection<BigDecimal> faturasGeradas;
	private Collection<String> mensagens;
	private List<BigDecimal> financeirosGerados;
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper impostosHelper;

	private boolean fatParcial;
	private boolean paramBilFaixa;
	private boolean paramContProv;
	private boolean paramIgiMarqFinTop;
	private boolean paramPrimFatParcial;
	private int diasFatParcial;

	private int paramQtdMesProvFatC;

	private int quantidadeNFSeCriadas;
	private int quantidadeNotasContrato;
	private int quantidadeEmailsEnviados;
	private boolean paramFaturamentoProRata;
	private boolean financeirosRenegociados;

	private void faturarConvencional(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Filled in the first pass so each contract's provision quantity is computed before any
		// note of this call is written. It is read back after the notes are created.
		Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<BigDecimal, BigDecimal>();
		// The first pass only validates. One contract failing the provision or readjustment check
		// aborts the whole call before any contract is billed.
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);
			 
				
			validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
			// With provision control on, a calculated quantity of 1 requires QTDGERARPREV on the
			// contract.
			if (paramContProv
					&& (qtdGerarPrev.intValue() == 1) && (contratoVO.getProperty("QTDGERARPREV") == null)) {
				throw (Exception)
						br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00317", new Exception("Para o contrato " + numContrato + " deverá ser informada a quantidade de provisões a serem geradas."));
			}
			 
			// valida se o contrato precisa ser reajutado.
			if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
				throw (Exception)
						br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00318", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
			}
			 
		}

		NativeSql queTCSSD = null;
		if (paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
		}

		FaturamentoProRataHelpper proRataHelpper = paramFaturamentoProRata ? new FaturamentoProRataHelpper(jdbcWrapper) : null;

		for (DynamicVO contratoVO : contratos) {

			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal vlrDesc = BigDecimal.ZERO;
			
			ResourceLock.LockHandle lockContratoHandle = null;
			
			// Contrato livre: o período vem das datas do próprio contrato
			if ("L".equals(contratoVO.asString("TIPO"))) {
				// These writes go to the shared configuration, which the band query reads as DTREF
				// through cfg.dtIni.
				cfg.dtRef = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtFim = contratoVO.asTimestamp("DTTERMINO");
			}
			try {
				// The lock is per contract number, so concurrent runs over the same contract are
				// serialized. The finally block releases it on every path, including the continue
				// statements.
				lockContratoHandle = ResourceLock.getLock("faturamento.contratos.numcontrato." + numContrato);
				// A contract already billed for this partner, operation type and company is
				// skipped.
				if (contratoFaturado(numContrato, contratoVO.asBigDecimal("CODPARC"), BigDecimalUtil.getValueOrZero(cfg.codTipOper), contratoVO.asBigDecimal("CODEMP"))) {
					continue;
				}

				if (paramBilFaixa) {
					ResultSet rset = null;
					boolean isEmpty = true;
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						rset = queTCSSD.executeQuery();
						// No band row, or REPROVADO = S, gives a zero discount. LIBERADO = S takes
						// VLRLIBERADO, with null as zero. Any other row skips the contract in this
						// run.
						isEmpty = !rset.next();
						if (isEmpty || ("S".equals(rset.getString("REPROVADO")))) {
							vlrDesc = BigDecimal.ZERO;
						} else if (!isEmpty && ("S".equals(rset.getString("LIBERADO")))) {
							vlrDesc = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
						} else {
							continue;
						}
					} finally {
						// The query is released here for each contract and reused with new
						// parameters on the next one.
						NativeSql.releaseResources(queTCSSD);
						JdbcUtils.closeResultSet(rset);
					}
				}

				
				BigDecimal codServ = naturezaServicoISS(numContrato, jdbcWrapper);
				NativeSql queFatContratos = contratoVO.asBoolean("FATURPRORATA") ? getQueFatContratosProRata(contratoVO, jdbcWrapper) : getQueFatContratos(contratoVO, jdbcWrapper);

				// Verifica parâmetro primFatParc
				if (paramPrimFatParcial && !cfg.proRata) {
					// For example, a contract dated the 10th and billed on the 25th gives 15 days,
					// so it is billed as partial. Below 1 day aborts and below 30 days is partial.
					diasFatParcial = TimeUtils.getDifference(cfg.dtFat, contratoVO.asTimestamp("DTCONTRATO"), false);
					if (diasFatParcial < 1) {
						throw (Exception) 
								br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00319", new Exception("Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!"));
					}
					fatParcial = diasFatParcial < 30;
				} else {
					fatParcial = false;
				}

				// Grava nota(s)
				BigDecimal vlrTotal = contratoVO.asBigDecimalOrZero("VLRTOTAL");
				BigDecimal codCidContrato = getLocalTributacaoCNAE(contratoVO);
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				List<BigDecimal> notasDesteContrato = new ArrayList<BigDecimal>();
				BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
				// One header is written, but gravaIte may return several notes. Every later step
				// runs once per note in notasDesteContrato.
				nuNota.setWrapperReference(gravaCab(numContrato, numContrato, vlrTotal, codCidContrato, jdbcWrapper));
				notasDesteContrato.addAll(gravaIte((BigDecimal) nuNota.getWrapperReference(), numContrato,
						numContrato, queFatContratos, contratoVO.asBigDecimalOrZero("VALOR"),
						contratoVO.asBigDecimalOrZero("VLRORIGINAL"), codServ, jdbcWrapper));
				if (paramFaturamentoProRata && contratoVO.asBoolean("FATURPRORATA")) {
					// Incorpora as pendências pro rata nas notas do contrato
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

				// atualiza cidade calculo iss, se precisar
				for (BigDecimal nunota : notasDesteContrato) {
					// Taxes are computed before the financials and provisions below, which read
					// VLRNOTA from the header.
					atualizaCidadeISS(nunota);
					// Calcula os impostos da nota
					calcularImpostos(nunota);					
				}

				// calcula vencimento
				Timestamp dtVenctoFaturamento = null;
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVenctoFaturamento = calculaVencimentoLivre(contratoVO);
				} else {
					dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}				

				// Without provision control, provisions from this due date are deleted before new
				// ones are included further down.
				if (!paramContProv) {
					excluirProvisoes(numContrato, dtVenctoFaturamento, qtdProvisoes);
				}						

				for (BigDecimal nunota : notasDesteContrato) {
					// grava dados do financeiro
					boolean gerarFin = true;
				
					// Contrato pro rata com nota zerada não gera financeiro
					if (contratoVO.asBoolean("FATURPRORATA")) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						// A pro rata note with a zero value gets no financial. nuFin then stays
						// null, so no rateio by financial is made for it.
						if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() == 0) {
							gerarFin = false;
						}
					}
					
					BigDecimal nuFin = null;
					if (gerarFin) {
						if (paramIgiMarqFinTop) {
							nuFin = gravaFin(numContrato, numContrato, nunota, 
									cfg.codTipTit, BigDecimal.ZERO, null,
									getProvisaoFinanceiroNota(contratoVO.asString("GERARFINNOTA"), nunota), 
									dtVenctoFaturamento);
						}						
					}
					if (nuFin != null) {
						financeirosGerados.add(nuFin);
					}

					// Fazer rateio - Manual ou automático
					if (contratoVO.getProperty("CODCRITERIO") == null) {
						// grava o rateio
						gravaRateio(nunota, contratoVO.asBigDecimal("CODNAT"), contratoVO.asBigDecimal("CODCENCUS"),
								contratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);
					} else {
						// With a criterion set, the rateio goes by note when configured, otherwise
						// by financial if one was generated, and otherwise none is made.
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nunota, contratoVO.asBigDecimal("CODCRITERIO"));
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
						}
					}
				}

				// Inclui as provisões conforme o controle de provisão
				BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
				// When primeiraPrev is S it takes precedence and QTDPREV is used. Otherwise
				// QTDGERARPREV is used, and only when the calculated quantity is 1.
				String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
				int cont = 0;
				for (BigDecimal nunota : notasDesteContrato) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
					if (!paramContProv) {
						incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), 
							dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
					} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {
						if ("S".equals(primeiraPrev)) {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"),
									dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDPREV"));
						} else {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"),
									dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
						}
					}

					// Baixa as provisões anteriores, se houverem
					if (cont == 0) {
						// Writing off the earlier provisions and recording the next billing date
						// happen once per contract, on its first note.
						baixarProvisaoAnterior(numContrato, dtVenctoFaturamento);
					}
					
					// Insere comissões
					if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
						insereComissaoTGFCCM(nunota, contratoVO, jdbcWrapper);
					} else {
						insereComissaoMultipla(cabVO, contratoVO);
					}

					// Registra a data da próxima efetivação de faturamento
					if (cont == 0) {
						registrarProxFat(numContrato);
					}
					
					// Se for nota do tipo "Serviço Único" deve gravar quais os serviços incluídos
					if (usaServicoUnico(cabVO)) {
						gravaIteServicoUnico(cabVO, jdbcWrapper);
					}
					
					// Atualiza CFOP
					impostosHelper.setMeldaria(true);
					impostosHelper.atualizaCFO(nunota);
					
					cont++;
				}
				
				// Confirma as notas
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						// Notes are confirmed last, after financials, rateio, provisions and
						// commissions exist.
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

	/**
	 * Returns the parameter value when the contract quantity is null or zero.
	 */
	private BigDecimal getQtdProvisao(int paramQtdMesProvFatC, BigDecimal qtdProvisao) {
		// BigDecimal.equals compares scale, so 0.00 is not taken as zero here. ZERO.equals(null)
		// is false, so null reaches the second test.
		if (BigDecimal.ZERO.equals(qtdProvisao) || qtdProvisao == null) {
			return new BigDecimal(paramQtdMesProvFatC);
		}
		return qtdProvisao;
	}
	
	/**
	 * Renegociação automática de títulos após faturamento.
	 */
	private void renegAutoFatConvencional(List<BigDecimal> listaNufin, Collection<DynamicVO> contratos) throws Exception {
		// Renegotiation runs only when the NFS-e counter matches the note counter. Otherwise only
		// messages are added.
		if (listaNufin.size() > 0) {

			// Garante que todas as NFS-e foram criadas para fazer a renegociação.
			if (quantidadeNFSeCriadas == quantidadeNotasContrato) {

				// Agrupa nufin por Contrato para renegociação isolada.
				for (DynamicVO contratoVO : contratos) {

					// Cria uma lista de NUFIN do mesmo contrato.
					List<BigDecimal> listaNufinsContrato = new ArrayList<BigDecimal>();

					// Notas dos financeiros do contrato.
					List<BigDecimal> listaNotasContrato = new ArrayList<BigDecimal>();

					// Matching compares int values, and a financial with no NUMCONTRATO counts as
					// 0. Each financial is loaded again for every contract.
					int numContrato = contratoVO.asInt("NUMCONTRATO");

					for (BigDecimal nuFin : listaNufin) {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
								nuFin);
						if (finVO.asBigDecimalOrZero("NUMCONTRATO").intValue() == numContrato) {
							listaNufinsContrato.add(nuFin);
							listaNotasContrato.add(finVO.asBigDecimal("NUNOTA"));
						}
					}

					// This is called even for an empty list, and renegAutoAgrupado does nothing
					// then.
					renegAutoAgrupado(listaNotasContrato, listaNufinsContrato,
							"V".equals(contratoVO.asString("TIPPAG")));

				}

			} else {
				mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}

		}
	}

	private void renegAutoAgrupado(Collection<BigDecimal> notas, List<BigDecimal> listaNufin, boolean tipoPagVencido)
			throws Exception {
		Collection<BigDecimal> finsGerarBoleto;

		if (listaNufin.size() > 0) {

			// Garante que todas as NFS-e foram criadas para fazer a renegociação.
			if (quantidadeNFSeCriadas == quantidadeNotasContrato) {

				finsGerarBoleto = new ArrayList<BigDecimal>();

				// Two or more titles are renegotiated into one, and boletos come from the
				// financials of that renegotiation. A single title is not renegotiated; it gets a
				// boleto only if it has an internal bank account whose account issues boletos.
				if (listaNufin.size() > 1) {
					Collection<PersistentLocalEntity> lstTitulosFaturaOrigem = new ArrayList<PersistentLocalEntity>();

					for (BigDecimal nuFin : listaNufin) {
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
								nuFin);

						lstTitulosFaturaOrigem.add(financeiroEntity);
					}

					DadosRenegociacao dadosRenegociacao = montaDadosRenegociacao(lstTitulosFaturaOrigem, tipoPagVencido);

					RenegociacaoHelper helper = new RenegociacaoHelper();
					helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
					helper.setDadosRenegociacao(dadosRenegociacao);

					helper.renegociar(lstTitulosFaturaOrigem);

					finsGerarBoleto = RenegociacaoHelper.getFinanceirosParaGerarBoleto(dadosRenegociacao.getNureneg());

					// The header message is added once per instance, before the first
					// renegotiation number.
					if (!financeirosRenegociados) {
						mensagens.add("Renegociações geradas: ");
					}

					mensagens.add(String.valueOf(dadosRenegociacao.getNureneg()));

					financeirosRenegociados = true;

				} else {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							listaNufin.iterator().next());

					if (finVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0
							&& "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"))) {
						finsGerarBoleto = listaNufin;
					}

				}

				if (!finsGerarBoleto.isEmpty()) {
					// This local boleto configuration shadows the billing configuration field.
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

					// Boleto or email failures are only recorded in mensagens, and the
					// renegotiation already made stays in place.
					try {
						boletoHelper.gerarBoleto(cfg);

						quantidadeEmailsEnviados += boletoHelper.getQtdEmailEnviados();
					} catch (Exception e) {
						mensagens.add("ERRO NA GERAÇÃO DO BOLETO: " + e.getMessage());
					}
				}
			} else {
				mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}
}
