package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Contract and service invoicing helper: builds the invoicing configuration,
 * the query and the XML data for billing of individual services and their
 * pending financial entries.
 */
public class FaturamentoContratosServicosHelper {

    /**
     * 32 significant digits with half-up rounding.
     */
    private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
    private static final BigDecimal BURNS_HORA_INICIO = BigDecimal.valueOf(700L);
    private static final BigDecimal BURNS_HORA_FINAL = BigDecimal.valueOf(2000L);
    private static final BigDecimal BURNS_HORAS_DIA = BigDecimal.valueOf(9L);
    private static final String TIPFATSERV_OS_FECHADA = "F";
    private static final String TIPFATSERV_OS_EXECUTADA = "A";
    private static final String TIPFATSERV_OS_PARCELA_FIN = "P";
    private static final String TIPFATSERV_TOTAL_SERV = "S";
    private static final String TIPFATSERV_TOTAL_SERV_E_CENTRAL = "U";

    private BigDecimal paramCodTab;
    private BigDecimal paramServArredonda;
    private Collection<String> mensagens;
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<BigDecimal> notasImpressaoOpcional;
    private List<BigDecimal> financeirosGerados;
    private Collection<BigDecimal> faturasGeradas;
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelper;
    private List<BigDecimal> paramParceirosSemArredondamentoHoras;
    private List<BigDecimal> paramProjetosSemArredondamentoHoras;

    private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;

    private boolean paramMetodo;
    private boolean paramPrimFatParcial;
    private boolean paramBilFaixa;
    private boolean paramBilPrevZero;
    private boolean paramBuscaIssRetidoContrato;
    private boolean paramCalculaIssPeloContrato;
    private boolean paramContProv;
    private boolean paramContSoft;
    private boolean paramIMPSERVPED;
    private boolean paramTransfVenc;
    private boolean paramfatContDia1;
    private boolean paramfatContSeq;
    private boolean paramTaxaNaNota;
    private boolean paramGerarImpostosNoFinanceiro;
    private boolean paramExibeParcelaFaturamento;
    private boolean paramNovoReajuste;
    private boolean paramServComplAtualizaQtdAtendida;
    private int paramCargaHoraria;
    private String paramTipJuroTaxaBoleta;
    private double paramVlrMinCalIRF;
    private int paramQtdMesProvFatC;
    private Set<BigDecimal> provisoesBaixadasNaTransacao;
    private boolean fatParcial;
    private int diasFatParcial;

    private boolean financeirosRenegociados;
    private int paramTopFaturamentoContratos;
    private int paramTpvFaturamentoContratos;
    private Map<BigDecimal, Boolean> temRestricaoPorTop;
    private int quantidadeNFSeCriadas;
    private int quantidadeNotasContrato;
    private int quantidadeEmailsEnviados;
    private double paramPercComissaoMax;
    private boolean paramFaturarQtdPorPreco;
    private boolean paramUsaQtdContratoNota;
    private int paramTipFaturamentoContrato;
    private int paramPeriodoParcelasMax;
    private boolean paramGrupoFaturamentoContrato;
    private boolean paramFaturamentoProRata;
    private boolean paramRenegociacaoAutomatica;
    private boolean paramConsideraImpRetidoNota;
    private int paramMaxLoteFatCont;
    private boolean paramUtilizaAutorizacaoSubOS;
    private boolean paramSomaImpostosRetidosValorFinanceiro;
    private boolean paramUsaContratoGrupoComoBaseFaturamento;
    private boolean paramFaturarProRataSemGrupoIsolado;
    private boolean paramCalcularImpostosViaProcedure;
    private double vlrProp;

    private Map<String, DynamicVO> cacheTops;

    /**
     * Overdue open receivables of one partner: their total value and count.
     */
    private static class FinanceiroInfo {
        BigDecimal vlrFinPend;
        int qtdFinPend;

    }

