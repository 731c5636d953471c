package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaturamentoContratosServicosHelper {
	private Collection<String> mensagens;

	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	// Parâmetros
	private boolean paramBilFaixa;

	private boolean paramBilPrevZero;

	private boolean paramFaturarQtdPorPreco;

	private boolean paramUsaQtdContratoNota;
	
	private boolean paramIMPSERVPED;
	
	private int paramTopFaturamentoContratos;

	private int paramTpvFaturamentoContratos;

	private Map<String, DynamicVO> cacheTops;

	public static class ValoresContrato {
		private BigDecimal valor;

		private BigDecimal valorOriginal;

		private BigDecimal valorServicos;

		private BigDecimal valorCorrente;

		public ValoresContrato() {
			valor = BigDecimal.ZERO;
			valorServicos = BigDecimal.ZERO;
			valorOriginal = BigDecimal.ZERO;
			valorCorrente = BigDecimal.ZERO;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public BigDecimal getValorOriginal() {
			return valorOriginal;
		}

		public BigDecimal getValorServicos() {
			return valorServicos;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public void setValorOriginal(BigDecimal valorOriginal) {
			this.valorOriginal = valorOriginal;
		}

		public void setValorServicos(BigDecimal valorServicos) {
			this.valorServicos = valorServicos;
		}

		public BigDecimal getValorCorrente() {
			return valorCorrente;
		}
	}

	/**
	 * Key and accumulator for time spent by one user at one execution start.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;

		private BigDecimal tempoGasto;

		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if ((dataExec == null) || (codUsu == null)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341", new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			}
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		/**
		 * Identity is the pair (dataExec, codUsu); hashCode uses the same two fields.
		 */
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			FaturamentoContratosServicosHelper.TempoGastoDia t = (FaturamentoContratosServicosHelper.TempoGastoDia) o;
			return this.dataExec.equals(t.dataExec) && this.codUsu.equals(t.codUsu);
		}

		public int hashCode() {
			return this.dataExec.hashCode() + this.codUsu.hashCode();
		}
	}
	
	public DynamicVO getTipoNegociacao() throws Exception {
		// Se a configuração tiver tipo de negociação, usa este valor
		if (BigDecimalUtil.getValueOrZero(cfg.codTipVenda).intValue() != 0) {
			return ComercialUtils.getTipoNegociacao(cfg.codTipVenda);
		}
		// Se o parâmetro de TPV estiver preenchido pega esse
		if (this.paramTpvFaturamentoContratos != 0) {
			return ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(this.paramTpvFaturamentoContratos));
		}
		
		// The DHALTER subquery keeps only the latest version of each code; the first match is
		// returned, with no ordering imposed.
		Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.ATIVO = 'S' AND (this.SUBTIPOVENDA = 2 OR this.FIXAVENC = 'S') AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = this.CODTIPVENDA)"));

		if (tpvs.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00308", new Exception("Não foi encontrado nenhum Tipo de Negociação ativo, com o subtipo a prazo e fixa vencimento marcado, para realizar a operação."));
		}

		return (DynamicVO) tpvs.iterator().next();
	}
	
	/**
	 * Same priority as the negotiation type. Results are cached per code, and the fallback lookup
	 * under its own key, so cacheTops must be set before use.
	 */
	public DynamicVO getTipoOperacao() throws Exception {
		BigDecimal codTipOper = null;

		// Se a configuração tiver TOP, usa este valor
		if (BigDecimalUtil.getValueOrZero(cfg.codTipOper).intValue() != 0) {
			codTipOper = cfg.codTipOper; 
		}
		// Se o parâmetro de TOP estiver preenchido pega esse
		else if (this.paramTopFaturamentoContratos != 0) {
			codTipOper = BigDecimal.valueOf(paramTopFaturamentoContratos);
		}

		DynamicVO topVO = null;
		
		if(codTipOper != null) {
			topVO = this.cacheTops.get(codTipOper.toString());
			if(topVO == null) {
				//Realiza a busca da top.
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
				this.cacheTops.put(codTipOper.toString(), topVO);
			}
		}else {
		
			topVO = this.cacheTops.get("top.venda.ativa");
			
			if(topVO == null) {
				 // Busca uma TOP ativa de Pedido ou Venda que não atualiza estoque
			    Collection<?> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.ATIVO = 'S' AND this.TIPMOV IN ('P','V') AND this.ATUALEST = 'N' AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)"));
			    
			    if(tops.isEmpty()) {
		    		throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00309", new Exception("Não foi encontrada nenhuma TOP ativa de Venda ou Pedido de Venda para realizar a operação."));
			    }
			    
			    topVO = (DynamicVO) tops.iterator().next();
			    this.cacheTops.put("top.venda.ativa", topVO);
			}
		}
		
		return topVO;
	}
	
	public Map<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato> getValoresContrato(
            Collection<BigDecimal> contratos) throws Exception {
        Map<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato> valores = new HashMap<>();

        // An empty input returns at once, so the query never gets an empty "IN ()" list.
        if (contratos.isEmpty()) {
            return valores;
        }

        StringBuffer contratosBuff = new StringBuffer();

        // Builds the list from BigDecimal text, e.g. contracts 10 and 20 give " IN (10,20)".
        contratosBuff.append(" IN (");
        Iterator<BigDecimal> iterator = contratos.iterator();
        while (iterator.hasNext()) {
            BigDecimal numContrato = iterator.next();
            // Every requested contract gets an all-zero entry first, so a contract with no result
            // row still appears in the map.
            valores.put(numContrato, new FaturamentoContratosServicosHelper.ValoresContrato());

            contratosBuff.append(numContrato);

            if (iterator.hasNext()) {
                contratosBuff.append(',');
            }
        }
        contratosBuff.append(')');

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queValoresContrato = null;
        ResultSet rset = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            queValoresContrato = new NativeSql(jdbcWrapper);
            queValoresContrato.loadSql(FaturamentoContratosServicosHelper.class, "queValoresContrato.sql");

            // Only the first "= :NUMCONTRATO" in the loaded SQL becomes the IN list built above;
            // if the pattern is absent, the SQL keeps its named parameter, which is never bound
            // here.
            Matcher m = Pattern.compile("=[ \\t\\n\\r\\f\\v]*?:NUMCONTRATO", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
                    .matcher(queValoresContrato.getSqlBuf());
            if (m.find()) {
                queValoresContrato.getSqlBuf().replace(m.start(), m.end(), contratosBuff.toString());
            }

            // 5 = campo de dia do Calendar
            Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(
                    TimeUtils.add(cfg.dtIni.getTime(), -1, 5)));

            // DATFIMMED is bound only in the branches that insert it into the SQL. It is the end
            // of the day before dtIni, e.g. dtIni on the 10th gives the end of the 9th.
            if (paramBilFaixa) {
                // Takes effect only if the SQL file contains this exact text.
                StringUtils.replaceString(",SUM(PRE.VALOR * 0)",
                        ", SUM(Snk_Bilhetagem_Por_Faixa(CON.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED))",
                        queValoresContrato.getSqlBuf(), true);

                queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);

            } else if (paramIMPSERVPED || paramBilPrevZero) {
                queValoresContrato.removeSQLComment("LIMITANTE");

                // The LIMITANTE expression is injected only for dialect 0; other dialects only get
                // the comment removed.
                if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("CASE WHEN PSC.LIMITANTE = 'S' THEN nullValue(");
                    buf.append("( SELECT SUM(QTDNEG) FROM TGFBIL BIL");
                    buf.append("  WHERE BIL.NUMCONTRATO = PRE.NUMCONTRATO");
                    buf.append("  AND BIL.CODPROD = PRE.CODPROD");
                    buf.append("  AND BIL.NUNOTAFATUR IS NULL");
                    buf.append("  AND BIL.DTMOV <= (:DATFIMMED + CON.DIAFIMMED)");
                    // The subquery yields a row only when billed quantity exceeds the expected
                    // one, so nullValue turns "no excess" into 0. Example: 120 billed against 100
                    // expected gives 20 / 100 = 0.2.
                    buf.append("  HAVING SUM(QTDNEG)>PSC.QTDEPREVISTA ) - PSC.QTDEPREVISTA,0)");
                    buf.append("  ELSE 0 END");
                    // An expected quantity of zero is divided as 1, avoiding division by zero.
                    buf.append("  / (CASE WHEN PSC.QTDEPREVISTA = 0 THEN 1 ELSE PSC.QTDEPREVISTA END)) AS VLRSERVICOS");

                    StringUtils.replaceString("0) AS VLRSERVICOS", buf.toString(), queValoresContrato.getSqlBuf(), true);

                    queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
                }
            }

            // Both arms reduce to paramFaturarQtdPorPreco alone; whenever it is true, prices are
            // multiplied by the number of users.
            if (((!paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco))
                    || ((paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco))) {
                // This runs after the bilhetagem and LIMITANTE replacements, so any PRE.VALOR in
                // the text they inserted is rewritten as well.
                StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)",
                		queValoresContrato.getSqlBuf(), true);

            } else if ((paramUsaQtdContratoNota) && (!paramFaturarQtdPorPreco)) {
                StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)",
                		queValoresContrato.getSqlBuf(), true);

                // Inserted after the PRE.VALOR rewrite above, so VLRTOTAL sums the undivided
                // value.
                StringUtils.replaceString("/*$VLRTOTAL$*/", " ,SUM(PRE.VALOR)  AS VLRTOTAL ",
                		queValoresContrato.getSqlBuf(), false);
            }

            queValoresContrato.setNamedParameter("DATFIM", cfg.dtFim);
            queValoresContrato.setNamedParameter("CODTIPOPER", cfg.codTipOper);
            queValoresContrato.setNamedParameter("DTREFERENCIA", cfg.dtRef);
            queValoresContrato.setNamedParameter("DATININEG", cfg.dtIniNeg);
            queValoresContrato.setNamedParameter("DATFIMNEG", cfg.dtFimNeg);
            rset = queValoresContrato.executeQuery();
            while (rset.next()) {
                FaturamentoContratosServicosHelper.ValoresContrato valoresContrato = valores
                        .get(rset.getBigDecimal("NUMCONTRATO"));
                valoresContrato.valorServicos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRSERVICOS"));
                valoresContrato.valorOriginal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRORIGINAL"));
                BigDecimal valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
                valoresContrato.valor = valor;

                if (paramUsaQtdContratoNota) {
                    BigDecimal numeroUsuarios = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUMUSUARIOS"));

                    if (!paramFaturarQtdPorPreco) {
                        // VLRTOTAL exists only because of the same flag combination that added it
                        // to the SELECT; it is rounded to 2 decimals.
                        valoresContrato.valorCorrente = BigDecimalUtil.getRounded(rset.getBigDecimal("VLRTOTAL"), 2);

                    } else {
                        // Example: valor 10.50 with 3 users gives 31.50.
                        valoresContrato.valorCorrente = BigDecimalUtil.getRounded(valor.multiply(numeroUsuarios), 2);
                    }
                } else {
                    valoresContrato.valorCorrente = BigDecimalUtil.getValueOrZero(valor);
                }
            }
        } finally {
            // Released innermost first: statement, result set, JDBC session, then the Jape
            // session.
            NativeSql.releaseResources(queValoresContrato);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return valores;
    }

    /**
     * Always returns an object, falling back to all zeros.
     */
    public FaturamentoContratosServicosHelper.ValoresContrato getValoresContrato(BigDecimal numContrato)
            throws Exception {
        FaturamentoContratosServicosHelper.ValoresContrato valoresContrato = getValoresContrato(
                Arrays.asList(new BigDecimal[] { numContrato }))
                        .get(numContrato);
        if (valoresContrato == null) {
            valoresContrato = new FaturamentoContratosServicosHelper.ValoresContrato();
        }
        return valoresContrato;
    }

    public boolean hasMensagens() {
        // Requires mensagens to have been set; it is not initialized here.
        return (!this.mensagens.isEmpty());
    }

    /**
     * Sums today's table price times QTD for each row; missing prices or quantities count as zero.
     * Example: 5 × 2 plus 3 × 4 gives 22.
     */
    public BigDecimal pegaPreco(BigDecimal codParc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queFatContrUsu = null;
        BigDecimal precTot = BigDecimal.ZERO;
        ResultSet rset = null;

        try {
            hnd = JapeSession.open();

            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            queFatContrUsu = new NativeSql(jdbcWrapper);
            queFatContrUsu.loadSql(getClass(), "queFatContrUsu.sql");
            queFatContrUsu.setNamedParameter("CODPARC", codParc);
            rset = queFatContrUsu.executeQuery();

            Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
            BigDecimal nuTab = getNuTab(dtPreco);

            while (rset.next()) {
                BigDecimal prec = BigDecimalUtil
                        .getValueOrZero(ComercialUtils.obtemPreco2(nuTab, rset.getBigDecimal("CODPROD"), dtPreco));
                precTot = precTot.add(prec.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
            }
        } finally {
            NativeSql.releaseResources(queFatContrUsu);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return precTot;
    }

    public void setConfiguracao(FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg) {
        this.cfg = cfg;
    }

    /**
     * Sums TEMPGASTO per user and exact INICEXEC timestamp. A missing CODUSU becomes zero; a null
     * INICEXEC throws from the key constructor.
     */
    private void adicionaTempoGasto(Map<FaturamentoContratosServicosHelper.TempoGastoDia, FaturamentoContratosServicosHelper.TempoGastoDia> temposGastos,
            DynamicVO itemOrdemServicoVO) {
    	FaturamentoContratosServicosHelper.TempoGastoDia tempoGastoDia = new FaturamentoContratosServicosHelper.TempoGastoDia(
                itemOrdemServicoVO.asTimestamp("INICEXEC"), itemOrdemServicoVO.asBigDecimalOrZero("CODUSU"));

        tempoGastoDia.tempoGasto = itemOrdemServicoVO.asBigDecimalOrZero("TEMPGASTO");

        if (!temposGastos.containsKey(tempoGastoDia)) {
        	temposGastos.put(tempoGastoDia, tempoGastoDia);

        } else {
        	FaturamentoContratosServicosHelper.TempoGastoDia tempoGastoAtual = (FaturamentoContratosServicosHelper.TempoGastoDia) temposGastos
                    .get(tempoGastoDia);
            // The stored key object is mutated in place; tempoGasto is not part of equals or
            // hashCode, so the map stays consistent.
            tempoGastoAtual.tempoGasto = tempoGastoAtual.tempoGasto.add(tempoGastoDia.tempoGasto);
        }
    }
}
