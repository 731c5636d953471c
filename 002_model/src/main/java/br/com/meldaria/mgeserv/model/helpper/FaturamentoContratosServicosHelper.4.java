package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-call results live in fields that each billing method resets, so one instance must not run
 * two billings at once.
 */
public class FaturamentoContratosServicosHelper {
	private Collection<BigDecimal> faturasGeradas;
	private Collection<String> mensagens;
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;

	/**
	 * Monta a observação da fatura agrupada, com os contratos do agrupamento e suas referências.
	 * 
	 * @param aggFatura
	 * @return
	 * @throws Exception 
	 */
	public String montarObservacaoAgrupamentoProRata(FaturamentoProRataHelpper.AgrupamentoFatura aggFatura) throws Exception {

		StringBuffer obs = new StringBuffer();

		Collection<DynamicVO> contratosDoAgrupamento = aggFatura.getContratos();

		List<String> tipoContratoList = new ArrayList<String>();
		Iterator<DynamicVO> ite = contratosDoAgrupamento.iterator();

		while (ite.hasNext()) {
			DynamicVO contratoVO = ite.next();

			if (!tipoContratoList.contains(contratoVO.asString("TIPO"))) {
				tipoContratoList.add(contratoVO.asString("TIPO"));
			}
		}

		// A null TIPO counts as a type of its own. An empty group gives size 0, takes the first
		// branch, appends nothing and returns just "Contrato: ".
		boolean apenasUmTipoContrato = tipoContratoList.size() == 1;

		if (!apenasUmTipoContrato) {
			ite = contratosDoAgrupamento.iterator();

			while (ite.hasNext()) {
				DynamicVO contratoVO = ite.next();
				obs.append(contratoVO.asBigDecimal("NUMCONTRATO")).append(" ");
				String tipo = contratoVO.asString("TIPO");
				obs.append(getReferencia(tipo, cfg.getDtRef(), contratoVO));
				if (ite.hasNext()) {
					obs.append(", ");
				}
			}
		} else {
			DynamicVO contratoVO = null;
			ite = contratosDoAgrupamento.iterator();

			while (ite.hasNext()) {
				contratoVO = ite.next();
				obs.append(contratoVO.asBigDecimal("NUMCONTRATO"));
				if (ite.hasNext()) {
					obs.append(",");
				}
			}

			obs.append(" ");
			// Only reached when every contract shares one TIPO, so at least one contract exists
			// and contratoVO is not null. The reference is taken from the last contract only.
			obs.append(getReferencia(contratoVO.asString("TIPO"), cfg.getDtRef(), contratoVO));
		}
		// The prefix is inserted at the front after the body is built. Example: contracts 10 and
		// 11 with different types give "Contratos: 10 <ref>, 11 <ref>"; with the same type they
		// give "Contratos: 10,11 <ref>".
		if (contratosDoAgrupamento.size() > 1) {
			obs.insert(0, "Contratos: ");
		} else {
			obs.insert(0, "Contrato: ");
		}
		return obs.toString();
	}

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

			Map<DadosParcelaAdicional, DynamicVO> parcelasAdicionais = new HashMap<DadosParcelaAdicional, DynamicVO>();

			// Lista todos os contratos
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;
			
				final DynamicVO parcelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaAdicional", new Object[] { dadosParcelaAdicional.numContrato, dadosParcelaAdicional.sequencia });

				parcelasAdicionais.put(dadosParcelaAdicional, parcelaVO);

				if (faltaReajustar(parcelaVO.asTimestamp("DTREAJUSTE"), cfg.dtFim, parcelaVO.asInt("Contrato.FREQREAJ"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00292", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
				}
			}

			// One query object is reused for every parcel, so both named parameters must be set
			// again on each pass.
			final NativeSql queFatContratos = new NativeSql(jdbcWrapper);
			queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatParcAdicionais.sql");

			// Efetua o faturamento dos contratos
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;
				final DynamicVO parcelaVO = parcelasAdicionais.get(dadosParcelaAdicional);

				queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);
				queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);

				// The invoice number is held in a wrapper because the anonymous block can only
				// capture final locals.
				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();

				// Cada parcela é faturada em uma transação própria
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						
						// This wrapper shadows the outer one and is opened and closed for each
						// transaction.
						JdbcWrapper jdbcWrapper = null;

						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							nuNota.setWrapperReference(gravaCabParcelaAdicional(parcelaVO, dadosParcelaAdicional.valor, jdbcWrapper));

							gravaIteParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, queFatContratos, dadosParcelaAdicional.valor, jdbcWrapper);
							gravaFinParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, cfg.codTipTit, BigDecimal.ZERO, dadosParcelaAdicional.valor, "N");

							insereTCSLIP(nuNota.getWrapperReference(), parcelaVO);

							registrarProxFatParcelaAdicional(parcelaVO);

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						} finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});

				// Only invoices that received a number are recorded and confirmed. Confirmation
				// runs after the transaction block returns.
				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());
					confirmaNota(nuNota.getWrapperReference());
				}
			}

			// NFS-e processing runs once, after every invoice in the batch has been generated.
			processaNFSE(faturasGeradas);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	private Set<BigDecimal> provisoesBaixadasNaTransacao;

	public void faturarServicos(Collection<DynamicVO> servicos) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			// Cleared at the start of each call so provisions from an earlier run do not carry
			// over.
			provisoesBaixadasNaTransacao.clear();

			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();

			validarConfiguracoes();

			// The set dedupes contract numbers, so each contract gets one invoice however many
			// services it has. Services without a contract are skipped. Iteration order is not the
			// input order.
			Collection<BigDecimal> contratosNaoConfClientes = new HashSet<BigDecimal>();

			// Lista todos os contratos
			for (DynamicVO servicoVO : servicos) {
				final BigDecimal numContrato = servicoVO.asBigDecimal("OrdemServico.NUMCONTRATO");

				if (numContrato != null && !contratosNaoConfClientes.contains(numContrato)) {
					contratosNaoConfClientes.add(numContrato);
				}

			}

			// Efetua o faturamento dos contratos
			for (final BigDecimal numContrato : contratosNaoConfClientes) {

				final DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

				Timestamp dtVencto = null;

				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVencto = calculaVencimentoLivre(contratoVO);
				} else {
					dtVencto = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}

				// Copied to a final local so the transaction block can capture it.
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

							// The value is rounded to 2 decimals before the note total is
							// recalculated. Taxes are computed only after that.
							BigDecimal valorNaoConformidade = BigDecimalUtil.getRounded(incluiItensNaoConformidade(nuNota.getWrapperReference(), numContrato), 2);
							recalculaTotalNota(nuNota.getWrapperReference(), valorNaoConformidade, numContrato, jdbcWrapper);
							
							calcularImpostos(nuNota.getWrapperReference());
							
							BigDecimal nuFin = gravaFin(numContrato, numContrato, nuNota.getWrapperReference(), cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVenctoFaturamento);
							// Without CODCRITERIO, the apportionment uses the contract's nature,
							// cost center and project, with zero for any that is missing.
							// Otherwise the criterion is applied to the new financial record.
							if (contratoVO.getProperty("CODCRITERIO") == null) {
								gravaRateio(nuNota.getWrapperReference(), contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"), false, jdbcWrapper);
							} else {
								CentralCabecalhoNota ccn = new CentralCabecalhoNota();
								ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
							}

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						} finally {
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
		} finally {
			JapeSession.close(hnd);
		}
	}

}
