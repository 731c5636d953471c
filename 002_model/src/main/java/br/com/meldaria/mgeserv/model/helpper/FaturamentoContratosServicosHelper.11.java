package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class FaturamentoContratosServicosHelper {
    /**
     * Tax values are divided by 100 with 32 significant digits, rounding half up, before the final
     * 2-place rounding.
     */
    private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean paramServComplAtualizaQtdAtendida;
    private double paramVlrMinCalIRF;
    private int paramTipFaturamentoContrato;

    /**
     * Price taken from the originating order item. The no-argument form gives zeros for all
     * fields.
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

    /**
     * Map key for the time spent per day per user. Only dataExec and codUsu take part in equals
     * and hashCode, so tempoGasto can be accumulated on the stored instance.
     */
    private static class TempoGastoDia {
        private Timestamp dataExec;
        private BigDecimal codUsu;
        private BigDecimal tempoGasto;

        public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
            // Both key parts must be non-null, because equals and hashCode dereference them.
            if (dataExec != null && codUsu != null) {
                this.dataExec = dataExec;
                this.codUsu = codUsu;
                this.tempoGasto = BigDecimal.ZERO;
            } else {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00341", new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else {
                TempoGastoDia t = (TempoGastoDia)o;
                return this.dataExec.equals(t.dataExec) && this.codUsu.equals(t.codUsu);
            }
        }

        @Override
        public int hashCode() {
            // The sum keeps equal keys at equal hashes, as the map lookup requires.
            return this.dataExec.hashCode() + this.codUsu.hashCode();
        }
    }

    /**
     * The earliest-due financial entry of nuNota supplies the DESDOBRAMENTO and DTNEG. If nuNota
     * has no financial entries, nothing is settled.
     */
    private void baixaPedido(DadosServicosAvulsos servico, BigDecimal nuNota) throws Exception {
        Boolean isContaSoftware = MGECoreParameter.getParameterAsBoolean("com.contrato.para.software");
        Collection<?> financeirosAtualizar = null;
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nuNota});
        finder.setOrderBy("this.DTVENC");
        Collection<?> itens = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!itens.isEmpty()) {
            DynamicVO finVO = (DynamicVO)itens.iterator().next();
            String desdobramento = finVO.asString("DESDOBRAMENTO");
            Timestamp dtNeg = finVO.asTimestamp("DTNEG");
            // With the software-contract parameter on, every entry of the service note with that
            // DESDOBRAMENTO is settled. Otherwise only the single entry servico.nuFin is settled.
            if (isContaSoftware.equals(Boolean.TRUE)) {
                financeirosAtualizar = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBRAMENTO = ?", new Object[]{servico.nuNota, desdobramento}));
            } else {
                financeirosAtualizar = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{servico.nuFin}));
            }

            Iterator<?> iterator = financeirosAtualizar.iterator();

            while(iterator.hasNext()) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity)iterator.next();
                DynamicVO finAtualizarVO = (DynamicVO)finEntity.getValueObject();
                finAtualizarVO.setProperty("DHBAIXA", dtNeg);
                // Each entry is settled for its full VLRDESDOB, dated with the negotiation date,
                // and tagged with nuNota as the duplicate number.
                finAtualizarVO.setProperty("VLRBAIXA", finAtualizarVO.asBigDecimal("VLRDESDOB"));
                finAtualizarVO.setProperty("NUMDUPL", nuNota);
                finEntity.setValueObject((EntityVO)finAtualizarVO);
            }

        }
    }

    /**
     * A null date does nothing. Open provisions of the contract due up to the end of that date's
     * month, and not tied to a note, are settled in full today by the current user.
     */
    private void baixarProvisaoAnterior(BigDecimal numContrato, Timestamp data) throws Exception {
        if (data != null) {
            Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
            Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());
            String criteria = null;
            // Type 0 settles only entries with RECDESP = 1. Any other type settles entries whose
            // RECDESP matches the contract's.
            if (this.paramTipFaturamentoContrato == 0) {
                criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = 1 AND this.NUNOTA IS NULL";
            } else {
                criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL";
            }

            Collection<?> fins = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", criteria, new Object[]{numContrato, dtFimMes}));
            Iterator<?> ite = fins.iterator();

            while(ite.hasNext()) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
                DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
                finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimal("CODEMP"));
                finVO.setProperty("DHBAIXA", dtBaixa);
                finVO.setProperty("VLRBAIXA", finVO.asBigDecimal("VLRDESDOB"));
                finVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
                finVO.setProperty("DTALTER", dtBaixa);
                finEntity.setValueObject((EntityVO)finVO);
            }

        }
    }

    /**
     * Returns the SEQUENCIA from the first row, 0 if that column is null, and 1 if the query
     * returns no row.
     */
    private BigDecimal buscaMenorSequenciaTGFVAR(BigDecimal nuNotaOrig, BigDecimal nuNota, BigDecimal sequencia, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queTGFVAR = null;
        ResultSet rset = null;

        try {
            queTGFVAR = new NativeSql(jdbcWrapper);
            queTGFVAR.loadSql(this.getClass(), "queTGFVAR.sql");
            queTGFVAR.setNamedParameter("NUNOTAORIG", nuNotaOrig);
            queTGFVAR.setNamedParameter("NUNOTA", nuNota);
            queTGFVAR.setNamedParameter("SEQUENCIAORIG", sequencia);
            // The query flag is the inverse of the parameter: IGNORAQTDATENDIDA = S when the
            // parameter is off.
            queTGFVAR.setNamedParameter("IGNORAQTDATENDIDA", this.paramServComplAtualizaQtdAtendida ? "N" : "S");
            rset = queTGFVAR.executeQuery();
            if (rset.next()) {
                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA"));
            }
        } finally {
            NativeSql.releaseResources(queTGFVAR);
            JdbcUtils.closeResultSet(rset);
        }

        return BigDecimal.ONE;
    }

    /**
     * Returns 0 when the executor has no row or a null CODVEND.
     */
    private BigDecimal buscaVendedorExecutante(BigDecimal codExec, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queExecVen = new NativeSql(jdbcWrapper);
        queExecVen.loadSql(this.getClass(), "queEXEC_VEN.sql");
        queExecVen.setNamedParameter("CODEXEC", codExec);
        ResultSet rset = null;
        BigDecimal codVend = BigDecimal.ZERO;

        try {
            rset = queExecVen.executeQuery();
            if (rset.next()) {
                codVend = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODVEND"));
            }
        } finally {
            NativeSql.releaseResources(queExecVen);
            JdbcUtils.closeResultSet(rset);
        }

        return codVend;
    }

    private DadosImpostoItemNota calculaDadosIRFItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
        DadosImpostoItemNota dadosImpostoIRF = null;
        // IRF is also gated by calculaISSPeloContrato. It needs TEMIRF = S and a nonzero PERCIRF,
        // and VLRTOT must be at least the minimum IRF parameter. Otherwise the result is null.
        if (this.cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF")) && contratoVO.asDouble("PERCIRF") != 0.0 && itemVO.asBigDecimalOrZero("VLRTOT").doubleValue() >= this.paramVlrMinCalIRF) {
            dadosImpostoIRF = new DadosImpostoItemNota();
            dadosImpostoIRF.nuNota = itemVO.asBigDecimal("NUNOTA");
            dadosImpostoIRF.tipoImposto = 8;
            dadosImpostoIRF.tipoIncidencia = 0;
            dadosImpostoIRF.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
            dadosImpostoIRF.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
            dadosImpostoIRF.setAliquota(contratoVO.asBigDecimal("PERCIRF"));
            // The division keeps 32 digits before rounding to cents: base 1000.00 at 1.5 gives
            // 15.00.
            dadosImpostoIRF.setValor(BigDecimalUtil.getRounded(dadosImpostoIRF.getBase().multiply(dadosImpostoIRF.getAliquota()).divide(BigDecimal.valueOf(100L), mathCtx), 2));
            dadosImpostoIRF.tipo = -1;
        }

        return dadosImpostoIRF;
    }

    private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
        return this.calculaDadosISSItem(itemVO, contratoVO, false);
    }

    /**
     * The stock refresh always runs first, even for an additional installment, which then returns
     * null and leaves ALIQISS and CODTRIBISS untouched.
     */
    private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO, boolean isParcelaAdicional) throws Exception {
        DynamicVO cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
        ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);
        if (isParcelaAdicional) {
            return null;
        } else {
            DadosImpostoItemNota dadosImpostoISS = null;
            BigDecimal codTribISS = BigDecimal.valueOf(7L);
            BigDecimal aliquotaISS = BigDecimal.ZERO;
            if (this.cfg.calculaISSPeloContrato) {
                if ("S".equals(contratoVO.asString("TEMISS")) && contratoVO.asDouble("PERCISS") != 0.0) {
                    // CODTRIBISS is 1 when the note header has ISS withheld, 0 when it does not,
                    // and stays 7 when the contract has no ISS.
                    if ("S".equals(cabVO.asString("ISSRETIDO"))) {
                        codTribISS = BigDecimal.valueOf(1L);
                    } else {
                        codTribISS = BigDecimal.valueOf(0L);
                    }

                    aliquotaISS = contratoVO.asBigDecimal("PERCISS");
                    dadosImpostoISS = new DadosImpostoItemNota();
                    dadosImpostoISS.nuNota = itemVO.asBigDecimal("NUNOTA");
                    dadosImpostoISS.tipoImposto = 4;
                    dadosImpostoISS.tipoIncidencia = 2;
                    dadosImpostoISS.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
                    dadosImpostoISS.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
                    dadosImpostoISS.setAliquota(aliquotaISS);
                    dadosImpostoISS.setValor(BigDecimalUtil.getRounded(dadosImpostoISS.getBase().multiply(dadosImpostoISS.getAliquota()).divide(BigDecimal.valueOf(100L), mathCtx), 2));
                } else {
                    codTribISS = BigDecimal.valueOf(7L);
                }
            }

            // A zero rate is stored as null on the item, not as 0. This also happens when ISS is
            // not calculated from the contract.
            if (aliquotaISS.doubleValue() == 0.0) {
                itemVO.setProperty("ALIQISS", null);
            } else {
                itemVO.setProperty("ALIQISS", aliquotaISS);
            }

            itemVO.setProperty("CODTRIBISS", codTribISS);
            return dadosImpostoISS;
        }
    }

    private Timestamp calculaDtProxFaturamento(String periodicidade) {
        return this.calculaDtProxFaturamento(periodicidade, null);
    }

    /**
     * The next date is counted from cfg.dtRef, not from today. L without a contract, and any
     * unknown code, falls back to one month.
     */
    private Timestamp calculaDtProxFaturamento(String periodicidade, DynamicVO contratoVO) {
        int meses;

        if ("B".equals(periodicidade)) {
            meses = 2;
        } else if ("T".equals(periodicidade)) {
            meses = 3;
        } else if ("Q".equals(periodicidade)) {
            meses = 4;
        } else if ("S".equals(periodicidade)) {
            meses = 6;
        } else if ("A".equals(periodicidade)) {
            meses = 12;
        } else if ("L".equals(periodicidade) && contratoVO != null) {
            // For L the date comes from the contract's DTTERMINO, and dtRef is ignored.
            return new Timestamp(TimeUtils.add(contratoVO.asTimestamp("DTTERMINO").getTime(), 1, 5));
        } else {
            meses = 1;
        }

        return new Timestamp(TimeUtils.add(this.cfg.dtRef.getTime(), meses, 2));
    }

    /**
     * Each conformity splits the matching note item into normal and overtime items. The original
     * item's QTDNEG is cut by the hours moved out, and each new item is linked through TGFVAR.
     */
    private void calculaHrDobradaConformidade(BigDecimal nuNota, Collection<DynamicVO> conformidades, Map<TempoGastoDia, TempoGastoDia> temposGastosDia, JdbcWrapper jdbcWrapper) throws Exception {
        Iterator<DynamicVO> iterator = conformidades.iterator();

        while(iterator.hasNext()) {
            DynamicVO itemOsVO = iterator.next();
            PrecoPedido precoPedido = this.calculaPrecoPedido(itemOsVO.asBigDecimalOrZero("NUMOS"), itemOsVO.asBigDecimalOrZero("CODSERV"), jdbcWrapper);
            BigDecimal sequencia = this.buscaMenorSequenciaTGFVAR(precoPedido.nuNota, nuNota, precoPedido.sequencia, jdbcWrapper);
            boolean isServicoComplementar = "S".equals(itemOsVO.asString("COBRAR")) && "N".equals(itemOsVO.asString("RETRABALHO"));
            // A complementary service is one with COBRAR = S and RETRABALHO = N. While the
            // parameter is off, its split items are linked with zero quantity attended.
            boolean zerarQtdAtendida = !this.paramServComplAtualizaQtdAtendida && isServicoComplementar;
            BigDecimal codServ = null;
            // When the order's product differs from the OS service, the note item and the split
            // items use the order's product code.
            if (precoPedido.codProd.longValue() != itemOsVO.asLong("CODSERV")) {
                codServ = precoPedido.codProd;
            } else {
                codServ = itemOsVO.asBigDecimalOrZero("CODSERV");
            }

            BigDecimal hrDobrada;
            Collection<?> itensNota = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.CODPROD = ?", new Object[]{nuNota, sequencia, codServ}));
            // Conformities whose item is not in the note at the found sequence are skipped
            // entirely.
            if (!itensNota.isEmpty()) {
                hrDobrada = this.foraDoHorario(itemOsVO.asBigDecimalOrZero("HRINICIAL"), itemOsVO.asBigDecimalOrZero("HRFINAL"), itemOsVO.asBigDecimalOrZero("CODSERV"), itemOsVO.asTimestamp("INICEXEC"), itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimalOrZero("TEMPGASTO"), itemOsVO.asBigDecimal("CODUSU"), temposGastosDia);
                // Overtime can never exceed the total time spent on the OS item.
                if (hrDobrada.intValue() > itemOsVO.asInt("TEMPGASTO")) {
                    hrDobrada = itemOsVO.asBigDecimalOrZero("TEMPGASTO");
                }

                // hrNormal is taken from TEMPGASTO minus the capped hrDobrada before either bonus
                // is deducted, so the overtime bonus never reduces normal time and the normal
                // bonus never reduces overtime.
                BigDecimal hrNormal = itemOsVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada);
                if (hrDobrada.intValue() > 0 && itemOsVO.asInt("QTDHORAEXTBONIF") > 0) {
                    hrDobrada = hrDobrada.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORAEXTBONIF")));
                }

                if (hrNormal.intValue() > 0 && itemOsVO.asInt("QTDHORABONIF") > 0) {
                    hrNormal = hrNormal.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORABONIF")));
                }

                PersistentLocalEntity itemEntity = (PersistentLocalEntity)itensNota.iterator().next();
                DynamicVO itemVO = (DynamicVO)itemEntity.getValueObject();
                if (hrNormal.intValue() > 0) {
                    // Minutes become hours rounded to 2 places: 90 minutes gives 1.50. QTDNEG is
                    // cut by that amount and never goes below zero, and VLRTOT is recomputed from
                    // the new QTDNEG.
                    BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrNormal.doubleValue() / 60.0, 2);
                    itemVO.setProperty("QTDNEG", itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
                    itemVO.setProperty("VLRTOT", BigDecimal.valueOf(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")).doubleValue()));
                    itemEntity.setValueObject((EntityVO)itemVO);
                    DynamicVO novoItemVO = this.gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrNormal, precoPedido.vlrUnit, false, itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);
                    this.gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrNormal);
                    this.alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
                }

                // itemVO still carries the QTDNEG already reduced by the normal block above, so
                // this block takes overtime off the remainder, again floored at zero, and
                // recomputes VLRTOT from it.
                if (hrDobrada.intValue() > 0) {
                    BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrDobrada.doubleValue() / 60.0, 2);
                    itemVO.setProperty("QTDNEG", itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
                    itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")));
                    itemEntity.setValueObject((EntityVO)itemVO);
                    DynamicVO novoItemVO = this.gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrDobrada, precoPedido.vlrUnit, true, itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);
                    this.gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrDobrada);
                    this.alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
                }
            }
        }

    }

    public static class DadosServicosAvulsos {
        private BigDecimal nuFin;
        private BigDecimal nuNota;
        private BigDecimal numOS;

        public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
            this.nuNota = nuNota;
            this.numOS = numOS;
            this.nuFin = nuFin;
        }

        public BigDecimal getNuFin() {
            return this.nuFin;
        }

        public BigDecimal getNuNota() {
            return this.nuNota;
        }

        public BigDecimal getNumOS() {
            return this.numOS;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public void setNumOS(BigDecimal numOS) {
            this.numOS = numOS;
        }
    }
}
