package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the billing parameters read by inicializaParametros and the helpers that write note items,
 * TCSFAT links and provisional financial entries. The param fields mean nothing until
 * inicializaParametros has run.
 */
public class FaturamentoContratosServicosHelper {

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private Collection<String> mensagens;
    private boolean paramBuscaIssRetidoContrato;
    private boolean paramMetodo;
    private boolean paramServComplAtualizaQtdAtendida;
    private boolean paramBilPrevZero;
    private boolean paramBilFaixa;
    private boolean paramNovoReajuste;
    private boolean paramIMPSERVPED;
    private boolean paramFaturarQtdPorPreco;
    private boolean paramUsaQtdContratoNota;
    private boolean paramContSoft;
    private int paramTopFaturamentoContratos;
    private int paramTpvFaturamentoContratos;
    private boolean paramTaxaNaNota;
    private boolean paramTransfVenc;
    private int paramQtdMesProvFatC;
    private boolean paramContProv;
    private boolean paramGerarImpostosNoFinanceiro;
    private int paramCargaHoraria;
    private String paramTipJuroTaxaBoleta;
    private BigDecimal paramCodTab;
    private BigDecimal paramServArredonda;
    private List<BigDecimal> paramProjetosSemArredondamentoHoras;
    private List<BigDecimal> paramParceirosSemArredondamentoHoras;
    private boolean paramPrimFatParcial;
    private boolean paramExibeParcelaFaturamento;
    private boolean paramCalculaIssPeloContrato;
    private double paramVlrMinCalIRF;
    private boolean paramfatContSeq;
    private boolean paramGrupoFaturamentoContrato;
    private boolean paramFaturamentoProRata;
    private boolean paramRenegociacaoAutomatica;
    private boolean paramUsaContratoGrupoComoBaseFaturamento;
    private boolean paramFaturarProRataSemGrupoIsolado;
    private boolean paramCalcularImpostosViaProcedure;
    private int paramMaxLoteFatCont;
    private boolean paramUtilizaAutorizacaoSubOS;
    private double paramPercComissaoMax;
    private int paramPeriodoParcelasMax;
    private int paramTipFaturamentoContrato;
    private boolean paramSomaImpostosRetidosValorFinanceiro;
    private boolean paramConsideraImpRetidoNota;

