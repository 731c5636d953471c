package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * This is per-instance state. The map and set must be non-null before gravaFin runs, and they
 * accumulate across calls, so one instance should serve one billing transaction.
 */
public class FaturamentoContratosServicosHelper {
    // Context mantido por instancia
    private Collection<String> mensagens;
    private List<BigDecimal> financeirosGerados;
    private ConfiguracaoFaturamento cfg;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
    private Set<BigDecimal> provisoesBaixadasNaTransacao;

    // Parametros usados
    private String paramTipJuroTaxaBoleta;

    private boolean paramContProv;
    private boolean paramContSoft;

    private boolean paramExibeParcelaFaturamento;
    private boolean paramGerarImpostosNoFinanceiro;
    private boolean paramTaxaNaNota;
    private int paramTipFaturamentoContrato;
    private boolean paramSomaImpostosRetidosValorFinanceiro;

    /**
     * Creates one ComissaoMultipla row per query result for the note.
     */
    private void gravaComissaoMultipla(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queTGFCCM = new NativeSql(jdbcWrapper);
        queTGFCCM.loadSql(this.getClass(), "queTGFCCM.sql");

        // Definindo o SQL correto dependendo do banco de dados
        boolean isMSSQL = dwfEntityFacade.getDSDescriptor().getDialect() == 1;
        // Only the block for the active dialect gets its markers stripped and becomes live SQL;
        // the other dialect's block stays commented out. Dialect 1 is treated as SQL Server and
        // anything else as Oracle.
        StringUtils.replaceString(isMSSQL ? "/*SQLSERVER" : "/*ORACLE", "", queTGFCCM.getSqlBuf());
        StringUtils.replaceString(isMSSQL ? "SQLSERVER*/" : "ORACLE*/", "", queTGFCCM.getSqlBuf());

        queTGFCCM.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = queTGFCCM.executeQuery();

        while (rset.next()) {
            DynamicVO ccmVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");

            ccmVO.setProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
            ccmVO.setProperty("CODVEND", rset.getBigDecimal("CODVEND"));
            ccmVO.setProperty("PERCCOM", rset.getBigDecimal("PERCCOM"));

            dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) ccmVO);
        }

    }

    /**
     * Creates one Financeiro record and returns its NUFIN. A null or zero nuNota produces a record
     * without a note.
     */
    private BigDecimal gravaFin(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal nuNota,
                                BigDecimal codTipTit, BigDecimal parcela, BigDecimal valorFat, String provisao, Timestamp dtVencto)
            throws Exception {

        // DHBaixa nula eh parcela em aberto

        DynamicVO cabVO = null;
        // If the note is not found, cabVO stays null and every note-based step below is skipped. A
        // null valorFat then ends up as zero in VLRDESDOB.
        try {
            cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            if (valorFat == null) {
                valorFat = cabVO.asBigDecimalOrZero("VLRNOTA");
            }
        } catch (FinderException e) {
        }

        // Both contracts must exist; the FinderException here propagates.
        DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContrato});
        DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContratoFaturamento});

        Timestamp dtVenctoContrato = null;
        if ("L".equals(contratoVO.asString("TIPO"))) {
            dtVenctoContrato = calculaVencimentoLivre(contratoVO);
        } else {
            dtVenctoContrato = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"),
                    contratoVO.asString("DIAUTIL"));
        }

        Timestamp dtVenctoFaturamento = null;
        if ("L".equals(faturamentoVO.asString("TIPO"))) {
            dtVenctoFaturamento = calculaVencimentoLivre(faturamentoVO);
        } else {
            dtVenctoFaturamento = calculaVencimento(faturamentoVO.asInt("DIAPAG"), faturamentoVO.asInt("PRAZOVENCTO"),
                    faturamentoVO.asBigDecimal("CODPARC"), faturamentoVO.asString("DIAUTIL"));
        }

        // This only records a message; billing continues.
        if (dtVenctoContrato.getTime() < cfg.dtFat.getTime()) {
            mensagens.add("Vencto menor que data de negociação. Nro Contrato: " + numContrato + ".");
        }

        Timestamp datVencto = null;

        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
            // Here the financeiro comes from CentralFinanceiro instead of the manual record below.
            // The due date passed to it is null unless gerarFinTipNeg is on.
            if (cfg.gerarFinTipNeg || (paramContSoft && contratoVO.asInt("CODTIPVENDA") > 0 && "N".equals(provisao))) {

                if (cfg.gerarFinTipNeg) {
                    datVencto = dtVenctoFaturamento;
                } else {
                    datVencto = null;
                }

                CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(nuNota);
                centralFinanceiro.gerarFinanceiroComPPG(datVencto, provisao, 1);

                Collection<PersistentLocalEntity> financeirosGerados = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nuNota}));

                // Zero tells the caller that no financeiro was created for the note.
                if (financeirosGerados.isEmpty()) {
                    return BigDecimal.ZERO;
                }

                if (cabVO != null && StringUtils.isNotEmpty(cabVO.getProperty("OBSERVACAO"))) {
                    for (PersistentLocalEntity financeiroGeradoEntity : financeirosGerados) {
                        DynamicVO financeiroGeradoVO = (DynamicVO) financeiroGeradoEntity.getValueObject();
                        financeiroGeradoVO.setProperty("HISTORICO", cabVO.getProperty("OBSERVACAO"));
                        financeiroGeradoEntity.setValueObject((EntityVO) financeiroGeradoVO);
                    }
                }

                // When several records exist, the NUFIN of whichever the finder returns first is
                // used.
                PersistentLocalEntity financeiroGerado = financeirosGerados.iterator().next();
                return ((DynamicVO) financeiroGerado.getValueObject()).asBigDecimal("NUFIN");
            }
        }

        // Obtem a conta bancária associada ao faturamento
        BigDecimal codTaBcoInt = null;
        // The configured account is used only with paramContSoft and when the partner has none. A
        // null value becomes zero.
        if (paramContSoft && contratoVO.asInt("Parceiro.CODCTABCOINT") == 0) {
            codTaBcoInt = BigDecimalUtil.getValueOrZero(cfg.codCtaBco);
        } else {
            codTaBcoInt = contratoVO.asBigDecimalOrZero("Parceiro.CODCTABCOINT");
        }

        // A nonzero code selects that exact account. Zero falls back to an exclusive account of
        // the contract's company, and only the first match is used.
        Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
                "(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)",
                new Object[]{codTaBcoInt, codTaBcoInt, codTaBcoInt, contratoVO.asBigDecimal("CODEMP")}));

        DynamicVO contaVO = null;
        if (!contas.isEmpty()) {
            contaVO = (DynamicVO) contas.iterator().next();
        }

        String parcelaFat = null;
        if (paramExibeParcelaFaturamento) {
            BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO);
            parcelaFat = parcelas == null ? null : parcelas.toString();
        }

        // Baixa parcela provisoria do faturamento atual
        if (paramExibeParcelaFaturamento && BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
            // This matches provisional records created by this method with paramContProv and no
            // note (DESDOBDUPL T).
            String where = "this.NUMCONTRATO = ? AND DTVENC >= ? AND DTVENC <= ? AND PROVISAO = 'S' AND DESDOBDUPL = 'T'";

            Timestamp dtIni = null;
            Timestamp dtFin = null;

            if ("L".equals(faturamentoVO.asString("TIPO"))) {
                dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
                dtFin = contratoVO.asTimestamp("DTTERMINO");
            } else {
                // Otherwise the window is the whole month of the contract due date. A due date of
                // 15/03 searches 01/03 through 31/03.
                dtIni = new Timestamp(TimeUtils.getMonthStart(dtVenctoContrato.getTime()));
                dtFin = new Timestamp(TimeUtils.getMonthEnd(dtVenctoContrato.getTime()));
            }

            Collection<?> parcelasFaturamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where,
                    new Object[]{faturamentoVO.asBigDecimal("NUMCONTRATO"), dtIni, dtFin}));

            if (!parcelasFaturamento.isEmpty()) {
                PersistentLocalEntity parcelaFatEntity = (PersistentLocalEntity) parcelasFaturamento.iterator().next();
                DynamicVO parcelaFatVO = (DynamicVO) parcelaFatEntity.getValueObject();

                // calcula parcela ignorando o desdobramento da provisão baixada
                if (provisoesBaixadasNaTransacao.contains(parcelaFatVO.asBigDecimal("NUFIN"))) {
                    BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO, true);
                    parcelaFat = parcelas == null ? null : parcelas.toString();
                } else {

                    if (parcelaFatVO.getProperty("DHBAIXA") != null) {
                        throw new Exception("Provisão para o período já foi faturada.");
                    }

                    // The provision is settled at its own due date for its full value. Its NUFIN
                    // is recorded per note and in the transaction set, so a second call for the
                    // same period does not throw.
                    parcelaFatVO.setProperty("DHBAIXA", parcelaFatVO.asTimestamp("DTVENC"));
                    parcelaFatVO.setProperty("VLRBAIXA", parcelaFatVO.asBigDecimal("VLRDESDOB"));

                    if (!financeirosProvPorNota.containsKey(nuNota)) {
                        financeirosProvPorNota.put(nuNota, new ArrayList<BigDecimal>());
                    }

                    financeirosProvPorNota.get(nuNota).add(parcelaFatVO.asBigDecimal("NUFIN"));

                    provisoesBaixadasNaTransacao.add(parcelaFatVO.asBigDecimal("NUFIN"));

                    parcelaFatEntity.setValueObject((EntityVO) parcelaFatVO);
                }
            }
        }

        DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

        if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
            finVO.setProperty("NUNOTA", nuNota);
        }

        finVO.setProperty("NUMCONTRATO", numContrato);
        finVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));

        if (paramExibeParcelaFaturamento) {
            finVO.setProperty("DESDOBRAMENTO", parcelaFat);
        } else {
            finVO.setProperty("DESDOBRAMENTO", "1");
        }

        finVO.setProperty("NUMNOTA", BigDecimal.ZERO);
        finVO.setProperty("DTNEG", cfg.dtFat);

        Timestamp now = new Timestamp(System.currentTimeMillis());

        finVO.setProperty("DTALTER", now);
        finVO.setProperty("DHMOV", now);
        finVO.setProperty("DTENTSAI", now);

        // The due date stored is always the dtVencto argument. The dates computed above only drive
        // the warning, the provision search window and CentralFinanceiro.
        finVO.setProperty("DTVENC", dtVencto);
        finVO.setProperty("DTVENCINIC", dtVencto);

        DynamicVO topVO = getTipoOperacao();

        finVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
        finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
        finVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
        finVO.setProperty("CODTIPTIT", codTipTit);

        finVO.setProperty("CODTIPOPERBAIXA", null);
        finVO.setProperty("DHTIPOPERBAIXA", null);

        finVO.setProperty("BASEICMS", BigDecimal.ZERO);
        finVO.setProperty("ALIQICMS", BigDecimal.ZERO);
        finVO.setProperty("NUBCO", null);
        finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
        finVO.setProperty("VLRDESC", BigDecimal.ZERO);

        finVO.setProperty("CODBCO", (contaVO == null ? BigDecimal.ZERO : contaVO.asBigDecimal("CODBCO")));

        // With paramTipFaturamentoContrato 0, the record is always a receivable (1).
        if (paramTipFaturamentoContrato == 0) {
            finVO.setProperty("RECDESP", BigDecimal.ONE);
        } else {
            finVO.setProperty("RECDESP", contratoVO.asBigDecimal("RECDESP"));
        }

        // The partner's own account wins. Otherwise the found account is used, and a zero code is
        // stored as null.
        if (contratoVO.asInt("Parceiro.CODCTABCOINT") == 0) {
            finVO.setProperty("CODCTABCOINT", (contaVO == null ? null : contaVO.asBigDecimal("CODCTABCOINT")));
        } else {
            finVO.setProperty("CODCTABCOINT", contratoVO.asBigDecimal("Parceiro.CODCTABCOINT"));
        }

        if (finVO.asInt("CODCTABCOINT") == 0) {
            finVO.setProperty("CODCTABCOINT", null);
        }

        // The contract must have a Parceiro, or this dereference fails.
        DynamicVO parceiroVO = contratoVO.asDymamicVO("Parceiro");
        finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));

        finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
        finVO.setProperty("AUTORIZADO", "N");
        finVO.setProperty("PROVISAO", provisao);

        if (paramContProv && BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
            finVO.setProperty("DESDOBDUPL", "T");
            finVO.setProperty("ORIGEM", "F");
            // This overrides the DESDOBRAMENTO set above for provisional records without a note.
            finVO.setProperty("DESDOBRAMENTO", parcela);
        } else {
            finVO.setProperty("ORIGEM", "E");
        }

        finVO.setProperty("TIPMARCCHEQ", "I");
        finVO.setProperty("RATEADO", "N");

        finVO.setProperty("CODNAT", contratoVO.asBigDecimalOrZero("CODNAT"));
        finVO.setProperty("CODCENCUS", contratoVO.asBigDecimalOrZero("CODCENCUS"));
        finVO.setProperty("CODPROJ", contratoVO.asBigDecimalOrZero("CODPROJ"));

        finVO.setProperty("VLRDESDOB", valorFat == null ? BigDecimal.ZERO : valorFat);
        finVO.setProperty("VLRJURO", BigDecimal.ZERO);

        // The boleta fee applies only when an account was found, TAXA is above zero and the value
        // is below VLRMINBOLETA. With TIPJURO "1" the fee is folded into the value: 40 plus 3.50
        // gives 43.50.
        if (cfg.taxaBoleta && !paramTaxaNaNota && contaVO != null && (finVO.asDouble("VLRDESDOB") < contaVO.asDouble("VLRMINBOLETA"))
                && (contaVO.asDouble("TAXA") > 0)) {
            // A partner without ComplementoParc gets no fee, because the FinderException is
            // swallowed.
            try {
                // Teste de isencao de taxa boleta bancaria
                DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
                        new Object[]{finVO.asBigDecimal("CODPARC")});

                if (!("S".equals(cplParcVO.asString("ISENTOTAXAMINBOLETA")))) {
                    finVO.setProperty("VLRJURO", contaVO.asBigDecimalOrZero("TAXA"));
                    finVO.setProperty("TIPJURO", paramTipJuroTaxaBoleta);
                    if ("1".equals(paramTipJuroTaxaBoleta)) {
                        finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
                    }
                }
            } catch (FinderException e) {
            }
        }

        finVO.setProperty("IRFRETIDO", "S");
        finVO.setProperty("VLRIRF", BigDecimal.ZERO);

        finVO.setProperty("VLRINSS", BigDecimal.ZERO);
        finVO.setProperty("VLRISS", BigDecimal.ZERO);

        finVO.setProperty("INSSRETIDO", "S");
        if (cabVO != null && StringUtils.getEmptyAsNull(cabVO.asString("IRFRETIDO")) != null) {
            finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
        }

        if (cabVO != null && StringUtils.getEmptyAsNull(cabVO.asString("ISSRETIDO")) != null) {
            finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));
        }

        // Taxes are copied from the note. With the sum parameter on, IRF is always added, but INSS
        // and ISS only when their retained flag is S. Those flags must be set before this block.
        if (paramGerarImpostosNoFinanceiro && cabVO != null && cabVO.asInt("NUNOTA") != 0) {

            finVO.setProperty("VLRIRF", cabVO.asBigDecimal("VLRIRF"));
            if (paramSomaImpostosRetidosValorFinanceiro) {
                finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRIRF")));
            }

            finVO.setProperty("VLRINSS", cabVO.asBigDecimal("VLRINSS"));
            if (paramSomaImpostosRetidosValorFinanceiro && "S".equals(finVO.asString("INSSRETIDO"))) {
                finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRINSS")));
            }

            finVO.setProperty("VLRISS", cabVO.asBigDecimal("VLRISS"));
            if (paramSomaImpostosRetidosValorFinanceiro && "S".equals(finVO.asString("ISSRETIDO"))) {
                finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRISS")));
            }

            double impostos = ImpostosHelpper.getTotalOutrosImpostosNota(nuNota);
            // A negative total of other taxes raises the value. For example, 100 minus -5 gives
            // 105. A positive total is ignored.
            if (impostos < 0) {
                finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").subtract(BigDecimal.valueOf(impostos)));
            }
        }

        if (cabVO != null && StringUtils.isNotEmpty(cabVO.getProperty("OBSERVACAO"))) {
            finVO.setProperty("HISTORICO", cabVO.getProperty("OBSERVACAO"));
        }

        PersistentLocalEntity finEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
        return ((DynamicVO) finEntity.getValueObject()).asBigDecimalOrZero("NUFIN");
    }

}
