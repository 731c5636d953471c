package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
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

	// Painel de controle
	private boolean paramBilFaixa;
	private boolean paramContProv;
	private int paramQtdMesProvFatC;

	// Agrupa vários contratos em um único faturamento: valida se podem ser juntados, grava cabeçalho e itens
	// e trata provisões, financeiros, impostos e rastreabilidade das notas geradas.
	private void agruparContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql queTCSSD = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			if (paramBilFaixa) {
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
				// Statements are reused because the query runs once per contract.
				queTCSSD.setReuseStatements(true);
			}

			// Controla o agrupamento de contratos
			int codParc = -1, diaPag = -1, criterioRat = -1;
			FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> vlrServico = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> vlrOriginal = new FinalWrapper<BigDecimal>();

			FinalWrapper<BigDecimal> nroCont = new FinalWrapper<BigDecimal>();
			FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<Timestamp>();
			FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdGerarPrev = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdGerarPrevGrid = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdProvisao = new FinalWrapper<BigDecimal>();
			FinalWrapper<String> primeiraPrev = new FinalWrapper<String>();
			FinalWrapper<String> tipoFat = new FinalWrapper<String>();

			Collection<BigDecimal> contratosAgrupamento = new HashSet<>();
			Map<FaturamentoContratosServicosHelper.RateioAgrupamento, FaturamentoContratosServicosHelper.RateioAgrupamento> rateiosAgrupamento = new HashMap<>();

			BigDecimal vlrLiberado = BigDecimal.ZERO;

			// Controla validações
			String diaUtil = null;
			String tipo = null;

			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			vlrServico.setWrapperReference(BigDecimal.ZERO);
			vlrOriginal.setWrapperReference(BigDecimal.ZERO);

			// Controla o marcação "GERAR FINANCEIRO DA NOTA COMO" para validar se todos tem o mesmo parametro
			String gerarFinanceiroNota = null;

			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				// Reset for each contract so a released value read for the previous contract is
				// not subtracted again.
				vlrLiberado = BigDecimal.ZERO;

				// Verifica se a marcação dos contratos são compatíveis
				if (gerarFinanceiroNota == null) {
					gerarFinanceiroNota = contratoVO.asString("GERARFINNOTA");
				} else if (!gerarFinanceiroNota.equals(contratoVO.asString("GERARFINNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00310", new Exception("Não é possível agrupar Contratos com a marcação \"Gerar Financeiro da nota como\" diferentes."));
				}

				// Verifica se o item do contrato está liberado ou não
				if (paramBilFaixa) {
					ResultSet rset = null;
					boolean naoLiberado = false;
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						rset = queTCSSD.executeQuery();
						// Only the first row is read. With no row the contract is grouped with
						// nothing released.
						if (rset.next()) {
							if (("S".equals(rset.getString("REPROVADO")) || "N".equals(rset.getString("LIBERADO")))) {
								naoLiberado = true;
							} else if ("S".equals(rset.getString("LIBERADO"))) {
								vlrLiberado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
							}
						}
					} finally {
						// Parameters are cleared even on failure, so the next contract starts with
						// none left over.
						queTCSSD.cleanParameters();
						JdbcUtils.closeResultSet(rset);
					}

					// Contrato reprovado ou não liberado fica fora do agrupamento
					if (naoLiberado) {
						continue;
					}
				}

				// Verifica se os contratos podem ser juntados
				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");
				}

				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");
				}

				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");
				}

				// Inicializa os dados a partir do primeiro contrato
				if (nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}

					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
					qtdGerarPrev.setWrapperReference(calculaQtdGerarPrev(numContrato, jdbcWrapper));
					qtdProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
					qtdGerarPrevGrid.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
					primeiraPrev.setWrapperReference(calculaPrimeiraPrev(contratoVO.asBigDecimal("NUMCONTRATO"), jdbcWrapper));
					tipoFat.setWrapperReference(contratoVO.asString("TIPO"));
				}

				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL");
				}

				if (tipo == null) {
					tipo = contratoVO.asString("TIPO");
				}

				validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) { // Verifica se chegou hora de reajustar
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00311", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
				}

				if (codParc != contratoVO.asInt("CODPARC")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00312", new Exception("Programa não está preparado para juntar parceiros diferentes."));
				}

				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00313", new Exception("Programa não está preparado para juntar dias de pagamento diferentes."));
				}

				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00314", new Exception("Programa não está preparado para juntar dias uteis diferentes."));
				}

				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00315", new Exception("Programa não está preparado para juntar critério de rateio diferentes."));
				}

				// A single contract with commission installments aborts the whole group.
				if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00316", new Exception("Programa não está preparado para gerar comissões."));
				}

				if (!tipo.equals(contratoVO.asString("TIPO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E01518", new Exception("Programa não está preparado para juntar contratos de tipos diferentes."));
				}

				// A contract repeated in the input is kept once here, yet its values are still
				// summed each time.
				if (!contratosAgrupamento.contains(numContrato)) {
					contratosAgrupamento.add(contratoVO.asBigDecimal("NUMCONTRATO"));
				}

				// Procura o contrato com menor código
				nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));

				// The due date always follows the lowest contract number seen so far, so it is
				// recalculated whenever a lower one appears.
				if (nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
				}

				vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
				// Services are summed net of the released amount. For example, VLRSERVICOS 500
				// with VLRLIBERADO 120 adds 380.
				vlrServico.setWrapperReference(vlrServico.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRSERVICOS").subtract(vlrLiberado)));
				vlrOriginal.setWrapperReference(vlrOriginal.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRORIGINAL")));

				// The key is the instance itself, so equal nature, cost center and project share
				// one entry. Contracts with VALOR 100 and 50 on the same key leave one entry with
				// VALOR 150.
				FaturamentoContratosServicosHelper.RateioAgrupamento tabRatNat = new FaturamentoContratosServicosHelper.RateioAgrupamento(contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"));
				if (!rateiosAgrupamento.containsKey(tabRatNat)) {
					tabRatNat.VALOR = contratoVO.asBigDecimalOrZero("VALOR");
					rateiosAgrupamento.put(tabRatNat, tabRatNat);
				} else {
					FaturamentoContratosServicosHelper.RateioAgrupamento currentTabRatNat = rateiosAgrupamento.get(tabRatNat);
					currentTabRatNat.VALOR = currentTabRatNat.VALOR.add(contratoVO.asBigDecimalOrZero("VALOR"));
				}
			}

			// When every contract was skipped, nothing is written.
			if (!contratosAgrupamento.isEmpty()) {
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();

				// Faz a gravação em cabeçalho e itens dos contratos da faixa
				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				ResourceLock.LockHandle lockContratoHandle = null;
				boolean removerTabelaTemporaria = false;
				try {
					// Taken from the first element of the input even if that contract was skipped
					// as not released, so it can differ from nroCont, which is the lowest included
					// contract. The lock key is built from it, so runs whose input starts with the
					// same contract wait for each other.
					BigDecimal numContratoFaturamento = contratos.iterator().next().asBigDecimal("NUMCONTRATO");
					lockContratoHandle = ResourceLock.getLock("faturamento.contratos.agrupados.numcontrato." + numContratoFaturamento);
					BigDecimal codServ = naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);
					// The header total is contract value plus net services.
					nuNota.setWrapperReference(gravaCab(nroCont.getWrapperReference(), numContratoFaturamento, vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()), jdbcWrapper));
					// The temporary table is created only for dialect 1, and the flag ensures only
					// a created table is dropped.
					if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
						criarTabelaTemporariaAgrupamentoContratos(jdbcWrapper);
						removerTabelaTemporaria = true;
					}
					NativeSql queSomaFatCon = getQueSomaFatCon(contratosAgrupamento, jdbcWrapper);
					NativeSql queObsMetodo = getQueObsMetodo(contratosAgrupamento, jdbcWrapper);

					notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), nroCont.getWrapperReference(), numContratoFaturamento, queSomaFatCon, queObsMetodo, vlrContrato.getWrapperReference(), vlrOriginal.getWrapperReference(), codServ, jdbcWrapper));

					if (cfg.gerarUnicaFatura) {
						BigDecimal valorNaoConf = BigDecimal.ZERO;
						if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0d) {
							valorNaoConf = BigDecimalUtil.getRounded(vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()).add(valorNaoConf), 2);
							// Faz o ajustes na nota caso necessário
							for (BigDecimal nunota : notasDesteContrato) {
								recalculaTotalNota(nunota, valorNaoConf, nroCont.getWrapperReference(), jdbcWrapper);
							}
						}
					}
					// CALCULA IMPOSTOS DA NOTA
					for (BigDecimal nunota : notasDesteContrato) {
						calcularImpostos(nunota);
					}

					// Provisões
					BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, qtdProvisao.getWrapperReference());

					// Without provision control, existing provisions are removed before the
					// financeiros are written and are created again per note further down.
					if (!paramContProv) {
						excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), qtdProvisoes);
					}

					for (BigDecimal nunota : notasDesteContrato) {

						BigDecimal nuFin = gravaFin(nroCont.getWrapperReference(), numContratoFaturamento, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(gerarFinanceiroNota, nunota), dtVctoContrato.getWrapperReference());

						if (nuFin != null) {
							financeirosGerados.add(nuFin);
						}

						// Rateia financeiros
						if (codCriterio.getWrapperReference() == null) {
							gravaRateioAgrupar(nunota, rateiosAgrupamento, jdbcWrapper);
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, codCriterio.getWrapperReference());
						}

						// Provisões em contas a receber
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

						if (!paramContProv) {
							incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdProvisoes);
						} else if ((qtdGerarPrev.getWrapperReference().intValue() == 1 && qtdGerarPrevGrid.getWrapperReference().intValue() > 0) || "S".equals(primeiraPrev.getWrapperReference())) {
							if ("S".equals(primeiraPrev.getWrapperReference())) {
								incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrev.getWrapperReference());
							} else {
								incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrevGrid.getWrapperReference());
							}
						}
					}

					// Every grouped contract gets its previous provision settled and its next
					// billing recorded, not only the lowest one.
					for (BigDecimal numContrato : contratosAgrupamento) {
						baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
						registrarProxFat(numContrato);
					}

					for (BigDecimal nunota : notasDesteContrato) {
						impostosHelper.setMeldaria(true);
						impostosHelper.atualizaCFO(nunota);

						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });

						if (usaServicoUnico(cabVO)) {
							gravaIteServicoUnico(cabVO, jdbcWrapper);
						}
					}

					registrarRastreabilidadeAgrupamento(notasDesteContrato, jdbcWrapper);
				} finally {
					if (removerTabelaTemporaria) {
						removerTabelaTemporariaAgrupamentoContratos(jdbcWrapper);
					}

					if (lockContratoHandle != null) {
						lockContratoHandle.release();
					}
				}

				// Notes are recorded and confirmed only after every step succeeded and the lock
				// was released.
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						confirmaNotaSemTX(nunota, true);
					}
				}
			}

		} finally {
			// Runs even when a validation throws, so the statement and session are always closed.
			NativeSql.releaseResources(queTCSSD);
			JapeSession.close(hnd);
		}
	}
}
