package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FaturamentoContratosServicosHelper {

	private Collection<BigDecimal> faturasGeradas;
	private List<BigDecimal> financeirosGerados;

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper impostosHelper;
	private boolean paramBilFaixa;
	private boolean paramContProv;
	private int paramQtdMesProvFatC;

	// Groups several contracts into a single billing run: validates them,
	// writes the invoice header and items, handles provisions and financial
	// entries, and confirms the generated invoices.
	private void agruparContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			NativeSql queTCSSD = null;

			if (paramBilFaixa) {
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			}

			int codParc = -1;
			int diaPag = -1;
			int criterioRat = -1;

			FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper<>();
			FinalWrapper<BigDecimal> vlrServico = new FinalWrapper<>();
			FinalWrapper<BigDecimal> vlrOriginal = new FinalWrapper<>();
			FinalWrapper<BigDecimal> nroCont = new FinalWrapper<>();
			FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<>();
			FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdGerarPrev = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdGerarPrevGrid = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdProvisao = new FinalWrapper<>();
			FinalWrapper<String> primeiraPrev = new FinalWrapper<>();
			FinalWrapper<String> tipoFat = new FinalWrapper<>();

			Collection<BigDecimal> contratosAgrupamento = new HashSet<>();
			Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento = new HashMap<>();

			BigDecimal vlrLiberado;

			String diaUtil = null;

			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			vlrServico.setWrapperReference(BigDecimal.ZERO);
			vlrOriginal.setWrapperReference(BigDecimal.ZERO);

			String gerarFinanceiroNota = null;

			// The first contract that is not skipped fixes the partner, payment day, business-day
			// flag and allocation criterion. Every later contract must match these or the whole
			// grouping fails with an exception.
			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				vlrLiberado = BigDecimal.ZERO;

				// All grouped contracts must share the same "generate financial from invoice"
				// setting, because a single value drives the financial entry of every invoice.
				if (gerarFinanceiroNota == null) {
					gerarFinanceiroNota = contratoVO.asString("GERARFINNOTA");
				} else if (!gerarFinanceiroNota.equals(contratoVO.asString("GERARFINNOTA"))) {
					throw new Exception(
							"Não é possível agrupar Contratos com a marcação \"Gerar Financeiro da nota como\" diferentes.");
				}

				if (paramBilFaixa) {
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);

						ResultSet rset = queTCSSD.executeQuery();

						// sem registro de liberação o contrato segue normalmente
						if (rset.next()) {
							if ("S".equals(rset.getString("REPROVADO")) || "N".equals(rset.getString("LIBERADO"))) {
								continue;
							}

							if ("S".equals(rset.getString("LIBERADO"))) {
								vlrLiberado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
							}
						}
					} finally {
						queTCSSD.cleanParameters();
						NativeSql.releaseResources(queTCSSD);
					}
				}

				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");// armazena o códido do parceiro da primeira iteração
				}

				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");// armazena o dia do pagamento da primeira iteração
				}

				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");// armazena o critério de rateio da primeira iteração
				}

				// These values come from the first contract processed. Only the reference number
				// and its due date are revised later. Criterion, provision quantities,
				// first-provision flag and billing type stay as this contract set them.
				if (nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));// primeiro contrato a ser faturado
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO")); // pega a primeira vez
					qtdGerarPrev.setWrapperReference(calculaQtdGerarPrev(numContrato, jdbcWrapper));// calculando a quantidade ainda não provisionada
					qtdProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));// valor de coluna do TCSCON
					qtdGerarPrevGrid.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDGERARPREV"));// quantidade a ser gerada conforme o TCSCON
					primeiraPrev.setWrapperReference(calculaPrimeiraPrev(contratoVO.asBigDecimal("NUMCONTRATO"), jdbcWrapper));
					tipoFat.setWrapperReference(contratoVO.asString("TIPO"));// tipo do primeiro contrato, usado para todos os contratos agrupados
				}

				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL"); // armazena o dia útil da primeira iteração
				}

				validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));

				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
					throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
				}

				if (codParc != contratoVO.asInt("CODPARC")) {
					throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
				}

				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw new Exception("Programa não está preparado para juntar dias de pagamento diferentes.");
				}

				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw new Exception("Programa não está preparado para juntar dias uteis diferentes.");
				}

				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw new Exception("Programa não está preparado para juntar critério de rateio diferentes.");
				}

				if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
					throw new Exception("Programa não está preparado para gerar comissões.");
				}


				if (!contratosAgrupamento.contains(numContrato)) {
					contratosAgrupamento.add(contratoVO.asBigDecimal("NUMCONTRATO"));
				}

				// The lowest contract number becomes the reference for the header, items and
				// provisions. For example, contracts 40, 12 and 25 give 12.
				nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));// sempre o menor número de contrato (Referência)

				// This also matches the first contract on its own pass, so its due date is
				// computed twice. Whenever a lower number takes over, the due date is replaced by
				// that contract's date.
				if (nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {// Pega a data de vencimento do contrato de referência
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
				}

				vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
				// The amount already released is deducted from services. For example, VLRSERVICOS
				// 500 with VLRLIBERADO 120 adds 380.
				vlrServico.setWrapperReference(vlrServico.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRSERVICOS").subtract(vlrLiberado)));
				vlrOriginal.setWrapperReference(vlrOriginal.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRORIGINAL")));

				// Contracts with the same nature, cost center and project share one entry, and
				// only their VALOR is summed. Service values are not allocated here.
				RateioAgrupamento tabRatNat = new RateioAgrupamento(contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"));

				if (!rateiosAgrupamento.containsKey(tabRatNat)) {
					tabRatNat.VALOR = contratoVO.asBigDecimalOrZero("VALOR");
					rateiosAgrupamento.put(tabRatNat, tabRatNat);
				} else {
					RateioAgrupamento currentTabRatNat = rateiosAgrupamento.get(tabRatNat);
					currentTabRatNat.VALOR = currentTabRatNat.VALOR.add(contratoVO.asBigDecimalOrZero("VALOR"));
				}
			}

			// If every contract was skipped, no invoice, financial entry or provision is created.
			if (!contratosAgrupamento.isEmpty()) {
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>();

				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				ResourceLock.LockHandle lockContratoHandle = null;
				try {
					// The lock key uses the first contract in the collection's iteration order,
					// not the lowest reference number. The lock is held until the finally block
					// below.
					BigDecimal numContratoFaturamento = contratos.iterator().next().asBigDecimal("NUMCONTRATO");

					lockContratoHandle = ResourceLock.getLock("faturamento.contratos.agrupados.numcontrato." + numContratoFaturamento);

					BigDecimal codServ = naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);

					// The header is written with the contract total plus the service total net of
					// released amounts.
					nuNota.setWrapperReference(gravaCab(nroCont.getWrapperReference(), numContratoFaturamento, vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()), jdbcWrapper));

					NativeSql queSomaFatCon = getQueSomaFatCon(contratosAgrupamento, jdbcWrapper);

					NativeSql queObsMetodo = getQueObsMetodo(contratosAgrupamento, jdbcWrapper);

					notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), nroCont.getWrapperReference(), numContratoFaturamento, queSomaFatCon, queObsMetodo, vlrContrato.getWrapperReference(), vlrOriginal.getWrapperReference(), codServ, jdbcWrapper));

					if (cfg.gerarUnicaFatura) {
						BigDecimal valorNaoConf = BigDecimal.ZERO;

						if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0) {
							valorNaoConf = BigDecimalUtil.getRounded(vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()).add(valorNaoConf), 2);

							for (BigDecimal nunota : notasDesteContrato) {
								recalculaTotalNota(nunota, valorNaoConf, nroCont.getWrapperReference(), jdbcWrapper);
							}
						}
					}

					for (BigDecimal nunota : notasDesteContrato) {
						calcularImpostos(nunota);
					}

					// When provision control is off, provisions from the due date onward are
					// deleted before each invoice recreates them with its own value.
					BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, qtdProvisao.getWrapperReference());
					if(!paramContProv) {
						excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), qtdProvisoes);// Excluir direto os já gerados, a partir de agora
					}

					for (BigDecimal nunota : notasDesteContrato) {
						BigDecimal nuFin = gravaFin(nroCont.getWrapperReference(), numContratoFaturamento, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(gerarFinanceiroNota, nunota), dtVctoContrato.getWrapperReference());

						if (nuFin != null) {
							financeirosGerados.add(nuFin);
						}

						// Without a criterion, the invoice is allocated from the summed nature
						// groups. With a criterion, allocation runs on the financial entry only
						// when one was created.
						if (codCriterio.getWrapperReference() == null) {
							gravaRateioAgrupar(nunota, rateiosAgrupamento, jdbcWrapper);
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, codCriterio.getWrapperReference());
						}
						
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						if(!paramContProv) {
							incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdProvisoes);
						} else {
							// With provision control on, provisions are created only on the first
							// provision, or when exactly one is still pending and the grid asks
							// for more. The first case uses the pending count and the second uses
							// the grid quantity.
							if((qtdGerarPrev.getWrapperReference().intValue() == 1 && qtdGerarPrevGrid.getWrapperReference().intValue() > 0) || "S".equals(primeiraPrev.getWrapperReference())) {
								if("S".equals(primeiraPrev.getWrapperReference())){
									incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrev.getWrapperReference());	
								} else {
									incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrevGrid.getWrapperReference());	

								}
							}
						}
					}

					// Every grouped contract, not just the reference one, has its prior provision
					// settled and its next billing recorded.
					for (BigDecimal numContrato : contratosAgrupamento) {
						baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
						registrarProxFat(numContrato);
					}

					for (BigDecimal nunota : notasDesteContrato) {
						impostosHelper.setMeldaria(true);
						impostosHelper.atualizaCFO(nunota);

						// The header is read again here so the single-service check sees the state
						// after the CFO update.
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});

						if (usaServicoUnico(cabVO)) {
							gravaIteServicoUnico(cabVO, jdbcWrapper);
						}
					}
				} finally {
					if (lockContratoHandle != null) {
						lockContratoHandle.release();
					}
				}

				// Invoices are confirmed only after the lock is released. Each one is recorded as
				// generated before its confirmation.
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						confirmaNotaSemTX(nunota, true);
					}
				}
			}
		} finally {
			// The session is closed on both success and exception.
			JapeSession.close(hnd);
		}
	}
}
