package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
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
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Bills service orders from their source notes. faturasGeradas and mensagens are rebuilt on each
 * billing call, and cfg must be set before faturarServicosConformidade runs.
 */
public class FaturamentoContratosServicosHelper {

    private Collection<BigDecimal> faturasGeradas;
    private Collection<String> mensagens;
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public static class DadosServicosAvulsos {
        private BigDecimal nuFin;
        private BigDecimal nuNota;
        private BigDecimal numOS;

        /**
         * The argument order is (nuNota, numOS, nuFin), not the order the fields are declared in.
         */
        public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
            this.nuNota = nuNota;
            this.numOS = numOS;
            this.nuFin = nuFin;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public BigDecimal getNumOS() {
            return numOS;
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

    public static class DadosServicosAvulsosNCC {
        private BigDecimal nuNota;
        private BigDecimal numItem;
        private BigDecimal numOS;

        /**
         * The argument order is (nuNota, numOS, numItem).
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

    public static class DadosNaoFaturar {
        private BigDecimal numOS;
        private BigDecimal numItem;

        /**
         * Identifies one OS item by (numOS, numItem); the billing helpers receive these items as
         * the naoFaturar collection.
         */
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
     * Map key for time spent per execution day and user; tempoGasto starts at zero and is
     * accumulated per key.
     */
    private static class TempoGastoDia {

        private BigDecimal codUsu;
        private BigDecimal tempoGasto;
        private Timestamp dataExec;

        public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
            // Both key fields are required because equals and hashCode dereference them without
            // null checks.
            if (dataExec == null || codUsu == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341", new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
            }
            this.dataExec = dataExec;
            this.codUsu = codUsu;
            this.tempoGasto = BigDecimal.ZERO;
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
            return dataExec.hashCode() + codUsu.hashCode();
        }

    }

    /**
     * Requires cfg.dtFat and at least one service. One combined invoice is built only when
     * cfg.gerarUnicaFatura is set and the first service's note has TIPFATSERV "A"; otherwise each
     * service is billed on its own.
     */
    public void faturarServicosConformidade(Collection<DadosServicosAvulsos> servicos, Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes, Collection<DadosNaoFaturar> naoFaturar) throws Exception {

        if (cfg.dtFat == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00293", new Exception((new StringBuilder("É necessário informar a data do faturamento !")).toString()));
        if (servicos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00294", new Exception("Ao menos um serviço deve ser selecionado para faturamento."));
        }

        // Reset per call, so faturasGeradas lists only the invoices from this run.
        faturasGeradas = new ArrayList<BigDecimal>();
        mensagens = new ArrayList<String>();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);
            // The session property is set only when monthly taxes are turned off in cfg.
            if (cfg.impostosMensais == false)
                JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
            br.com.meldaria.modelcore.comercial.CentralFaturamento centralFaturamento = new CentralFaturamento();
            // The first service's note decides the billing path and supplies the partner and TOP
            // for the combined invoice.
            final DynamicVO firstCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{((DadosServicosAvulsos) servicos.iterator().next()).nuNota});
            if (cfg.gerarUnicaFatura && "A".equals(firstCabVO.asString("TipoOperacao.TIPFATSERV"))) {
                // An explicit cfg.codTipOper overrides the destination TOP configured on the first
                // note's operation type.
                final BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
                final CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
                cfgFat.setDtEntSai(cfg.dtFat);
                // The destination TOP is used only when no explicit TOP was given.
                cfgFat.setUsaTopDestino(cfg.codTipOper == null);
                cfgFat.setCodTipOper(codTop);
                cfgFat.setUmaNotaPorPedido(false);
                cfgFat.setUmaNota(false);
                cfgFat.setFaturandoServico(true);
                centralFaturamento.setConfiguracaoFaturamento(cfgFat);
                final Map<BigDecimal, DadosServicosAvulsos> servicosPorNota = new HashMap<BigDecimal, FaturamentoContratosServicosHelper.DadosServicosAvulsos>();
                final Collection<BigDecimal> notas = new HashSet<BigDecimal>();
                final BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
                // A partner with no ComplementoParc record, or with no DIAPAG, gets no due date
                // set here.
                try {
                    DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
                    if (cplVO.getProperty("DIAPAG") != null) {
                        cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
                    }
                } catch (javax.ejb.FinderException e) {
                }
                final Collection<BigDecimal> numOSs = new HashSet<BigDecimal>();
                for (final DadosServicosAvulsos servico : servicos) {
                    if (!servicosPorNota.containsKey(servico.nuNota)) {
                        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
                        // Without an explicit TOP, every source note must have a destination TOP
                        // configured.
                        if (cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00297", new Exception((new StringBuilder("TOP p/Faturamento da TOP ")).append(cabVO.asString("TipoOperacao.DESCROPER")).append(" não configurada.").toString()));
                        }
                        // All source notes must resolve to the same partner as the first note,
                        // because the combined invoice has a single partner.
                        if (codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00298", new Exception((new StringBuilder("Programa não está preparado para juntar parceiros diferentes.")).toString()));
                        }
                        // Without an explicit TOP, all source notes must share one destination
                        // TOP.
                        if (cfg.codTipOper == null && codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00299", new Exception((new StringBuilder("Programa não está preparado para juntar TOP p/Faturamento diferentes.")).toString()));
                        }
                        // Registers the source note with the billing central; fatura2 below bills
                        // the notes registered here.
                        centralFaturamento.abreCabecalhoNotaOrigem(cabVO.asBigDecimal("NUNOTA"), false);
                        notas.add(servico.nuNota);
                    }
                    // Every service's OS is collected, including several OS on the same note.
                    numOSs.add(servico.numOS);
                }
                if (!notas.isEmpty()) {
                    // Carries the generated invoice number out of the transaction block.
                    final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbcWrapper = null;
                            try {
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                BigDecimal codParc = firstCabVO.asBigDecimal("CODPARC");
                                cfgFat.setCodParcDestino(getCodParc(centralFaturamento, codParc, codTop));
                                cfgFat.setDtFaturamento(cfg.dtFat);
                                cfgFat.setConfirmarNota(false);
                                cfgFat.setUmaNotaPorPedido(false);
                                cfgFat.setUmaNota(false);
                                cfgFat.setTipMov("P");
                                cfgFat.setTipMovDest("V");
                                cfgFat.setCodTipOper(codTop);
                                cfgFat.setSerie(cfg.serie);
                                cfgFat.setFaturandoServico(true);
                                if (cfg.codTipOper != null) {
                                    cfgFat.setUsaTopDestino(false);
                                }
                                centralFaturamento.setConfiguracaoFaturamento(cfgFat);
                                // Order items are updated from the OS data before fatura2 reads
                                // them.
                                atualizaItensPedidoMed(numOSs, notas, naoFaturar, jdbcWrapper);
                                // Only the first note number in the returned set is processed.
                                Set<BigDecimal> setNunota = centralFaturamento.fatura2(notas, firstCabVO.asBigDecimal("NUNOTA"), jdbcWrapper);
                                if (setNunota != null && setNunota.size() > 0) {
                                    nuNota.setWrapperReference(setNunota.iterator().next());
                                    // A zero or null note number skips all the post-processing
                                    // below.
                                    if (BigDecimalUtil.getValueOrZero(nuNota.getWrapperReference()).intValue() != 0) {
                                        // Captured before any conformity item is inserted. The
                                        // removal further down deletes every item numbered below
                                        // this value, so only items added from this point on stay
                                        // on the invoice.
                                        final BigDecimal proxSequencia = proximaSequenciaIte(nuNota.getWrapperReference(), jdbcWrapper);
                                        final Map<TempoGastoDia, TempoGastoDia> temposGastosDia;
                                        final Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(numOSs, naoFaturar);
                                        final Collection<DynamicVO> naoConformidades;
                                        // When there are no customer non-conformity services,
                                        // naoConformidades stays null and preparaTempoGasto
                                        // receives null.
                                        if (!servicosNaoConformidadeClientes.isEmpty()) {
                                            naoConformidades = getServicosAvulsosNaoConformidade(servicosNaoConformidadeClientes);
                                            temposGastosDia = preparaTempoGasto(conformidades, naoConformidades);
                                        } else {
                                            naoConformidades = null;
                                            temposGastosDia = preparaTempoGasto(conformidades, null);
                                        }
                                        calculaHrDobradaConformidade(nuNota.getWrapperReference(), conformidades, temposGastosDia, jdbcWrapper);
                                        if (!servicosNaoConformidadeClientes.isEmpty()) {
                                            incluiItensNaoConformidade(nuNota.getWrapperReference(), true, servicosNaoConformidadeClientes, naoConformidades, temposGastosDia, jdbcWrapper);
                                        }
                                        // Drops the items fatura2 created, leaving the items
                                        // inserted by the two steps above.
                                        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA < ?", new Object[]{nuNota.getWrapperReference(), proxSequencia}));
                                        // Totals are recalculated only after the replaced items
                                        // are gone.
                                        calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);
                                        atualizaTCSFAT(nuNota.getWrapperReference(), conformidades, jdbcWrapper);
                                        // Zero-quantity items are removed after the totals and
                                        // TCSFAT update, not before.
                                        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", new Object[]{nuNota.getWrapperReference()}));
                                        updateQtdEntregueItensPendentes(notas);
                                        gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
                                        gravaComissaoMultipla(nuNota.getWrapperReference(), jdbcWrapper);
                                        atualizaCidadeISS(nuNota.getWrapperReference());
                                    }
                                }
                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                            }
                        }
                    });
                    if (nuNota.getWrapperReference() != null)
                        faturasGeradas.add(nuNota.getWrapperReference());
                }
            } else {
                // Each service gets its own configuration and its own execWithTX block. An
                // exception stops the loop, and the invoices from earlier iterations are already
                // added to faturasGeradas.
                for (DadosServicosAvulsos servico : servicos) {
                    final CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
                    cfgFat.setDtEntSai(cfg.dtFat);
                    cfgFat.setUsaTopDestino(true);
                    cfgFat.setDtFaturamento(cfg.dtFat);
                    cfgFat.setConfirmarNota(false);
                    // Exactly one note per order and one note per call.
                    cfgFat.setUmaNotaPorPedido(true);
                    cfgFat.setUmaNota(true);
                    cfgFat.setTipMov("P");
                    cfgFat.setTipMovDest("V");
                    cfgFat.setSerie(cfg.serie);
                    cfgFat.setFaturandoServico(true);
                    final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
                    final BigDecimal codParc = getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cfgFat.getCodTipOper());
                    try {
                        DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
                        if (cplVO.getProperty("DIAPAG") != null) {
                            cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
                        }
                    } catch (javax.ejb.FinderException e) {
                    }
                    // An explicit cfg.codTipOper again takes precedence over the note's
                    // destination TOP.
                    cfgFat.setCodTipOper(cfg.codTipOper == null ? cabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper);
                    // The destination TOP is checked only when no explicit TOP was given; a zero
                    // value aborts before the transaction starts.
                    if (cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00295", new Exception((new StringBuilder("TOP p/Faturamento da TOP: ")).append(cabVO.asBigDecimal("CODTIPOPER")).append(" - ").append(cabVO.asString("TipoOperacao.DESCROPER")).append(" não configurada.").toString()));
                    }
                    cfgFat.setCodParcDestino(codParc);
                    if (cfg.codTipOper != null) {
                        cfgFat.setUsaTopDestino(false);
                    }
                    centralFaturamento.setConfiguracaoFaturamento(cfgFat);
                    final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbcWrapper = null;
                            try {
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                // Dispatch on the operation's service billing type: P bills by
                                // financial installment, S and U bill the total, A bills executed
                                // OS, F bills closed OS. Any other value throws inside the
                                // transaction.
                                if ("P".equals(cabVO.asString("TipoOperacao.TIPFATSERV")))
                                    nuNota.setWrapperReference(faturarParcelaFinanceiroIndividualmente(servico, centralFaturamento, jdbcWrapper));
                                else if ("S".equals(cabVO.asString("TipoOperacao.TIPFATSERV")) || "U".equals(cabVO.asString("TipoOperacao.TIPFATSERV")))
                                    nuNota.setWrapperReference(faturarTotalIndividualmente(servico, centralFaturamento, jdbcWrapper));
                                else if ("A".equals(cabVO.asString("TipoOperacao.TIPFATSERV")))
                                    nuNota.setWrapperReference(faturarOSExecutadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
                                else if ("F".equals(cabVO.asString("TipoOperacao.TIPFATSERV")))
                                    nuNota.setWrapperReference(faturarOSFechadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
                                else {
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00296", new Exception((new StringBuilder("Tipo de Faturamento de serviço não previsto.")).toString()));
                                }
                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                            }
                        }
                    });
                    // A null result means nothing was billed for this service, and it is not
                    // recorded.
                    if (nuNota.getWrapperReference() != null)
                        faturasGeradas.add(nuNota.getWrapperReference());
                }
            }
            // NFS-e processing runs once, after every billing transaction, over all invoices
            // generated in this call.
            processaNFSE(faturasGeradas);
        } finally {
            // The session is closed even when billing throws; hnd is still null if open itself
            // failed.
            JapeSession.close(hnd);
        }
    }
}
