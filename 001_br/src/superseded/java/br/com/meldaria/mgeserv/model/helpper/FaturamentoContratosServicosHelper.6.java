package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;

/**
 * Billing helper for contracts and services. The result collections are rebuilt by the billing
 * methods and read back through the getters afterwards.
 */
public class FaturamentoContratosServicosHelper {
	private Collection<BigDecimal> faturasGeradas;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	private Collection<String> mensagens;
	private Collection<BigDecimal> notasImpressaoOpcional;

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramBilFaixa;
	private boolean paramBilPrevZero;
	private boolean paramIMPSERVPED;
	private int paramQtdMesProvFatC;
	private boolean financeirosRenegociados;
	
	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;
		
		/**
		 * The argument order is nuNota, numOS, numItem, not the field order. Callers must pass
		 * numOS second.
		 */
		public DadosServicosAvulsosNCC(BigDecimal nuNota, BigDecimal numOS, BigDecimal numItem) {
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

	/**
	 * Map key for time spent, keyed on execution date and user only. tempoGasto is left out of
	 * equals and hashCode, so it can change while the object is in a map without losing the entry.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
		
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Both key fields are rejected when null, so equals and hashCode below never meet a
			// null field.
			if (dataExec == null || codUsu == null) {
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
			}
			
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			tempoGasto = BigDecimal.ZERO;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			
			TempoGastoDia t = (TempoGastoDia) o;
			
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}
		
		@Override
		public int hashCode() {
			// Agrees with equals: two keys with the same date and user always have the same hash.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}
	
	/**
	 * Fatura serviços não conformidade<br>
	 * Qualquer TOP<br>
	 * Mesmo parceiro <br>
	 * Pode-se escolher a TOP de faturamento
	 * 
	 * @param servicosNCC
	 * @throws Exception
	 */
	public void faturarServicosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicosNCC) throws Exception {
		// Both preconditions are checked before any session is opened, so a rejected call writes
		// nothing.
		if (cfg.dtFat == null) {
			throw new Exception("É necessário informar a data do faturamento !");
		}

		if (servicosNCC.isEmpty()) {
			throw new Exception("Ao menos um serviço deve ser selecionado para faturamento.");
		}

		faturasGeradas = new ArrayList<BigDecimal>();
		mensagens = new ArrayList<String>();
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// With monthly taxes off, the session flag tells note confirmation to skip the monthly
			// tax calculation for every note made in this call.
			if (!cfg.impostosMensais) {
				JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
			}

			final CentralFaturamento centralFaturamento = new CentralFaturamento();
			// Nunota do primeiro serviço, usada como origem da nota única
			DynamicVO firstCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", 
					new Object[] { ((DadosServicosAvulsosNCC) servicosNCC.iterator().next()).nuNota });
			
			// Consolida para qualquer TOP na origem, com atençao para o parceiro e TOP p/Faturamento
			if (cfg.gerarUnicaFatura) {
				// An explicit TOP in cfg takes precedence. Otherwise the first note's TOP
				// p/Faturamento is used, and every other note must then resolve to the same one.
				BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
				BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
				
				// A set, so a note listed by several services counts once.
				Collection<BigDecimal> notas = new HashSet<BigDecimal>();
				
				CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
				cfgFat.setDtEntSai(cfg.dtFat);
				cfgFat.setUsaTopDestino(cfg.codTipOper == null); // Se null, usa TOP p/Faturamento
				cfgFat.setCodTipOper(codTop);
				cfgFat.setUmaNotaPorPedido(false);
				centralFaturamento.setConfiguracaoFaturamento(cfgFat);
				
				for (DadosServicosAvulsosNCC servico : servicosNCC) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", 
							new Object[] { servico.nuNota });

					if (cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0) {
						throw new Exception("TOP p/Faturamento da TOP " + cabVO.asString("TipoOperacao.DESCROPER") + " não configurada.");
					}
					
					// The partner is compared after getCodParc resolves it for each note's own
					// TOP, not by the raw CODPARC.
					if (codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()) {
						throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
					}
					
					if (cfg.codTipOper == null && codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
						throw new Exception("Programa não está preparado para juntar TOP p/Faturamento diferentes.");
					}
					
