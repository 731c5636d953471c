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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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
    
    /**
     * Pairs a service order number with an item number.
     */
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

    /**
     * Needs the note's Natureza and its Servico to be set. The item starts as one unit of that
     * service, with taxes and cost at zero.
     */
    private DynamicVO inicializaItemVO(DynamicVO cabVO) throws Exception {
    	DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
    	DynamicVO servicoVO = naturezaVO.asDymamicVO("Servico");

        DynamicVO itemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
        itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
        itemVO.setProperty("USOPROD", "S");
        itemVO.setProperty("CODCFO", BigDecimal.ZERO);
        itemVO.setProperty("QTDNEG", BigDecimal.ONE);
        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
        itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
        itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
        itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
        itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
        itemVO.setProperty("PENDENTE", "N");
        itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        itemVO.setProperty("RESERVA", "N");
        itemVO.setProperty("STATUSNOTA", "A");
        itemVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        itemVO.setProperty("CODPROD", servicoVO.asBigDecimal("CODPROD"));
        itemVO.setProperty("CODVOL", servicoVO.asString("CODVOL"));
        itemVO.setProperty("QTDNEG", BigDecimal.ONE);
        itemVO.setProperty("VLRCUS", BigDecimal.ZERO);

        return itemVO;
    }

    /**
     * Links the item to its own note, since NUNOTA and NUNOTAORIG are the same. It starts with
     * nothing attended.
     */
    private void incruirTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal sequenciaOrig) throws Exception {
        DynamicVO variosPedidosVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        variosPedidosVO.setProperty("NUNOTA", nuNota);
        variosPedidosVO.setProperty("NUNOTAORIG", nuNota);
        variosPedidosVO.setProperty("SEQUENCIA", sequencia);
        variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
        variosPedidosVO.setProperty("STATUSNOTA", "A");
        variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
        variosPedidosVO.setProperty("CUSATEND", BigDecimal.ZERO);
        variosPedidosVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
        dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)variosPedidosVO);
    }

    private BigDecimal proximaSequenciaIte(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        BigDecimal seq = BigDecimal.ONE;
        NativeSql queMaxSeq = null;
        ResultSet rset = null;
        try {
            queMaxSeq = new NativeSql(jdbcWrapper);
            queMaxSeq.appendSql("SELECT ");
            queMaxSeq.appendSql("  MAX(SEQUENCIA) AS SEQUENCIA ");
            queMaxSeq.appendSql("FROM TGFITE ");
            queMaxSeq.appendSql("WHERE NUNOTA = :NUNOTA ");
            queMaxSeq.setNamedParameter("NUNOTA", nuNota);
            rset = queMaxSeq.executeQuery();
            if (rset.next()) {
                // MAX returns null when the note has no items, which becomes zero, so the first
                // item gets sequence 1.
                seq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")).add(BigDecimal.ONE);
            }
        } finally {
            NativeSql.releaseResources(queMaxSeq);
            JdbcUtils.closeResultSet(rset);
        }

        return seq;
    }

    private void recalculaTotalNota(BigDecimal nuNota, BigDecimal valorNF, BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception {
        BigDecimal vlrProp = BigDecimalUtil.getValueOrZero(valorNF);
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
        DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
        BigDecimal codProj = cabVO.asBigDecimal("CODPROJ");
        // Rounding applies only when the note's project is not in the exempt list and the rounding
        // parameter is nonzero. Both fields must be loaded before this runs.
        boolean arredonda = !paramProjetosSemArredondamentoHoras.contains(codProj) && paramServArredonda.intValue() != 0;
        if (arredonda) {
            BigDecimal qtdNeg = calculaTotalNegociado(nuNota, jdbcWrapper);
            BigDecimal qtdArred = calculaQtdNegArredondada(qtdNeg);
            if (qtdNeg.compareTo(qtdArred) != 0) {
                // The hour difference is multiplied by 60 before it is recorded, so a negotiated
                // total of 1.25 rounded to 1.5 passes 15. The item's value is added to the note
                // total.
                BigDecimal vlrTotalIte = gravaITENaoConformidade(nuNota, numContrato, this.paramServArredonda, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, qtdArred.subtract(qtdNeg).multiply(BigDecimal.valueOf(60L)), false, jdbcWrapper);
                vlrProp = vlrProp.add(vlrTotalIte);
            }
        }
        cabVO.setProperty("VLRNOTA", vlrProp);
        if (this.cfg.calculaISSPeloContrato) {
            NativeSql queSomaISSeIRF = new NativeSql(jdbcWrapper);
            queSomaISSeIRF.loadSql(getClass(), "queSomaISSeIRF.sql");
            queSomaISSeIRF.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = null;
            try {
                rset = queSomaISSeIRF.executeQuery();
                if (rset.next()) {
                    cabVO.setProperty("BASEISS", rset.getBigDecimal("BASEISS"));
                    cabVO.setProperty("VLRISS", rset.getBigDecimal("VLRISS"));
                    cabVO.setProperty("VLRIRF", rset.getBigDecimal("VLRIRF"));
                }
            } finally {
                NativeSql.releaseResources(queSomaISSeIRF);
                JdbcUtils.closeResultSet(rset);
            }
            // This reads the VLRISS just loaded by the query, so it must stay after that block.
            // Retained ISS is taken off the VLRNOTA set above only when it is nonzero.
            if (this.paramConsideraImpRetidoNota && 
              "S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0.0D)
              cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRISS"))); 
            DynamicVO contratoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
            // IRF is worked out after the ISS fields are filled, from the note values as they are
            // at this point.
            calculaIRF(cabVO, contratoVO);
        }
        // Every change to cabVO above is saved only here, in one write.
        cabEntity.setValueObject((EntityVO)cabVO);
    }

    private void recalculaValorFinanceiro(DynamicVO cabVO) throws Exception {
        Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder( new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO
              .asBigDecimal("NUNOTA") }));
        // With exactly one installment, its amount is set straight to the note total. With none or
        // several, CentralFinanceiro recalculates them.
        if (financeiros.size() == 1) {
            PersistentLocalEntity finEntity = (PersistentLocalEntity)financeiros.iterator().next();
            DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
            finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRNOTA"));
            finEntity.setValueObject((EntityVO)finVO);
        } else {
            CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(cabVO, null);
            centralFinanceiro.recalculaValorFinanceiro(1, "N", AuthenticationInfo.getCurrent().getUserID());
        }
    }

    private void registrarProxFat(BigDecimal numContrato) throws Exception {
        PersistentLocalEntity contratoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Contrato", new Object[] { numContrato });
        DynamicVO contratoVO = (DynamicVO)contratoEntity.getValueObject();
        // The next reference date is based on the contract's TIPO and the contract itself.
        contratoVO.setProperty("DTREFPROXFAT", calculaDtProxFaturamento(contratoVO.asString("TIPO"), contratoVO));
        contratoEntity.setValueObject((EntityVO)contratoVO);
    }

    private void registrarProxFatParcelaAdicional(DynamicVO parcelaVO) throws Exception {
        PersistentLocalEntity parcelaAdicEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ParcelaAdicional", new Object[] { parcelaVO
              .asBigDecimal("NUMCONTRATO"), parcelaVO.asBigDecimal("SEQUENCIA") });
        // Updates the passed VO in place before saving it, so the caller sees the new REFERENCIA.
        parcelaVO.setProperty("REFERENCIA", calculaDtProxFaturamento(parcelaVO.asString("PERIODICIDADE")));
        parcelaAdicEntity.setValueObject((EntityVO)parcelaVO);
    }

    private void updateQtdEntregueItensPendentes(BigDecimal nuNota) throws Exception {
            updateQtdEntregueItensPendentes(Arrays.asList(nuNota));
    }

    private void updateQtdEntregueItensPendentes(Collection<?> nuNotas) throws Exception {
    	
    	// With an empty list there is nothing to close, and no empty inCollection filter is built.
    	if( nuNotas.isEmpty() ) {
    		return;
    	}
    	
        // Selects pending items whose remainder, rounded to 4 decimals, is at most 0.0001 but not
        // zero. Slight over-deliveries also match. For example, QTDNEG 1 with QTDENTREGUE 0.9999
        // leaves 0.0001 and is closed.
        Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA inCollection[0]"

                + " AND ROUND(this.QTDNEG - this.QTDENTREGUE,4) <= 0.0001"
                + " AND ROUND(this.QTDNEG - this.QTDENTREGUE,4) <> 0"
                + " AND this.PENDENTE = 'S'", new Object[] { nuNotas } ) );

        Iterator<?> iterator = itensPendentes.iterator();
        while (iterator.hasNext()) {
            PersistentLocalEntity itemEntity = (PersistentLocalEntity)iterator.next();
            DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
            itemVO.setProperty("QTDENTREGUE", itemVO.asBigDecimalOrZero("QTDNEG"));
            itemEntity.setValueObject((EntityVO)itemVO);
        }
    }

    private void validarConfiguracoes() throws Exception {
        // Uppercasing happens before anything reads the series. A null series stays null.
        if (this.cfg.usarSerieMaiuscula)
            this.cfg.serie = (this.cfg.serie == null) ? null : this.cfg.serie.toUpperCase(); 
        if (this.cfg.codTipOper == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00336",  new Exception("É necessário selecionar o Tipo de Operação !")); 
        if (this.cfg.codTipTit == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00337", new Exception("É necessário selecionar o Tipo de Título !")); 
        if (this.cfg.codTipVenda == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00338", new Exception("É necessário selecionar o Tipo de Venda !")); 
        if (this.cfg.dtFat == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00339", new Exception("É necessário informar a data do faturamento !")); 
        // The reference date defaults to the billing date when none is given.
        if (this.cfg.dtRef == null)
            this.cfg.setDtRef(this.cfg.dtFat); 
    }

    private void validarNumeracaoFatContratos(BigDecimal codEmp, JdbcWrapper jdbcWrapper) throws Exception {
    	DynamicVO topVO = getTipoOperacao();
    	validarNumeracaoFatContratos(topVO, codEmp, jdbcWrapper);
    }
    
    /**
     * Takes the numbering settings from the operation type and uses cfg.serie as it stands. That
     * series is uppercase only if validarConfiguracoes has already run.
     */
    private void validarNumeracaoFatContratos(DynamicVO topVO, BigDecimal codEmp, JdbcWrapper jdbcWrapper) throws Exception {
        NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota(BigDecimal.ZERO, codEmp, topVO
              .asBigDecimal("CODMODNF"), topVO.asBigDecimal("CODMODDOC"), null, null, topVO
              .asString("BASENUMERACAO"), topVO.asString("TIPONUMERACAO"), topVO
              .asBigDecimal("CODTIPOPER"), topVO.asString("VALIDADATA"), this.cfg.serie);
        NumeracaoNotaHelper numHelper = new NumeracaoNotaHelper();
        numHelper.buscaTGFNUM(paramNota, AuthenticationInfo.getCurrent().getUserID(), jdbcWrapper, false);
    }

    private void validarRestricaoExcecao(DynamicVO cabVO) throws Exception {
        BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
        Boolean temRestricao = this.temRestricaoPorTop.get(codTipOper);
        // The result is cached per operation type for the life of this helper, so RestricaoTop is
        // read once per CODTIPOPER. A missing CODTIPOPER is cached under zero.
        if (temRestricao == null) {
            Collection<?> restricoesTop = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RestricaoTop", 
                  "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N')", new Object[] { codTipOper }));

            // Only rows with RESTRICAO 'S' or 'N' count as a restriction.
            temRestricao = Boolean.valueOf(!restricoesTop.isEmpty());
            this.temRestricaoPorTop.put(codTipOper, temRestricao);
        }
        if (temRestricao.booleanValue())
            RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo.getCurrent().getUserID()); 
    }

    private BigDecimal verificaCargaHoraria(BigDecimal cargaHorIni, BigDecimal cargaHorFim, BigDecimal horaIni, 
    										BigDecimal horaFim) throws Exception {
        BigDecimal calculo = BigDecimal.ZERO;
        // Hours are compared as whole numbers, so fractional parts are dropped. Ranges are
        // inclusive at both ends.
        boolean iniHor = (horaIni.intValue() >= cargaHorIni.intValue() && horaIni.intValue() <= cargaHorFim.intValue());
        boolean fimHor = (horaFim.intValue() >= cargaHorIni.intValue() && horaFim.intValue() <= cargaHorFim.intValue());
        // Returns zero when both times fall inside the window. It also returns zero for
        // combinations not listed below, such as a start after the window with an end inside it.
        if (!iniHor || !fimHor) {
            boolean iniAnt = (horaIni.intValue() < cargaHorIni.intValue());
            boolean iniApos = (horaIni.intValue() > cargaHorFim.intValue());
            boolean fimAnt = (horaFim.intValue() < cargaHorIni.intValue());
            boolean fimApos = (horaFim.intValue() > cargaHorFim.intValue());
            // Starts before the window and ends inside it: only the part before the window counts.
            if (iniAnt && fimHor) {
                calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni);
            } else if ((iniAnt && fimAnt) || (iniApos && fimApos)) {
                calculo = diferencaHorasEmMinutos(horaFim, horaIni);
            } else if (iniAnt && fimApos) {
                calculo = diferencaHorasEmMinutos(cargaHorIni, horaIni).add(
                        diferencaHorasEmMinutos(horaFim, cargaHorFim));
            } else if (iniHor && fimApos) {
                calculo = diferencaHorasEmMinutos(horaFim, cargaHorFim);
            }
        }

        return calculo;
    }

    @SuppressWarnings("unused")
	private void adicionarCriterioNaoFaturar(NativeSql sql, Collection<DadosNaoFaturar> naoFaturar, String aliasTGFITE) {
    	StringBuffer criterio = new StringBuffer();
    	criterio.append(" AND NOT (");
    	int count = 0;
    	for (DadosNaoFaturar dadosNaoFaturar : naoFaturar) {
    		String paramNUMOS = String.format("NUMOS_%d", count);
    		String paramNUMITEM = String.format("NUMITE_%d", count);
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
    	StringUtils.replaceString("/* ${nao_faturar} */", criterio.toString(), sql.getSqlBuf(), true);
    }

    private String getProvisaoFinanceiroNota(String gerarFinanceiroNota, BigDecimal nuNota) throws Exception {
    	if( "P".equals(gerarFinanceiroNota) ) {
	    	DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	    	// Returns "S" only when the mode is "P" and the note is not yet at status "L". Every
	    	// other case returns "N".
	    	if( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
	    		return "S";
	    	}
    	}
    	
    	return "N";
    }

    private BigDecimal getLocalTributacaoCNAE(DynamicVO contratoVO) throws Exception
    {
    	// This is the fallback city. It is used when the parameter is off, the contract has no
    	// service, or no CNAEEmpresa row is found. A missing CODCID gives zero.
    	BigDecimal codCidadePrestacao = contratoVO.asBigDecimalOrZero("CODCID");
    	String localTributacao = null;
    	if ( MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato") )
    	{
    		boolean issRetido = "S".equals( contratoVO.asString("RETEMISS") );
    		BigDecimal cnae = null;
    		FinderWrapper finder = new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ?", new Object[] { contratoVO.asBigDecimal("NUMCONTRATO") });
    		Collection<?> produtoServicos = dwfEntityFacade.findByDynamicFinderAsVO( finder );
    		
    		if ( produtoServicos.isEmpty() )
    			return codCidadePrestacao;

    		// Only the first service of the contract decides the CNAE.
    		DynamicVO produtoServicoVO = (DynamicVO) produtoServicos.iterator().next();

    		DynamicVO servicoVO = produtoServicoVO.asDymamicVO("Produto");
    		if ( servicoVO != null )
    		{
    			try
        		{
            		// The company-specific CNAE for the product wins. The product's own CNAE is
            		// used only when no ConfiguracaoEmpresa row exists.
            		DynamicVO configuracaoEmpresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ConfiguracaoEmpresa", new Object[] { servicoVO.asBigDecimal("CODPROD"), contratoVO.asBigDecimal("CODEMP") } );
            		cnae = configuracaoEmpresaVO.asBigDecimal("CNAE");
        		}
        		catch (FinderException e)
        		{
            		cnae = servicoVO.asBigDecimal("CNAE");
        		}
        		
        		DynamicVO cnaeVO = null;
        		try
        		{
        			cnaeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CNAEEmpresa", new Object[] { contratoVO.asBigDecimal("CODEMP"), cnae } );
        		}
        		catch (Exception e)
        		{
        			//Caso nao encontre o CNAEEmpresa mantem o CODCID preenchido.
        		}
        		
        		if ( cnaeVO != null )
        		{
        			//Indica tipo de localidade.
        			//[T] Cidade de tributação do destinatário.
        			//[P] Cidade do prestador do serviço.
        			//[E] Ultilizar o campo de Cidade de Prestação de serviço.
        			
        			localTributacao = issRetido ? cnaeVO.asString("LOCTRIBRETIDO") : cnaeVO.asString("LOCTRIBNORMAL");
        			
        			if ( "T".equals(localTributacao) )
        			{
        				codCidadePrestacao = contratoVO.asBigDecimal("Parceiro.CODCID");
        			}
        			else if ( "P".equals(localTributacao) )
        			{
        				codCidadePrestacao = contratoVO.asBigDecimal("Empresa.Cidade.CODCID");
        			}
        			else if ( "E".equals(localTributacao) )
        			{
        				// E uses the contract's own city and falls back to the partner's city when
        				// the contract has none.
        				codCidadePrestacao = contratoVO.asBigDecimal("CODCID") != null ?
        						contratoVO.asBigDecimal("CODCID") : contratoVO.asBigDecimal("Parceiro.CODCID");
        			}
        		}
    		}
    	}
    	
    	return codCidadePrestacao;
    }
}
