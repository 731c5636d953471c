package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {
    /**
     * 32 digits with HALF_UP keeps the division by 100 and the minutes remainder exact before
     * rounding to 2 places.
     */
    private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
    private BigDecimal paramServArredonda;
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelper;
    private List<BigDecimal> paramParceirosSemArredondamentoHoras;
    private List<BigDecimal> paramProjetosSemArredondamentoHoras;
    private boolean paramBuscaIssRetidoContrato;
    private boolean paramCalculaIssPeloContrato;
    private boolean paramContSoft;
    private double paramVlrMinCalIRF;

    private boolean paramCalcularImpostosViaProcedure;

    /**
     * The all-zero default instance stands for "no order price found".
     */
    private static class PrecoPedido {
        private BigDecimal codProd;
        private BigDecimal nuNota;
        private BigDecimal sequencia;
        private BigDecimal vlrUnit;

        public PrecoPedido() {
            this.vlrUnit = BigDecimal.ZERO;
            this.nuNota = BigDecimal.ZERO;
            this.sequencia = BigDecimal.ZERO;
            this.codProd = BigDecimal.ZERO;
        }

        public PrecoPedido(BigDecimal vlrUnit, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) {
            this.vlrUnit = vlrUnit;
            this.nuNota = nuNota;
            this.sequencia = sequencia;
            this.codProd = codProd;
        }
    }

    private void calculaIRF(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
        // The contract's IRF rate is used only when ISS is calculated by contract and the contract
        // has IRF with a non-zero rate.
        if (this.cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF")) && contratoVO.asDouble("PERCIRF") != 0.0D) {
            BigDecimal totVlrIRF = BigDecimal.ZERO;
            BigDecimal totBaseIRF = BigDecimal.ZERO;
            Collection<?> itensNota = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            Iterator<?> ite = itensNota.iterator();

            while(ite.hasNext()) {
                DynamicVO iteVO = (DynamicVO)ite.next();
                BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
                BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCIRF");
                // Rounded per item to 2 places. For example, 1234.56 at 1.5% is 18.5184, which
                // becomes 18.52. The summed total then goes through ajustarISS_IRF.
                BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100L), mathCtx), 2);
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
                dadosImposto.tipoImposto = 8;
                dadosImposto.tipoIncidencia = 0;
                dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBase(base);
                dadosImposto.setAliquota(aliquota);
                dadosImposto.setValor(valor);
                this.impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);
                totBaseIRF = totBaseIRF.add(base);
                totVlrIRF = totVlrIRF.add(valor);
            }

            totVlrIRF = this.impostosHelper.ajustarISS_IRF((CabecalhoNotaVO)cabVO.wrapInterface(CabecalhoNotaVO.class), totVlrIRF, 8);
            // IRF is kept only when the adjusted total is non-zero and reaches the minimum.
            // Otherwise the header is zeroed and the calculated IRF item rows are removed. Rows
            // marked DIGITADO = 'S' are kept.
            if (totVlrIRF.doubleValue() != 0.0D && totVlrIRF.doubleValue() >= this.paramVlrMinCalIRF) {
                cabVO.setProperty("BASEIRF", totBaseIRF);
                cabVO.setProperty("VLRIRF", totVlrIRF);
                // This reads back the VLRIRF just set, so the net value drops by the adjusted
                // total, not the raw sum of items.
                cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRIRF")));
            } else {
                cabVO.setProperty("BASEIRF", BigDecimal.ZERO);
                cabVO.setProperty("VLRIRF", BigDecimal.ZERO);

                try {
                    // CODIMP 8 with CODINC 0 matches the tipoImposto and tipoIncidencia written
                    // per item above. A FinderException here is swallowed, so the header still
                    // ends with zero IRF.
                    this.dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.CODIMP = ? and this.CODINC = ? and this.DIGITADO <> 'S'", new Object[]{cabVO.asBigDecimalOrZero("NUNOTA"), BigDecimal.valueOf(8L), BigDecimal.valueOf(0L)}));
                } catch (FinderException ignored) {
                }
            }
        }

    }

    private void calculaISS(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
        if (this.cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMISS")) && contratoVO.asDouble("PERCISS") != 0.0) {
            BigDecimal totVlrISS = BigDecimal.ZERO;
            BigDecimal totBaseISS = BigDecimal.ZERO;
            int codTribISS = 0;
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // Entities are loaded, not plain VOs, because each item row is written back through
            // setValueObject.
            Collection<?> itensNota = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            // CODTRIBISS is 1 when the header has ISS withheld, otherwise 0.
            if (codTribISS == 0 && "S".equals(cabVO.asString("ISSRETIDO"))) {
                codTribISS = 1;
            }

            PersistentLocalEntity itemEntity;
            DynamicVO iteVO;
            Iterator<?> ite = itensNota.iterator();
            while(ite.hasNext()) {
                itemEntity = (PersistentLocalEntity)ite.next();
                iteVO = (DynamicVO)itemEntity.getValueObject();
                BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
                BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCISS");
                BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100L), mathCtx), 2);
                iteVO.setProperty("ALIQISS", aliquota);
                iteVO.setProperty("VLRISS", valor);
                iteVO.setProperty("BASEISS", base);
                iteVO.setProperty("CODTRIBISS", BigDecimal.valueOf((long)codTribISS));
                iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));
                itemEntity.setValueObject((EntityVO)iteVO);
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
                dadosImposto.tipoImposto = 4;
                dadosImposto.tipoIncidencia = 2;
                dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBase(base);
                dadosImposto.setAliquota(aliquota);
                dadosImposto.setValor(valor);
                this.impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);
                totBaseISS = totBaseISS.add(base);
                totVlrISS = totVlrISS.add(valor);
            }

            totVlrISS = this.impostosHelper.ajustarISS_IRF((CabecalhoNotaVO)cabVO.wrapInterface(CabecalhoNotaVO.class), totVlrISS, 4);
            cabVO.setProperty("BASEISS", totBaseISS);
            cabVO.setProperty("VLRISS", totVlrISS);
            // BASEISS and VLRISS are always set on the header. VLRNOTA is reduced only when ISS is
            // withheld and non-zero, and there is no minimum as there is for IRF.
            if ("S".equals(cabVO.asString("ISSRETIDO")) && totVlrISS.doubleValue() != 0.0) {
                cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRISS")));
            }
        }

    }

    /**
     * Returns zero when the note has no items, because MIN yields null and is mapped to zero.
     */
    private BigDecimal calculaMenorVlrUnitITE(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queVlrUnit = new NativeSql(jdbcWrapper);
        queVlrUnit.appendSql("SELECT ");
        queVlrUnit.appendSql(" MIN(VLRUNIT) ");
        queVlrUnit.appendSql("FROM TGFITE ");
        queVlrUnit.appendSql("WHERE NUNOTA = :NUNOTA ");
        queVlrUnit.setNamedParameter("NUNOTA", nuNota);
        BigDecimal vlrUnit = BigDecimal.ZERO;
        ResultSet rset = null;

        try {
            rset = queVlrUnit.executeQuery();
            if (rset.next()) {
                vlrUnit = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
            }
        } finally {
            NativeSql.releaseResources(queVlrUnit);
            JdbcUtils.closeResultSet(rset);
        }

        return vlrUnit;
    }

    /**
     * When no row matches, returns an all-zero PrecoPedido. Only the first row is used.
     */
    private PrecoPedido calculaPrecoPedido(BigDecimal numOS, BigDecimal codServ, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql quePrecoPed = null;
        ResultSet rset = null;
        PrecoPedido precoPedido = new PrecoPedido();

        try {
            quePrecoPed = new NativeSql(jdbcWrapper);
            quePrecoPed.loadSql(this.getClass(), "quePrecoPed.sql");
            quePrecoPed.setNamedParameter("NUMOS", numOS);
            quePrecoPed.setNamedParameter("CODSERV", codServ);

            rset = quePrecoPed.executeQuery();
            if (rset.next()) {
                precoPedido = new PrecoPedido(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRUNIT")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPROD")));
            }
        } finally {
            NativeSql.releaseResources(quePrecoPed);
            JdbcUtils.closeResultSet(rset);
        }

        return precoPedido;
    }

    /**
     * Returns "F" when finance already has predictions (QTDPREV non-zero) or the contract is
     * missing. Returns "S" only when PARCELAQTD exceeds 1. For example, 1 gives 0 and "F", while 3
     * gives 2 and "S". An empty result falls through to the contract lookup.
     */
    private String calculaPrimeiraPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception {
        String primeiraPrev = "F";
        NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
        quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
        quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);
        ResultSet rset = null;

        try {
            rset = quelTGFFIN.executeQuery();
            boolean isEmpty = !rset.next();
            if (!isEmpty && rset.getInt("QTDPREV") != 0) {
                return primeiraPrev;
            }

            DynamicVO contratoVO;
            try {
                contratoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContrato});
            } catch (FinderException ignored) {
                return primeiraPrev;
            }

            double qtdPrev = 0.0;
            if (contratoVO.getProperty("PARCELAQTD") != null) {
                qtdPrev = (contratoVO.asDouble("PARCELAQTD") - 1.0) * 1.0;
                if (qtdPrev > 0.0) {
                    primeiraPrev = "S";
                }
            }
        } finally {
            NativeSql.releaseResources(quelTGFFIN);
            JdbcUtils.closeResultSet(rset);
        }

        return primeiraPrev;
    }

    // Whole hours, plus one more when the leftover fraction is 16 minutes or more.
    private BigDecimal calculaQtdNegArredondada(BigDecimal qtdNeg) {
        // Example: 2.30 h is 138 minutes, remainder 18, so the result is 3. 2.25 h leaves 15
        // minutes, so the result is 2. Only the fractional minutes count, so 16 minutes or more
        // always rounds up.
        return BigDecimalUtil.truncate(qtdNeg, 0).add(qtdNeg.multiply(BigDecimal.valueOf(60L)).remainder(BigDecimal.valueOf(60L), mathCtx).subtract(BigDecimal.valueOf(16L)).signum() == -1 ? BigDecimal.ZERO : BigDecimal.ONE);
    }

    /**
     * An empty note gives a null SUM, which is returned as zero.
     */
    private BigDecimal calculaTotalNegociado(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queQtdNeg = new NativeSql(jdbcWrapper);
        queQtdNeg.appendSql("SELECT SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA");
        queQtdNeg.setNamedParameter("NUNOTA", nuNota);
        BigDecimal qtdNeg = BigDecimal.ZERO;
        ResultSet rset = null;

        try {
            rset = queQtdNeg.executeQuery();
            if (rset.next()) {
                qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
            }
        } finally {
            NativeSql.releaseResources(queQtdNeg);
            JdbcUtils.closeResultSet(rset);
        }

        return qtdNeg;
    }

    /**
     * The rounding item and the single-service item are written before any tax or total step, so
     * those steps include them.
     */
    private void calculaValoresNota(BigDecimal nuNota, boolean medicao, JdbcWrapper jdbcWrapper) throws Exception {
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
        if (medicao) {
            // Rounding applies only when a service code for the extra item is configured
            // (non-zero) and neither the project nor the partner is in the no-rounding lists.
            boolean arredonda = !this.paramProjetosSemArredondamentoHoras.contains(cabVO.asBigDecimalOrZero("CODPROJ")) && this.paramServArredonda.intValue() != 0 && !this.paramParceirosSemArredondamentoHoras.contains(cabVO.asBigDecimal("CODPARC"));
            if (arredonda) {
                BigDecimal qtdNeg = this.calculaTotalNegociado(nuNota, jdbcWrapper);
                BigDecimal qtdArred = this.calculaQtdNegArredondada(qtdNeg);
                // The extra item is added only when rounding changed the total, so a note that is
                // already whole hours gets no item.
                if (qtdNeg.compareTo(qtdArred) != 0) {
                    // Minutes needed to reach the rounded total. 2.30 h rounded to 3 gives 0.70 ×
                    // 60 = 42. 2.25 h rounded to 2 gives −0.25 × 60 = −15, a negative quantity.
                    BigDecimal qtd = qtdArred.subtract(qtdNeg).multiply(BigDecimal.valueOf(60L));
                    // The extra item is priced at the lowest unit price on the note.
                    BigDecimal vlrUnit = this.calculaMenorVlrUnitITE(nuNota, jdbcWrapper);
                    this.gravaIteServicoAvulso(nuNota, this.paramServArredonda, BigDecimal.ZERO, qtd, vlrUnit, false, BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);
                }
            }
        }

        if (this.usaServicoUnico(cabVO)) {
            this.gravaIteServicoUnico(cabVO, jdbcWrapper);
        }

        // The contract's RETEMISS is used when the parameter is on and the note has a contract.
        // Otherwise the partner's value is copied, if different. This is settled before the note
        // is handed to the tax helper.
        if (this.paramBuscaIssRetidoContrato && cabVO.asInt("NUMCONTRATO") != 0) {
            DynamicVO conVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO")});
            cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS"));
        } else if (!cabVO.asString("ISSRETIDO").equals(cabVO.asString("Parceiro.RETEMISS"))) {
            cabVO.setProperty("ISSRETIDO", cabVO.asString("Parceiro.RETEMISS"));
        }

        this.impostosHelper.referenciarNota(cabVO, cabEntity);
        if (!this.paramCalcularImpostosViaProcedure) {
            this.impostosHelper.calcularISS(nuNota);
            this.impostosHelper.calcularINSS(nuNota);
            this.impostosHelper.calcularIRF(nuNota);
        }
        OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
        if ("C".equals(cabVO.asString("TipoOperacao.CALCICMS"))) {
            outrosImpostosHelper.calcular((CabecalhoNotaVO)cabVO.wrapInterface(CabecalhoNotaVO.class));
        }

        // Via procedure, the total is computed there and VLRNOTA is not written here.
        if (this.paramCalcularImpostosViaProcedure) {
            this.impostosHelper.calcularTotalNota(nuNota, BigDecimal.ZERO);
        } else {
            BigDecimal totalItens = this.impostosHelper.calcularTotalItens(nuNota, false);
            BigDecimal totalNota = this.impostosHelper.calcularTotalNota(nuNota, totalItens);
            cabVO.setProperty("VLRNOTA", totalNota);
            cabEntity.setValueObject((EntityVO)cabVO);
        }

        double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota((CabecalhoNotaVO)cabVO.wrapInterface(CabecalhoNotaVO.class));
        if (vlrImpostoMensal > 0.0) {
            // The monthly retained tax is subtracted after the note total, and the result is
            // rounded to 2 places.
            cabVO.setProperty("VLRNOTA", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)), 2));
            cabEntity.setValueObject((EntityVO)cabVO);
        }

        // The flag tells confirmation not to compute monthly taxes again, since they were already
        // handled above. It must be set before recalculating finance and confirming.
        JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
        this.recalculaValorFinanceiro(cabVO);
        if (this.cfg.confirmaNota) {
            this.confirmaNotaSemTX(nuNota);
        }

        this.impostosHelper.atualizaCFO(nuNota);
    }

    private void calcularImpostos(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        // The full ICMS path runs only when ISS is not taken from the contract, and either
        // ContSoft is off or the ISS-by-contract parameter is on.
        if (!this.cfg.calculaISSPeloContrato && (!this.paramContSoft || this.paramCalculaIssPeloContrato)) {
            this.impostosHelper.setMeldaria(false);
            this.impostosHelper.carregarNota(nuNota, true);
            this.impostosHelper.calculaICMS(true);
            // The entity is reloaded so the monthly-tax step reads the header as the ICMS
            // calculation left it.
            cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        } else {
            CabecalhoNotaVO cabVO = (CabecalhoNotaVO)((DynamicVO)cabEntity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
            OutrosImpostosNotaHelpper outrosImpostosNotaHelpper = new OutrosImpostosNotaHelpper();
            outrosImpostosNotaHelpper.calcular(cabVO);
            if (ImpostosHelpper.getTotalOutrosImpostosNota(nuNota) != 0.0D) {
                this.impostosHelper.setMeldaria(false);
                this.impostosHelper.referenciarNota(cabVO, cabEntity);
                BigDecimal totalItens = this.impostosHelper.calcularTotalItens(nuNota, false);
                BigDecimal totalNota = this.impostosHelper.calcularTotalNota(nuNota, totalItens);
                // A zero or negative recomputed total leaves VLRNOTA unchanged.
                if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0.0) {
                    cabVO.setProperty("VLRNOTA", totalNota);
                    cabEntity.setValueObject(cabVO);
                }
            }

            // IRF is marked withheld before INSS is calculated on this path. VLRINSS is then
            // deducted from VLRNOTA.
            cabVO.setProperty("IRFRETIDO", "S");
            this.impostosHelper.setMeldaria(false);
            this.impostosHelper.referenciarNota(cabVO, cabEntity);
            this.impostosHelper.calcularINSS(nuNota);
            cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRINSS")));
            cabEntity.setValueObject(cabVO);
        }

        // The monthly-tax suppression flag is set on both branches, so confirmation never
        // recalculates monthly taxes after this method.
        if (this.cfg.impostosMensais) {
            CabecalhoNotaVO cabVO = (CabecalhoNotaVO)((DynamicVO)cabEntity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
            OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
            double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota(cabVO);
            if (vlrImpostoMensal > 0.0) {
                cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
                cabEntity.setValueObject(cabVO);
            }

            JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
        } else {
            JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
        }

    }
}
