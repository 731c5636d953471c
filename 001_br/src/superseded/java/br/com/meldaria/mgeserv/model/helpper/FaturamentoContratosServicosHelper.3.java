package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FaturamentoContratosServicosHelper {
    private Collection<BigDecimal> faturasGeradas;
    private Collection<String> mensagens;
    private List<BigDecimal> financeirosGerados;
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
    private Set<BigDecimal> provisoesBaixadasNaTransacao;
    private boolean paramContProv;
    private int paramQtdMesProvFatC;
    private int paramMaxLoteFatCont;

    private int quantidadeNotasContrato;
    private int quantidadeEmailsEnviados;
    private boolean paramGrupoFaturamentoContrato;
    private boolean paramRenegociacaoAutomatica;
    private boolean financeirosRenegociados;
    private boolean paramUsaContratoGrupoComoBaseFaturamento;
    private boolean paramFaturarProRataSemGrupoIsolado;

    public void faturarContratos(Collection<DynamicVO> contratos) throws Exception {
        JapeSession.SessionHandle hnd = null;
        ResourceLock.LockHandle lockCodUsuHandle = null;
        // The set of provisions settled in this run is cleared before the empty-selection check,
        // so it never carries over from a previous call.
        this.provisoesBaixadasNaTransacao.clear();

        if (contratos.isEmpty()) {
            throw new Exception("Ao menos um contrato deve ser selecionado para faturamento.");
        }

        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

            this.validarConfiguracoes();

            // The lock key includes the current user ID. The outer finally releases it even when a
            // batch fails.
            lockCodUsuHandle = ResourceLock.getLock("faturamento.contratos.codusu." + AuthenticationInfo.getCurrent().getUserID());

            // Splits the contracts into batches of at most paramMaxLoteFatCont each
            Collection<Collection<DynamicVO>> finalLoteContratos = new ArrayList();
            // Batching applies only with a limit above 1, without contract grouping, and when the
            // selection exceeds the limit. Otherwise everything runs as a single batch.
            if (this.paramMaxLoteFatCont > 1 && !this.cfg.agruparContratos && contratos.size() > this.paramMaxLoteFatCont) {
                Collection<DynamicVO> contratosDoLote = new ArrayList();
                Iterator iteContratos = contratos.iterator();

                while (iteContratos.hasNext()) {
                    contratosDoLote.add((DynamicVO) iteContratos.next());
                    // size > limit - 1 closes a batch once it reaches the limit; a shorter last
                    // batch closes when the iterator runs out. Example: 25 contracts with a limit
                    // of 10 give batches of 10, 10 and 5.
                    if (contratosDoLote.size() > this.paramMaxLoteFatCont - 1 || !iteContratos.hasNext()) {
                        finalLoteContratos.add(contratosDoLote);
                        // A new list is started only when more contracts remain, so the last list
                        // added is never left empty.
                        if (iteContratos.hasNext()) {
                            contratosDoLote = new ArrayList();
                        }
                    }
                }
            } else {
                finalLoteContratos.add(contratos);
            }

            this.mensagens = new ArrayList();
            ArrayList<BigDecimal> faturasGeradasNosLotes = new ArrayList();

            for (final Collection<DynamicVO> loteContratos : finalLoteContratos) {
                // Per-batch state is reset here. Line 142 collects each batch's notes, and line
                // 168 leaves faturasGeradas holding the notes of all batches.
                this.faturasGeradas = new ArrayList();
                this.financeirosProvPorNota.clear();
                // Each batch is billed in its own execWithTX block. The inner session reuses the
                // transaction's JDBC connection, unlike the outer one opened with reuse off.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        JapeSession.SessionHandle hnd = null;
                        JdbcWrapper jdbcWrapper = null;

                        try {
                            hnd = JapeSession.open();
                            hnd.setReuseJDBCConnection(true);
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            jdbcWrapper.openSession();
                            if (paramGrupoFaturamentoContrato) {
                                Collection<DynamicVO> contratosProRata = new ArrayList<>();
                                Collection<DynamicVO> contratosProRataSemGrupo = new ArrayList<>();

                                // Removing pro-rata contracts through the iterator mutates
                                // loteContratos. Without batching that is the caller's own
                                // collection, and the renegotiation at line 154 later sees only
                                // the conventionally billed contracts.
                                for(Iterator<DynamicVO> ite = loteContratos.iterator(); ite.hasNext(); ) {
                                    DynamicVO contratoVO = ite.next();
                                    if (contratoVO.asBoolean("FATURPRORATA")) {
                                        // With the isolation parameter on, pro-rata contracts
                                        // without a GRUPOFATURPRORATA are billed conventionally
                                        // instead of by group.
                                        if (paramFaturarProRataSemGrupoIsolado && StringUtils.isEmpty(contratoVO.asString("GRUPOFATURPRORATA"))) {
                                            contratosProRataSemGrupo.add(contratoVO);
                                        } else {
                                            contratosProRata.add(contratoVO);
                                        }
                                        ite.remove();
                                    }
                                }
                                if (!contratosProRata.isEmpty()) {
                                    faturarProRataPorGrupoDeContratos(contratosProRata, jdbcWrapper);
                                }
                                if (!contratosProRataSemGrupo.isEmpty()) {
                                    faturarConvencional(contratosProRataSemGrupo, jdbcWrapper);
                                }
                                // When every contract in the batch was pro-rata, the numbering
                                // check and the conventional or grouped billing below are skipped.
                                if (loteContratos.isEmpty()) {
                                    return;
                                }
                            }
                            if (cfg.codEmp != null) {
                                validarNumeracaoFatContratos(cfg.codEmp, jdbcWrapper);
                            }
                            if (cfg.agruparContratos) {
                                agruparContratos(loteContratos, jdbcWrapper);
                            } else {
                                faturarConvencional(loteContratos, jdbcWrapper);
                            }
                        } finally {
                            JapeSession.close(hnd);
                            JdbcWrapper.closeSession(jdbcWrapper);
                        }
                    }
                });

                faturasGeradasNosLotes.addAll(this.faturasGeradas);
                this.processaNFSE(this.faturasGeradas);
                // This holds the note count of the current batch only, so after the loop it
                // reflects the last batch.
                this.quantidadeNotasContrato = this.faturasGeradas.size();
                final DynamicVO topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);

                // Automatic renegotiation runs only for operation types with TIPMOV "V" and only
                // when the parameter is on. It uses a separate transaction after the batch's notes
                // are created and NFSE-processed. Its messages are added once per batch.
                if ("V".equals(topVO.asString("TIPMOV")) && this.paramRenegociacaoAutomatica) {

                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            if (cfg.agruparContratos) {
                                renegAutoAgrupado(faturasGeradas, financeirosGerados, false);
                            } else {
                                renegAutoFatConvencional(financeirosGerados, loteContratos);
                            }

                            if (financeirosRenegociados) {
                                mensagens.add("Financeiros renegociados com sucesso.");
                            }

                            mensagens.add("Quantidade de e-mails enviados: " + quantidadeEmailsEnviados);
                        }
                    });

                }
            }

            this.faturasGeradas = faturasGeradasNosLotes;
        } finally {
            if (lockCodUsuHandle != null) {
                lockCodUsuHandle.release();
            }

            JapeSession.close(hnd);
        }

    }
    private void faturarProRataPorGrupoDeContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
        if (contratos.isEmpty()) return;

        DynamicVO primeiroContratoVO = null;
        // Without the group-base parameter, one base contract is chosen for all groupings: the one
        // with the lowest NUMCONTRATO. Any contract due for readjustment aborts the whole call.
        if (!this.paramUsaContratoGrupoComoBaseFaturamento) {
            for (DynamicVO contratoVO : contratos) {
                if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), this.cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
                    throw new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado.");
                }
                if (primeiroContratoVO == null || primeiroContratoVO.asBigDecimal("NUMCONTRATO").intValue() > contratoVO.asBigDecimal("NUMCONTRATO").intValue()) {
                    primeiroContratoVO = contratoVO;
                }

            }
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FaturamentoProRataHelpper proRataHelpper = null;
        FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper();

        try {
            proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
            Collection<FaturamentoProRataHelpper.AgrupamentoFatura> agrupamentos = proRataHelpper.buildAgrupamentoFaturas(contratos, this.cfg.getDtRef());
            for (FaturamentoProRataHelpper.AgrupamentoFatura aggFatura : agrupamentos) {
                DynamicVO cabVO = getDefaultCabInstance();

                // With the group-base parameter, the readjustment check and the base contract are
                // redone per grouping.
                if (this.paramUsaContratoGrupoComoBaseFaturamento) {
                    Collection<DynamicVO> contratosPorAgrupamento = aggFatura.getContratos();
                    primeiroContratoVO = null;
                    // A grouping without contracts falls back to the full contract list.
                    if (contratosPorAgrupamento == null || contratosPorAgrupamento.isEmpty()) {
                        contratosPorAgrupamento = contratos;
                    }
                    for (DynamicVO contratoVO : contratosPorAgrupamento) {
                        if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), this.cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
                            throw new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado.");
                        }
                        if (primeiroContratoVO == null || primeiroContratoVO.asBigDecimal("NUMCONTRATO").intValue() > contratoVO.asBigDecimal("NUMCONTRATO").intValue()) {
                            primeiroContratoVO = contratoVO;
                        }
                    }
                }

                cabVO.setProperty("CODPARC", aggFatura.codParc);
                cabVO.setProperty("CODEMP", aggFatura.codEmp);
                cabVO.setProperty("CODEMPNEGOC", aggFatura.codEmp);
                // The base contract supplies the header's cost center, nature, project, contract
                // number and, further down, payment terms.
                cabVO.setProperty("CODCENCUS", primeiroContratoVO.asBigDecimal("CODCENCUS"));
                cabVO.setProperty("CODNAT", primeiroContratoVO.asBigDecimal("CODNAT"));
                cabVO.setProperty("CODPROJ", primeiroContratoVO.asBigDecimal("CODPROJ"));
                cabVO.setProperty("NUMCONTRATO", primeiroContratoVO.asBigDecimal("NUMCONTRATO"));
                // CODCONTATO is set only when the base contract has a nonzero contact.
                if (primeiroContratoVO.asInt("CODCONTATO") != 0) {
                    cabVO.setProperty("CODCONTATO", primeiroContratoVO.asBigDecimalOrZero("CODCONTATO"));
                }

                // The grouping's own operation type wins; getTipoOperacao() is the fallback.
                DynamicVO topVO = aggFatura.codTipOper != null ? ComercialUtils.getTipoOperacao(aggFatura.codTipOper) : getTipoOperacao();
                cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
                cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
                cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
                cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
                cabVO.setProperty("OBSERVACAO", montarObservacaoAgrupamentoProRata(aggFatura));

                if (StringUtils.isNotEmpty(aggFatura.serie)) {
                    cabVO.setProperty("SERIENOTA", aggFatura.serie);
                }

                DynamicVO tpvVO = null;
                if (this.cfg.usarTipNegContrato && primeiroContratoVO != null && primeiroContratoVO.asInt("CODTIPVENDA") != 0) {
                    tpvVO = ComercialUtils.getTipoNegociacao(primeiroContratoVO.asBigDecimal("CODTIPVENDA"));
                } else {
                    tpvVO = getTipoNegociacao();
                }
                cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
                cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

                DynamicVO parceiroVO = primeiroContratoVO.asDymamicVO("Parceiro");
                if (parceiroVO != null) {
                    cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
                }

                // NUNOTA is read back from cabVO after the entity is created, and it keys the
                // items, pending items and the financial record.
                dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
                BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

                for (FaturamentoProRataHelpper.ItemFatura item : aggFatura.getItens()) {
                    gravaIte(nuNota, item.numContrato, item.numContrato,
                            getQueFatContratosProRata(item.contratoVO, item.codProd, jdbcWrapper), BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);
                }

                for (DynamicVO contratoVO : aggFatura.getContratos()) {
                    proRataHelpper.incorporarPendenciasNaNota(dwfFacade, contratoVO.asBigDecimal("NUMCONTRATO"), Arrays.asList(new BigDecimal[]{nuNota}));
                }


                recalculaTotalNota(nuNota);
                calcularImpostos(nuNota);
                // A note totalling zero gets no financial record and no apportionment, but it is
                // still counted in faturasGeradas.
                if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() != 0.0D) {
                    // dtVctoContrato is shared by every grouping, so the provision loop below uses
                    // the due date of the last note with a nonzero value. It stays null if every
                    // note totalled zero.
                    dtVctoContrato.setWrapperReference(calculaVencimento(primeiroContratoVO.asInt("DIAPAG"), primeiroContratoVO.asInt("PRAZOVENCTO"), primeiroContratoVO.asBigDecimal("CODPARC"), primeiroContratoVO.asString("DIAUTIL")));

                    BigDecimal nuFin = gravaFin(primeiroContratoVO.asBigDecimal("NUMCONTRATO"), primeiroContratoVO.asBigDecimal("NUMCONTRATO"), nuNota, cfg.codTipTit, BigDecimal.ZERO, null, "N", (Timestamp) dtVctoContrato.getWrapperReference());
                    // Without a criterion, the split uses the contract's nature, cost center and
                    // project. With a criterion, it is applied to the note ("E") when configured,
                    // otherwise to the financial record ("F") only if one was created.
                    if (primeiroContratoVO.getProperty("CODCRITERIO") == null) {
                        gravaRateio(nuNota, primeiroContratoVO.asBigDecimal("CODNAT"), primeiroContratoVO.asBigDecimal("CODCENCUS"), primeiroContratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);
                    } else if (this.cfg.gerarRateioPorCriterioNota) {
                        CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                        ccn.ratear("E", nuNota, primeiroContratoVO.asBigDecimal("CODCRITERIO"));
                    } else if (nuFin != null) {
                        CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                        ccn.ratear("F", nuFin, primeiroContratoVO.asBigDecimal("CODCRITERIO"));
                    }
                }

                this.faturasGeradas.add(nuNota);
            }
        } finally {
            FaturamentoProRataHelpper.releaseResources(proRataHelpper);
        }
        // Provisions run once per contract after all notes exist. primeiroContratoVO here is
        // whichever base contract was chosen last, and it supplies CODCRITERIO, QTDPREV and
        // QTDGERARPREV for every contract.
        for (DynamicVO contratoVO : contratos) {
            BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

            BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);

            // The map holds one entry per pass, so qtdGerarProv is qtdGerarPrev, or zero when that
            // is null.
            Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<>();
            BigDecimal qtdProvisoes = getQtdProvisao(this.paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
            // With paramContProv off, existing provisions are deleted first, then recreated at
            // line 309 with qtdProvisoes.
            if (!this.paramContProv) {
                excluirProvisoes(numContrato, (Timestamp) dtVctoContrato.getWrapperReference(), qtdProvisoes);
            }

            qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);
            BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
            String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
            // The provision value is the contract total plus its pending amounts on notes.
            BigDecimal valorFat = contratoVO.asBigDecimalOrZero("VLRTOTAL").add(getPendenciasNota(numContrato));
            if (!this.paramContProv) {
                incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), valorFat, (Timestamp) dtVctoContrato.getWrapperReference(), primeiroContratoVO.asBigDecimal("CODCRITERIO"), this.cfg.codTipTit, qtdProvisoes);
            } else if (qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0 || "S".equals(primeiraPrev)) {
                if ("S".equals(primeiraPrev)) {
                    incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), valorFat, (Timestamp) dtVctoContrato.getWrapperReference(), primeiroContratoVO.asBigDecimal("CODCRITERIO"), this.cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDPREV"));
                } else {
                    incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), valorFat, (Timestamp) dtVctoContrato.getWrapperReference(), primeiroContratoVO.asBigDecimal("CODCRITERIO"), this.cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDGERARPREV"));
                }
            }

            // Settlement of the previous provision and the next-billing update run for every
            // contract, whatever branch was taken above.
            baixarProvisaoAnterior(numContrato, (Timestamp) dtVctoContrato.getWrapperReference());
            registrarProxFat(contratoVO.asBigDecimal("NUMCONTRATO"));
        }
    }

    public String montarObservacaoAgrupamentoProRata(FaturamentoProRataHelpper.AgrupamentoFatura aggFatura) throws Exception {
        StringBuffer obs = new StringBuffer();

        Collection<DynamicVO> contratosDoAgrupamento = aggFatura.getContratos();
        for (Iterator<DynamicVO> ite = contratosDoAgrupamento.iterator(); ite.hasNext(); ) {
            DynamicVO contratoVO = ite.next();
            obs.append(contratoVO.asBigDecimal("NUMCONTRATO")).append(" ");
            String tipo = contratoVO.asString("TIPO");
            obs.append(getReferencia(tipo, this.cfg.getDtRef(), contratoVO));
            if (ite.hasNext()) {
                obs.append(", ");
            }
        }

        // The prefix is plural only for more than one contract. Example: two contracts give
        // "Contratos: 12 <ref>, 15 <ref>", where each <ref> comes from getReferencia.
        if (contratosDoAgrupamento.size() > 1) {
            obs.insert(0, "Contratos: ");
        } else {
            obs.insert(0, "Contrato: ");
        }

        return obs.toString();
    }

}
