package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaturamentoContratosServicosHelper {

	/** Classe privada que representa um tempo gasto em um dia por um usuario */
	private static class TempoGastoDia {
	
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
	
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// A null INICEXEC fails here. CODUSU is read with zero as its default, so it never
			// triggers this.
			if (dataExec == null || codUsu == null) {
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
			}
			
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}
	
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			
			// Casts without a type check, so comparing with another class throws
			// ClassCastException.
			TempoGastoDia t = (TempoGastoDia) o;
			
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}
	
		public int hashCode() {
			return dataExec.hashCode() + codUsu.hashCode();
		}
	
	}	
	/** Classe que armazena os valores de um contrato */
	public static class ValoresContrato {
		/**
		 * All amounts start at zero, so contracts without a result row report zero.
		 */
		private BigDecimal valor = BigDecimal.ZERO;
		private BigDecimal valorOriginal;
		private BigDecimal valorServicos = BigDecimal.ZERO;
		private BigDecimal valorCorrente;
		
		public ValoresContrato() {
			valorOriginal = BigDecimal.ZERO;
			valorCorrente = BigDecimal.ZERO;
		}
		
		/**
		 * Recupera o valor do contrato.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValor() {
			return valor;
		}
		
		/**
		 * Recupera o valor original do contrato, sem os servicos.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValorOriginal() {
			return valorOriginal;
		}
		
		/**
		 * Recupera o total adicional de servicos
		 * 
		 * @return BigDecimal 
		 */
		public BigDecimal getValorServicos() {
			return valorServicos;
		}
		
		/**
		 * Define o valor atualizado do contrato.
		 * 
		 * @param valor BigDecimal
		 */
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
		
		/**
		 * Define o valor original do contrato.
		 * 
		 * @param valorOriginal BigDecimal
		 */
		public void setValorOriginal(BigDecimal valorOriginal) {
			this.valorOriginal = valorOriginal;
		}
		
		/**
		 * Define o valor de servicos do contrato
		 * 
		 * @param valorServicos BigDecimal
		 */
		public void setValorServicos(BigDecimal valorServicos) {
			this.valorServicos = valorServicos;
		}

		/**
		 * Recupera o valor a ser faturado atualmente para o contrato
		 * 
		 * Para contratos que se baseiam no número de usuário da nota o valor corrente será como o valor
		 * original porém multiplicado pelo número de usuários do item acordo.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValorCorrente() {
			return valorCorrente;
		}
	}
	
	public DynamicVO getTipoNegociacao() throws Exception {
		// Precedence is configuration, then parameter, then the first active negotiation type that
		// is a-prazo (subtype 2) or has fixed due date. Zero counts as unset. The DHALTER subquery
		// keeps only the latest version of each type.
		if (BigDecimalUtil.getValueOrZero(cfg.codTipVenda).intValue() != 0) return ComercialUtils.getTipoNegociacao(cfg.codTipVenda);
		
		if (paramTpvFaturamentoContratos != 0) return ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(paramTpvFaturamentoContratos));
		
		Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.ATIVO = 'S' AND (this.SUBTIPOVENDA = 2 OR this.FIXAVENC = 'S') AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = this.CODTIPVENDA)"));
		if (tpvs.isEmpty()) throw new Exception("Não foi encontrado nenhum Tipo de Negociação ativo, com o subtipo a prazo e fixa vencimento marcado, para realizar a operação.");
		return (DynamicVO) tpvs.iterator().next();
	}
	
	public DynamicVO getTipoOperacao() throws Exception {
		BigDecimal codTipOper = null;
		
		if (BigDecimalUtil.getValueOrZero(cfg.codTipOper).intValue() != 0) {
			codTipOper = cfg.codTipOper;
		} else if (paramTopFaturamentoContratos != 0) {
			codTipOper = BigDecimal.valueOf(paramTopFaturamentoContratos);
		}
		
		DynamicVO topVO = null;
		if (codTipOper != null) {
			// TOPs are cached by code string. The fallback uses a non-numeric key, so it never
			// collides with a configured code.
			topVO = cacheTops.get(codTipOper.toString());
			if (topVO == null) {
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
				cacheTops.put(codTipOper.toString(), topVO);
			}
		} else {
			topVO = cacheTops.get("top.venda.ativa");
			if (topVO == null) {
				// The fallback accepts only active sale or order TOPs that do not update stock,
				// using their latest DHALTER version.
				Collection<?> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.ATIVO = 'S' AND this.TIPMOV IN ('P','V') AND this.ATUALEST = 'N' AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)"));
				if (tops.isEmpty()) throw new Exception("Não foi encontrada nenhuma TOP ativa de Venda ou Pedido de Venda para realizar a operação.");
				topVO = (DynamicVO) tops.iterator().next();
				cacheTops.put("top.venda.ativa", topVO);
			}
		}
		
		return topVO;
	}
	
	public Map<BigDecimal, ValoresContrato> getValoresContrato(Collection<BigDecimal> contratos) throws Exception {
		Map<BigDecimal, ValoresContrato> valores = new HashMap<BigDecimal, ValoresContrato>();
		
		// Returning early keeps an empty "IN ()" out of the SQL.
		if (contratos.isEmpty()) return valores;
		
		StringBuffer contratosBuff = new StringBuffer();
		contratosBuff.append(" IN (");
		for (Iterator<BigDecimal> iterator = contratos.iterator(); iterator.hasNext();) {
			BigDecimal numContrato = iterator.next();
			// Every requested contract gets zero values first, so a contract with no result row
			// still appears in the map.
			valores.put(numContrato, new ValoresContrato());
			contratosBuff.append(numContrato);
			if (iterator.hasNext()) contratosBuff.append(',');
		}
		contratosBuff.append(')');
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queValoresContrato = null;
		try {
			// Opens its own session without reusing the JDBC connection. The finally block
			// releases resources in reverse order.
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			queValoresContrato =  new NativeSql(jdbcWrapper);
			queValoresContrato.loadSql(FaturamentoContratosServicosHelper.class, "queValoresContrato.sql");

			// Rewrites only the first "= :NUMCONTRATO" (any whitespace after "=") into the IN
			// list, so one query covers every contract. For contracts 10 and 25 it becomes " IN
			// (10,25)".
			Matcher m = Pattern.compile("=[ \\t\\n\\r\\f\\v]*?:NUMCONTRATO", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(queValoresContrato.getSqlBuf());
			if (m.find()) queValoresContrato.getSqlBuf().replace(m.start(), m.end(), contratosBuff.toString());

			// End of the day before dtIni. With dtIni on the 10th, this is the end of the 9th.
			Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			if (paramBilFaixa) {
				// Swaps the zero placeholder sum for the bilhetagem-by-range function. Only this
				// branch and dialect 0 below bind DATFIMMED.
				StringUtils.replaceString(",SUM(PRE.VALOR * 0)", ", SUM(Snk_Bilhetagem_Por_Faixa(CON.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED))", queValoresContrato.getSqlBuf(), true);
				queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
			} else if (paramIMPSERVPED || paramBilPrevZero) {
				queValoresContrato.removeSQLComment("LIMITANTE");

				// Only dialect 0 gets the excess-quantity expression. Other dialects keep the
				// original "0) AS VLRSERVICOS".
				if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
					StringBuffer buf = new StringBuffer();
					buf.append("CASE WHEN PSC.LIMITANTE = 'S' THEN nullValue(");
					buf.append("( SELECT SUM(QTDNEG) FROM TGFBIL BIL");
					buf.append("  WHERE BIL.NUMCONTRATO = PRE.NUMCONTRATO");
					buf.append("  AND BIL.CODPROD = PRE.CODPROD");
					buf.append("  AND BIL.NUNOTAFATUR IS NULL");
					buf.append("  AND BIL.DTMOV <= (:DATFIMMED + CON.DIAFIMMED)");
					buf.append("  HAVING SUM(QTDNEG)>PSC.QTDEPREVISTA ) - PSC.QTDEPREVISTA,0)");
					buf.append("  ELSE 0 END");
					// The excess over QTDEPREVISTA is divided by QTDEPREVISTA, with 1 used when it
					// is zero. For 130 billed against 100 expected, this gives (130 - 100) / 100 =
					// 0.3.
					buf.append("  / (CASE WHEN PSC.QTDEPREVISTA = 0 THEN 1 ELSE PSC.QTDEPREVISTA END)) AS VLRSERVICOS");	
					StringUtils.replaceString("0) AS VLRSERVICOS", buf.toString(), queValoresContrato.getSqlBuf(), true);
					
					queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
				}
			}
			
			
			
			if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
				//Não usa a qtdNeg da nota como multiplicador e faz o faturamento misto de servico com preco e servico por quantidade, multiplicando os preços pela quantidade do contrato.
				StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queValoresContrato.getSqlBuf(), true);
			} else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
				//Usa a qtdNeg da nota como multiplicador e faz o faturamento apenas de servico por quantidade, multiplicando o preco somente pela quantidade na nota.
				StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queValoresContrato.getSqlBuf(), true);
				// Must follow the replace-all above. Otherwise the PRE.VALOR in this VLRTOTAL
				// column would also be divided by NUMUSUARIOS.
				StringUtils.replaceString("/*$VLRTOTAL$*/", " ,SUM(PRE.VALOR)  AS VLRTOTAL ", queValoresContrato.getSqlBuf(), false);
			}
			
			queValoresContrato.setNamedParameter("DATFIM", cfg.dtFim);
			queValoresContrato.setNamedParameter("CODTIPOPER", cfg.codTipOper);
			queValoresContrato.setNamedParameter("DTREFERENCIA", cfg.dtRef);
			queValoresContrato.setNamedParameter("DATININEG", cfg.dtIniNeg);
			queValoresContrato.setNamedParameter("DATFIMNEG", cfg.dtFimNeg);
			
			ResultSet rset = queValoresContrato.executeQuery();
			while (rset.next()) {
				ValoresContrato valoresContrato = valores.get(rset.getBigDecimal("NUMCONTRATO"));
				
				valoresContrato.valorServicos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRSERVICOS"));
				valoresContrato.valorOriginal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRORIGINAL"));
				BigDecimal valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
				valoresContrato.valor = valor;
				
				// With 12.50 and 4 users, the current value is 50.00 by price. By quantity alone,
				// it is the VLRTOTAL column rounded to 2 places.
				if (paramUsaQtdContratoNota) {
					BigDecimal numeroUsuarios = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUMUSUARIOS"));
					if (!paramFaturarQtdPorPreco) {
						// VLRTOTAL exists only when the query gained that column at the
						// replacement above.
						valoresContrato.valorCorrente = BigDecimalUtil.getRounded(rset.getBigDecimal("VLRTOTAL"), 2);
					} else {
						valoresContrato.valorCorrente = BigDecimalUtil.getRounded(valor.multiply(numeroUsuarios), 2);
					}
				} else {
					valoresContrato.valorCorrente = BigDecimalUtil.getValueOrZero(valor);
				}
			}
		} finally {
			NativeSql.releaseResources(queValoresContrato);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return valores;
	}
	
	public ValoresContrato getValoresContrato(BigDecimal numContrato) throws Exception {
		ValoresContrato valoresContrato = getValoresContrato(Arrays.asList(numContrato)).get(numContrato);
		// Keeps the return non-null, so callers always get zero defaults at worst.
		if (valoresContrato == null) valoresContrato = new ValoresContrato();
		
		return valoresContrato;
	}
	

	
	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}
	
	public BigDecimal pegaPreco(BigDecimal codParc) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queFatContrUsu = null;
		BigDecimal precTot = BigDecimal.ZERO;
		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			queFatContrUsu = new NativeSql(jdbcWrapper);
			queFatContrUsu.loadSql(this.getClass(), "queFatContrUsu.sql");

			queFatContrUsu.setNamedParameter("CODPARC", codParc);

			ResultSet rset = queFatContrUsu.executeQuery();

			// Prices use today's date and price table, not the billing period. A null price or QTD
			// counts as zero.
			Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
			
			BigDecimal nuTab = getNuTab(dtPreco);
			
			while (rset.next()) {
				BigDecimal prec = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco2(nuTab, rset.getBigDecimal("CODPROD"), dtPreco));
				precTot = precTot.add(prec.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
			}

		} finally {
			NativeSql.releaseResources(queFatContrUsu);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return precTot;

	}
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private Collection<String> mensagens;
	private boolean paramBilFaixa; //Flag indicador se faturamento em regime de bilhetagem está ativo
	private boolean paramBilPrevZero;
	private boolean paramFaturarQtdPorPreco; //Flag indicador se faturamento por servico de quantidade será faturado por preço
	private boolean paramUsaQtdContratoNota; //Flag indicador se faturamento por servico de quantidade vai usar a qtdNeg da nota como multiplicador
	
	private boolean paramIMPSERVPED;
	private int paramTopFaturamentoContratos;
	private int paramTpvFaturamentoContratos;
	private Map<String, DynamicVO> cacheTops;
	private ConfiguracaoFaturamento cfg;
	
	public void setConfiguracao(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;
	}
	
	/**
	 * The map stores each key as its own value, so later items add their TEMPGASTO to the stored
	 * instance. Entries merge only when the INICEXEC timestamps are exactly equal.
	 */
	private void adicionaTempoGasto(Map<TempoGastoDia, TempoGastoDia> temposGastos, DynamicVO itemOrdemServicoVO) {
		TempoGastoDia tempoGastoDia = new TempoGastoDia(itemOrdemServicoVO.asTimestamp("INICEXEC"), itemOrdemServicoVO.asBigDecimalOrZero("CODUSU"));
		tempoGastoDia.tempoGasto = itemOrdemServicoVO.asBigDecimalOrZero("TEMPGASTO");
		if (!temposGastos.containsKey(tempoGastoDia)) {
			temposGastos.put(tempoGastoDia, tempoGastoDia);
		} else {
			TempoGastoDia tempoGastoAtual = temposGastos.get(tempoGastoDia);
			tempoGastoAtual.tempoGasto = tempoGastoAtual.tempoGasto.add(tempoGastoDia.tempoGasto);
		}
	}
	
}