    /**
     * Each instance starts with empty result collections and zeroed counters, then loads its
     * parameters.
     */
    public FaturamentoContratosServicosHelper() throws Exception {
        super();
        this.mensagens = new ArrayList<String>();
        this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
        this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
        this.notasImpressaoOpcional = new ArrayList<BigDecimal>();
        this.financeirosGerados = new ArrayList<BigDecimal>();
        this.faturasGeradas = new ArrayList<BigDecimal>();
        this.financeirosProvPorNota = new HashMap<BigDecimal, Collection<BigDecimal>>();
        this.provisoesBaixadasNaTransacao = new HashSet<BigDecimal>();
        this.temRestricaoPorTop = new HashMap<BigDecimal, Boolean>();
        this.cacheTops = new HashMap<String, DynamicVO>();
        this.fatParcial = false;
        this.financeirosRenegociados = false;
        this.quantidadeNFSeCriadas = 0;
        this.quantidadeNotasContrato = 0;
        this.diasFatParcial = 0;
        this.quantidadeEmailsEnviados = 0;
        this.cfg = new ConfiguracaoFaturamento();
        this.impostosHelper = new ImpostosHelpper();
        inicializaParametros();
    }

    public static void adicionaFiltroQueryServicos(StringBuffer sql, Collection<?> params,
                                                   ConfiguracaoFaturamento cfg) {
        // Partner and company codes are written into the SQL as literals, not as bind parameters.
        // Only the central-filter values go into params.
        if (cfg.codParc != null) {
            sql.append("   AND CAB.CODPARC = ").append(cfg.codParc);
        }
        if (cfg.codEmp != null) {
            sql.append("   AND CAB.CODEMP = ").append(cfg.codEmp);
        }
        // The central certification filter applies only when a user is authenticated. Without one,
        // only the partner and company conditions restrict the query.
        if (AuthenticationInfo.getCurrentOrNull() != null) {
            try {
                CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(
                        "TGFCAB", "CAB", AuthenticationInfo.getCurrent().getUserID());
                if (filtro != null && StringUtils.isNotEmpty(filtro.getWhere())) {
                    sql.append(" AND ").append(filtro.getWhere());
                    // Its parameters are added to params at the moment the filter text is
                    // appended, which ties them to the order of the text.
                    if (params != null && filtro.getParametros() != null) {
                        params.addAll(filtro.getParametros());
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * CODTIPOPER, CODTIPTIT and CODTIPVENDA are required and throw when absent. The other
     * attributes are optional.
     */
    public static ConfiguracaoFaturamento buildCfgFromXML(Element config) throws Exception {
        ConfiguracaoFaturamento cfg = new ConfiguracaoFaturamento();
        cfg.setConsiderarDtRefGerarProv(XMLUtils.getAttributeAsBoolean(config, "CONSIDERAR_DTREFERENCIA"));
        cfg.setCodTipOper(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPOPER"));
        cfg.setCodTipTit(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPTIT"));
        cfg.setCodTipVenda(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPVENDA"));
        // The bank account and default observation codes become zero when absent, so later code
        // receives a number instead of null.
        cfg.setCodCtaBco(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(config, "CODCTABCOINT")));
        cfg.setCodEmp(XMLUtils.getAttributeAsBigDecimal(config, "CODEMP"));
        cfg.setCodParc(XMLUtils.getAttributeAsBigDecimal(config, "CODPARC"));
        cfg.setDtReajuste(XMLUtils.getAttributeAsTimestamp(config, "DTBASEREAJ"));
        cfg.setCodObsPadrao(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(config, "CODOBSPADRAO")));
        cfg.setConvenio(XMLUtils.getAttributeAsBoolean(config, "convenio"));
        cfg.setDtFat(XMLUtils.getAttributeAsTimestamp(config, "dtFaturamento"));
        cfg.setDtRef(XMLUtils.getAttributeAsTimestamp(config, "dtReferencia"));
        cfg.setGerarUnicaFatura(XMLUtils.getAttributeAsBoolean(config, "unica"));
        cfg.setAgruparContratos(XMLUtils.getAttributeAsBoolean(config, "agrupar"));
        cfg.setSerie(XMLUtils.getAttributeAsString(config, "serie"));
        cfg.setUsarTipNegContrato(XMLUtils.getAttributeAsBoolean(config, "usarTipNegContrato"));
        cfg.setCalculaISSPeloContrato(XMLUtils.getAttributeAsBoolean(config, "calculaISSPeloContrato"));
        cfg.setImpostosMensais(XMLUtils.getAttributeAsBoolean(config, "impostosMensais"));
        cfg.setTaxaBoleta(XMLUtils.getAttributeAsBoolean(config, "taxaBoleta"));
        cfg.setGerarFinTipNeg(XMLUtils.getAttributeAsBoolean(config, "gerarFinTipNeg"));
        cfg.setGerarRateioPorCriterioNota(XMLUtils.getAttributeAsBoolean(config, "gerarRateioPorCriterioNota"));
        cfg.setProRata(XMLUtils.getAttributeAsBoolean(config, "proRata"));
        cfg.setUsarSerieMaiuscula(XMLUtils.getAttributeAsBoolean(config, "usarSerieMaiuscula"));
        cfg.setCopiarObsItensContrato(XMLUtils.getAttributeAsBoolean(config, "copiarObsItensContrato"));
        return cfg;
    }

    /**
     * Unlike buildCfgFromXML, every attribute here is optional, including CODTIPOPER and
     * CODTIPVENDA. The five check flags choose which queries buildServicosAvulsosDataProvider
     * joins.
     */
    public static ConfiguracaoFaturamento buildCfgServicosAvulsosFromXML(Element config) throws Exception {
        ConfiguracaoFaturamento cfg = new ConfiguracaoFaturamento();
        cfg.setCodEmp(XMLUtils.getAttributeAsBigDecimal(config, "CODEMP"));
        cfg.setCodParc(XMLUtils.getAttributeAsBigDecimal(config, "CODPARC"));
        cfg.setCodTipVenda(XMLUtils.getAttributeAsBigDecimal(config, "CODTIPVENDA"));
        cfg.setDtFat(XMLUtils.getAttributeAsTimestamp(config, "dtFaturamento"));
        cfg.setDtIni(XMLUtils.getAttributeAsTimestamp(config, "dtIni"));
        cfg.setDtFim(XMLUtils.getAttributeAsTimestamp(config, "dtFim"));
        cfg.setGerarUnicaFatura(XMLUtils.getAttributeAsBoolean(config, "unica"));
        cfg.setSerie(XMLUtils.getAttributeAsString(config, "serie"));
        cfg.setConfirmaNota(XMLUtils.getAttributeAsBoolean(config, "confirmaNota"));
        cfg.setImpostosMensais(XMLUtils.getAttributeAsBoolean(config, "impostosMensais"));
        cfg.setChkOSExecPed(XMLUtils.getAttributeAsBoolean(config, "cOSExecPed"));
        cfg.setChkOSExecutada(XMLUtils.getAttributeAsBoolean(config, "cOSExecutada"));
        cfg.setChkOSFechada(XMLUtils.getAttributeAsBoolean(config, "cOSFechada"));
        cfg.setChkTotal(XMLUtils.getAttributeAsBoolean(config, "cTotal"));
        cfg.setChkParcelaFin(XMLUtils.getAttributeAsBoolean(config, "cParcelaFin"));
        cfg.setCodTipOper(XMLUtils.getAttributeAsBigDecimal(config, "CODTIPOPER"));
        return cfg;
    }

    /**
     * Builds one "servico" element per row of the selected queries, adding the partner's
     * overdue-entry count and value. The rows are filtered by period, partner, company, central
     * rules and the optional personal filter.
     */
    public static Element buildServicosAvulsosDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        EntityDAO.CompiledCriteria compiledCriteria = null;
        if (personalFilter != null) {
            // When a personal filter is given, its expression child is required. An empty
            // expression adds no restriction.
            String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
            if (!StringUtils.isEmpty(expression)) {
                Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
                EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
                // The expression is compiled against the CabecalhoNota entity, so it must be
                // written in that entity's terms.
                compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
            }
        }

        StringBuffer queFaturamento = new StringBuffer();
        StringBuffer personalFilterSql = new StringBuffer();
        // Every query block below adds its own values in the same order: central-filter
        // parameters, then dtIni and dtFim, then the personal filter parameters. The list is bound
        // by position, so a block's text and its parameters must be appended together.
        Collection<Object> params = new ArrayList<Object>();
        Collection<Object> personalFilterParams = new ArrayList<Object>();

        if (compiledCriteria != null) {
            // Wrapped as a correlated EXISTS on NUNOTA, so the extra FROM joins of the criteria
            // cannot multiply the service rows.
            personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
            if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
                personalFilterSql.append(compiledCriteria.getFrom());
            }
            personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
            if (!StringUtils.isEmpty(compiledCriteria.getWhere())) {
                personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
            }
            personalFilterSql.append(" ) ");
            for (Object param : compiledCriteria.getParams()) {
                personalFilterParams.add(param);
            }
        }

        // Only one of the two measurement variants is used. When both options are set,
        // chkOSExecPed wins.
        if (cfg.chkOSExecPed) {
            StringBuffer queMedicao = loadTextFile("queMedicao.sql");
            adicionaFiltroQueryServicos(queMedicao, params, cfg);
            // These replacements match the text of queMedicao.sql exactly. If that file changes
            // spelling or spacing, they silently stop applying.
            StringUtils.replaceString("OSE.NUMOS * 1.0", "0.0", queMedicao, true);
            StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queMedicao, true);
            queFaturamento.append(queMedicao);
            // The personal filter is appended to every block, so it restricts each branch of the
            // UNION ALL separately.
            queFaturamento.append(personalFilterSql);
            params.add(cfg.dtIni);
            params.add(cfg.dtFim);
            params.addAll(personalFilterParams);
        } else if (cfg.chkOSExecutada) {
            StringBuffer queMedicao = loadTextFile("queMedicao.sql");
            adicionaFiltroQueryServicos(queMedicao, params, cfg);
            queFaturamento.append(queMedicao);
            queFaturamento.append(personalFilterSql);
            params.add(cfg.dtIni);
            params.add(cfg.dtFim);
            params.addAll(personalFilterParams);
        }

        if (cfg.chkOSFechada) {
            StringBuffer queOSFechada = loadTextFile("queOSFechada.sql");
            adicionaFiltroQueryServicos(queOSFechada, params, cfg);
            // A separator is written only when an earlier block exists, so any subset of options
            // joins correctly.
            if (queFaturamento.length() > 0) {
                queFaturamento.append(" UNION ALL ");
            }
            queFaturamento.append(queOSFechada);
            queFaturamento.append(personalFilterSql);
            params.add(cfg.dtIni);
            params.add(cfg.dtFim);
            params.addAll(personalFilterParams);
        }

        if (cfg.chkParcelaFin) {
            StringBuffer quePorVencto = loadTextFile("quePorVencto.sql");
            adicionaFiltroQueryServicos(quePorVencto, params, cfg);
            if (queFaturamento.length() > 0) {
                queFaturamento.append(" UNION ALL ");
            }
            queFaturamento.append(quePorVencto);
            queFaturamento.append(personalFilterSql);
            params.add(cfg.dtIni);
            params.add(cfg.dtFim);
            params.addAll(personalFilterParams);
        }

        if (cfg.chkTotal) {
            StringBuffer queFatTotal = loadTextFile("queFatTotal.sql");
            adicionaFiltroQueryServicos(queFatTotal, params, cfg);
            if (queFaturamento.length() > 0) {
                queFaturamento.append(" UNION ALL ");
            }
            queFaturamento.append(queFatTotal);
            queFaturamento.append(personalFilterSql);
            params.add(cfg.dtIni);
            params.add(cfg.dtFim);
            params.addAll(personalFilterParams);
        }

        // Replaces the marker in every block already appended, so all branches that contain it are
        // limited to authorised OS.
        if (MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os")) {
            StringUtils.replaceString("/* $filtro_OS_autorizadas$ */", " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.AUTORIZADO = 'S') ",
                    queFaturamento, true);
        }

        // Orders the whole union by its first two columns, not just the last block.
        queFaturamento.append("ORDER BY 1, 2");

        Element servicosAvulsos = new Element("servicosAvulsos");
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(queFaturamento.toString());
            sql.addParameter(params);
            ResultSet rset = sql.executeQuery();
            ResultSetMetaData rsetMetaData = rset.getMetaData();
            Collection<String> columnNames = new ArrayList<String>();
            for (int i = 1; i <= rsetMetaData.getColumnCount(); i++) {
                columnNames.add(rsetMetaData.getColumnLabel(i));
            }
            Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<BigDecimal, FinanceiroInfo>();
            while (rset.next()) {
                Element servicoAvulso = new Element("servico");

                for (String columnName : columnNames) {
                    // Each result column becomes a child element named after its label. The query
                    // must also return CODPARC for the lookup below.
                    XMLUtils.addContentElement(servicoAvulso, columnName, rset);
                }
                BigDecimal codParc = rset.getBigDecimal("CODPARC");
                // Pending totals are cached per partner for this call, so the overdue-entries
                // query runs once per distinct CODPARC even when a partner has many service rows.
                // A null CODPARC is also a valid map key and gets queried once.
                FinanceiroInfo finInfo = financeirosPorParceiro.get(codParc);
                if (finInfo == null) {
                    finInfo = getFinPendentesParceiros(dwfEntityFacade, codParc);
                    financeirosPorParceiro.put(codParc, finInfo);
                }

                XMLUtils.addContentElement(servicoAvulso, "QTDFINPEND", Integer.valueOf(finInfo.qtdFinPend));
                XMLUtils.addContentElement(servicoAvulso, "VLRFINPEND", finInfo.vlrFinPend);

                servicosAvulsos.addContent(servicoAvulso);

            }
        } finally {
            // Runs even when the query or XML building throws, so the session is always released.
            JdbcWrapper.closeSession(jdbc);
        }
        return servicosAvulsos;

    }

    /**
     * Returns the count and sum of one partner's overdue, unsettled, non-provisional entries.
     */
    private static FinanceiroInfo getFinPendentesParceiros(EntityFacade dwfEntityFacade, BigDecimal codParc)
            throws Exception, SQLException {
        ResultSet rsetFin = null;
        FinanceiroInfo finInfo;
        try {
            int qtdFinPend = 0;
            BigDecimal vlrFinPend = BigDecimal.ZERO;
            // obtem os financeiros vencidos em aberto do parceiro
            NativeSql sqlFinanc = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sqlFinanc.appendSql(" SELECT SUM(VLRDESDOB) AS VALOR, COUNT(1) AS QUANTIDADE");
            sqlFinanc.appendSql(" FROM TGFFIN ");
            // Counts only entries that are not yet settled, not provisional and have RECDESP above
            // zero.
            sqlFinanc.appendSql(" WHERE\tDHBAIXA IS NULL AND PROVISAO = 'N' AND RECDESP > 0");
            sqlFinanc.appendSql(" AND CODPARC = ? ");
            // Both sides are cut to the date, so an entry due today is not yet overdue.
            sqlFinanc.appendSql(" AND onlydate(DTVENC) < onlydate(dbDate()) ");
            sqlFinanc.addParameter(codParc);
            rsetFin = sqlFinanc.executeQuery();
            // An aggregate without GROUP BY always returns one row. With no matching entries COUNT
            // gives 0 and SUM gives NULL, so vlrFinPend ends up null, not zero.
            if (rsetFin.next()) {
                qtdFinPend = rsetFin.getInt("QUANTIDADE");
                vlrFinPend = rsetFin.getBigDecimal("VALOR");
            }
            finInfo = new FinanceiroInfo();
            finInfo.qtdFinPend = qtdFinPend;
            finInfo.vlrFinPend = vlrFinPend;
        } finally {
            if (rsetFin != null) {
                rsetFin.close();
            }
        }
        return finInfo;
    }
}
