package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {

    private BigDecimal paramServArredonda;

	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private List<BigDecimal> paramProjetosSemArredondamentoHoras;
	private Map<BigDecimal, Boolean> temRestricaoPorTop;
	private boolean paramConsideraImpRetidoNota;
	
	public static class DadosNaoFaturar {
		private BigDecimal numOS;
		private BigDecimal numItem;

		public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}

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
	}
	
    private void recalculaTotalNota(BigDecimal nuNota, BigDecimal valorNF, BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception {

        BigDecimal vlrProp = BigDecimalUtil.getValueOrZero(valorNF);

        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

        BigDecimal codProj = cabVO.asBigDecimal("CODPROJ");

        // Rounding applies only when the note's project is not in the exempt list and the rounding
        // parameter is nonzero; both fields must be loaded before this runs.
        boolean arredonda =   !paramProjetosSemArredondamentoHoras.contains(codProj)  && paramServArredonda.intValue() != 0;

        if ( arredonda) {
        	
            BigDecimal qtdNeg = calculaTotalNegociado(nuNota, jdbcWrapper);
            BigDecimal qtdArred = calculaQtdNegArredondada(qtdNeg);

            if (qtdNeg.compareTo(qtdArred) != 0) {
            	
            	// The quantity gap is multiplied by 60; with 1.25 negotiated and 1.5 rounded, 0.25
            	// becomes 15. If rounding lands below the negotiated quantity, the gap is
            	// negative. The item's total is added to the note value.
            	BigDecimal vlrTotalIte = gravaITENaoConformidade(nuNota, numContrato, paramServArredonda, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, qtdArred.subtract(qtdNeg).multiply(BigDecimal.valueOf(60L)), false, jdbcWrapper);
            	vlrProp = vlrProp.add(vlrTotalIte);
            } 
        } 

        // VLRNOTA is set before the ISS block so that the retained-ISS subtraction below starts
        // from the recalculated value.
        cabVO.setProperty("VLRNOTA", vlrProp);
        
        if (cfg.calculaISSPeloContrato) {
            NativeSql queSomaISSeIRF = new NativeSql(jdbcWrapper);
            queSomaISSeIRF.loadSql(this.getClass(), "queSomaISSeIRF.sql");
            queSomaISSeIRF.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            try {
                ResultSet rset = queSomaISSeIRF.executeQuery();
                // If the query returns no row, BASEISS, VLRISS and VLRIRF keep whatever the header
                // already held.
                if ( rset.next()) {
                	cabVO.setProperty("BASEISS", rset.getBigDecimal("BASEISS"));
                	cabVO.setProperty("VLRISS", rset.getBigDecimal("VLRISS"));
                	cabVO.setProperty("VLRIRF", rset.getBigDecimal("VLRIRF"));
                }

            } finally {
            	NativeSql.releaseResources(queSomaISSeIRF);
            }
            // Retained ISS is taken off the note value only when the parameter is on, ISSRETIDO is
            // "S" and the VLRISS just loaded is nonzero.
            if (paramConsideraImpRetidoNota && "S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0.0) {
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRISS")));
			}
            DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
			calculaIRF(cabVO, contratoVO);
        } 
        
        // None of the header changes above are stored until this single write.
        cabEntity.setValueObject((EntityVO) cabVO);
    }


	private void recalculaValorFinanceiro(DynamicVO cabVO) throws Exception {
		Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		// A single installment takes the whole note value directly. With no installments or with
		// several, CentralFinanceiro recalculates them.
		if ( financeiro.size() == 1 ) {
			PersistentLocalEntity finEntity = (PersistentLocalEntity) financeiro.iterator().next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRNOTA"));
			finEntity.setValueObject((EntityVO) finVO);
		} else {
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);
			centralFinanceiro.recalculaValorFinanceiro(1, "N", AuthenticationInfo.getCurrent().getUserID());
		} 
	}

	private void registrarProxFat(BigDecimal numContrato) throws Exception {
		PersistentLocalEntity contratoEntity = dwfEntityFacade.findEntityByPrimaryKey("Contrato",
				new Object[] { numContrato });
		DynamicVO contratoVO = (DynamicVO) contratoEntity.getValueObject();
		contratoVO.setProperty("DTREFPROXFAT", calculaDtProxFaturamento(contratoVO.asString("TIPO"), contratoVO));
		contratoEntity.setValueObject((EntityVO) contratoVO);
	}

	private void registrarProxFatParcelaAdicional(DynamicVO parcelaVO) throws Exception {
		PersistentLocalEntity parcelaAdicEntity = dwfEntityFacade.findEntityByPrimaryKey(
				"ParcelaAdicional", new Object[] { parcelaVO.asBigDecimal("NUMCONTRATO"), parcelaVO.asBigDecimal("SEQUENCIA") });
		// The caller's parcelaVO is changed in place and then written, so the caller sees the new
		// REFERENCIA.
		parcelaVO.setProperty("REFERENCIA", calculaDtProxFaturamento(parcelaVO.asString("PERIODICIDADE")));
		parcelaAdicEntity.setValueObject((EntityVO) parcelaVO);
	}

	private void updateQtdEntregueItensPendentes(BigDecimal nuNota) throws Exception {
		updateQtdEntregueItensPendentes(Arrays.asList(new BigDecimal[] { nuNota }));
	}

	private void updateQtdEntregueItensPendentes(Collection<?> nuNotas) throws Exception {
		// With no notes there is nothing to update, so the query is skipped.
		if (nuNotas.isEmpty())
			return; 
		// This picks pending items whose remainder, rounded to 4 decimals, is nonzero and at most
		// 0.0001. That covers a tiny leftover and also over-delivery. For example, QTDNEG 10 and
		// QTDENTREGUE 9.9999 leave 0.0001, so delivered becomes 10.
		Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA inCollection[0] AND ROUND(this.QTDNEG - this.QTDENTREGUE,4) <= 0.0001 AND ROUND(this.QTDNEG - this.QTDENTREGUE,4) <> 0 AND this.PENDENTE = 'S'",
				new Object[] { nuNotas }));

		Iterator<?> iterator = itensPendentes.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("QTDENTREGUE", itemVO.asBigDecimalOrZero("QTDNEG"));
			itemEntity.setValueObject((EntityVO) itemVO);
		} 
	}

	private void validarConfiguracoes() throws Exception {
		if (cfg.usarSerieMaiuscula) {
			// The series is uppercased before numbering validation reads cfg.serie.
			cfg.serie = cfg.serie == null ? null : cfg.serie.toUpperCase();
		}

		// The checks run in this order, so only the first missing setting is reported.
		if (cfg.codTipOper == null)
			throw new Exception("É necessário selecionar o Tipo de Operação !"); 
		if (cfg.codTipTit == null)
			throw new Exception("É necessário selecionar o Tipo de Título !"); 
		if (cfg.codTipVenda == null)
			throw new Exception("É necessário selecionar o Tipo de Venda !"); 
		if (cfg.dtFat == null)
			throw new Exception("É necessário informar a data do faturamento !");
		// The reference date defaults to the billing date when it is not given.
		if (cfg.dtRef == null)
			cfg.setDtRef(cfg.dtFat);
	}

	private void validarNumeracaoFatContratos(BigDecimal codEmp, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO topVO = getTipoOperacao();
		validarNumeracaoFatContratos(topVO, codEmp, jdbcWrapper);
	}

	private void validarNumeracaoFatContratos(DynamicVO topVO, BigDecimal codEmp, JdbcWrapper jdbcWrapper)
			throws Exception {
		NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota(BigDecimal.ZERO, codEmp,
				topVO.asBigDecimal("CODMODNF"), topVO.asBigDecimal("CODMODDOC"), null, null,
				topVO.asString("BASENUMERACAO"), topVO.asString("TIPONUMERACAO"), topVO.asBigDecimal("CODTIPOPER"),
				topVO.asString("VALIDADATA"), cfg.serie);

		NumeracaoNotaHelper numHelper = new NumeracaoNotaHelper();
		numHelper.buscaTGFNUM(paramNota, AuthenticationInfo.getCurrent().getUserID(), jdbcWrapper, false);
	}

	private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
		BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
		// The restriction lookup runs once per operation type and is cached for later notes. A
		// null CODTIPOPER is cached under zero.
		Boolean temRestricao = temRestricaoPorTop.get(codTipOper);
		if (temRestricao == null) {
			Collection<?> restricoesTop = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')",
							new Object[] { codTipOper }));
			temRestricao = !restricoesTop.isEmpty();
			temRestricaoPorTop.put(codTipOper, temRestricao);
		} 
		if (temRestricao.booleanValue())
			RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * This returns the minutes of the span horaIni..horaFim that fall outside the working window
	 * cargaHorIni..cargaHorFim. Hours are compared by intValue, so fractions are truncated. For
	 * example, with a window of 8 to 18, a span of 7 to 10 counts only the part from 7 to 8. Any
	 * combination not listed below returns zero.
	 */
	private BigDecimal verificaCargaHoraria(BigDecimal cargaHorIni, BigDecimal cargaHorFim, BigDecimal horaIni,
			BigDecimal horaFim) throws Exception {
		BigDecimal calculo = BigDecimal.ZERO;

		boolean iniHor = (horaIni.intValue() >= cargaHorIni.intValue() && horaIni.intValue() <= cargaHorFim.intValue());
		boolean fimHor = (horaFim.intValue() >= cargaHorIni.intValue() && horaFim.intValue() <= cargaHorFim.intValue());

		if (!(iniHor && fimHor)) {
			boolean iniAnt = (horaIni.intValue() < cargaHorIni.intValue());
			boolean iniApos = (horaIni.intValue() > cargaHorFim.intValue());
			boolean fimAnt = (horaFim.intValue() < cargaHorIni.intValue());
			boolean fimApos = (horaFim.intValue() > cargaHorFim.intValue());

			if (iniAnt && fimHor) {
				calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni);
			} else if ((iniAnt && fimAnt) || (iniApos && fimApos)) {
				calculo = diferencaHorasEmMinutos(horaFim, horaIni);
			} else if (iniAnt && fimApos) {
				calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni)
						.add(diferencaHorasEmMinutos(horaFim, cargaHorFim));
			} else if (iniHor && fimApos) {
				calculo = diferencaHorasEmMinutos(horaFim, cargaHorFim);
			}
		}
		return calculo;
	}

	private void adicionarCriterioNaoFaturar(NativeSql sql, Collection<DadosNaoFaturar> naoFaturar, String aliasTGFITE) {
		StringBuffer criterio = new StringBuffer();
		criterio.append(" AND NOT (");
		int count = 0;
		for (Iterator<DadosNaoFaturar> iterator = naoFaturar.iterator(); iterator.hasNext();) {
			DadosNaoFaturar dadosNaoFaturar = iterator.next();

			// An index suffix keeps each OS/item parameter pair unique. The result is NOT
			// ((a.NUMOS = :NUMOS_0 AND a.NUMITEM = :NUMITE_0) OR ...).
			String paramNUMOS = String.format("NUMOS_%d", new Object[] { Integer.valueOf(count) });
			String paramNUMITEM = String.format("NUMITE_%d", new Object[] { Integer.valueOf(count) });

			if (count > 0) {
				criterio.append(" OR ");
			}
			criterio.append("(").append(aliasTGFITE).append(".NUMOS = :").append(paramNUMOS);
			criterio.append(" AND ").append(aliasTGFITE).append(".NUMITEM = :").append(paramNUMITEM).append(")");

			sql.setNamedParameter(paramNUMOS, dadosNaoFaturar.getNumOS());
			sql.setNamedParameter(paramNUMITEM, dadosNaoFaturar.getNumItem());

			count++;
		}
		criterio.append(")");

		// The criterion is spliced in where the SQL carries the nao_faturar marker comment.
		StringUtils.replaceString("/* ${nao_faturar} */", criterio.toString(), sql.getSqlBuf(), true);
	}
	
	/**
	 * "S" is returned only in mode "P" when the note's STATUSNOTA is not "L". Every other case
	 * returns "N".
	 */
	private String getProvisaoFinanceiroNota(String gerarFinanceiroNota, BigDecimal nuNota) throws Exception {
		if ("P".equals(gerarFinanceiroNota)) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if ("L".equals(cabVO.asString("STATUSNOTA")) == false)
				return "S"; 
		} 
		return "N";
	}
	
	private BigDecimal getLocalTributacaoCNAE(DynamicVO contratoVO) throws Exception {
		// The contract city is the default, or zero when it is unset. It is returned unchanged
		// when the parameter is off, the contract has no service, or no CNAE row is found.
		BigDecimal codCidadePrestacao = contratoVO.asBigDecimalOrZero("CODCID");
		String localTributacao = null;
		if (MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato").booleanValue()) {
			boolean issRetido = ("S".equals(contratoVO.asString("RETEMISS")));
			BigDecimal cnae = null;
			FinderWrapper finder = new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?",
					new Object[] { contratoVO.asBigDecimal("NUMCONTRATO") });
			Collection<?> produtoServicos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (produtoServicos.isEmpty())
				return codCidadePrestacao; 
			// Only the first service of the contract decides the CNAE.
			DynamicVO produtoServicoVO = (DynamicVO) produtoServicos.iterator().next();
			DynamicVO servicoVO = produtoServicoVO.asDymamicVO("Produto");
			if (servicoVO != null) {
				try {
					DynamicVO configuracaoEmpresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoEmpresa",
							new Object[] { servicoVO.asBigDecimal("CODPROD"), contratoVO.asBigDecimal("CODEMP") });
					cnae = configuracaoEmpresaVO.asBigDecimal("CNAE");
				} catch (FinderException e) {
					// If the company has no configuration for the product, the product's own CNAE
					// is used.
					cnae = servicoVO.asBigDecimal("CNAE");
				} 
				DynamicVO cnaeVO = null;
				try {
                    cnaeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CNAEEmpresa",
							new Object[] { contratoVO.asBigDecimal("CODEMP"), cnae });
				} catch (Exception e) {
				}
				if (cnaeVO != null) {
					// Which tax location applies depends on whether the contract retains ISS.
					localTributacao = issRetido ? cnaeVO.asString("LOCTRIBRETIDO") : cnaeVO.asString("LOCTRIBNORMAL");
					// "T" uses the partner's city and "P" uses the company's city. "E" uses the
					// contract's city, or the partner's city when that is unset. Any other value
					// keeps the default.
					if ("T".equals(localTributacao)) {
						codCidadePrestacao = contratoVO.asBigDecimal("Parceiro.CODCID");
					} else if ("P".equals(localTributacao)) {
						codCidadePrestacao = contratoVO.asBigDecimal("Empresa.Cidade.CODCID");
					} else if ("E".equals(localTributacao)) {
						codCidadePrestacao = contratoVO.asBigDecimal("CODCID") != null ? contratoVO.asBigDecimal("CODCID") : contratoVO.asBigDecimal("Parceiro.CODCID");
					} 
				} 
			} 
		} 
		return codCidadePrestacao;
	}
	
	private BigDecimal getPendenciasNota(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		BigDecimal pendencias = null;
		try {
			// This opens its own session, separate from any wrapper the caller holds.
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(VLRPENDENCIA)");
			sql.appendSql(" FROM (");
			sql.appendSql(" 	SELECT ");
			// Type "C" entries subtract. VALOR 100 with 40 settled gives -60 for "C" and 60
			// otherwise.
			sql.appendSql(" 		CASE WHEN PENDENCIA = 'C' THEN -1 * (VALOR - VLRACERTADO)");
			sql.appendSql(" 		ELSE (VALOR - VLRACERTADO)");
			sql.appendSql(" 		END AS VLRPENDENCIA");
			sql.appendSql("		FROM TCSPFP");
			sql.appendSql("		WHERE");
			sql.appendSql("		NUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("		AND (VALOR - VLRACERTADO) > 0");
			sql.appendSql(" )");
			// The derived table gets an alias only under dialect 1.
			if (jdbcWrapper.getDialect() == 1) {
				sql.appendSql(" AS PENDENCIA");
			}
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				pendencias = rset.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		} 
		// When no open entries exist, the SUM is null and the method returns zero.
		return BigDecimalUtil.getValueOrZero(pendencias);
	}
	
}