    /**
     * Writes note items for the OS items and returns the sum of VLRTOT of every item written. When
     * conformidade is true, every OS item is written. When false, only items whose NUMOS and
     * NUMITEM appear in servicosNaoConformidadeClientes are written. Each OS item can produce two
     * note items: one for normal hours and one for doubled hours.
     */
    private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, boolean conformidade,
                                                  Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes,
                                                  Collection<DynamicVO> itensNaoConformidadeClientes,
                                                  Map<TempoGastoDia, TempoGastoDia> temposGastosDia,
                                                  JdbcWrapper jdbcWrapper) throws Exception {
        boolean grava = true;
        BigDecimal valor = BigDecimal.ZERO;
        Iterator<?> ite = itensNaoConformidadeClientes.iterator();
        while (ite.hasNext()) {
            DynamicVO itemOSVO = (DynamicVO) ite.next();
            if (!conformidade) {
                grava = false;
                // Matches on NUMOS and NUMITEM only, compared as int. nuNota in the list is not
                // used here, and numOS and numItem must be non-null.
                Iterator i$ = servicosNaoConformidadeClientes.iterator();
                while (i$.hasNext()) {
                    DadosServicosAvulsosNCC dadosServicosAvulsosNCC = (DadosServicosAvulsosNCC) i$.next();
                    if (dadosServicosAvulsosNCC.numOS.intValue() == itemOSVO.asInt("NUMOS") &&
                            dadosServicosAvulsosNCC.numItem.intValue() == itemOSVO.asInt("NUMITEM")) {
                        grava = true;
                        break;
                    }
                }
            }
            if (grava) {
                FaturamentoContratosServicosHelper.PrecoPedido precoPedido =
                        calculaPrecoPedido(itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("CODSERV"), jdbcWrapper);
                BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"),
                        itemOSVO.asBigDecimalOrZero("HRFINAL"),
                        itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"),
                        itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("TEMPGASTO"),
                        itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
                BigDecimal codServ = null;
                // When the price found points to another product, the item is written under that
                // product instead of CODSERV.
                if (precoPedido.codProd.longValue() != itemOSVO.asLong("CODSERV")) {
                    codServ = precoPedido.codProd;
                } else {
                    codServ = itemOSVO.asBigDecimalOrZero("CODSERV");
                }
                // Splits TEMPGASTO into normal and doubled time. For example, TEMPGASTO 8 with
                // hrDobrada 3 gives a normal item of 5 and a doubled item of 3. If hrDobrada is 8
                // or more, there is no normal item and the whole 8 is billed as doubled. The
                // comparison truncates both values to int.
                if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO")) {
                    DynamicVO itemVO = gravaIteServicoAvulso(nuNota, codServ,
                            itemOSVO.asBigDecimalOrZero("CODUSU"),
                            (itemOSVO.asBigDecimalOrZero("TEMPGASTO")).
                                    subtract(hrDobrada), precoPedido.vlrUnit, false,
                            itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
                    gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota,
                            itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);
                    valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
                } else {
                    // Caps the doubled time at TEMPGASTO, so the doubled item never exceeds the
                    // time spent.
                    hrDobrada = itemOSVO.asBigDecimalOrZero("TEMPGASTO");
                }
                // With TEMPGASTO zero, neither item is written, but the TCSFAT row below is still
                // inserted.
                if (hrDobrada.intValue() > 0) {
                    DynamicVO itemVO = gravaIteServicoAvulso(nuNota, codServ,
                            itemOSVO.asBigDecimalOrZero("CODUSU"), hrDobrada,
                            precoPedido.vlrUnit, true, itemOSVO.asBigDecimal("NUMOS"),
                            itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
                    gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota,
                            itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);
                    valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
                }
                // Links the OS item to the note with zero provisional and real financial numbers.
                // It runs once per selected OS item, whether or not a note item was written.
                incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"),
                        BigDecimal.ZERO, BigDecimal.ZERO, nuNota, jdbcWrapper);
            }
        }
        return valor;
    }

    /**
     * Inserts one TCSFAT row. The statement's resources are released in finally even when
     * executeUpdate throws.
     */
    private void incluiTCSFAT(BigDecimal numOs, BigDecimal numItem, BigDecimal nuFinProvisao,
                              BigDecimal nuFinReal, BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queInsTCSFat = new NativeSql(jdbcWrapper);
        queInsTCSFat.appendSql("INSERT INTO TCSFAT ");
        queInsTCSFat.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA) ");
        queInsTCSFat.appendSql("VALUES ");
        queInsTCSFat.appendSql("  (?, ?, ?, ?, ?) ");
        try {
            queInsTCSFat.addParameter(numOs);
            queInsTCSFat.addParameter(numItem);
            queInsTCSFat.addParameter(nuFinProvisao);
            queInsTCSFat.addParameter(nuFinReal);
            queInsTCSFat.addParameter(nuNota);
            queInsTCSFat.executeUpdate();
        } finally {
            NativeSql.releaseResources(queInsTCSFat);
        }
    }

    /**
     * Same as the full overload with nextMonth true, so the first date falls one step after
     * dtVctoContrato.
     */
    private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat,
                                  BigDecimal valorFat, Timestamp dtVctoContrato, BigDecimal codCriterio,
                                  BigDecimal codTipTit, BigDecimal qtdProv) throws Exception {
        this.incluirProvisoes(numContrato, numContratoFaturamento, tipoFat, valorFat, dtVctoContrato,
                codCriterio, codTipTit, qtdProv, true);
    }

    /**
     * Writes provisional financial entries ("S") until the offset reaches qtdProv, stepping by
     * getMeses(tipoFat). A null or zero qtdProv writes nothing, and getMeses must return a
     * positive step or the loop never ends. For example, qtdProv 6 with a step of 3 gives two
     * entries at offsets 3 and 6 with nextMonth. Without nextMonth they fall at 0 and 3, the first
     * on dtVctoContrato itself. The offset i, not a running count, is passed to gravaFin.
     */
    private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat,
                                  BigDecimal valorFat, Timestamp dtVctoContrato, BigDecimal codCriterio,
                                  BigDecimal codTipTit, BigDecimal qtdProv, boolean nextMonth) throws Exception {
        int soma = getMeses(tipoFat);
        int i = 0;
        int intQtdProv = BigDecimalUtil.getValueOrZero(qtdProv).intValue();
        while (i < intQtdProv) {
            i += soma;
            Timestamp proxMes = null;
            if (nextMonth) {
                proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i, 2));
            } else {
                proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i - soma, 2));
            }
            BigDecimal nuFin = gravaFin(numContrato, numContratoFaturamento,
                    BigDecimal.ZERO, codTipTit, BigDecimal.valueOf(i),
                    valorFat, "S", proxMes);
            // Apportionment runs only when a criterion is given, once for each financial entry
            // created.
            if (codCriterio != null) {
                CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                ccn.ratear("F", nuFin, codCriterio);
            }
        }
    }

    /**
     * Defaults every flag to false, so PENDENTE and CODCFPS come from the TOP.
     */
    private void inicializaIte(DynamicVO iteVO) throws Exception {
        this.inicializaIte(iteVO, false, false, false);
    }

    private void inicializaIte(DynamicVO iteVO, boolean isFatParcelasAdicionais, boolean isFatServicos) throws Exception {
        this.inicializaIte(iteVO, isFatParcelasAdicionais, isFatServicos, false);
    }

    /**
     * Fills the fixed defaults of a note item: quantity 1, tax bases, taxes and discount zero, no
     * reservation, and status "A". isFatServicos decides whether the TOP is read at all.
     */
    private void inicializaIte(DynamicVO iteVO, boolean isFatParcelasAdicionais, boolean isFatServicos, boolean isFatAgrupado) throws Exception {
        iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
        iteVO.setProperty("USOPROD", "S");
        iteVO.setProperty("CODCFO", BigDecimal.ZERO);
        iteVO.setProperty("QTDNEG", BigDecimal.ONE);
        iteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        iteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        iteVO.setProperty("BASEIPI", BigDecimal.ZERO);
        iteVO.setProperty("VLRIPI", BigDecimal.ZERO);
        iteVO.setProperty("BASEICMS", BigDecimal.ZERO);
        iteVO.setProperty("VLRICMS", BigDecimal.ZERO);
        iteVO.setProperty("VLRDESC", BigDecimal.ZERO);
        iteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
        iteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
        iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        iteVO.setProperty("RESERVA", "N");
        iteVO.setProperty("STATUSNOTA", "A");
        // Regra de negocio para preenchimento do campo PENDENTE no ITE conforme TOP
        // TGFTOP.PENDENTE = TGFITE.PENDENTE
        DynamicVO topVO = null;
        if (isFatServicos) {
            // Se for Faturamento de Servicos o PENDENTE vai ser Finalizado
            iteVO.setProperty("PENDENTE", "N");
        } else {
            // Only this branch reads the TOP. Item PENDENTE follows the TOP's PENDENTE.
            topVO = getTipoOperacao();
            iteVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));

            // CODUSU and DTALTER are set only outside service billing. A service billing item
            // keeps whatever values it already had.
            iteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            // Additional-parcel billing leaves CODCFPS untouched.
            if (!isFatParcelasAdicionais) {
                iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));
            }
        }
    }

    /**
     * Reads all parameters and resolves the conflicts between them. The mensagens field must be
     * non-null, because each parameter that is dropped adds a message to it. The order matters:
     * BILPREVZERO is settled first because IMPSERVPED depends on it, and BILFAIXA is checked last
     * against the final values of both.
     */
    private void inicializaParametros() throws Exception {
        this.paramBilPrevZero = ((Boolean) MGECoreParameter.getParameter("serv.bil.prev.zero")).booleanValue();
        // BILPREVZERO is kept only when the data source dialect is 0.
        if ((this.paramBilPrevZero) && (this.dwfEntityFacade.getDSDescriptor().getDialect() != 0)) {
            this.paramBilPrevZero = false;
            this.mensagens.add("O parâmetro BILPREVZERO não pode ser usado com este Banco de Dados e foi desconsiderado.");
        }
        this.paramBilFaixa = ((Boolean) MGECoreParameter.getParameter("serv.preco.faixa")).booleanValue();
        this.paramNovoReajuste = ((Boolean) MGECoreParameter.getParameter("serv.permite.reajuste.contrato")).booleanValue();
        // IMPSERVPED is forced off whenever BILPREVZERO survived the dialect check.
        this.paramIMPSERVPED = ((!this.paramBilPrevZero) && (((Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc")).booleanValue()));
        this.paramFaturarQtdPorPreco = ((Boolean) MGECoreParameter.getParameter("serv.fat.qtd.prec")).booleanValue();
        this.paramUsaQtdContratoNota = ((Boolean) MGECoreParameter.getParameter("serv.usa.quantidade.contrato.nota")).booleanValue();
        this.paramContSoft = ((Boolean) MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue();
        this.paramTopFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.top.faturamento.contratos")).intValue();
        this.paramTpvFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tpv.faturamento.contratos")).intValue();
        this.paramTaxaNaNota = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();
        this.paramTransfVenc = ((Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
        this.paramQtdMesProvFatC = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.qtde.meses.prov.fat.contrato")).intValue();
        this.paramContProv = ((Boolean) MGECoreParameter.getParameter("serv.contar.provisoes")).booleanValue();
        this.paramGerarImpostosNoFinanceiro = ((Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro")).booleanValue();
        this.paramCargaHoraria = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.fat.carga.horaria.hora.dobrada")).intValue();
        this.paramCodTab = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tabela.preco.padrao"));
        this.paramServArredonda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.cod.servico.arredondamento"));
        // A blank list parameter is passed on as null rather than as an empty string.
        this.paramProjetosSemArredondamentoHoras = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.projs.sem.arred.horas")));
        this.paramParceirosSemArredondamentoHoras = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.parcs.sem.arred.horas")));
        this.paramPrimFatParcial = ((Boolean) MGECoreParameter.getParameter("serv.primeiro.faturamento.parcial")).booleanValue();
        this.paramExibeParcelaFaturamento = ((Boolean) MGECoreParameter.getParameter("serv.exibir.parcela.fat.contratos")).booleanValue();
        this.paramCalculaIssPeloContrato = ((Boolean) MGECoreParameter.getParameter("serv.iss.irf.contrato")).booleanValue();
        this.paramVlrMinCalIRF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();
        this.paramBuscaIssRetidoContrato = ((Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato")).booleanValue();
        this.paramMetodo = ((Boolean) MGECoreParameter.getParameter("os.cliente.metodo")).booleanValue();
        this.paramServComplAtualizaQtdAtendida = ((Boolean) MGECoreParameter.getParameter("os.serv.complementares.atualiza.qtd.atendida")).booleanValue();
        this.paramfatContSeq = ((Boolean) MGECoreParameter.getParameter("com.servico.contrato.fatconseq")).booleanValue();
        // These unbox the Boolean directly, so the parameter must have a value or unboxing fails.
        this.paramGrupoFaturamentoContrato = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.grupo.faturamento.contrato");
        this.paramFaturamentoProRata = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.faturamento.contrato.prorata");
        this.paramRenegociacaoAutomatica = (Boolean) MGECoreParameter.getParameter("com.renegociacao.automatica.faturamento");
        this.paramUtilizaAutorizacaoSubOS = MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os");
        this.paramMaxLoteFatCont = MGECoreParameter.getParameterAsInt("serv.qtde.max.lote.fat.contrato");
        this.paramUsaContratoGrupoComoBaseFaturamento = MGECoreParameter.getParameterAsBoolean("mge.os.usa.contrato.grupo.como.base.para.faturamento");
        this.paramCalcularImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
        this.paramFaturarProRataSemGrupoIsolado = MGECoreParameter.getParameterAsBoolean("serv.faturar.contrato.pro.rata.sem.grupo.isolado");
        // The boleta fee type is stored as "1" when the parameter is on and "2" when it is off.
        boolean txBoleta = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue();
        if (txBoleta) {
            this.paramTipJuroTaxaBoleta = "1";
        } else {
            this.paramTipJuroTaxaBoleta = "2";
        }
        // When both are set, CONTPROV is turned off and the month count is kept.
        if ((this.paramQtdMesProvFatC > 0) && (this.paramContProv)) {
            this.mensagens.add("Os Parâmetros QTDMESPROVFATC e CONTPROV são incompatíveis.\n" +
                    "Zere o valor do parâmetro QTDMESPROVFATC ou desligue o parâmetro CONTPROV.\n" +
                    "Para esta execução estaremos desligando o parâmetro CONTPROV");
            this.paramContProv = false;
        }
        if ((this.paramBilFaixa) && (this.dwfEntityFacade.getDSDescriptor().getDialect() != 0)) {
            this.paramBilFaixa = false;
            this.mensagens.add("O parâmetro BILFAIXA não pode ser usado com este Banco de Dados e foi desconsiderado.");
        }
        // Runs after the dialect check, so BILFAIXA may already be off here.
        if ((this.paramBilFaixa) && ((this.paramIMPSERVPED) || (this.paramBilPrevZero))) {
            this.paramBilFaixa = false;
            this.mensagens.add("O parâmetro BILFAIXA não pode ser usado com os parâmetros BILPREVZERO e IMPSERVPED e foi desconsiderado.");
        }
        // Unlike the numeric parameters above, these have no zero default, so both parameters must
        // be set.
        this.paramPeriodoParcelasMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.periodo.max")).intValue();
        this.paramPercComissaoMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.perc.max")).doubleValue();
        this.paramConsideraImpRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");

        this.paramTipFaturamentoContrato = MGECoreParameter.getParameterAsInt("serv.tipo.faturamento.contrato");
        this.paramSomaImpostosRetidosValorFinanceiro = MGECoreParameter.getParameterAsBoolean("serv.soma.impostos.retidos.financeiro.faturamento");
    }


    /**
     * Identifies an OS item chosen for non-conformity billing. The constructor takes nuNota,
     * numOS, numItem in that order, which differs from the field order.
     */
    public static class DadosServicosAvulsosNCC {
        private BigDecimal nuNota;
        private BigDecimal numItem;
        private BigDecimal numOS;

        public DadosServicosAvulsosNCC(BigDecimal nuNota, BigDecimal numOS, BigDecimal numItem) {
            this.nuNota = nuNota;
            this.numOS = numOS;
            this.numItem = numItem;
        }

        public BigDecimal getNuNota() {
            return this.nuNota;
        }

        public BigDecimal getNumItem() {
            return this.numItem;
        }

        public BigDecimal getNumOS() {
            return this.numOS;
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

    /**
     * The unit price, the source note and sequence, and the product found for a service. The
     * no-argument form sets every field to zero.
     */
    private static class PrecoPedido {
        private BigDecimal vlrUnit;
        private BigDecimal nuNota;
        private BigDecimal sequencia;
        private BigDecimal codProd;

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
     * Map key for time spent per execution date and user. tempoGasto is left out of equals and
     * hashCode so it can be accumulated without changing the key.
     */
    private static class TempoGastoDia {
        private Timestamp dataExec;
        private BigDecimal codUsu;
        private BigDecimal tempoGasto;

        /**
         * Null parts are rejected here, so equals and hashCode never meet a null field of their
         * own.
         */
        public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
            if ((dataExec != null) && (codUsu != null)) {
                this.dataExec = dataExec;
                this.codUsu = codUsu;
                this.tempoGasto = BigDecimal.ZERO;
            } else {
                throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            // Timestamp equality includes nanoseconds, so keys match only on identical timestamps.
            TempoGastoDia t = (TempoGastoDia) o;
            return (this.dataExec.equals(t.dataExec)) && (this.codUsu.equals(t.codUsu));
        }

        @Override
        public int hashCode() {
            // The sum of the two hashes stays consistent with equals, since both use the same two
            // fields.
            return this.dataExec.hashCode() + this.codUsu.hashCode();
        }
    }
}
