package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.FinderException;

import org.jdom.Element;

// Faturamento de contratos de serviço: faturamento convencional e renegociação automática
// dos financeiros gerados, com geração de boleto.
/**
 * Contract and service invoicing helper: builds the invoicing configuration,
 * the query and the XML data for billing of individual services and their
 * pending financial entries.
 * <p>
 * Builds service invoices from contracts. Calls keep their results in the instance fields, so one
 * instance must not run two billing calls at the same time.
 * <p>
 * Billing helper for contracts and services. The result collections are rebuilt by the billing
 * methods and read back through the getters afterwards.
 * <p>
 * Invoices service contracts: per-note hour rounding, ISS from the contract, other taxes, monthly
 * taxes and confirmation. Errors that must not stop the batch go into mensagens.
 * <p>
 * Contract billing helper. Builds the invoice header records for contracts,
 * additional installments and standalone services.
 * <p>
 * This is per-instance state. The map and set must be non-null before gravaFin runs, and they
 * accumulate across calls, so one instance should serve one billing transaction.
 * <p>
 * Builds the items of invoices generated from service contracts, including pro rata, partial and
 * agreement-based billing, and splits a note when its items differ in CNAE, service list code or
 * municipal tax code.
 * <p>
 * Holds the billing parameters read by inicializaParametros and the helpers that write note items,
 * TCSFAT links and provisional financial entries. The param fields mean nothing until
 * inicializaParametros has run.
 */
public class FaturamentoContratosServicosHelper {

    /**
     * 32 significant digits with half-up rounding.
     */
    private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
    /**
     * Times are written as HHMM: 700 is 07:00 and 2000 is 20:00.
     */
    private static final BigDecimal BURNS_HORA_INICIO = BigDecimal.valueOf(700L);
    private static final BigDecimal BURNS_HORA_FINAL = BigDecimal.valueOf(2000L);
    /**
     * Hours in a full working day. Multiplied by 60, it is compared with minutes.
     */
    private static final BigDecimal BURNS_HORAS_DIA = BigDecimal.valueOf(9L);
    private static final String TIPFATSERV_OS_FECHADA = "F";
    private static final String TIPFATSERV_OS_EXECUTADA = "A";
    private static final String TIPFATSERV_OS_PARCELA_FIN = "P";
    private static final String TIPFATSERV_TOTAL_SERV = "S";
    private static final String TIPFATSERV_TOTAL_SERV_E_CENTRAL = "U";

    private BigDecimal paramCodTab;
    private BigDecimal paramServArredonda;
    // Context mantido por instancia
    // mensagens de erro do processamento
    private Collection<String> mensagens;
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    private Collection<BigDecimal> notasImpressaoOpcional;
    private List<BigDecimal> financeirosGerados;
    private Collection<BigDecimal> faturasGeradas;
    /**
     * Objeto com configurações padronizadas para o faturamento.
     */
    private ConfiguracaoFaturamento cfg;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelper;
    private List<BigDecimal> paramParceirosSemArredondamentoHoras;
    private List<BigDecimal> paramProjetosSemArredondamentoHoras;

    private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;

    private boolean paramMetodo;
    private boolean paramPrimFatParcial;
    //Flag indicador se faturamento em regime de bilhetagem está ativo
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
    // Parametros usados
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
    //Flag indicador se faturamento por servico de quantidade será faturado por preço
    private boolean paramFaturarQtdPorPreco;
    //Flag indicador se faturamento por servico de quantidade vai usar a qtdNeg da nota como multiplicador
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