					notas.add(servico.nuNota);
				}
				
				if (!notas.isEmpty()) {
					// Carries the new note number out of the anonymous transaction block, which
					// can only capture final variables.
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbcWrapper = null;
	
							try {
								jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
								jdbcWrapper.openSession();
								
								nuNota.setWrapperReference(gravaCabServicoAvulsoNCC(firstCabVO.asBigDecimal("NUNOTA"), centralFaturamento, jdbcWrapper));
	
								Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
								Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);
								BigDecimal vlrTot = incluiItensNaoConformidade(nuNota.getWrapperReference(), false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);
	
								// Note values are recalculated only when the included items total
								// more than zero.
								if (vlrTot.doubleValue() > 0) {
									calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);
								}
	
								
								gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
							} finally {
								JdbcWrapper.closeSession(jdbcWrapper);
							}
						}
					});
					
					// Each note is added only after its transaction returns. A failure in a later
					// note leaves the earlier ones recorded and committed.
					if (nuNota.getWrapperReference() != null) {
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}

			// Uma nota p/Servico Avulso
			else {
				// Several services can share a nuNota. Each distinct nuNota gets one invoice, and
				// repeats are skipped.
				Collection<BigDecimal> servicosFaturados = new HashSet<BigDecimal>();
				
				for (final DadosServicosAvulsosNCC servico : servicosNCC) {
					if (servicosFaturados.contains(servico.nuNota)) {
						continue;
					}
					
					servicosFaturados.add(servico.nuNota);

					
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbcWrapper = null;
	
							try {
								jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
								
								nuNota.setWrapperReference(gravaCabServicoAvulsoNCC(servico.nuNota, centralFaturamento, jdbcWrapper));
	
								Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
								Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);
								BigDecimal vlrTot = incluiItensNaoConformidade(nuNota.getWrapperReference(), false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);
								DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
	
								if (vlrTot.doubleValue() > 0) {
									calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);
								}
	
								gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
							} finally {
								JdbcWrapper.closeSession(jdbcWrapper);
							}
						}
					});
					
					if (nuNota.getWrapperReference() != null) {
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}

			// Runs once, after all invoice transactions have finished, over every note generated
			// in this call.
			processaNFSE(faturasGeradas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera as provisões futuras dos contratos sem faturá-los<br>
	 * Não gera itens, apenas provisões
	 * 
	 * @param contratos
	 * @throws Exception
	 */
	public void gerarFuturasProvisoesSemFaturar(Collection<DynamicVO> contratos) throws Exception {
		if (cfg.dtFat == null) {
			throw new Exception("É necessário informar a data do faturamento !");
		}

		if (contratos.isEmpty()) {
			throw new Exception("Ao menos um contrato deve ser selecionado para faturar.");
		}
		
		// Without a reference date, the billing date is used as the reference date.
		if (cfg.dtRef == null) {
			cfg.setDtRef(cfg.dtFat);
		}
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);

			mensagens = new ArrayList<String>();

			if (cfg.agruparContratos) {
				agruparContratosSemFaturar(contratos);
			} else {
				hnd.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper jdbcWrapper = null;
						try {
							// When the reference date is not considered, provisions start in the
							// following month.
							final boolean nextMonth = !cfg.considerarDtRefGerarProv;
							
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();
							for (DynamicVO contratoVO : contratos) {
								BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
								Timestamp dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
								BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
								naturezaServicoISS(numContrato, jdbcWrapper);
								// Exclusion runs before inclusion for each contract, so the new
								// provisions are written over a cleared range starting at the due
								// date.
								excluirProvisoes(numContrato, dtVenctoFaturamento, nextMonth, qtdProvisoes);
								incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), contratoVO.asBigDecimalOrZero("VLRTOTAL"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes, nextMonth);
							}
						} finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna o texto de referência do período de faturamento.
	 * Caso o contrato fature pró-rata, usa a referência do próximo faturamento.
	 */
	public static String getReferencia(String tipo, Timestamp dtRef) throws Exception {
		return getReferencia(tipo, dtRef, null);
	}

	public static String getReferencia(String tipo, Timestamp dtRef, DynamicVO contratoVO) throws Exception {
		// For pro-rata contracts, the reference moves to the start of the next billing period
		// before any text is built.
		if (contratoVO != null && contratoVO.asBoolean("FATURPRORATA")) {
			dtRef = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(dtRef, tipo, contratoVO.asString("TIPPAG")).dtIni;
		}
		
		// Month names follow the JVM default locale and are upper-cased. Accents are stripped at
		// the end, so a name like "MARÇO" comes out as "MARCO".
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM/yy");
		String dtRefStr = sdf.format(dtRef).toUpperCase();
		String referencia = null;

		if ("B".equals(tipo)) {
			// B lists the previous month and dtRef's month. T lists the two previous months and
			// dtRef's month. Q lists the three previous months and dtRef's month.
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("T".equals(tipo)) {
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("Q".equals(tipo)) {
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -3, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("S".equals(tipo)) {
			// S covers six months: five months back up to dtRef's month.
			referencia = "REFERENTE AO PERIODO DE " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -5, Calendar.MONTH))).toUpperCase() + " ATE " + dtRefStr;
		} else if ("A".equals(tipo)) {
			sdf = new SimpleDateFormat("yyyy");
			referencia = "REFERENTE A " + sdf.format(dtRef);
		} else if ("L".equals(tipo) && contratoVO != null) {
			referencia = "REFERENTE AO PERIODO DE " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTREFPROXFAT")) + " A " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTTERMINO"));
		} else {
			referencia = "REFERENTE A " + dtRefStr;
		}

		StringBuffer buff = new StringBuffer(referencia);
		StringUtils.replaceAccentuatedChars(buff);
		return buff.toString();
	}
	
	public static StringBuffer loadTextFile(String resourcePath) throws Exception {
        InputStream inStream = FaturamentoContratosServicosHelper.class.getResourceAsStream(resourcePath);
        
        if (inStream == null) {
            throw new IllegalArgumentException("Arquivo não encontrado: " + FaturamentoContratosServicosHelper.class.getName() + " -> " + resourcePath);
        }
        
        StringBuffer buffer = new StringBuffer();
        int readen;
        byte[] buf = new byte[1024];
        
        // ISO-8859-1 maps one byte to one character, so splitting the stream into 1024-byte chunks
        // never breaks a character.
        while ((readen = inStream.read(buf)) > 0) {
        	buffer.append(new String(buf, 0, readen, "ISO-8859-1"));
        }
        
        return buffer;
    }
	
	public Timestamp getDtAntecipado(String periodo, boolean isProRata) throws Exception {
		if (isProRata) {
			// For pro-rata with the parameter off, the reference date is returned unchanged
			// instead of a month start.
			if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
				return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
			} else {
				return new Timestamp(cfg.dtRef.getTime());
			}
		} else {
			return getDtAntecipado(periodo);
		}
	}
	
	public Timestamp getDtAntecipado(String periodo) throws Exception {
		// With the parameter on, returns the month start of dtRef plus the period length. For
		// example, with T and dtRef in month M the result is the first day of M+3. With the
		// parameter off, it is always the first day of M+1.
		if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
		} else {
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), 1, Calendar.MONTH)));
		}
	}
	
	public Timestamp getDtCorrente(String periodo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
			// With the parameter on, returns the start of the last month of the period. For
			// monthly contracts this is dtRef's own month start, and for T it is the first day of
			// M+2.
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo) - 1, Calendar.MONTH)));
		} else {
			return new Timestamp(cfg.dtRef.getTime());
		}
	}
	
	public Timestamp getDtVencido(boolean isProRata) {
		return isProRata ? new Timestamp(cfg.dtRef.getTime()) : getDtVencido();
	}
	
	public Timestamp getDtVencido() {
		// The last day of the month before dtRef: the month start minus one day.
		return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), -1, Calendar.DAY_OF_MONTH));
	}
	
	private int getMeses(String periodo) {
		int meses;

		if ("B".equals(periodo)) {
			meses = 2;
		} else if ("T".equals(periodo)) {
			meses = 3;
		} else if ("Q".equals(periodo)) {
			meses = 4;
		} else if ("S".equals(periodo)) {
			meses = 6;
		} else if ("A".equals(periodo)) {
			meses = 12;
		} else {
			// Any other code, including null, counts as monthly.
			meses = 1;
		}

		return meses;
	}
	
	public Collection<BigDecimal> getFaturasGeradas() {
		return faturasGeradas;
	}

	public boolean possuiFinanceirosRenegociados() {
		return financeirosRenegociados;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}
	
	public Element getLabelCampos() {
		Element campos = new Element("campos");

		Element valorElement = new Element("VALOR");
		Element valorServElement = new Element("VLRSERVICOS");
		campos.addContent(valorElement);
		campos.addContent(valorServElement);
		XMLUtils.setAttibuteValue(valorElement, "label", "Valor");
		XMLUtils.setAttibuteValue(valorServElement, "label", "Valor Contato/Perf/Serv");

		// Default labels are set first and then overridden. The bill-by-range label takes
		// precedence over the other two parameters, and IMPSERVPED takes precedence over the
		// zero-forecast label.
		if (paramBilFaixa) {
			XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			XMLUtils.setAttibuteValue(valorElement, "label", "Vlr.Contrato");

			if (paramIMPSERVPED) {
				XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Franquias excedidas");
			} else if (paramBilPrevZero) {
				XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
			}
		}
		
		return campos;
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}
	
	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return notasImpressaoOpcional;
	}
}
