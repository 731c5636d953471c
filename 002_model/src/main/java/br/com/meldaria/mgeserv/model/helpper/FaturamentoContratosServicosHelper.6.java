package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoContratosServicosHelper
{
    private Collection<BigDecimal> faturasGeradas;
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<String> mensagens;
    private Collection<BigDecimal> notasImpressaoOpcional;

    private ConfiguracaoFaturamento cfg;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private boolean paramBilFaixa;
    private boolean paramBilPrevZero;
    private boolean paramIMPSERVPED;

    private int paramQtdMesProvFatC;

    private boolean financeirosRenegociados;

    public static class DadosServicosAvulsosNCC
    {
        private BigDecimal nuNota;
        private BigDecimal numItem;
        private BigDecimal numOS;

        /**
         * The argument order is nuNota, numOS, numItem, which differs from the field order.
         */
        public DadosServicosAvulsosNCC(BigDecimal nuNota, BigDecimal numOS, BigDecimal numItem)
        {
            this.nuNota = nuNota;
            this.numOS = numOS;
            this.numItem = numItem;
        }

        public BigDecimal getNuNota()
        {
            return nuNota;
        }

        public BigDecimal getNumItem()
        {
            return numItem;
        }

        public BigDecimal getNumOS()
        {
            return numOS;
        }

        public void setNuNota(BigDecimal nuNota)
        {
            this.nuNota = nuNota;
        }

        public void setNumItem(BigDecimal numItem)
        {
            this.numItem = numItem;
        }

        public void setNumOS(BigDecimal numOS)
        {
            this.numOS = numOS;
        }
    }

    /**
     * Key and accumulator for time spent, grouped per user per execution date; tempoGasto starts
     * at zero.
     */
    private static class TempoGastoDia
    {
        private BigDecimal codUsu;
        private BigDecimal tempoGasto;
        private Timestamp dataExec;

        public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu)
        {
            // equals and hashCode both dereference dataExec and codUsu, so null keys are rejected
            // here rather than failing later inside a map lookup.
            if (dataExec == null || codUsu == null) throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00341", new IllegalArgumentException(
                    "Erro interno: chave nula para o tempo gasto."));

            this.dataExec = dataExec;
            this.codUsu = codUsu;
            tempoGasto = BigDecimal.ZERO;
        }

        /**
         * Two entries are the same key when both the execution date and the user match, so time
         * spent by one user on one day collapses into a single map entry.
         */
        public boolean equals(Object o)
        {
            if (o == null) return false;
            TempoGastoDia t = (TempoGastoDia)o;
            return this.dataExec.equals(t.dataExec) && this.codUsu.equals(t.codUsu);
        }

        public int hashCode()
        {
            return this.dataExec.hashCode() + this.codUsu.hashCode();
        }
    }

    /**
     * Requires cfg.dtFat and a non-empty selection; both checks run before any session is opened.
     */
    public void faturarServicosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicosNCC) throws Exception
    {
        if (cfg.dtFat == null)
        {
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00300", new Exception("É necessário informar a data do faturamento !"));
        }
        if (servicosNCC.isEmpty()) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00301", new Exception(
                "Ao menos um serviço deve ser selecionado para faturamento."));
        // Results are reset on each call, so getters only reflect the last run.
        faturasGeradas = new ArrayList();
        mensagens = new ArrayList();
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();
            // Session-wide flag set before any note is created, so it applies to every invoice
            // written in this session.
            if (!cfg.impostosMensais) JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);

            final CentralFaturamento centralFaturamento = new CentralFaturamento();
            final DynamicVO firstCabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                    new Object[] { ((DadosServicosAvulsosNCC)servicosNCC.iterator().next()).nuNota });
            // With a single invoice, every selected service must share the partner and the
            // destination TOP of the first note; otherwise the loop throws before any transaction
            // starts.
            if (cfg.gerarUnicaFatura)
            {
                // An explicit cfg.codTipOper overrides the first note's destination TOP, and then
                // the per-note destination TOP checks below are skipped.
                BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
                BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
                Collection<BigDecimal> notas = new HashSet();
                CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
                cfgFat.setDtEntSai(cfg.dtFat);
                cfgFat.setUsaTopDestino(cfg.codTipOper == null);
                cfgFat.setCodTipOper(codTop);
                cfgFat.setUmaNotaPorPedido(false);
                cfgFat.setFaturandoServico(true);
                centralFaturamento.setConfiguracaoFaturamento(cfgFat);

                for (DadosServicosAvulsosNCC servico : servicosNCC)
                {
                    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { servico.nuNota });
                    if ((cfg.codTipOper == null) && (cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0)) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00302", new Exception(
                            "TOP p/Faturamento da TOP " + cabVO.asString("TipoOperacao.DESCROPER") + " não configurada."));
                    if (codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00303", new Exception(
                            "Programa não está preparado para juntar parceiros diferentes."));
                    if ((cfg.codTipOper == null) && (codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO"))) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00304", new Exception(
                            "Programa não está preparado para juntar TOP p/Faturamento diferentes."));

                    notas.add(servico.nuNota);
                }
                // The set removes repeated nuNota values, so several items of the same note yield
                // one header; the header itself is always built from the first note.
                if (!notas.isEmpty())
                {
                    final FinalWrapper<BigDecimal> nuNota = new FinalWrapper();
                    hnd.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            JdbcWrapper jdbcWrapper = null;
                            try
                            {
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                nuNota.setWrapperReference(gravaCabServicoAvulsoNCC((BigDecimal)firstCabVO.asBigDecimal("NUNOTA"), centralFaturamento,
                                        jdbcWrapper));

                                Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
                                Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);

                                BigDecimal vlrTot = FaturamentoContratosServicosHelper.this.incluiItensNaoConformidade((BigDecimal)nuNota.getWrapperReference(),
                                        false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);

                                // Note totals are recalculated only when the included items add up
                                // to more than zero.
                                if (vlrTot.doubleValue() > 0.0D) FaturamentoContratosServicosHelper.this.calculaValoresNota((BigDecimal)nuNota.getWrapperReference(), true,
                                        jdbcWrapper);

                                gravaObservacao((BigDecimal)nuNota.getWrapperReference(), jdbcWrapper);
                            }
                            finally
                            {
                                JdbcWrapper.closeSession(jdbcWrapper);
                            }
                        }
                    });
                    // Only invoices whose header was created are reported.
                    if (nuNota.getWrapperReference() != null) faturasGeradas.add((BigDecimal)nuNota.getWrapperReference());
                }
            }
            else
            {
                // Without a single invoice, each distinct nuNota gets its own transaction and
                // header, so a failure rolls back only that note's invoice. Earlier invoices stay
                // committed and stay listed in faturasGeradas.
                Collection<BigDecimal> servicosFaturados = new HashSet();

                for (final DadosServicosAvulsosNCC servico : servicosNCC)
                {
                    // Several services can point to the same note; only the first occurrence
                    // triggers billing.
                    if (servicosFaturados.contains(servico.nuNota)) continue;
                    servicosFaturados.add(servico.nuNota);

                    final FinalWrapper<BigDecimal> nuNota = new FinalWrapper();
                    hnd.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            JdbcWrapper jdbcWrapper = null;
                            try
                            {
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                nuNota.setWrapperReference(FaturamentoContratosServicosHelper.this.gravaCabServicoAvulsoNCC(servico.nuNota, centralFaturamento,
                                        jdbcWrapper));

                                Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
                                Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);

                                BigDecimal vlrTot = FaturamentoContratosServicosHelper.this.incluiItensNaoConformidade((BigDecimal)nuNota.getWrapperReference(),
                                        false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);

                                DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                                        new Object[] { nuNota.getWrapperReference() });
                                if (vlrTot.doubleValue() > 0.0D) FaturamentoContratosServicosHelper.this.calculaValoresNota((BigDecimal)nuNota.getWrapperReference(),
                                        true, jdbcWrapper);
                                FaturamentoContratosServicosHelper.this.gravaObservacao((BigDecimal)nuNota.getWrapperReference(), jdbcWrapper);
                            }
                            finally
                            {
                                JdbcWrapper.closeSession(jdbcWrapper);
                            }
                        }
                    });
                    if (nuNota.getWrapperReference() != null) faturasGeradas.add((BigDecimal)nuNota.getWrapperReference());
                }
            }
            // Runs after every transaction has finished, over all invoices generated in this call,
            // but still inside the open session.
            processaNFSE(faturasGeradas);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

    /**
     * Requires cfg.dtFat and at least one contract. Generates provisions without issuing invoices.
     */
    public void gerarFuturasProvisoesSemFaturar(final Collection<DynamicVO> contratos) throws Exception
    {
        if (cfg.dtFat == null) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00305", new Exception("É necessário informar a data do faturamento !"));
        if (contratos.isEmpty()) throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00306", new Exception(
                "Ao menos um contrato deve ser selecionado para faturar."));
        // Without an explicit reference date, the billing date is used as the reference.
        if (cfg.dtRef == null) cfg.setDtRef(cfg.dtFat);

        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            mensagens = new ArrayList();
            if (cfg.agruparContratos)
            {
                agruparContratosSemFaturar(contratos);
            }
            else
            {
                // All contracts share one transaction: an error on any contract rolls back the
                // provisions of every contract in the batch.
                hnd.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        JdbcWrapper jdbcWrapper = null;
                        try
                        {
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            jdbcWrapper.openSession();

                            // When the reference date is not used for provisions, generation
                            // starts from the following month.
                            boolean nextMonth = !cfg.considerarDtRefGerarProv;

                            for (DynamicVO contratoVO : contratos)
                            {
                                BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

                                Timestamp dtVenctoFaturamento = FaturamentoContratosServicosHelper.this.calculaVencimento(contratoVO.asInt("DIAPAG"),
                                        contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
                                BigDecimal qtdProvisoes = FaturamentoContratosServicosHelper.this.getQtdProvisao(paramQtdMesProvFatC,
                                        contratoVO.asBigDecimalOrZero("QTDPROVISAO"));

                                FaturamentoContratosServicosHelper.this.naturezaServicoISS(numContrato, jdbcWrapper);

                                // Existing provisions are removed before new ones are added;
                                // reversing the order would remove the provisions just created.
                                FaturamentoContratosServicosHelper.this.excluirProvisoes(numContrato, dtVenctoFaturamento, nextMonth, qtdProvisoes);

                                FaturamentoContratosServicosHelper.this.incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"),
                                        contratoVO.asBigDecimalOrZero("VLRTOTAL"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit,
                                        qtdProvisoes, nextMonth);
                            }
                        }
                        finally
                        {
                            JdbcWrapper.closeSession(jdbcWrapper);
                        }
                    }
                });
            }
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same as the three-argument form with no contract, so the pro-rata and "L" cases never apply.
     */
    public static String getReferencia(String tipo, Timestamp dtRef) throws Exception
    {
        return getReferencia(tipo, dtRef, null);
    }

    public static String getReferencia(String tipo, Timestamp dtRef, DynamicVO contratoVO) throws Exception
    {
        // For pro-rata contracts, the text refers to the start of the next billing period, not to
        // dtRef.
        if ((contratoVO != null) && (contratoVO.asBoolean("FATURPRORATA")))
        {
            dtRef = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(dtRef, tipo, contratoVO.asString("TIPPAG")).dtIni;
        }

        // Month names follow the JVM default locale; they are upper-cased and then stripped of
        // accents at the end.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM/yy");
        String dtRefStr = sdf.format(dtRef).toUpperCase();
        String referencia = null;
        // Each period type lists the months leading up to dtRef, using the same unit 2 that
        // getMeses amounts are added in. "B" names one earlier month, "T" two, "Q" three, and "S"
        // gives a range starting five units back.
        if ("B".equals(tipo))
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, 2))).toUpperCase() + " E " + dtRefStr;
        else if ("T".equals(tipo))
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, 2))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, 2))).toUpperCase() + " E " + dtRefStr;
        else if ("Q".equals(tipo))
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -3, 2))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, 2))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, 2))).toUpperCase() + " E " + dtRefStr;
        else if ("S".equals(tipo))
            referencia = "REFERENTE AO PERIODO DE " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -5, 2))).toUpperCase() + " ATE " + dtRefStr;
        else if ("A".equals(tipo))
        {
            sdf = new SimpleDateFormat("yyyy");
            referencia = "REFERENTE A " + sdf.format(dtRef);
        }
        else if (("L".equals(tipo)) && (contratoVO != null))
        {
            referencia = "REFERENTE AO PERIODO DE " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTREFPROXFAT")) + " A " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTTERMINO"));
        }
        else
        {
            referencia = "REFERENTE A " + dtRefStr;
        }
        StringBuffer buff = new StringBuffer(referencia);
        StringUtils.replaceAccentuatedChars(buff);
        return buff.toString();
    }

    public static StringBuffer loadTextFile(String resourcePath) throws Exception
    {
        InputStream inStream = FaturamentoContratosServicosHelper.class.getResourceAsStream(resourcePath);
        if (inStream == null) throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00307", new IllegalArgumentException("Arquivo não encontrado: "
                + FaturamentoContratosServicosHelper.class.getName() + " -> " + resourcePath));

        StringBuffer buffer = new StringBuffer();
        byte[] buf = new byte[1024];
        int readen;
        // ISO-8859-1 maps each byte to one char, so decoding chunk by chunk cannot split a
        // character across reads.
        while ((readen = inStream.read(buf)) > 0)
            buffer.append(new String(buf, 0, readen, "ISO-8859-1"));
        return buffer;
    }

    public Timestamp getDtAntecipado(String periodo, boolean isProRata) throws Exception
    {
        if (isProRata)
        {
            // With the parameter on, the date moves forward by the period length and snaps to the
            // month start. For example, "T" moves it forward 3 units of field 2.
            if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro"))
                return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), 2)));
            // Pro-rata with the parameter off keeps dtRef unchanged instead of moving to the next
            // month.
            return new Timestamp(cfg.dtRef.getTime());
        }
        return getDtAntecipado(periodo);
    }

    public Timestamp getDtAntecipado(String periodo) throws Exception
    {
        if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro"))
            return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), 2)));
        // Without the parameter, the advance is always one unit regardless of the period.
        return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), 1, 2)));
    }

    public Timestamp getDtCorrente(String periodo) throws Exception
    {
        if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro"))
            return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo) - 1, 2)));
        return new Timestamp(cfg.dtRef.getTime());
    }

    public Timestamp getDtVencido(boolean isProRata)
    {
        return isProRata ? new Timestamp(cfg.dtRef.getTime()) : getDtVencido();
    }

    public Timestamp getDtVencido()
    {
        // Steps back one unit of field 5 from the first of dtRef's month, ending just before that
        // month begins.
        return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), -1, 5));
    }

    /**
     * Null or unrecognised period codes count as 1, the same as monthly.
     */
    private int getMeses(String periodo)
    {
        int meses;
        if ("B".equals(periodo))
        {
            meses = 2;
        }
        else if ("T".equals(periodo))
        {
            meses = 3;
        }
        else if ("Q".equals(periodo))
        {
            meses = 4;
        }
        else if ("S".equals(periodo))
        {
            meses = 6;
        }
        else if ("A".equals(periodo))
        {
            meses = 12;
        }
        else
        {
            meses = 1;
        }
        return meses;
    }

    /**
     * Null until faturarServicosNaoConformidade has run.
     */
    public Collection<BigDecimal> getFaturasGeradas()
    {
        return faturasGeradas;
    }

    public boolean possuiFinanceirosRenegociados()
    {
        return financeirosRenegociados;
    }

    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas()
    {
        return impressoesSolicitadas;
    }

    public Element getLabelCampos()
    {
        Element campos = new Element("campos");
        Element valorElement = new Element("VALOR");
        Element valorServElement = new Element("VLRSERVICOS");
        campos.addContent(valorElement);
        campos.addContent(valorServElement);

        XMLUtils.setAttibuteValue(valorElement, "label", "Valor");
        XMLUtils.setAttibuteValue(valorServElement, "label", "Valor Contato/Perf/Serv");

        // The medição label takes precedence over every other parameter; IMPSERVPED wins over
        // BilPrevZero.
        if (paramBilFaixa)
        {
            XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
        }
        else
        {
            if ((paramIMPSERVPED) || (paramBilPrevZero))
            {
                XMLUtils.setAttibuteValue(valorElement, "label", "Vlr.Contrato");
                if (paramIMPSERVPED)
                {
                    XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Franquias excedidas");
                }
                else if (paramBilPrevZero)
                {
                    XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
                }
            }
        }
        return campos;
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas()
    {
        return liberacoesSolicitadas;
    }

    /**
     * Null until one of the billing or provision methods has run.
     */
    public Collection<String> getMensagens()
    {
        return mensagens;
    }

    public Collection<BigDecimal> getNotasImpressaoOpcional()
    {
        return notasImpressaoOpcional;
    }
}