	public static Element buildServicosComplementaresDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter) throws Exception
	{
		Element servicosComplementares = new Element("servicosComplementares");
		// Without chkOSExecutada the element is returned empty and no query runs.
		if (!cfg.chkOSExecutada)
		{
			return servicosComplementares;
		}

		// montar o filtro personalizado
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO.CompiledCriteria compiledCriteria = null;
		if (personalFilter != null)
		{
			String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
			if (!StringUtils.isEmpty(expression))
			{
				Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
			}
		}

		StringBuffer personalFilterSql = new StringBuffer();
		Collection<Object> personalFilterParams = new ArrayList<Object>();
		if (compiledCriteria != null)
		{
			// The personal filter is compiled against CabecalhoNota and wrapped in an EXISTS
			// correlated on NUNOTA, so it narrows the rows without changing the columns selected.
			personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
			if (!StringUtils.isEmpty(compiledCriteria.getFrom()))
			{
				personalFilterSql.append(compiledCriteria.getFrom());
			}
			personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
			if (!StringUtils.isEmpty(compiledCriteria.getWhere()))
			{
				personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
			}
			personalFilterSql.append(" ) ");
			for (Object param : compiledCriteria.getParams())
			{
				personalFilterParams.add(param);
			}
		}

		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(FaturamentoContratosServicosHelper.class, "queNCMedicao.sql");
			// The placeholder comment in the loaded SQL is replaced only when order authorization
			// is enabled. Otherwise it stays a comment and has no effect.
			if (MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os"))
			{
				StringUtils.replaceString("/* $filtro_OS_autorizadas$ */", " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ", sql.getSqlBuf(), true);
			}

			// Aplicar filtros na instrução SQL
			adicionaFiltroQueryServicos(sql.getSqlBuf(), personalFilterParams, cfg);
			sql.getSqlBuf().append(personalFilterSql);

			// passar parametros
			sql.setNamedParameter("DATINI", cfg.dtIni);
			sql.setNamedParameter("DATFIM", cfg.dtFim);
			sql.addParameter(personalFilterParams);

			ResultSet rset = sql.executeQuery();

			ResultSetMetaData rsetMetaData = rset.getMetaData();
			Collection<String> columnNames = new ArrayList<String>();
			// Every result column becomes a child element named by its label, so adding a column
			// to the SQL adds it to the XML.
			for (int i = 1; i <= rsetMetaData.getColumnCount(); i++)
			{
				columnNames.add(rsetMetaData.getColumnLabel(i));
			}

			Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<BigDecimal, FinanceiroInfo>();
			while (rset.next())
			{
				Element servicoComplementar = new Element("servico");
				for (String columnName : columnNames)
				{
					XMLUtils.addContentElement(servicoComplementar, columnName, rset);
				}
				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				// Pending financial data is looked up once per partner and reused for that
				// partner's later rows.
				FinanceiroInfo finInfo = financeirosPorParceiro.get(codParc);
				if (finInfo == null)
				{
					finInfo = getFinPendentesParceiros(dwfEntityFacade, codParc);
					financeirosPorParceiro.put(codParc, finInfo);
				}

				XMLUtils.addContentElement(servicoComplementar, "QTDFINPEND", finInfo.qtdFinPend);
				XMLUtils.addContentElement(servicoComplementar, "VLRFINPEND", finInfo.vlrFinPend);
				servicosComplementares.addContent(servicoComplementar);
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}

		return servicosComplementares;
	}

	public void atualizaCidadeISS(BigDecimal nuNota) throws Exception
	{
		// Atualiza a cidade do Parceiro no Cabeçalho da nota apenas quando o ISS está retido
		// e quando o parâmetro de CNAE e cidade do contrato não estiver ativo.
		if (!MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato"))
		{
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			if ("S".equals(cabVO.asString("ISSRETIDO")))
			{
				cabVO.setProperty("CODCID", cabVO.asDymamicVO("Parceiro").asBigDecimal("CODCID"));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}
	}

	public Map<BigDecimal, BigDecimal> calculaDescLib(Collection<BigDecimal> contratos, JdbcWrapper jdbcWrapper) throws Exception
	{
		Map<BigDecimal, BigDecimal> valores = new HashMap<BigDecimal, BigDecimal>();

		// The map stays empty when no contracts are given or when paramBilFaixa is off.
		if (contratos.isEmpty())
		{
			return valores;
		}

		if (paramBilFaixa)
		{
			StringBuffer contratosBuff = new StringBuffer();
			contratosBuff.append(" IN (");
			Iterator<BigDecimal> iterator = contratos.iterator();
			while (iterator.hasNext())
			{
				BigDecimal numContrato = iterator.next();
				// Every requested contract is seeded with zero, so it has an entry even if the
				// query returns no released row for it.
				valores.put(numContrato, BigDecimal.ZERO);
				contratosBuff.append(numContrato);
				if (iterator.hasNext())
				{
					contratosBuff.append(',');
				}
			}
			contratosBuff.append(')');

			NativeSql queTCSSD = null;
			try
			{
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
				// The per-contract condition is stripped from the loaded SQL, so the query is not
				// restricted to one contract.
				StringUtils.replaceString("SD.NUMCONTRATO = :NUMCONTRATO AND", " ", queTCSSD.getSqlBuf(), false);
				queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
				queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
				ResultSet rset = queTCSSD.executeQuery();
				while (rset.next())
				{
					// A value is kept only when the row is released and not rejected. A null
					// VLRLIBERADO becomes zero.
					if ("S".equals(rset.getString("LIBERADO")) && !"S".equals(rset.getString("REPROVADO")))
					{
						valores.put(rset.getBigDecimal("NUMCONTRATO"), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO")));
					}
				}
			}
			finally
			{
				NativeSql.releaseResources(queTCSSD);
			}
		}

		return valores;
	}

	public BigDecimal calculaDescLib(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception
	{
		// Reaproveita o método acima suportando receber contratos na lista de parâmetro.
		Map<BigDecimal, BigDecimal> valores = calculaDescLib(Arrays.asList(numContrato), jdbcWrapper);
		// The map is empty when paramBilFaixa is off, and the result is then zero.
		if (valores.isEmpty())
		{
			return BigDecimal.ZERO;
		}
		return (BigDecimal) valores.entrySet().iterator().next().getValue();
	}

	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO) throws Exception
	{
		return calculaParcelasFaturamento(contratoVO, false);
	}

	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO, boolean ignorarDesdobramentoNegativo) throws Exception
	{
		Timestamp vencimento = null;
		int diaPag = contratoVO.asInt("DIAPAG");
		if (diaPag != 0)
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			int mes = cal.get(Calendar.MONTH);
			// Calendar.MONTH is zero-based, so 1 is February, and the payment day is capped at 28
			// there.
			if ((mes == 1) && (diaPag > 28))
			{
				diaPag = 28;
			}
			cal.set(Calendar.DAY_OF_MONTH, diaPag);
			vencimento = new Timestamp(cal.getTimeInMillis());
		}
		else
		{
			vencimento = contratoVO.asTimestamp("DTVENCTO");
		}

		if (vencimento == null)
		{
			return null;
		}

		Timestamp dtIni = null;
		Timestamp dtFin = null;
		String where = "this.NUMCONTRATO = ? and this.DTVENC >= ? and this.DTVENC <= ? and this.PROVISAO = 'S' and this.DESDOBDUPL = 'T'";
		// Contracts of type "L" search their billing window from DTREFPROXFAT to DTTERMINO. Other
		// types search the whole month of the due date.
		if ("L".equals(contratoVO.asString("TIPO")))
		{
			dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
			dtFin = contratoVO.asTimestamp("DTTERMINO");
		}
		else
		{
			dtIni = new Timestamp(TimeUtils.getMonthStart(vencimento.getTime()));
			dtFin = new Timestamp(TimeUtils.getMonthEnd(vencimento.getTime()));
		}
		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where,
				new Object[] { contratoVO.asBigDecimalOrZero("NUMCONTRATO"), dtIni, dtFin }));
		if (!financeiros.isEmpty())
		{
			// Only the first matching provisional record is used.
			DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
			try
			{
				// A record that is already settled (DHBAIXA set) returns its installment number
				// negated, unless the caller asks to ignore that.
				if (finVO.getProperty("DHBAIXA") == null || ignorarDesdobramentoNegativo)
				{
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO"));
				}
				else
				{
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO")).multiply(BigDecimal.valueOf(-1));
				}
			}
			catch (Exception ignored)
			{
				return null;
			}
		}
		return null;
	}

	public BigDecimal calculaQtdGerarPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception
	{
		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);
		ResultSet rset = quelTGFFIN.executeQuery();
		if (rset.next())
		{
			// A missing row or a null QTDPREV gives zero.
			return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDPREV"));
		}
		return BigDecimal.ZERO;
	}

	public Timestamp calculaVencimentoLivre(DynamicVO contratoVO) throws Exception
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(contratoVO.asTimestamp("DTREFPROXFAT"));
		// The due date is DTREFPROXFAT plus PRAZOVENCTO calendar days, with no adjustment for
		// holidays.
		cal.add(Calendar.DAY_OF_MONTH, contratoVO.asInt("PRAZOVENCTO"));
		return new Timestamp(cal.getTimeInMillis());
	}

	public Timestamp calculaVencimento(int diaPag, int prazo, BigDecimal codParc, String diaUtil) throws Exception
	{
		Timestamp result = null;

		if (diaPag == 0)
		{
			// With no payment day, the due date is the start of the dtRef month plus prazo days,
			// moved by vencimentoParaSegunda.
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), prazo, Calendar.DATE)),
					codParc, false);
		}
		else if ("N".equals(diaUtil))
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			// Day 31 means the last day of the dtRef month. February is capped at 28, so day 29 is
			// never used even in a leap year.
			if (diaPag == 31)
			{
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			else
			{
				int dia = diaPag;
				int mes = cal.get(Calendar.MONTH);
				if (mes == Calendar.FEBRUARY && dia > 28)
				{
					dia = 28;
				}
				cal.set(Calendar.DAY_OF_MONTH, dia);
			}
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())), codParc, false);
		}
		else
		{
			// Otherwise diaPag counts business days after the base date, which is dtFat or the
			// start of the dtRef month when dtFat is null or the zero date. For example, diaPag 3
			// gives the third business day after the base date.
			Timestamp dtVenc = null;
			if (cfg.dtFat == null || cfg.dtFat.getTime() == TimeUtils.getZeroDate())
			{
				dtVenc = new Timestamp(TimeUtils.getMonthStart(cfg.dtRef.getTime()));
			}
			else
			{
				dtVenc = new Timestamp(cfg.dtFat.getTime());
			}

			// Avança dia útil a dia útil até completar a quantidade de dias de pagamento
			int qtdDias = 0;
			dtVenc = new Timestamp(TimeUtils.add(dtVenc.getTime(), 1, Calendar.DATE));
			// This sets result before the loop, so a negative diaPag still returns a date.
			result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc, true);
			while (qtdDias < diaPag)
			{
				result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc, true);
				qtdDias++;
				dtVenc = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DATE));
			}
		}

		return result;
	}

	public DadosProRata calcularProRata(BigDecimal numContrato, BigDecimal codServ) throws Exception
	{
		DadosProRata dados = new DadosProRata();
		// The end date is pushed to the end of its day so that installations made during the last
		// day of the period still match the DTINSTAL filter.
		Timestamp dtFim = new Timestamp(TimeUtils.getDayEnd(cfg.dtFim.getTime()));

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			// The session takes its own connection instead of reusing the caller's, and the
			// finally block closes the wrapper before the session.
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queTCSPRE = new NativeSql(jdbcWrapper);
			queTCSPRE.loadSql(FaturamentoContratosServicosHelper.class, "queTCSPRE.sql");
			queTCSPRE.setNamedParameter("NUMCONTRATO", numContrato);
			queTCSPRE.setNamedParameter("DATFIM", dtFim);

			final StringBuffer whereQueTCSCVE = new StringBuffer();
			whereQueTCSCVE.append("this.NUMCONTRATO = ? ");
			whereQueTCSCVE.append("AND (? = 0 OR this.CODSERV = ?) ");
			whereQueTCSCVE.append("AND this.DTINSTAL IS NOT NULL ");
			whereQueTCSCVE.append("AND this.DTINSTAL <= ? ");
			whereQueTCSCVE.append("AND (this.DTDESINSTAL IS NULL OR this.DTDESINSTAL >= ?) ");

			// codServ fills both placeholders of "(? = 0 OR this.CODSERV = ?)", so a zero codServ
			// selects every service of the contract.
			FinderWrapper finder = new FinderWrapper("ContratoVeiculo", whereQueTCSCVE.toString(), new Object[] { numContrato, codServ, codServ, dtFim, cfg.dtIni });
			finder.setOrderBy("this.DTINSTAL");
			Collection<?> contratosVeiculos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Calendar cal = new GregorianCalendar();
			Iterator<?> ite = contratosVeiculos.iterator();
			while (ite.hasNext())
			{
				DynamicVO contratoVeiculoVO = (DynamicVO) ite.next();
				queTCSPRE.setNamedParameter("CODPROD", contratoVeiculoVO.asBigDecimal("CODSERV"));
				try
				{
					ResultSet rset = queTCSPRE.executeQuery();
					double valor = 0.0;
					if (rset.next())
					{
						valor = rset.getDouble("VALOR");
					}

					// Pro rata calculado sobre um mês de 30 dias
					Timestamp dtInstal = contratoVeiculoVO.getProperty("DTINSTAL") == null ? null
							: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTINSTAL").getTime()));
					if (dtInstal != null && dtInstal.getTime() > cfg.dtIni.getTime())
					{
						cal.setTimeInMillis(dtInstal.getTime());
						final int dia = cal.get(Calendar.DAY_OF_MONTH);
						final int diasRestantes = 30 - dia;
						if (dia < 30)
						{
							if (diasRestantes >= 30)
							{
								dados.contCompleto++;
								dados.vlrTotal += valor;
							}
							else
							{
								dados.contInstal++;
								dados.vlrTotal += BigDecimalUtil.getRoundedDouble((valor / 30) * diasRestantes, 2);
							}
						}
					}
					else
					{
						dados.contCompleto++;
						dados.vlrTotal += valor;
					}
					Timestamp dtDesinstal = contratoVeiculoVO.getProperty("DTDESINSTAL") == null ? null
							: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTDESINSTAL").getTime()));
					// A removal before dtFim subtracts the unused days. For example, with VALOR
					// 300 and a removal on day 20, 300 / 30 * 10 = 100.00 is taken off. A removal
					// on day 30 or 31 only increments the counter.
					if (dtDesinstal != null && dtDesinstal.getTime() < cfg.dtFim.getTime())
					{
						cal.setTimeInMillis(dtDesinstal.getTime());
						final int dia = cal.get(Calendar.DAY_OF_MONTH);

						dados.contDesinstal++;
						if (dia < 30)
						{
							final int diasRestantes = 30 - dia;
							dados.vlrTotal -= BigDecimalUtil.getRoundedDouble((valor / 30) * diasRestantes, 2);
						}
					}
				}
				finally
				{
					// The same query object runs once per vehicle with a new CODPROD, so its
					// result set is released at the end of every iteration.
					NativeSql.releaseResources(queTCSPRE);
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

		return dados;
	}

	private void validaRefContFat(BigDecimal numContrato, Timestamp dtRefUltFat, String tipo) throws Exception
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		Date dtRef = cfg.dtRef;
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTime(dtRef);
		gcalendar.add(Calendar.MONTH, -1);
		Date dtMesAnterior = gcalendar.getTime();

		// The check applies only to type "M" contracts with a previous billing, and only when
		// paramfatContSeq is on. It fails when the last billed reference is earlier than the month
		// before dtRef. For example, with dtRef in month 3 and the last billing in month 1, it
		// throws.
		if (paramfatContSeq && "M".equals(tipo) && dtRefUltFat != null)
		{
			if (dtMesAnterior.after(dtRefUltFat))
			{
				throw new Exception("Para o contrato " + numContrato + " existe um período anterior não faturado. " +
						"Para faturar esta referência, fature antes a referência anterior faltante ou remova este contrato da grade.");
			}
		}
	}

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

	public void faturarParcelasAdicionais(Collection<DadosParcelaAdicional> contratos) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			validarConfiguracoes();

			if (cfg.codEmp != null) {
				validarNumeracaoFatContratos(cfg.codEmp, jdbcWrapper);
			}


			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();


			// Every parcel is loaded and checked before any note is written. If one contract still
			// needs its readjustment, the whole batch stops and nothing is generated.
			Map<DadosParcelaAdicional, DynamicVO> parcelasAdicionais = new HashMap<DadosParcelaAdicional, DynamicVO>();
			for (DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;

				DynamicVO parcelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaAdicional", new Object[] { dadosParcelaAdicional.numContrato, dadosParcelaAdicional.sequencia });
				parcelasAdicionais.put(dadosParcelaAdicional, parcelaVO);

				// Verifica se o contrato precisa ser reajustado antes do faturamento
				if (faltaReajustar(parcelaVO.asTimestamp("DTREAJUSTE"), cfg.dtFim, parcelaVO.asInt("Contrato.FREQREAJ"))) {
					throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
				}
			}

			NativeSql queFatContratos = new NativeSql(jdbcWrapper);
			queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatParcAdicionais.sql");

			// Gera as notas
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {

				final BigDecimal numContrato = dadosParcelaAdicional.numContrato;
				final DynamicVO parcelaVO = parcelasAdicionais.get(dadosParcelaAdicional);

				// The same query object is shared by all contracts, so its parameters are reset
				// here before each item is written.
				queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);
				queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);

				// The FinalWrapper carries the note number out of the anonymous transaction block.
				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				// Each note is built in its own transaction block. That block opens and closes its
				// own JDBC session.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbcWrapper = null;

						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							// Cria o cabecalho
							nuNota.setWrapperReference(gravaCabParcelaAdicional(parcelaVO, dadosParcelaAdicional.valor, jdbcWrapper));

							// Cria o item
							gravaIteParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, queFatContratos, dadosParcelaAdicional.valor, jdbcWrapper);

							// Cria o Financeiro
							gravaFinParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, cfg.codTipTit, BigDecimal.ZERO, dadosParcelaAdicional.valor, "N");

							// Insere o registro na TCSLIP
							insereTCSLIP(nuNota.getWrapperReference(), parcelaVO);

							registrarProxFatParcelaAdicional(parcelaVO);

							// The header is reloaded after the items and the financial entry are
							// written, so the single-service check sees the stored values.
							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });

							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						}
						finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});

				// Confirmation runs only when a header was created, and it runs after the
				// transaction block has finished.
				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());
					confirmaNota(nuNota.getWrapperReference());
				}

			}

			// NFS-e processing runs once at the end, for all notes generated in this call.
			processaNFSE(faturasGeradas);

		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	public void faturarServicos(Collection<DynamicVO> servicos) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			// This is cleared so that write-offs recorded in an earlier call do not carry into
			// this one.
			provisoesBaixadasNaTransacao.clear();

			// These are reset on every call, so notes from a previous run are not processed again.
			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();

			validarConfiguracoes();

			// junta as O.S.s por contrato, pois uma nota congrega varias ordens de
			// servicos
			Collection<BigDecimal> contratosNaoConfClientes = new HashSet<BigDecimal>();
			for (DynamicVO servicoVO : servicos) {
				BigDecimal numContrato = servicoVO.asBigDecimal("OrdemServico.NUMCONTRATO");
				if (numContrato != null) {
					if (!contratosNaoConfClientes.contains(numContrato))
						contratosNaoConfClientes.add(numContrato);
				}
			}

			for (final BigDecimal numContrato : contratosNaoConfClientes) {

				final DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

				Timestamp dtVencto = null;
				// Contracts of type "L" use the free due-date calculation. All other types derive
				// the due date from the payment day, the term and the business-day rule.
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVencto = calculaVencimentoLivre(contratoVO);
				}
				else {
					dtVencto = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}
				// This final copy is needed because the anonymous block can only read final
				// locals.
				final Timestamp dtVenctoFaturamento = dtVencto;

				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {

						JdbcWrapper jdbcWrapper = null;

						try {

							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							naturezaServicoISS(numContrato, jdbcWrapper);

							nuNota.setWrapperReference(gravaCab(numContrato, numContrato, BigDecimal.ZERO, jdbcWrapper));

							// influencia no total da nota
							BigDecimal valorNaoConformidade = BigDecimalUtil.getRounded(incluiItensNaoConformidade(nuNota.getWrapperReference(), numContrato), 2);

							// recalcula o total da nota
							recalculaTotalNota(nuNota.getWrapperReference(), valorNaoConformidade, numContrato, jdbcWrapper);

							// calcula os impostos/retencoes
							calcularImpostos(nuNota.getWrapperReference());

							// Gera o financeiro da nota
							BigDecimal nuFin = gravaFin(numContrato, numContrato, nuNota.getWrapperReference(), cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVenctoFaturamento);

							// When the contract has no criterion, a single apportionment uses its
							// nature, cost center and project, with zero for any that are missing.
							// Otherwise the financial entry is split by that criterion.
							if (contratoVO.getProperty("CODCRITERIO") == null) {
								gravaRateio(nuNota.getWrapperReference(), contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"), false, jdbcWrapper);
							}
							else {
								// Rateia o financeiro pelo criterio do contrato
								CentralCabecalhoNota ccn = new CentralCabecalhoNota();
								ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
							}

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						}
						finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}

					}
				});

				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());

					confirmaNota(nuNota.getWrapperReference());
				}
			}

			processaNFSE(faturasGeradas);

		}
		finally {
			JapeSession.close(hnd);
		}

	}

	public void faturarServicosConformidade(Collection<DadosServicosAvulsos> servicos, Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes, Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		// cfg must already be set; only the billing date is checked here, and the service list
		// just below.
		if(cfg.dtFat == null){
			throw new Exception("É necessário informar a data do faturamento !");
		}
		if(servicos.isEmpty()){
			throw new Exception("Ao menos um serviço deve ser selecionado para faturamento.");
		}
		// Reset on every call, so results and messages never carry over from an earlier run.
		faturasGeradas = new ArrayList<BigDecimal>();
		mensagens = new ArrayList<String>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			if(!cfg.impostosMensais){			
				JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
			}
			
			CentralFaturamento centralFaturamento = new CentralFaturamento();					
			// servicos was checked non-empty above, so next() has an element. The first service's
			// note alone decides which of the two billing paths runs.
			DynamicVO firstCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{(servicos.iterator().next()).nuNota});
			// Only the first note's TIPFATSERV is tested. The other notes are checked in the loop
			// below for partner and target TOP, not for billing type.
			if(cfg.gerarUnicaFatura && "A".equals(firstCabVO.asString("TipoOperacao.TIPFATSERV"))){		
				BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
				CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
				cfgFat.setDtEntSai(cfg.dtFat);


				// The target TOP of the source notes is used only when no explicit TOP was given.
				cfgFat.setUsaTopDestino(cfg.codTipOper==null);
				cfgFat.setCodTipOper(codTop);
				cfgFat.setUmaNotaPorPedido(false);
				cfgFat.setUmaNota(false);
				centralFaturamento.setConfiguracaoFaturamento(cfgFat);							
				Map<BigDecimal, DadosServicosAvulsos> servicosPorNota = new HashMap<BigDecimal, FaturamentoContratosServicosHelper.DadosServicosAvulsos>();
				Collection<BigDecimal> notas = new HashSet<BigDecimal>();
				// Every note in the loop must resolve to this same partner, or the call fails
				// before any transaction starts.
				final BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
				// With no ComplementoParc row, or with DIAPAG empty, no due date is set here.
				try {
					DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
					if(cplVO.getProperty("DIAPAG") != null){
						cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
					}
				} catch (FinderException e) {					
				}
				Collection<BigDecimal> numOSs = new HashSet<BigDecimal>();
				for(DadosServicosAvulsos servico : servicos){
					if(!servicosPorNota.containsKey(servico.nuNota)){
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
						if(cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0){
							throw new Exception("TOP p/Faturamento da TOP "+cabVO.asString("TipoOperacao.DESCROPER")+" não configurada.");
						}
						// Each note's partner is resolved with that note's own CODTIPOPER, but it
						// is compared to a partner resolved with codTop.
						if(codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()){
							throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
						}
						if(cfg.codTipOper == null && codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO")){
							throw new Exception("Programa não está preparado para juntar TOP p/Faturamento diferentes.");
						}
						centralFaturamento.abreCabecalhoNotaOrigem(cabVO.asBigDecimal("NUNOTA"), false);
						notas.add(servico.nuNota);
					}
					// Collects OS numbers from every service, even when several share one note.
					numOSs.add(servico.numOS);
				}
				if(!notas.isEmpty()){
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new JapeSession.TXBlock() {
			           public void doWithTx() throws Exception {
			        	   JdbcWrapper jdbcWrapper = null;
			        	   try{
			        		   jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			        		   jdbcWrapper.openSession();
				        
				        		   final BigDecimal codParc = firstCabVO.asBigDecimal("CODPARC");
				        		   cfgFat.setCodParcDestino(getCodParc(centralFaturamento, codParc, codTop));
				        		   cfgFat.setDtFaturamento(cfg.dtFat);
				        		   cfgFat.setConfirmarNota(false);
				        		   cfgFat.setUmaNotaPorPedido(false);
				        		   cfgFat.setUmaNota(false);
				        		   cfgFat.setTipMov("P");
				        		   cfgFat.setTipMovDest("V");
				        		   cfgFat.setCodTipOper(codTop);
				        		   cfgFat.setSerie(cfg.serie);
				        		   if(cfg.codTipOper != null){
				        			   cfgFat.setUsaTopDestino(false);				
				        		   }
				        		   centralFaturamento.setConfiguracaoFaturamento(cfgFat);	
				        		   
				        		   // Runs before fatura2, inside the same transaction, so both
				        		   // commit or roll back together.
				        		   atualizaItensPedidoMed(numOSs, notas, naoFaturar, jdbcWrapper);
				        		   
				        		   Set<BigDecimal> setNunota = centralFaturamento.fatura2(notas, firstCabVO.asBigDecimal("NUNOTA"), jdbcWrapper);
				        		   
				        		   if(setNunota != null && setNunota.size() > 0){
						        			// Only the first note number in the returned set is
						        			// kept. Any others are not added to faturasGeradas.
						        			nuNota.setWrapperReference(setNunota.iterator().next());
						        		}
				        		   
				        		   // A null or zero note number means nothing was generated, and
				        		   // every step below is skipped.
				        		   if(BigDecimalUtil.getValueOrZero(nuNota.getWrapperReference()).intValue() != 0){
				        			   // Read before the steps that follow. The removal at 222
				        			   // then deletes only items whose sequence is below this
				        			   // mark.
				        			   final BigDecimal proxSequencia = proximaSequenciaIte(nuNota.getWrapperReference(), jdbcWrapper);		        			   
				        			   Map<TempoGastoDia, TempoGastoDia> temposGastosDia = null;
				        			   Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(numOSs, naoFaturar);			        			   
				        			   Collection<DynamicVO> naoConformidades = null;
				        			   if(!servicosNaoConformidadeClientes.isEmpty()){
				        				   naoConformidades = getServicosAvulsosNaoConformidade(servicosNaoConformidadeClientes);
				        				   temposGastosDia = preparaTempoGasto(conformidades, naoConformidades);
				        			   }else{
				        				   temposGastosDia = preparaTempoGasto(conformidades, null);
				        			   }			        			   
				        			   
				        			   calculaHrDobradaConformidade(nuNota.getWrapperReference(), conformidades, temposGastosDia, jdbcWrapper);
				        			   
				        			   if(!servicosNaoConformidadeClientes.isEmpty()){
					        			   incluiItensNaoConformidade(nuNota.getWrapperReference(), true, servicosNaoConformidadeClientes, naoConformidades, temposGastosDia, jdbcWrapper);
					        		   }
					        		   
					        		   // Runs after the conformity and non-conformity steps and
					        		   // before the totals are recalculated. Moving it after
					        		   // calculaValoresNota would leave the totals counting
					        		   // removed items.
					        		   dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA < ?", new Object[]{nuNota.getWrapperReference(), proxSequencia}));
					        		   calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);					        		   
					        		   atualizaTCSFAT(nuNota.getWrapperReference(), conformidades, jdbcWrapper);			        		   
					        		   // Zero-quantity items are removed only after values and
					        		   // TCSFAT are written.
					        		   dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", new Object[]{nuNota.getWrapperReference()}));
					        		   
					        		   updateQtdEntregueItensPendentes(notas);
					        		   
					        		   gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
					        		   
					        		   gravaComissaoMultipla(nuNota.getWrapperReference(), jdbcWrapper);
					        		   
					        		   atualizaCidadeISS(nuNota.getWrapperReference());
				        		   }
			        	   }finally {
			                   JdbcWrapper.closeSession(jdbcWrapper);
			               }		        		   
			           }
				   });
					// Set only after execWithTX returns, so a rolled-back transaction never adds a
					// note.
					if(nuNota.getWrapperReference() != null){
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}else{
				// One note and one transaction per service. If a later service throws, earlier
				// notes stay committed, but processaNFSE is not reached for them.
				for(DadosServicosAvulsos servico : servicos){
					CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
					cfgFat.setDtEntSai(cfg.dtFat);
					cfgFat.setUsaTopDestino(true);
					cfgFat.setDtFaturamento(cfg.dtFat);
					cfgFat.setConfirmarNota(false);						
					cfgFat.setUmaNotaPorPedido(true);
					cfgFat.setUmaNota(true);			        		
					cfgFat.setTipMov("P");
					cfgFat.setTipMovDest("V");
					cfgFat.setSerie(cfg.serie);			        		
			        		
					final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});		        		
					final BigDecimal codParc = getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cfgFat.getCodTipOper());
					try {
						DynamicVO cplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{codParc});
						if(cplVO.getProperty("DIAPAG") != null){
							cfgFat.setDtVencimentoFinanceiro(calculaVencimento(cplVO.asInt("DIAPAG"), 0, codParc, "N"));
						}
					} catch (FinderException e) {					
					}
					// With no TOP given, the source TOP's target TOP is used. A zero target is
					// rejected just below.
					cfgFat.setCodTipOper(cfg.codTipOper == null ? cabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper);
			        if(cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0){
			        	throw new Exception("TOP p/Faturamento da TOP: "+cabVO.asBigDecimal("CODTIPOPER")+" - "+cabVO.asString("TipoOperacao.DESCROPER")+" não configurada.");
			        }
			        cfgFat.setCodParcDestino(codParc);
	
			        if(cfg.codTipOper != null){
			        	cfgFat.setUsaTopDestino(false);				
			        }
			        centralFaturamento.setConfiguracaoFaturamento(cfgFat);				        
			        final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
			        hnd.execWithTX(new JapeSession.TXBlock() {
			           public void doWithTx() throws Exception {
			        	   JdbcWrapper jdbcWrapper = null;
			        	   try{
			        		   jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			        		   jdbcWrapper.openSession();
				        
				        		// Dispatch on the billing type: P, S or U, A, and F. Any other
				        		// value throws inside the transaction, so it rolls back.
				        		if("P".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarParcelaFinanceiroIndividualmente(servico, centralFaturamento, jdbcWrapper));
				        		}else if("S".equals(cabVO.asString("TipoOperacao.TIPFATSERV")) || "U".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarTotalIndividualmente(servico, centralFaturamento, jdbcWrapper));
				        		}else if("A".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarOSExecutadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
				        		}else if("F".equals(cabVO.asString("TipoOperacao.TIPFATSERV"))){
				        			nuNota.setWrapperReference(faturarOSFechadaIndividualmente(servico, centralFaturamento, naoFaturar, jdbcWrapper));
				        		}else{
				        			throw new Exception("Tipo de Faturamento de serviço não previsto.");
				        		}
			        	   }finally {
			                   JdbcWrapper.closeSession(jdbcWrapper);
			               }		        		   
			           }
			        });
			        if(nuNota.getWrapperReference() != null){
			        	faturasGeradas.add(nuNota.getWrapperReference());
			        }
				}
			}
	        // Runs once, after all notes were created in their own transactions.
	        processaNFSE(faturasGeradas);
		} finally {
			// Always closes the session, even when billing throws.
			JapeSession.close(hnd);
		}		
	}

	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;
		
		/**
		 * The argument order is nuNota, numOS, numItem, not the field order. Callers must pass
		 * numOS second.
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

	/**
	 * Fatura serviços não conformidade<br>
	 * Qualquer TOP<br>
	 * Mesmo parceiro <br>
	 * Pode-se escolher a TOP de faturamento
	 * 
	 * @param servicosNCC
	 * @throws Exception
	 */
	public void faturarServicosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicosNCC) throws Exception {
		// Both preconditions are checked before any session is opened, so a rejected call writes
		// nothing.
		if (cfg.dtFat == null) {
			throw new Exception("É necessário informar a data do faturamento !");
		}

		if (servicosNCC.isEmpty()) {
			throw new Exception("Ao menos um serviço deve ser selecionado para faturamento.");
		}

		faturasGeradas = new ArrayList<BigDecimal>();
		mensagens = new ArrayList<String>();
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// With monthly taxes off, the session flag tells note confirmation to skip the monthly
			// tax calculation for every note made in this call.
			if (!cfg.impostosMensais) {
				JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
			}

			final CentralFaturamento centralFaturamento = new CentralFaturamento();
			// Nunota do primeiro serviço, usada como origem da nota única
			DynamicVO firstCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", 
					new Object[] { ((DadosServicosAvulsosNCC) servicosNCC.iterator().next()).nuNota });
			
			// Consolida para qualquer TOP na origem, com atençao para o parceiro e TOP p/Faturamento
			if (cfg.gerarUnicaFatura) {
				// An explicit TOP in cfg takes precedence. Otherwise the first note's TOP
				// p/Faturamento is used, and every other note must then resolve to the same one.
				BigDecimal codTop = cfg.codTipOper == null ? firstCabVO.asBigDecimal("TipoOperacao.CODTIPOPERDESTINO") : cfg.codTipOper;
				BigDecimal codParc = getCodParc(centralFaturamento, firstCabVO.asBigDecimal("CODPARC"), codTop);
				
				// A set, so a note listed by several services counts once.
				Collection<BigDecimal> notas = new HashSet<BigDecimal>();
				
				CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
				cfgFat.setDtEntSai(cfg.dtFat);
				cfgFat.setUsaTopDestino(cfg.codTipOper == null); // Se null, usa TOP p/Faturamento
				cfgFat.setCodTipOper(codTop);
				cfgFat.setUmaNotaPorPedido(false);
				centralFaturamento.setConfiguracaoFaturamento(cfgFat);
				
				for (DadosServicosAvulsosNCC servico : servicosNCC) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", 
							new Object[] { servico.nuNota });

					if (cfg.codTipOper == null && cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO") == 0) {
						throw new Exception("TOP p/Faturamento da TOP " + cabVO.asString("TipoOperacao.DESCROPER") + " não configurada.");
					}
					
					// The partner is compared after getCodParc resolves it for each note's own
					// TOP, not by the raw CODPARC.
					if (codParc.intValue() != getCodParc(centralFaturamento, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODTIPOPER")).intValue()) {
						throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
					}
					
					if (cfg.codTipOper == null && codTop.intValue() != cabVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
						throw new Exception("Programa não está preparado para juntar TOP p/Faturamento diferentes.");
					}
					
					notas.add(servico.nuNota);
				}
				
				if (!notas.isEmpty()) {
					// Carries the new note number out of the anonymous transaction block, which
					// can only capture final variables.
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbcWrapper = null;
	
							try {
								jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
								jdbcWrapper.openSession();
								
								nuNota.setWrapperReference(gravaCabServicoAvulsoNCC(firstCabVO.asBigDecimal("NUNOTA"), centralFaturamento, jdbcWrapper));
	
								Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
								Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);
								BigDecimal vlrTot = incluiItensNaoConformidade(nuNota.getWrapperReference(), false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);
	
								// Note values are recalculated only when the included items total
								// more than zero.
								if (vlrTot.doubleValue() > 0) {
									calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);
								}
	
								
								gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
							} finally {
								JdbcWrapper.closeSession(jdbcWrapper);
							}
						}
					});
					
					// Each note is added only after its transaction returns. A failure in a later
					// note leaves the earlier ones recorded and committed.
					if (nuNota.getWrapperReference() != null) {
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}

			// Uma nota p/Servico Avulso
			else {
				// Several services can share a nuNota. Each distinct nuNota gets one invoice, and
				// repeats are skipped.
				Collection<BigDecimal> servicosFaturados = new HashSet<BigDecimal>();
				
				for (final DadosServicosAvulsosNCC servico : servicosNCC) {
					if (servicosFaturados.contains(servico.nuNota)) {
						continue;
					}
					
					servicosFaturados.add(servico.nuNota);

					
					final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbcWrapper = null;
	
							try {
								jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
								
								nuNota.setWrapperReference(gravaCabServicoAvulsoNCC(servico.nuNota, centralFaturamento, jdbcWrapper));
	
								Collection<DynamicVO> naoConformidades = getServicosAvulsosNaoConformidade(servicosNCC);
								Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, naoConformidades);
								BigDecimal vlrTot = incluiItensNaoConformidade(nuNota.getWrapperReference(), false, servicosNCC, naoConformidades, temposGastosDia, jdbcWrapper);
								DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
	
								if (vlrTot.doubleValue() > 0) {
									calculaValoresNota(nuNota.getWrapperReference(), true, jdbcWrapper);
								}
	
								gravaObservacao(nuNota.getWrapperReference(), jdbcWrapper);
							} finally {
								JdbcWrapper.closeSession(jdbcWrapper);
							}
						}
					});
					
					if (nuNota.getWrapperReference() != null) {
						faturasGeradas.add(nuNota.getWrapperReference());
					}
				}
			}

			// Runs once, after all invoice transactions have finished, over every note generated
			// in this call.
			processaNFSE(faturasGeradas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera as provisões futuras dos contratos sem faturá-los<br>
	 * Não gera itens, apenas provisões
	 * 
	 * @param contratos
	 * @throws Exception
	 */
	public void gerarFuturasProvisoesSemFaturar(Collection<DynamicVO> contratos) throws Exception {
		if (cfg.dtFat == null) {
			throw new Exception("É necessário informar a data do faturamento !");
		}

		if (contratos.isEmpty()) {
			throw new Exception("Ao menos um contrato deve ser selecionado para faturar.");
		}
		
		// Without a reference date, the billing date is used as the reference date.
		if (cfg.dtRef == null) {
			cfg.setDtRef(cfg.dtFat);
		}
		
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);

			mensagens = new ArrayList<String>();

			if (cfg.agruparContratos) {
				agruparContratosSemFaturar(contratos);
			} else {
				hnd.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper jdbcWrapper = null;
						try {
							// When the reference date is not considered, provisions start in the
							// following month.
							final boolean nextMonth = !cfg.considerarDtRefGerarProv;
							
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();
							for (DynamicVO contratoVO : contratos) {
								BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
								Timestamp dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
								BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
								naturezaServicoISS(numContrato, jdbcWrapper);
								// Exclusion runs before inclusion for each contract, so the new
								// provisions are written over a cleared range starting at the due
								// date.
								excluirProvisoes(numContrato, dtVenctoFaturamento, nextMonth, qtdProvisoes);
								incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), contratoVO.asBigDecimalOrZero("VLRTOTAL"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes, nextMonth);
							}
						} finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna o texto de referência do período de faturamento.
	 * Caso o contrato fature pró-rata, usa a referência do próximo faturamento.
	 */
	public static String getReferencia(String tipo, Timestamp dtRef) throws Exception {
		return getReferencia(tipo, dtRef, null);
	}

	public static String getReferencia(String tipo, Timestamp dtRef, DynamicVO contratoVO) throws Exception {
		// For pro-rata contracts, the reference moves to the start of the next billing period
		// before any text is built.
		if (contratoVO != null && contratoVO.asBoolean("FATURPRORATA")) {
			dtRef = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(dtRef, tipo, contratoVO.asString("TIPPAG")).dtIni;
		}
		
		// Month names follow the JVM default locale and are upper-cased. Accents are stripped at
		// the end, so a name like "MARÇO" comes out as "MARCO".
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM/yy");
		String dtRefStr = sdf.format(dtRef).toUpperCase();
		String referencia = null;

		if ("B".equals(tipo)) {
			// B lists the previous month and dtRef's month. T lists the two previous months and
			// dtRef's month. Q lists the three previous months and dtRef's month.
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("T".equals(tipo)) {
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("Q".equals(tipo)) {
			referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -3, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
		} else if ("S".equals(tipo)) {
			// S covers six months: five months back up to dtRef's month.
			referencia = "REFERENTE AO PERIODO DE " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -5, Calendar.MONTH))).toUpperCase() + " ATE " + dtRefStr;
		} else if ("A".equals(tipo)) {
			sdf = new SimpleDateFormat("yyyy");
			referencia = "REFERENTE A " + sdf.format(dtRef);
		} else if ("L".equals(tipo) && contratoVO != null) {
			referencia = "REFERENTE AO PERIODO DE " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTREFPROXFAT")) + " A " + TimeUtils.formataDDMMYYYY(contratoVO.asTimestamp("DTTERMINO"));
		} else {
			referencia = "REFERENTE A " + dtRefStr;
		}

		StringBuffer buff = new StringBuffer(referencia);
		StringUtils.replaceAccentuatedChars(buff);
		return buff.toString();
	}

	public static StringBuffer loadTextFile(String resourcePath) throws Exception {
        InputStream inStream = FaturamentoContratosServicosHelper.class.getResourceAsStream(resourcePath);
        
        if (inStream == null) {
            throw new IllegalArgumentException("Arquivo não encontrado: " + FaturamentoContratosServicosHelper.class.getName() + " -> " + resourcePath);
        }
        
        StringBuffer buffer = new StringBuffer();
        int readen;
        byte[] buf = new byte[1024];
        
        // ISO-8859-1 maps one byte to one character, so splitting the stream into 1024-byte chunks
        // never breaks a character.
        while ((readen = inStream.read(buf)) > 0) {
        	buffer.append(new String(buf, 0, readen, "ISO-8859-1"));
        }
        
        return buffer;
    }

	public Timestamp getDtAntecipado(String periodo, boolean isProRata) throws Exception {
		if (isProRata) {
			// For pro-rata with the parameter off, the reference date is returned unchanged
			// instead of a month start.
			if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
				return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
			} else {
				return new Timestamp(cfg.dtRef.getTime());
			}
		} else {
			return getDtAntecipado(periodo);
		}
	}

	public Timestamp getDtAntecipado(String periodo) throws Exception {
		// With the parameter on, returns the month start of dtRef plus the period length. For
		// example, with T and dtRef in month M the result is the first day of M+3. With the
		// parameter off, it is always the first day of M+1.
		if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
		} else {
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), 1, Calendar.MONTH)));
		}
	}

	public Timestamp getDtCorrente(String periodo) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro")) {
			// With the parameter on, returns the start of the last month of the period. For
			// monthly contracts this is dtRef's own month start, and for T it is the first day of
			// M+2.
			return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo) - 1, Calendar.MONTH)));
		} else {
			return new Timestamp(cfg.dtRef.getTime());
		}
	}

	public Timestamp getDtVencido(boolean isProRata) {
		return isProRata ? new Timestamp(cfg.dtRef.getTime()) : getDtVencido();
	}

	public Timestamp getDtVencido() {
		// The last day of the month before dtRef: the month start minus one day.
		return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), -1, Calendar.DAY_OF_MONTH));
	}

	private int getMeses(String periodo) {
		int meses;

		if ("B".equals(periodo)) {
			meses = 2;
		} else if ("T".equals(periodo)) {
			meses = 3;
		} else if ("Q".equals(periodo)) {
			meses = 4;
		} else if ("S".equals(periodo)) {
			meses = 6;
		} else if ("A".equals(periodo)) {
			meses = 12;
		} else {
			// Any other code, including null, counts as monthly.
			meses = 1;
		}

		return meses;
	}

	public Collection<BigDecimal> getFaturasGeradas() {
		return faturasGeradas;
	}

	public boolean possuiFinanceirosRenegociados() {
		return financeirosRenegociados;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Element getLabelCampos() {
		Element campos = new Element("campos");

		Element valorElement = new Element("VALOR");
		Element valorServElement = new Element("VLRSERVICOS");
		campos.addContent(valorElement);
		campos.addContent(valorServElement);
		XMLUtils.setAttibuteValue(valorElement, "label", "Valor");
		XMLUtils.setAttibuteValue(valorServElement, "label", "Valor Contato/Perf/Serv");

		// Default labels are set first and then overridden. The bill-by-range label takes
		// precedence over the other two parameters, and IMPSERVPED takes precedence over the
		// zero-forecast label.
		if (paramBilFaixa) {
			XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			XMLUtils.setAttibuteValue(valorElement, "label", "Vlr.Contrato");

			if (paramIMPSERVPED) {
				XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Franquias excedidas");
			} else if (paramBilPrevZero) {
				XMLUtils.setAttibuteValue(valorServElement, "label", "Vlr.Medição");
			}
		}
		
		return campos;
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection<String> getMensagens() {
		return mensagens;
	}

	public Collection<BigDecimal> getNotasImpressaoOpcional() {
		return notasImpressaoOpcional;
	}

	/** Classe que armazena os valores de um contrato */
	public static class ValoresContrato {
		/**
		 * All amounts start at zero, so contracts without a result row report zero.
		 */
		private BigDecimal valor = BigDecimal.ZERO;
		private BigDecimal valorOriginal;
		private BigDecimal valorServicos = BigDecimal.ZERO;
		private BigDecimal valorCorrente;
		
		public ValoresContrato() {
			valorOriginal = BigDecimal.ZERO;
			valorCorrente = BigDecimal.ZERO;
		}
		
		/**
		 * Recupera o valor do contrato.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValor() {
			return valor;
		}
		
		/**
		 * Recupera o valor original do contrato, sem os servicos.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValorOriginal() {
			return valorOriginal;
		}
		
		/**
		 * Recupera o total adicional de servicos
		 * 
		 * @return BigDecimal 
		 */
		public BigDecimal getValorServicos() {
			return valorServicos;
		}
		
		/**
		 * Define o valor atualizado do contrato.
		 * 
		 * @param valor BigDecimal
		 */
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
		
		/**
		 * Define o valor original do contrato.
		 * 
		 * @param valorOriginal BigDecimal
		 */
		public void setValorOriginal(BigDecimal valorOriginal) {
			this.valorOriginal = valorOriginal;
		}
		
		/**
		 * Define o valor de servicos do contrato
		 * 
		 * @param valorServicos BigDecimal
		 */
		public void setValorServicos(BigDecimal valorServicos) {
			this.valorServicos = valorServicos;
		}

		/**
		 * Recupera o valor a ser faturado atualmente para o contrato
		 * 
		 * Para contratos que se baseiam no número de usuário da nota o valor corrente será como o valor
		 * original porém multiplicado pelo número de usuários do item acordo.
		 * 
		 * @return BigDecimal
		 */
		public BigDecimal getValorCorrente() {
			return valorCorrente;
		}
	}

	public DynamicVO getTipoNegociacao() throws Exception {
		// Precedence is configuration, then parameter, then the first active negotiation type that
		// is a-prazo (subtype 2) or has fixed due date. Zero counts as unset. The DHALTER subquery
		// keeps only the latest version of each type.
		if (BigDecimalUtil.getValueOrZero(cfg.codTipVenda).intValue() != 0) return ComercialUtils.getTipoNegociacao(cfg.codTipVenda);
		
		if (paramTpvFaturamentoContratos != 0) return ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(paramTpvFaturamentoContratos));
		
		Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.ATIVO = 'S' AND (this.SUBTIPOVENDA = 2 OR this.FIXAVENC = 'S') AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = this.CODTIPVENDA)"));
		if (tpvs.isEmpty()) throw new Exception("Não foi encontrado nenhum Tipo de Negociação ativo, com o subtipo a prazo e fixa vencimento marcado, para realizar a operação.");
		return (DynamicVO) tpvs.iterator().next();
	}

	public DynamicVO getTipoOperacao() throws Exception {
		BigDecimal codTipOper = null;
		
		if (BigDecimalUtil.getValueOrZero(cfg.codTipOper).intValue() != 0) {
			codTipOper = cfg.codTipOper;
		} else if (paramTopFaturamentoContratos != 0) {
			codTipOper = BigDecimal.valueOf(paramTopFaturamentoContratos);
		}
		
		DynamicVO topVO = null;
		if (codTipOper != null) {
			// TOPs are cached by code string. The fallback uses a non-numeric key, so it never
			// collides with a configured code.
			topVO = cacheTops.get(codTipOper.toString());
			if (topVO == null) {
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
				cacheTops.put(codTipOper.toString(), topVO);
			}
		} else {
			topVO = cacheTops.get("top.venda.ativa");
			if (topVO == null) {
				// The fallback accepts only active sale or order TOPs that do not update stock,
				// using their latest DHALTER version.
				Collection<?> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.ATIVO = 'S' AND this.TIPMOV IN ('P','V') AND this.ATUALEST = 'N' AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)"));
				if (tops.isEmpty()) throw new Exception("Não foi encontrada nenhuma TOP ativa de Venda ou Pedido de Venda para realizar a operação.");
				topVO = (DynamicVO) tops.iterator().next();
				cacheTops.put("top.venda.ativa", topVO);
			}
		}
		
		return topVO;
	}

	public Map<BigDecimal, ValoresContrato> getValoresContrato(Collection<BigDecimal> contratos) throws Exception {
		Map<BigDecimal, ValoresContrato> valores = new HashMap<BigDecimal, ValoresContrato>();
		
		// Returning early keeps an empty "IN ()" out of the SQL.
		if (contratos.isEmpty()) return valores;
		
		StringBuffer contratosBuff = new StringBuffer();
		contratosBuff.append(" IN (");
		for (Iterator<BigDecimal> iterator = contratos.iterator(); iterator.hasNext();) {
			BigDecimal numContrato = iterator.next();
			// Every requested contract gets zero values first, so a contract with no result row
			// still appears in the map.
			valores.put(numContrato, new ValoresContrato());
			contratosBuff.append(numContrato);
			if (iterator.hasNext()) contratosBuff.append(',');
		}
		contratosBuff.append(')');
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queValoresContrato = null;
		try {
			// Opens its own session without reusing the JDBC connection. The finally block
			// releases resources in reverse order.
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			queValoresContrato =  new NativeSql(jdbcWrapper);
			queValoresContrato.loadSql(FaturamentoContratosServicosHelper.class, "queValoresContrato.sql");

			// Rewrites only the first "= :NUMCONTRATO" (any whitespace after "=") into the IN
			// list, so one query covers every contract. For contracts 10 and 25 it becomes " IN
			// (10,25)".
			Matcher m = Pattern.compile("=[ \\t\\n\\r\\f\\v]*?:NUMCONTRATO", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(queValoresContrato.getSqlBuf());
			if (m.find()) queValoresContrato.getSqlBuf().replace(m.start(), m.end(), contratosBuff.toString());

			// End of the day before dtIni. With dtIni on the 10th, this is the end of the 9th.
			Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			if (paramBilFaixa) {
				// Swaps the zero placeholder sum for the bilhetagem-by-range function. Only this
				// branch and dialect 0 below bind DATFIMMED.
				StringUtils.replaceString(",SUM(PRE.VALOR * 0)", ", SUM(Snk_Bilhetagem_Por_Faixa(CON.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED))", queValoresContrato.getSqlBuf(), true);
				queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
			} else if (paramIMPSERVPED || paramBilPrevZero) {
				queValoresContrato.removeSQLComment("LIMITANTE");

				// Only dialect 0 gets the excess-quantity expression. Other dialects keep the
				// original "0) AS VLRSERVICOS".
				if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
					StringBuffer buf = new StringBuffer();
					buf.append("CASE WHEN PSC.LIMITANTE = 'S' THEN nullValue(");
					buf.append("( SELECT SUM(QTDNEG) FROM TGFBIL BIL");
					buf.append("  WHERE BIL.NUMCONTRATO = PRE.NUMCONTRATO");
					buf.append("  AND BIL.CODPROD = PRE.CODPROD");
					buf.append("  AND BIL.NUNOTAFATUR IS NULL");
					buf.append("  AND BIL.DTMOV <= (:DATFIMMED + CON.DIAFIMMED)");
					buf.append("  HAVING SUM(QTDNEG)>PSC.QTDEPREVISTA ) - PSC.QTDEPREVISTA,0)");
					buf.append("  ELSE 0 END");
					// The excess over QTDEPREVISTA is divided by QTDEPREVISTA, with 1 used when it
					// is zero. For 130 billed against 100 expected, this gives (130 - 100) / 100 =
					// 0.3.
					buf.append("  / (CASE WHEN PSC.QTDEPREVISTA = 0 THEN 1 ELSE PSC.QTDEPREVISTA END)) AS VLRSERVICOS");	
					StringUtils.replaceString("0) AS VLRSERVICOS", buf.toString(), queValoresContrato.getSqlBuf(), true);
					
					queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
				}
			}
			
			
			
			if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
				//Não usa a qtdNeg da nota como multiplicador e faz o faturamento misto de servico com preco e servico por quantidade, multiplicando os preços pela quantidade do contrato.
				StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queValoresContrato.getSqlBuf(), true);
			} else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
				//Usa a qtdNeg da nota como multiplicador e faz o faturamento apenas de servico por quantidade, multiplicando o preco somente pela quantidade na nota.
				StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queValoresContrato.getSqlBuf(), true);
				// Must follow the replace-all above. Otherwise the PRE.VALOR in this VLRTOTAL
				// column would also be divided by NUMUSUARIOS.
				StringUtils.replaceString("/*$VLRTOTAL$*/", " ,SUM(PRE.VALOR)  AS VLRTOTAL ", queValoresContrato.getSqlBuf(), false);
			}
			
			queValoresContrato.setNamedParameter("DATFIM", cfg.dtFim);
			queValoresContrato.setNamedParameter("CODTIPOPER", cfg.codTipOper);
			queValoresContrato.setNamedParameter("DTREFERENCIA", cfg.dtRef);
			queValoresContrato.setNamedParameter("DATININEG", cfg.dtIniNeg);
			queValoresContrato.setNamedParameter("DATFIMNEG", cfg.dtFimNeg);
			
			ResultSet rset = queValoresContrato.executeQuery();
			while (rset.next()) {
				ValoresContrato valoresContrato = valores.get(rset.getBigDecimal("NUMCONTRATO"));
				
				valoresContrato.valorServicos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRSERVICOS"));
				valoresContrato.valorOriginal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRORIGINAL"));
				BigDecimal valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
				valoresContrato.valor = valor;
				
				// With 12.50 and 4 users, the current value is 50.00 by price. By quantity alone,
				// it is the VLRTOTAL column rounded to 2 places.
				if (paramUsaQtdContratoNota) {
					BigDecimal numeroUsuarios = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUMUSUARIOS"));
					if (!paramFaturarQtdPorPreco) {
						// VLRTOTAL exists only when the query gained that column at the
						// replacement above.
						valoresContrato.valorCorrente = BigDecimalUtil.getRounded(rset.getBigDecimal("VLRTOTAL"), 2);
					} else {
						valoresContrato.valorCorrente = BigDecimalUtil.getRounded(valor.multiply(numeroUsuarios), 2);
					}
				} else {
					valoresContrato.valorCorrente = BigDecimalUtil.getValueOrZero(valor);
				}
			}
		} finally {
			NativeSql.releaseResources(queValoresContrato);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return valores;
	}

	public ValoresContrato getValoresContrato(BigDecimal numContrato) throws Exception {
		ValoresContrato valoresContrato = getValoresContrato(Arrays.asList(numContrato)).get(numContrato);
		// Keeps the return non-null, so callers always get zero defaults at worst.
		if (valoresContrato == null) valoresContrato = new ValoresContrato();
		
		return valoresContrato;
	}

	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}

	public BigDecimal pegaPreco(BigDecimal codParc) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queFatContrUsu = null;
		BigDecimal precTot = BigDecimal.ZERO;
		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			queFatContrUsu = new NativeSql(jdbcWrapper);
			queFatContrUsu.loadSql(this.getClass(), "queFatContrUsu.sql");

			queFatContrUsu.setNamedParameter("CODPARC", codParc);

			ResultSet rset = queFatContrUsu.executeQuery();

			// Prices use today's date and price table, not the billing period. A null price or QTD
			// counts as zero.
			Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
			
			BigDecimal nuTab = getNuTab(dtPreco);
			
			while (rset.next()) {
				BigDecimal prec = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco2(nuTab, rset.getBigDecimal("CODPROD"), dtPreco));
				precTot = precTot.add(prec.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
			}

		} finally {
			NativeSql.releaseResources(queFatContrUsu);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return precTot;

	}

	public void setConfiguracao(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;
	}

	/**
	 * The map stores each key as its own value, so later items add their TEMPGASTO to the stored
	 * instance. Entries merge only when the INICEXEC timestamps are exactly equal.
	 */
	private void adicionaTempoGasto(Map<TempoGastoDia, TempoGastoDia> temposGastos, DynamicVO itemOrdemServicoVO) {
		TempoGastoDia tempoGastoDia = new TempoGastoDia(itemOrdemServicoVO.asTimestamp("INICEXEC"), itemOrdemServicoVO.asBigDecimalOrZero("CODUSU"));
		tempoGastoDia.tempoGasto = itemOrdemServicoVO.asBigDecimalOrZero("TEMPGASTO");
		if (!temposGastos.containsKey(tempoGastoDia)) {
			temposGastos.put(tempoGastoDia, tempoGastoDia);
		} else {
			TempoGastoDia tempoGastoAtual = temposGastos.get(tempoGastoDia);
			tempoGastoAtual.tempoGasto = tempoGastoAtual.tempoGasto.add(tempoGastoDia.tempoGasto);
		}
	}

	// Groups several contracts into a single billing run: validates them,
	// writes the invoice header and items, handles provisions and financial
	// entries, and confirms the generated invoices.
	private void agruparContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			NativeSql queTCSSD = null;

			if (paramBilFaixa) {
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			}

			int codParc = -1;
			int diaPag = -1;
			int criterioRat = -1;

			FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper<>();
			FinalWrapper<BigDecimal> vlrServico = new FinalWrapper<>();
			FinalWrapper<BigDecimal> vlrOriginal = new FinalWrapper<>();
			FinalWrapper<BigDecimal> nroCont = new FinalWrapper<>();
			FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<>();
			FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdGerarPrev = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdGerarPrevGrid = new FinalWrapper<>();
			FinalWrapper<BigDecimal> qtdProvisao = new FinalWrapper<>();
			FinalWrapper<String> primeiraPrev = new FinalWrapper<>();
			FinalWrapper<String> tipoFat = new FinalWrapper<>();

			Collection<BigDecimal> contratosAgrupamento = new HashSet<>();
			Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento = new HashMap<>();

			BigDecimal vlrLiberado;

			String diaUtil = null;

			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			vlrServico.setWrapperReference(BigDecimal.ZERO);
			vlrOriginal.setWrapperReference(BigDecimal.ZERO);

			String gerarFinanceiroNota = null;

			// The first contract that is not skipped fixes the partner, payment day, business-day
			// flag and allocation criterion. Every later contract must match these or the whole
			// grouping fails with an exception.
			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				vlrLiberado = BigDecimal.ZERO;

				// All grouped contracts must share the same "generate financial from invoice"
				// setting, because a single value drives the financial entry of every invoice.
				if (gerarFinanceiroNota == null) {
					gerarFinanceiroNota = contratoVO.asString("GERARFINNOTA");
				} else if (!gerarFinanceiroNota.equals(contratoVO.asString("GERARFINNOTA"))) {
					throw new Exception(
							"Não é possível agrupar Contratos com a marcação \"Gerar Financeiro da nota como\" diferentes.");
				}

				if (paramBilFaixa) {
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);

						ResultSet rset = queTCSSD.executeQuery();

						// sem registro de liberação o contrato segue normalmente
						if (rset.next()) {
							if ("S".equals(rset.getString("REPROVADO")) || "N".equals(rset.getString("LIBERADO"))) {
								continue;
							}

							if ("S".equals(rset.getString("LIBERADO"))) {
								vlrLiberado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
							}
						}
					} finally {
						queTCSSD.cleanParameters();
						NativeSql.releaseResources(queTCSSD);
					}
				}

				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");// armazena o códido do parceiro da primeira iteração
				}

				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");// armazena o dia do pagamento da primeira iteração
				}

				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");// armazena o critério de rateio da primeira iteração
				}

				// These values come from the first contract processed. Only the reference number
				// and its due date are revised later. Criterion, provision quantities,
				// first-provision flag and billing type stay as this contract set them.
				if (nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));// primeiro contrato a ser faturado
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO")); // pega a primeira vez
					qtdGerarPrev.setWrapperReference(calculaQtdGerarPrev(numContrato, jdbcWrapper));// calculando a quantidade ainda não provisionada
					qtdProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));// valor de coluna do TCSCON
					qtdGerarPrevGrid.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDGERARPREV"));// quantidade a ser gerada conforme o TCSCON
					primeiraPrev.setWrapperReference(calculaPrimeiraPrev(contratoVO.asBigDecimal("NUMCONTRATO"), jdbcWrapper));
					tipoFat.setWrapperReference(contratoVO.asString("TIPO"));// tipo do primeiro contrato, usado para todos os contratos agrupados
				}

				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL"); // armazena o dia útil da primeira iteração
				}

				validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));

				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
					throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
				}

				if (codParc != contratoVO.asInt("CODPARC")) {
					throw new Exception("Programa não está preparado para juntar parceiros diferentes.");
				}

				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw new Exception("Programa não está preparado para juntar dias de pagamento diferentes.");
				}

				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw new Exception("Programa não está preparado para juntar dias uteis diferentes.");
				}

				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw new Exception("Programa não está preparado para juntar critério de rateio diferentes.");
				}

				if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
					throw new Exception("Programa não está preparado para gerar comissões.");
				}


				if (!contratosAgrupamento.contains(numContrato)) {
					contratosAgrupamento.add(contratoVO.asBigDecimal("NUMCONTRATO"));
				}

				// The lowest contract number becomes the reference for the header, items and
				// provisions. For example, contracts 40, 12 and 25 give 12.
				nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));// sempre o menor número de contrato (Referência)

				// This also matches the first contract on its own pass, so its due date is
				// computed twice. Whenever a lower number takes over, the due date is replaced by
				// that contract's date.
				if (nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {// Pega a data de vencimento do contrato de referência
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
				}

				vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
				// The amount already released is deducted from services. For example, VLRSERVICOS
				// 500 with VLRLIBERADO 120 adds 380.
				vlrServico.setWrapperReference(vlrServico.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRSERVICOS").subtract(vlrLiberado)));
				vlrOriginal.setWrapperReference(vlrOriginal.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRORIGINAL")));

				// Contracts with the same nature, cost center and project share one entry, and
				// only their VALOR is summed. Service values are not allocated here.
				RateioAgrupamento tabRatNat = new RateioAgrupamento(contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"));

				if (!rateiosAgrupamento.containsKey(tabRatNat)) {
					tabRatNat.VALOR = contratoVO.asBigDecimalOrZero("VALOR");
					rateiosAgrupamento.put(tabRatNat, tabRatNat);
				} else {
					RateioAgrupamento currentTabRatNat = rateiosAgrupamento.get(tabRatNat);
					currentTabRatNat.VALOR = currentTabRatNat.VALOR.add(contratoVO.asBigDecimalOrZero("VALOR"));
				}
			}

			// If every contract was skipped, no invoice, financial entry or provision is created.
			if (!contratosAgrupamento.isEmpty()) {
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>();

				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				ResourceLock.LockHandle lockContratoHandle = null;
				try {
					// The lock key uses the first contract in the collection's iteration order,
					// not the lowest reference number. The lock is held until the finally block
					// below.
					BigDecimal numContratoFaturamento = contratos.iterator().next().asBigDecimal("NUMCONTRATO");

					lockContratoHandle = ResourceLock.getLock("faturamento.contratos.agrupados.numcontrato." + numContratoFaturamento);

					BigDecimal codServ = naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);

					// The header is written with the contract total plus the service total net of
					// released amounts.
					nuNota.setWrapperReference(gravaCab(nroCont.getWrapperReference(), numContratoFaturamento, vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()), jdbcWrapper));

					NativeSql queSomaFatCon = getQueSomaFatCon(contratosAgrupamento, jdbcWrapper);

					NativeSql queObsMetodo = getQueObsMetodo(contratosAgrupamento, jdbcWrapper);

					notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), nroCont.getWrapperReference(), numContratoFaturamento, queSomaFatCon, queObsMetodo, vlrContrato.getWrapperReference(), vlrOriginal.getWrapperReference(), codServ, jdbcWrapper));

					if (cfg.gerarUnicaFatura) {
						BigDecimal valorNaoConf = BigDecimal.ZERO;

						if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0) {
							valorNaoConf = BigDecimalUtil.getRounded(vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()).add(valorNaoConf), 2);

							for (BigDecimal nunota : notasDesteContrato) {
								recalculaTotalNota(nunota, valorNaoConf, nroCont.getWrapperReference(), jdbcWrapper);
							}
						}
					}

					for (BigDecimal nunota : notasDesteContrato) {
						calcularImpostos(nunota);
					}

					// When provision control is off, provisions from the due date onward are
					// deleted before each invoice recreates them with its own value.
					BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, qtdProvisao.getWrapperReference());
					if(!paramContProv) {
						excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), qtdProvisoes);// Excluir direto os já gerados, a partir de agora
					}

					for (BigDecimal nunota : notasDesteContrato) {
						BigDecimal nuFin = gravaFin(nroCont.getWrapperReference(), numContratoFaturamento, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(gerarFinanceiroNota, nunota), dtVctoContrato.getWrapperReference());

						if (nuFin != null) {
							financeirosGerados.add(nuFin);
						}

						// Without a criterion, the invoice is allocated from the summed nature
						// groups. With a criterion, allocation runs on the financial entry only
						// when one was created.
						if (codCriterio.getWrapperReference() == null) {
							gravaRateioAgrupar(nunota, rateiosAgrupamento, jdbcWrapper);
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, codCriterio.getWrapperReference());
						}
						
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						if(!paramContProv) {
							incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdProvisoes);
						} else {
							// With provision control on, provisions are created only on the first
							// provision, or when exactly one is still pending and the grid asks
							// for more. The first case uses the pending count and the second uses
							// the grid quantity.
							if((qtdGerarPrev.getWrapperReference().intValue() == 1 && qtdGerarPrevGrid.getWrapperReference().intValue() > 0) || "S".equals(primeiraPrev.getWrapperReference())) {
								if("S".equals(primeiraPrev.getWrapperReference())){
									incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrev.getWrapperReference());	
								} else {
									incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrevGrid.getWrapperReference());	

								}
							}
						}
					}

					// Every grouped contract, not just the reference one, has its prior provision
					// settled and its next billing recorded.
					for (BigDecimal numContrato : contratosAgrupamento) {
						baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
						registrarProxFat(numContrato);
					}

					for (BigDecimal nunota : notasDesteContrato) {
						impostosHelper.setMeldaria(true);
						impostosHelper.atualizaCFO(nunota);

						// The header is read again here so the single-service check sees the state
						// after the CFO update.
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});

						if (usaServicoUnico(cabVO)) {
							gravaIteServicoUnico(cabVO, jdbcWrapper);
						}
					}
				} finally {
					if (lockContratoHandle != null) {
						lockContratoHandle.release();
					}
				}

				// Invoices are confirmed only after the lock is released. Each one is recorded as
				// generated before its confirmation.
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						confirmaNotaSemTX(nunota, true);
					}
				}
			}
		} finally {
			// The session is closed on both success and exception.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates every contract before any is billed, so one failing contract aborts the run before
	 * any note is written here. The provision counter is computed in this first pass and reused
	 * when provisions are created.
	 */
	private void faturarConvencional(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<>();
		
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);

			validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
			
			// With provision control on, a counter of 1 requires the contract to carry its own
			// QTDGERARPREV.
			if (paramContProv && qtdGerarPrev.intValue() == 1 && contratoVO.getProperty("QTDGERARPREV") == null) {
				throw new Exception("Para o contrato " + numContrato + " deverá ser informada a quantidade de provisões a serem geradas.");
			}
			
			if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
				throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
			}
		}
		
		NativeSql queTCSSD = null;
		if (this.paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
		}
		
		FaturamentoProRataHelpper proRataHelpper = paramFaturamentoProRata ? new FaturamentoProRataHelpper(jdbcWrapper) : null;
		
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal vlrDesc = BigDecimal.ZERO;
			ResourceLock.LockHandle lockContratoHandle = null;
			
			// Type L contracts bill from DTREFPROXFAT to DTTERMINO. These dates are written into
			// the shared cfg, so they stay in place for the contracts that follow in this loop.
			if ("L".equals(contratoVO.asString("TIPO"))) {
				cfg.dtRef = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtFim = contratoVO.asTimestamp("DTTERMINO");
			}
			
			try {
				// Lock per contract number, taken before the already-billed check so two runs
				// cannot both bill the same contract. The finally below releases it on every path,
				// including the continue statements.
				lockContratoHandle = ResourceLock.getLock("faturamento.contratos.numcontrato." + numContrato);
				
				if (contratoFaturado(numContrato, contratoVO.asBigDecimal("CODPARC"), 
										BigDecimalUtil.getValueOrZero(cfg.codTipOper), contratoVO.asBigDecimal("CODEMP"))) {
					continue; // se já está faturado pula para o próx. contrato
				}
				
				if (paramBilFaixa) {
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						// Reads cfg.dtIni, so a type L contract queries from its own
						// next-reference date.
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						
						ResultSet rset = queTCSSD.executeQuery();
						boolean isEmpty = !rset.next();
						// An empty result or a rejected row still bills with no discount. A
						// released row uses VLRLIBERADO, or zero when it is null. Any other state
						// skips the contract without billing it.
						if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
							vlrDesc = BigDecimal.ZERO;
						} else if (!isEmpty && "S".equals(rset.getString("LIBERADO"))) {
							vlrDesc = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
						} else {
							// nem reprovado nem liberado: pula para o próx. contrato
							continue;
						}
					} finally {
						// Runs on every path through this block, including the continue that skips
						// the contract.
						NativeSql.releaseResources(queTCSSD);
					}
				}
				
				BigDecimal codServ = naturezaServicoISS(numContrato, jdbcWrapper);
				
				NativeSql queFatContratos = contratoVO.asBoolean("FATURPRORATA") ? 
						getQueFatContratosProRata(contratoVO, jdbcWrapper) : getQueFatContratos(contratoVO, jdbcWrapper);
				if (paramPrimFatParcial && !cfg.proRata) {
					// Faturamento parcial quando a data do contrato é anterior à data de faturamento em menos de 30 dias
					this.diasFatParcial = TimeUtils.getDifference(cfg.dtFat, contratoVO.asTimestamp("DTCONTRATO"), false);
					if (this.diasFatParcial < 1) {
						// Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!
						throw new Exception("Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!");
					} else {
						fatParcial = diasFatParcial < 30;
					}
				} else {
					fatParcial = false;
				}
				
				BigDecimal vlrTotal = contratoVO.asBigDecimalOrZero("VLRTOTAL");
				
				// retorna o código do Local de Tributação antes da nota ser montada
				BigDecimal codCidContrato = getLocalTributacaoCNAE(contratoVO);
				 
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>();
				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
				// gravaIte can return more than one note for the contract. Every later step loops
				// over that list, not over this header.
				nuNota.setWrapperReference(gravaCab(numContrato, numContrato, vlrTotal, codCidContrato, jdbcWrapper));
				
				notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), numContrato, numContrato, queFatContratos, 
						contratoVO.asBigDecimalOrZero("VALOR"), contratoVO.asBigDecimalOrZero("VLRORIGINAL"), codServ, jdbcWrapper));
				
				if (paramFaturamentoProRata && contratoVO.asBoolean("FATURPRORATA")) {
					proRataHelpper.incorporarPendenciasNaNota(dwfEntityFacade, numContrato, notasDesteContrato);
				}
				
				if (cfg.gerarUnicaFatura) {
					BigDecimal valorNaoConf = BigDecimal.ZERO;
					
					if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0) {
						valorNaoConf = BigDecimalUtil.getRounded(vlrTotal.add(valorNaoConf), 2);
						
						for (BigDecimal nunota : notasDesteContrato) {
							recalculaTotalNota(nunota, valorNaoConf, numContrato, jdbcWrapper);
						}
					}
				}
				
				//Atualiza a cidade do ISS e calcula os impostos
				for (BigDecimal nunota : notasDesteContrato) {
					atualizaCidadeISS(nunota);
					calcularImpostos(nunota);
				}
				
				Timestamp dtVenctoFaturamento = null;
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVenctoFaturamento = calculaVencimentoLivre(contratoVO);
				} else {
					dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}
				
				// Existing provisions are removed before new ones are added further down.
				if (!paramContProv) {
					excluirProvisoes(numContrato, dtVenctoFaturamento, qtdProvisoes);
				}

				for (BigDecimal nunota : notasDesteContrato) {
					
					boolean gerarFin = true;
					if (contratoVO.asBoolean("FATURPRORATA")) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						
						// A pro-rata note whose total is zero gets no financial record.
						if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() == 0) {
							gerarFin = false;
						}
					}
					
					BigDecimal nuFin = null;
					if (gerarFin) {
						nuFin = gravaFin(numContrato, numContrato, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(contratoVO.asString("GERARFINNOTA"), nunota), dtVenctoFaturamento);
					}
					
					if (nuFin != null) {
						financeirosGerados.add(nuFin);
					}
					
					// With no criterion, the split comes from the contract's nature, cost center
					// and project. With a criterion, it is split by note or by financial record.
					// The financial-record split needs a financial record, so it is skipped when
					// none was generated.
					if (contratoVO.getProperty("CODCRITERIO") == null) {
						gravaRateio(nunota, contratoVO.asBigDecimal("CODNAT"), contratoVO.asBigDecimal("CODCENCUS"), contratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);
					} else {
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nunota, contratoVO.asBigDecimal("CODCRITERIO"));
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
						}
					}
				}

				BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
				String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
				int cont = 0;
				for (BigDecimal nunota : notasDesteContrato) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
					
					if (!paramContProv) {
						incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
					} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {
						if ("S".equals(primeiraPrev)) {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDPREV"));
						} else {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
						}
					}
					
					// cont is 0 only on the first note. This way the previous provision is written
					// off, and the next billing date registered, once per contract even when it
					// produced several notes.
					if (cont == 0) {
						baixarProvisaoAnterior(numContrato, dtVenctoFaturamento);
					}
					
					if (contratoVO.asInt("QTDPARCPGCOM") != 0) { // GERAR AS COMISSÕES QUE SERÃO PAGAS AO PARCEIRO
						insereComissaoTGFCCM(nunota, contratoVO, jdbcWrapper);
					} else {
						insereComissaoMultipla(cabVO, contratoVO);
					}
					
					if (cont == 0) {
						registrarProxFat(numContrato);
					}
					
					if (usaServicoUnico(cabVO)) {
						gravaIteServicoUnico(cabVO, jdbcWrapper);
					}
					
					impostosHelper.setMeldaria(true);
					impostosHelper.atualizaCFO(nunota);
					
					cont++;
				}
				
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						// Notes are confirmed last, after financials, splits, commissions and CFOP
						// are in place.
						confirmaNotaSemTX(nunota, true);
					}
				}
			} finally {
				if (lockContratoHandle != null) {
					lockContratoHandle.release();
				}
			}
		}
	}

	private BigDecimal getQtdProvisao(int paramQtdMesProvFatC, BigDecimal qtdProvisao) {
		// Zero or null falls back to the parameter. For example, QTDPROVISAO 0 with the parameter
		// at 12 gives 12.
		return (BigDecimal.ZERO.equals(qtdProvisao) || qtdProvisao == null) ? new BigDecimal(paramQtdMesProvFatC) : qtdProvisao;
	}

	private void renegAutoFatConvencional(List<BigDecimal> listaNufin, Collection<DynamicVO> contratos) throws Exception {
		if(listaNufin.size() > 0) {
			// Renegotiation runs only when every note of the contracts has an NFS-e created.
			// Otherwise nothing is renegotiated and only messages are added.
			if (this.quantidadeNFSeCriadas == this.quantidadeNotasContrato) {
				for (DynamicVO contratoVO : contratos) {
					List<BigDecimal> listaNufinsContrato = new ArrayList<>();
					List<BigDecimal> listaNotasContrato = new ArrayList<>();
					int numContrato = contratoVO.asInt("NUMCONTRATO");
					for(BigDecimal nuFin : listaNufin){
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
						// A financial record without a contract number counts as contract 0. A
						// contract with no matching financial records passes empty lists, and
						// renegAutoAgrupado then does nothing.
						if(finVO.asBigDecimalOrZero("NUMCONTRATO").intValue() == numContrato){
							listaNufinsContrato.add(nuFin);
							listaNotasContrato.add(finVO.asBigDecimal("NUNOTA"));
						}
					}
					renegAutoAgrupado(listaNotasContrato, listaNufinsContrato, "V".equals(contratoVO.asString("TIPPAG")));
				}
			} else {
				this.mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				this.mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}

	private void renegAutoAgrupado(Collection<BigDecimal> notas, List<BigDecimal> listaNufin, boolean tipoPagVencido) throws Exception {
		if(listaNufin.size() > 0) {
			if (this.quantidadeNFSeCriadas == this.quantidadeNotasContrato) {
				Collection<BigDecimal> finsGerarBoleto = new ArrayList<>();
				
				// Two or more financial records are merged into one renegotiation and its
				// resulting records get the boleto. A single record gets a boleto directly, but
				// only if it has an internal bank account that issues boletos.
				if(listaNufin.size() > 1) {		
					Collection<PersistentLocalEntity> lstTitulosFaturaOrigem = new ArrayList<>();
					for(BigDecimal nuFin : listaNufin){
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
						lstTitulosFaturaOrigem.add(financeiroEntity);
					}					
					
					DadosRenegociacao dadosRenegociacao = montaDadosRenegociacao(lstTitulosFaturaOrigem, tipoPagVencido);
							
					RenegociacaoHelper helper = new RenegociacaoHelper();
					helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());						
					helper.setDadosRenegociacao(dadosRenegociacao);
					helper.renegociar(lstTitulosFaturaOrigem);
					finsGerarBoleto = RenegociacaoHelper.getFinanceirosParaGerarBoleto(dadosRenegociacao.getNureneg());
					
					// The heading is added only before the first renegotiation number of the run.
					if (!this.financeirosRenegociados) {
						mensagens.add("Renegociações geradas: ");
					}
					mensagens.add(String.valueOf(dadosRenegociacao.getNureneg()));
					
					this.financeirosRenegociados = true;
				} else {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", listaNufin.iterator().next());
					if (finVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0 && "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"))) {
						finsGerarBoleto = listaNufin;
					}
				}
				
				if (!finsGerarBoleto.isEmpty()) {
					// This local cfg hides the billing configuration field inside this block.
					BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
					cfg.setUsaContaBcoFinanceiros(true);
					cfg.setFinanceirosSelecionados(finsGerarBoleto);
					cfg.setNotasGeradasFaturamento(notas);
					cfg.setGerarNumeroBoleto(true);
					cfg.setTipoSaidaBoleto(1);
					cfg.setEnviarEmail(true);
					cfg.setEnviarEmailParceiro(true);
					cfg.setTipoEnvioContatoParceiro("EMAIL_CONTATO_RECEBEMBOLETOEMAIL");
					cfg.setEnviarNotaJuntoComBoleto(true);
					
					BoletoHelper boletoHelper = new BoletoHelper();						
					try {
						// A boleto failure becomes a message and does not undo the renegotiation
						// or stop the remaining contracts.
						boletoHelper.gerarBoleto(cfg);
						this.quantidadeEmailsEnviados += boletoHelper.getQtdEmailEnviados();
					} catch (Exception e) {
						mensagens.add("ERRO NA GERAÇÃO DO BOLETO: " + e.getMessage());
					}
				}
			} else {
				this.mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				this.mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}

    /** Dados de uma OS que não deve ser faturada */
    public static class DadosNaoFaturar {
        private BigDecimal numOS;
        private BigDecimal numItem;

        public DadosNaoFaturar(BigDecimal numOS, BigDecimal numItem) {
            this.numOS = numOS;
            this.numItem = numItem;
        }

        public BigDecimal getNumItem() {
            return this.numItem;
        }

        public BigDecimal getNumOS() {
            return this.numOS;
        }

        public void setNumItem(BigDecimal numItem) {
            this.numItem = numItem;
        }

        public void setNumOS(BigDecimal numOS) {
            this.numOS = numOS;
        }
    }

    /**
     * Monta o objeto com os dados usados para executar a renegociação.
     *
     * @param titulosOrigem
     *            Lista de entidades financeiras sendo negociadas
     * @param tipoPagVencido
     *            <code>true</code> para usar o vencimento como data de negociação do título gerado
     * @return Objeto para executar a renegociação
     */
    private DadosRenegociacao montaDadosRenegociacao(Collection<PersistentLocalEntity> titulosOrigem,
            boolean tipoPagVencido) throws Exception {
        DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
        dadosRenegociacao.setNureneg(BigDecimal.ZERO);
        dadosRenegociacao.setDescontoMultasJuros(2);
        dadosRenegociacao.setManterNossoNumero(false);
        dadosRenegociacao.setRenegContatoDif(false);
        dadosRenegociacao.setAtualizaMetas(false);
        dadosRenegociacao.setCopiarRateio(false);
        BigDecimal VLRDESDOB = BigDecimal.ZERO;

        // The first origin title is the template for the generated one. An empty collection throws
        // NoSuchElementException here.
        DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();

        for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
            BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
            // VLRDESDOB is summed over all origin titles, for example 100.00 + 250.50 = 350.50.
            // Unlike interest and fine, it is not defaulted to zero.
            VLRDESDOB = VLRDESDOB.add(financeiroVO.asBigDecimal("VLRDESDOB"));
            dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin,
                    financeiroVO.asBigDecimalOrZero("VLRJURO"), financeiroVO.asBigDecimalOrZero("VLRMULTA")));
        }

        // The clone loses its key, settlement, bank slip and renegotiation fields so it is saved
        // as a new open title.
        DynamicVO tituloGeradoVO = tituloOrigemVO.buildClone();
        int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();

        tituloGeradoVO.setPrimaryKey(null);
        tituloGeradoVO.setProperty("NUFIN", null);
        tituloGeradoVO.setProperty("DHBAIXA", null);
        tituloGeradoVO.setProperty("CODTIPOPERBAIXA", null);
        tituloGeradoVO.setProperty("DHTIPOPERBAIXA", null);
        tituloGeradoVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRDESC", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRMULTA", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("VLRJURO", BigDecimal.ZERO);
        tituloGeradoVO.setProperty("NUFTC", null);
        tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
        // tipoPagVencido takes the negotiation date from the first origin title's due date instead
        // of today.
        tituloGeradoVO.setProperty("DTNEG",
                tipoPagVencido ? tituloGeradoVO.asTimestamp("DTVENC") : new Timestamp(TimeUtils.getToday()));
        tituloGeradoVO.setProperty("NOSSONUM", null);
        tituloGeradoVO.setProperty("CODBARRA", null);
        tituloGeradoVO.setProperty("CODIGOBARRA", null);
        tituloGeradoVO.setProperty("LINHADIGITAVEL", null);
        tituloGeradoVO.setProperty("VLRDESDOB", VLRDESDOB);
        tituloGeradoVO.setProperty("NURENEG", null);
        tituloGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
        tituloGeradoVO.setProperty("CODUSU", codUsu);

        BigDecimal codContaPadrao = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro", codUsu));
        // A zero or absent default account parameter keeps the bank fields cloned from the origin
        // title.
        if (codContaPadrao.intValue() > 0)
            try {
                DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                        .findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
                tituloGeradoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
                tituloGeradoVO.setProperty("CODCTABCOINT", codContaPadrao);
            } catch (Exception ignored) {
            }
        dadosRenegociacao.addTitParcelado(tituloGeradoVO);
        return dadosRenegociacao;
    }

    /**
     * Groups contracts into one billing. Every contract must share partner, payment day, DIAUTIL
     * and apportionment criterion with the first one, and none may have a pending readjustment, or
     * an exception aborts before anything is written.
     */
    private void agruparContratosSemFaturar(Collection<DynamicVO> contratos) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            int codParc = -1;
            int diaPag = -1;
            int criterioRat = -1;
            String diaUtil = null;
            FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper();
            FinalWrapper<BigDecimal> qtdeProvisao = new FinalWrapper();
            FinalWrapper<BigDecimal> nroCont = new FinalWrapper();
            FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper();
            FinalWrapper<BigDecimal> codCriterio = new FinalWrapper();
            vlrContrato.setWrapperReference(BigDecimal.ZERO);
            for (DynamicVO contratoVO : contratos) {
                BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
                // -1 and null mean "not read yet", so the reference values always come from the
                // first contract.
                if (codParc < 0)
                    codParc = contratoVO.asInt("CODPARC");
                if (diaPag < 0)
                    diaPag = contratoVO.asInt("DIAPAG");
                if (criterioRat < 0)
                    criterioRat = contratoVO.asInt("CODCRITERIO");
                if (diaUtil == null)
                    diaUtil = contratoVO.asString("DIAUTIL");
                // The due date and criterion are taken from the first contract only.
                if (nroCont.getWrapperReference() == null) {
                    nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
                    if ("L".equals(contratoVO.asString("TIPO"))) {
                        dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
                    } else {
                        dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"),
                                contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"),
                                contratoVO.asString("DIAUTIL")));
                    }
                    codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
                }
                if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), this.cfg.dtFim,
                        contratoVO.asInt("FREQREAJ")))
                    throw new Exception("Contrato " + numContrato + " precisa ser reajustado.");
                if (codParc != contratoVO.asInt("CODPARC"))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar parceiros diferentes.");
                if (diaPag != contratoVO.asInt("DIAPAG"))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar dias de pagamento diferentes.");
                if (!diaUtil.equals(contratoVO.asString("DIAUTIL")))
                    throw new Exception("Programa n\u00e3o est\u00e1 preparado para juntar dias uteis diferentes.");
                if (criterioRat != contratoVO.asInt("CODCRITERIO"))
                    throw new Exception(
                            "Programa n\u00e3o est\u00e1 preparado para juntar crit\u00e9rio de rateio diferentes.");
                if (((BigDecimal) nroCont.getWrapperReference()).compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0)
                    if ("L".endsWith(contratoVO.asString("TIPO"))) {
                        dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
                    } else {
                        dtVctoContrato
                                .setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"),
                                        contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"),
                                        contratoVO.asString("DIAUTIL")));
                    }
            }
            // The deletions and the single insertion run in one transaction, so a failure leaves
            // the old provisions in place.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // An empty collection passes the checks above but fails here, since next()
                    // throws NoSuchElementException.
                    DynamicVO conFatVO = (DynamicVO) contratos.iterator().next();
                    BigDecimal numContratoFaturamento = conFatVO.asBigDecimal("NUMCONTRATO");
                    String tipoFat = conFatVO.asString("TIPO");
                    JdbcWrapper jdbcWrapper = null;
                    try {
                        jdbcWrapper = FaturamentoContratosServicosHelper.this.dwfEntityFacade.getJdbcWrapper();
                        jdbcWrapper.openSession();
                        for (DynamicVO contratoVO : contratos) {
                            // nroCont keeps the lowest contract number seen so far, so both calls
                            // receive the running minimum, not each contract's own number. With
                            // contracts 30, 12 and 20 they receive 30, 12 and 12.
                            nroCont.setWrapperReference(((BigDecimal) nroCont.getWrapperReference())
                                    .min(contratoVO.asBigDecimal("NUMCONTRATO")));
                            FaturamentoContratosServicosHelper.this
                                    .naturezaServicoISS((BigDecimal) nroCont.getWrapperReference(), jdbcWrapper);
                            vlrContrato.setWrapperReference(((BigDecimal) vlrContrato.getWrapperReference())
                                    .add(contratoVO.asBigDecimalOrZero("VALOR")));
                            FaturamentoContratosServicosHelper.this.excluirProvisoes(
                                    (BigDecimal) nroCont.getWrapperReference(),
                                    (Timestamp) dtVctoContrato.getWrapperReference(),
                                    FaturamentoContratosServicosHelper.this.getQtdProvisao(
                                            FaturamentoContratosServicosHelper.this.paramQtdMesProvFatC,
                                            contratoVO.asBigDecimalOrZero("QTDPROVISAO")));
                            // Only the last contract's QTDPROVISAO survives the loop and is used
                            // for the grouped provisions.
                            qtdeProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
                        }
                        // The whole group gets one set of provisions under the lowest contract
                        // number. It uses the summed VALOR and the first contract's number and
                        // TIPO.
                        FaturamentoContratosServicosHelper.this.incluirProvisoes(
                                (BigDecimal) nroCont.getWrapperReference(), numContratoFaturamento, tipoFat,
                                (BigDecimal) vlrContrato.getWrapperReference(),
                                (Timestamp) dtVctoContrato.getWrapperReference(),
                                (BigDecimal) codCriterio.getWrapperReference(),
                                FaturamentoContratosServicosHelper.this.cfg.codTipTit,
                                FaturamentoContratosServicosHelper.this.getQtdProvisao(
                                        FaturamentoContratosServicosHelper.this.paramQtdMesProvFatC,
                                        (BigDecimal) qtdeProvisao.getWrapperReference()));
                    } finally {
                        JdbcWrapper.closeSession(jdbcWrapper);
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Every matching row gets the same QTDATENDIDA. No row matching changes nothing.
     */
    private void alteraTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtdNeg) throws Exception {
        Collection<?> vars = this.dwfEntityFacade.findByDynamicFinder((new FinderWrapper("CompraVendavariosPedido",
                "this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[] { nuNota, sequencia })));
        Iterator<?> iterator = vars.iterator();
        while (iterator.hasNext()) {
            PersistentLocalEntity varEntity = (PersistentLocalEntity) iterator.next();
            DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
            varVO.setProperty("QTDATENDIDA", qtdNeg);
            varEntity.setValueObject((EntityVO) varVO);
        }
    }

    /**
     * Items of each note with VLRUNIT = 0 stop being pending.
     */
    private void atualizaItensPedidoEmp(Collection<BigDecimal> notas) throws Exception {
        for (BigDecimal nuNota : notas) {
            Collection<?> itensEntities = this.dwfEntityFacade.findByDynamicFinder((new FinderWrapper("ItemNota",
                    "this.NUNOTA = ? and this.VLRUNIT = 0", new Object[] { nuNota })));
            Iterator<?> iterator = itensEntities.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                itemVO.setProperty("PENDENTE", "N");
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
    }

    private void atualizaItensPedidoMed(Collection<BigDecimal> numOSs, Collection<BigDecimal> notas,
            Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
        // Zero-priced items are cleared of pending before the priced ones are recalculated.
        atualizaItensPedidoEmp(notas);
        NativeSql queSomaTCSITE = new NativeSql(jdbcWrapper);
        queSomaTCSITE.loadSql(getClass(), "queSomaTCSITE.sql");
        // With chkOSExecPed the COBRAR filter is removed from the query.
        if (this.cfg.chkOSExecPed)
            StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queSomaTCSITE.getSqlBuf(), true);
        // The search strings must match the text of queSomaTCSITE.sql exactly, otherwise the
        // replacement has no effect.
        if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
            StringUtils.replaceString("mod(nullValue(ITE.QTDHORABONIF,0), 100)",
                    "(CAST(nullValue(ITE.QTDHORABONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
            StringUtils.replaceString("mod(nullValue(ITE.QTDHORAEXTBONIF,0), 100)",
                    "(CAST(nullValue(ITE.QTDHORAEXTBONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(),
                    true);
        }
        StringBuffer numOSsBuffer = new StringBuffer();
        // With no OS there is nothing to sum. The message differs when the sub-OS authorization
        // parameter is on.
        if (numOSs.isEmpty()) {
            if (this.paramUtilizaAutorizacaoSubOS)
                throw new Exception(
                        "N\u00e3o foram encontradas ordens de servi\u00e7os com autoriza\u00e7\u00e3o para faturamento.");
            throw new Exception("N\u00e3o foram encontradas ordens de servi\u00e7os para faturamento.");
        }
        // The placeholder is replaced textually, so NUMOS is never bound. For example, [5] gives
        // "WHERE OSE.NUMOS = 5 " and [5, 7, 9] gives "WHERE OSE.NUMOS IN(5,7,9) ".
        if (numOSs.size() == 1) {
            numOSsBuffer.append("WHERE OSE.NUMOS = ").append(numOSs.iterator().next()).append(" ");
        } else {
            numOSsBuffer.append("WHERE OSE.NUMOS IN(");
            Iterator<BigDecimal> iterator = numOSs.iterator();
            while (iterator.hasNext()) {
                BigDecimal numOS = iterator.next();
                numOSsBuffer.append(numOS);
                if (iterator.hasNext())
                    numOSsBuffer.append(",");
            }
            numOSsBuffer.append(") ");
        }
        StringUtils.replaceString("WHERE OSE.NUMOS = :NUMOS", numOSsBuffer.toString(), queSomaTCSITE.getSqlBuf(), true);
        queSomaTCSITE.setNamedParameter("DATINI", this.cfg.dtIni);
        queSomaTCSITE.setNamedParameter("DATFIM", this.cfg.dtFim);
        // Each pending priced item starts from QTDNEG − QTDENTREGUE (10 − 2 = 8). The loop below
        // then subtracts the hours actually spent.
        if (!notas.isEmpty()) {
            Collection<?> itensEntities = this.dwfEntityFacade
                    .findByDynamicFinder((new FinderWrapper("ItemNota",
                            "this.NUNOTA inCollection[0] and this.PENDENTE = 'S' and this.VLRUNIT > 0",
                            new Object[] { notas })));
            Iterator<?> iterator = itensEntities.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                itemVO.setProperty("QTDCONFERIDA",
                        itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")));
                itemEntity.setValueObject((EntityVO) itemVO);
            }
        }
        // Only OS items with an authorized TCSAFO row are summed.
        if (this.paramUtilizaAutorizacaoSubOS) {
            String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
            StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queSomaTCSITE.getSqlBuf(),
                    true);
        }
        if (naoFaturar != null && !naoFaturar.isEmpty())
            adicionarCriterioNaoFaturar(queSomaTCSITE, naoFaturar, "ITE");
        int tempo = 0;
        ResultSet rset = queSomaTCSITE.executeQuery();
        if (rset.next()) {
            int antNuNota = 0, antCodServ = 0;
            boolean eof = false;
            // Control-break loop. The rows must come ordered by NUNOTA and CODSERV, because
            // TEMPOGASTO is summed until either key changes and the total is applied to that note
            // and service. For example, rows of 90 and 45 minutes give 135, which is 2.25 after
            // the division by 60 and rounding to 2 places.
            do {
                antNuNota = rset.getInt("NUNOTA");
                antCodServ = rset.getInt("CODSERV");
                tempo += rset.getInt("TEMPOGASTO");
                // When this was the last row, eof is true and the || below short-circuits, so the
                // exhausted ResultSet is never read.
                eof = !rset.next();
                if (eof || antNuNota != rset.getInt("NUNOTA") || antCodServ != rset.getInt("CODSERV")) {
                    // A CODSERV of 0 makes "? = 0" true, so every pending priced item of the note
                    // matches, and qtdRealizada is zero for them.
                    Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(
                            (new FinderWrapper("ItemNota",
                                    "this.NUNOTA = ? AND ((this.CODPROD = ?) OR (? = 0)) AND this.PENDENTE = 'S' AND this.VLRUNIT > 0",
                                    new Object[] { BigDecimal.valueOf(antNuNota), BigDecimal.valueOf(antCodServ),
                                            BigDecimal.valueOf(antCodServ) })));
                    Iterator<?> iterator = itens.iterator();
                    while (iterator.hasNext()) {
                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
                        BigDecimal qtdRealizada = (antCodServ == 0) ? BigDecimal.ZERO
                                : BigDecimalUtil.getRounded(tempo / 60.0D, 2);
                        itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG")
                                .subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(qtdRealizada));
                        itemEntity.setValueObject((EntityVO) itemVO);
                    }
                    // o tempo gasto é somado por nota e serviço
                    tempo = 0;
                }
            } while (!eof);
        }
    }

    /**
     * Links each conformity OS item to the note, with zero quantities.
     */
    private void atualizaTCSFAT(BigDecimal nuNota, Collection<DynamicVO> conformidades, JdbcWrapper jdbcWrapper)
            throws Exception {
        for (DynamicVO itemOsVO : conformidades)
            incluiTCSFAT(itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), BigDecimal.ZERO,
                    BigDecimal.ZERO, nuNota, jdbcWrapper);
    }

    /**
     * The note's earliest-due title supplies DESDOBRAMENTO and DTNEG. The order's titles with that
     * installment are settled in full on that date, with the note number as NUMDUPL. A note
     * without financial titles changes nothing.
     */
    private void baixaPedido(BigDecimal nuPedido, BigDecimal nuNota) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota });
        finder.setOrderBy("this.DTVENC");
        Collection<?> itens = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!itens.isEmpty()) {
            DynamicVO finVO = (DynamicVO) itens.iterator().next();
            String desdobramento = finVO.asString("DESDOBRAMENTO");
            Timestamp dtNeg = finVO.asTimestamp("DTNEG");
            Collection<?> financeirosAtualizar = this.dwfEntityFacade
                    .findByDynamicFinder((new FinderWrapper("Financeiro",
                            "this.NUNOTA = ? AND this.DESDOBRAMENTO = ?", new Object[] { nuPedido, desdobramento })));
            Iterator<?> iterator = financeirosAtualizar.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO finAtualizarVO = (DynamicVO) finEntity.getValueObject();
                finAtualizarVO.setProperty("DHBAIXA", dtNeg);
                finAtualizarVO.setProperty("VLRBAIXA", finAtualizarVO.asBigDecimal("VLRDESDOB"));
                finAtualizarVO.setProperty("NUMDUPL", nuNota);
                finEntity.setValueObject((EntityVO) finAtualizarVO);
            }
        }
    }

	private void baixarProvisaoAnterior(BigDecimal numContrato, Timestamp data) throws Exception {
		if (data == null)
			return;

		// Settles everything due up to the end of the month of data, not only on that day. A null
		// data does nothing.
		Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
		Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());

		String criteria = null;
		// With parameter 0, only rows with RECDESP 1 are taken. Otherwise a row must match the
		// contract's RECDESP.
		if (paramTipFaturamentoContrato == 0)
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = 1 AND this.NUNOTA IS NULL";
		else
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC <= ? AND this.PROVISAO = 'S' AND this.DHBAIXA IS NULL AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL";

		Collection<?> fins = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", criteria, new Object[] { numContrato, dtFimMes }));

		Iterator<?> ite = fins.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimal("CODEMP"));
			finVO.setProperty("DHBAIXA", dtBaixa);
			// Each provision is settled for its full VLRDESDOB, dated today, under the current
			// user.
			finVO.setProperty("VLRBAIXA", finVO.asBigDecimal("VLRDESDOB"));
			finVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
			finVO.setProperty("DTALTER", dtBaixa);

			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * @param nuNotaOrig do pedido adquirido
	 * @param nuNota     da nota corrente
	 * @param sequencia  do pedido adquirido
	 */
	private BigDecimal buscaMenorSequenciaTGFVAR(BigDecimal nuNotaOrig, BigDecimal nuNota, BigDecimal sequencia,
			JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTGFVAR = null;
		try {
			queTGFVAR = new NativeSql(jdbcWrapper);
			queTGFVAR.loadSql(this.getClass(), "queTGFVAR.sql");
			queTGFVAR.setNamedParameter("NUNOTAORIG", nuNotaOrig);
			queTGFVAR.setNamedParameter("NUNOTA", nuNota);
			queTGFVAR.setNamedParameter("SEQUENCIAORIG", sequencia);
			// The query flag is the inverse of the parameter.
			queTGFVAR.setNamedParameter("IGNORAQTDATENDIDA", paramServComplAtualizaQtdAtendida ? "N" : "S");

			ResultSet rset = queTGFVAR.executeQuery();
			// No row gives ONE, and a row with a null SEQUENCIA gives zero.
			if (rset.next())
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA"));
		} finally {
			NativeSql.releaseResources(queTGFVAR);
		}

		// nao encontrado
		return BigDecimal.ONE;
	}

	private BigDecimal buscaVendedorExecutante(BigDecimal codExec, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queExecVen = null;
		try {
			queExecVen = new NativeSql(jdbcWrapper);
			queExecVen.loadSql(this.getClass(), "queEXEC_VEN.sql");
			queExecVen.setNamedParameter("CODEXEC", codExec);

			BigDecimal codVend = BigDecimal.ZERO;

			ResultSet rset = queExecVen.executeQuery();
			// Stays zero when the executor has no row.
			if (rset.next())
				codVend = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODVEND"));

			return codVend;
		} finally {
			NativeSql.releaseResources(queExecVen);
		}
	}

	private DadosImpostoItemNota calculaDadosIRFItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		DadosImpostoItemNota dadosImpostoIRF = null;

		// IRF here depends on the same calculaISSPeloContrato flag as ISS. The item total must
		// also reach paramVlrMinCalIRF, or the method returns null.
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF"))
				&& contratoVO.asDouble("PERCIRF") != 0 && itemVO.asBigDecimalOrZero("VLRTOT").doubleValue() >= paramVlrMinCalIRF) {

			dadosImpostoIRF = new DadosImpostoItemNota();
			dadosImpostoIRF.nuNota = itemVO.asBigDecimal("NUNOTA");
			dadosImpostoIRF.tipoImposto = 8;

			// Taxaçao
			dadosImpostoIRF.tipoIncidencia = 0;

			// gravar dados de IRF
			dadosImpostoIRF.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
			dadosImpostoIRF.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
			dadosImpostoIRF.setAliquota(contratoVO.asBigDecimal("PERCIRF"));
			dadosImpostoIRF.setValor(BigDecimalUtil.getRounded(dadosImpostoIRF.getBase().multiply(dadosImpostoIRF.getAliquota())
					.divide(BigDecimal.valueOf(100), mathCtx), 2));
			dadosImpostoIRF.tipo = -1;

		}
		return dadosImpostoIRF;
	}

	private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		return calculaDadosISSItem(itemVO, contratoVO, false);
	}

	private DadosImpostoItemNota calculaDadosISSItem(DynamicVO itemVO, DynamicVO contratoVO, boolean isParcelaAdicional) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		// Runs before the isParcelaAdicional return, so additional installments still get their
		// stock fields updated.
		ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

		if (isParcelaAdicional) {
			return null;
		}

		DadosImpostoItemNota dadosImpostoISS = null;
		// Stays 7 when contract-based calculation is off or the contract has no ISS. It becomes 1
		// when the header's ISSRETIDO is 'S', and 0 otherwise.
		BigDecimal codTribISS = BigDecimal.valueOf(7);
		BigDecimal aliquotaISS = BigDecimal.ZERO;

		if (cfg.calculaISSPeloContrato) {
			if ("S".equals(contratoVO.asString("TEMISS")) && contratoVO.asDouble("PERCISS") != 0) {
				if ("S".equals(cabVO.asString("ISSRETIDO")))
					// Englobando
					codTribISS = BigDecimal.valueOf(1l);
				else
					// Taxaçao
					codTribISS = BigDecimal.valueOf(0l);

				aliquotaISS = contratoVO.asBigDecimal("PERCISS");
				dadosImpostoISS = new DadosImpostoItemNota();

				dadosImpostoISS.nuNota = itemVO.asBigDecimal("NUNOTA");
				dadosImpostoISS.tipoImposto = 4;
				dadosImpostoISS.tipoIncidencia = 2;

				// gravar dados de ISS
				dadosImpostoISS.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT"));
				dadosImpostoISS.setBase(itemVO.asBigDecimalOrZero("VLRTOT"));
				dadosImpostoISS.setAliquota(aliquotaISS);
				dadosImpostoISS.setValor(BigDecimalUtil.getRounded(dadosImpostoISS.getBase().multiply(dadosImpostoISS.getAliquota())
						.divide(BigDecimal.valueOf(100), mathCtx), 2));
			} else
				// Nao Tributaçao
				codTribISS = BigDecimal.valueOf(7);
		}

		// A zero rate is stored as null, not as 0.
		if (aliquotaISS.doubleValue() == 0)
			itemVO.setProperty("ALIQISS", null);
		else
			itemVO.setProperty("ALIQISS", aliquotaISS);
		itemVO.setProperty("CODTRIBISS", codTribISS);

		return dadosImpostoISS;
	}

	private Timestamp calculaDtProxFaturamento(String periodicidade) {
		return calculaDtProxFaturamento(periodicidade, null);
	}

	/**
	 * @return proxima data de faturamento
	 */
	private Timestamp calculaDtProxFaturamento(String periodicidade, DynamicVO contratoVO) {
		int meses;
		if ("B".equals(periodicidade))
			meses = 2;
		else if ("T".equals(periodicidade))
			meses = 3;
		else if ("Q".equals(periodicidade))
			meses = 4;
		else if ("S".equals(periodicidade))
			meses = 6;
		else if ("A".equals(periodicidade))
			meses = 12;
		else if ("L".equals(periodicidade) && contratoVO != null)
			return new Timestamp(TimeUtils.add(contratoVO.asTimestamp("DTTERMINO").getTime(), 1, Calendar.DAY_OF_MONTH));
		else
			meses = 1;

		// Other periods add months to cfg.dtRef, so 'T' from 15 Jan gives 15 Apr. Unknown codes
		// count as one month.
		return new Timestamp(TimeUtils.add(cfg.dtRef.getTime(), meses, Calendar.MONTH));
	}

	private void calculaHrDobradaConformidade(BigDecimal nuNota, Collection<DynamicVO> conformidades, Map<TempoGastoDia, TempoGastoDia> temposGastosDia,
			JdbcWrapper jdbcWrapper) throws Exception {
		Iterator<DynamicVO> iterator = conformidades.iterator();
		while (iterator.hasNext()) {
			/*
			 * preciso comparar tempo normal X dobrada para cada item de cada
			 * conformidade aproveitando que tenho a data e a hora de inicio
			 */
			DynamicVO itemOsVO = iterator.next();

			PrecoPedido precoPedido = calculaPrecoPedido(itemOsVO.asBigDecimalOrZero("NUMOS"), itemOsVO.asBigDecimalOrZero("CODSERV"), jdbcWrapper);
			BigDecimal sequencia = buscaMenorSequenciaTGFVAR(precoPedido.nuNota, nuNota, precoPedido.sequencia, jdbcWrapper);

			boolean isServicoComplementar = "S".equals(itemOsVO.asString("COBRAR")) && "N".equals(itemOsVO.asString("RETRABALHO"));
			boolean zerarQtdAtendida = !paramServComplAtualizaQtdAtendida && isServicoComplementar;

			BigDecimal codServ = null;

			// If the ordered product differs from the service on the order item, the note item is
			// looked up by the ordered product.
			if (precoPedido.codProd.longValue() != itemOsVO.asLong("CODSERV"))
				codServ = precoPedido.codProd;
			else
				codServ = itemOsVO.asBigDecimalOrZero("CODSERV");

			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.CODPROD = ?",
							new Object[] { nuNota, sequencia, codServ }));

			if (!itensNota.isEmpty()) {
				BigDecimal hrDobrada = foraDoHorario(itemOsVO.asBigDecimalOrZero("HRINICIAL"), itemOsVO.asBigDecimalOrZero("HRFINAL"),
						itemOsVO.asBigDecimalOrZero("CODSERV"), itemOsVO.asTimestamp("INICEXEC"), itemOsVO.asBigDecimal("NUMOS"),
						itemOsVO.asBigDecimalOrZero("TEMPGASTO"), itemOsVO.asBigDecimal("CODUSU"), temposGastosDia);

				// Caps the doubled time at the total time spent, so hrNormal computed below is
				// never negative.
				if (hrDobrada.intValue() > itemOsVO.asInt("TEMPGASTO"))
					hrDobrada = itemOsVO.asBigDecimalOrZero("TEMPGASTO");

				BigDecimal hrNormal = itemOsVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada);

				// Bonus hours are converted to minutes and removed only after the split, each from
				// its own share. The result may drop to zero or below, and the > 0 checks then
				// skip that share.
				if (hrDobrada.intValue() > 0 && itemOsVO.asInt("QTDHORAEXTBONIF") > 0) {
					hrDobrada = hrDobrada.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORAEXTBONIF")));
				}

				if (hrNormal.intValue() > 0 && itemOsVO.asInt("QTDHORABONIF") > 0) {
					hrNormal = hrNormal.subtract(TimeUtils.time2Minutes(itemOsVO.asBigDecimal("QTDHORABONIF")));
				}

				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itensNota.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				// Normal time is handled before doubled time, and both subtract from the same note
				// item's QTDNEG. Minutes become hours rounded to two places, so 90 minutes gives
				// 1.50. QTDNEG is floored at zero instead of going negative.
				if (hrNormal.intValue() > 0) {
					BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrNormal.doubleValue() / 60, 2); // novo valor de qtdneg pela hora normal

					// abate o tempo ($ normal) do iteServ ua original:
					itemVO.setProperty("QTDNEG",
							itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
					itemVO.setProperty("VLRTOT",
							BigDecimal.valueOf(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")).doubleValue()));
					itemEntity.setValueObject((EntityVO) itemVO);

					// cria avulsas p/ a hora normal com preco normal
					DynamicVO novoItemVO = gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrNormal, precoPedido.vlrUnit, false,
							itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);

					// When zerarQtdAtendida holds, the links are still written but carry a zero
					// quantity.
					gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrNormal);
					alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
				}

				if (hrDobrada.intValue() > 0) {
					BigDecimal qtdNegEmMin = BigDecimalUtil.getRounded(hrDobrada.doubleValue() / 60, 2); // novo valor de qtdneg pela hora dobrada

					// abate o tempo (hora dobrada) do iteServ ua original:
					itemVO.setProperty("QTDNEG",
							itemVO.asDouble("QTDNEG") < qtdNegEmMin.doubleValue() ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("QTDNEG").subtract(qtdNegEmMin));
					itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT")));
					itemEntity.setValueObject((EntityVO) itemVO);

					// cria avulsas p/ a hora dobrada
					DynamicVO novoItemVO = gravaIteServicoAvulso(nuNota, codServ, itemOsVO.asBigDecimalOrZero("CODUSU"), hrDobrada, precoPedido.vlrUnit, true,
							itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), jdbcWrapper);

					gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, novoItemVO.asBigDecimal("SEQUENCIA"), zerarQtdAtendida ? BigDecimal.ZERO : hrDobrada);
					alteraTGFVAR(nuNota, sequencia, zerarQtdAtendida ? BigDecimal.ZERO : novoItemVO.asBigDecimal("QTDNEG"));
				}
			}
		}

	}

	private void calculaIRF(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMIRF")) && contratoVO.asDouble("PERCIRF") != 0) {
			BigDecimal totVlrIRF = BigDecimal.ZERO;
			BigDecimal totBaseIRF = BigDecimal.ZERO;

			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
				DynamicVO iteVO = (DynamicVO) ite.next();
				BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
				BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCIRF");
				// Example: a base of 1000.00 at a rate of 1.5 gives 15.00. The division uses
				// mathCtx, so precision is kept until the final rounding to two places.
				BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100), mathCtx), 2);

				DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();

				dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
				dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
				dadosImposto.tipoImposto = 8;

				// TAXACAO
				dadosImposto.tipoIncidencia = 0;

				// dados de IRF:
				dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
				dadosImposto.setBase(base);
				dadosImposto.setAliquota(aliquota);
				dadosImposto.setValor(valor);

				impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);

				totBaseIRF = totBaseIRF.add(base);
				totVlrIRF = totVlrIRF.add(valor);
			}

			// The total goes through ajustarISS_IRF before the minimum check, so the check sees
			// the adjusted value.
			totVlrIRF = impostosHelper.ajustarISS_IRF((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class), totVlrIRF, 8);

			if (totVlrIRF.doubleValue() != 0 && totVlrIRF.doubleValue() >= paramVlrMinCalIRF) {
				cabVO.setProperty("BASEIRF", totBaseIRF);
				cabVO.setProperty("VLRIRF", totVlrIRF);
				// VLRIRF is set on the line above, so this subtracts the new value. Swapping the
				// two lines would subtract whatever VLRIRF held before.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRIRF")));
			} else {
				cabVO.setProperty("BASEIRF", BigDecimal.ZERO);
				cabVO.setProperty("VLRIRF", BigDecimal.ZERO);

				try {
					// Removes only IRF rows with tax code 8, incidence 0 and DIGITADO other than
					// 'S'. A FinderException is treated as nothing to remove.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.CODIMP = ? and this.CODINC = ? and this.DIGITADO <> 'S'",
							new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), BigDecimal.valueOf(8L), BigDecimal.valueOf(0L) }));
				} catch (FinderException ignored) {
					// ok
				}
			}
		}
	}

	/**
	 * Unit price of an order item. The no-arg form, with every field zero, means no matching item
	 * was found.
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

	/** Calcula o valor de ISS dos itens e da nota pela alíquota do contrato.
	 *
	 * @param cabVO
	 * @param contratoVO
	 * @throws Exception */
	private void calculaISS(DynamicVO cabVO, DynamicVO contratoVO) throws Exception {
		// Runs only when the configuration asks for it, the contract has TEMISS = S and PERCISS is
		// non-zero.
		if (cfg.calculaISSPeloContrato && "S".equals(contratoVO.asString("TEMISS")) && (contratoVO.asDouble("PERCISS") != 0)) {
			BigDecimal totVlrISS = BigDecimal.ZERO;
			BigDecimal totBaseISS = BigDecimal.ZERO;
			int codTribISS = 0;

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
					cabVO.asBigDecimal("NUNOTA")
			}));

			// ISS retido usa o código de tributação 1
			if ((codTribISS == 0) && ("S".equals(cabVO.asString("ISSRETIDO")))) {
				// codTribISS is still 0 at this point, so only ISSRETIDO decides this.
				codTribISS = 1;
			}

			PersistentLocalEntity itemEntity;
			for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
				itemEntity = (PersistentLocalEntity) ite.next();
				DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
				BigDecimal base = iteVO.asBigDecimalOrZero("VLRTOT");
				BigDecimal aliquota = contratoVO.asBigDecimalOrZero("PERCISS");
				// ISS is VLRTOT * PERCISS / 100, rounded to 2 places. For example, 1234.56 at 5
				// gives 61.728, which becomes 61.73.
				BigDecimal valor = BigDecimalUtil.getRounded(base.multiply(aliquota).divide(BigDecimal.valueOf(100), mathCtx), 2);

				iteVO.setProperty("ALIQISS", aliquota);
				iteVO.setProperty("VLRISS", valor);
				iteVO.setProperty("BASEISS", base);
				iteVO.setProperty("CODTRIBISS", BigDecimal.valueOf(codTribISS));
				iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));

				// The item is written back before the tax row is stored from the same VO.
				itemEntity.setValueObject((EntityVO) iteVO);

				DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
				dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
				dadosImposto.sequencia = iteVO.asBigDecimal("SEQUENCIA");
				dadosImposto.tipoImposto = 4;
				dadosImposto.tipoIncidencia = 2;
				// The accounting value is net of discount, while the ISS base is the gross VLRTOT.
				dadosImposto.setVlrContabil(iteVO.asBigDecimalOrZero("VLRTOT").subtract(iteVO.asBigDecimalOrZero("VLRDESC")));
				dadosImposto.setBase(base);
				dadosImposto.setAliquota(aliquota);
				dadosImposto.setValor(valor);

				impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, iteVO);

				totBaseISS = totBaseISS.add(base);
				totVlrISS = totVlrISS.add(valor);
			}

			// Header totals are sums of the already rounded item values.
			cabVO.setProperty("BASEISS", totBaseISS);
			cabVO.setProperty("VLRISS", totVlrISS);
			if (("S".equals(cabVO.asString("ISSRETIDO"))) && (totVlrISS.doubleValue() != 0)) {
				// Retained ISS is subtracted from the note value, using the VLRISS set just above.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRISS")));
			}
		}
	}

	private BigDecimal calculaMenorVlrUnitITE(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queVlrUnit = new NativeSql(jdbcWrapper);
		queVlrUnit.appendSql("SELECT ");
		queVlrUnit.appendSql(" MIN(VLRUNIT) ");
		queVlrUnit.appendSql("FROM TGFITE ");
		queVlrUnit.appendSql("WHERE NUNOTA = :NUNOTA ");
		queVlrUnit.setNamedParameter("NUNOTA", nuNota);

		BigDecimal vlrUnit = BigDecimal.ZERO;
		ResultSet rset = queVlrUnit.executeQuery();
		if (rset.next()) {
			// MIN over no rows returns one null row, which becomes zero.
			vlrUnit = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}

		return vlrUnit;
	}

	private PrecoPedido calculaPrecoPedido(BigDecimal numOS, BigDecimal codServ, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql quePrecoPed = null;
		try {
			quePrecoPed = new NativeSql(jdbcWrapper);
			quePrecoPed.loadSql(getClass(), "quePrecoPed.sql");
			quePrecoPed.setNamedParameter("NUMOS", numOS);
			quePrecoPed.setNamedParameter("CODSERV", codServ);

			ResultSet rset = quePrecoPed.executeQuery();

			if (rset.next()) {
				// Only the first row is used.
				return new PrecoPedido(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRUNIT")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA")),
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPROD")));
			}
		} finally {
			NativeSql.releaseResources(quePrecoPed);
		}

		// Returned when no row matched, so callers must treat zero values as absent.
		return new PrecoPedido();
	}

	private String calculaPrimeiraPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception {
		String primeiraPrev = "F"; // sempre começa falso

		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);

		try {
			ResultSet rset = quelTGFFIN.executeQuery();

			boolean isEmpty = rset.next() == false;
			// caso esteja vazio ou a qtd de previsões seja 0
			if (isEmpty || (rset.getInt("QTDPREV") == 0)) {
				try {
					// verifica se possui previsões a serem geradas
					DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {
							numContrato
					});
					double qtdPrev = 0;
					if (contratoVO.getProperty("PARCELAQTD") != null) {
						qtdPrev = (contratoVO.asDouble("PARCELAQTD") - 1) * 1;
						if (qtdPrev > 0) {
							primeiraPrev = "S";
						}
					}
				} catch (FinderException ignored) {
				}
			}
		} finally {
			NativeSql.releaseResources(quelTGFFIN);
		}

		return primeiraPrev;
	}

	private BigDecimal calculaQtdNegArredondada(BigDecimal qtdNeg) {
		// Whole hours plus one more if the fraction is 16 minutes or more. For 2.30 the fraction
		// is 0.30 * 60 = 18 minutes, giving 3. For 2.25 it is 15 minutes, giving 2.
		return BigDecimalUtil.truncate(qtdNeg, 0).add(qtdNeg.multiply(BigDecimal.valueOf(60)).remainder(BigDecimal.valueOf(60), mathCtx).subtract(BigDecimal.valueOf(16)).signum() == -1 ? BigDecimal.ZERO : BigDecimal.ONE);
	}

	private BigDecimal calculaTotalNegociado(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queQtdNeg = new NativeSql(jdbcWrapper);
		queQtdNeg.appendSql("SELECT SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA");
		queQtdNeg.setNamedParameter("NUNOTA", nuNota);

		BigDecimal qtdNeg = BigDecimal.ZERO;
		try {
			ResultSet rset = queQtdNeg.executeQuery();
			if (rset.next()) {
				// SUM over no items yields null, which becomes zero.
				qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
			}
		} finally {
			NativeSql.releaseResources(queQtdNeg);
		}

		return qtdNeg;
	}

	private void calculaValoresNota(BigDecimal nuNota, boolean medicao, JdbcWrapper jdbcWrapper) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});

		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		if (medicao) { // Arredondamento de horas
			// Rounds only when the service parameter is non-zero and neither the project nor the
			// partner is on its exclusion list.
			boolean arredonda = !paramProjetosSemArredondamentoHoras.contains(cabVO.asBigDecimalOrZero("CODPROJ")) && (paramServArredonda.intValue() != 0) && !paramParceirosSemArredondamentoHoras.contains(cabVO.asBigDecimal("CODPARC"));
			if (arredonda) {
				BigDecimal qtdNeg = calculaTotalNegociado(nuNota, jdbcWrapper);
				BigDecimal qtdArred = calculaQtdNegArredondada(qtdNeg);
				if (qtdNeg.compareTo(qtdArred) != 0) {
					// The rounding item's quantity is the hour difference expressed in minutes,
					// and it is negative when rounding down. For 2.25 → 2 it is -0.25 * 60 = -15.
					// It is priced at the note's lowest unit value and added before the tax steps,
					// so taxes include it.
					gravaIteServicoAvulso(nuNota, paramServArredonda, BigDecimal.ZERO, qtdArred.subtract(qtdNeg).multiply(BigDecimal.valueOf(60)), calculaMenorVlrUnitITE(nuNota, jdbcWrapper), false, BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);
				}
			}
		}

		if (usaServicoUnico(cabVO)) {
			gravaIteServicoUnico(cabVO, jdbcWrapper);
		}

		// With the parameter on and a contract present, ISSRETIDO follows the contract's RETEMISS.
		// Otherwise it follows the partner's RETEMISS.
		if ((paramBuscaIssRetidoContrato) && (cabVO.asInt("NUMCONTRATO") != 0)) {
			DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {
					cabVO.asBigDecimal("NUMCONTRATO")
			});
			cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS"));
		} else if (!cabVO.asString("ISSRETIDO").equals(cabVO.asString("Parceiro.RETEMISS"))) {
			cabVO.setProperty("ISSRETIDO", cabVO.asString("Parceiro.RETEMISS"));
		}

		impostosHelper.referenciarNota(cabVO, cabEntity);
		// When taxes are computed by procedure, the Java ISS/INSS/IRF calculations are skipped.
		if (!paramCalcularImpostosViaProcedure) {
			impostosHelper.calcularISS(nuNota);
			impostosHelper.calcularINSS(nuNota);
			impostosHelper.calcularIRF(nuNota);
		}

		OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
		if ("C".equals(cabVO.asString("TipoOperacao.CALCICMS"))) {
			outrosImpostosHelper.calcular((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
		}

		if (paramCalcularImpostosViaProcedure) {
			// The returned total is not written to VLRNOTA in this branch.
			impostosHelper.calcularTotalNota(nuNota, BigDecimal.ZERO);
		} else {
			BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
			cabVO.setProperty("VLRNOTA", totalNota);
			cabEntity.setValueObject((EntityVO) cabVO);
		}

		// desconta imposto mensal
		double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
		if (vlrImpostoMensal > 0) {
			// The monthly tax is deducted and the result rounded to 2 places.
			cabVO.setProperty("VLRNOTA", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)), 2));
			cabEntity.setValueObject((EntityVO) cabVO);
		}

		// Set before the financial recalculation and confirmation so confirmation does not
		// recompute monthly taxes already deducted here.
		JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		recalculaValorFinanceiro(cabVO);

		if (cfg.confirmaNota) {
			// Confirms inside the caller's current transaction.
			confirmaNotaSemTX(nuNota);
		}
		impostosHelper.atualizaCFO(nuNota);
	}

	/** Método responsável por calcular os impostos da nota e, se configurado,
	 * reter os impostos mensais.
	 *
	 * @param nuNota
	 * @throws Exception */
	private void calcularImpostos(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});

		// Contract-based ISS path. The else branch delegates to the ICMS calculation instead.
		if (cfg.calculaISSPeloContrato || (paramContSoft && !paramCalculaIssPeloContrato)) {
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ((DynamicVO) cabEntity.getValueObject()).wrapInterface(
					CabecalhoNotaVO.class);
			OutrosImpostosNotaHelpper outrosImpostosNotaHelpper = new OutrosImpostosNotaHelpper();
			outrosImpostosNotaHelpper.calcular(cabVO);

			// The total is recomputed only if the note has other taxes, and stored only when it is
			// positive.
			if (ImpostosHelpper.getTotalOutrosImpostosNota(nuNota) != 0) {
				impostosHelper.setMeldaria(false);
				impostosHelper.referenciarNota(cabVO, cabEntity);
				BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
				if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
					cabVO.setProperty("VLRNOTA", totalNota);
					cabEntity.setValueObject(cabVO);
				}
			}

			// Se codigo da empresa for menor que 500 calcula o INSS
			if (cabVO.asInt("CODEMP") < 500) {
				cabVO.setProperty("IRFRETIDO", "S");
				impostosHelper.setMeldaria(false);
				impostosHelper.referenciarNota(cabVO, cabEntity);
				impostosHelper.calcularINSS(nuNota);
				// INSS is subtracted from the note value after being calculated.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRINSS")));
			} else { // senão zera
				cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
			}

			cabEntity.setValueObject(cabVO);
		} else {
			impostosHelper.setMeldaria(false);
			impostosHelper.carregarNota(nuNota, true);
			impostosHelper.calculaICMS(true);
			// The header is re-read so the monthly step below uses the stored state rather than
			// the earlier instance.
			cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
					nuNota
			});
		}

		if (cfg.impostosMensais) {
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ((DynamicVO) cabEntity.getValueObject()).wrapInterface(
					CabecalhoNotaVO.class);
			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			// desconta imposto mensal
			double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota(cabVO);
			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject(cabVO);
			}
			// Both branches set this flag, so confirmation never recomputes monthly taxes after
			// this method.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// impede o cálculo dos impostos mensais na confirmação
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}
	}

	/** Método utilizado para calcular o impostos mensais. Ele é similar ao
	 * calcularImpostos, porém não calcula novamente o ISS/INSS etc.
	 *
	 * @param nuNota
	 * @throws Exception */
	private void calcularImpostosMensais(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {
				nuNota
		});
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		if (cfg.impostosMensais) {
			// Existing monthly-base tax rows are removed first so the retention below starts from
			// none.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S' )", new Object[] {
					nuNota
			}));

			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			// desconta imposto mensal
			double vlrImpostoMensal = outrosImpostosHelper.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject((EntityVO) cabVO);
			}
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// impede o cálculo dos impostos mensais na confirmação
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}

		// Runs whether or not monthly taxes are enabled.
		recalculaValorFinanceiro(cabVO);
	}

	private void confirmaNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Uses its own session and transaction. The number is copied to the financial records
			// only when confirmation returns true.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					if (confirmaNotaSemTX(nuNota)) {
						atualizarNroNotaFinanceiros(nuNota);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is recorded and not rethrown, so the caller continues with the next
			// note. A null message falls back to the exception's class name.
			mensagens.add(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		} finally {
			// Runs even if opening the session failed.
			JapeSession.close(hnd);
		}
	}

	private void atualizarNroNotaFinanceiros(BigDecimal nuNota) throws Exception {
		// Only provisional financial records registered for this note are touched.
		if ((paramExibeParcelaFaturamento) && (financeirosProvPorNota.containsKey(nuNota))) {
			Collection<?> fins = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[] {
					financeirosProvPorNota.get(nuNota)
			}));
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
					nuNota
			});
			for (Iterator<?> iterator = fins.iterator(); iterator.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				// NUMNOTA is read from the header after confirmation and copied to each financial
				// record.
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	private boolean confirmaNotaSemTX(BigDecimal nuNota) throws Exception {
		return confirmaNotaSemTX(nuNota, false);
	}

	private boolean confirmaNotaSemTX(BigDecimal nuNota, boolean atualizaNroFinanceiros) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });
		// Operations flagged NAOINCCONF are skipped and report false without confirming.
		if ("S".equals(cabVO.asString("TipoOperacao.NAOINCCONF")))
			return false;
		JapeSession.putProperty("CabecalhoNota.confirmacao.Meldaria", Boolean.TRUE);
		if (cfg.taxaBoleta)
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);

		BarramentoRegra barramento = BarramentoRegra.build(getClass(), "regrasConfirmacaoMeldaria.xml", AuthenticationInfo.getCurrent());

		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);

		// A missing optional-printing attribute counts as false.
		boolean ehImpressaoOpcional = barramento
				.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
				&& (Boolean) barramento
						.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional");
		if (ehImpressaoOpcional)
			notasImpressaoOpcional.add(nuNota);
		// Results are accumulated into the helper's collections, which must already exist before
		// the first call.
		impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
		liberacoesSolicitadas.addAll(barramento.getLiberacoesSolicitadas());
		for (Iterator<?> ite = barramento.getMensagens().iterator(); ite.hasNext();) {
			Object msg = ite.next();
			mensagens.add(msg.toString());
		}
		if (atualizaNroFinanceiros)
			atualizarNroNotaFinanceiros(nuNota);
		return true;
	}

	private boolean contratoFaturado(BigDecimal numContrato, BigDecimal codParc, BigDecimal codTipOper, BigDecimal codEmp)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer whereContratoFaturado  = new StringBuffer();
		whereContratoFaturado.append(" this.NUMCONTRATO = ? ");
		whereContratoFaturado.append(" AND this.CODPARC = ? ");
		whereContratoFaturado.append(" AND this.CODTIPOPER = ? ");
		whereContratoFaturado.append(" AND this.CODEMP = ? ");
		// A note counts when its DTVAL equals the reference date, or when it has no DTVAL and
		// DTNEG lies in the inclusive negotiation range.
		whereContratoFaturado.append(" AND ((this.DTVAL = ?) OR ");
		whereContratoFaturado.append(" \t\t(this.DTVAL IS NULL AND this.DTNEG >= ? AND this.DTNEG <= ?)) ");
		
		Collection<Object> params = new ArrayList<>();
		params.add(numContrato);
		params.add(codParc);
		params.add(codTipOper);
		params.add(codEmp);
		params.add(cfg.dtRef);
		params.add(cfg.dtIniNeg);
		params.add(cfg.dtFimNeg);
		
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
				whereContratoFaturado.toString(), params.toArray())).isEmpty();
	}

	private DynamicVO criaItemNota(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
		// Tax data is computed from the unsaved item, but SEQUENCIA exists only after
		// createEntity, so it is set on each tax before saving.
		DadosImpostoItemNota dadosImpostoISS = calculaDadosISSItem(itemVO, contratoVO);
		DadosImpostoItemNota dadosImpostoIRF = calculaDadosIRFItem(itemVO, contratoVO);
		PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
		itemVO = (DynamicVO) itemEntity.getValueObject();
		if (dadosImpostoISS != null) {
			dadosImpostoISS.sequencia = itemVO.asBigDecimal("SEQUENCIA");
			impostosHelper.incluiAlteraDadosImpostosItem(dadosImpostoISS, itemVO);
		}
		if (dadosImpostoIRF != null) {
			dadosImpostoIRF.sequencia = itemVO.asBigDecimal("SEQUENCIA");
			impostosHelper.incluiAlteraDadosImpostosItem(dadosImpostoIRF, itemVO);
		}
		return itemVO;
	}

	/**
	 * Times are HHmm numbers; null counts as 0, and padding to four digits makes 915 parse as
	 * 09:15. For 1730 and 915 the two times are 17:30 and 09:15, which are 495 minutes apart.
	 */
	private BigDecimal diferencaHorasEmMinutos(BigDecimal horaFim, BigDecimal horaIni) throws Exception {
		horaFim = BigDecimalUtil.getValueOrZero(horaFim);
		horaIni = BigDecimalUtil.getValueOrZero(horaIni);
		String fimStr = StringUtils.stringZero(horaFim, 4);
		String iniStr = StringUtils.stringZero(horaIni, 4);
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(new Timestamp(sdf.parse(fimStr).getTime()),
				new Timestamp(sdf.parse(iniStr).getTime())));
	}

	private DynamicVO duplicar(DynamicVO cabVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		for (Iterator<?> ite = cabVO.iterator(); ite.hasNext();) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			// Fields in this list are left at the defaults of the new instance: NF-e/NFS-e
			// emission data, settlement data, WMS and delivered/checked quantities. The clone must
			// not inherit the emitted document or settlement state of the source note.
			if (("DANFE".equals(fieldName) || "CHAVENFE".equals(fieldName) || "NUMALEATORIO".equals(fieldName)
					|| "NUMPROTOC".equals(fieldName) || "DHPROTOC".equals(fieldName) || "NULOTENFE".equals(fieldName)
					|| "STATUSNFE".equals(fieldName) || "TPEMISNFE".equals(fieldName) || "NUMREGDPEC".equals(fieldName)
					|| "DHREGDPEC".equals(fieldName) || "CODMAQ".equals(fieldName) || "NUNOTAPEDFRET".equals(fieldName)
					|| "DTPREVENT".equals(fieldName) || "DHBAIXA".equals(fieldName) || "VLRBAIXA".equals(fieldName)
					|| "CODUSUBAIXA".equals(fieldName) || "CODTIPOPERBAIXA".equals(fieldName)
					|| "DHTIPOPERBAIXA".equals(fieldName) || "NUBCO".equals(fieldName) || "QTDWMS".equals(fieldName)
					|| "QTDFIXADA".equals(fieldName) || "QTDENTREGUE".equals(fieldName)
					|| "QTDCONFERIDA".equals(fieldName) || "NUMNFSE".equals(fieldName)
					|| "TPEMISNFSE".equals(fieldName) || "NULOTENFSE".equals(fieldName)
					|| "STATUSNFSE".equals(fieldName)))
				continue;
			cloneVO.setProperty(fieldName, voProperty.getValue());
		}
		return cloneVO;
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, BigDecimal qtdProvisoes) throws Exception {
		excluirProvisoes(numContrato, data, true, qtdProvisoes);
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, boolean nextMonth, BigDecimal qtdProvisoes)
			throws Exception {
		// A null or zero quantity leaves every provision untouched.
		if (BigDecimalUtil.getValueOrZero(qtdProvisoes).intValue() == 0)
			return;
		Timestamp dtVcto = null;
		// Provisions due on or after dtVcto are affected; nextMonth counts from the month end of
		// data, otherwise from its month start.
		if (nextMonth) {
			dtVcto = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(data.getTime()), 1, 5));
		} else {
			dtVcto = new Timestamp(TimeUtils.getMonthStart(data.getTime()));
		}
		String criteria = null;
		if (paramTipFaturamentoContrato == 0) {
			// With paramTipFaturamentoContrato 0 only receivables (RECDESP 1) are taken; otherwise
			// the contract's own RECDESP decides.
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		} else {
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		}
		Collection<?> financeirosBaixados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
				criteria, new Object[] { numContrato, dtVcto }));
		// Settlement is cleared first so that the removal below, which has no DHBAIXA condition,
		// also takes provisions that had been settled.
		for (Iterator<?> iterator = financeirosBaixados.iterator(); iterator.hasNext();) {
			PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("DHBAIXA", null);
			finEntity.setValueObject((EntityVO) finVO);
		}
		if (paramTipFaturamentoContrato == 0) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",
					"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0",
					new Object[] { numContrato, dtVcto }));
		} else {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",
					"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0",
					new Object[] { numContrato, dtVcto }));
		}
	}

	/**
	 * freqReaj 0 means the adjustment is never due.
	 */
	private boolean faltaReajustar(Timestamp dtBaseReaj, Timestamp datHoje, int freqReaj) {
		if (freqReaj == 0)
			return false;
		if (paramNovoReajuste) {
			// The due test adds freqReaj units to the base date and compares the result with
			// today, inclusive.
			return TimeUtils.add(dtBaseReaj.getTime(), freqReaj, 2) <= datHoje.getTime();
		} else {
			// The older rule first steps one unit back from the base date and moves to the start
			// of that month, then adds freqReaj.
			long inicioMesAnterior = TimeUtils.getMonthStart(TimeUtils.add(dtBaseReaj.getTime(), -1, 2));
			return TimeUtils.add(inicioMesAnterior, freqReaj, 2) <= datHoje.getTime();
		}
	}

	private BigDecimal faturarOSExecutadaIndividualmente(DadosServicosAvulsos servico,
			CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper )
			throws Exception {
		Collection<BigDecimal> oses = new HashSet<>();
		// With chkOSExecPed the orders come from the query, which can be narrowed to authorized
		// sub-items and can exclude naoFaturar items. Without it only the service's own order is
		// used.
		if (cfg.chkOSExecPed) {
			NativeSql queConsultaOSE = new NativeSql(jdbcWrapper);
			queConsultaOSE.loadSql(getClass(), "queConsultaOSE.sql");
			queConsultaOSE.setNamedParameter("NUNOTA", servico.nuNota);
			queConsultaOSE.setNamedParameter("NUMOS", servico.numOS);
			queConsultaOSE.setNamedParameter("TIPFATSERV", "A");
			queConsultaOSE.setNamedParameter("DATINI", cfg.dtIni);
			queConsultaOSE.setNamedParameter("DATFIM", cfg.dtFim);
			queConsultaOSE.setNamedParameter("SIM", "S");
			
			if(paramUtilizaAutorizacaoSubOS ) {
				String criterioNaoAutorizadas =  " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
				// The criterion replaces a placeholder comment inside the loaded SQL, so the file
				// must contain that marker for the filter to apply.
				StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queConsultaOSE.getSqlBuf(), true);
			}
			
			if (naoFaturar != null && !naoFaturar.isEmpty()){				
				adicionarCriterioNaoFaturar(queConsultaOSE, naoFaturar, "ITE");				
			}					
			
			ResultSet rset = queConsultaOSE.executeQuery();
			while (rset.next()) {
				oses.add(rset.getBigDecimal("NUMOS"));
			}
		} else {
			oses.add(servico.numOS);
		}
		// Automatic confirmation is turned off because the generated note is still adjusted below.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		// Order items are updated before fatura1 so that billing sees the adjusted quantities.
		atualizaItensPedidoMed(oses, Arrays.asList(servico.nuNota), naoFaturar, jdbcWrapper);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		// Only the first generated note is used; zero means nothing was billed, and zero is
		// returned.
		if (setNunota != null && setNunota.size() > 0)
			nuNota = (BigDecimal) setNunota.iterator().next();
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(oses, naoFaturar);
			Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(conformidades, null);
			calculaHrDobradaConformidade(nuNota, conformidades, temposGastosDia, jdbcWrapper);
			// Zero-quantity items are dropped before values are recalculated, so totals only cover
			// billed lines.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0",
					new Object[] { nuNota }));
			updateQtdEntregueItensPendentes(nuNota);
			calculaValoresNota(nuNota, true, jdbcWrapper);
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);
			gravaObservacao(nuNota, jdbcWrapper);
		}
		return nuNota;
	}

	private BigDecimal faturarOSFechadaIndividualmente(DadosServicosAvulsos servico,
			CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper )
			throws Exception {
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);

		if (setNunota != null && setNunota.size() > 0)
			nuNota = (BigDecimal) setNunota.iterator().next();
		// Company items are updated after fatura1 whether or not a note was generated.
		atualizaItensPedidoEmp(Arrays.asList(servico.nuNota));
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0",
					new Object[] { nuNota }));
			updateQtdEntregueItensPendentes(nuNota);
			calculaValoresNota(nuNota, false, jdbcWrapper);
			Collection<?> oses = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemServico",
					"this.NUNOTA = ?", new Object[] { servico.nuNota }));
			Collection<BigDecimal> numOSs = new HashSet<>();
			for (Iterator<?> iterator = oses.iterator(); iterator.hasNext();) {
				DynamicVO osVO = (DynamicVO) iterator.next();
				numOSs.add(osVO.asBigDecimal("NUMOS"));
			}
			// A wide date range keeps the billing period from excluding any conformity of these
			// orders.
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(numOSs, naoFaturar,
					TimeUtils.toTimestamp("01/01/2000"), TimeUtils.toTimestamp("31/12/2100"));
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);
			gravaObservacao(nuNota, jdbcWrapper);
		}
		return nuNota;
	}

	@SuppressWarnings("unchecked")
	private BigDecimal faturarParcelaFinanceiroIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<PersistentLocalEntity> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { servico.nuNota }));
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { servico.nuNota });

		BigDecimal vlrFin = getVlrNotaFaturamentoServico(servico);
		BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

		if (cabVO.asBoolean("IRFRETIDO")) {
			vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRIRF"));
		}
		if (cabVO.asBoolean("ISSRETIDO")) {
			vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRISS"));
		}

		/*
		 * Quando as retenções somadas alteram o valor da nota, proporcionaliza o
		 * valor do financeiro.
		 */
		if (vlrNota.doubleValue() != cabVO.asDouble("VLRNOTA")) {
			// Retained IRRF/ISS were added back, so vlrNota exceeds VLRNOTA and the index is below
			// 1. Dividing by it scales the installment up to the gross base. With VLRNOTA 900, ISS
			// 100 and vlrFin 450, the index is 0.9 and vlrFin becomes 500.
			BigDecimal indiceAcrescimo = cabVO.asBigDecimal("VLRNOTA").divide(vlrNota, mathCtx);
			vlrFin = vlrFin.divide(indiceAcrescimo, mathCtx);
		}

		BigDecimal totalItens = BigDecimal.ZERO;
		DynamicVO maiorItemVO = null;
		PersistentLocalEntity maiorItemEntity = null;

		Iterator<PersistentLocalEntity> iterator = itens.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity itemEntity = iterator.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			// Each item's QTDCONFERIDA is set so the quantity left to bill is qtdNeg * vlrFin /
			// vlrNota. With qtdNeg 10, none delivered, vlrFin 500 and vlrNota 1000, QTDCONFERIDA
			// is 5 and 5 units are billed.
			BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");

			// ajustar quantidade conferida para faturar o valor do recebimento
			// parcelado
			// O VALOR TOTAL A SER FATURADO (vlrFin) É DETERMINADO PELO VALOR DE CADA
			// PARCELA BAIXADA.
			itemVO.setProperty("QTDCONFERIDA", qtdNeg.subtract(qtdEntregue).subtract(vlrFin.divide(vlrNota, mathCtx).multiply(qtdNeg)));
			itemEntity.setValueObject((EntityVO) itemVO);

			// The item with the largest VLRTOT - VLRDESC receives any rounding correction. On
			// ties, the strict comparison keeps the first one found.
			if (maiorItemVO == null || (maiorItemVO.asDouble("VLRTOT") - maiorItemVO.asDouble("VLRDESC")) < (itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"))) {
				maiorItemVO = itemVO;
				maiorItemEntity = itemEntity;
			}

			// CALCULA O TOTAL DO FATURAMENTO PARA POSSÍVEIS AJUSTES
			BigDecimal vlrUnitLiq = itemVO.asBigDecimalOrZero("VLRUNIT");
			if (itemVO.asDouble("VLRDESC") > 0) {
				vlrUnitLiq = vlrUnitLiq.subtract(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
			}
			totalItens = totalItens.add(qtdNeg.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).multiply(vlrUnitLiq));
		}

		// SE EXISTE DIFERENÇA ENTRE O TOTAL FATURADO E O TOTAL DA PARCELA CORRIGE O ITEM
		// COM O MAIOR VALOR DE FATURAMENTO
		if (BigDecimalUtil.getRounded(totalItens, 10).compareTo(BigDecimalUtil.getRounded(vlrFin, 10)) != 0) {
			BigDecimal diferenca = vlrFin.subtract(totalItens);

			// This is the quantity this item will bill after the proportional adjustment above.
			BigDecimal oldQtd = maiorItemVO.asBigDecimal("QTDNEG").subtract(maiorItemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(maiorItemVO.asBigDecimalOrZero("QTDENTREGUE"));

			BigDecimal vlrUnitLiq = maiorItemVO.asBigDecimalOrZero("VLRUNIT");
			if (maiorItemVO.asDouble("VLRDESC") > 0) {
				vlrUnitLiq = vlrUnitLiq.subtract(maiorItemVO.asBigDecimalOrZero("VLRDESC").divide(maiorItemVO.asBigDecimal("QTDNEG"), mathCtx));
			}

			// This equals oldQtd + diferenca / vlrUnitLiq, so the whole residue goes to this
			// single item. With a net unit price of 20, oldQtd 5 and a difference of 0.4, newQtd
			// is 5.02 and QTDCONFERIDA drops by 0.02.
			BigDecimal newQtd = vlrUnitLiq.multiply(oldQtd).add(diferenca).divide(vlrUnitLiq, mathCtx);
			maiorItemVO.setProperty("QTDCONFERIDA", maiorItemVO.asBigDecimal("QTDCONFERIDA").add(oldQtd).subtract(newQtd));

			maiorItemEntity.setValueObject((EntityVO) maiorItemVO);

		}

		// CONFIRMA E FATURA A NOTA JÁ COM A QUANTIDADE AJUSTADA
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(true);
		centralFaturamento.getConfiguracaoFaturamento().setCodTipVendaNovo(cfg.getCodTipVenda());

		BigDecimal nuNota = BigDecimal.ZERO;
		// Only the first generated note is used. If none is generated, nuNota stays zero and the
		// follow-up steps are skipped.
		Set<?> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if ((setNunota != null) && (setNunota.size() > 0)) {
			nuNota = (BigDecimal) setNunota.iterator().next();
		}

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// GRAVA O ITEM DE SERVIÇO ÚNICO CASO ESTEJA DEFINIDO NO PARÂMETRO
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}

			baixaPedido(servico.nuNota, nuNota);
			updateQtdEntregueItensPendentes(nuNota);

			// GRAVA DADOS DE ISS E RETENÇÕES DE IRRF, INSS E IPI
			calcularImpostosMensais(nuNota);
		}

		return nuNota;
	}

	private BigDecimal faturarTotalIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Confirmation follows the configuration here.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(cfg.isConfirmaNota());

		BigDecimal nuNota = BigDecimal.ZERO;
		Set<?> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if ((setNunota != null) && (setNunota.size() > 0)) {
			nuNota = (BigDecimal) setNunota.iterator().next();
		}

		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// GRAVA O ITEM DE SERVIÇO ÚNICO CASO ESTEJA DEFINIDO NO PARÂMETRO
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}

			// GRAVA DADOS DE ISS E RETENÇÕES DE IRRF, INSS E IPI
			calcularImpostosMensais(nuNota);
		}

		return nuNota;
	}

	/**
	 * Verifica se o tempo excedeu a carga horaria do prestador.
	 *
	 */
	private BigDecimal foraDoHorario(BigDecimal horaIni, BigDecimal horaFim, BigDecimal codProd, Timestamp data, BigDecimal numOs, BigDecimal tempoGasto, BigDecimal codUsu, Map<TempoGastoDia, TempoGastoDia> temposGastosDias) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		// Se o parâmetro 'Carga horária' estiver vazio, não validar.
		if (paramCargaHoraria == 0) {
			return result;
		}

		if (!TimeUtils.isValidTime(horaIni)) {
			mensagens.add("Hora inválida " + horaIni + ", OS: " + numOs + ", Usuário: " + codUsu);
			return result;
		}
		if (!TimeUtils.isValidTime(horaFim)) {
			mensagens.add("Hora inválida " + horaFim + ", OS: " + numOs + ", Usuário: " + codUsu);
			return result;
		}

		DynamicVO osVO = null;
		DynamicVO parcVO = null;

		try {
			osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOs });
			parcVO = osVO.asDymamicVO("Parceiro");
		} catch (FinderException e) {
			// Não achou cabeçalho de OS
			return result;
		}

		// The special schedule is chosen by an exact match on the partner's CONTACESSO text.
		final boolean BURNS = "CONTRATO BURNS".equals(parcVO.asString("CONTACESSO"));

		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });
		if ("S".equals(servicoVO.asString("HRDOBRADA"))) {

			// dia de feriado será sempre a carga horária integral
			if (FeriadoUtil.isFeriado(data, parcVO.asBigDecimal("CODCID"))) {
				result = diferencaHorasEmMinutos(horaFim, horaIni);
			}

			else if (!BURNS) {
				// Only the first shift, ordered by TURNO, for this schedule and weekday is
				// compared.
				FinderWrapper finder = new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { BigDecimal.valueOf(paramCargaHoraria), BigDecimal.valueOf(TimeUtils.dayOfWeek(data).intValue()) });

				finder.setOrderBy("this.TURNO");
				Collection<?> cargasHorarias = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				BigDecimal cHoraIni = BigDecimal.ZERO;
				BigDecimal cHoraFim = BigDecimal.ZERO;
				if (!cargasHorarias.isEmpty()) {
					DynamicVO chVO = (DynamicVO) cargasHorarias.iterator().next();
					cHoraIni = chVO.asBigDecimalOrZero("ENTRADA");
					cHoraFim = chVO.asBigDecimalOrZero("SAIDA");
				}

				BigDecimal calculo = BigDecimal.ZERO;

				// quando há registro da carga horária deve compará-la com o início e fim
				if ((cHoraIni.intValue() > 0) && (cHoraFim.intValue() > 0)) {
					calculo = verificaCargaHoraria(cHoraIni, cHoraFim, horaIni, horaFim);
				}
				// quando o campo início e fim na carga horária estiverem zerados serão
				// considerado 24h
				else if ((cHoraIni.intValue() == 0) && (cHoraFim.intValue() == 0)) {
					calculo = diferencaHorasEmMinutos(horaFim, horaIni);
				}

				// só será considerado horário estendido a partir de 15 minutos
				if (calculo.intValue() > 14) {
					result = calculo;
				}

			} else {

				// For this partner, holidays are checked without a city, and weekends count in
				// full.
				boolean folga = FeriadoUtil.isFeriado(data) || TimeUtils.dayOfWeek(data).intValue() == Calendar.SUNDAY || TimeUtils.dayOfWeek(data).intValue() == Calendar.SATURDAY;

				if (folga) {
					result = diferencaHorasEmMinutos(horaFim, horaIni);
				} else {
					/* BURNS */
					BigDecimal extra = BigDecimal.ZERO;

					TempoGastoDia tempo = new TempoGastoDia(data, codUsu);
					if (temposGastosDias.containsKey(tempo)) {
						// Minutes accumulated by this user on this day, minus 9 hours (540
						// minutes). With 600 minutes logged, extra is 60. A tempoGasto of 120 then
						// yields 120 * 0.10 = 12 minutes.
						extra = temposGastosDias.get(tempo).tempoGasto.subtract(BURNS_HORAS_DIA.multiply(BigDecimal.valueOf(60)));

						// só será considerado horário estendido a partir de 15 minutos
						extra = extra.intValue() > 14 ? extra : BigDecimal.ZERO;
						if (extra.intValue() > 0) {
							// The share of this entry's time that counts as extra is the day's
							// overflow ratio, rounded to 2 decimals.
							result = BigDecimalUtil.getValueOrZero(tempoGasto).multiply(BigDecimalUtil.getRounded(extra.divide(temposGastosDias.get(tempo).tempoGasto, mathCtx), 2)).round(mathCtx);
						}

					}

					// se não excedeu um dia inteiro de trabalho, deve contabilizar apenas entre
					// o horário de 07:00 e 20:00
					if (extra.intValue() == 0) {

						BigDecimal calculo = verificaCargaHoraria(BURNS_HORA_INICIO, BURNS_HORA_FINAL, horaIni, horaFim);

						// só será considerado horário estendido a partir de 15 minutos
						if (calculo.intValue() > 14) {
							result = calculo;
						} else {
							result = BigDecimal.ZERO;
						}
					}

				}
			}
		}
		return result;
	}

	/**
	 * Returns the head-office partner when the operation type requires it. This gives zero if
	 * CODPARCMATRIZ is empty.
	 */
	private BigDecimal getCodParc(CentralFaturamento centralFaturamento, BigDecimal codParc, BigDecimal codTipOper) throws Exception {
		if (centralFaturamento.isTopPedidoParceiroMatriz(codTipOper)) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			return parcVO.asBigDecimalOrZero("CODPARCMATRIZ");
		}

		return codParc;
	}

	/**
	 * Picks the price table with CODTAB 0 whose latest DTVIGOR is not after dtPreco. Returns zero
	 * when there is none.
	 */
	private BigDecimal getNuTab(Timestamp dtPreco) throws Exception {
		BigDecimal nuTab = BigDecimal.ZERO;

		@SuppressWarnings("unchecked")
		Collection<DynamicVO> tabelasPreco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = " + "(SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 " + "WHERE T2.CODTAB = this.CODTAB " + "AND T2.DTVIGOR <= ?)", new Object[] { BigDecimal.ZERO, dtPreco }));

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}
		return nuTab;
	}

	/**
	 * Retorna o sql (NativeSql) de contratos a fazer
	 *
	 * @param jdbcWrapper
	 *            , Conexão.
	 * @return NativeSql
	 * @throws Exception
	 */
	private NativeSql getQueFatContratos(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
		NativeSql queFatContratos = new NativeSql(jdbcWrapper);
		queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatContratos.sql");

		Timestamp fimDiaAnterior = null;
		// Type 'L' contracts bill up to DTREFPROXFAT, which also feeds DATFIMMED. Other types bill
		// up to cfg.dtFim, with DATFIMMED set to the end of the day before cfg.dtIni.
		if ("L".equals(contratoVO.asString("TIPO"))) {
			fimDiaAnterior = new Timestamp(contratoVO.asTimestamp("DTREFPROXFAT").getTime());
			queFatContratos.setNamedParameter("DATFIM", fimDiaAnterior);
		}

		else {// contratos por qualquer outro tipo, faturar até cfg.dtFim
			fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);
		}

		if (paramBilFaixa) {
			// This must run before the NUMUSUARIOS rewrite below, while the text ", PRE.VALOR" is
			// still present to match.
			StringUtils.replaceString(", PRE.VALOR", ", Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)", queFatContratos.getSqlBuf(), true);
			queFatContratos.setNamedParameter("DATFIMMED", fimDiaAnterior);
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			// remove a validação sobre o preço maior que ZERO, assim aceitará na TGFITE os
			// registros com VLRUNIT zerados
			queFatContratos.removeSQLComment("LIMITANTE");
		}

		// When both flags are equal, the price is used unchanged.
		if ((!paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco)) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		} else if ((paramUsaQtdContratoNota) && (!paramFaturarQtdPorPreco)) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		}

		queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);

		return queFatContratos;
	}

	/**
	 * A zero product code is passed when no product is given.
	 */
	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		return getQueFatContratosProRata(contratoVO, BigDecimal.ZERO, jdbcWrapper);
	}

	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql query = new NativeSql(jdbcWrapper, FaturamentoProRataHelpper.class, "FaturamentoProRataHelpper_queProdutosContrato.sql");
		FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), contratoVO.asString("TIPO"), contratoVO.asString("TIPPAG"));
		query.setNamedParameter("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
		query.setNamedParameter("DTINI", intervalo.dtIni);
		query.setNamedParameter("DTFIM", intervalo.dtFim);
		query.setNamedParameter("CODPROD", codProd);
		return query;
	}

	/**
	 * Retorna o sql (NativeSql) de contratos novos ou com reajuste a fazer
	 *
	 * @param jdbcWrapper
	 *            , Conexão.
	 * @return NativeSql
	 * @throws Exception
	 */
	private NativeSql getQueNConfCli(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queNConfCli = new NativeSql(jdbcWrapper);
		queNConfCli.loadSql(FaturamentoContratosServicosHelper.class, "queNConfCli.sql");

		// A zero or null code means no filter. The value is appended as a literal.
		if (BigDecimalUtil.getValueOrZero(cfg.codParc).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODPARC = ").appendSql(cfg.codParc.toString());
		}

		if (BigDecimalUtil.getValueOrZero(cfg.codEmp).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODEMP = ").appendSql(cfg.codEmp.toString());
		}

		// The readjustment filter applies only when a date is set.
		if (cfg.dtReajuste != null) {
			queNConfCli.appendSql("   AND CON.DTBASEREAJ = :DATREAJ ");
			queNConfCli.setNamedParameter("DATREAJ", cfg.dtReajuste);
		}

		queNConfCli.setNamedParameter("DATINI", cfg.dtIni);
		queNConfCli.setNamedParameter("DATFIM", cfg.dtFim);

		return queNConfCli;
	}

	// Consulta de observações do método para os contratos agrupados; retorna null
	// quando o método não é usado ou os contratos não são agrupados.
	private NativeSql getQueObsMetodo(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		if (paramMetodo && cfg.agruparContratos) {
			NativeSql queObsMetodo = new NativeSql(jdbcWrapper);
			queObsMetodo.loadSql(FaturamentoContratosServicosHelper.class, "queObsMetodo.sql");

			// Builds, for example, " PSC.NUMCONTRATO IN (10,11) " to replace the marker comment in
			// the loaded SQL.
			StringBuffer filtroContratos = new StringBuffer();
			filtroContratos.append(" PSC.NUMCONTRATO IN (");
			Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
			while (ite.hasNext()){
				BigDecimal numContrato = ite.next();
				filtroContratos.append(numContrato);
				if (ite.hasNext()){
					filtroContratos.append(",");
				} else {
					filtroContratos.append(") ");
				}
			}

			StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queObsMetodo.getSqlBuf(), true);

			return queObsMetodo;
		}

		return null;
	}

	/**
	 * Holds a note, an OS and a financial number. getVlrNotaFaturamentoServico uses the financial
	 * record when nuFin is positive and the note otherwise.
	 */
	public static class DadosServicosAvulsos {
		private BigDecimal nuFin;
		private BigDecimal nuNota;
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS  = numOS;
			this.nuFin  = nuFin;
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

	/* ****************** SQLs ****************** */
	
	private NativeSql getQueSomaFatCon(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queSomaFatCon = new NativeSql(jdbcWrapper);
		queSomaFatCon.loadSql(FaturamentoContratosServicosHelper.class, "queSomaFatCon.sql");
		// End of the day before the period start. With dtIni on the 10th this is the last instant
		// of the 9th, and it is bound only when the faixa rewrite below adds :DATFIMMED.
		Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(this.cfg.dtIni.getTime(),-1,Calendar.DAY_OF_MONTH)));
		if(this.paramBilFaixa) {
			// Verifica marcação útima bilhetagem por faixa
			StringUtils.replaceString(", SUM(PRE.VALOR",", SUM(Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)", queSomaFatCon.getSqlBuf(), true);
			queSomaFatCon.setNamedParameter("DATFIMMED", fimDiaAnterior);
		}else if(this.paramIMPSERVPED || this.paramBilPrevZero){
			queSomaFatCon.removeSQLComment("LIMITANTE");
		}
		// Only one of the two flags set changes the value. Both set or both unset leave PRE.VALOR
		// as it is.
		if(!this.paramUsaQtdContratoNota && this.paramFaturarQtdPorPreco) {
			// Multiplica quantidade de usuário pelo valor do item
			StringUtils.replaceString("PRE.VALOR","(PRE.VALOR * PSC.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}else if(this.paramUsaQtdContratoNota && !this.paramFaturarQtdPorPreco) {
			// Divide valor do item pela quantidade de usuário
			StringUtils.replaceString("PRE.VALOR","(PRE.VALOR / PSC.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}
		// Contract numbers go into the SQL as literals, not as bound parameters. The collection
		// must not be empty, because the closing parenthesis is written only after the last
		// element.
		StringBuffer filtroContratos = new StringBuffer();
		filtroContratos.append(" PRE.NUMCONTRATO IN (");
		Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
		while(ite.hasNext()) {
			BigDecimal numContrato = ite.next();
			filtroContratos.append(numContrato);
			if(ite.hasNext()) {
				filtroContratos.append(",");
			}else {
				filtroContratos.append(") ");
			}
		}
		StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queSomaFatCon.getSqlBuf(), true);
		if(this.cfg.copiarObsItensContrato) {
			StringUtils.replaceString("/*AGRUPOBS*/", ", PSC.OBSERVACAO ", queSomaFatCon.getSqlBuf(), true);
		}
		// DATFIM is bound in every case. DATFIMMED is bound only under paramBilFaixa.
		queSomaFatCon.setNamedParameter("DATFIM", this.cfg.dtFim);
		return queSomaFatCon;
	}

	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs, Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		return getServicosAvulsosConformidade(numOSs, naoFaturar, this.cfg.dtIni, this.cfg.dtFim);
	}

	@SuppressWarnings("deprecation")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs, Collection<DadosNaoFaturar> naoFaturar, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// An empty OS list returns an empty list without running the query.
		if(numOSs.isEmpty()){
			return new ArrayList<DynamicVO>();
		}
		Collection<DynamicVO> itens;
		StringBuffer queTCSITE = new StringBuffer();
		queTCSITE.append("this.NUMOS inCollection[0] ");
		queTCSITE.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");// Verificar se este serviço já não foi faturado
		queTCSITE.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITE.append("                AND FAT.NUMITEM = this.NUMITEM ");
		// Items already in TCSFAT are excluded, unless that record has ORIGEM 'C'.
		queTCSITE.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// Without chkOSExecPed only items with COBRAR = 'N' are taken. With it, COBRAR is not
		// filtered.
		if(!this.cfg.chkOSExecPed) {
			queTCSITE.append("AND this.COBRAR = 'N' ");
		}
		queTCSITE.append("AND this.RETRABALHO = 'N' ");
		queTCSITE.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITE.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITE.append("AND this.TEMPGASTO > 0 ");
		queTCSITE.append("AND this.INICEXEC >= ? ");
		queTCSITE.append("AND this.INICEXEC <= ? ");

		// The order must match the placeholders: the collection for inCollection[0], then the two
		// INICEXEC bounds, then one NUMOS/NUMITEM pair per excluded item.
		Collection<Object> params = new ArrayList<Object>();
		params.add(numOSs);
		params.add(dtIni);
		params.add(dtFim);

		// This clause has no placeholders, so appending it here keeps params aligned with the ?
		// marks.
		if(paramUtilizaAutorizacaoSubOS) {
			queTCSITE.append(" AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = this.NUMOS AND AFO.NUMITEM = this.NUMITEM AND AFO.AUTORIZADO = 'S') ");
		}

		// A null or empty naoFaturar adds no exclusion clause.
		if(naoFaturar != null && !naoFaturar.isEmpty()) {
			queTCSITE.append(" AND NOT (");
			Iterator iterator = naoFaturar.iterator();
			while (iterator.hasNext()) { // exclui os itens informados em naoFaturar
				DadosNaoFaturar dadosNaoFaturar = (DadosNaoFaturar) iterator.next();
				// Each pair is appended in the same iteration that adds its two parameters, so the
				// text and the values stay in step.
				queTCSITE.append("(this.NUMOS = ? AND this.NUMITEM = ?)");
				if(iterator.hasNext()){
					queTCSITE.append(" OR ");
					}
				params.add(dadosNaoFaturar.getNumOS());
				params.add(dadosNaoFaturar.getNumItem());
			}
			queTCSITE.append(") ");
		}
		itens = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITE.toString(), params.toArray()));
		return itens;
	}

	/**
	 * Busca os itens de OS cobráveis das notas informadas, ainda não faturados, no período configurado.
	 */
	@SuppressWarnings("deprecation")
	private Collection<DynamicVO> getServicosAvulsosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicos) throws Exception {
		if(servicos.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}
		Collection<DynamicVO> itens;
		// Only nuNota is used. The set drops repeated notes, and the numOS and numItem in the
		// input do not narrow the result.
		Collection<BigDecimal> notasServicosNCC = new HashSet<BigDecimal>();
		for (FaturamentoContratosServicosHelper.DadosServicosAvulsosNCC dadosServicosAvulsosNCC : servicos) {
			notasServicosNCC.add(dadosServicosAvulsosNCC.nuNota);
		}
		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUNOTA inCollection[0] ");
		queTCSITENCC.append("AND this.COBRAR = 'S' ");
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITENCC.append("AND this.TEMPGASTO > 0 ");
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");// Verificar se este serviço já não foi faturado
		queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
		queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// The parameters follow the same order as in the text: the note set, then dtIni, then
		// dtFim.
		itens = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[]{notasServicosNCC, this.cfg.dtIni,this.cfg.dtFim}));
		return itens;
	}

	/* ****************** Valor Object ****************** */

	private DynamicVO getTipoOperacao(BigDecimal codTop, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTopDes = new NativeSql(jdbcWrapper);
		// The SQL file is loaded relative to the runtime class, while getQueSomaFatCon loads it
		// from this class.
		queTopDes.loadSql(this.getClass(),"queTopDes.sql");
		queTopDes.setNamedParameter("CODTIPOPER", codTop);
		ResultSet rset = queTopDes.executeQuery();
		// Only the first row is read. The VO returned is for CODTIPOPERDESTINO, not for codTop
		// itself.
		if(rset.next()) {
			return ComercialUtils.getTipoOperacao(rset.getBigDecimal("CODTIPOPERDESTINO"));
		}
		// If codTop has no row, this throws instead of returning null.
		throw new Exception("Erro interno: tipo de operação não encontrado: "+codTop);
	}

	private BigDecimal getVlrNotaFaturamentoServico(DadosServicosAvulsos servico) throws Exception {
		// A null nuFin counts as zero. intValue truncates, so for example 0.5 becomes 0 and falls
		// through to the note value.
		if(BigDecimalUtil.getValueOrZero(servico.nuFin).intValue() > 0) {
			// Financeiro avulso
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{servico.nuFin});
			return finVO.asBigDecimalOrZero("VLRDESDOB");
		}else {
			// Nota de serviço avulsa
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{servico.nuNota});
			return cabVO.asBigDecimalOrZero("VLRNOTA");
		}
	}

	/**
	 * This builds a header with zeroed values, defaults and the configured dates. now is read
	 * once, so DTALTER and HRMOV describe the same instant.
	 */
	private DynamicVO getDefaultCabInstance() throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		Timestamp now;
		now = new Timestamp(System.currentTimeMillis());
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", this.cfg.serie);
		cabVO.setProperty("DTNEG", this.cfg.dtFat);
		cabVO.setProperty("DTFATUR", this.cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", this.cfg.dtFat);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");
		cabVO.setProperty("IRFRETIDO", "S");
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("APROVADO", "S");
		cabVO.setProperty("STATUSNOTA", "A");
		cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
		cabVO.setProperty("DTVAL", this.cfg.dtRef);
		// A null codObsPadrao is stored as zero.
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(this.cfg.codObsPadrao));
		return cabVO;
	}

	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
		// This overload passes zero as the fourth value.
		return gravaCab(numContrato, numContratoFaturamento, valor, BigDecimal.ZERO, jdbcWrapper);
	}

	/**
	 * Builds and persists a contract's note header and returns its NUNOTA. VLRNOTA is the prorated
	 * value plus any minimum-slip fee.
	 */
	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor, BigDecimal codCidContrato, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal nunota = null;
		boolean contratoProRata;

		// Seta o Valor Proporcional
		if (fatParcial) {
			// Prorates the monthly value over a 30-day month, in double arithmetic rounded to 2
			// places. For example, valor 300 with diasFatParcial 10 gives 300/30*10 = 100.00. The
			// result goes into the vlrProp field, which the fee logic below reads and raises.
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue()/30*diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}

		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		DynamicVO cabVO = getDefaultCabInstance();
		DynamicVO topVO = getTipoOperacao();



		// Numbering is validated here only when no company is fixed in the configuration. The
		// additional-installment path always validates.
		if (cfg.codEmp == null ) {
			validarNumeracaoFatContratos(topVO, contratoVO.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
		}

		cabVO.setProperty("NUMCONTRATO", numContrato);

		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "CODPARC = ? AND CODCONTATO = ? AND ATIVO = 'S'",
						new Object[] { contratoVO.asBigDecimal("CODPARC"), contratoVO.asBigDecimalOrZero("CODCONTATO") }));
		// The contact is copied only if it is nonzero and still an active contact of the
		// contract's partner.
		if ((!contatos.isEmpty()) && (contratoVO.asInt("CODCONTATO") != 0)) {
			cabVO.setProperty("CODCONTATO", contratoVO.asBigDecimalOrZero("CODCONTATO"));
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		cabVO.setProperty("CODCID", codCidContrato);

		// The contract's own negotiation type cannot be combined with showing the billing
		// installment, so this combination is rejected before anything is written.
		if (cfg.usarTipNegContrato && (contratoVO.asInt("CODTIPVENDA") != 0)) {
			if (paramExibeParcelaFaturamento) {
				throw new Exception(
						"Aplicação não está preparada p/ Exibir 'Parcela Faturamento' e Tipo de Negoc.no contrato.");
			}
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(contratoVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// If no negotiation type is set by this point, the default one is used.
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// ISSRETIDO is set only when a billing contract is given. With paramBuscaIssRetidoContrato
		// the contract's RETEMISS is copied unchanged. Otherwise it is 'S' if either the contract
		// or the billing contract's partner retains ISS.
		if (numContratoFaturamento != null) {
			DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
					new Object[] { numContratoFaturamento });
			if (paramBuscaIssRetidoContrato) {
				cabVO.setProperty("ISSRETIDO", contratoVO.asString("RETEMISS"));
			} else {
				if ("S".equals(contratoVO.asString("RETEMISS")) || "S".equals(faturamentoVO.asString("Parceiro.RETEMISS"))) {
					cabVO.setProperty("ISSRETIDO", "S");
				} else {
					cabVO.setProperty("ISSRETIDO", "N");
				}
			}
		}

		cabVO.setProperty("CODNAT", contratoVO.asBigDecimalOrZero("CODNAT"));
		cabVO.setProperty("CODCENCUS", contratoVO.asBigDecimalOrZero("CODCENCUS"));
		cabVO.setProperty("CODPROJ", contratoVO.asBigDecimalOrZero("CODPROJ"));

		DynamicVO parceiroVO = contratoVO.asDymamicVO("Parceiro");
		if ((cfg.taxaBoleta) && (paramTaxaNaNota)) {
			DynamicVO contaVO = null;

			if (parceiroVO != null) {
				// A partner without its own account (CODCTABCOINT 0) falls back to the company's
				// exclusive account, taking the first one found. If no account is found, or the
				// lookup throws FinderException, contaVO stays null and both limits are 0, so no
				// fee is added.
				if (parceiroVO.asInt("CODCTABCOINT") == 0) {
					Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
							"ContaBancaria", "this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { contratoVO.asBigDecimal("CODEMP") }));
					if (!contas.isEmpty()) {
						contaVO = (DynamicVO) contas.iterator().next();
					}
				} else {
					try {
						contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
								new Object[] { parceiroVO.asBigDecimalOrZero("CODCTABCOINT") });
					} catch (FinderException ignored) {
					}
				}
			}
			double vlrMinBoleta = contaVO == null ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0D : contaVO.asDouble("TAXA");

			// The fee is charged only when the note value is below the account's minimum slip
			// value and the account has a positive TAXA. A partner whose ComplementoParc has
			// ISENTOTAXAMINBOLETA = 'S' is exempt.
			if ((vlrProp < vlrMinBoleta) && (taxa > 0.0D)) {
				DynamicVO complParc = (parceiroVO != null) ? parceiroVO.asDymamicVO("ComplementoParc") : null;
				if ((complParc == null) || (!"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
			// VLRJURO is set above only when the minimum-slip fee applies. Adding it makes VLRNOTA
			// carry the fee. For example, vlrProp 8.50 with VLRMINBOLETA 10 and TAXA 2.50 gives
			// VLRNOTA 11.00.
			vlrProp += cabVO.asDouble("VLRJURO");
		}
		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));

		if (parceiroVO != null) {
			cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		}

		Timestamp dtRef = null;

		contratoProRata = ((contratoVO != null) && (contratoVO.asBoolean("FATURPRORATA")));

		// TIPPAG 'A' uses the advance reference date and 'C' the current one. Any other value uses
		// the overdue date, which honours FATURPRORATA. The chosen date only feeds the OBSERVACAO
		// text.
		if ("A".equals(contratoVO.asString("TIPPAG")))
			dtRef = getDtAntecipado(contratoVO.asString("TIPO"));
		else if ("C".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtCorrente(contratoVO.asString("TIPO"));
		}
		else {
			dtRef = getDtVencido(contratoProRata);
		}

		cabVO.setProperty("OBSERVACAO",getReferencia(contratoVO.asString("TIPO"), dtRef, contratoVO));

		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);

		DynamicVO newCabVO = (DynamicVO) cabEntity.getValueObject();

		// This runs on the value object returned by createEntity, so it sees the generated NUNOTA.
		this.validarRestricaoExcecao(newCabVO);

		nunota = newCabVO.asBigDecimal("NUNOTA");

		return nunota;
	}

	/**
	 * Builds and persists the header for an additional contract installment and returns its
	 * NUNOTA. Header defaults are set explicitly here, and the prorating and fee rules match
	 * gravaCab.
	 */
	private BigDecimal gravaCabParcelaAdicional(DynamicVO parcelaVO, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
		// This local shadows the vlrProp field, so this method leaves the field untouched.
		double vlrProp = 0.0;

		// Seta o Valor Proporcional
		if (fatParcial) {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue()/30*diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}

		BigDecimal nunota = null;
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		DynamicVO topVO = getTipoOperacao();

		validarNumeracaoFatContratos(topVO, parcelaVO.asBigDecimal("Contrato.CODEMP"), jdbcWrapper);

		// Início da gravação do cabeçalho com base no contrato.
		Timestamp now = new Timestamp(System.currentTimeMillis());

		cabVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		cabVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", cfg.dtFat);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", cfg.dtFat);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		cabVO.setProperty("CODEMPNEGOC", parcelaVO.asBigDecimal("Contrato.CODEMP"));

		cabVO.setProperty("CODPARC", parcelaVO.asBigDecimal("Contrato.CODPARC"));

		if (parcelaVO.asInt("Contrato.CODCONTATO") != 0) {
			cabVO.setProperty("CODCONTATO", parcelaVO.asBigDecimalOrZero("Contrato.CODCONTATO"));
		}

		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));

		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}

		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");

		cabVO.setProperty("CODNAT", parcelaVO.asBigDecimalOrZero("CODNAT"));
		cabVO.setProperty("CODCENCUS", parcelaVO.asBigDecimalOrZero("Contrato.CODCENCUS"));
		cabVO.setProperty("CODPROJ", parcelaVO.asBigDecimalOrZero("Contrato.CODPROJ"));

		// VLRJURO starts at zero so the later sum adds nothing unless the fee applies.
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);

		DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");

		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			// Sem conta própria no parceiro, usa a conta exclusiva da empresa
			if (parceiroVO != null && parceiroVO.asInt("CODCTABCOINT") == 0)  {
				Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
						"this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { parcelaVO.asBigDecimal("Contrato.CODEMP") }));

				if (!contas.isEmpty()) {
					contaVO = (DynamicVO) contas.iterator().next();
				}
			} else if (parcelaVO.asInt("Contrato.Parceiro.CODCTABCOINT") > 0) {
				contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { parcelaVO.asBigDecimal("Contrato.Parceiro.CODCTABCOINT") });
			}

			double vlrMinBoleta = contaVO == null ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0D : contaVO.asDouble("TAXA");

			if (vlrProp < vlrMinBoleta && taxa > 0D) {
				DynamicVO complParc = parceiroVO.asDymamicVO("ComplementoParc");
				if (complParc == null || !"S".equals(complParc.asString("ISENTOTAXAMINBOLETA"))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
			vlrProp += cabVO.asDouble("VLRJURO");
		}

		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));
		cabVO.setProperty("VLRINSS", BigDecimal.ZERO);
		cabVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("APROVADO", "S");
		cabVO.setProperty("STATUSNOTA", "A");

		cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));

		Timestamp dtRef = null;

		if ("A".equals(parcelaVO.asString("Contrato.TIPPAG"))) {
			dtRef = getDtAntecipado(parcelaVO.asString("PERIODICIDADE"));
		} else if ("C".equals(parcelaVO.asString("Contrato.TIPPAG"))) {
			dtRef = getDtCorrente(parcelaVO.asString("PERIODICIDADE"));
		} else {
			dtRef = getDtVencido();
		}

		// DTVAL takes the configured reference date. The local dtRef is used only for the
		// observation text.
		cabVO.setProperty("DTVAL", cfg.dtRef);
		cabVO.setProperty("OBSERVACAO", getReferencia(parcelaVO.asString("PERIODICIDADE"), dtRef));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(cfg.codObsPadrao));

		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);

		nunota = ((DynamicVO) cabEntity.getValueObject()).asBigDecimal("NUNOTA");

		return nunota;
	}

	/**
	 * Creates a new sale header by copying an existing order header, with a new number, dates and
	 * operation type, and all totals reset to zero.
	 */
	private BigDecimal gravaCabServicoAvulsoNCC(BigDecimal nuPedido, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		// DTNEG and DTMOV get the date without time, while HRMOV keeps the time of day from
		// dataHora.
		Timestamp data = new Timestamp(TimeUtils.clearTime(dataHora.getTime()));
		DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuPedido });
		DynamicVO cabVO = duplicar(pedidoVO);

		// NUNOTA is cleared so createEntity assigns a new key instead of reusing the order's.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", data);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", dataHora);
		cabVO.setProperty("DTMOV", data);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(dataHora));

		DynamicVO topVO = null;
		// With no operation type configured, it is derived from the order's own operation type.
		if (cfg.codTipOper == null) {
			topVO = getTipoOperacao(pedidoVO.asBigDecimal("CODTIPOPER"), jdbcWrapper);
		} else {
			topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
		}

		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// The partner is resolved from the order's partner and operation type rather than copied.
		cabVO.setProperty("CODPARC",
				getCodParc(centralFaturamento, pedidoVO.asBigDecimal("CODPARC"), pedidoVO.asBigDecimal("CODTIPOPER")));
		cabVO.setProperty("TIPMOV", "V");

		cabVO.setProperty("RATEADO", "N");
		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLROUTROS", BigDecimal.ZERO);
		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);
		cabVO.setProperty("TIPIPIEMB", "N");
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);
		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("TIPFRETE", "N");
		// Totals copied from the order are reset, so the new header starts at zero value.
		cabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
		cabVO.setProperty("BASEISS", BigDecimal.ZERO);
		cabVO.setProperty("VLRISS", BigDecimal.ZERO);
		cabVO.setProperty("VLRIRF", BigDecimal.ZERO);
		cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		cabVO.setProperty("BASEIPI", BigDecimal.ZERO);
		cabVO.setProperty("VLRIPI", BigDecimal.ZERO);
		cabVO.setProperty("STATUSNOTA", "A");

		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		// Returns zero rather than null if the created record has no NUNOTA.
		return ((DynamicVO) cabEntity.getValueObject()).asBigDecimalOrZero("NUNOTA");
	}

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
        BigDecimal codCtaBcoInt = null;
        // The configured account is used only with paramContSoft and when the partner has none. A
        // null value becomes zero.
        if (paramContSoft && contratoVO.asInt("Parceiro.CODCTABCOINT") == 0) {
            codCtaBcoInt = BigDecimalUtil.getValueOrZero(cfg.codCtaBco);
        } else {
            codCtaBcoInt = contratoVO.asBigDecimalOrZero("Parceiro.CODCTABCOINT");
        }

        // A nonzero code selects that exact account. Zero falls back to an exclusive account of
        // the contract's company, and only the first match is used.
        Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
                "(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)",
                new Object[]{codCtaBcoInt, codCtaBcoInt, codCtaBcoInt, contratoVO.asBigDecimal("CODEMP")}));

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

	// Sobrecarga que delega para a versão completa, sem o parâmetro textual (passado como null)
	private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento,
			NativeSql queFatCon, BigDecimal valor, BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS,
			JdbcWrapper jdbcWrapper) throws Exception {
		return gravaIte(nuNota, nroCont, numContratoFaturamento, queFatCon, null, valor, valorOriginal,
				codServRelacionadoNatISS, jdbcWrapper);
	}

	/**
	 * The result depends only on paramUsaQtdContratoNota. When it is false, QTDNEG is 1; otherwise
	 * it is numUsuario. paramFaturarQtdPorPreco never changes the outcome.
	 */
	private void setQtdNegByParams(DynamicVO iteVO, BigDecimal numUsuario) throws Exception {
		if (((!this.paramUsaQtdContratoNota) && (this.paramFaturarQtdPorPreco))
				|| ((!this.paramUsaQtdContratoNota) && (!this.paramFaturarQtdPorPreco))) {
			iteVO.setProperty("QTDNEG", BigDecimal.ONE);
		} else if (((this.paramUsaQtdContratoNota) && (this.paramFaturarQtdPorPreco))
				|| ((this.paramUsaQtdContratoNota) && (!this.paramFaturarQtdPorPreco))) {
			iteVO.setProperty("QTDNEG", numUsuario);
		}
	}

	// Gravar item para nota de faturamento do tipo Nao Conformidades
	private BigDecimal gravaITENaoConformidade(BigDecimal nuNota, BigDecimal numContrato, BigDecimal codProd,
			BigDecimal codExec, BigDecimal numOS, BigDecimal numItem, BigDecimal qtdNeg, boolean hrDobrada,
			JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuNota });
		DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		inicializaIte(itemVO);
		itemVO.setProperty("NUNOTA", nuNota);
		itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		itemVO.setProperty("CODPROD", codProd);
		DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });
		itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
		// A null qtdNeg counts as zero. It is divided by 60 and rounded to 2 places, so 90 becomes
		// 1.50.
		itemVO.setProperty("QTDNEG",
				BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(qtdNeg).divide(BigDecimal.valueOf(60L), mathCtx),
						2));
		BigDecimal unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);
		// With hrDobrada the unit price is doubled.
		itemVO.setProperty("VLRUNIT", hrDobrada ? unitario.multiply(BigDecimal.valueOf(2L)) : unitario);
		// The total is taken from the values already stored in the item, as doubles, then rounded
		// to 2 places. For example, 1.50 × 80.00 = 120.00.
		itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(
				itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
		itemVO.setProperty("VLRCUS", BigDecimal.ZERO);
		itemVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));
		// The observation is written only for a non-zero O.S. number; a null numOS counts as zero.
		if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
			itemVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
		}
		DynamicVO contratoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContrato });
		// VLRTOT is read from the VO returned by criaItemNota, not from the one built above.
		itemVO = criaItemNota(itemVO, contratoVO);
		return itemVO.asBigDecimalOrZero("VLRTOT");
	}

	private BigDecimal gravaFinParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, BigDecimal codTipTit,
			BigDecimal parcela, BigDecimal valorFat, String provisao) throws Exception {
		Timestamp dtVencto = calculaVencimento(parcelaVO.asInt("DIAPAG"), parcelaVO.asInt("VENCTO"),
				parcelaVO.asBigDecimal("Contrato.CODPARC"), parcelaVO.asString("Contrato.DIAUTIL"));
		// A due date earlier than the billing date only records a message; the financial record is
		// still generated.
		if (dtVencto.getTime() < this.cfg.dtFat.getTime()) {
			this.mensagens.add("Vencto menor que data de negociação. Nro Contrato: "
					+ parcelaVO.getProperty("NUMCONTRATO") + ".");
		}
		// With a note, paramContSoft, a sale type above zero and provisao "N", the financial
		// records come from the note through CentralFinanceiro. Otherwise one Financeiro is built
		// by hand.
		if ((BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) && (this.paramContSoft)
				&& (parcelaVO.asInt("Contrato.CODTIPVENDA") > 0) && ("N".equals(provisao))) {
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(nuNota);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, 1);
		} else {
			BigDecimal codCtaBcoInt = parcelaVO.asBigDecimalOrZero("Contrato.Parceiro.CODCTABCOINT");
			// If the partner has a bank account, that account is matched. If not, the company's
			// exclusive account is used. The code is bound once per placeholder, and only the
			// first result is kept.
			Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
					"(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)",
					new Object[] { codCtaBcoInt, codCtaBcoInt, codCtaBcoInt, parcelaVO.asBigDecimal("Contrato.CODEMP") }));
			DynamicVO contaVO = null;
			if (!contas.isEmpty()) {
				contaVO = (DynamicVO) contas.iterator().next();
			}
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
				finVO.setProperty("NUNOTA", nuNota);
			}
			finVO.setProperty("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
			finVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
			finVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			finVO.setProperty("DTNEG", this.cfg.dtFat);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			finVO.setProperty("DTALTER", now);
			finVO.setProperty("DHMOV", now);
			finVO.setProperty("DTVENC", dtVencto);
			finVO.setProperty("DTVENCINIC", dtVencto);
			DynamicVO topVO = getTipoOperacao();
			finVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			finVO.setProperty("CODPARC", parcelaVO.asBigDecimal("Contrato.CODPARC"));
			finVO.setProperty("CODTIPTIT", codTipTit);
			finVO.setProperty("CODTIPOPERBAIXA", null);
			finVO.setProperty("DHTIPOPERBAIXA", null);
			finVO.setProperty("BASEICMS", BigDecimal.ZERO);
			finVO.setProperty("ALIQICMS", BigDecimal.ZERO);
			finVO.setProperty("NUBCO", null);
			finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
			finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			finVO.setProperty("VLRDESC", BigDecimal.ZERO);
			finVO.setProperty("CODBCO", contaVO == null ? BigDecimal.ZERO : contaVO.asBigDecimal("CODBCO"));
			// Type 0 always sets RECDESP to 1; any other type copies it from the contract.
			if (this.paramTipFaturamentoContrato == 0) {
				finVO.setProperty("RECDESP", BigDecimal.ONE);
			} else {
				finVO.setProperty("RECDESP", parcelaVO.asBigDecimal("Contrato.RECDESP"));
			}
			DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");
			// The partner's own account takes precedence over the account found above.
			if (parceiroVO.asInt("CODCTABCOINT") == 0) {
				finVO.setProperty("CODCTABCOINT", contaVO == null ? null : contaVO.asBigDecimal("CODCTABCOINT"));
			} else {
				finVO.setProperty("CODCTABCOINT", parceiroVO.asBigDecimal("CODCTABCOINT"));
			}
			// A zero account is stored as null, so the fee check below skips it.
			if (finVO.asInt("CODCTABCOINT") == 0) {
				finVO.setProperty("CODCTABCOINT", null);
			}
			finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
			finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
			finVO.setProperty("AUTORIZADO", "N");
			finVO.setProperty("PROVISAO", provisao);
			// A provisional record without a note is split as a duplicate with origin F, using the
			// given parcel number. Every other case uses origin E.
			if ((this.paramContProv) && (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0)) {
				finVO.setProperty("DESDOBDUPL", "T");
				finVO.setProperty("ORIGEM", "F");
				finVO.setProperty("DESDOBRAMENTO", parcela);
			} else {
				finVO.setProperty("ORIGEM", "E");
			}
			finVO.setProperty("TIPMARCCHEQ", "I");
			finVO.setProperty("RATEADO", "N");
			finVO.setProperty("CODNAT", parcelaVO.asBigDecimal("CODNAT"));
			finVO.setProperty("CODCENCUS", parcelaVO.asBigDecimal("Contrato.CODCENCUS"));
			finVO.setProperty("CODPROJ", parcelaVO.asBigDecimal("Contrato.CODPROJ"));
			finVO.setProperty("VLRDESDOB", valorFat);
			finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			// The boleto fee applies only when enabled in the configuration, not charged on the
			// note, and an account is set.
			if ((this.cfg.taxaBoleta) && (!this.paramTaxaNaNota) && (finVO.asInt("CODCTABCOINT") != 0)) {
				DynamicVO ctaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[] { finVO.getProperty("CODCTABCOINT") });
				if ((finVO.asDouble("VLRDESDOB") < finVO.asDouble("VLRMINBOLETA"))
						&& (ctaVO.asDouble("TAXA") > 0.0D)) {
					// A partner without ComplementoParc gets no fee; the FinderException is
					// swallowed.
					try {
						DynamicVO cplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
								new Object[] { finVO.asBigDecimal("CODPARC") });
						if (!"S".equals(cplVO.asString("ISENTOTAXAMINBOLETA"))) {
							finVO.setProperty("VLRJURO", ctaVO.asBigDecimal("TAXA"));
							finVO.setProperty("TIPJURO", this.paramTipJuroTaxaBoleta);
							// With type "1" the fee is added to the amount, for example 50.00 +
							// 3.50 = 53.50. Any other type leaves it only in VLRJURO.
							if ("1".equals(this.paramTipJuroTaxaBoleta)) {
								finVO.setProperty("VLRDESDOB",
										finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
							}
						}
					} catch (FinderException ignored) {
					}
				}
			}
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}
		// This runs on both paths. It returns the NUFIN of the first Financeiro linked to nuNota,
		// or zero if there is none.
		Collection<?> financeirosGerados = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
		if (financeirosGerados.isEmpty()) {
			return BigDecimal.ZERO;
		}
		return ((DynamicVO) financeirosGerados.iterator().next()).asBigDecimal("NUFIN");
	}

	/**
	 * Result of calcularProRata: the item total plus counts of entries complete, installed and
	 * uninstalled in the period, used to write the item observation.
	 */
	public static final class DadosProRata {
		private double vlrTotal;
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;

		public DadosProRata() {
			this.contDesinstal = 0;
			this.vlrTotal = 0;
		}

		public int getContCompleto() {
			return contCompleto;
		}

		public int getContDesinstal() {
			return contDesinstal;
		}

		public int getContInstal() {
			return contInstal;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}
	}

	/**
	 * Returns every note number the items ended up on: always nuNota first, then one extra header
	 * per CNAE/CODLST/CODTRIBMUNISS group after the first.
	 */
	private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento,
									  NativeSql queFatCon, NativeSql queObsMetodo, BigDecimal valor,
									  BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContratoFaturamento });
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { nroCont });
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		List<DynamicVO> itensNotaList = new ArrayList<>();
		List<BigDecimal> nuNotaList = new ArrayList<>();
		nuNotaList.add(nuNota);
		// Adds one item for the related ISS service with zero values; only the first row of
		// queFatCon is read, to take its user count as the quantity.
		if (!cfg.convenio && paramContSoft) {
			DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaIte(iteVO);
			iteVO.setProperty("NUNOTA", nuNota);
			iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
			iteVO.setProperty("CODPROD", codServRelacionadoNatISS);

			// Atualizar o campo QTDNEG com o total de usuários no item
			ResultSet queFatConRset = queFatCon.executeQuery();
			if (queFatConRset.next()) {
				this.setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));
			}

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codServRelacionadoNatISS });
			iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
			iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
			iteVO.setProperty("VLRTOT", BigDecimal.ZERO);
			iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
			itensNotaList.add(iteVO);
		}
		// Scales each item by the ratio of the billed value to the original. For example, valor
		// 150 and valorOriginal 100 give 1.5. The ratio stays 1 when they are equal or the
		// original is zero, which avoids dividing by zero.
		double indice = 1;
		if (valor.doubleValue() != valorOriginal.doubleValue() && valorOriginal.doubleValue() != 0) {
			indice = valor.doubleValue() / valorOriginal.doubleValue();
		}
		// Runs the query again so the loop starts from the first row, independent of the read
		// above.
		ResultSet queFatConRset = queFatCon.executeQuery();
		double vlrDesc = 0;
		NativeSql queTCSSD = null;
		if (paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			queTCSSD.setReuseStatements(true);
		}

		FaturamentoProRataHelpper proRataHelpper = null;
		boolean isFaturamentoProRata = contratoVO.asBoolean("FATURPRORATA");
		if (isFaturamentoProRata) {
			proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
		}

		try {
			while (queFatConRset.next()) {
				// The discount is per row and must not carry over to the next product.
				vlrDesc = 0;
				if (paramBilFaixa) {
					queTCSSD.setNamedParameter("NUMCONTRATO", faturamentoVO.asBigDecimal("NUMCONTRATO"));
					queTCSSD.setNamedParameter("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
					queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
					ResultSet rset = queTCSSD.executeQuery();
					// With no range row or a rejected one, the item is billed without discount. A
					// row that is not released skips the product entirely, so no item is created.
					// Otherwise the released value is subtracted.
					boolean isEmpty = !rset.next();
					if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
						vlrDesc = 0;
					} else if (isEmpty || !"S".equals(rset.getString("LIBERADO"))) {
						continue;
					} else {
						vlrDesc = rset.getDouble("VLRLIBERADO");
					}
				}

				DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
				inicializaIte(iteVO);
				iteVO.setProperty("NUNOTA", nuNota);
				iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
				iteVO.setProperty("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
				this.setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { iteVO.asBigDecimal("CODPROD") });
				double vlrItem = 0;
				iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
				// A zero contract value yields a zero item before any pro rata or partial rule
				// runs.
				if (queFatConRset.getDouble("VALOR") == 0) {
					vlrItem = 0;
				} else if (cfg.proRata) {
					DadosProRata dadosProRota = this.calcularProRata(faturamentoVO.asBigDecimal("NUMCONTRATO"),
							iteVO.asBigDecimal("CODPROD"));
					vlrItem = dadosProRota.vlrTotal;

					StringBuffer obs = new StringBuffer();
					if (dadosProRota.contCompleto != 0) {
						obs.append("Instalados até o período anterior: ").append(dadosProRota.contCompleto);
					}
					if (dadosProRota.contInstal != 0) {
						if (obs.length() > 0) {
							obs.append("\n");
						}
						obs.append("Instalados no período: ").append(dadosProRota.contInstal);
					}
					if (dadosProRota.contDesinstal != 0) {
						if (obs.length() > 0) {
							obs.append("\n");
						}
						obs.append("Desinstalados no período: ").append(dadosProRota.contDesinstal);
					}
					if (obs.length() != 0) {
						StringUtils.replaceAccentuatedChars(obs);
						iteVO.setProperty("OBSERVACAO", obs.toString());
					}
				} else if (isFaturamentoProRata) {
					FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), contratoVO.asString("TIPO"),
							contratoVO.asString("TIPPAG"));
					FaturamentoProRataHelpper.ItemProRata itemProRata = proRataHelpper.calcularValorProRataItem(
							contratoVO.asBigDecimal("NUMCONTRATO"),
							iteVO.asBigDecimal("CODPROD"),
							intervalo.dtIni,
							intervalo.dtFim);
					// A non-positive pro rata value leaves the item at zero, but the observation
					// is still written.
					if (itemProRata.valor.doubleValue() > 0) {
						vlrItem = itemProRata.valor.doubleValue() - vlrDesc;
					}
					iteVO.setProperty("OBSERVACAO", itemProRata.obs.toString());

					if (this.paramGrupoFaturamentoContrato) {
						iteVO.setProperty("NUMCONTRATO", nroCont);
					}
				} else if (fatParcial) {
					// Treats the value as a 30-day month. For example, 300 with 10 days gives 300
					// / 30 * 10 = 100.00.
					vlrItem = BigDecimalUtil
							.getRoundedDouble(((queFatConRset.getDouble("VALOR") - vlrDesc) / 30) * diasFatParcial, 2);
				} else {
					vlrItem = (queFatConRset.getDouble("VALOR") - vlrDesc) * indice;
				}
				BigDecimal vlrItemBD = BigDecimal.valueOf(vlrItem);
				iteVO.setProperty("VLRUNIT", vlrItemBD);
				// The total is the quantity times the unit value; a null quantity counts as zero.
				iteVO.setProperty("VLRTOT", iteVO.asBigDecimalOrZero("QTDNEG").multiply(vlrItemBD));
				iteVO.setProperty("VLRCUS", vlrItemBD);

				// Se tiver selecionada a opção agrupar contratos
				if (paramMetodo && cfg.agruparContratos && queObsMetodo != null) {
					queObsMetodo.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
					ResultSet rset = queObsMetodo.executeQuery();
					if (rset.next()) {
						if (StringUtils.getEmptyAsNull(rset.getString("OBSERVACAO")) != null) {
							iteVO.setProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
						}
						// A grouped row with quantity other than 1 takes that quantity, and the
						// unit value becomes the item value split across it. For example, 100 over
						// 3 gives 33.33.
						if (queFatConRset.getInt("QTD") != 1) {
							iteVO.setProperty("QTDNEG",
									BigDecimalUtil.getValueOrZero(queFatConRset.getBigDecimal("QTD")));
							iteVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrItem / queFatConRset.getInt("QTD"), 2));
						}
					}
				} else if (cfg.copiarObsItensContrato) {
					try {
						// findColumn throws SQLException when the query has no OBSERVACAO column.
						// The catch block then reads the observation from the contract's product
						// record, but only when the note carries a contract.
						queFatConRset.findColumn("OBSERVACAO");
						iteVO.setProperty("OBSERVACAO", queFatConRset.getString("OBSERVACAO"));
					} catch (SQLException e) {
						if (cabVO.asInt("NUMCONTRATO") != 0) {
							try {
								DynamicVO produtosServicosContratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoServicoContrato", new Object[] { cabVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD") });
								if (StringUtils.getEmptyAsNull(produtosServicosContratoVO.asString("OBSERVACAO")) != null) {
									iteVO.setProperty("OBSERVACAO", produtosServicosContratoVO.asString("OBSERVACAO"));
								}
							} catch (FinderException ignored) {}
						}
					}
				}

				// Keeps the cost equal to the final unit value, which may have been divided above.
				iteVO.setProperty("VLRCUS", iteVO.asBigDecimalOrZero("VLRUNIT"));
				itensNotaList.add(iteVO);
			}
		} finally {
			if (queTCSSD != null) {
				NativeSql.releaseResources(queTCSSD);
			}
			FaturamentoProRataHelpper.releaseResources(proRataHelpper);
		}
		if (cfg.convenio) {
			NativeSql queFatContrUsu = new NativeSql(jdbcWrapper);
			queFatContrUsu.loadSql(this.getClass(), "queFatContrUsu.sql");
			queFatContrUsu.setNamedParameter("CODPARC", faturamentoVO.asBigDecimalOrZero("CODPARC"));
			try {
				ResultSet rset = queFatContrUsu.executeQuery();

				// Agreement prices come from the price table in force today, not from the billing
				// reference date.
				Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
				BigDecimal numTab = getNuTab(dtPreco);

				while (rset.next()) {
					BigDecimal preco = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco2(numTab,
							rset.getBigDecimal("CODPROD"), dtPreco));
					if (this.fatParcial) {
						preco = BigDecimalUtil.getRounded((preco.doubleValue() / 30) * diasFatParcial, 2);
					}
					// Products with no price, or with a price that rounds to zero, produce no
					// item.
					if (preco.doubleValue() != 0) {
						DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
						inicializaIte(iteVO);
						iteVO.setProperty("NUNOTA", nuNota);
						iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
						iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

						ResultSet queFatConRset2 = queFatCon.executeQuery();
						if (queFatConRset2.next()) {
							this.setQtdNegByParams(iteVO, queFatConRset2.getBigDecimal("NUMUSUARIOS"));
						}

						DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
								new Object[] { iteVO.asBigDecimal("CODPROD") });
						iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
						// The agreement quantity replaces the one set from the user count.
						iteVO.setProperty("QTDNEG", rset.getBigDecimal("QTD"));
						iteVO.setProperty("VLRUNIT", preco);
						iteVO.setProperty("VLRTOT",
								preco.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
						iteVO.setProperty("VLRCUS", preco);
						itensNotaList.add(iteVO);
					}
				}
			} finally {
				NativeSql.releaseResources(queFatContrUsu);
			}
		}
		// Ordenando itens para quebra da nota por CNAE
		DynamicVO topFaturaVO = cabVO.asDymamicVO("TipoOperacao");
		// Splits into several notes only when the operation type has NFSE 'N' and no split by
		// nature. The items must not be empty, because get(0) needs a first element. Their CNAE,
		// CODLST and CODTRIBMUNISS must not be null, since equals is called on them.
		if (("N".equals(topFaturaVO.asString("NFSE"))) && (!topFaturaVO.asBoolean("NFSEPORNAT"))) {
			List<Item> itensList = this.getItensOrdenadosPorCNAE(jdbcWrapper, itensNotaList);
			BigDecimal newNuNota = nuNota;
			BigDecimal cnaeAnt = itensList.get(0).cnae;
			BigDecimal codLstAnt = itensList.get(0).codLst;
			String codTribMunissAnt = itensList.get(0).codTribMuniss;
			for (Item item : itensList) {
				// Because the list is sorted by the same three keys, each change starts a new
				// group and a new header. The first group stays on nuNota.
				if ((!item.cnae.equals(cnaeAnt)) || (!item.codLst.equals(codLstAnt)) || !item.codTribMuniss.equalsIgnoreCase(codTribMunissAnt)) {
					newNuNota = this.gravaCab(numContratoFaturamento, numContratoFaturamento, valor, jdbcWrapper);
					nuNotaList.add(newNuNota);
				}
				item.getItemVO().setProperty("NUNOTA", newNuNota);
				this.criaItemNota(item.getItemVO(), contratoVO);
				cnaeAnt = item.cnae;
				codLstAnt = item.codLst;
				codTribMunissAnt = item.codTribMuniss;
			}
			// Every note's total is recomputed, the original included, since items were moved
			// between notes.
			for (BigDecimal nunota : nuNotaList) {
				this.recalculaTotalNota(nunota);
			}
		} else {
			for (DynamicVO itemNotaVO : itensNotaList) {
				criaItemNota(itemNotaVO, contratoVO);
			}
		}
		// IRF and ISS are computed per note after all items exist, so each tax sees its own note's
		// items.
		if (cfg.calculaISSPeloContrato) {
			for (BigDecimal nunota : nuNotaList) {
				PersistentLocalEntity cabecalhoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nunota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();
				this.calculaIRF(cabecalhoVO, contratoVO);
				this.calculaISS(cabecalhoVO, contratoVO);
				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
		}
		return nuNotaList;
	}

	private void recalculaTotalNota(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		this.impostosHelper.setMeldaria(false);
		this.impostosHelper.carregarNota(nuNota, true);
		BigDecimal totalNota = this.impostosHelper.calcularTotalNota(nuNota,
				this.impostosHelper.calcularTotalItens(nuNota, false));
		// VLRNOTA is written only for a positive total; otherwise the header keeps its value.
		if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
			this.impostosHelper.getNotaVO().setProperty("VLRNOTA", totalNota);
			cabEntity.setValueObject(this.impostosHelper.getNotaVO());
		}
	}

	/**
	 * Items whose product returns no row are left out of the returned list. The company-specific
	 * TGFSEM values take precedence over the product's own.
	 */
	private List<Item> getItensOrdenadosPorCNAE(JdbcWrapper jdbcWrapper, List<DynamicVO> itensNotaList) throws Exception {
		List<Item> itensList = new ArrayList<>();
		NativeSql queProd = new NativeSql(jdbcWrapper);
		try {
			queProd.setReuseStatements(true);
			queProd.appendSql(" SELECT ");
			queProd.appendSql("   nullValue(SEM.CNAE, PRO.CNAE) AS CNAE, ");
			queProd.appendSql("   nullValue(SEM.CODLST, PRO.CODLST) AS CODLST, ");
			queProd.appendSql("   nullValue(SEM.CODTRIBMUNISS, PRO.CODTRIBMUNISS) AS CODTRIBMUNISS ");
			queProd.appendSql(" FROM ");
			queProd.appendSql("\t  TGFPRO PRO ");
			queProd.appendSql("\t  LEFT JOIN TGFSEM SEM ON (SEM.CODPROD = PRO.CODPROD AND SEM.CODEMP = :CODEMP) ");
			queProd.appendSql(" WHERE ");
			queProd.appendSql("   PRO.CODPROD = :CODPROD");
			for (DynamicVO itemNotaVO : itensNotaList) {
				queProd.setNamedParameter("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
				queProd.setNamedParameter("CODEMP", itemNotaVO.asBigDecimal("CODEMP"));
				ResultSet rsetProd = queProd.executeQuery();
				if (rsetProd.next()) {
					Item item = new Item(itemNotaVO.asBigDecimal("CODPROD"), rsetProd.getBigDecimal("CNAE"),
							rsetProd.getBigDecimal("CODLST"), rsetProd.getString("CODTRIBMUNISS"), itemNotaVO);
					itensList.add(item);
				}
				rsetProd.close();
			}
			// The ordering must match the grouping test in gravaIte, including the
			// case-insensitive comparison of CODTRIBMUNISS.
			Collections.sort(itensList, new Comparator<Item>() {
				public int compare(Item o1, Item o2) {
					int c = o1.cnae.compareTo(o2.cnae);
					if (c != 0) {
						return c;
					}
					c = o1.codLst.compareTo(o2.codLst);
					if (c != 0) {
						return c;
					}
					return o1.codTribMuniss.compareToIgnoreCase(o2.codTribMuniss);
				}
			});
		} finally {
			NativeSql.releaseResources(queProd);
		}
		return itensList;
	}

	/**
	 * Creates one item per row of the additional installment, with ISS computed per item, and
	 * persists each item immediately instead of collecting them.
	 */
	private void gravaIteParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, NativeSql queFatCon, BigDecimal valor,
										  JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTCSPIT = new NativeSql(jdbcWrapper);
		queTCSPIT.loadSql(this.getClass(), "queTCSPIT.sql");
		queTCSPIT.setNamedParameter("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
		queTCSPIT.setNamedParameter("SEQUENCIA", parcelaVO.asBigDecimal("SEQUENCIA"));
		queTCSPIT.setNamedParameter("DTREFERENCIA", cfg.dtRef);
		ResultSet rset = queTCSPIT.executeQuery();
		while (rset.next()) {
			// The price is rounded to 2 decimals before it is multiplied, so VLRTOT uses the
			// rounded unit value.
			BigDecimal preco = BigDecimalUtil.getRounded(rset.getDouble("VALOR"), 2);
			DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaIte(iteVO, true, false);
			iteVO.setProperty("NUNOTA", nuNota);
			iteVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
			iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { iteVO.asBigDecimal("CODPROD") });
			iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
			iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QUANTIDADE")));
			iteVO.setProperty("VLRUNIT", preco);
			iteVO.setProperty("VLRTOT", preco.multiply(iteVO.asBigDecimal("QTDNEG")));
			iteVO.setProperty("VLRCUS", preco);
			this.calculaDadosISSItem(iteVO, parcelaVO.asDymamicVO("Contrato"), true);
			dwfEntityFacade.createEntity("ItemNota", iteVO);
		}
	}

	private DynamicVO gravaIteServicoAvulso(BigDecimal nuNota, BigDecimal codProd, BigDecimal codExec, BigDecimal qtdNeg, BigDecimal vlrUnit, boolean hrDobrada, BigDecimal numOS, BigDecimal numItem, JdbcWrapper jdbcWrapper) throws Exception {
	    DynamicVO iteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
	    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

	    inicializaIte(iteVO, false, true);

	    iteVO.setProperty("NUNOTA", nuNota);
	    iteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
	    iteVO.setProperty("CODPROD", codProd);

	    DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});

	    iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
	    // Quantidade recebida em minutos, gravada em horas
	    iteVO.setProperty("QTDNEG", BigDecimalUtil.getRounded((qtdNeg.doubleValue() / 60), 2));

	    BigDecimal unitario = vlrUnit;

	    // A zero or null OS number skips the OS item, leaving only the given price and the
	    // partner's price.
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        DynamicVO itemOsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});

	        if (hrDobrada) {
	            // A VLRHORAEXTFAT on the OS item is used as is; MULTHORAEXTRA is applied only to
	            // the given price or to the partner's price.
	            if (itemOsVO.asDouble("VLRHORAEXTFAT") != 0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAEXTFAT");
	            } else if (unitario.doubleValue() != 0) {
	                DynamicVO cplVO = cabVO.asDymamicVO("Parceiro.ComplementoParc");
	                if (cplVO != null) {
	                    if (cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                        unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                    }
	                }
	            }
	        } else {
	            if (itemOsVO.asDouble("VLRHORAFAT") != 0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAFAT");
	            }
	        } 
	    } 

	    // Falls back to precoServico only when neither the OS item nor the caller gave a nonzero
	    // price.
	    if (unitario.doubleValue() == 0) {
	        unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);

	        if (hrDobrada) {
	            DynamicVO cplVO = cabVO.asDymamicVO("Parceiro.ComplementoParc");
	            if (cplVO != null) {
	                if (cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                    unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                }
	            }
	        }
	    }

	    iteVO.setProperty("VLRUNIT", unitario);
	    // Uses QTDNEG after it was rounded to hours, so 90 minutes at 100 gives 1.50 * 100 =
	    // 150.00.
	    iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(iteVO.asBigDecimalOrZero("QTDNEG").multiply(iteVO.asBigDecimalOrZero("VLRUNIT")), 2));
	    iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
	    iteVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));

	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        iteVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
	    }

	    iteVO.setProperty("CODTRIB", BigDecimal.valueOf(41L));
	    PersistentLocalEntity itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO)iteVO);

	    return (DynamicVO)itemEntity.getValueObject();
	}

	private void gravaObservacao(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		String obs = montaOSdaNota(nuNota, jdbcWrapper);

		if (StringUtils.getEmptyAsNull(obs) != null) {
			String obsCab = "REF. OS " + obs;
			// obsFin is taken before obsCab is cut, so each text is cut only against its own
			// limit.
			String obsFin = obsCab;
			
			if (obsCab.length() > 400) {
				// 390 characters plus the 10 of " E OUTRAS." give exactly 400.
				obsCab = obsCab.substring(0, 390);
				obsCab += " E OUTRAS.";
			}

			if (obsFin.length() > 255) {
				// 245 plus 10 gives exactly 255 for the financial history.
				obsFin = obsFin.substring(0, 245);
				obsFin += " E OUTRAS.";
			}
			
			// Grava a observação da nota
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
			cabVO.setProperty("OBSERVACAO", obsCab);
			cabEntity.setValueObject((EntityVO)cabVO);
		
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {nuNota}));
			Iterator<?> iterator = financeiros.iterator();
		
			while (iterator.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity)iterator.next();
				DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
		
				finVO.setProperty("HISTORICO", obsFin);
				finEntity.setValueObject((EntityVO)finVO);
			}
		} 
	}

	private void gravaRateio(BigDecimal nuNota, BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, boolean usaVlrProp, JdbcWrapper jdbcWrapper) throws Exception
	{
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
		if (cabVO.asDouble("VLRNOTA") == 0)
			return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		DynamicVO ratVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", codUsu);
		ratVO.setProperty("DTALTER", dtAlter);		    
		ratVO.setProperty("CODCENCUS", codCenCus);
		ratVO.setProperty("CODPROJ", codProj);
		ratVO.setProperty("NUFIN", nuNota);
		ratVO.setProperty("ORIGEM", "E");
		
		NativeSql queRateioITE = new NativeSql(jdbcWrapper);
		queRateioITE.loadSql(this.getClass(), "queRateioITE.sql");
		queRateioITE.setNamedParameter("NUNOTA", nuNota);
		queRateioITE.setNamedParameter("CODNAT", codNat);
		ResultSet rset = queRateioITE.executeQuery();
		if (rset.next())
		{
			// The block continues only when the query returns at least two rows; a single row
			// returns here without writing any rateio. The query is then run again because both
			// next() calls have already moved past the first rows.
			if (!rset.next())
				return;
			
			cabVO.setProperty("RATEADO", "S");
			cabEntity.setValueObject((EntityVO)cabVO);
			
			rset = queRateioITE.executeQuery();
			
			BigDecimal curValorNota = BigDecimal.ZERO; 
			if (usaVlrProp) {
				curValorNota = BigDecimal.valueOf(vlrProp);
			} else {
				curValorNota = cabVO.asBigDecimalOrZero("VLRNOTA");
			}
			
			while (rset.next())
			{
				// The same ratVO is reused for every row, so after the loop it holds the last
				// row's CODNAT and PERCRATEIO.
				ratVO.setProperty("CODNAT", rset.getBigDecimal("CODNAT"));
				// Percentage of the note value, rounded to 6 places: VLRTOT 250 on 1000 gives
				// 25.000000. curValorNota must not be zero, or divide throws ArithmeticException.
				ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOT")).divide(curValorNota, mathCtx).multiply(BigDecimal.valueOf(100)), 6));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO)ratVO);
				
				total = total.add(ratVO.asBigDecimalOrZero("PERCRATEIO"));
			}
			
			// Rounding gaps up to 0.001 are accepted: three rows of 33.333333 total 99.999999 and
			// are left as they are.
			if (BigDecimal.valueOf(100).subtract(total).abs().compareTo(BigDecimal.valueOf(0.001)) > 0)
			{
				Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[]{nuNota, ratVO.asBigDecimal("CODNAT"), codCenCus, codProj}));
				Iterator<?> ite = rateios.iterator();
				while (ite.hasNext())
				{
					PersistentLocalEntity ratEntity = (PersistentLocalEntity)ite.next();
					DynamicVO rateioVO = (DynamicVO)ratEntity.getValueObject();
					
					rateioVO.setProperty("CODUSU", codUsu);
					rateioVO.setProperty("DTALTER", dtAlter);	
					rateioVO.setProperty("CODNAT", codNat);
					// The whole gap goes to the row found by the last created CODNAT: a total of
					// 99.99 adds 0.01 to it, and a total of 100.01 takes 0.01 from it.
					rateioVO.setProperty("PERCRATEIO", ratVO.asBigDecimalOrZero("PERCRATEIO").subtract(total.subtract(BigDecimal.valueOf(100))));
					ratEntity.setValueObject((EntityVO)rateioVO);
				}
			}
		}
	}

	//Caso não seja o mesmo rateio para todos os itens, realiza o agrupamento e gera somente 1 rateio.
	private void gravaRateioAgrupar(BigDecimal nuNota, Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception
	{
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		// With one group or none, the rateio from gravaRateio stays as it is.
		if (rateiosAgrupamento.size() <= 1 || cabVO.asDouble("VLRNOTA") == 0)
			return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		DynamicVO ratVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", codUsu);
		ratVO.setProperty("DTALTER", dtAlter);
		ratVO.setProperty("ORIGEM", "E");
		
		for (Map.Entry<RateioAgrupamento, RateioAgrupamento> entry : rateiosAgrupamento.entrySet()) {
			RateioAgrupamento rateio = entry.getKey();
			ratVO.setProperty("CODNAT", rateio.CODNAT);
			ratVO.setProperty("CODCENCUS", rateio.CODCENCUS);
			ratVO.setProperty("CODPROJ", rateio.CODPROJ);
			ratVO.setProperty("NUFIN", nuNota);
			ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rateio.VALOR).divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx).multiply(BigDecimal.valueOf(100)), 6));
			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO)ratVO);
			total = total.add(ratVO.asBigDecimal("PERCRATEIO"));
			// Writes the rounded percentage back into the key object, so the caller's map sees the
			// value that was stored.
			rateio.PERCRATEIO = ratVO.asBigDecimal("PERCRATEIO");
		}
		
		// Only a shortfall is corrected; a total of 0, or over 100, is left unchanged.
		if (total.doubleValue() > 0 && total.doubleValue() < 100) {
			// The remainder goes to the first key in the map's iteration order: 33.333333 three
			// times gives 33.333334 on that entry.
			RateioAgrupamento rateio = rateiosAgrupamento.entrySet().iterator().next().getKey();
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[]{nuNota, rateio.CODNAT, rateio.CODCENCUS, rateio.CODPROJ}));
			Iterator<?> ite = rateios.iterator();
			while (ite.hasNext())
			{
				PersistentLocalEntity ratEntity = (PersistentLocalEntity)ite.next();
				DynamicVO rateioVO = (DynamicVO)ratEntity.getValueObject();
				
				rateioVO.setProperty("CODUSU", codUsu);
				rateioVO.setProperty("DTALTER", dtAlter);
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getValueOrZero(rateio.PERCRATEIO).add(BigDecimal.valueOf(100).subtract(total)));
				ratEntity.setValueObject((EntityVO)rateioVO);
			}			
		}
	}

	private void gravaTGFVAR(BigDecimal nuNotaOrig, BigDecimal seqOrig, BigDecimal nuNotaDest, BigDecimal seqDest, BigDecimal qtd) throws Exception
	{
		PersistentLocalEntity varEntity = null;
		DynamicVO varVO = null; 

		try
		{
			varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNotaDest, seqDest, nuNotaOrig, seqOrig});
			varVO = (DynamicVO)varEntity.getValueObject();
		}
		catch (FinderException e)
		{
			varVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		}
		
        varVO.setProperty("NUNOTA", nuNotaDest);
        varVO.setProperty("SEQUENCIA", seqDest);
        varVO.setProperty("NUNOTAORIG", nuNotaOrig);
        varVO.setProperty("SEQUENCIAORIG", seqOrig);
        // Quantity comes in minutes and is stored in hours: 90 gives 1.50.
        varVO.setProperty("QTDATENDIDA", BigDecimalUtil.getRounded((qtd.doubleValue() / 60), 2));
        varVO.setProperty("CUSATEND", null);
        varVO.setProperty("ORDEMPROD", null);
        
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaDest});
        varVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        
        // Updates the link found by the four-part key, otherwise creates it, so running again for
        // the same items does not add a second row.
        if (varEntity != null)
		{
	        varEntity.setValueObject((EntityVO)varVO);
		}
		else
		{
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);
		}
	}

	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, BigDecimal numContrato) throws Exception
	{
		JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();
		
		StringBuffer queTCSITENCC = new StringBuffer();
        queTCSITENCC.append("OrdemServico->NUMCONTRATO = ? ");
        queTCSITENCC.append("AND this.COBRAR = 'S' ");
        queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
        queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
        // Skips items that already have a TCSFAT row whose ORIGEM is null or anything but 'C'.
        queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");
        queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
        queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
        queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
        
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		
		// cfg must be set before this call, since its dtIni and dtFim bound INICEXEC inclusively.
		Collection<DynamicVO> itensNaoConformidadeClientes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[]{numContrato, cfg.dtIni, cfg.dtFim}));
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, itensNaoConformidadeClientes);
		
		NativeSql queNConfCli = getQueNConfCli(jdbcWrapper);
		queNConfCli.setReuseStatements(true);
		// The statement is reused, and the item filter is bound again for each OS item.
		queNConfCli.appendSql(" AND ITE.NUMOS = :NUMOS AND ITE.NUMITEM = :NUMITEM ");
		
		BigDecimal valor = BigDecimal.ZERO;
		
		for (DynamicVO itemOSVO : itensNaoConformidadeClientes)
		{
			queNConfCli.setNamedParameter("NUMOS", itemOSVO.asBigDecimal("NUMOS"));
			queNConfCli.setNamedParameter("NUMITEM", itemOSVO.asBigDecimal("NUMITEM"));
			ResultSet rset = null;
			try
			{
				rset = queNConfCli.executeQuery();
				if (rset.next())
				{
			        BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"), itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
			        // The overtime minutes from foraDoHorario are split off: TEMPGASTO 120 with 30
			        // overtime bills 90 at the normal rate and 30 with the doubled-hour flag.
			        if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO"))
			        {
			        	BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), false, jdbcWrapper);
			        	valor = valor.add(vlrTotItem);
			        }
			        if (hrDobrada.intValue() > 0)
			        {
			        	BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), hrDobrada, true, jdbcWrapper);
			        	valor = valor.add(vlrTotItem);
			        }
			        // Called for every item with a matching row, even when both billed parts were
			        // skipped.
			        incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"),  BigDecimal.ZERO,  BigDecimal.ZERO, nuNota, jdbcWrapper);
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rset);
			}
		}
		
		jdbcWrapper.closeSession();
		
		return valor;
	}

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
	 * Copies the commissions of the order in NUNOTAPEDLOC onto note nuNota, spreading them over
	 * QTDPARCPGCOM installments.
	 */
	private void insereComissaoTGFCCM(BigDecimal nuNota, DynamicVO contratoVO,
			JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

		NativeSql queTGFCABCon = new NativeSql(jdbcWrapper);
		queTGFCABCon.loadSql(this.getClass(), "queTGFCABCon.sql");
		queTGFCABCon.setNamedParameter("NUMCONTRATO", numContrato);
		queTGFCABCon.setNamedParameter("CODTIPOPER", cfg.codTipOper);
		int cont = 0;
		try {
			ResultSet rset = queTGFCABCon.executeQuery();
			if (rset.next()) {
				cont = rset.getInt(1);
			}
		} finally {
			NativeSql.releaseResources(queTGFCABCon);
		}

		// Nothing is created once the count returned by queTGFCABCon exceeds QTDPARCPGCOM.
		if (cont > contratoVO.asInt("QTDPARCPGCOM")) {
			return;
		}

		if (contratoVO.getProperty("NUNOTAPEDLOC") == null) {
			return;
		}

		// A zero VALOR returns here, before the divisions by VALOR below.
		if (contratoVO.asDouble("VALOR") == 0) {
			return;
		}

		Collection<?> comissoes = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla",
						"this.NUNOTA = ?", new Object[] { contratoVO
								.asBigDecimal("NUNOTAPEDLOC") }));

		// One VO is reused for every seller. NUNOTA is set once, and CODVEND and PERCCOM are
		// overwritten before each createEntity.
		DynamicVO novaComissaoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("ComissaoMultipla");
		novaComissaoVO.setProperty("NUNOTA", nuNota);

		for (Iterator<?> ite = comissoes.iterator(); ite.hasNext();) {
			DynamicVO comissaoVO = (DynamicVO) ite.next();

			validarCadastroComissaoVendedor(comissaoVO);

			// VALOR cancels out, so this is PERCCOM / PERCLOC / QTDPARCPGCOM * 100, rounded to 3
			// places. For example 50 / 1000 / 5 * 100 = 1.000. A zero PERCLOC or QTDPARCPGCOM
			// raises ArithmeticException.
			BigDecimal perc = BigDecimalUtil.getRounded(comissaoVO
					.asBigDecimalOrZero("PERCCOM").divide(
							contratoVO.asBigDecimalOrZero("VALOR"), mathCtx)
					.divide(
							contratoVO.asBigDecimalOrZero("PERCLOC").divide(
									contratoVO.asBigDecimalOrZero("VALOR"),
									mathCtx), mathCtx).divide(
							contratoVO.asBigDecimalOrZero("QTDPARCPGCOM"),
							mathCtx).multiply(BigDecimal.valueOf(100)), 3);

			novaComissaoVO.setProperty("CODVEND", comissaoVO
					.asBigDecimal("CODVEND"));
			novaComissaoVO.setProperty("PERCCOM", perc);

			dwfEntityFacade.createEntity("ComissaoMultipla",
					(EntityVO) novaComissaoVO);
		}

	}

	/**
	 * Builds ComissaoMultipla rows per seller and ComissaoFaturamento rows per billed
	 * contract/product/seller/sequence for note cabVO.
	 */
	private void insereComissaoMultipla(DynamicVO cabVO, DynamicVO contratoVO)
			throws Exception {
		Collection<PersistentLocalEntity> vendedores = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper(
						"VendedorProdutoContrato",
						"this.NUMCONTRATO = ?", contratoVO
								.asBigDecimal("NUMCONTRATO")));

		// With no seller rows the method returns before the TOP is checked.
		if (vendedores.size() == 0) {
			return;
		}

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// The TOP must have ATUALCOM = "C" whenever the contract has seller rows.
		if (!"C".equals(topVO.asString("ATUALCOM"))) {
			throw new Exception(
					String
							.format(
									"O contrato %d possui comissões para serem calculadas, mas a TOP %d não está marcada para calcular comissões.",
									contratoVO.asBigDecimal("NUMCONTRATO")
											.intValue(), topVO.asBigDecimal(
											"CODTIPOPER").intValue()));
		}

		Map<BigDecimal, Double> comissoesPorVendedor = new HashMap<BigDecimal, Double>();
		Map<BigDecimal, BigDecimal> percComissaoPorBase = new HashMap<BigDecimal, BigDecimal>();
		Collection<DynamicVO> comissoesFaturamento = new ArrayList<DynamicVO>();

		// The session is flagged before any commission entity is created. It is not cleared here.
		JapeSession.putProperty("cm.faturando", Boolean.TRUE);

		for (Iterator<PersistentLocalEntity> it = vendedores.iterator(); it
				.hasNext();) {
			PersistentLocalEntity vendedorProdutoContratoEntity = it.next();
			DynamicVO vendedorProdutoContratoVO = (DynamicVO) vendedorProdutoContratoEntity
					.getValueObject();

			int qtdFat = vendedorProdutoContratoVO.asBigDecimalOrZero("QTDFAT")
					.intValue();

			validarCadastroComissaoVendedor(vendedorProdutoContratoVO);

			// A row is billed only while QTDFAT is below the installment limit and dtFat falls
			// within DTINI..DTFIM, dates only, both ends inclusive. Billing it increments QTDFAT.
			if (qtdFat < paramPeriodoParcelasMax
					&& TimeUtils.compareOnlyDates(cfg.dtFat,
							vendedorProdutoContratoVO.asTimestamp("DTINI")) >= 0
					&& TimeUtils.compareOnlyDates(cfg.dtFat,
							vendedorProdutoContratoVO.asTimestamp("DTFIM")) <= 0) {

				vendedorProdutoContratoVO.setProperty("QTDFAT", BigDecimal
						.valueOf(qtdFat + 1));
				vendedorProdutoContratoEntity
						.setValueObject((EntityVO) vendedorProdutoContratoVO);

				// The value is VLRBASE * PERCCOM / 100, summed per CODVEND. For example, 2000 * 5
				// / 100 = 100.
				double comissao = vendedorProdutoContratoVO
						.asBigDecimal("VLRBASE").doubleValue()
						* vendedorProdutoContratoVO.asBigDecimal("PERCCOM")
								.doubleValue() / 100.0;
				if (comissoesPorVendedor.containsKey(vendedorProdutoContratoVO
						.asBigDecimal("CODVEND"))) {
					comissao += comissoesPorVendedor.get(
							vendedorProdutoContratoVO.asBigDecimal("CODVEND"))
							.doubleValue();
				}
				comissoesPorVendedor.put(vendedorProdutoContratoVO
						.asBigDecimal("CODVEND"), comissao);

				// Any exception from this lookup is taken to mean the row does not exist yet, so a
				// new ComissaoFaturamento row is queued.
				try {
					dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"ComissaoFaturamento", new Object[] {
									cabVO.asBigDecimal("NUNOTA"),
									vendedorProdutoContratoVO
											.asBigDecimal("NUMCONTRATO"),
									vendedorProdutoContratoVO
											.asBigDecimal("CODPROD"),
									vendedorProdutoContratoVO
											.asBigDecimal("CODVEND"),
									vendedorProdutoContratoVO
											.asBigDecimal("SEQUENCIA") });
				} catch (Exception ignored) {
					// Registro ainda inexistente: prepara a inclusao
					DynamicVO comissaoFaturamentoVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ComissaoFaturamento");
					comissaoFaturamentoVO.setProperty("NUNOTA", cabVO
							.asBigDecimal("NUNOTA"));
					comissaoFaturamentoVO.setProperty("NUMCONTRATO",
							vendedorProdutoContratoVO
									.asBigDecimal("NUMCONTRATO"));
					comissaoFaturamentoVO.setProperty("CODPROD",
							vendedorProdutoContratoVO.asBigDecimal("CODPROD"));
					comissaoFaturamentoVO.setProperty("CODVEND",
							vendedorProdutoContratoVO.asBigDecimal("CODVEND"));
					comissaoFaturamentoVO.setProperty("SEQUENCIA",
							vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA"));
					comissoesFaturamento.add(comissaoFaturamentoVO);
				}
			}

			// The per-product total counts every seller row, including rows skipped for billing in
			// this run.
			BigDecimal percComissaoTotal = null;
			BigDecimal codProd = vendedorProdutoContratoVO
					.asBigDecimal("CODPROD");
			if (percComissaoPorBase.containsKey(codProd)) {
				percComissaoTotal = percComissaoPorBase.get(codProd).add(
						vendedorProdutoContratoVO.asBigDecimal("PERCCOM"));
			} else {
				percComissaoTotal = vendedorProdutoContratoVO
						.asBigDecimal("PERCCOM");
			}
			percComissaoPorBase.put(codProd, percComissaoTotal);
		}

		for (Iterator<Map.Entry<BigDecimal, BigDecimal>> it = percComissaoPorBase
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<BigDecimal, BigDecimal> entry = it.next();
			// The limit applies to the sum over sellers of one product. For example, 6 + 5 = 11
			// fails when the maximum is 10.
			if (entry.getValue().doubleValue() > paramPercComissaoMax) {
				throw new Exception(
						String
								.format(
										"O percentual de comissão no contrato %d para o produto/serviço %d não pode ultrapassar %.2f%%.",
										contratoVO.asBigDecimal("NUMCONTRATO")
												.intValue(), entry.getKey()
												.intValue(),
										paramPercComissaoMax));
			}
		}

		for (Iterator<Map.Entry<BigDecimal, Double>> it = comissoesPorVendedor
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<BigDecimal, Double> comissaoEntry = it.next();

			// This is the seller's summed value as a percentage of the note value. For example,
			// 100 on a VLRNOTA of 4000 gives 2.5.
			double percComissao = comissaoEntry.getValue().doubleValue()
					/ cabVO.asBigDecimal("VLRNOTA").doubleValue() * 100;

			DynamicVO comissaoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ComissaoMultipla");
			comissaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			comissaoVO.setProperty("CODVEND", comissaoEntry.getKey());
			comissaoVO.setProperty("PERCCOM", BigDecimalUtil.getRounded(
					percComissao, 3));

			dwfEntityFacade.createEntity("ComissaoMultipla",
					(EntityVO) comissaoVO);
		}

		// These rows are created only after the percentage limit check passes. An exception there
		// stops them, although QTDFAT was already written back.
		for (Iterator<DynamicVO> it = comissoesFaturamento.iterator(); it
				.hasNext();) {
			DynamicVO comissaoFaturamentoVO = it.next();
			dwfEntityFacade.createEntity("ComissaoFaturamento",
					(EntityVO) comissaoFaturamentoVO);
		}
	}

	/**
	 * The seller must have ATIVO and COMCM equal to "S", and the row's PERCCOM must lie in 0..100
	 * inclusive.
	 */
	private void validarCadastroComissaoVendedor(DynamicVO vo)
			throws Exception {
		DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Vendedor", vo
						.asBigDecimal("CODVEND"));

		long codVend = vendedorVO.asBigDecimal("CODVEND").longValue();
		String apelido = vendedorVO.asString("APELIDO");

		if (!"S".equals(vendedorVO.asString("ATIVO"))
				|| !"S".equals(vendedorVO.asString("COMCM"))) {
			throw new MGEModelException("O Vendedor <b>" + codVend + " - "
					+ apelido + "</b> deve estar ativo e aceitar comissão em CM.");
		}

		if (vo.asBigDecimal("PERCCOM").doubleValue() < 0
				|| vo.asBigDecimal("PERCCOM").doubleValue() > 100) {
			throw new MGEModelException(
					"O percentual de comissão deve estar entre 0 e 100.");
		}
	}

	private void insereTCSLIP(BigDecimal nuNota, DynamicVO parcelaVO)
			throws Exception {
		DynamicVO lipVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("ParcelaAdicionalPorNota");
		lipVO.setProperty("NUNOTA", nuNota);
		lipVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		lipVO.setProperty("SEQUENCIA", parcelaVO.getProperty("SEQUENCIA"));
		// The row is always stamped with user zero and the current time.
		lipVO.setProperty("CODUSU", BigDecimal.ZERO);
		lipVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		dwfEntityFacade.createEntity("ParcelaAdicionalPorNota",
				(EntityVO) lipVO);
	}

	/**
	 * Returns the NUMOS values joined by commas, for example "12,15", or an empty string when the
	 * query returns no rows.
	 */
	private String montaOSdaNota(BigDecimal nuNota, JdbcWrapper jdbcWrapper)
			throws Exception {

		StringBuffer obs = new StringBuffer();

		NativeSql queObsTGFCAB = new NativeSql(jdbcWrapper);
		queObsTGFCAB.loadSql(this.getClass(), "queObsTGFCAB.sql");
		queObsTGFCAB.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queObsTGFCAB.executeQuery();

		while (rset.next()) {

			if (obs.length() == 0) {
				obs.append(rset.getInt("NUMOS"));
			} else {
				obs.append(",").append(rset.getInt("NUMOS"));
			}

		}
		return obs.toString();
	}

	/**
	 * Returns zero when paramContSoft is off, or when no row is found and cfg.convenio is set.
	 * Otherwise a missing row raises an error.
	 */
	private BigDecimal naturezaServicoISS(BigDecimal numContrato,
			JdbcWrapper jdbcWrapper) throws Exception {
		String mensagem = null;

		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Contrato",
						new Object[] { numContrato });

		BigDecimal codServ = BigDecimal.ZERO;
		if (paramContSoft) {
			NativeSql queProdNat = new NativeSql(jdbcWrapper);
			// With RETEMISS "N" the lookup is by company; any other value looks up by partner.
			if ("N".equals(contratoVO.asString("RETEMISS"))) {
				mensagem = ", Empresa: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class,
						"queProdNat.sql");
				queProdNat.setNamedParameter("CODEMP", contratoVO
						.asBigDecimal("CODEMP"));
			} else {
				mensagem = ", Parceiro: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class,
						"queProdNat2.sql");
				queProdNat.setNamedParameter("CODPARC", contratoVO
						.asBigDecimal("CODPARC"));
			}
			queProdNat.setNamedParameter("CODNAT", contratoVO
					.asBigDecimal("CODNAT"));

			ResultSet rset = queProdNat.executeQuery();
			if (rset.next()) {
				codServ = rset.getBigDecimal("CODSERV");
			} else if (!cfg.convenio) {
				throw new Exception(
						"Não existe 'Natureza x Serviço x ISS' cadastrado para o Contrato: "
								+ contratoVO.asBigDecimal("NUMCONTRATO")
								+ mensagem
								+ ("N".equals(contratoVO.asString("RETEMISS"))
										? contratoVO.asBigDecimal("CODEMP")
										: contratoVO.asBigDecimal("CODPARC"))
								+ " e Natureza: "
								+ contratoVO.asBigDecimal("CODNAT") + ".");
			}
		}
		return codServ;
	}

	private BigDecimal precoServico(BigDecimal codParc, BigDecimal codProd)
			throws Exception {
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParc });

		// A partner without CODTAB falls back to paramCodTab.
		BigDecimal codTab = (parcVO.getProperty("CODTAB") == null) ? paramCodTab
				: parcVO.asBigDecimal("CODTAB");
		Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

		// Takes the table version with the latest DTVIGOR not after today. If none exists, NUTAB
		// stays zero.
		Collection<?> tabelasPreco = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper(
						"TabelaPreco",
						"this.CODTAB = ? AND this.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
						new Object[] { codTab, dtHoje }));

		BigDecimal nuTab = BigDecimal.ZERO;
		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}

		return ComercialUtils.obtemPreco2(nuTab, codProd, dtHoje);
	}

	/**
	 * Either collection may be null. Items from both go into one map, so the same user and day
	 * accumulate into one entry.
	 */
	private Map<TempoGastoDia, TempoGastoDia> preparaTempoGasto(
			Collection<DynamicVO> itensConformidade,
			Collection<DynamicVO> itensNaoConformidade) {
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = new HashMap<TempoGastoDia, TempoGastoDia>();

		if (itensConformidade != null) {
			for (Iterator<DynamicVO> it = itensConformidade.iterator(); it
					.hasNext();) {
				DynamicVO itemVO = it.next();
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		if (itensNaoConformidade != null) {
			for (Iterator<DynamicVO> it = itensNaoConformidade.iterator(); it
					.hasNext();) {
				DynamicVO itemVO = it.next();

				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		return temposGastosDia;
	}

    /**
     * Método para gerar os lotes de NFSES e NFES.
     *
     * @param nuNotas - Lista de números únicos das NFSE e NFE emitidas.
     */
    private void processaNFSE(Collection nuNotas) {
        // An empty collection returns before any query, leaving quantidadeNFSeCriadas and the
        // messages untouched.
        if (nuNotas.isEmpty()) {
            return;
        }
        try {
            Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0]", new Object[]{nuNotas}));
            //NFe em emissão normal: geração de lotes
            Collection<DynamicVO> notasNfeGerarLote = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeGerarLote = new ArrayList<BigDecimal>();
            //NFe em contingência (TPEMISNFE 2 ou 4): apenas marca a DANFE de segurança
            Collection<DynamicVO> notasNfeDanfe = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeDanfe = new ArrayList<BigDecimal>();
            //NFSe: envio de lotes por empresa
            Collection<DynamicVO> notasNfse = new ArrayList<DynamicVO>();
            Iterator<DynamicVO> ite = notas.iterator();
            while (ite.hasNext()) {
                DynamicVO cabVO = ite.next();
                // Only notes with STATUSNOTA "L" go on; any other status is skipped without a
                // message.
                if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                    continue;
                }
                // A note that is neither NFe nor NFSe falls through both branches and is not sent
                // anywhere.
                if (ComercialUtils.ehNFE(cabVO)) {
                    if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2)) {
                        notasNfeGerarLote.add(cabVO);
                        nuNotasNfeGerarLote.add(cabVO.asBigDecimal("NUNOTA"));
                    } else {
                        notasNfeDanfe.add(cabVO);
                        nuNotasNfeDanfe.add(cabVO.asBigDecimal("NUNOTA"));
                    }
                } else if (ComercialUtils.ehNFSE(cabVO)) {
                    notasNfse.add(cabVO);
                }
            }
            // One helper serves every company and batch, so the counters read after the loops are
            // totals for the whole call.
            NFSeHelpper helper = new NFSeHelpper();
            Iterator<Map.Entry<BigDecimal, List<Collection<BigDecimal>>>> entradaPacotesNotaNfse = ServicosNFeHelper.agrupaNotasPorEmpresa(notasNfse).entrySet().iterator();
            while (entradaPacotesNotaNfse.hasNext()) { //considerando cada mapa de notas por empresa
                Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotaNfseEntry = entradaPacotesNotaNfse.next();
                // Each company maps to a list of batches, and every batch is sent and then printed
                // before the next one starts.
                Iterator<Collection<BigDecimal>> itePacotesParcias = pacotesNotaNfseEntry.getValue().iterator();
                while (itePacotesParcias.hasNext()) { //recuperando as notas por lote
                    Collection<BigDecimal> pacoteParcialNotasNfse = itePacotesParcias.next();
                    helper.enviarLoteNFSe(pacoteParcialNotasNfse);
                    ImpressaoNotaHelpper impressaoHelper = helper.imprimeNFSe(pacoteParcialNotasNfse);
                    this.impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
                }
            }
            //mensagem
            this.quantidadeNFSeCriadas = helper.getQtdNFSeCriadas();
            if (helper.getQtdNFSeCriadas() > 0) {
                this.mensagens.add("Quantidade de NFSe Autorizadas: " + helper.getQtdNFSeCriadas() + ".");
                this.mensagens.add("Quantidade de RPS: " + helper.getQtdRPSGerados() + ".");
            }
            if (!notasNfeGerarLote.isEmpty()) {
                ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
                nfeHelper.gerarLotes(nuNotasNfeGerarLote);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = nfeHelper.getRelatorioServicos();
                this.mensagens.addAll(relatorioServico.getAvisos().values());
                this.impressoesSolicitadas.addAll(relatorioServico.getImpressoesSolicitadas());
            }
            // This runs even when no note is in contingency, so the empty list still reaches
            // marcarDanfeSeguranca.
            ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
            nfeHelper.marcarDanfeSeguranca(nuNotasNfeDanfe);
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = nfeHelper.getRelatorioServicos();
            this.impressoesSolicitadas.addAll(relatorioServicos.getImpressoesSolicitadas());
            this.mensagens.addAll(relatorioServicos.getAvisos().values());
        } catch (Exception e) {
            e.printStackTrace();
            String msg = (e.getMessage() == null) ? "Erro interno no processamento NFSE: " + e.getClass().getSimpleName() : e.getMessage();
            this.mensagens.add(msg);
        }
    }

    /**
     * Avalia se deve-se ou não considerar o cabeçalho como um serviço único.
     */
    private boolean usaServicoUnico(DynamicVO cabVO) throws Exception {
        return ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade);
    }

    /**
     * Neste método, deve-se criar um item (serviço unico) e mover os itens de
     * nota para tal item.
     */
    private void gravaIteServicoUnico(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        BigDecimal vlrTotItens = BigDecimal.ZERO;
        BigDecimal baseIcms = BigDecimal.ZERO;
        BigDecimal baseIpi = BigDecimal.ZERO;
        BigDecimal baseIss = BigDecimal.ZERO;
        BigDecimal baseSt = BigDecimal.ZERO;
        BigDecimal baseStSemRed = BigDecimal.ZERO;
        BigDecimal vlrIcms = BigDecimal.ZERO;
        BigDecimal vlrIpi = BigDecimal.ZERO;
        BigDecimal vlrIss = BigDecimal.ZERO;
        BigDecimal vlrSt = BigDecimal.ZERO;
        BigDecimal vlrDescItens = BigDecimal.ZERO;
        BigDecimal codTribIss = null;
        Iterator<PersistentLocalEntity> ite = itensNota.iterator();
        //Calculando os totais e marcando os itens atuais com USOPROD "D", zerando seus impostos
        while (ite.hasNext()) {
            PersistentLocalEntity persistentItemNota = ite.next();
            DynamicVO itemVO = (DynamicVO) persistentItemNota.getValueObject();
            itemVO.setProperty("USOPROD", "D");
            // Items with no CODTRIBISS are ignored here. Any two non-null codes must be equal by
            // compareTo, so 2 and 2.00 count as the same code.
            if (itemVO.asBigDecimal("CODTRIBISS") != null) {
                if (codTribIss == null) {
                    codTribIss = itemVO.asBigDecimal("CODTRIBISS");
                } else if (codTribIss.compareTo(itemVO.asBigDecimal("CODTRIBISS")) != 0) {
                    // Items met earlier in this loop have already been marked "D" and zeroed on
                    // their value objects when this is thrown.
                    throw new Exception("O agrupamento em um serviço único não suporta itens com tributações de ISS diferentes.");
                }
            }
            baseIcms = baseIcms.add(itemVO.asBigDecimalOrZero("BASEICMS"));
            baseIpi = baseIpi.add(itemVO.asBigDecimalOrZero("BASEIPI"));
            baseIss = baseIss.add(itemVO.asBigDecimalOrZero("BASEISS"));
            baseSt = baseSt.add(itemVO.asBigDecimalOrZero("BASESUBSTIT"));
            baseStSemRed = baseStSemRed.add(itemVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
            vlrIcms = vlrIcms.add(itemVO.asBigDecimalOrZero("VLRICMS"));
            vlrIpi = vlrIpi.add(itemVO.asBigDecimalOrZero("VLRIPI"));
            vlrIss = vlrIss.add(itemVO.asBigDecimalOrZero("VLRISS"));
            vlrSt = vlrSt.add(itemVO.asBigDecimalOrZero("VLRSUBST"));
            vlrDescItens = vlrDescItens.add(itemVO.asBigDecimalOrZero("VLRDESC"));
            itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
            itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
            itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
            itemVO.setProperty("BASEISS", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTSEMRED", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            itemVO.setProperty("VLRISS", BigDecimal.ZERO);
            itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
            vlrTotItens = vlrTotItens.add(itemVO.asBigDecimalOrZero("VLRTOT"));
            persistentItemNota.setValueObject((EntityVO) itemVO);
        }
        //Criando o item de serviço único com os totais
        DynamicVO itemVO = inicializaItemVO(cabVO);
        // VLRUNIT equals VLRTOT because the new item always has QTDNEG 1; items of 100 and 200
        // give 300 for both.
        itemVO.setProperty("VLRUNIT", vlrTotItens);
        itemVO.setProperty("VLRTOT", vlrTotItens);
        itemVO.setProperty("CODTRIB", BigDecimal.valueOf(41));
        // When no item had CODTRIBISS, the new item gets zero.
        itemVO.setProperty("CODTRIBISS", BigDecimalUtil.getValueOrZero(codTribIss));
        itemVO.setProperty("BASEICMS", baseIcms);
        itemVO.setProperty("BASEIPI", baseIpi);
        itemVO.setProperty("BASEISS", baseIss);
        itemVO.setProperty("BASESUBSTIT", baseSt);
        itemVO.setProperty("BASESUBSTSEMRED", baseStSemRed);
        itemVO.setProperty("VLRICMS", vlrIcms);
        itemVO.setProperty("VLRIPI", vlrIpi);
        itemVO.setProperty("VLRISS", vlrIss);
        itemVO.setProperty("VLRSUBST", vlrSt);
        // A rate is computed only for a positive base, which avoids dividing by zero. Example:
        // VLRICMS 18 over BASEICMS 100 gives 18 * 100 / 100 = 18.00. abs() keeps the rate positive
        // when the value is negative.
        if (baseIcms.doubleValue() > 0) {
            itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(vlrIcms.multiply(BigDecimal.valueOf(100)).abs().divide(baseIcms, mathCtx), 2));
        }
        if (baseIpi.doubleValue() > 0) {
            itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(vlrIpi.multiply(BigDecimal.valueOf(100)).abs().divide(baseIpi, mathCtx), 2));
        }
        if (baseIss.doubleValue() > 0) {
            itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(vlrIss.multiply(BigDecimal.valueOf(100)).abs().divide(baseIss, mathCtx), 2));
        }
        // Discount and PERCDESC are set only when both sums are positive, otherwise VLRDESC stays
        // at the zero from inicializaItemVO. Example: 15 off a 300 total gives 15 / 300 * 100 =
        // 5.00.
        if ((vlrDescItens.doubleValue() > 0) && (vlrTotItens.doubleValue() > 0)) {
            itemVO.setProperty("VLRDESC", vlrDescItens);
            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(vlrDescItens.divide(vlrTotItens, mathCtx).multiply(BigDecimalUtil.CEM_VALUE), 2));
        }
        //inicializar CFOP
        impostosHelper.atualizaCFO((br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO) itemVO.wrapInterface(
                ItemNotaVO.class));
        // The built value object never sets SEQUENCIA, so the new item's sequence is taken from
        // the created entity that follows.
        PersistentLocalEntity persistentItemNota = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
        //Registrando na TGFVAR a origem de cada item agrupado
        itemVO = (DynamicVO) persistentItemNota.getValueObject();
        ite = itensNota.iterator();
        while (ite.hasNext()) {
            persistentItemNota = ite.next();
            DynamicVO compoenenteItemVO = (DynamicVO) persistentItemNota.getValueObject();
            // Links the new item's sequence to each original item's sequence within the same note.
            incluirTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), compoenenteItemVO.asBigDecimal("SEQUENCIA"));
        }
        //somar todos os impostos dos itens.
        moveImpostosItemServicoUnico(cabVO, itemVO, jdbc);
        //Somar os demais impostos da nota
        moveOutrosImpostosItemServicoUnico(cabVO, itemVO, jdbc);
    }

    /**
     * Writes one tax row per result of the summing query onto the single service item, then
     * removes every ImpostoItemNota row of the note under any other sequence.
     */
    private void moveImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaImpostosDin = new NativeSql(jdbc);
        queSomaImpostosDin.loadSql(FaturamentoContratosServicosHelper.class, "queSomaImpostosDin.sql");
        queSomaImpostosDin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rs = null;
        try {
            rs = queSomaImpostosDin.executeQuery();
            while (rs.next()) {
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = itemVO.asBigDecimal("SEQUENCIA");
                dadosImposto.tipoImposto = rs.getInt("CODIMP");
                dadosImposto.tipoIncidencia = rs.getInt("CODINC");
                dadosImposto.setBase(rs.getBigDecimal("SOMABASE"));
                dadosImposto.CST = rs.getInt("CST");
                // The accounting value is the item total minus its discount, for example 300 - 15
                // = 285.
                dadosImposto.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBaseReduzida(rs.getBigDecimal("SOMABASERED"));
                dadosImposto.setValor(rs.getBigDecimal("SOMAVALOR"));
                // The rate is value * 100 / base, rounded to 2 places. Example: 50 over 1000 gives
                // 5.00.
                dadosImposto.setAliquota(BigDecimalUtil.getRounded(dadosImposto.getValor().multiply(BigDecimal.valueOf(100)).abs().divide(dadosImposto.getBase(), mathCtx),
                        2));
                impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, itemVO);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        //Excluir qualquer imposto de outro item
        FinderWrapper finderImpostosServicos = new FinderWrapper("ImpostoItemNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[]{itemVO.asBigDecimal(
                "SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderImpostosServicos.setMaxResults(-1);
        dwfEntityFacade.removeByCriteria(finderImpostosServicos);
    }

    /**
     * Works like moveImpostosItemServicoUnico, but on ImpostoNota: rate and TIPIMP come straight
     * from the query instead of being recomputed.
     */
    private void moveOutrosImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaOutrosImpostos = new NativeSql(jdbc);
        queSomaOutrosImpostos.loadSql(FaturamentoContratosServicosHelper.class, "queOutrosImpostos.sql");
        queSomaOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rs = null;
        try {
            rs = queSomaOutrosImpostos.executeQuery();
            while (rs.next()) {
                DynamicVO imnVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota");
                imnVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                imnVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                imnVO.setProperty("CODIMP", rs.getBigDecimal("CODIMP"));
                imnVO.setProperty("BASE", rs.getBigDecimal("SOMABASE"));
                imnVO.setProperty("VALOR", rs.getBigDecimal("SOMAVALOR"));
                imnVO.setProperty("ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
                imnVO.setProperty("TIPIMP", rs.getBigDecimal("TIPIMP"));
                dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) imnVO);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        //Excluir qualquer imposto de outro item
        FinderWrapper finderOutrosImpostosServicos = new FinderWrapper("ImpostoNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[]{itemVO.asBigDecimal(
                "SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderOutrosImpostosServicos.setMaxResults(-1);
        dwfEntityFacade.removeByCriteria(finderOutrosImpostosServicos);
    }

    /**
     * The service product and its unit come from the note's Natureza and that Natureza's Servico,
     * so both must be present. Quantity is fixed at 1 and taxes start at zero for the caller to
     * fill in.
     */
    private DynamicVO inicializaItemVO(DynamicVO cabVO) throws Exception {
        DynamicVO naturezaVO = cabVO.asDymamicVO("Natureza");
        DynamicVO servicoVO = naturezaVO.asDymamicVO("Servico");
        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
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
        //Dados de servicos
        itemVO.setProperty("CODPROD", servicoVO.asBigDecimal("CODPROD"));
        itemVO.setProperty("CODVOL", servicoVO.asString("CODVOL"));
        itemVO.setProperty("QTDNEG", BigDecimal.ONE);
        itemVO.setProperty("VLRCUS", BigDecimal.ZERO);
        return itemVO;
    }

    /**
     * NUNOTA and NUNOTAORIG are always the same note, because grouping never crosses notes. Status
     * "A" and zeroed quantities match the new item.
     */
    private void incluirTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal sequenciaOrig) throws Exception {
        DynamicVO variosPedidosVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        variosPedidosVO.setProperty("NUNOTA", nuNota);
        variosPedidosVO.setProperty("NUNOTAORIG", nuNota);
        variosPedidosVO.setProperty("SEQUENCIA", sequencia);
        variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
        variosPedidosVO.setProperty("STATUSNOTA", "A");
        variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
        variosPedidosVO.setProperty("CUSATEND", BigDecimal.ZERO);
        variosPedidosVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
        this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
    }

    /**
     * Returns MAX(SEQUENCIA) + 1 for the note. With no items MAX is null, is read as zero, and the
     * result is 1; a maximum of 7 gives 8.
     */
    private BigDecimal proximaSequenciaIte(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        BigDecimal seq = BigDecimal.ONE;
        NativeSql queMaxSeq = null;
        try {
            queMaxSeq = new NativeSql(jdbcWrapper);
            queMaxSeq.appendSql("SELECT ");
            queMaxSeq.appendSql("  MAX(SEQUENCIA) AS SEQUENCIA ");
            queMaxSeq.appendSql("FROM TGFITE ");
            queMaxSeq.appendSql("WHERE NUNOTA = :NUNOTA ");
            queMaxSeq.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queMaxSeq.executeQuery();
            if (rset.next()) {
                seq = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")).add(seq);
            }
        } finally {
            // Releases the query's resources even when the query fails.
            NativeSql.releaseResources(queMaxSeq);
        }
        return seq;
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

	/**
	 * Settings for one billing run. dtIni/dtFim span the reference month and dtIniNeg/dtFimNeg
	 * span the billing month. Each pair is derived from dtRef or dtFat respectively.
	 */
	public final static class ConfiguracaoFaturamento {
		private BigDecimal codCtaBco;
		private BigDecimal codEmp;
		private BigDecimal codObsPadrao;
		private BigDecimal codParc;
		/**
		 * The three type codes default to zero, not null, so readers get a number even when no
		 * setter ran.
		 */
		private BigDecimal codTipOper = BigDecimal.ZERO;
		private BigDecimal codTipTit = BigDecimal.ZERO;
		private BigDecimal codTipVenda = BigDecimal.ZERO;
		private String serie;
		private Timestamp dtFat;
		private Timestamp dtFim;
		private Timestamp dtFimNeg;
		private Timestamp dtIni;
		private Timestamp dtIniNeg;
		private Timestamp dtReajuste;
		/**
		 * Defaults to one day past the end of the current month, so an unconfigured run refers to
		 * the following month. dtIni and dtFim are derived from this value on first read.
		 */
		private Timestamp dtRef = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(System.currentTimeMillis()), 1, Calendar.DAY_OF_MONTH));
		private boolean agruparContratos;
		private boolean calculaISSPeloContrato;
		private boolean chkOSExecPed;
		private boolean chkOSExecutada;
		private boolean chkOSFechada;
		private boolean chkParcelaFin;
		private boolean chkTotal;
		private boolean confirmaNota;
		private boolean considerarDtRefGerarProv;
		private boolean convenio;
		private boolean copiarObsItensContrato;
		private boolean gerarFinTipNeg;
		private boolean gerarRateioPorCriterioNota;
		private boolean gerarUnicaFatura;
		private boolean impostosMensais;
		private boolean proRata;
		private boolean taxaBoleta;
		private boolean usarSerieMaiuscula;
		private boolean usarTipNegContrato;

		public BigDecimal getCodCtaBco() {
			return codCtaBco;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodObsPadrao() {
			return codObsPadrao;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public BigDecimal getCodTipVenda() {
			return codTipVenda;
		}

		public Timestamp getDtFat() {
			return dtFat;
		}

		/**
		 * Derived once from dtRef's month and then cached. If dtRef is null this returns null
		 * instead of deriving.
		 */
		public Timestamp getDtFim() {
			if (dtFim == null && dtRef != null)
				dtFim = new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
			return dtFim;
		}

		/**
		 * Reads dtFat when dtFimNeg is unset, so dtFat must be set first. Its field starts as
		 * null.
		 */
		public Timestamp getDtFimNeg() {
			if (dtFimNeg == null)
				dtFimNeg = new Timestamp(TimeUtils.getMonthEnd(dtFat.getTime()));
			return dtFimNeg;
		}

		/**
		 * Cached like getDtFim. A later change to dtRef through setDtRef replaces it, but
		 * assigning the field any other way does not.
		 */
		public Timestamp getDtIni() {
			if (dtIni == null && dtRef != null)
				dtIni = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
			return dtIni;
		}

		/**
		 * Same precondition as getDtFimNeg: dtFat must be set unless dtIniNeg was given directly.
		 */
		public Timestamp getDtIniNeg() {
			if (dtIniNeg == null)
				dtIniNeg = new Timestamp(TimeUtils.getMonthStart(dtFat.getTime()));
			return dtIniNeg;
		}

		public Timestamp getDtReajuste() {
			return dtReajuste;
		}

		public Timestamp getDtRef() {
			return dtRef;
		}

		public String getSerie() {
			return serie;
		}

		public boolean isAgruparContratos() {
			return agruparContratos;
		}

		public boolean isCalculaISSPeloContrato() {
			return calculaISSPeloContrato;
		}

		public boolean isChkOSExecPed() {
			return chkOSExecPed;
		}

		public boolean isChkOSExecutada() {
			return chkOSExecutada;
		}

		public boolean isChkOSFechada() {
			return chkOSFechada;
		}

		public boolean isChkParcelaFin() {
			return chkParcelaFin;
		}

		public boolean isChkTotal() {
			return chkTotal;
		}

		public boolean isConfirmaNota() {
			return confirmaNota;
		}

		public boolean isConsiderarDtRefGerarProv() {
			return considerarDtRefGerarProv;
		}

		public boolean isConvenio() {
			return convenio;
		}

		public boolean isCopiarObsItensContrato() {
			return copiarObsItensContrato;
		}

		public boolean isGerarFinTipNeg() {
			return gerarFinTipNeg;
		}

		public boolean isGerarRateioPorCriterioNota() {
			return gerarRateioPorCriterioNota;
		}

		public boolean isGerarUnicaFatura() {
			return gerarUnicaFatura;
		}

		public boolean isImpostosMensais() {
			return impostosMensais;
		}

		public boolean isProRata() {
			return proRata;
		}

		public boolean isTaxaBoleta() {
			return taxaBoleta;
		}

		public boolean isUsarSerieMaiuscula() {
			return usarSerieMaiuscula;
		}

		public boolean isUsarTipNegContrato() {
			return usarTipNegContrato;
		}

		public void setAgruparContratos(boolean agruparContratos) {
			this.agruparContratos = agruparContratos;
		}

		public void setCalculaISSPeloContrato(boolean calculaISSPeloContrato) {
			this.calculaISSPeloContrato = calculaISSPeloContrato;
		}

		public void setChkOSExecPed(boolean chkOSExecPed) {
			this.chkOSExecPed = chkOSExecPed;
		}

		public void setChkOSExecutada(boolean chkOSExecutada) {
			this.chkOSExecutada = chkOSExecutada;
		}

		public void setChkOSFechada(boolean chkOSFechada) {
			this.chkOSFechada = chkOSFechada;
		}

		public void setChkParcelaFin(boolean chkParcelaFin) {
			this.chkParcelaFin = chkParcelaFin;
		}

		public void setChkTotal(boolean chkTotal) {
			this.chkTotal = chkTotal;
		}

		public void setCodCtaBco(BigDecimal codCtaBco) {
			this.codCtaBco = codCtaBco;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodObsPadrao(BigDecimal codObsPadrao) {
			this.codObsPadrao = codObsPadrao;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public void setCodTipTit(BigDecimal codTipTit) {
			this.codTipTit = codTipTit;
		}

		public void setCodTipVenda(BigDecimal codTipVenda) {
			this.codTipVenda = codTipVenda;
		}

		public void setConfirmaNota(boolean confirmaNota) {
			this.confirmaNota = confirmaNota;
		}

		public void setConsiderarDtRefGerarProv(boolean considerarDtRefGerarProv) {
			this.considerarDtRefGerarProv = considerarDtRefGerarProv;
		}

		public void setConvenio(boolean convenio) {
			this.convenio = convenio;
		}

		public void setCopiarObsItensContrato(boolean copiarObsItensContrato) {
			this.copiarObsItensContrato = copiarObsItensContrato;
		}

		/**
		 * Also overwrites dtIniNeg and dtFimNeg with the month of dtFat, so setDtIniNeg and
		 * setDtFimNeg take effect only if called after this. A null dtFat gives the month of
		 * TimeUtils.getZeroDate().
		 */
		public void setDtFat(Timestamp dtFat) {
			this.dtIniNeg = dtFat == null ? new Timestamp(TimeUtils.getMonthStart(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthStart(dtFat.getTime()));
			this.dtFimNeg = dtFat == null ? new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthEnd(dtFat.getTime()));
			this.dtFat = dtFat;
		}

		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public void setDtFimNeg(Timestamp dtFimNeg) {
			this.dtFimNeg = dtFimNeg;
		}

		public void setDtIni(Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public void setDtIniNeg(Timestamp dtIniNeg) {
			this.dtIniNeg = dtIniNeg;
		}

		public void setDtReajuste(Timestamp dtReajuste) {
			this.dtReajuste = dtReajuste;
		}

		/**
		 * Also overwrites dtIni and dtFim with the first and last moments of dtRef's month, so any
		 * custom range set earlier is lost. Call setDtIni or setDtFim after this one. A null dtRef
		 * gives the month of TimeUtils.getZeroDate().
		 */
		public void setDtRef(Timestamp dtRef) {
			this.dtIni = dtRef == null ? new Timestamp(TimeUtils.getMonthStart(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
			this.dtFim = dtRef == null ? new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getZeroDate())) : new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
			this.dtRef = dtRef;
		}

		public void setGerarFinTipNeg(boolean gerarFinTipNeg) {
			this.gerarFinTipNeg = gerarFinTipNeg;
		}

		public void setGerarRateioPorCriterioNota(boolean gerarRateioPorCriterioNota) {
			this.gerarRateioPorCriterioNota = gerarRateioPorCriterioNota;
		}

		public void setGerarUnicaFatura(boolean gerarUnicaFatura) {
			this.gerarUnicaFatura = gerarUnicaFatura;
		}

		public void setImpostosMensais(boolean impostosMensais) {
			this.impostosMensais = impostosMensais;
		}

		public void setProRata(boolean proRata) {
			this.proRata = proRata;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setTaxaBoleta(boolean taxaBoleta) {
			this.taxaBoleta = taxaBoleta;
		}

		public void setUsarSerieMaiuscula(boolean usarSerieMaiuscula) {
			this.usarSerieMaiuscula = usarSerieMaiuscula;
		}

		public void setUsarTipNegContrato(boolean usarTipNegContrato) {
			this.usarTipNegContrato = usarTipNegContrato;
		}
	}

	public static class DadosParcelaAdicional {
		private BigDecimal numContrato;
		private BigDecimal qtdGerarPrev;
		private BigDecimal sequencia;
		private BigDecimal valor;

		public DadosParcelaAdicional(BigDecimal numContrato, BigDecimal sequencia, BigDecimal valor, BigDecimal qtdGerarPrev) {
			this.numContrato = numContrato;
			this.sequencia = sequencia;
			this.valor = valor;
			this.qtdGerarPrev = qtdGerarPrev;

			// Checked after assignment, so a null key part always aborts construction. Later
			// setters are not checked.
			if (numContrato == null || sequencia == null)
				throw new IllegalStateException("Erro interno: a chave da parcela adicional não pode ter elementos nulos.");
		}

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public BigDecimal getQtdGerarPrev() {
			return qtdGerarPrev;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public BigDecimal getValor() {
			return valor;
		}

		@Override
		public int hashCode() {
			// The hash comes from the contract number and sequence only. valor and qtdGerarPrev
			// can change without moving the object in a hash table.
			return numContrato.hashCode() + sequencia.hashCode();
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public void setQtdGerarPrev(BigDecimal qtdGerarPrev) {
			this.qtdGerarPrev = qtdGerarPrev;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
	}

	private static class RateioAgrupamento {
		private BigDecimal CODCENCUS;
		private BigDecimal CODNAT;
		private BigDecimal CODPROJ;
		private BigDecimal PERCRATEIO;
		private BigDecimal VALOR;

		/**
		 * PERCRATEIO and VALOR start as null. Only the three codes form the grouping key.
		 */
		public RateioAgrupamento(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
			this.CODNAT = codNat;
			this.CODCENCUS = codCenCus;
			this.CODPROJ = codProj;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			else {
				RateioAgrupamento obj = (RateioAgrupamento) o;
				if (isCodNatEqual(obj) && isCodCenCusEqual(obj) && isCodProjEqual(obj))
					return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// A null code hashes like zero. A null and a zero then share a bucket but still differ
			// in equals.
			int zeroHash = BigDecimal.ZERO.hashCode();
			int codNatHash = CODNAT == null ? zeroHash : CODNAT.hashCode();
			int codCenCusHash = CODCENCUS == null ? zeroHash : CODCENCUS.hashCode();
			int codProjHash = CODPROJ == null ? zeroHash : CODPROJ.hashCode();
			return codNatHash + codCenCusHash + codProjHash;

		}

		private boolean isCodCenCusEqual(RateioAgrupamento o) {
			// compareTo ignores scale, so codes 1 and 1.00 count as equal. Two nulls are equal,
			// but null never equals a value.
			return (CODCENCUS == o.CODCENCUS) || (CODCENCUS != null && o.CODCENCUS != null && CODCENCUS.compareTo(o.CODCENCUS) == 0);
		}

		private boolean isCodNatEqual(RateioAgrupamento o) {
			return (CODNAT == o.CODNAT) || (CODNAT != null && o.CODNAT != null && CODNAT.compareTo(o.CODNAT) == 0);
		}

		private boolean isCodProjEqual(RateioAgrupamento o) {
			return (CODPROJ == o.CODPROJ) || (CODPROJ != null && o.CODPROJ != null && CODPROJ.compareTo(o.CODPROJ) == 0);
		}
	}

	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			// Both key parts are rejected when null, so equals and hashCode can dereference them
			// without checks.
			if (dataExec == null || codUsu == null)
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");

			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;

			TempoGastoDia t = (TempoGastoDia) o;
			// Timestamp.equals compares the exact instant, nanoseconds included, so two executions
			// on the same day share a key only if the caller passes identical timestamps.
			// BigDecimal.equals also compares scale, so 1 and 1.0 are different users.
			return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares, keeping equal keys in the same
			// hash bucket.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	private static class Item {
		private BigDecimal codProd;
		private BigDecimal cnae;
		private BigDecimal codLst;
		private String codTribMuniss;
		private DynamicVO itemVO;

		/**
		 * The setters are used here so the null replacements also apply to constructor arguments.
		 * itemVO is kept as given.
		 */
		public Item(BigDecimal codProd, BigDecimal cnae, BigDecimal codLst, String codTribMuniss, DynamicVO itemVO) {
			setCodProd(codProd);
			setCnae(cnae);
			setCodLst(codLst);
			setCodTribMuniss(codTribMuniss);
			this.itemVO = itemVO;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCnae() {
			return cnae;
		}

		public void setCnae(BigDecimal cnae) {
			// A null CNAE becomes -1, so getCnae never returns null.
			this.cnae = (cnae != null) ? cnae : BigDecimal.valueOf(-1);
		}

		public BigDecimal getCodLst() {
			return codLst;
		}

		public void setCodLst(BigDecimal codLst) {
			// A null code becomes -1, following the same rule as cnae.
			this.codLst = (codLst != null) ? codLst : BigDecimal.valueOf(-1);
		}

		public String getCodTribMuniss() {
			return codTribMuniss;
		}

		public void setCodTribMuniss(String codTribMuniss) {
			// A null becomes the empty string, so getCodTribMuniss never returns null.
			this.codTribMuniss = (codTribMuniss != null) ? codTribMuniss : "";
		}

		public DynamicVO getItemVO() {
			return itemVO;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
	}
}
