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
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds service invoices from contracts. Calls keep their results in the instance fields, so one
 * instance must not run two billing calls at the same time.
 */
public class FaturamentoContratosServicosHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ConfiguracaoFaturamento cfg;
	private ImpostosHelpper impostosHelper;
	private Collection<String> mensagens;
	private Set<BigDecimal> provisoesBaixadasNaTransacao;

	private Collection<BigDecimal> faturasGeradas;


	public void faturarParcelasAdicionais(Collection<DadosParcelaAdicional> contratos) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			validarConfiguracoes();

			if (cfg.codEmp != null) {
				validarNumeracaoFatContratos(cfg.codEmp, jdbcWrapper);
			}


			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();


			// Every parcel is loaded and checked before any note is written. If one contract still
			// needs its readjustment, the whole batch stops and nothing is generated.
			Map<DadosParcelaAdicional, DynamicVO> parcelasAdicionais = new HashMap<DadosParcelaAdicional, DynamicVO>();
			for (DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;

				DynamicVO parcelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaAdicional", new Object[] { dadosParcelaAdicional.numContrato, dadosParcelaAdicional.sequencia });
				parcelasAdicionais.put(dadosParcelaAdicional, parcelaVO);

				// Verifica se o contrato precisa ser reajustado antes do faturamento
				if (faltaReajustar(parcelaVO.asTimestamp("DTREAJUSTE"), cfg.dtFim, parcelaVO.asInt("Contrato.FREQREAJ"))) {
					throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
				}
			}

			NativeSql queFatContratos = new NativeSql(jdbcWrapper);
			queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatParcAdicionais.sql");

			// Gera as notas
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {

				final BigDecimal numContrato = dadosParcelaAdicional.numContrato;
				final DynamicVO parcelaVO = parcelasAdicionais.get(dadosParcelaAdicional);

				// The same query object is shared by all contracts, so its parameters are reset
				// here before each item is written.
				queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);
				queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);

				// The FinalWrapper carries the note number out of the anonymous transaction block.
				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				// Each note is built in its own transaction block. That block opens and closes its
				// own JDBC session.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbcWrapper = null;

						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							// Cria o cabecalho
							nuNota.setWrapperReference(gravaCabParcelaAdicional(parcelaVO, dadosParcelaAdicional.valor, jdbcWrapper));

							// Cria o item
							gravaIteParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, queFatContratos, dadosParcelaAdicional.valor, jdbcWrapper);

							// Cria o Financeiro
							gravaFinParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, cfg.codTipTit, BigDecimal.ZERO, dadosParcelaAdicional.valor, "N");

							// Insere o registro na TCSLIP
							insereTCSLIP(nuNota.getWrapperReference(), parcelaVO);

							registrarProxFatParcelaAdicional(parcelaVO);

							// The header is reloaded after the items and the financial entry are
							// written, so the single-service check sees the stored values.
							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });

							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						}
						finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});

				// Confirmation runs only when a header was created, and it runs after the
				// transaction block has finished.
				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());
					confirmaNota(nuNota.getWrapperReference());
				}

			}

			// NFS-e processing runs once at the end, for all notes generated in this call.
			processaNFSE(faturasGeradas);

		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	public void faturarServicos(Collection<DynamicVO> servicos) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			// This is cleared so that write-offs recorded in an earlier call do not carry into
			// this one.
			provisoesBaixadasNaTransacao.clear();

			// These are reset on every call, so notes from a previous run are not processed again.
			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();

			validarConfiguracoes();

			// junta as O.S.s por contrato, pois uma nota congrega varias ordens de
			// servicos
			Collection<BigDecimal> contratosNaoConfClientes = new HashSet<BigDecimal>();
			for (DynamicVO servicoVO : servicos) {
				BigDecimal numContrato = servicoVO.asBigDecimal("OrdemServico.NUMCONTRATO");
				if (numContrato != null) {
					if (!contratosNaoConfClientes.contains(numContrato))
						contratosNaoConfClientes.add(numContrato);
				}
			}

			for (final BigDecimal numContrato : contratosNaoConfClientes) {

				final DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

				Timestamp dtVencto = null;
				// Contracts of type "L" use the free due-date calculation. All other types derive
				// the due date from the payment day, the term and the business-day rule.
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVencto = calculaVencimentoLivre(contratoVO);
				}
				else {
					dtVencto = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}
				// This final copy is needed because the anonymous block can only read final
				// locals.
				final Timestamp dtVenctoFaturamento = dtVencto;

				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {

						JdbcWrapper jdbcWrapper = null;

						try {

							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							naturezaServicoISS(numContrato, jdbcWrapper);

							nuNota.setWrapperReference(gravaCab(numContrato, numContrato, BigDecimal.ZERO, jdbcWrapper));

							// influencia no total da nota
							BigDecimal valorNaoConformidade = BigDecimalUtil.getRounded(incluiItensNaoConformidade(nuNota.getWrapperReference(), numContrato), 2);

							// recalcula o total da nota
							recalculaTotalNota(nuNota.getWrapperReference(), valorNaoConformidade, numContrato, jdbcWrapper);

							// calcula os impostos/retencoes
							calcularImpostos(nuNota.getWrapperReference());

							// Gera o financeiro da nota
							BigDecimal nuFin = gravaFin(numContrato, numContrato, nuNota.getWrapperReference(), cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVenctoFaturamento);

							// When the contract has no criterion, a single apportionment uses its
							// nature, cost center and project, with zero for any that are missing.
							// Otherwise the financial entry is split by that criterion.
							if (contratoVO.getProperty("CODCRITERIO") == null) {
								gravaRateio(nuNota.getWrapperReference(), contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"), false, jdbcWrapper);
							}
							else {
								// Rateia o financeiro pelo criterio do contrato
								CentralCabecalhoNota ccn = new CentralCabecalhoNota();
								ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
							}

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						}
						finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}

					}
				});

				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());

					confirmaNota(nuNota.getWrapperReference());
				}
			}

			processaNFSE(faturasGeradas);

		}
		finally {
			JapeSession.close(hnd);
		}

	}

}
