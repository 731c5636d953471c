package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class FaturamentoContratosServicosHelper {
	/**
	 * Pairs of OS number and item number handed to adicionarCriterioNaoFaturar.
	 */
	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;
		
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

		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}
	}
	
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private int paramQtdMesProvFatC;
	private boolean paramUtilizaAutorizacaoSubOS;
	
	/**
	 * Builds a renegotiation that replaces all origin titles with one new title, cloned from the
	 * first and holding their summed VLRDESDOB. For example, 100 and 250 give 350.
	 */
	private DadosRenegociacao montaDadosRenegociacao(Collection<PersistentLocalEntity> titulosOrigem, boolean tipoPagVencido) throws Exception {
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(false);
		BigDecimal vlrDesdob = BigDecimal.ZERO;
		
		// Preenche titulos a serem renegociados
		DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();
		// titulosOrigem must not be empty, because its first title is read above as the template.
		for(PersistentLocalEntity financeiroEntity: titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
			vlrDesdob = vlrDesdob.add(financeiroVO.asBigDecimal("VLRDESDOB"));
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, financeiroVO.asBigDecimalOrZero("VLRJURO"), financeiroVO.asBigDecimalOrZero("VLRMULTA")));
		}
		
		// Novo titulo a gerar
		DynamicVO tituloGeradoVO = tituloOrigemVO.buildClone();
		int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();
		// The primary key, settlement, bank slip and renegotiation fields are cleared so the clone
		// is saved as a new open title.
		tituloGeradoVO.setPrimaryKey(null);
		tituloGeradoVO.setProperty("NUFIN", null);
		tituloGeradoVO.setProperty("DHBAIXA", null);
		tituloGeradoVO.setProperty("CODTIPOPERBAIXA", null);
		tituloGeradoVO.setProperty("DHTIPOPERBAIXA", null);
		tituloGeradoVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRDESC", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("VLRJURO", BigDecimal.ZERO);
		tituloGeradoVO.setProperty("NUFTC", null);
		tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
		// For overdue payment type the negotiation date is the template's due date, otherwise
		// today.
		tituloGeradoVO.setProperty("DTNEG", tipoPagVencido ? tituloGeradoVO.asTimestamp("DTVENC") : new Timestamp(TimeUtils.getToday()));
		tituloGeradoVO.setProperty("NOSSONUM", null);
		tituloGeradoVO.setProperty("CODBARRA", null);
		tituloGeradoVO.setProperty("CODIGOBARRA", null);
		tituloGeradoVO.setProperty("LINHADIGITAVEL", null);
		tituloGeradoVO.setProperty("VLRDESDOB", vlrDesdob);
		tituloGeradoVO.setProperty("NURENEG", null);
		tituloGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
		tituloGeradoVO.setProperty("CODUSU", codUsu);
		BigDecimal codContaPadrao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.conta.padrao.financeiro", codUsu));
		// The bank fields are overwritten only when the default account parameter is above zero. A
		// failed lookup keeps the values copied from the template.
		if(codContaPadrao.intValue() > 0) {
			try {
				DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
				tituloGeradoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
				tituloGeradoVO.setProperty("CODCTABCOINT", codContaPadrao);
			} catch (Exception ignored) {
			}
		}
		dadosRenegociacao.addTitParcelado(tituloGeradoVO);
		return dadosRenegociacao;
	}
		
	/**
	 * Algoritmo para agrupar Contratos sem faturar mais, preenchendo financeiros conforme parcelas
	 * Devem ser agrupados todos os contratos de um mesmo parceiro
	 * os valores dos contratos sao somados para calcular o valor das parcelas
	 * Se existe algum contrato a ser reajustado o sistema deve bloquear o faturamento 
	 */
	@SuppressWarnings("unchecked")
	private void agruparContratosSemFaturar(Collection<DynamicVO> contratos) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			int codParc = -1;
			int diaPag = -1;
			int criterioRat = -1;
			String diaUtil = null;
			final FinalWrapper<BigDecimal>	vlrContrato 	= new FinalWrapper<BigDecimal>();
			final FinalWrapper<BigDecimal>	qtdeProvisao 	= new FinalWrapper<BigDecimal>();
			final FinalWrapper<BigDecimal>	nroCont 		= new FinalWrapper<BigDecimal>();
			final FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<Timestamp>();
			final FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<BigDecimal>();
			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				// Sentinels -1 and null mark a value not yet taken. The first contract fixes
				// partner, payment day, business day and apportionment criterion, and every later
				// contract must match them or grouping stops with an error.
				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");
				}
				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");
				}
				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");
				}
				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL");					
				}
				// Only the first contract sets nroCont, the due date and codCriterio.
				if(nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
					// O vencimento e calculado a partir do primeiro contrato
					if("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO)); 
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
				}
				// One contract needing readjustment up to cfg.dtFim blocks the whole group.
				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00320", new Exception("Contrato " + numContrato + " precisa ser reajustado."));							
				}
				if (codParc != contratoVO.asInt("CODPARC")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00321", new Exception("Programa não está preparado para juntar parceiros diferentes."));			
				}
				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00322", new Exception("Programa não está preparado para juntar dias de pagamento diferentes."));
				}
				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00323", new Exception("Programa não está preparado para juntar dias uteis diferentes."));
				}
				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00324", new Exception("Programa não está preparado para juntar critério de rateio diferentes."));
				}
				// The due date is recomputed only for contracts whose number equals the first
				// one's.
				if(nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {
					if("L".endsWith(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}	
				}
			}
			// Provision exclusion and inclusion run in one transaction, so a failure leaves the
			// old provisions in place.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// The first contract supplies the billing contract number and TIPO, so
					// contratos must not be empty.
					DynamicVO conFatVO = contratos.iterator().next();
					BigDecimal numContratoFaturamento = conFatVO.asBigDecimal("NUMCONTRATO");
			        String tipoFat = conFatVO.asString("TIPO");
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						for(DynamicVO contratoVO: contratos) {
							// nroCont tracks the lowest contract number seen so far, and
							// provisions are included under it. For contracts 15 then 12,
							// exclusion runs for 15 and then for 12, and inclusion goes to 12.
							nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));
							naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);
							// VALOR of all contracts is summed, so 100 and 250 give 350 for the
							// new provisions.
							vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
							excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO")));
							// The provision count used for inclusion is the last contract's
							// QTDPROVISAO.
							qtdeProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
						}
						incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat, vlrContrato.getWrapperReference(), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, getQtdProvisao(paramQtdMesProvFatC, qtdeProvisao.getWrapperReference()));
					}	finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Sets QTDATENDIDA on every row with this NUNOTA and SEQUENCIA.
	 */
	private void alteraTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtdNeg) throws Exception {
		Collection<?> vars = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));
		for(Iterator<?> iterator = vars.iterator(); iterator.hasNext();) {
			PersistentLocalEntity varEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
			varVO.setProperty("QTDATENDIDA", qtdNeg);
			varEntity.setValueObject((EntityVO) varVO);
		}
	}
	
	/**
	 * Only items with zero unit value are marked not pending.
	 */
	private void atualizaItensPedidoEmp(Collection<BigDecimal> notas) throws Exception {
		for(BigDecimal nuNota: notas) {
			Collection<?> itensEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.VLRUNIT = 0", new Object[]{nuNota}));
			for(Iterator<?> iterator = itensEntities.iterator(); iterator.hasNext();) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("PENDENTE", "N");
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}		
	}
	
	/**
	 * Zero-value items are handled first, then priced items get QTDCONFERIDA from the quantity
	 * still owed minus the hours executed per note and service.
	 */
	@SuppressWarnings("resource")
	private void atualizaItensPedidoMed(Collection<BigDecimal> numOSs, Collection<BigDecimal> notas, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		atualizaItensPedidoEmp(notas);
		NativeSql queSomaTCSITE = new NativeSql(jdbcWrapper);
		queSomaTCSITE.loadSql(getClass(), "queSomaTCSITE.sql");
		// With OS executed in the order, the COBRAR = 'N' filter is removed from the query.
		if(cfg.chkOSExecPed) {
			StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queSomaTCSITE.getSqlBuf(), true);// Se ordem executada no pedido e a recebida sera a quantidade do pedido.
		}
		// Dialeto 1: troca a funcao mod() pelo operador %
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
			StringUtils.replaceString("mod(nullValue(ITE.QTDHORABONIF,0), 100)", "(CAST(nullValue(ITE.QTDHORABONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
			StringUtils.replaceString("mod(nullValue(ITE.QTDHORAEXTBONIF,0), 100)", "(CAST(nullValue(ITE.QTDHORAEXTBONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
		}
		StringBuffer numOSsBuffer = new StringBuffer();
		// An empty OS list always fails, with a distinct code when sub-OS authorization is on.
		if (numOSs.isEmpty()) {
			if (paramUtilizaAutorizacaoSubOS) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E00326", new Exception("Não foram encontradas ordens de serviços com autorização para faturamento."));
			}
			throw SKError.registry(TSLevel.ERROR, "SVC_E00325", new Exception("Não foram encontradas ordens de serviços para faturamento."));
		} else if (numOSs.size() == 1) {
			// One OS gives an equality, more give an IN list. For example, 10, 11 and 12 give
			// "WHERE OSE.NUMOS IN(10,11,12) ".
			numOSsBuffer.append("WHERE OSE.NUMOS = ").append(numOSs.iterator().next()).append(" ");
		} else {
			numOSsBuffer.append("WHERE OSE.NUMOS IN(");
			for (Iterator<BigDecimal> iterator = numOSs.iterator(); iterator.hasNext();) {
				BigDecimal numOS = iterator.next();
				numOSsBuffer.append(numOS);
				if (iterator.hasNext()) {
					numOSsBuffer.append(",");
				}
			}
			numOSsBuffer.append(") ");
		}
		// The built filter replaces this exact text in queSomaTCSITE.sql, so that text must stay
		// unchanged there.
		StringUtils.replaceString("WHERE OSE.NUMOS = :NUMOS", numOSsBuffer.toString(), queSomaTCSITE.getSqlBuf(), true);
		queSomaTCSITE.setNamedParameter("DATINI", cfg.dtIni);
		queSomaTCSITE.setNamedParameter("DATFIM", cfg.dtFim);
		if (!notas.isEmpty()) {
			// QTDCONFERIDA of priced pending items is set to QTDNEG minus QTDENTREGUE before the
			// loop below subtracts the realized hours.
			Collection<?> itensEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA inCollection[0] and this.PENDENTE = 'S' and this.VLRUNIT > 0", new Object[]{notas}));
			for (Iterator<?> iterator = itensEntities.iterator(); iterator.hasNext();) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}
		if(paramUtilizaAutorizacaoSubOS) {
			String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
			// This runs only with sub-OS authorization, adding a filter that requires an
			// authorized TCSAFO row.
			StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queSomaTCSITE.getSqlBuf(), true);
		}
		if (naoFaturar != null && !naoFaturar.isEmpty()) {
			adicionarCriterioNaoFaturar(queSomaTCSITE, naoFaturar, "ITE");
		}
		// The rows are read as a control break on NUNOTA plus CODSERV, so the query order must
		// group these columns.
		int antNuNota = 0;
		int antCodServ = 0;
		int tempo = 0;
		boolean eof = false;
		ResultSet rset = null;
		try {
			rset = queSomaTCSITE.executeQuery();
			if (rset.next()) {
				do {
					antNuNota = rset.getInt("NUNOTA");
					antCodServ = rset.getInt("CODSERV");
					tempo += rset.getInt("TEMPOGASTO");
					// Advancing the cursor here closes the group. At end of data, short-circuit
					// evaluation means the next row's NUNOTA and CODSERV are never read.
					eof = !rset.next();
					if ((eof) || antNuNota != rset.getInt("NUNOTA") || antCodServ != rset.getInt("CODSERV")) {
						// A CODSERV of 0 makes "? = 0" true, so every priced pending item of the
						// note matches, not only CODPROD 0.
						Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("ItemNota", "this.NUNOTA = ? AND ((this.CODPROD = ?) OR (? = 0)) AND this.PENDENTE = 'S' AND this.VLRUNIT > 0", new Object[] {BigDecimal.valueOf(antNuNota), BigDecimal.valueOf(antCodServ), BigDecimal.valueOf(antCodServ)}));
						for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
							PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
							// TEMPOGASTO is summed as minutes and converted to hours with two
							// decimals, so 90 gives 1.50. Group CODSERV 0 subtracts nothing.
							BigDecimal qtdRealizada = antCodServ == 0 ? BigDecimal.ZERO : BigDecimalUtil.getRounded(tempo / 60d, 2);
							itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(qtdRealizada));
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				} while (!eof);
			}
		} finally {
			// Query resources and the result set are released even when an update fails.
			NativeSql.releaseResources(queSomaTCSITE);
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	/**
	 * Records each conformity item in TCSFAT against the note, with both values set to zero.
	 */
	private void atualizaTCSFAT(BigDecimal nuNota, Collection<DynamicVO> conformidades, JdbcWrapper jdbcWrapper) throws Exception {
		for (DynamicVO itemOsVO : conformidades) {
			incluiTCSFAT(itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota, jdbcWrapper);
		}
	}
	
}
