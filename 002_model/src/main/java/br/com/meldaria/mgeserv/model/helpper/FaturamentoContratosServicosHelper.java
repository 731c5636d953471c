package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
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
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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

// Contract billing helper: builds invoice items for contract services, applies pro-rata and
// partial-period rules, orders items by tax classification, and recalculates invoice taxes and totals.
/**
 * Helper for billing service contracts. cfg supplies dates such as dtRef, and database work goes
 * through the DWF entity facade.
 * <p>
 * Per-call results live in fields that each billing method resets, so one instance must not run
 * two billings at once.
 * <p>
 * Bills service orders from their source notes. faturasGeradas and mensagens are rebuilt on each
 * billing call, and cfg must be set before faturarServicosConformidade runs.
 * <p>
 * The cfg and param flags decide which filters and rewrites go into each built query, so they must
 * be set before any method runs.
 * <p>
 * Builds note headers (CabecalhoNota) for contract service billing; the fields on cfg and the
 * param flags decide dates, series, fees and which checks run.
 * <p>
 * Holds the system parameters loaded by inicializaParametros and the steps that write invoice
 * items, TCSFAT links and financial provisions when billing contracts. The mensagens collection
 * must be set before the parameters are loaded, because warnings are added to it there.
 */
public class FaturamentoContratosServicosHelper
{

  /**
   * Per-partner totals of overdue financial titles, as filled by getFinPendentesParceiros.
   */
  private static class FinanceiroInfo
  {
    BigDecimal vlrFinPend;
    int qtdFinPend;
  }

  /*
   * Variáveis e constantes
   */

  /**
   * Shared precision for BigDecimal arithmetic: 32 significant digits, rounding halves away from
   * zero.
   */
  private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
  // horário padrão do contrato de acesso especial
  private static final BigDecimal BURNS_HORA_INICIO = BigDecimal.valueOf(700); // 07h00
  private static final BigDecimal BURNS_HORA_FINAL = BigDecimal.valueOf(2000); // 20h00
  /**
   * Daily allowance of 9 hours, compared in minutes (540) against the day's accumulated time.
   */
  private static final BigDecimal BURNS_HORAS_DIA = BigDecimal.valueOf(9); // 9h
  private static final String TIPFATSERV_OS_FECHADA = "F";
  private static final String TIPFATSERV_OS_EXECUTADA = "A";
  private static final String TIPFATSERV_OS_PARCELA_FIN = "P";
  private static final String TIPFATSERV_TOTAL_SERV = "S";
  private static final String TIPFATSERV_TOTAL_SERV_E_CENTRAL = "U";
  // parâmetros do sistema utilizados
  private BigDecimal paramCodTab;
  private BigDecimal paramServArredonda;
  private Collection<String> mensagens;
  private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
  private Collection<ImpressaoSolicitada> impressoesSolicitadas;
  private Collection<BigDecimal> notasImpressaoOpcional;
  private Collection<BigDecimal> faturasGeradas;
  private List<BigDecimal> financeirosGerados;
  private ConfiguracaoFaturamento cfg;
  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
  private ImpostosHelpper impostosHelper;
  private List<BigDecimal> paramParceirosSemArredondamentoHoras;
  private List<BigDecimal> paramProjetosSemArredondamentoHoras;
  /**
   * Provisional financial NUFINs recorded per generated NUNOTA; they receive the note's NUMNOTA
   * once it is confirmed.
   */
  private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
  /**
   * Holds the NUFINs of provisions settled during this run, so several notes can share one
   * period's provision.
   */
  private Set<BigDecimal> provisoesBaixadasNaTransacao;
  private Map<BigDecimal, Boolean> temRestricaoPorTop;
  private String paramTipJuroTaxaBoleta;
  private boolean fatParcial;
  // Parâmetros
  private boolean paramBilFaixa;
  private boolean paramBilPrevZero;
  private boolean paramBuscaIssRetidoContrato;
  private boolean paramCalculaIssPeloContrato;
  private boolean paramContProv;
  private boolean paramIgiMarqFinTop;
  private boolean paramContSoft;
  private boolean paramExibeParcelaFaturamento;
  private boolean paramFaturarQtdPorPreco;
  private boolean paramUsaQtdContratoNota;
  private boolean paramGerarImpostosNoFinanceiro;
  private boolean paramIMPSERVPED;
  private boolean paramMetodo;
  private boolean paramNovoReajuste;
  private boolean paramPrimFatParcial;
  private boolean paramServComplAtualizaQtdAtendida;
  private boolean paramTaxaNaNota;
  private boolean paramTransfVenc;
  private boolean paramfatContDia1;
  private boolean paramfatContSeq;
  private double paramVlrMinCalIRF;
  private int diasFatParcial;
  private int paramCargaHoraria;
  private int paramQtdMesProvFatC;
  private int paramTopFaturamentoContratos;
  private int paramTpvFaturamentoContratos;
  private int paramPeriodoParcelasMax;
  private int paramMaxLoteFatCont;
  private int quantidadeNFSeCriadas;
  private int quantidadeNotasContrato;
  private int quantidadeEmailsEnviados;
  private double paramPercComissaoMax;
  private int paramTipFaturamentoContrato;
  private boolean paramGrupoFaturamentoContrato;
  private boolean paramFaturamentoProRata;
  private boolean paramRenegociacaoAutomatica;
  private boolean paramUtilizaAutorizacaoSubOS;
  private boolean paramCalcularImpostosViaProcedure;
  private boolean financeirosRenegociados;
  /**
   * Written by gravaCab and left holding the note value, including any slip fee;
   * gravaCabParcelaAdicional uses its own local of the same name and leaves this field
   * untouched.
   */
  private double vlrProp;
  private boolean paramConsideraImpRetidoNota;
  private Map<String, DynamicVO> cacheTops;
  private boolean paramSomaImpostosRetidosValorFinanceiro;
  private boolean paramUsaContratoGrupoComoBaseFaturamento;
  private boolean paramFaturarProRataSemGrupoIsolado;

  public FaturamentoContratosServicosHelper() throws Exception
  {
    this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    this.mensagens = new ArrayList<>();
    this.liberacoesSolicitadas = new ArrayList<>();
    this.impressoesSolicitadas = new ArrayList<>();
    this.notasImpressaoOpcional = new ArrayList<>();
    this.financeirosGerados = new ArrayList<>();
    this.faturasGeradas = new ArrayList<>();
    this.financeirosProvPorNota = new HashMap<>();
    this.provisoesBaixadasNaTransacao = new HashSet<>();
    this.temRestricaoPorTop = new HashMap<>();
    this.cacheTops = new HashMap<>();

    this.fatParcial = false;

    this.financeirosRenegociados = false;

    this.quantidadeNFSeCriadas = 0;
    this.quantidadeNotasContrato = 0;
    this.diasFatParcial = 0;
    this.quantidadeEmailsEnviados = 0;

    this.cfg = new FaturamentoContratosServicosHelper.ConfiguracaoFaturamento();
    this.impostosHelper = new ImpostosHelpper();
    // Runs last, after every collection and helper above has been created.
    inicializaParametros();
  }


  /**
   * Appends filters to a query over TGFCAB aliased as CAB. CODPARC and CODEMP go into the SQL text
   * as literals, so params receives only the central-certification filter values. Null codParc or
   * codEmp adds no filter.
   */
  public static void adicionaFiltroQueryServicos(StringBuffer sql, Collection<?> params, ConfiguracaoFaturamento cfg) {

    if (cfg.codParc != null) {
      sql
          .append("   AND CAB.CODPARC = ").append(cfg.codParc);
    }
    if (cfg.codEmp != null) {
      sql
          .append("   AND CAB.CODEMP = ").append(cfg.codEmp);
    }
    // The central filter is built only when an authenticated user is present. Any failure while
    // building it is rethrown unchecked as IllegalStateException.
    if (AuthenticationInfo.getCurrentOrNull() != null) {
      try {
        CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "CAB", AuthenticationInfo.getCurrent().getUserID());
        if (filtro != null && StringUtils.isNotEmpty(filtro.getWhere())) {
          sql.append(" AND ").append(filtro.getWhere());
          if (params != null && filtro.getParametros() != null) params.addAll(filtro.getParametros());
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

  }

  /**
   * Builds the contract-billing settings. CODTIPOPER, CODTIPTIT and CODTIPVENDA are required and
   * make this throw when absent. CODCTABCOINT and CODOBSPADRAO fall back to zero, and the other
   * attributes stay null or false when missing.
   */
  public static FaturamentoContratosServicosHelper.ConfiguracaoFaturamento buildCfgFromXML(Element config) throws Exception {
    FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg = new FaturamentoContratosServicosHelper.ConfiguracaoFaturamento();

    cfg.setConsiderarDtRefGerarProv(XMLUtils.
        getAttributeAsBoolean(config, "CONSIDERAR_DTREFERENCIA"));
    cfg.setCodTipOper(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPOPER"));
    cfg.setCodTipTit(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPTIT"));
    cfg.setCodTipVenda(XMLUtils.getRequiredAttributeAsBigDecimal(config, "CODTIPVENDA"));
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

    cfg.setTopTemVaOuVtNoContrato(XMLUtils.getAttributeAsBoolean(config, "topTemVaOuVtNoContrato"));
    cfg.setDtMesReferenciaVtInsumos(XMLUtils.getAttributeAsTimestamp(config, "dtMesReferenciaVtInsumos"));
    cfg.setDtMesReferenciaVa(XMLUtils.getAttributeAsTimestamp(config, "dtMesReferenciaVa"));
    // The VT/VA reference months default to dtReferencia only when the TOP has VA or VT on the
    // contract. Otherwise a missing attribute leaves them null.
    if(cfg.isTopTemVaOuVtNoContrato()) {
	    if(cfg.getDtMesReferenciaVtInsumos() == null)
	    	cfg.setDtMesReferenciaVtInsumos(cfg.getDtRef());
	    
	    if(cfg.getDtMesReferenciaVa() == null)
	    	cfg.setDtMesReferenciaVa(cfg.getDtRef());
    } 

    return cfg;
  }

  /**
   * Builds the settings for standalone services. Unlike buildCfgFromXML, no attribute is required
   * here, CODTIPVENDA included.
   */
  public static FaturamentoContratosServicosHelper.ConfiguracaoFaturamento buildCfgServicosAvulsosFromXML(Element config) throws Exception {
    FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg = new FaturamentoContratosServicosHelper.ConfiguracaoFaturamento();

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
   * Builds one "servico" element per row of the UNION ALL of the selected service queries. Each
   * element gets the partner's overdue-finance count and total.
   */
  public static Element buildServicosAvulsosDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO.CompiledCriteria compiledCriteria = null;
    // A personal filter with an empty expression is ignored. Otherwise it becomes a correlated
    // EXISTS on NUNOTA against CabecalhoNota.
    if (personalFilter != null) {
      String expression = XMLUtils.getContentAsString(
          XMLUtils.getRequiredChild(personalFilter, "expression"));
      if (!StringUtils.isEmpty(expression)) {
        Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));

        EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
      }
    }
    StringBuffer queFaturamento = new StringBuffer();
    StringBuffer personalFilterSql = new StringBuffer();
    // params is a positional list. Each branch appends dtIni and dtFim, then its central-filter
    // values, then the personal-filter values. The personal filter is repeated in every UNION ALL
    // branch, so its values are added once per branch.
    Collection<Object> params = new ArrayList<>();
    Collection<Object> personalFilterParams = new ArrayList<>();

    if (compiledCriteria != null) {
      personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
      if (!StringUtils.isEmpty(compiledCriteria.getFrom())) personalFilterSql.append(compiledCriteria.getFrom());
      personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
      if (!StringUtils.isEmpty(compiledCriteria.getWhere()))
        personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
      personalFilterSql.append(" ) ");
      for (Object param : compiledCriteria.getParams()) {
        personalFilterParams.add(param);
      }
    }
    // This is an else-if, so at most one queMedicao branch runs. cOSExecPed wins when both it and
    // cOSExecutada are set.
    if (cfg.chkOSExecPed) {
      StringBuffer queMedicao = loadTextFile("queMedicao.sql");
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      adicionaFiltroQueryServicos(queMedicao, params, cfg);
      // These text replacements only take effect when the loaded SQL contains these fragments
      // exactly as written, so edits to queMedicao.sql must keep them.
      StringUtils.replaceString("OSE.NUMOS * 1.0", "0.0", queMedicao, true);
      StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queMedicao, true);

      queFaturamento.append(queMedicao);
      queFaturamento.append(personalFilterSql);
      params.addAll(personalFilterParams);
    } else if (cfg.chkOSExecutada) {
      StringBuffer queMedicao = loadTextFile("queMedicao.sql");
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      adicionaFiltroQueryServicos(queMedicao, params, cfg);
      queFaturamento.append(queMedicao);
      queFaturamento.append(personalFilterSql);
      params.addAll(personalFilterParams);
    }
    if (cfg.chkOSFechada) {
      StringBuffer queOSFechada = loadTextFile("queOSFechada.sql");
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      adicionaFiltroQueryServicos(queOSFechada, params, cfg);
      // UNION ALL is inserted only between branches, never before the first one.
      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(queOSFechada);
      queFaturamento.append(personalFilterSql);
      params.addAll(personalFilterParams);
    }

    if (cfg.chkParcelaFin) {
      StringBuffer quePorVencto = loadTextFile("quePorVencto.sql");
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      adicionaFiltroQueryServicos(quePorVencto, params, cfg);

      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(quePorVencto);
      queFaturamento.append(personalFilterSql);
      params.addAll(personalFilterParams);
    }
    if (cfg.chkTotal) {
      StringBuffer queFatTotal = loadTextFile("queFatTotal.sql");
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      adicionaFiltroQueryServicos(queFatTotal, params, cfg);
      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(queFatTotal);
      queFaturamento.append(personalFilterSql);
      params.addAll(personalFilterParams);
    }

    // This replaces a marker comment that may appear in any of the loaded queries. It applies to
    // the whole combined text, so every branch containing the marker gets the authorization
    // filter.
    if (MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os")) {
      StringUtils.replaceString("/* $filtro_OS_autorizadas$ */",
          " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.AUTORIZADO = 'S') ",
          queFaturamento, true);
    }

    // This sorts the combined UNION ALL result by its first two columns, not a single branch.
    queFaturamento.append("ORDER BY 1, 2");
    Element servicosAvulsos = new Element("servicosAvulsos");
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet rset = null;
    try {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      sql = new NativeSql(jdbc);
      sql.appendSql(queFaturamento.toString());
      sql.addParameter(params);
      rset = sql.executeQuery();
      ResultSetMetaData rsetMetaData = rset.getMetaData();
      Collection<String> columnNames = new ArrayList<>();
      // JDBC column indexes start at 1. Labels are used so that column aliases become the element
      // names.
      for (int i = 1; i <= rsetMetaData.getColumnCount(); ++i) {
        columnNames.add(rsetMetaData.getColumnLabel(i));
      }

      // Pending finance is looked up once per partner
      Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<>();
      while (rset.next()) {
        Element servicoAvulso = new Element("servico");
        for (String columnName : columnNames) {
          XMLUtils.addContentElement(servicoAvulso, columnName, rset);
        }
        BigDecimal codParc = rset.getBigDecimal("CODPARC");

        // A null CODPARC is also cached, because HashMap accepts null keys.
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
      // Resources are released in this order whether or not the query or the XML building throws.
      NativeSql.releaseResources(sql);
      JdbcUtils.closeResultSet(rset);
      JdbcWrapper.closeSession(jdbc);
    }

    return servicosAvulsos;
  }

  /**
   * Sums and counts a partner's overdue open titles: not settled, not provisional, RECDESP above
   * zero, and due before today, comparing dates only.
   */
  private static FinanceiroInfo getFinPendentesParceiros(EntityFacade dwfEntityFacade, BigDecimal codParc) throws Exception, SQLException {
    ResultSet rsetFin = null;
    NativeSql sqlFinanc = null;
    int qtdFinPend = 0;
    BigDecimal vlrFinPend = BigDecimal.ZERO;
    FinanceiroInfo finInfo;

		try {
			sqlFinanc = new NativeSql(dwfEntityFacade.getJdbcWrapper());

			// An aggregate with no GROUP BY always returns one row. When nothing matches, COUNT is
			// 0 and SUM is NULL, so vlrFinPend becomes null rather than zero in that case.
			sqlFinanc.appendSql(" SELECT SUM(VLRDESDOB) AS VALOR, COUNT(1) AS QUANTIDADE");

			sqlFinanc.appendSql(" FROM TGFFIN ");

			sqlFinanc.appendSql(" WHERE\tDHBAIXA IS NULL AND PROVISAO = 'N' AND RECDESP > 0");

			sqlFinanc.appendSql(" AND CODPARC = ? ");
			sqlFinanc.appendSql(" AND onlydate(DTVENC) < onlydate(dbDate()) ");

			sqlFinanc.addParameter(codParc);

			rsetFin = sqlFinanc.executeQuery();

			if (rsetFin.next()) {
				qtdFinPend = rsetFin.getInt("QUANTIDADE");
				vlrFinPend = rsetFin.getBigDecimal("VALOR");
			}

			finInfo = new FinanceiroInfo();
			finInfo.qtdFinPend = qtdFinPend;
			finInfo.vlrFinPend = vlrFinPend;
		} finally {
			NativeSql.releaseResources(sqlFinanc);
      JdbcUtils.closeResultSet(rsetFin);
    }

    return finInfo;
  }

	public static Element buildServicosComplementaresDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter) throws Exception{
	
		Element servicosComplementares = new Element("servicosComplementares");
	
		// Without chkOSExecutada the result is an empty "servicosComplementares" element.
		if(!cfg.chkOSExecutada){
			return servicosComplementares;
		}
			
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO.CompiledCriteria compiledCriteria = null;
		
		if(personalFilter != null){
			String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
			if(!StringUtils.isEmpty(expression)){
				Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
			}
		}
		
		StringBuffer personalFilterSql = new StringBuffer();
		Collection<Object> personalFilterParams = new ArrayList<Object>();
		
		// The personal filter, compiled against CabecalhoNota, becomes an EXISTS subquery tied to
		// each row through CAB.NUNOTA. Its parameters go into personalFilterParams.
		if(compiledCriteria != null){
			personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
			if(!StringUtils.isEmpty(compiledCriteria.getFrom())){
				personalFilterSql.append(compiledCriteria.getFrom());
			}
			personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
			if(!StringUtils.isEmpty(compiledCriteria.getWhere())){
				personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
			}
			personalFilterSql.append(" ) ");
			for(Object param : compiledCriteria.getParams()){
				personalFilterParams.add(param);
			}
		}
			
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		
		try{

			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.loadSql(FaturamentoContratosServicosHelper.class, "queNCMedicao.sql");
			// With this parameter on, the placeholder comment in the query is replaced so only OS
			// items with an authorized TCSAFO record are listed.
			if(MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os")){
				StringUtils.replaceString("/* $filtro_OS_autorizadas$ */", " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ", sql.getSqlBuf(), true);
			}

			adicionaFiltroQueryServicos(sql.getSqlBuf(), personalFilterParams, cfg);

			// The personal filter text is appended after the service filters. The positional
			// parameters are bound in the order of personalFilterParams.
			sql.getSqlBuf().append(personalFilterSql);

			sql.setNamedParameter("DATINI", cfg.dtIni);
			sql.setNamedParameter("DATFIM", cfg.dtFim);

			sql.addParameter(personalFilterParams);
			rset = sql.executeQuery();

			ResultSetMetaData rsetMetaData = rset.getMetaData();
			Collection<String> columnNames = new ArrayList<String>();
			for(int i = 1 ; i <= rsetMetaData.getColumnCount() ; i++){
				columnNames.add(rsetMetaData.getColumnLabel(i));
			}
			
			Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<BigDecimal, FinanceiroInfo>();

			while(rset.next()){
				
				Element servicoComplementar = new Element("servico");
				// Each row becomes a "servico" element with one child per result column label,
				// plus QTDFINPEND and VLRFINPEND.
				for(String columnName : columnNames){
					XMLUtils.addContentElement(servicoComplementar, columnName, rset);
				}

				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				// Pending financial data is looked up once per CODPARC and reused for the
				// partner's other rows.
				FinanceiroInfo finInfo = financeirosPorParceiro.get(codParc);
				if (finInfo == null) {
					finInfo = getFinPendentesParceiros(dwfEntityFacade, codParc);
					financeirosPorParceiro.put(codParc, finInfo);
				}
				
				XMLUtils.addContentElement(servicoComplementar, "QTDFINPEND", Integer.valueOf(finInfo.qtdFinPend));
				XMLUtils.addContentElement(servicoComplementar, "VLRFINPEND", finInfo.vlrFinPend);
				
				servicosComplementares.addContent(servicoComplementar);
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		
		return servicosComplementares;
		
	}

	/**
	 * Atualiza cidade ISS
	 * 
	 * @param nuNota
	 * @throws Exception
	 */
	public void atualizaCidadeISS(BigDecimal nuNota) throws Exception{
		// The city is changed only when the CNAE/contract-city parameter is off and ISS is
		// withheld. The note then takes the partner's CODCID.
		if(!MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato")){
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
			if("S".equals(cabVO.asString("ISSRETIDO"))){
				cabVO.setProperty("CODCID", cabVO.asDymamicVO("Parceiro").asBigDecimal("CODCID"));
				cabEntity.setValueObject((EntityVO)cabVO);
			}
		}
	}

	 /**
	  * Calcula desconto liberado dos contratos
	  * @param contratos
	  * @param jdbcWrapper
	  * @return
	  * @throws Exception
	  */
	 public Map<BigDecimal,BigDecimal> calculaDescLib(Collection<BigDecimal> contratos, JdbcWrapper jdbcWrapper) throws Exception{
		 Map<BigDecimal,BigDecimal> valores = new HashMap<BigDecimal, BigDecimal>();
		 if(contratos.isEmpty()){
			 return valores;
		 }
		 // When paramBilFaixa is off the map stays empty. When it is on, every requested contract
		 // starts at zero so it has an entry even without a released discount.
		 if(paramBilFaixa){
			 StringBuffer contratosBuff = new StringBuffer();
			 contratosBuff.append(" IN (");
			
			 /* Coloca cada um dos contratos sendo iterado na lista */
			 Iterator<BigDecimal> iterator = contratos.iterator();
			 while (iterator.hasNext()){
				 BigDecimal numContrato = iterator.next();
				 valores.put(numContrato, BigDecimal.ZERO);
				 contratosBuff.append(numContrato);
				 if (iterator.hasNext()){
					 contratosBuff.append(',');
				 }
			 }

			 contratosBuff.append(')');

			 NativeSql queTCSSD = null;
			 ResultSet rset = null;
			 try{
		
				 queTCSSD = new NativeSql(jdbcWrapper);
				 queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			
				 // The contract condition is removed from the query text, and CODPROD is bound to
				 // zero.
				 StringUtils.replaceString("SD.NUMCONTRATO = :NUMCONTRATO AND", " ", queTCSSD.getSqlBuf(), false);
			
				 queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
			
				 queTCSSD.setNamedParameter("DTREF", this.cfg.dtIni);
			
				 rset = queTCSSD.executeQuery();
			
				 while(rset.next()){
					 //Verifica se o desconto está liberado e não foi reprovado
					 if("S".equals(rset.getString("LIBERADO")) && !"S".equals(rset.getString("REPROVADO"))){
						 valores.put(rset.getBigDecimal("NUMCONTRATO"), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO")));
					 }
				 }
			 } finally {
				 NativeSql.releaseResources(queTCSSD);
				 JdbcUtils.closeResultSet(rset);
			 }
		 }
		 return valores;
	 }

	 /**
	  * Calcula desconto liberado do contrato
	  * @param numContrato
	  * @param jdbcWrapper
	  * @return
	  * @throws Exception
	  */
	 public BigDecimal calculaDescLib(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception{
		 Map<BigDecimal,BigDecimal> valores = calculaDescLib(Arrays.asList(numContrato), jdbcWrapper);
		 // An empty map means the parameter is off, and the discount is zero.
		 if(valores.isEmpty()){
	 		return BigDecimal.ZERO;
		 }
		 return valores.entrySet().iterator().next().getValue();
	 }

	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO)
	throws Exception {
		return calculaParcelasFaturamento(contratoVO, false);
	}

	/* Calcula a quantidade de parcelas a emitir. */
	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO, boolean ignorarDesdobramentoNegativo)
	  throws Exception
	{
		java.sql.Timestamp vencimento = null;
		int diaPag = contratoVO.asInt("DIAPAG");
		
		/* Se "DIAPAG" não vazio, de acordo com ele e data de referencia, caso contrario, DTVENCTO */
		if (diaPag != 0) {
			/* Dia 28 p/ fevereiro (mes apenas). */
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			int mes = cal.get(Calendar.MONTH);
			// In February a payment day above 28 becomes 28.
			if (mes == Calendar.FEBRUARY && diaPag > 28)
				diaPag = 28;
			
			cal.set(Calendar.DAY_OF_MONTH, diaPag);
			vencimento = new java.sql.Timestamp(cal.getTimeInMillis());
		} else {
			vencimento = contratoVO.asTimestamp("DTVENCTO");	
		}
		
		// No payment day and no DTVENCTO means the installment count cannot be determined.
		if(vencimento == null){
			return null;
		}
		
		Timestamp dtIni = null;
		Timestamp dtFin = null;
		String where = "this.NUMCONTRATO = ? and this.DTVENC >= ? and this.DTVENC <= ? and this.PROVISAO = 'S' and this.DESDOBDUPL = 'T'";
		
		/* Caso contrato seja livre, a data inicial será a da proxima data de faturamento,
		caso contrario, a data inicial será o inicio da data do vencimento (mes), e seguindo ate o fim */
		if("L".equals(contratoVO.asString("TIPO"))){
			dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
			dtFin = contratoVO.asTimestamp("DTTERMINO");
		}else{
			dtIni = new Timestamp(TimeUtils.getMonthStart(vencimento.getTime()));
			dtFin = new Timestamp(TimeUtils.getMonthEnd(vencimento.getTime()));
		}
		
		Collection<?> financeiros  = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where, new Object[]{contratoVO.asBigDecimalOrZero("NUMCONTRATO"), dtIni, dtFin}));
		if(!financeiros.isEmpty()){
			// Only the first provisional financial record the finder returns is used.
			DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
			try{
				
				// An already settled installment (DHBAIXA set) is returned negated unless the
				// caller asks to ignore that. An unparsable DESDOBRAMENTO falls through and yields
				// null.
				if (finVO.getProperty("DHBAIXA") == null || ignorarDesdobramentoNegativo)
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO"));
				else
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO")).multiply(BigDecimal.valueOf(-1));
			}catch(Exception ignored){}
		}
		
		return null;
			
	}

	/* Calcula quantidade de parcelas a gerar para financeiros previstos (TGFFIN). */
	public BigDecimal calculaQtdGerarPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper)
			throws Exception {

		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);

		ResultSet rset = null;
		try{
			
			rset = quelTGFFIN.executeQuery();
			// No row or a null QTDPREV both give zero.
			if(rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDPREV"));
			}
		} finally {
			NativeSql.releaseResources(quelTGFFIN);
			JdbcUtils.closeResultSet(rset);
		}

		return BigDecimal.ZERO;
	}

	/* Calcula a data de vencimento para o contrato livre. */
	public Timestamp calculaVencimentoLivre(DynamicVO contratoVO) throws Exception {
		Calendar cal = new GregorianCalendar();
		cal.setTime(contratoVO.asTimestamp("DTREFPROXFAT"));
		// The due date is DTREFPROXFAT plus PRAZOVENCTO days, rolling into the next month when
		// needed; the 25th plus 10 days lands in the following month.
		cal.add(Calendar.DAY_OF_MONTH, contratoVO.asInt("PRAZOVENCTO"));
		return new Timestamp(cal.getTimeInMillis());
	}

	/* Calcula a data de vencimento para o contrato mensal. */
	public Timestamp calculaVencimento(int diaPag, int prazo, BigDecimal codParc, String diaUtil)
			throws Exception {
		Timestamp result = null;
		// Sem dia de pagamento: vencimento pelo prazo contado do início do mês de referência
		if (diaPag == 0) {
			// With no payment day, the due date is the start of the reference month plus prazo
			// days. For example, a prazo of 10 gives the 11th before adjustment.
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(
					cfg.dtRef.getTime()), prazo, Calendar.DAY_OF_MONTH)) , codParc, false);
		} else if ("N".equals(diaUtil) ){
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			// Day 31 means the last day of the month, for example the 30th in April.
			if (diaPag == 31) {
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else {
				/* Dia 28 p/ fevereiro (mes apenas). */
				int dia = diaPag;
				int mes = cal.get(Calendar.MONTH);
				// In February any day above 28 becomes 28, even in a leap year.
				if (mes == Calendar.FEBRUARY && dia > 28)
					dia = 28;
				
				cal.set(Calendar.DAY_OF_MONTH, dia);
			}
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())), codParc, false);
		} else {
			Timestamp dtVenc = null;

			// A zero-date dtFat counts as absent, so counting starts at the start of the reference
			// month.
			if (cfg.dtFat != null && cfg.dtFat.getTime() != TimeUtils.getZeroDate()) {
				dtVenc = new Timestamp(cfg.dtFat.getTime());
			} else {
				dtVenc = new Timestamp(TimeUtils.getMonthStart(cfg.dtRef.getTime()));
			}

			int qtdDias = 0;

			//Irá calcular o vencimento tendo em consideração o dia de vencimento (diaPag) e dias uteis.
			dtVenc = new Timestamp(TimeUtils.add(dtVenc.getTime(), 1, Calendar.DAY_OF_MONTH));
			result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc,true);

			// Walks diaPag adjusted days, each one starting the day after the previous result. The
			// due date is the diaPag-th day returned by vencimentoParaSegunda.
			while(qtdDias < diaPag){
				result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc,true);
				qtdDias++;
				dtVenc = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DAY_OF_MONTH));
			}

		}
		return result;
	}

 	@SuppressWarnings("unchecked")
 	public DadosProRata calcularProRata(BigDecimal numContrato, BigDecimal codServ) throws Exception {

		DadosProRata dados = new DadosProRata();

        // The end of the period is pushed to the end of its day so that installations on the last
        // day still match.
        final Timestamp dtFim = new Timestamp(TimeUtils.getDayEnd(this.cfg.dtFim.getTime()));
 		
 		JapeSession.SessionHandle hnd = null;
 		JdbcWrapper jdbcWrapper = null;
 		
        try {
        	
        	hnd = JapeSession.open();
        	// This session does not reuse the current JDBC connection. Both the wrapper and the
        	// session are closed in the finally block.
        	hnd.setReuseJDBCConnection(false);
        	
         	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         	
         	NativeSql queTCSPRE = new NativeSql(jdbcWrapper);
         	queTCSPRE.loadSql(FaturamentoContratosServicosHelper.class, "queTCSPRE.sql");
         	queTCSPRE.setNamedParameter("NUMCONTRATO", numContrato);
         	queTCSPRE.setNamedParameter("DATFIM", dtFim);

        	final StringBuffer whereQueTCSCVE = new StringBuffer();
        	whereQueTCSCVE.append("this.NUMCONTRATO = ? ");
        	// CODSERV is bound twice; a codServ of zero selects every service of the contract.
        	whereQueTCSCVE.append("AND (? = 0 OR this.CODSERV = ?) ");
        	whereQueTCSCVE.append("AND this.DTINSTAL IS NOT NULL ");
        	whereQueTCSCVE.append("AND this.DTINSTAL <= ? ");
        	// Only vehicles that overlap the period qualify: installed by its end and not
        	// uninstalled before its start.
        	whereQueTCSCVE.append("AND (this.DTDESINSTAL IS NULL OR this.DTDESINSTAL >= ?) ");
        	
        	final FinderWrapper finder = new FinderWrapper("ContratoVeiculo", whereQueTCSCVE.toString(),
        			new Object[]{numContrato, codServ, codServ, dtFim, this.cfg.dtIni});
        	
        	finder.setOrderBy("this.DTINSTAL");

        	Collection<?> contratosVeiculos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        	final Calendar cal = new GregorianCalendar();
        	
        	for(Iterator<?> ite = contratosVeiculos.iterator();ite.hasNext();) {
        		DynamicVO contratoVeiculoVO = (DynamicVO) ite.next();
        		
        		queTCSPRE.setNamedParameter("CODPROD", contratoVeiculoVO.asBigDecimal("CODSERV"));
        		ResultSet rset = null;
        		
        		try {
        			
        			rset = queTCSPRE.executeQuery();
        			
        			double valor = 0;
        			
        			if (rset.next()) {
        				valor = rset.getDouble("VALOR");
        			}
        			
        			final Timestamp dtInstal = ((contratoVeiculoVO.getProperty("DTINSTAL")==null)
        					? null
        					: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTINSTAL").getTime())));
        			
        			// A vehicle installed on or before the period start is charged the full VALOR
        			// and counted as complete.
        			if (dtInstal != null && dtInstal.getTime() > this.cfg.dtIni.getTime()) {
        				cal.setTimeInMillis(dtInstal.getTime());
        				
        				final int dia = cal.get(Calendar.DAY_OF_MONTH);
        				// Days left in a 30-day month, counted from the installation day.
        				// Installing on day 10 with VALOR 300 adds 300/30*20 = 200.00; installing
        				// on day 30 or 31 adds nothing and is not counted.
        				final int diasRestantes = BigDecimal.ZERO.intValue() + 30 - dia;
        				
        				if (dia < 30) {
        					if (diasRestantes >= 30) {
        						++dados.contCompleto;
        						dados.vlrTotal += valor;
        					} else { 
        						++dados.contInstal;
        						
        						dados.vlrTotal += BigDecimalUtil.getRoundedDouble(valor/30*diasRestantes,2);
        					}
        				}
        			} else { 
        				++dados.contCompleto;
                    	dados.vlrTotal += valor;
        			}

        			final Timestamp dtDesinstal = ((contratoVeiculoVO.getProperty("DTDESINSTAL")==null)
        					? null
        					: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTDESINSTAL").getTime())));
        			
        			// Uninstalling before the period end subtracts the unused days: uninstalling
        			// on day 20 with VALOR 300 subtracts 300/30*10 = 100.00. It is always counted,
        			// but day 30 or 31 subtracts nothing.
        			if (dtDesinstal != null && dtDesinstal.getTime() < this.cfg.dtFim.getTime()) {
        				cal.setTimeInMillis(dtDesinstal.getTime());
        				
        				final int dia = cal.get(Calendar.DAY_OF_MONTH);
        				
        				++dados.contDesinstal;
        				
        				if (dia < 30) {
        					final int diasRestantes = BigDecimal.ZERO.intValue() + 30 - dia;
        					
        					dados.vlrTotal -= BigDecimalUtil.getRoundedDouble(valor/30*diasRestantes,2);
        				}
        			}
        		} finally {
        			NativeSql.releaseResources(queTCSPRE);
        			JdbcUtils.closeResultSet(rset);
        		}
        	}
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
        	JapeSession.close(hnd);
        }
        	
        return dados;
	}

	private void validaRefContFat(BigDecimal numContrato, Timestamp dtRefUltFat, String tipo) throws Exception {

		SimpleDateFormat simpleDateFormat   = new SimpleDateFormat("dd/MM/yyyy");

		Date dtRef = this.cfg.dtRef;
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTime(dtRef);
		gcalendar.add(Calendar.MONTH, -1);

		Date dtMesAnterior = gcalendar.getTime();

		// Applies only when paramfatContSeq is on, the contract is monthly ("M") and it has a last
		// billed reference.
		if (this.paramfatContSeq) {

			if(!"M".equals(tipo) ){
				return;
			}

			if (dtRefUltFat == null) {
				return;
			}

			// Passes when the last billed reference is on or after the reference date minus one
			// month. A gap of more than one month raises SVC_E00289.
			if (dtMesAnterior.before(dtRefUltFat) || dtMesAnterior.equals(dtRefUltFat)){
				return;
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00289", new Exception("Para o contrato " + numContrato
					+ " existe um período anterior não faturado. Para faturar esta referência, fature antes a referência anterior faltante ou remova este contrato da grade."));

		}
	}

	/**
	 * Pro-rata result: counts of fully charged, partially installed and uninstalled vehicles, and
	 * the total value after those adjustments.
	 */
	public static final class DadosProRata {
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;
		
		private double vlrTotal;
		
		public DadosProRata() {
			super();
			this.contDesinstal = 0;
			this.vlrTotal = 0;
		}
		
		public int getContCompleto() {
			return this.contCompleto;
		}
		
		public int getContDesinstal() {
			return this.contDesinstal;
		}
		
		public int getContInstal() {
			return this.contInstal;
		}

		public double getVlrTotal() {
			return this.vlrTotal;
		}
	}

	public void faturarContratos(Collection<DynamicVO> contratos) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		ResourceLock.LockHandle lockCodUsuHandle = null;
		JdbcWrapper jdbc = null;
		
		// This is cleared before validation, so provisions settled in an earlier call are not
		// carried into this one.
		provisoesBaixadasNaTransacao.clear();
				
		if (contratos.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00290", 
					new Exception("Ao menos um contrato deve ser selecionado para faturamento."));
		}
		
		try {
		
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();		
			
			validarConfiguracoes();
			
            // The lock is per user ID and is released in the outer finally even when a batch
            // fails.
            lockCodUsuHandle = ResourceLock.getLock("faturamento.contratos.codusu." + AuthenticationInfo.getCurrent().getUserID());
						
			// Splits the contracts into batches of at most paramMaxLoteFatCont each
			Collection<Collection<DynamicVO>> finalLoteContratos = new ArrayList<>(); 
			// Batching applies only when the maximum is above 1, contracts are not grouped, and
			// there are more contracts than the maximum. Otherwise the whole collection is one
			// batch.
			if (paramMaxLoteFatCont > 1 && !cfg.agruparContratos && contratos.size() > paramMaxLoteFatCont) {
				Collection<DynamicVO> contratosDoLote = new ArrayList<>();
				Iterator<DynamicVO> iteContratos = contratos.iterator();
				while (iteContratos.hasNext()) {
					contratosDoLote.add(iteContratos.next());
					// A batch is closed once it holds paramMaxLoteFatCont contracts or the last
					// contract was added. For example, 7 contracts with a maximum of 3 give
					// batches of 3, 3 and 1.
					if (contratosDoLote.size() <= paramMaxLoteFatCont - 1 && iteContratos.hasNext()) continue;
					finalLoteContratos.add(contratosDoLote);
					// A new list is started only while contracts remain, so no empty batch is
					// added at the end.
					if (iteContratos.hasNext()) contratosDoLote = new ArrayList<>(); 
				}
			} else {
				finalLoteContratos.add(contratos);
			}

			// The temporary grouping table is created only for dialect 0.
			if (cfg.agruparContratos && EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
				criarTabelaTemporariaAgrupamentoContratos(jdbc);
			}

			mensagens = new ArrayList<>();
			
			ArrayList<BigDecimal> faturasGeradasNosLotes = new ArrayList<>();
			for (final Collection<DynamicVO> loteContratos: finalLoteContratos) {
				faturasGeradas = new ArrayList<>();
				financeirosProvPorNota.clear();
				
				// Each batch runs in its own transaction. The inner session reuses the JDBC
				// connection, while the outer one does not.
				hnd.execWithTX(new JapeSession.TXBlock() {	
					
					@Override
					public void doWithTx() throws Exception {
						JapeSession.SessionHandle hnd = null;
						JdbcWrapper jdbcWrapper = null;
						try {
							hnd = JapeSession.open();
							hnd.setReuseJDBCConnection(true);
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							Collection<DynamicVO> contratosProRata = new ArrayList<>();
							Collection<DynamicVO> contratosProRataSemGrupo = new ArrayList<>();
							
							Iterator<DynamicVO> ite = loteContratos.iterator();
							while (ite.hasNext()) {
								DynamicVO contratoVO = ite.next();
								
								if (contratoVO.asBoolean("FATURPRORATA")) {			
									if (paramFaturarProRataSemGrupoIsolado && StringUtils.isEmpty(contratoVO.asString("GRUPOFATURPRORATA"))) {
										contratosProRataSemGrupo.add(contratoVO);
									} else {
										contratosProRata.add(contratoVO);
									}
		
									// Pro-rata contracts are removed from the batch itself. When
									// there is a single batch, this is the caller's own
									// collection, so the caller sees them removed after the call.
									ite.remove();
								}
							}
							
						    if (!contratosProRata.isEmpty()) {			    	
						    	if (paramGrupoFaturamentoContrato) {
						    		faturarProRataPorGrupoDeContratos(contratosProRata, jdbcWrapper);
						    	} else {
						    		faturarConvencional(contratosProRata, jdbcWrapper);
						    	}
						    }
						    
						    if (!contratosProRataSemGrupo.isEmpty()) {			    	
					    		faturarConvencional(contratosProRataSemGrupo, jdbcWrapper);
						    }
							
							// This returns from doWithTx only. It happens when the batch held
							// nothing but pro-rata contracts, and the steps after the transaction
							// still run for that batch.
							if (loteContratos.isEmpty()) return;
							
							if (cfg.codEmp != null) {						
								validarNumeracaoFatContratos(cfg.codEmp, jdbcWrapper);
							}
							
							if (cfg.agruparContratos) {
								for (Collection<DynamicVO> preGroup : preAgrupa(loteContratos)) {
									agruparContratos(preGroup, jdbcWrapper);
								}
							} else {
								faturarConvencional(loteContratos, jdbcWrapper);
							}
							
						} finally {
							JapeSession.close(hnd);
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});
				
				faturasGeradasNosLotes.addAll(faturasGeradas);
				
				processaNFSE(faturasGeradas);
				
				// This is overwritten per batch, so it keeps the count of the last batch only.
				quantidadeNotasContrato = faturasGeradas.size();
				
				DynamicVO topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
				// Renegotiation runs in a separate transaction after the batch commits. It needs a
				// TOP with TIPMOV "V" and the automatic renegotiation parameter.
				if ("V".equals(topVO.asString("TIPMOV")) && paramRenegociacaoAutomatica) {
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

			// faturasGeradas is replaced on every batch. After the loop it is set to the notes of
			// all batches together.
			faturasGeradas = faturasGeradasNosLotes;
		} finally {
	        if (lockCodUsuHandle != null) lockCodUsuHandle.release();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Contracts with equal keys are invoiced together. Group order follows the HashMap, so it is
	 * unspecified.
	 */
	private Collection<Collection<DynamicVO>> preAgrupa(Collection<DynamicVO> loteContratos) throws Exception {
			Map<String, Collection<DynamicVO>> preGrupos = new HashMap<>();
			
			for (DynamicVO vo : loteContratos) {
				String chavePreAgrupamento = criaChaveAgrupamento(vo);
				Collection<DynamicVO> preGrupo = preGrupos.get(chavePreAgrupamento);
				if (preGrupo == null) {
					preGrupo = new ArrayList<>();
					preGrupos.put(chavePreAgrupamento, preGrupo);
				}
				preGrupo.add(vo);
			}
		return preGrupos.values();
	}

	/**
	 * A null property is appended as "null", so contracts that all lack a value share a key.
	 */
	private String criaChaveAgrupamento(DynamicVO contrato) throws Exception {
		StringBuffer buf = new StringBuffer();
		
		buf.append(":GERARFINNOTA=").append(contrato.getProperty("GERARFINNOTA"));
		buf.append(":CODPARC=").append(contrato.getProperty("CODPARC"));
		buf.append(":DIAPAG=").append(contrato.getProperty("DIAPAG"));
		buf.append(":DIAUTIL=").append(contrato.getProperty("DIAUTIL"));
		buf.append(":CODCRITERIO=").append(contrato.getProperty("CODCRITERIO"));
		buf.append(":QTDPARCPGCOM=").append(contrato.getProperty("QTDPARCPGCOM"));
		buf.append(":TIPO=").append(contrato.getProperty("TIPO"));
		
		return buf.toString();
	}

	private void faturarProRataPorGrupoDeContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		if (contratos.isEmpty()) return;
		DynamicVO primeiroContratoVO = null;

		if (!paramUsaContratoGrupoComoBaseFaturamento) {
	    	for (DynamicVO contratoVO : contratos) {
	    		if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
	    			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00291", 
	    					new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado."));
	    		}
	
	    		// The contract with the lowest NUMCONTRATO, compared as int, supplies the header
	    		// data. Here it is chosen once across all contracts, and any contract needing
	    		// readjustment aborts before a note is created.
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
			Collection<FaturamentoProRataHelpper.AgrupamentoFatura> agrupamentos = proRataHelpper.buildAgrupamentoFaturas(contratos, cfg.getDtRef());			

			for (FaturamentoProRataHelpper.AgrupamentoFatura aggFatura : agrupamentos) {
				
				DynamicVO cabVO = getDefaultCabInstance();
				
	    		if (paramUsaContratoGrupoComoBaseFaturamento) {
	    			Collection<DynamicVO> contratosPorAgrupamento = aggFatura.getContratos();
	    			
	    			// With the group contract as base, the lowest-numbered contract is chosen
	    			// again for each grouping. A grouping without contracts falls back to all
	    			// contracts.
	    			primeiroContratoVO = null;
	    			
	    			if (contratosPorAgrupamento == null || contratosPorAgrupamento.isEmpty()) {
	    				contratosPorAgrupamento = contratos;
	    			}
	    			
	    			for (DynamicVO contratoVO : contratosPorAgrupamento) {
	    				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
	    					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00291", 
	    							new Exception("Contrato " + contratoVO.asBigDecimal("NUMCONTRATO") + " precisa ser reajustado."));
	    				}
	
	    	    		if (primeiroContratoVO == null || primeiroContratoVO.asBigDecimal("NUMCONTRATO").intValue() > contratoVO.asBigDecimal("NUMCONTRATO").intValue()) {
	    	    			primeiroContratoVO = contratoVO;
	    	    		}
	    	    	}			
	    		}
	    		
				cabVO.setProperty("CODPARC", aggFatura.codParc);
				cabVO.setProperty("CODEMP", aggFatura.codEmp);
		        cabVO.setProperty("CODEMPNEGOC", aggFatura.codEmp);

				cabVO.setProperty("CODCENCUS", primeiroContratoVO.asBigDecimal("CODCENCUS"));
				cabVO.setProperty("CODNAT", primeiroContratoVO.asBigDecimal("CODNAT"));
				cabVO.setProperty("CODPROJ", primeiroContratoVO.asBigDecimal("CODPROJ"));
				cabVO.setProperty("NUMCONTRATO", primeiroContratoVO.asBigDecimal("NUMCONTRATO"));
	            // The contact is copied only when it is non-zero.
	            if (primeiroContratoVO.asInt("CODCONTATO") != 0) {
	            	cabVO.setProperty("CODCONTATO", primeiroContratoVO.asBigDecimalOrZero("CODCONTATO"));	            	
	            }

	            // The grouping's own TOP takes precedence over the configured one.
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
	            if (cfg.usarTipNegContrato && primeiroContratoVO != null && primeiroContratoVO.asInt("CODTIPVENDA") != 0) {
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

	            //BUSCA DO ISS RETIDO COM BASE NOS CONTRATOS
		        if (paramBuscaIssRetidoContrato) {		        	
		            cabVO.setProperty("ISSRETIDO",  primeiroContratoVO.asString("RETEMISS"));				        	
		        } else {
		        	//BUSCA DO ISS RETIDO COM BASE NO CONTRATO OU NO PARCEIRO
		        	if ("S".equals(primeiroContratoVO.asString("RETEMISS")) || "S".equals(primeiroContratoVO.asDymamicVO("Parceiro") != null ? primeiroContratoVO.asString("Parceiro.RETEMISS") : "") ){
		        		cabVO.setProperty("ISSRETIDO", "S");
		 	    	}else {
		        		cabVO.setProperty("ISSRETIDO", "N");
		        	}
		        }

				dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
				// NUNOTA is read from the VO after creation and keys the items, pendencies and
				// financial entries below.
				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		        for (FaturamentoProRataHelpper.ItemFatura item : aggFatura.getItens()) {
					gravaIte(nuNota, item.numContrato, item.numContrato, getQueFatContratosProRata(item.contratoVO, item.codProd, jdbcWrapper),
							BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, jdbcWrapper);						
		        }
		        
				for (DynamicVO contratoVO : aggFatura.getContratos()) {
					proRataHelpper.incorporarPendenciasNaNota(dwfFacade, contratoVO.asBigDecimal("NUMCONTRATO"), Arrays.asList(new BigDecimal[] {nuNota}));
				}

				recalculaTotalNota(nuNota);
				
                calcularImpostos(nuNota);					
				
				// Each grouping overwrites this date. The provision loop below uses the due date
				// of the last grouping processed for every contract.
				dtVctoContrato.setWrapperReference(
						calculaVencimento(primeiroContratoVO.asInt("DIAPAG"), primeiroContratoVO.asInt("PRAZOVENCTO"), primeiroContratoVO.asBigDecimal("CODPARC"), primeiroContratoVO.asString("DIAUTIL")));

				// A financial entry and apportionment are created only for a note with a non-zero
				// value.
				if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() != 0d) {
					
					BigDecimal nuFin = gravaFin(primeiroContratoVO.asBigDecimal("NUMCONTRATO"), primeiroContratoVO.asBigDecimal("NUMCONTRATO"), nuNota, 
							cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVctoContrato.getWrapperReference());

					// Without a criterion, the contract's nature, cost center and project are
					// apportioned. With one, the config chooses apportionment by note ("E") or by
					// financial entry ("F"), and the latter only when one was created.
					if (primeiroContratoVO.getProperty("CODCRITERIO") == null) {
						gravaRateio(nuNota, primeiroContratoVO.asBigDecimal("CODNAT"), primeiroContratoVO.asBigDecimal("CODCENCUS"), primeiroContratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);						
					} else {
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nuNota, primeiroContratoVO.asBigDecimal("CODCRITERIO"));	
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, primeiroContratoVO.asBigDecimal("CODCRITERIO"));	
						}
					}
				}

				faturasGeradas.add(nuNota);
			}
    	} finally {
			// Helper resources are released even when invoicing a grouping throws.
			FaturamentoProRataHelpper.releaseResources(proRataHelpper);
    	}
    	
    	// This runs once all notes exist. CODCRITERIO, QTDPREV and QTDGERARPREV are read from
    	// primeiroContratoVO, which is the lowest-numbered contract of the last grouping when the
    	// group contract is the base.
    	for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
	 
			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			// The map holds only this contract, so qtdGerarProv equals qtdGerarPrev, or zero when
			// that is null.
			Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<>();
	        
			BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
			if (!paramContProv) {
				// Without continuous provisions, existing provisions are deleted and qtdProvisoes
				// new ones are created from the due date.
				excluirProvisoes(numContrato, dtVctoContrato.getWrapperReference(), qtdProvisoes);
			}
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);
	        
	        BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
	        
			String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
			
			BigDecimal valorFat = contratoVO.asBigDecimalOrZero("VLRTOTAL").add(getPendenciasNota(numContrato));
			
			if (!paramContProv) {
	        	incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
	        			valorFat, dtVctoContrato.getWrapperReference(), 
	        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
			} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {				
				if ("S".equals(primeiraPrev)) {
					incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
		        			valorFat, dtVctoContrato.getWrapperReference(), 
		        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDPREV"));
				} else { 
		        	incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), 
		        			valorFat, dtVctoContrato.getWrapperReference(), 
		        			primeiroContratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, primeiroContratoVO.asBigDecimalOrZero("QTDGERARPREV"));
				}
			}
	    	
	        // The previous provision is settled for every contract, whichever branch ran.
	        baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
	        
	        registrarProxFat(contratoVO.asBigDecimal("NUMCONTRATO"));
		}
	}

	/**
	 * Monta a observação da fatura agrupada, com os contratos do agrupamento e suas referências.
	 * 
	 * @param aggFatura
	 * @return
	 * @throws Exception 
	 */
	public String montarObservacaoAgrupamentoProRata(FaturamentoProRataHelpper.AgrupamentoFatura aggFatura) throws Exception {

		StringBuffer obs = new StringBuffer();

		Collection<DynamicVO> contratosDoAgrupamento = aggFatura.getContratos();

		List<String> tipoContratoList = new ArrayList<String>();
		Iterator<DynamicVO> ite = contratosDoAgrupamento.iterator();

		while (ite.hasNext()) {
			DynamicVO contratoVO = ite.next();

			if (!tipoContratoList.contains(contratoVO.asString("TIPO"))) {
				tipoContratoList.add(contratoVO.asString("TIPO"));
			}
		}

		// A null TIPO counts as a type of its own. An empty group gives size 0, takes the first
		// branch, appends nothing and returns just "Contrato: ".
		boolean apenasUmTipoContrato = tipoContratoList.size() == 1;

		if (!apenasUmTipoContrato) {
			ite = contratosDoAgrupamento.iterator();

			while (ite.hasNext()) {
				DynamicVO contratoVO = ite.next();
				obs.append(contratoVO.asBigDecimal("NUMCONTRATO")).append(" ");
				String tipo = contratoVO.asString("TIPO");
				obs.append(getReferencia(tipo, cfg.getDtRef(), contratoVO));
				if (ite.hasNext()) {
					obs.append(", ");
				}
			}
		} else {
			DynamicVO contratoVO = null;
			ite = contratosDoAgrupamento.iterator();

			while (ite.hasNext()) {
				contratoVO = ite.next();
				obs.append(contratoVO.asBigDecimal("NUMCONTRATO"));
				if (ite.hasNext()) {
					obs.append(",");
				}
			}

			obs.append(" ");
			// Only reached when every contract shares one TIPO, so at least one contract exists
			// and contratoVO is not null. The reference is taken from the last contract only.
			obs.append(getReferencia(contratoVO.asString("TIPO"), cfg.getDtRef(), contratoVO));
		}
		// The prefix is inserted at the front after the body is built. Example: contracts 10 and
		// 11 with different types give "Contratos: 10 <ref>, 11 <ref>"; with the same type they
		// give "Contratos: 10,11 <ref>".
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

			Map<DadosParcelaAdicional, DynamicVO> parcelasAdicionais = new HashMap<DadosParcelaAdicional, DynamicVO>();

			// Lista todos os contratos
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;
			
				final DynamicVO parcelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaAdicional", new Object[] { dadosParcelaAdicional.numContrato, dadosParcelaAdicional.sequencia });

				parcelasAdicionais.put(dadosParcelaAdicional, parcelaVO);

				if (faltaReajustar(parcelaVO.asTimestamp("DTREAJUSTE"), cfg.dtFim, parcelaVO.asInt("Contrato.FREQREAJ"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00292", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
				}
			}

			// One query object is reused for every parcel, so both named parameters must be set
			// again on each pass.
			final NativeSql queFatContratos = new NativeSql(jdbcWrapper);
			queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatParcAdicionais.sql");

			// Efetua o faturamento dos contratos
			for (final DadosParcelaAdicional dadosParcelaAdicional : contratos) {
				BigDecimal numContrato = dadosParcelaAdicional.numContrato;
				final DynamicVO parcelaVO = parcelasAdicionais.get(dadosParcelaAdicional);

				queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);
				queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);

				// The invoice number is held in a wrapper because the anonymous block can only
				// capture final locals.
				final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();

				// Cada parcela é faturada em uma transação própria
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						
						// This wrapper shadows the outer one and is opened and closed for each
						// transaction.
						JdbcWrapper jdbcWrapper = null;

						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							nuNota.setWrapperReference(gravaCabParcelaAdicional(parcelaVO, dadosParcelaAdicional.valor, jdbcWrapper));

							gravaIteParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, queFatContratos, dadosParcelaAdicional.valor, jdbcWrapper);
							gravaFinParcelaAdicional(nuNota.getWrapperReference(), parcelaVO, cfg.codTipTit, BigDecimal.ZERO, dadosParcelaAdicional.valor, "N");

							insereTCSLIP(nuNota.getWrapperReference(), parcelaVO);

							registrarProxFatParcelaAdicional(parcelaVO);

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						} finally {
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});

				// Only invoices that received a number are recorded and confirmed. Confirmation
				// runs after the transaction block returns.
				if (nuNota.getWrapperReference() != null) {
					faturasGeradas.add(nuNota.getWrapperReference());
					confirmaNota(nuNota.getWrapperReference());
				}
			}

			// NFS-e processing runs once, after every invoice in the batch has been generated.
			processaNFSE(faturasGeradas);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	public void faturarServicos(Collection<DynamicVO> servicos) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			// Cleared at the start of each call so provisions from an earlier run do not carry
			// over.
			provisoesBaixadasNaTransacao.clear();

			faturasGeradas = new ArrayList<BigDecimal>();
			mensagens = new ArrayList<String>();

			validarConfiguracoes();

			// The set dedupes contract numbers, so each contract gets one invoice however many
			// services it has. Services without a contract are skipped. Iteration order is not the
			// input order.
			Collection<BigDecimal> contratosNaoConfClientes = new HashSet<BigDecimal>();

			// Lista todos os contratos
			for (DynamicVO servicoVO : servicos) {
				final BigDecimal numContrato = servicoVO.asBigDecimal("OrdemServico.NUMCONTRATO");

				if (numContrato != null && !contratosNaoConfClientes.contains(numContrato)) {
					contratosNaoConfClientes.add(numContrato);
				}

			}

			// Efetua o faturamento dos contratos
			for (final BigDecimal numContrato : contratosNaoConfClientes) {

				final DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

				Timestamp dtVencto = null;

				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVencto = calculaVencimentoLivre(contratoVO);
				} else {
					dtVencto = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}

				// Copied to a final local so the transaction block can capture it.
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

							// The value is rounded to 2 decimals before the note total is
							// recalculated. Taxes are computed only after that.
							BigDecimal valorNaoConformidade = BigDecimalUtil.getRounded(incluiItensNaoConformidade(nuNota.getWrapperReference(), numContrato), 2);
							recalculaTotalNota(nuNota.getWrapperReference(), valorNaoConformidade, numContrato, jdbcWrapper);
							
							calcularImpostos(nuNota.getWrapperReference());
							
							BigDecimal nuFin = gravaFin(numContrato, numContrato, nuNota.getWrapperReference(), cfg.codTipTit, BigDecimal.ZERO, null, "N", dtVenctoFaturamento);
							// Without CODCRITERIO, the apportionment uses the contract's nature,
							// cost center and project, with zero for any that is missing.
							// Otherwise the criterion is applied to the new financial record.
							if (contratoVO.getProperty("CODCRITERIO") == null) {
								gravaRateio(nuNota.getWrapperReference(), contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"), false, jdbcWrapper);
							} else {
								CentralCabecalhoNota ccn = new CentralCabecalhoNota();
								ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
							}

							DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota.getWrapperReference() });
							
							if (usaServicoUnico(cabVO)) {
								gravaIteServicoUnico(cabVO, jdbcWrapper);
							}

							impostosHelper.setMeldaria(true);
							impostosHelper.atualizaCFO(nuNota.getWrapperReference());
						} finally {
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
		} finally {
			JapeSession.close(hnd);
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
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
        else if ("T".equals(tipo))
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
        else if ("Q".equals(tipo))
            referencia = "REFERENTE A " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -3, Calendar.MONTH))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -2, Calendar.MONTH))).toUpperCase() + ", "
                    + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -1, Calendar.MONTH))).toUpperCase() + " E " + dtRefStr;
        else if ("S".equals(tipo))
            referencia = "REFERENTE AO PERIODO DE " + sdf.format(new Timestamp(TimeUtils.add(dtRef.getTime(), -5, Calendar.MONTH))).toUpperCase() + " ATE " + dtRefStr;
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
                return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
            // Pro-rata with the parameter off keeps dtRef unchanged instead of moving to the next
            // month.
            return new Timestamp(cfg.dtRef.getTime());
        }
        return getDtAntecipado(periodo);
    }

    public Timestamp getDtAntecipado(String periodo) throws Exception
    {
        if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro"))
            return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo), Calendar.MONTH)));
        // Without the parameter, the advance is always one unit regardless of the period.
        return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), 1, Calendar.MONTH)));
    }

    public Timestamp getDtCorrente(String periodo) throws Exception
    {
        if (MGECoreParameter.getParameterAsBoolean("mge.serv.fat.cont.nao.mens.futuro"))
            return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(cfg.dtRef.getTime(), getMeses(periodo) - 1, Calendar.MONTH)));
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
        return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cfg.dtRef.getTime()), -1, Calendar.DAY_OF_MONTH));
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

	public DynamicVO getTipoNegociacao() throws Exception {
		// Se a configuração tiver tipo de negociação, usa este valor
		if (BigDecimalUtil.getValueOrZero(cfg.codTipVenda).intValue() != 0) {
			return ComercialUtils.getTipoNegociacao(cfg.codTipVenda);
		}
		// Se o parâmetro de TPV estiver preenchido pega esse
		if (this.paramTpvFaturamentoContratos != 0) {
			return ComercialUtils.getTipoNegociacao(BigDecimal.valueOf(this.paramTpvFaturamentoContratos));
		}
		
		// The DHALTER subquery keeps only the latest version of each code; the first match is
		// returned, with no ordering imposed.
		Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.ATIVO = 'S' AND (this.SUBTIPOVENDA = 2 OR this.FIXAVENC = 'S') AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = this.CODTIPVENDA)"));

		if (tpvs.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00308", new Exception("Não foi encontrado nenhum Tipo de Negociação ativo, com o subtipo a prazo e fixa vencimento marcado, para realizar a operação."));
		}

		return (DynamicVO) tpvs.iterator().next();
	}

	/**
	 * Same priority as the negotiation type. Results are cached per code, and the fallback lookup
	 * under its own key, so cacheTops must be set before use.
	 */
	public DynamicVO getTipoOperacao() throws Exception {
		BigDecimal codTipOper = null;

		// Se a configuração tiver TOP, usa este valor
		if (BigDecimalUtil.getValueOrZero(cfg.codTipOper).intValue() != 0) {
			codTipOper = cfg.codTipOper; 
		}
		// Se o parâmetro de TOP estiver preenchido pega esse
		else if (this.paramTopFaturamentoContratos != 0) {
			codTipOper = BigDecimal.valueOf(paramTopFaturamentoContratos);
		}

		DynamicVO topVO = null;
		
		if(codTipOper != null) {
			topVO = this.cacheTops.get(codTipOper.toString());
			if(topVO == null) {
				//Realiza a busca da top.
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
				this.cacheTops.put(codTipOper.toString(), topVO);
			}
		}else {
		
			topVO = this.cacheTops.get("top.venda.ativa");
			
			if(topVO == null) {
				 // Busca uma TOP ativa de Pedido ou Venda que não atualiza estoque
			    Collection<?> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.ATIVO = 'S' AND this.TIPMOV IN ('P','V') AND this.ATUALEST = 'N' AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)"));
			    
			    if(tops.isEmpty()) {
		    		throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00309", new Exception("Não foi encontrada nenhuma TOP ativa de Venda ou Pedido de Venda para realizar a operação."));
			    }
			    
			    topVO = (DynamicVO) tops.iterator().next();
			    this.cacheTops.put("top.venda.ativa", topVO);
			}
		}
		
		return topVO;
	}

	public Map<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato> getValoresContrato(
            Collection<BigDecimal> contratos) throws Exception {
        Map<BigDecimal, FaturamentoContratosServicosHelper.ValoresContrato> valores = new HashMap<>();

        // An empty input returns at once, so the query never gets an empty "IN ()" list.
        if (contratos.isEmpty()) {
            return valores;
        }

        StringBuffer contratosBuff = new StringBuffer();

        // Builds the list from BigDecimal text, e.g. contracts 10 and 20 give " IN (10,20)".
        contratosBuff.append(" IN (");
        Iterator<BigDecimal> iterator = contratos.iterator();
        while (iterator.hasNext()) {
            BigDecimal numContrato = iterator.next();
            // Every requested contract gets an all-zero entry first, so a contract with no result
            // row still appears in the map.
            valores.put(numContrato, new FaturamentoContratosServicosHelper.ValoresContrato());

            contratosBuff.append(numContrato);

            if (iterator.hasNext()) {
                contratosBuff.append(',');
            }
        }
        contratosBuff.append(')');

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queValoresContrato = null;
        ResultSet rset = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            queValoresContrato = new NativeSql(jdbcWrapper);
            queValoresContrato.loadSql(FaturamentoContratosServicosHelper.class, "queValoresContrato.sql");

            // Only the first "= :NUMCONTRATO" in the loaded SQL becomes the IN list built above;
            // if the pattern is absent, the SQL keeps its named parameter, which is never bound
            // here.
            Matcher m = Pattern.compile("=[ \\t\\n\\r\\f\\v]*?:NUMCONTRATO", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
                    .matcher(queValoresContrato.getSqlBuf());
            if (m.find()) {
                queValoresContrato.getSqlBuf().replace(m.start(), m.end(), contratosBuff.toString());
            }

            // 5 = campo de dia do Calendar
            Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(
                    TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));

            // DATFIMMED is bound only in the branches that insert it into the SQL. It is the end
            // of the day before dtIni, e.g. dtIni on the 10th gives the end of the 9th.
            if (paramBilFaixa) {
                // Takes effect only if the SQL file contains this exact text.
                StringUtils.replaceString(",SUM(PRE.VALOR * 0)",
                        ", SUM(Snk_Bilhetagem_Por_Faixa(CON.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED))",
                        queValoresContrato.getSqlBuf(), true);

                queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);

            } else if (paramIMPSERVPED || paramBilPrevZero) {
                queValoresContrato.removeSQLComment("LIMITANTE");

                // The LIMITANTE expression is injected only for dialect 0; other dialects only get
                // the comment removed.
                if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("CASE WHEN PSC.LIMITANTE = 'S' THEN nullValue(");
                    buf.append("( SELECT SUM(QTDNEG) FROM TGFBIL BIL");
                    buf.append("  WHERE BIL.NUMCONTRATO = PRE.NUMCONTRATO");
                    buf.append("  AND BIL.CODPROD = PRE.CODPROD");
                    buf.append("  AND BIL.NUNOTAFATUR IS NULL");
                    buf.append("  AND BIL.DTMOV <= (:DATFIMMED + CON.DIAFIMMED)");
                    // The subquery yields a row only when billed quantity exceeds the expected
                    // one, so nullValue turns "no excess" into 0. Example: 120 billed against 100
                    // expected gives 20 / 100 = 0.2.
                    buf.append("  HAVING SUM(QTDNEG)>PSC.QTDEPREVISTA ) - PSC.QTDEPREVISTA,0)");
                    buf.append("  ELSE 0 END");
                    // An expected quantity of zero is divided as 1, avoiding division by zero.
                    buf.append("  / (CASE WHEN PSC.QTDEPREVISTA = 0 THEN 1 ELSE PSC.QTDEPREVISTA END)) AS VLRSERVICOS");

                    StringUtils.replaceString("0) AS VLRSERVICOS", buf.toString(), queValoresContrato.getSqlBuf(), true);

                    queValoresContrato.setNamedParameter("DATFIMMED", fimDiaAnterior);
                }
            }

            // Both arms reduce to paramFaturarQtdPorPreco alone; whenever it is true, prices are
            // multiplied by the number of users.
            if (((!paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco))
                    || ((paramUsaQtdContratoNota) && (paramFaturarQtdPorPreco))) {
                // This runs after the bilhetagem and LIMITANTE replacements, so any PRE.VALOR in
                // the text they inserted is rewritten as well.
                StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)",
                		queValoresContrato.getSqlBuf(), true);

            } else if ((paramUsaQtdContratoNota) && (!paramFaturarQtdPorPreco)) {
                StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)",
                		queValoresContrato.getSqlBuf(), true);

                // Inserted after the PRE.VALOR rewrite above, so VLRTOTAL sums the undivided
                // value.
                StringUtils.replaceString("/*$VLRTOTAL$*/", " ,SUM(PRE.VALOR)  AS VLRTOTAL ",
                		queValoresContrato.getSqlBuf(), false);
            }

            queValoresContrato.setNamedParameter("DATFIM", cfg.dtFim);
            queValoresContrato.setNamedParameter("CODTIPOPER", cfg.codTipOper);
            queValoresContrato.setNamedParameter("DTREFERENCIA", cfg.dtRef);
            queValoresContrato.setNamedParameter("DATININEG", cfg.dtIniNeg);
            queValoresContrato.setNamedParameter("DATFIMNEG", cfg.dtFimNeg);
            rset = queValoresContrato.executeQuery();
            while (rset.next()) {
                FaturamentoContratosServicosHelper.ValoresContrato valoresContrato = valores
                        .get(rset.getBigDecimal("NUMCONTRATO"));
                valoresContrato.valorServicos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRSERVICOS"));
                valoresContrato.valorOriginal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRORIGINAL"));
                BigDecimal valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
                valoresContrato.valor = valor;

                if (paramUsaQtdContratoNota) {
                    BigDecimal numeroUsuarios = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUMUSUARIOS"));

                    if (!paramFaturarQtdPorPreco) {
                        // VLRTOTAL exists only because of the same flag combination that added it
                        // to the SELECT; it is rounded to 2 decimals.
                        valoresContrato.valorCorrente = BigDecimalUtil.getRounded(rset.getBigDecimal("VLRTOTAL"), 2);

                    } else {
                        // Example: valor 10.50 with 3 users gives 31.50.
                        valoresContrato.valorCorrente = BigDecimalUtil.getRounded(valor.multiply(numeroUsuarios), 2);
                    }
                } else {
                    valoresContrato.valorCorrente = BigDecimalUtil.getValueOrZero(valor);
                }
            }
        } finally {
            // Released innermost first: statement, result set, JDBC session, then the Jape
            // session.
            NativeSql.releaseResources(queValoresContrato);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return valores;
    }

    /**
     * Always returns an object, falling back to all zeros.
     */
    public FaturamentoContratosServicosHelper.ValoresContrato getValoresContrato(BigDecimal numContrato)
            throws Exception {
        FaturamentoContratosServicosHelper.ValoresContrato valoresContrato = getValoresContrato(
                Arrays.asList(new BigDecimal[] { numContrato }))
                        .get(numContrato);
        if (valoresContrato == null) {
            valoresContrato = new FaturamentoContratosServicosHelper.ValoresContrato();
        }
        return valoresContrato;
    }

    public boolean hasMensagens() {
        // Requires mensagens to have been set; it is not initialized here.
        return (!this.mensagens.isEmpty());
    }

    /**
     * Sums today's table price times QTD for each row; missing prices or quantities count as zero.
     * Example: 5 × 2 plus 3 × 4 gives 22.
     */
    public BigDecimal pegaPreco(BigDecimal codParc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queFatContrUsu = null;
        BigDecimal precTot = BigDecimal.ZERO;
        ResultSet rset = null;

        try {
            hnd = JapeSession.open();

            jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
            queFatContrUsu = new NativeSql(jdbcWrapper);
            queFatContrUsu.loadSql(getClass(), "queFatContrUsu.sql");
            queFatContrUsu.setNamedParameter("CODPARC", codParc);
            rset = queFatContrUsu.executeQuery();

            Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
            BigDecimal nuTab = getNuTab(dtPreco);

            while (rset.next()) {
                BigDecimal prec = BigDecimalUtil
                        .getValueOrZero(ComercialUtils.obtemPreco2(nuTab, rset.getBigDecimal("CODPROD"), dtPreco));
                precTot = precTot.add(prec.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
            }
        } finally {
            NativeSql.releaseResources(queFatContrUsu);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return precTot;
    }

    public void setConfiguracao(FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg) {
        this.cfg = cfg;
    }

    /**
     * Sums TEMPGASTO per user and exact INICEXEC timestamp. A missing CODUSU becomes zero; a null
     * INICEXEC throws from the key constructor.
     */
    private void adicionaTempoGasto(Map<FaturamentoContratosServicosHelper.TempoGastoDia, FaturamentoContratosServicosHelper.TempoGastoDia> temposGastos,
            DynamicVO itemOrdemServicoVO) {
    	FaturamentoContratosServicosHelper.TempoGastoDia tempoGastoDia = new FaturamentoContratosServicosHelper.TempoGastoDia(
                itemOrdemServicoVO.asTimestamp("INICEXEC"), itemOrdemServicoVO.asBigDecimalOrZero("CODUSU"));

        tempoGastoDia.tempoGasto = itemOrdemServicoVO.asBigDecimalOrZero("TEMPGASTO");

        if (!temposGastos.containsKey(tempoGastoDia)) {
        	temposGastos.put(tempoGastoDia, tempoGastoDia);

        } else {
        	FaturamentoContratosServicosHelper.TempoGastoDia tempoGastoAtual = (FaturamentoContratosServicosHelper.TempoGastoDia) temposGastos
                    .get(tempoGastoDia);
            // The stored key object is mutated in place; tempoGasto is not part of equals or
            // hashCode, so the map stays consistent.
            tempoGastoAtual.tempoGasto = tempoGastoAtual.tempoGasto.add(tempoGastoDia.tempoGasto);
        }
    }

	// Agrupa vários contratos em um único faturamento: valida se podem ser juntados, grava cabeçalho e itens
	// e trata provisões, financeiros, impostos e rastreabilidade das notas geradas.
	private void agruparContratos(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql queTCSSD = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			if (paramBilFaixa) {
				queTCSSD = new NativeSql(jdbcWrapper);
				queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
				// Statements are reused because the query runs once per contract.
				queTCSSD.setReuseStatements(true);
			}

			// Controla o agrupamento de contratos
			int codParc = -1, diaPag = -1, criterioRat = -1;
			FinalWrapper<BigDecimal> vlrContrato = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> vlrServico = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> vlrOriginal = new FinalWrapper<BigDecimal>();

			FinalWrapper<BigDecimal> nroCont = new FinalWrapper<BigDecimal>();
			FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<Timestamp>();
			FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdGerarPrev = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdGerarPrevGrid = new FinalWrapper<BigDecimal>();
			FinalWrapper<BigDecimal> qtdProvisao = new FinalWrapper<BigDecimal>();
			FinalWrapper<String> primeiraPrev = new FinalWrapper<String>();
			FinalWrapper<String> tipoFat = new FinalWrapper<String>();

			Collection<BigDecimal> contratosAgrupamento = new HashSet<>();
			Map<FaturamentoContratosServicosHelper.RateioAgrupamento, FaturamentoContratosServicosHelper.RateioAgrupamento> rateiosAgrupamento = new HashMap<>();

			BigDecimal vlrLiberado = BigDecimal.ZERO;

			// Controla validações
			String diaUtil = null;
			String tipo = null;

			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			vlrServico.setWrapperReference(BigDecimal.ZERO);
			vlrOriginal.setWrapperReference(BigDecimal.ZERO);

			// Controla o marcação "GERAR FINANCEIRO DA NOTA COMO" para validar se todos tem o mesmo parametro
			String gerarFinanceiroNota = null;

			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				// Reset for each contract so a released value read for the previous contract is
				// not subtracted again.
				vlrLiberado = BigDecimal.ZERO;

				// Verifica se a marcação dos contratos são compatíveis
				if (gerarFinanceiroNota == null) {
					gerarFinanceiroNota = contratoVO.asString("GERARFINNOTA");
				} else if (!gerarFinanceiroNota.equals(contratoVO.asString("GERARFINNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00310", new Exception("Não é possível agrupar Contratos com a marcação \"Gerar Financeiro da nota como\" diferentes."));
				}

				// Verifica se o item do contrato está liberado ou não
				if (paramBilFaixa) {
					ResultSet rset = null;
					boolean naoLiberado = false;
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						rset = queTCSSD.executeQuery();
						// Only the first row is read. With no row the contract is grouped with
						// nothing released.
						if (rset.next()) {
							if (("S".equals(rset.getString("REPROVADO")) || "N".equals(rset.getString("LIBERADO")))) {
								naoLiberado = true;
							} else if ("S".equals(rset.getString("LIBERADO"))) {
								vlrLiberado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
							}
						}
					} finally {
						// Parameters are cleared even on failure, so the next contract starts with
						// none left over.
						queTCSSD.cleanParameters();
						JdbcUtils.closeResultSet(rset);
					}

					// Contrato reprovado ou não liberado fica fora do agrupamento
					if (naoLiberado) {
						continue;
					}
				}

				// Verifica se os contratos podem ser juntados
				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");
				}

				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");
				}

				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");
				}

				// Inicializa os dados a partir do primeiro contrato
				if (nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}

					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
					qtdGerarPrev.setWrapperReference(calculaQtdGerarPrev(numContrato, jdbcWrapper));
					qtdProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
					qtdGerarPrevGrid.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
					primeiraPrev.setWrapperReference(calculaPrimeiraPrev(contratoVO.asBigDecimal("NUMCONTRATO"), jdbcWrapper));
					tipoFat.setWrapperReference(contratoVO.asString("TIPO"));
				}

				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL");
				}

				if (tipo == null) {
					tipo = contratoVO.asString("TIPO");
				}

				validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) { // Verifica se chegou hora de reajustar
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00311", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
				}

				if (codParc != contratoVO.asInt("CODPARC")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00312", new Exception("Programa não está preparado para juntar parceiros diferentes."));
				}

				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00313", new Exception("Programa não está preparado para juntar dias de pagamento diferentes."));
				}

				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00314", new Exception("Programa não está preparado para juntar dias uteis diferentes."));
				}

				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00315", new Exception("Programa não está preparado para juntar critério de rateio diferentes."));
				}

				// A single contract with commission installments aborts the whole group.
				if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00316", new Exception("Programa não está preparado para gerar comissões."));
				}

				if (!tipo.equals(contratoVO.asString("TIPO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E01518", new Exception("Programa não está preparado para juntar contratos de tipos diferentes."));
				}

				// A contract repeated in the input is kept once here, yet its values are still
				// summed each time.
				if (!contratosAgrupamento.contains(numContrato)) {
					contratosAgrupamento.add(contratoVO.asBigDecimal("NUMCONTRATO"));
				}

				// Procura o contrato com menor código
				nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));

				// The due date always follows the lowest contract number seen so far, so it is
				// recalculated whenever a lower one appears.
				if (nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {
					if ("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
				}

				vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
				// Services are summed net of the released amount. For example, VLRSERVICOS 500
				// with VLRLIBERADO 120 adds 380.
				vlrServico.setWrapperReference(vlrServico.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRSERVICOS").subtract(vlrLiberado)));
				vlrOriginal.setWrapperReference(vlrOriginal.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VLRORIGINAL")));

				// The key is the instance itself, so equal nature, cost center and project share
				// one entry. Contracts with VALOR 100 and 50 on the same key leave one entry with
				// VALOR 150.
				FaturamentoContratosServicosHelper.RateioAgrupamento tabRatNat = new FaturamentoContratosServicosHelper.RateioAgrupamento(contratoVO.asBigDecimalOrZero("CODNAT"), contratoVO.asBigDecimalOrZero("CODCENCUS"), contratoVO.asBigDecimalOrZero("CODPROJ"));
				if (!rateiosAgrupamento.containsKey(tabRatNat)) {
					tabRatNat.VALOR = contratoVO.asBigDecimalOrZero("VALOR");
					rateiosAgrupamento.put(tabRatNat, tabRatNat);
				} else {
					FaturamentoContratosServicosHelper.RateioAgrupamento currentTabRatNat = rateiosAgrupamento.get(tabRatNat);
					currentTabRatNat.VALOR = currentTabRatNat.VALOR.add(contratoVO.asBigDecimalOrZero("VALOR"));
				}
			}

			// When every contract was skipped, nothing is written.
			if (!contratosAgrupamento.isEmpty()) {
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();

				// Faz a gravação em cabeçalho e itens dos contratos da faixa
				List<BigDecimal> notasDesteContrato = new ArrayList<>();

				ResourceLock.LockHandle lockContratoHandle = null;
				boolean removerTabelaTemporaria = false;
				try {
					// Taken from the first element of the input even if that contract was skipped
					// as not released, so it can differ from nroCont, which is the lowest included
					// contract. The lock key is built from it, so runs whose input starts with the
					// same contract wait for each other.
					BigDecimal numContratoFaturamento = contratos.iterator().next().asBigDecimal("NUMCONTRATO");
					lockContratoHandle = ResourceLock.getLock("faturamento.contratos.agrupados.numcontrato." + numContratoFaturamento);
					BigDecimal codServ = naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);
					// The header total is contract value plus net services.
					nuNota.setWrapperReference(gravaCab(nroCont.getWrapperReference(), numContratoFaturamento, vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()), jdbcWrapper));
					// The temporary table is created only for dialect 1, and the flag ensures only
					// a created table is dropped.
					if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
						criarTabelaTemporariaAgrupamentoContratos(jdbcWrapper);
						removerTabelaTemporaria = true;
					}
					NativeSql queSomaFatCon = getQueSomaFatCon(contratosAgrupamento, jdbcWrapper);
					NativeSql queObsMetodo = getQueObsMetodo(contratosAgrupamento, jdbcWrapper);

					notasDesteContrato.addAll(gravaIte(nuNota.getWrapperReference(), nroCont.getWrapperReference(), numContratoFaturamento, queSomaFatCon, queObsMetodo, vlrContrato.getWrapperReference(), vlrOriginal.getWrapperReference(), codServ, jdbcWrapper));

					if (cfg.gerarUnicaFatura) {
						BigDecimal valorNaoConf = BigDecimal.ZERO;
						if (BigDecimalUtil.getValueOrZero(valorNaoConf).doubleValue() > 0d) {
							valorNaoConf = BigDecimalUtil.getRounded(vlrContrato.getWrapperReference().add(vlrServico.getWrapperReference()).add(valorNaoConf), 2);
							// Faz o ajustes na nota caso necessário
							for (BigDecimal nunota : notasDesteContrato) {
								recalculaTotalNota(nunota, valorNaoConf, nroCont.getWrapperReference(), jdbcWrapper);
							}
						}
					}
					// CALCULA IMPOSTOS DA NOTA
					for (BigDecimal nunota : notasDesteContrato) {
						calcularImpostos(nunota);
					}

					// Provisões
					BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, qtdProvisao.getWrapperReference());

					// Without provision control, existing provisions are removed before the
					// financeiros are written and are created again per note further down.
					if (!paramContProv) {
						excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), qtdProvisoes);
					}

					for (BigDecimal nunota : notasDesteContrato) {

						BigDecimal nuFin = gravaFin(nroCont.getWrapperReference(), numContratoFaturamento, nunota, cfg.codTipTit, BigDecimal.ZERO, null, getProvisaoFinanceiroNota(gerarFinanceiroNota, nunota), dtVctoContrato.getWrapperReference());

						if (nuFin != null) {
							financeirosGerados.add(nuFin);
						}

						// Rateia financeiros
						if (codCriterio.getWrapperReference() == null) {
							gravaRateioAgrupar(nunota, rateiosAgrupamento, jdbcWrapper);
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, codCriterio.getWrapperReference());
						}

						// Provisões em contas a receber
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

						if (!paramContProv) {
							incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdProvisoes);
						} else if ((qtdGerarPrev.getWrapperReference().intValue() == 1 && qtdGerarPrevGrid.getWrapperReference().intValue() > 0) || "S".equals(primeiraPrev.getWrapperReference())) {
							if ("S".equals(primeiraPrev.getWrapperReference())) {
								incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrev.getWrapperReference());
							} else {
								incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat.getWrapperReference(), cabVO.asBigDecimal("VLRNOTA"), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, qtdGerarPrevGrid.getWrapperReference());
							}
						}
					}

					// Every grouped contract gets its previous provision settled and its next
					// billing recorded, not only the lowest one.
					for (BigDecimal numContrato : contratosAgrupamento) {
						baixarProvisaoAnterior(numContrato, dtVctoContrato.getWrapperReference());
						registrarProxFat(numContrato);
					}

					for (BigDecimal nunota : notasDesteContrato) {
						impostosHelper.setMeldaria(true);
						impostosHelper.atualizaCFO(nunota);

						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });

						if (usaServicoUnico(cabVO)) {
							gravaIteServicoUnico(cabVO, jdbcWrapper);
						}
					}

					registrarRastreabilidadeAgrupamento(notasDesteContrato, jdbcWrapper);
				} finally {
					if (removerTabelaTemporaria) {
						removerTabelaTemporariaAgrupamentoContratos(jdbcWrapper);
					}

					if (lockContratoHandle != null) {
						lockContratoHandle.release();
					}
				}

				// Notes are recorded and confirmed only after every step succeeded and the lock
				// was released.
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						confirmaNotaSemTX(nunota, true);
					}
				}
			}

		} finally {
			// Runs even when a validation throws, so the statement and session are always closed.
			NativeSql.releaseResources(queTCSSD);
			JapeSession.close(hnd);
		}
	}

	private void faturarConvencional(Collection<DynamicVO> contratos, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Filled in the first pass so each contract's provision quantity is computed before any
		// note of this call is written. It is read back after the notes are created.
		Map<BigDecimal, BigDecimal> qtdGerarPrevPorNumContrato = new HashMap<BigDecimal, BigDecimal>();
		// The first pass only validates. One contract failing the provision or readjustment check
		// aborts the whole call before any contract is billed.
		for (DynamicVO contratoVO : contratos) {
			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

			BigDecimal qtdGerarPrev = calculaQtdGerarPrev(numContrato, jdbcWrapper);
			qtdGerarPrevPorNumContrato.put(numContrato, qtdGerarPrev);
			 
				
			validaRefContFat(numContrato, contratoVO.asTimestamp("DTREFULTFAT"), contratoVO.asString("TIPO"));
			// With provision control on, a calculated quantity of 1 requires QTDGERARPREV on the
			// contract.
			if (paramContProv
					&& (qtdGerarPrev.intValue() == 1) && (contratoVO.getProperty("QTDGERARPREV") == null)) {
				throw (Exception)
						br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00317", new Exception("Para o contrato " + numContrato + " deverá ser informada a quantidade de provisões a serem geradas."));
			}
			 
			// valida se o contrato precisa ser reajutado.
			if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
				throw (Exception)
						br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00318", new Exception("Contrato " + numContrato + " precisa ser reajustado."));
			}
			 
		}

		NativeSql queTCSSD = null;
		if (paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
		}

		FaturamentoProRataHelpper proRataHelpper = paramFaturamentoProRata ? new FaturamentoProRataHelpper(jdbcWrapper) : null;

		for (DynamicVO contratoVO : contratos) {

			BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
			BigDecimal vlrDesc = BigDecimal.ZERO;
			
			ResourceLock.LockHandle lockContratoHandle = null;
			
			// Contrato livre: o período vem das datas do próprio contrato
			if ("L".equals(contratoVO.asString("TIPO"))) {
				// These writes go to the shared configuration, which the band query reads as DTREF
				// through cfg.dtIni.
				cfg.dtRef = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				cfg.dtFim = contratoVO.asTimestamp("DTTERMINO");
			}
			try {
				// The lock is per contract number, so concurrent runs over the same contract are
				// serialized. The finally block releases it on every path, including the continue
				// statements.
				lockContratoHandle = ResourceLock.getLock("faturamento.contratos.numcontrato." + numContrato);
				// A contract already billed for this partner, operation type and company is
				// skipped.
				if (contratoFaturado(numContrato, contratoVO.asBigDecimal("CODPARC"), BigDecimalUtil.getValueOrZero(cfg.codTipOper), contratoVO.asBigDecimal("CODEMP"))) {
					continue;
				}

				if (paramBilFaixa) {
					ResultSet rset = null;
					boolean isEmpty = true;
					try {
						queTCSSD.setNamedParameter("NUMCONTRATO", numContrato);
						queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
						queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
						rset = queTCSSD.executeQuery();
						// No band row, or REPROVADO = S, gives a zero discount. LIBERADO = S takes
						// VLRLIBERADO, with null as zero. Any other row skips the contract in this
						// run.
						isEmpty = !rset.next();
						if (isEmpty || ("S".equals(rset.getString("REPROVADO")))) {
							vlrDesc = BigDecimal.ZERO;
						} else if (!isEmpty && ("S".equals(rset.getString("LIBERADO")))) {
							vlrDesc = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO"));
						} else {
							continue;
						}
					} finally {
						// The query is released here for each contract and reused with new
						// parameters on the next one.
						NativeSql.releaseResources(queTCSSD);
						JdbcUtils.closeResultSet(rset);
					}
				}

				
				BigDecimal codServ = naturezaServicoISS(numContrato, jdbcWrapper);
				NativeSql queFatContratos = contratoVO.asBoolean("FATURPRORATA") ? getQueFatContratosProRata(contratoVO, jdbcWrapper) : getQueFatContratos(contratoVO, jdbcWrapper);

				// Verifica parâmetro primFatParc
				if (paramPrimFatParcial && !cfg.proRata) {
					// For example, a contract dated the 10th and billed on the 25th gives 15 days,
					// so it is billed as partial. Below 1 day aborts and below 30 days is partial.
					diasFatParcial = TimeUtils.getDifference(cfg.dtFat, contratoVO.asTimestamp("DTCONTRATO"), false);
					if (diasFatParcial < 1) {
						throw (Exception) 
								br.com.meldaria.util.troubleshooting.SKError.registry(br.com.meldaria.util.troubleshooting.TSLevel.ERROR, "SVC_E00319", new Exception("Parâmetro PRIMFATPARC ligado e a data do contrato é posterior a data de faturamento!"));
					}
					fatParcial = diasFatParcial < 30;
				} else {
					fatParcial = false;
				}

				// Grava nota(s)
				BigDecimal vlrTotal = contratoVO.asBigDecimalOrZero("VLRTOTAL");
				BigDecimal codCidContrato = getLocalTributacaoCNAE(contratoVO);
				FinalWrapper<BigDecimal> nuNota = new FinalWrapper<BigDecimal>();
				List<BigDecimal> notasDesteContrato = new ArrayList<BigDecimal>();
				BigDecimal qtdProvisoes = getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
				// One header is written, but gravaIte may return several notes. Every later step
				// runs once per note in notasDesteContrato.
				nuNota.setWrapperReference(gravaCab(numContrato, numContrato, vlrTotal, codCidContrato, jdbcWrapper));
				notasDesteContrato.addAll(gravaIte((BigDecimal) nuNota.getWrapperReference(), numContrato,
						numContrato, queFatContratos, contratoVO.asBigDecimalOrZero("VALOR"),
						contratoVO.asBigDecimalOrZero("VLRORIGINAL"), codServ, jdbcWrapper));
				if (paramFaturamentoProRata && contratoVO.asBoolean("FATURPRORATA")) {
					// Incorpora as pendências pro rata nas notas do contrato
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

				// atualiza cidade calculo iss, se precisar
				for (BigDecimal nunota : notasDesteContrato) {
					// Taxes are computed before the financials and provisions below, which read
					// VLRNOTA from the header.
					atualizaCidadeISS(nunota);
					// Calcula os impostos da nota
					calcularImpostos(nunota);					
				}

				// calcula vencimento
				Timestamp dtVenctoFaturamento = null;
				if ("L".equals(contratoVO.asString("TIPO"))) {
					dtVenctoFaturamento = calculaVencimentoLivre(contratoVO);
				} else {
					dtVenctoFaturamento = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
				}				

				// Without provision control, provisions from this due date are deleted before new
				// ones are included further down.
				if (!paramContProv) {
					excluirProvisoes(numContrato, dtVenctoFaturamento, qtdProvisoes);
				}						

				for (BigDecimal nunota : notasDesteContrato) {
					// grava dados do financeiro
					boolean gerarFin = true;
				
					// Contrato pro rata com nota zerada não gera financeiro
					if (contratoVO.asBoolean("FATURPRORATA")) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
						// A pro rata note with a zero value gets no financial. nuFin then stays
						// null, so no rateio by financial is made for it.
						if (cabVO.asBigDecimalOrZero("VLRNOTA").doubleValue() == 0) {
							gerarFin = false;
						}
					}
					
					BigDecimal nuFin = null;
					if (gerarFin) {
						if (paramIgiMarqFinTop) {
							nuFin = gravaFin(numContrato, numContrato, nunota, 
									cfg.codTipTit, BigDecimal.ZERO, null,
									getProvisaoFinanceiroNota(contratoVO.asString("GERARFINNOTA"), nunota), 
									dtVenctoFaturamento);
						}						
					}
					if (nuFin != null) {
						financeirosGerados.add(nuFin);
					}

					// Fazer rateio - Manual ou automático
					if (contratoVO.getProperty("CODCRITERIO") == null) {
						// grava o rateio
						gravaRateio(nunota, contratoVO.asBigDecimal("CODNAT"), contratoVO.asBigDecimal("CODCENCUS"),
								contratoVO.asBigDecimal("CODPROJ"), true, jdbcWrapper);
					} else {
						// With a criterion set, the rateio goes by note when configured, otherwise
						// by financial if one was generated, and otherwise none is made.
						if (cfg.gerarRateioPorCriterioNota) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("E", nunota, contratoVO.asBigDecimal("CODCRITERIO"));
						} else if (nuFin != null) {
							CentralCabecalhoNota ccn = new CentralCabecalhoNota();
							ccn.ratear("F", nuFin, contratoVO.asBigDecimal("CODCRITERIO"));
						}
					}
				}

				// Inclui as provisões conforme o controle de provisão
				BigDecimal qtdGerarProv = BigDecimalUtil.getValueOrZero(qtdGerarPrevPorNumContrato.get(numContrato));
				// When primeiraPrev is S it takes precedence and QTDPREV is used. Otherwise
				// QTDGERARPREV is used, and only when the calculated quantity is 1.
				String primeiraPrev = calculaPrimeiraPrev(numContrato, jdbcWrapper);
				int cont = 0;
				for (BigDecimal nunota : notasDesteContrato) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
					if (!paramContProv) {
						incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"), 
							dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, qtdProvisoes);
					} else if ((qtdGerarProv.intValue() == 1 && contratoVO.asInt("QTDGERARPREV") > 0) || "S".equals(primeiraPrev)) {
						if ("S".equals(primeiraPrev)) {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"),
									dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDPREV"));
						} else {
							incluirProvisoes(numContrato, numContrato, contratoVO.asString("TIPO"), cabVO.asBigDecimal("VLRNOTA"),
									dtVenctoFaturamento, contratoVO.asBigDecimal("CODCRITERIO"), cfg.codTipTit, contratoVO.asBigDecimalOrZero("QTDGERARPREV"));
						}
					}

					// Baixa as provisões anteriores, se houverem
					if (cont == 0) {
						// Writing off the earlier provisions and recording the next billing date
						// happen once per contract, on its first note.
						baixarProvisaoAnterior(numContrato, dtVenctoFaturamento);
					}
					
					// Insere comissões
					if (contratoVO.asInt("QTDPARCPGCOM") != 0) {
						insereComissaoTGFCCM(nunota, contratoVO, jdbcWrapper);
					} else {
						insereComissaoMultipla(cabVO, contratoVO);
					}

					// Registra a data da próxima efetivação de faturamento
					if (cont == 0) {
						registrarProxFat(numContrato);
					}
					
					// Se for nota do tipo "Serviço Único" deve gravar quais os serviços incluídos
					if (usaServicoUnico(cabVO)) {
						gravaIteServicoUnico(cabVO, jdbcWrapper);
					}
					
					// Atualiza CFOP
					impostosHelper.setMeldaria(true);
					impostosHelper.atualizaCFO(nunota);
					
					cont++;
				}
				
				// Confirma as notas
				if (!notasDesteContrato.isEmpty()) {
					for (BigDecimal nunota : notasDesteContrato) {
						faturasGeradas.add(nunota);
						// Notes are confirmed last, after financials, rateio, provisions and
						// commissions exist.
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

	/**
	 * Returns the parameter value when the contract quantity is null or zero.
	 */
	private BigDecimal getQtdProvisao(int paramQtdMesProvFatC, BigDecimal qtdProvisao) {
		// BigDecimal.equals compares scale, so 0.00 is not taken as zero here. ZERO.equals(null)
		// is false, so null reaches the second test.
		if (BigDecimal.ZERO.equals(qtdProvisao) || qtdProvisao == null) {
			return new BigDecimal(paramQtdMesProvFatC);
		}
		return qtdProvisao;
	}

	/**
	 * Renegociação automática de títulos após faturamento.
	 */
	private void renegAutoFatConvencional(List<BigDecimal> listaNufin, Collection<DynamicVO> contratos) throws Exception {
		// Renegotiation runs only when the NFS-e counter matches the note counter. Otherwise only
		// messages are added.
		if (listaNufin.size() > 0) {

			// Garante que todas as NFS-e foram criadas para fazer a renegociação.
			if (quantidadeNFSeCriadas == quantidadeNotasContrato) {

				// Agrupa nufin por Contrato para renegociação isolada.
				for (DynamicVO contratoVO : contratos) {

					// Cria uma lista de NUFIN do mesmo contrato.
					List<BigDecimal> listaNufinsContrato = new ArrayList<BigDecimal>();

					// Notas dos financeiros do contrato.
					List<BigDecimal> listaNotasContrato = new ArrayList<BigDecimal>();

					// Matching compares int values, and a financial with no NUMCONTRATO counts as
					// 0. Each financial is loaded again for every contract.
					int numContrato = contratoVO.asInt("NUMCONTRATO");

					for (BigDecimal nuFin : listaNufin) {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
								nuFin);
						if (finVO.asBigDecimalOrZero("NUMCONTRATO").intValue() == numContrato) {
							listaNufinsContrato.add(nuFin);
							listaNotasContrato.add(finVO.asBigDecimal("NUNOTA"));
						}
					}

					// This is called even for an empty list, and renegAutoAgrupado does nothing
					// then.
					renegAutoAgrupado(listaNotasContrato, listaNufinsContrato,
							"V".equals(contratoVO.asString("TIPPAG")));

				}

			} else {
				mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}

		}
	}

	private void renegAutoAgrupado(Collection<BigDecimal> notas, List<BigDecimal> listaNufin, boolean tipoPagVencido)
			throws Exception {
		Collection<BigDecimal> finsGerarBoleto;

		if (listaNufin.size() > 0) {

			// Garante que todas as NFS-e foram criadas para fazer a renegociação.
			if (quantidadeNFSeCriadas == quantidadeNotasContrato) {

				finsGerarBoleto = new ArrayList<BigDecimal>();

				// Two or more titles are renegotiated into one, and boletos come from the
				// financials of that renegotiation. A single title is not renegotiated; it gets a
				// boleto only if it has an internal bank account whose account issues boletos.
				if (listaNufin.size() > 1) {
					Collection<PersistentLocalEntity> lstTitulosFaturaOrigem = new ArrayList<PersistentLocalEntity>();

					for (BigDecimal nuFin : listaNufin) {
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
								nuFin);

						lstTitulosFaturaOrigem.add(financeiroEntity);
					}

					DadosRenegociacao dadosRenegociacao = montaDadosRenegociacao(lstTitulosFaturaOrigem, tipoPagVencido);

					RenegociacaoHelper helper = new RenegociacaoHelper();
					helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
					helper.setDadosRenegociacao(dadosRenegociacao);

					helper.renegociar(lstTitulosFaturaOrigem);

					finsGerarBoleto = RenegociacaoHelper.getFinanceirosParaGerarBoleto(dadosRenegociacao.getNureneg());

					// The header message is added once per instance, before the first
					// renegotiation number.
					if (!financeirosRenegociados) {
						mensagens.add("Renegociações geradas: ");
					}

					mensagens.add(String.valueOf(dadosRenegociacao.getNureneg()));

					financeirosRenegociados = true;

				} else {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							listaNufin.iterator().next());

					if (finVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0
							&& "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"))) {
						finsGerarBoleto = listaNufin;
					}

				}

				if (!finsGerarBoleto.isEmpty()) {
					// This local boleto configuration shadows the billing configuration field.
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

					// Boleto or email failures are only recorded in mensagens, and the
					// renegotiation already made stays in place.
					try {
						boletoHelper.gerarBoleto(cfg);

						quantidadeEmailsEnviados += boletoHelper.getQtdEmailEnviados();
					} catch (Exception e) {
						mensagens.add("ERRO NA GERAÇÃO DO BOLETO: " + e.getMessage());
					}
				}
			} else {
				mensagens.add("Não foi possivel renegociar os financeiros pois existem NFS-e não aprovadas.");
				mensagens.add("Favor verificar as notas com status diferente de 'Aprovada'.");
			}
		}
	}

	/**
	 * Builds a renegotiation that replaces all origin titles with one new title, cloned from the
	 * first and holding their summed VLRDESDOB. For example, 100 and 250 give 350.
	 */
	private DadosRenegociacao montaDadosRenegociacao(Collection<PersistentLocalEntity> titulosOrigem, boolean tipoPagVencido) throws Exception {
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(false);
		BigDecimal vlrDesdob = BigDecimal.ZERO;
		
		// Preenche titulos a serem renegociados
		DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();
		// titulosOrigem must not be empty, because its first title is read above as the template.
		for(PersistentLocalEntity financeiroEntity: titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
			vlrDesdob = vlrDesdob.add(financeiroVO.asBigDecimal("VLRDESDOB"));
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, financeiroVO.asBigDecimalOrZero("VLRJURO"), financeiroVO.asBigDecimalOrZero("VLRMULTA")));
		}
		
		// Novo titulo a gerar
		DynamicVO tituloGeradoVO = tituloOrigemVO.buildClone();
		int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();
		// The primary key, settlement, bank slip and renegotiation fields are cleared so the clone
		// is saved as a new open title.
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
		// For overdue payment type the negotiation date is the template's due date, otherwise
		// today.
		tituloGeradoVO.setProperty("DTNEG", tipoPagVencido ? tituloGeradoVO.asTimestamp("DTVENC") : new Timestamp(TimeUtils.getToday()));
		tituloGeradoVO.setProperty("NOSSONUM", null);
		tituloGeradoVO.setProperty("CODBARRA", null);
		tituloGeradoVO.setProperty("CODIGOBARRA", null);
		tituloGeradoVO.setProperty("LINHADIGITAVEL", null);
		tituloGeradoVO.setProperty("VLRDESDOB", vlrDesdob);
		tituloGeradoVO.setProperty("NURENEG", null);
		tituloGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
		tituloGeradoVO.setProperty("CODUSU", codUsu);
		BigDecimal codContaPadrao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.conta.padrao.financeiro", codUsu));
		// The bank fields are overwritten only when the default account parameter is above zero. A
		// failed lookup keeps the values copied from the template.
		if(codContaPadrao.intValue() > 0) {
			try {
				DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
				tituloGeradoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
				tituloGeradoVO.setProperty("CODCTABCOINT", codContaPadrao);
			} catch (Exception ignored) {
			}
		}
		dadosRenegociacao.addTitParcelado(tituloGeradoVO);
		return dadosRenegociacao;
	}

	/**
	 * Algoritmo para agrupar Contratos sem faturar mais, preenchendo financeiros conforme parcelas
	 * Devem ser agrupados todos os contratos de um mesmo parceiro
	 * os valores dos contratos sao somados para calcular o valor das parcelas
	 * Se existe algum contrato a ser reajustado o sistema deve bloquear o faturamento 
	 */
	@SuppressWarnings("unchecked")
	private void agruparContratosSemFaturar(Collection<DynamicVO> contratos) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			int codParc = -1;
			int diaPag = -1;
			int criterioRat = -1;
			String diaUtil = null;
			final FinalWrapper<BigDecimal>	vlrContrato 	= new FinalWrapper<BigDecimal>();
			final FinalWrapper<BigDecimal>	qtdeProvisao 	= new FinalWrapper<BigDecimal>();
			final FinalWrapper<BigDecimal>	nroCont 		= new FinalWrapper<BigDecimal>();
			final FinalWrapper<Timestamp> dtVctoContrato = new FinalWrapper<Timestamp>();
			final FinalWrapper<BigDecimal> codCriterio = new FinalWrapper<BigDecimal>();
			vlrContrato.setWrapperReference(BigDecimal.ZERO);
			for (DynamicVO contratoVO : contratos) {
				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
				// Sentinels -1 and null mark a value not yet taken. The first contract fixes
				// partner, payment day, business day and apportionment criterion, and every later
				// contract must match them or grouping stops with an error.
				if (codParc < 0) {
					codParc = contratoVO.asInt("CODPARC");
				}
				if (diaPag < 0) {
					diaPag = contratoVO.asInt("DIAPAG");
				}
				if (criterioRat < 0) {
					criterioRat = contratoVO.asInt("CODCRITERIO");
				}
				if (diaUtil == null) {
					diaUtil = contratoVO.asString("DIAUTIL");					
				}
				// Only the first contract sets nroCont, the due date and codCriterio.
				if(nroCont.getWrapperReference() == null) {
					nroCont.setWrapperReference(contratoVO.asBigDecimal("NUMCONTRATO"));
					// O vencimento e calculado a partir do primeiro contrato
					if("L".equals(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO)); 
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}
					codCriterio.setWrapperReference(contratoVO.asBigDecimal("CODCRITERIO"));
				}
				// One contract needing readjustment up to cfg.dtFim blocks the whole group.
				if (faltaReajustar(contratoVO.asTimestamp("DTBASEREAJ"), cfg.dtFim, contratoVO.asInt("FREQREAJ"))) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00320", new Exception("Contrato " + numContrato + " precisa ser reajustado."));							
				}
				if (codParc != contratoVO.asInt("CODPARC")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00321", new Exception("Programa não está preparado para juntar parceiros diferentes."));			
				}
				if (diaPag != contratoVO.asInt("DIAPAG")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00322", new Exception("Programa não está preparado para juntar dias de pagamento diferentes."));
				}
				if (!diaUtil.equals(contratoVO.asString("DIAUTIL"))) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00323", new Exception("Programa não está preparado para juntar dias uteis diferentes."));
				}
				if (criterioRat != contratoVO.asInt("CODCRITERIO")) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00324", new Exception("Programa não está preparado para juntar critério de rateio diferentes."));
				}
				// The due date is recomputed only for contracts whose number equals the first
				// one's.
				if(nroCont.getWrapperReference().compareTo(contratoVO.asBigDecimal("NUMCONTRATO")) == 0) {
					if("L".endsWith(contratoVO.asString("TIPO"))) {
						dtVctoContrato.setWrapperReference(calculaVencimentoLivre(contratoVO));
					} else {
						dtVctoContrato.setWrapperReference(calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL")));
					}	
				}
			}
			// Provision exclusion and inclusion run in one transaction, so a failure leaves the
			// old provisions in place.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// The first contract supplies the billing contract number and TIPO, so
					// contratos must not be empty.
					DynamicVO conFatVO = contratos.iterator().next();
					BigDecimal numContratoFaturamento = conFatVO.asBigDecimal("NUMCONTRATO");
			        String tipoFat = conFatVO.asString("TIPO");
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						for(DynamicVO contratoVO: contratos) {
							// nroCont tracks the lowest contract number seen so far, and
							// provisions are included under it. For contracts 15 then 12,
							// exclusion runs for 15 and then for 12, and inclusion goes to 12.
							nroCont.setWrapperReference(nroCont.getWrapperReference().min(contratoVO.asBigDecimal("NUMCONTRATO")));
							naturezaServicoISS(nroCont.getWrapperReference(), jdbcWrapper);
							// VALOR of all contracts is summed, so 100 and 250 give 350 for the
							// new provisions.
							vlrContrato.setWrapperReference(vlrContrato.getWrapperReference().add(contratoVO.asBigDecimalOrZero("VALOR")));
							excluirProvisoes(nroCont.getWrapperReference(), dtVctoContrato.getWrapperReference(), getQtdProvisao(paramQtdMesProvFatC, contratoVO.asBigDecimalOrZero("QTDPROVISAO")));
							// The provision count used for inclusion is the last contract's
							// QTDPROVISAO.
							qtdeProvisao.setWrapperReference(contratoVO.asBigDecimalOrZero("QTDPROVISAO"));
						}
						incluirProvisoes(nroCont.getWrapperReference(), numContratoFaturamento, tipoFat, vlrContrato.getWrapperReference(), dtVctoContrato.getWrapperReference(), codCriterio.getWrapperReference(), cfg.codTipTit, getQtdProvisao(paramQtdMesProvFatC, qtdeProvisao.getWrapperReference()));
					}	finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Sets QTDATENDIDA on every row with this NUNOTA and SEQUENCIA.
	 */
	private void alteraTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtdNeg) throws Exception {
		Collection<?> vars = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));
		for(Iterator<?> iterator = vars.iterator(); iterator.hasNext();) {
			PersistentLocalEntity varEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
			varVO.setProperty("QTDATENDIDA", qtdNeg);
			varEntity.setValueObject((EntityVO) varVO);
		}
	}

	/**
	 * Only items with zero unit value are marked not pending.
	 */
	private void atualizaItensPedidoEmp(Collection<BigDecimal> notas) throws Exception {
		for(BigDecimal nuNota: notas) {
			Collection<?> itensEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.VLRUNIT = 0", new Object[]{nuNota}));
			for(Iterator<?> iterator = itensEntities.iterator(); iterator.hasNext();) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("PENDENTE", "N");
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}		
	}

	/**
	 * Zero-value items are handled first, then priced items get QTDCONFERIDA from the quantity
	 * still owed minus the hours executed per note and service.
	 */
	@SuppressWarnings("resource")
	private void atualizaItensPedidoMed(Collection<BigDecimal> numOSs, Collection<BigDecimal> notas, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		atualizaItensPedidoEmp(notas);
		NativeSql queSomaTCSITE = new NativeSql(jdbcWrapper);
		queSomaTCSITE.loadSql(getClass(), "queSomaTCSITE.sql");
		// With OS executed in the order, the COBRAR = 'N' filter is removed from the query.
		if(cfg.chkOSExecPed) {
			StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queSomaTCSITE.getSqlBuf(), true);// Se ordem executada no pedido e a recebida sera a quantidade do pedido.
		}
		// Dialeto 1: troca a funcao mod() pelo operador %
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
			StringUtils.replaceString("mod(nullValue(ITE.QTDHORABONIF,0), 100)", "(CAST(nullValue(ITE.QTDHORABONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
			StringUtils.replaceString("mod(nullValue(ITE.QTDHORAEXTBONIF,0), 100)", "(CAST(nullValue(ITE.QTDHORAEXTBONIF,0) AS DECIMAL(10,4)) % 100)", queSomaTCSITE.getSqlBuf(), true);
		}
		StringBuffer numOSsBuffer = new StringBuffer();
		// An empty OS list always fails, with a distinct code when sub-OS authorization is on.
		if (numOSs.isEmpty()) {
			if (paramUtilizaAutorizacaoSubOS) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E00326", new Exception("Não foram encontradas ordens de serviços com autorização para faturamento."));
			}
			throw SKError.registry(TSLevel.ERROR, "SVC_E00325", new Exception("Não foram encontradas ordens de serviços para faturamento."));
		} else if (numOSs.size() == 1) {
			// One OS gives an equality, more give an IN list. For example, 10, 11 and 12 give
			// "WHERE OSE.NUMOS IN(10,11,12) ".
			numOSsBuffer.append("WHERE OSE.NUMOS = ").append(numOSs.iterator().next()).append(" ");
		} else {
			numOSsBuffer.append("WHERE OSE.NUMOS IN(");
			for (Iterator<BigDecimal> iterator = numOSs.iterator(); iterator.hasNext();) {
				BigDecimal numOS = iterator.next();
				numOSsBuffer.append(numOS);
				if (iterator.hasNext()) {
					numOSsBuffer.append(",");
				}
			}
			numOSsBuffer.append(") ");
		}
		// The built filter replaces this exact text in queSomaTCSITE.sql, so that text must stay
		// unchanged there.
		StringUtils.replaceString("WHERE OSE.NUMOS = :NUMOS", numOSsBuffer.toString(), queSomaTCSITE.getSqlBuf(), true);
		queSomaTCSITE.setNamedParameter("DATINI", cfg.dtIni);
		queSomaTCSITE.setNamedParameter("DATFIM", cfg.dtFim);
		if (!notas.isEmpty()) {
			// QTDCONFERIDA of priced pending items is set to QTDNEG minus QTDENTREGUE before the
			// loop below subtracts the realized hours.
			Collection<?> itensEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA inCollection[0] and this.PENDENTE = 'S' and this.VLRUNIT > 0", new Object[]{notas}));
			for (Iterator<?> iterator = itensEntities.iterator(); iterator.hasNext();) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}
		if(paramUtilizaAutorizacaoSubOS) {
			String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
			// This runs only with sub-OS authorization, adding a filter that requires an
			// authorized TCSAFO row.
			StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queSomaTCSITE.getSqlBuf(), true);
		}
		if (naoFaturar != null && !naoFaturar.isEmpty()) {
			adicionarCriterioNaoFaturar(queSomaTCSITE, naoFaturar, "ITE");
		}
		// The rows are read as a control break on NUNOTA plus CODSERV, so the query order must
		// group these columns.
		int antNuNota = 0;
		int antCodServ = 0;
		int tempo = 0;
		boolean eof = false;
		ResultSet rset = null;
		try {
			rset = queSomaTCSITE.executeQuery();
			if (rset.next()) {
				do {
					antNuNota = rset.getInt("NUNOTA");
					antCodServ = rset.getInt("CODSERV");
					tempo += rset.getInt("TEMPOGASTO");
					// Advancing the cursor here closes the group. At end of data, short-circuit
					// evaluation means the next row's NUNOTA and CODSERV are never read.
					eof = !rset.next();
					if ((eof) || antNuNota != rset.getInt("NUNOTA") || antCodServ != rset.getInt("CODSERV")) {
						// A CODSERV of 0 makes "? = 0" true, so every priced pending item of the
						// note matches, not only CODPROD 0.
						Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("ItemNota", "this.NUNOTA = ? AND ((this.CODPROD = ?) OR (? = 0)) AND this.PENDENTE = 'S' AND this.VLRUNIT > 0", new Object[] {BigDecimal.valueOf(antNuNota), BigDecimal.valueOf(antCodServ), BigDecimal.valueOf(antCodServ)}));
						for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
							PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
							// TEMPOGASTO is summed as minutes and converted to hours with two
							// decimals, so 90 gives 1.50. Group CODSERV 0 subtracts nothing.
							BigDecimal qtdRealizada = antCodServ == 0 ? BigDecimal.ZERO : BigDecimalUtil.getRounded(tempo / 60d, 2);
							itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).subtract(qtdRealizada));
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				} while (!eof);
			}
		} finally {
			// Query resources and the result set are released even when an update fails.
			NativeSql.releaseResources(queSomaTCSITE);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Records each conformity item in TCSFAT against the note, with both values set to zero.
	 */
	private void atualizaTCSFAT(BigDecimal nuNota, Collection<DynamicVO> conformidades, JdbcWrapper jdbcWrapper) throws Exception {
		for (DynamicVO itemOsVO : conformidades) {
			incluiTCSFAT(itemOsVO.asBigDecimal("NUMOS"), itemOsVO.asBigDecimal("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota, jdbcWrapper);
		}
	}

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
            return new Timestamp(TimeUtils.add(contratoVO.asTimestamp("DTTERMINO").getTime(), 1, Calendar.DAY_OF_MONTH));
        } else {
            meses = 1;
        }

        return new Timestamp(TimeUtils.add(this.cfg.dtRef.getTime(), meses, Calendar.MONTH));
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

	private void calcularImpostosMensais(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		// Monthly-base taxes are deleted first so the retention is computed from none of them. The
		// retained value comes off VLRNOTA, e.g. 1000.00 with 15.00 retained leaves 985.00.
		if (cfg.impostosMensais) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoNota",
					"this.NUNOTA = ? AND this.CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S' )",
					new Object[] { nuNota }));

			OutrosImpostosNotaHelpper outrosImpostosHelper = new OutrosImpostosNotaHelpper();
			double vlrImpostoMensal = outrosImpostosHelper
					.reterImpostoMensalNota((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));

			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA",
						cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimal.valueOf(vlrImpostoMensal)));
				cabEntity.setValueObject((EntityVO) cabVO);
			}

			// Inibe a alteracao de impostos mensais em regras especificas.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		} else {
			// Inibe a alteracao de impostos mensais em regras especificas.
			JapeSession.putProperty("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.TRUE);
		}
		// Gets cabVO carrying the reduced VLRNOTA whenever a monthly tax was retained.
		recalculaValorFinanceiro(cabVO);
	}

	/**
	 * Each note is confirmed in its own session and transaction. A failure is printed and added to
	 * mensagens instead of thrown, so the caller goes on to the next note. The class name is used
	 * when the exception has no message.
	 */
	private void confirmaNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock(){
				@Override
				public void doWithTx() throws Exception {
					if(confirmaNotaSemTX(nuNota)){
						atualizarNroNotaFinanceiros(nuNota);
					}
				}
			});
		} catch(Exception e){
			e.printStackTrace();
			mensagens.add(e.getMessage() == null? e.getClass().getSimpleName() : e.getMessage());
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Copies the confirmed note's NUMNOTA onto its provisional financials. This does nothing
	 * unless the parcel display parameter is on and the note has entries in
	 * financeirosProvPorNota.
	 */
	private void atualizarNroNotaFinanceiros(BigDecimal nuNota) throws Exception {
		if(paramExibeParcelaFaturamento && financeirosProvPorNota.containsKey(nuNota)){
			Collection<?> fins = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", 
					"this.NUFIN inCollection[0]", 
					new Object[]{ financeirosProvPorNota.get(nuNota)}));
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			PersistentLocalEntity finEntity;
			DynamicVO finVO;
			for(Iterator<?> iterator = fins.iterator(); iterator.hasNext();){
				finEntity = (PersistentLocalEntity) iterator.next();
				finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	private boolean confirmaNotaSemTX(BigDecimal nuNota) throws Exception {
		return confirmaNotaSemTX(nuNota, false);
	}

	/**
	 * Returns false, without confirming, when the operation type has NAOINCCONF = 'S'. The session
	 * properties are set before confirmarNota so the confirmation rules can read them.
	 */
	private boolean confirmaNotaSemTX(BigDecimal nuNota, boolean atualizaNroFinanceiros) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if ("S".equals(cabVO.asString("TipoOperacao.NAOINCCONF"))) {
			return false;
		}
		
		JapeSession.putProperty("CabecalhoNota.confirmacao.Meldaria", Boolean.TRUE);
		if (cfg.taxaBoleta) {
			JapeSession.putProperty("Financeiro.confirmacao.checar.total.financeiro", Boolean.FALSE);
		}
		
		if (!MGECoreParameter.getParameterAsBoolean("mgeos.validar.local.servico.faturamento.contratos")) {
			JapeSession.putProperty("ignorar.validacao.local.faturamento.contratos", true);
		}

		BarramentoRegra barramento = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoMeldaria.xml",
				AuthenticationInfo.getCurrent());
		ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);

		// The attribute may be absent, so the null check has to come before the Boolean unboxing.
		boolean ehImpressaoOpcional = barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
				&& (Boolean) barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional");
		if (ehImpressaoOpcional) {
			notasImpressaoOpcional.add(nuNota);
		}

		// Print requests, release requests and messages from every confirmation build up in the
		// instance collections.
		impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
		liberacoesSolicitadas.addAll(barramento.getLiberacoesSolicitadas());

		for (Iterator<?> ite = barramento.getMensagens().iterator(); ite.hasNext();) {
			Object msg = ite.next();
			mensagens.add(msg.toString());
		}

		if(atualizaNroFinanceiros){
			atualizarNroNotaFinanceiros(nuNota);
		}
		return true;
	}

	/**
	 * A note counts as already billed when DTVAL equals dtRef. With DTVAL null, it counts when
	 * DTNEG falls within dtIniNeg..dtFimNeg, both ends included. The params list must follow the
	 * order of the ? markers.
	 */
	private boolean contratoFaturado(BigDecimal numContrato, BigDecimal codParc, BigDecimal codTipOper,
			BigDecimal codEmp) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer whereContratoFaturado = new StringBuffer();
		whereContratoFaturado.append(" this.NUMCONTRATO = ? ");
		whereContratoFaturado.append(" AND this.CODPARC = ? ");
		whereContratoFaturado.append(" AND this.CODTIPOPER = ? ");
		whereContratoFaturado.append(" AND this.CODEMP = ? ");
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

		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", whereContratoFaturado.toString(),
				params.toArray())).isEmpty();
	}

	/**
	 * Tax data is computed from the incoming VO. SEQUENCIA exists only after createEntity, so it
	 * is read from the persisted VO before the tax rows are attached.
	 */
	private DynamicVO criaItemNota(DynamicVO itemVO, DynamicVO contratoVO) throws Exception {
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
	 * Calcula a diferenca em minutos de um par de horas hhmm.
	 * 
	 * @param horaFim
	 * @param horaIni
	 * @throws Exception
	 */
	private BigDecimal diferencaHorasEmMinutos(BigDecimal horaFim, BigDecimal horaIni) throws Exception {
		// A null hour counts as 0000.
		horaFim = BigDecimalUtil.getValueOrZero(horaFim);
		horaIni = BigDecimalUtil.getValueOrZero(horaIni);

		// Pads to four digits so HHmm parses, e.g. 830 becomes "0830". With 1745 and 830 the gap
		// is 9h15, or 555 minutes.
		String fimStr = StringUtils.stringZero(horaFim, 4);
		String iniStr = StringUtils.stringZero(horaIni, 4);

		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");

		return BigDecimal.valueOf(TimeUtils.getDifferenceInMinutes(new Timestamp(sdf.parse(fimStr).getTime()),
				new Timestamp(sdf.parse(iniStr).getTime())));
	}

	/**
	 * Copies every header field except the NF-e/NFS-e, protocol, settlement, WMS and delivery
	 * fields listed here. Those keep the entity defaults. A new field that must not be carried
	 * into the copy has to be added to this list.
	 */
	private DynamicVO duplicar(DynamicVO cabVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");

		VOProperty voProperty;
		String fieldName;
		for (Iterator<?> ite = cabVO.iterator(); ite.hasNext();) {
			voProperty = (VOProperty) ite.next();
			fieldName = voProperty.getName();
			if ("DANFE".equals(fieldName) || 
					"CHAVENFE".equals(fieldName) || 
					"NUMALEATORIO".equals(fieldName)
					|| "NUMPROTOC".equals(fieldName)
					|| "DHPROTOC".equals(fieldName)
					|| "NULOTENFE".equals(fieldName)
					|| "STATUSNFE".equals(fieldName)
					|| "TPEMISNFE".equals(fieldName)
					|| "NUMREGDPEC".equals(fieldName)
					|| "DHREGDPEC".equals(fieldName)
					|| "CODMAQ".equals(fieldName)
					|| "NUNOTAPEDFRET".equals(fieldName)
					|| "DTPREVENT".equals(fieldName)
					|| "DHBAIXA".equals(fieldName)
					|| "VLRBAIXA".equals(fieldName)
					|| "CODUSUBAIXA".equals(fieldName)
					|| "CODTIPOPERBAIXA".equals(fieldName)
					|| "DHTIPOPERBAIXA".equals(fieldName)
					|| "NUBCO".equals(fieldName)
					|| "QTDWMS".equals(fieldName)
					|| "QTDFIXADA".equals(fieldName) 
					|| "QTDENTREGUE".equals(fieldName)
					|| "QTDCONFERIDA".equals(fieldName)
					|| "NUMNFSE".equals(fieldName) 
					|| "TPEMISNFSE".equals(fieldName)
					|| "NULOTENFSE".equals(fieldName)
					|| "STATUSNFSE".equals(fieldName)) {
				continue;
			} else {
				cloneVO.setProperty(fieldName, voProperty.getValue());
			}
		}

		return cloneVO;
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, BigDecimal qtdProvisoes) throws Exception {
		excluirProvisoes(numContrato, data, true, qtdProvisoes);
	}

	private void excluirProvisoes(BigDecimal numContrato, Timestamp data, boolean nextMonth, BigDecimal qtdProvisoes) throws Exception {
		// Zero or null quantity means nothing to remove.
		if(BigDecimalUtil.getValueOrZero(qtdProvisoes).intValue() == 0){
			return;
		}
		
		Timestamp dtVcto = null;
		// nextMonth = true starts at the day after the month end, so any date in March gives 1
		// April. Otherwise the cutoff is the first day of the month that holds data.
		if(nextMonth){
			dtVcto = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(data.getTime()), 1, Calendar.DAY_OF_MONTH));			
		} else {
			dtVcto = new Timestamp(TimeUtils.getMonthStart(data.getTime()));
		}
		
		//caso o financeiro ja tenha sido baixado ele pode ser provisorio
		//entao atualiza setando a data de baixa como null
		String criteria = null;
		// Mode 0 touches only receivables (RECDESP = 1). Other modes follow the contract's
		// RECDESP. The update criteria and the delete criteria must stay paired.
		if(paramTipFaturamentoContrato == 0){
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";
		} else {
			criteria = "this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0 AND this.DHBAIXA IS NOT NULL";			
		}
		
		Collection<?> financeirosBaixados = 
				dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro", 
								criteria, 
								new Object[]{ numContrato, dtVcto }));
		
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		// Settled provisions get DHBAIXA cleared first. The delete criteria below are the same
		// minus the DHBAIXA filter, so every row updated here is then removed.
		for(Iterator<?> iterator = financeirosBaixados.iterator(); iterator.hasNext();){
			finEntity = (PersistentLocalEntity) iterator.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("DHBAIXA", null);
			finEntity.setValueObject((EntityVO) finVO);
		}
		
		if(paramTipFaturamentoContrato == 0){
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("Financeiro", 
							"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = 1 AND this.NUNOTA IS NULL AND this.NUMNOTA = 0", 
							new Object[]{ numContrato, dtVcto }));
		} else {
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("Financeiro", 
							"this.NUMCONTRATO > 0 AND this.NUMCONTRATO = ? AND this.DTVENC >= ? AND this.PROVISAO = 'S' AND this.RECDESP = Contrato->RECDESP AND this.NUNOTA IS NULL AND this.NUMNOTA = 0", 
							new Object[]{ numContrato, dtVcto }));			
		}
	}

	private boolean faltaReajustar(Timestamp dtBaseReaj, Timestamp datHoje, int freqReaj) {
		// A frequency of 0 means the contract is never readjusted.
		if (freqReaj == 0) {
			return false;
		}

		if (paramNovoReajuste) {
			// New rule: due once the base date plus freqReaj months is reached. With base 15 March
			// and 12 months, it is due from 15 March of the next year.
			return (TimeUtils.add(dtBaseReaj.getTime(), freqReaj, Calendar.MONTH) <= datHoje.getTime());
		} else {
			// Old rule: counts from the first day of the month before the base. The same example
			// is due from 1 February of the next year.
			long inicioMesAnterior = TimeUtils.getMonthStart(TimeUtils.add(dtBaseReaj.getTime(), -1, Calendar.MONTH));
			return (TimeUtils.add(inicioMesAnterior, freqReaj, Calendar.MONTH) <= datHoje.getTime());
		}
	}

	/**
	 * Fatura a OS de forma individual utilizando {@link CentralFaturamento}.
	 * 
	 * @param servico
	 * @param centralFaturamento
	 * @param naoFaturar
	 * @param jdbcWrapper
	 * @return o NUNOTA gerado, ou zero se nenhuma nota foi gerada
	 * @throws Exception
	 */
	private BigDecimal faturarOSExecutadaIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		Collection<BigDecimal> oses = new HashSet<>();
		// With chkOSExecPed the OS list comes from the query. Otherwise only the service's own OS
		// is billed.
		if (cfg.chkOSExecPed) {
			NativeSql queConsultaOSE = new NativeSql(jdbcWrapper);
			queConsultaOSE.loadSql(this.getClass(), "queConsultaOSE.sql");

			queConsultaOSE.setNamedParameter("NUNOTA", servico.nuNota);
			queConsultaOSE.setNamedParameter("NUMOS", servico.numOS);
			queConsultaOSE.setNamedParameter("TIPFATSERV", "A");
			queConsultaOSE.setNamedParameter("DATINI", cfg.dtIni);
			queConsultaOSE.setNamedParameter("DATFIM", cfg.dtFim);
			queConsultaOSE.setNamedParameter("SIM", "S");

			if(paramUtilizaAutorizacaoSubOS){
				String criterioNaoAutorizadas = " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ";
				// The SQL file must contain the placeholder comment, or the authorization filter
				// is silently left out.
				StringUtils.replaceString("/* ${nao_autorizadas} */", criterioNaoAutorizadas, queConsultaOSE.getSqlBuf(), true);
			}
			
			// The exclusion criteria use the ITE alias of the query.
			if(naoFaturar != null && !naoFaturar.isEmpty()){
				adicionarCriterioNaoFaturar(queConsultaOSE, naoFaturar, "ITE");
			}

			ResultSet rset = null;
			try {
				rset = queConsultaOSE.executeQuery();
				while (rset.next()) {
					oses.add(rset.getBigDecimal("NUMOS"));
				}
			} finally {
				NativeSql.releaseResources(queConsultaOSE);
				JdbcUtils.closeResultSet(rset);
			}
		} else {
			oses.add(servico.numOS);
		}

		// Confirmation is turned off so the note can be adjusted below before it is confirmed.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);

		atualizaItensPedidoMed(oses, Arrays.asList(servico.nuNota), naoFaturar, jdbcWrapper);
		BigDecimal nuNota = BigDecimal.ZERO;
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if(setNunota != null && setNunota.size() > 0){
			// Only the first NUNOTA returned by fatura1 is used.
			nuNota = setNunota.iterator().next();
		}
		
		// All the adjustments below run only when a note was generated.
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(oses, naoFaturar);

			Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(conformidades, null);
			calculaHrDobradaConformidade(nuNota, conformidades, temposGastosDia, jdbcWrapper);

			// Zero-quantity items are removed after the double-hour calculation and before the
			// note values are recalculated, so the totals leave them out.
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", 
							new Object[] { nuNota }));

			updateQtdEntregueItensPendentes(nuNota);

			calculaValoresNota(nuNota, true, jdbcWrapper);
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);

			gravaObservacao(nuNota, jdbcWrapper);
		}
		
		return nuNota;
	}

	/**
	 * Key for one user's total time on one day. equals and hashCode ignore tempoGasto, so a fresh
	 * instance with the same date and user finds the accumulated entry. The constructor rejects
	 * null keys so equals and hashCode never meet null fields.
	 */
	private static class TempoGastoDia {
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;

		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
			if (dataExec == null || codUsu == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
						new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
			}
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else {
				TempoGastoDia t = (TempoGastoDia) o;
				return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
			}
		}

		@Override
		public int hashCode() {
			// The sum of both hashes stays consistent with equals, which compares exactly these
			// two fields.
			return dataExec.hashCode() + codUsu.hashCode();
		}
	}

	/**
	 * Método destinado a faturar OS individualmente.
	 * @param servico
	 * @param centralFaturamento
	 * @return nuNota
	 * @throws Exception
	 */
	private BigDecimal faturarOSFechadaIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento,
			Collection<DadosNaoFaturar> naoFaturar, JdbcWrapper jdbcWrapper) throws Exception {
		// The note stays unconfirmed because later steps remove zero-quantity items and
		// recalculate its values.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(false);
		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		// Only the first note of the set is used. If none is generated, nuNota stays zero and all
		// post-processing is skipped.
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// atualizar a quantidade entregue dos itens gerados pelo faturamento
		atualizaItensPedidoEmp(Arrays.asList(servico.nuNota));

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {

			// Remove os itens com quantidade zerada
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDNEG = 0", new Object[] { nuNota }));
			// Zero-quantity items are removed before recalculating, so the totals reflect only
			// what remains.
			updateQtdEntregueItensPendentes(nuNota);

			calculaValoresNota(nuNota, false, jdbcWrapper);

			// listar as OSs que foram utilizadas na nota gerada
			Collection<?> oses = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("OrdemServico", "this.NUNOTA = ?", new Object[] { servico.nuNota }));
			Collection<BigDecimal> numOSs = new HashSet<>(); // como vamos acessar somente uma única vez verificar se contem, usar HashSet mesmo.
			// preencher o vetor de OS da nota
			for (Iterator<?> iterator = oses.iterator(); iterator.hasNext();) {
				DynamicVO osVO = (DynamicVO) iterator.next();
				numOSs.add(osVO.asBigDecimal("NUMOS"));
			}

			// Todos os serviços de uma vez pois a nota foi gerada para várias OS.
			Collection<DynamicVO> conformidades = getServicosAvulsosConformidade(
				numOSs,
				naoFaturar,
				TimeUtils.toTimestamp("01/01/2000"),
				TimeUtils.toTimestamp("31/12/2100")
			);

			// The conformities cover every OS of the order. The 2000–2100 window makes the date
			// filter cover every execution.
			atualizaTCSFAT(nuNota, conformidades, jdbcWrapper);

			gravaObservacao(nuNota, jdbcWrapper);
		}

		return nuNota;
	}

	/**
	 * Método responsável por faturar uma parcela financeira isoladamente
	 * @param servico
	 * @param centralFaturamento
	 * @return nuNota
	 * @throws Exception
	 */
	@SuppressWarnings({ "unused" })
	private BigDecimal faturarParcelaFinanceiroIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Obter os itens do pedido de origem para a nota que vai ser gerada.
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { servico.nuNota }));

		// Obter o cabeçalho do pedido de origem para a nota que vai ser gerada.
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { servico.nuNota });
		
			// Se o valor do financeiro é menor que o valor total da nota preciso reduzir o valor conferido
			BigDecimal vlrFin = getVlrNotaFaturamentoServico(servico);  
			BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
			if (cabVO.asBoolean("IRFRETIDO")) {
				// Se o IR está retido eu adiciono ao vlr total da nota.
				vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRIRF")); 
			}
			if (cabVO.asBoolean("ISSRETIDO")) {
				// Se o ISS está retido eu adiciono ao vlr total da nota.
				vlrNota = vlrNota.add(cabVO.asBigDecimal("VLRISS")); 
			}
			
			// Se existe alteração do valor da nota em relação ao valor do pedido, precisa ajustar o total dos itens.
			if (vlrNota.doubleValue() != cabVO.asDouble("VLRNOTA")) {
				// Neste caso ajusto os valores conferidos do item para aderir os valores dos produtos com o valor do financeiro
				BigDecimal indiceAcrescimo = cabVO.asBigDecimal("VLRNOTA").divide(vlrNota , mathCtx);
				vlrFin = vlrFin.divide(indiceAcrescimo, mathCtx);
			}
			BigDecimal totalItens = BigDecimal.ZERO;
			
			DynamicVO maiorItemVO = null;
			PersistentLocalEntity maiorItemEntity = null;
			
			for (Iterator<?> iterator = itens.iterator(); iterator.hasNext();) {
				// Obtenho a entidade do item do pedido.
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next(); 
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				// Apenas vou completar a quantidade conferida do item.
				BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
				// QTDCONFERIDA holds the part of each item left out of this billing: qtdNeg -
				// qtdEntregue - (vlrFin / vlrNota) * qtdNeg. With qtdNeg 10, nothing delivered,
				// vlrFin 500 and vlrNota 1000, it is 5, so 5 units are billed. vlrNota must be
				// nonzero or the division throws.
				itemVO.setProperty("QTDCONFERIDA", qtdNeg.subtract(qtdEntregue).subtract(  vlrFin.divide(vlrNota, mathCtx).multiply(qtdNeg)   ) );
				// Após a alteração preciso setar o valueObject na entidade.
				itemEntity.setValueObject((EntityVO) itemVO);
				
				// Largest item by net value VLRTOT - VLRDESC. On a tie, the first item found is
				// kept.
				if (null == maiorItemVO || (maiorItemVO.asDouble("VLRTOT") - maiorItemVO.asDouble("VLRDESC")) < (itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"))) {
					maiorItemVO = itemVO;
					maiorItemEntity = itemEntity;
				}
				
				BigDecimal vlrUnitLiq = itemVO.asBigDecimalOrZero("VLRUNIT");
				
				if (itemVO.asDouble("VLRDESC") > 0) {
					// Net unit price subtracts the per-unit discount VLRDESC / QTDNEG. An item
					// with a discount and QTDNEG zero makes this division throw.
					vlrUnitLiq = vlrUnitLiq.subtract(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
				}
				// Adds only the quantity still billable (negotiated minus conferred minus
				// delivered) times the net unit price.
				totalItens = totalItens.add(qtdNeg.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).multiply(vlrUnitLiq));
			}
			
			
			// Both totals are compared at 10 decimals. Any residual from the proportional split is
			// absorbed by a single item.
			if (BigDecimalUtil.getRounded(totalItens, 10).compareTo(BigDecimalUtil.getRounded(vlrFin, 10)) != 0) {
				// Neste caso não foi possivel obter o valor do financeiro, então preciso ajustar uma das quantidades, vou verificar qual é o maior item e critico somente um ajuste para esses caso de erro.  
				BigDecimal diferenca =  vlrFin.subtract(totalItens);
				
				
				BigDecimal oldQtd = maiorItemVO.asBigDecimal("QTDNEG").subtract(maiorItemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(maiorItemVO.asBigDecimalOrZero("QTDENTREGUE"));
				BigDecimal vlrUnitLiq = maiorItemVO.asBigDecimalOrZero("VLRUNIT");
				if (maiorItemVO.asDouble("VLRDESC") > 0.0) {
					vlrUnitLiq = vlrUnitLiq.subtract(maiorItemVO.asBigDecimalOrZero("VLRDESC").divide(maiorItemVO.asBigDecimal("QTDNEG"), mathCtx));
				}
				
				// Moves the leftover difference onto the largest item: newQtd = oldQtd + diferenca
				// / vlrUnitLiq. With unit price 20, oldQtd 5 and diferenca 10, newQtd is 5.5, so
				// QTDCONFERIDA drops by 0.5 and one more half unit gets billed.
				BigDecimal newQtd = vlrUnitLiq.multiply(oldQtd).add(diferenca).divide(vlrUnitLiq, mathCtx);  
				maiorItemVO.setProperty("QTDCONFERIDA", maiorItemVO.asBigDecimal("QTDCONFERIDA").add(oldQtd).subtract(newQtd));

				maiorItemEntity.setValueObject((EntityVO) maiorItemVO);
			}
	
		// Gerar a nota do pedido de origem.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(true);
		centralFaturamento.getConfiguracaoFaturamento().setCodTipVendaNovo(cfg.getCodTipVenda());

		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// Se tiver serviço único, isto é, o cliente não quer que destaque itens e nem cobra por isso vou criar um item único com o valor total da nota. 
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}
			
			baixaPedido(servico, nuNota);
			
			// atualizar a quantidade entregue dos itens gerados pelo faturamento
			updateQtdEntregueItensPendentes(nuNota);
			
			calcularImpostosMensais(nuNota);
		}
		return nuNota;
		
	}

	private BigDecimal faturarTotalIndividualmente(DadosServicosAvulsos servico, CentralFaturamento centralFaturamento, JdbcWrapper jdbcWrapper) throws Exception {
		// Confirmation follows the configuration here, unlike the per-OS path, which always leaves
		// the note unconfirmed.
		centralFaturamento.getConfiguracaoFaturamento().setConfirmarNota(cfg.isConfirmaNota());
		BigDecimal nuNota = BigDecimal.ZERO;
		// faturar o pedido
		Set<BigDecimal> setNunota = centralFaturamento.fatura1(servico.nuNota, jdbcWrapper);
		if (setNunota != null && setNunota.size() > 0)
			nuNota = setNunota.iterator().next();

		// Se a nota foi gerada
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			// Se tiver serviço único, isto é, o cliente não quer que destaque itens e nem cobra por isso vou criar um item único com o valor total da nota. 
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (usaServicoUnico(cabVO)) {
				gravaIteServicoUnico(cabVO, jdbcWrapper);
			}
			calcularImpostosMensais(nuNota);
		}
		return nuNota;
	}

	/**
	 * Método que verifica o tempo de execução da OS.
	 * @param horaIni
	 * @param horaFim
	 * @param codProd
	 * @param data
	 * @param numOs
	 * @param tempoGasto esta variável é utilizada somente no contrato de acesso especial para calcular o tempo extra de um dia.
	 * @param temposGastosDias esta variável é utilizada somente no contrato de acesso especial para calcular o tempo extra de um dia.
	 * Cada linha representa um tempo de execução de uma OS
	 * @return
	 * @throws Exception
	 */
	private BigDecimal foraDoHorario(BigDecimal horaIni, BigDecimal horaFim, BigDecimal codProd, Timestamp data, BigDecimal numOs, BigDecimal tempoGasto, BigDecimal codUsu, Map<TempoGastoDia, TempoGastoDia> temposGastosDias) throws Exception {
		// Result is in minutes of double time. It is zero when there is no workload parameter, a
		// time is invalid, or the OS is not found.
		BigDecimal result = BigDecimal.ZERO;

		// Se não tiver parâmetro para preencher carga horária não tem como saber quanto tempo fora do horário.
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

		DynamicVO parcVO = null;
		DynamicVO osVO = null;
		try {
			osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOs });
			parcVO = osVO.asDymamicVO("Parceiro"); // Cliente
		} catch (FinderException e) {
			// Não encontrou a OS, não faz nada
			return result;
		}
		
		boolean BURNS = "CONTRATO BURNS".equals(parcVO.asString("CONTACESSO"));

		// A FinderException here is not caught, unlike the OS lookup above, and reaches the
		// caller.
		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });

		if ("S".equals(servicoVO.asString("HRDOBRADA"))) {

			// This holiday check uses the client's city. The BURNS branch checks holidays without
			// a city.
			boolean feriado = FeriadoUtil.isFeriado(data, parcVO.asBigDecimal("CODCID"));
			if (feriado) {
				result = diferencaHorasEmMinutos(horaFim, horaIni);
			} else if (!BURNS) { // É feriado ? Se não é feriado tem que somar sabado, domingo ? se for feriado, sabado ou domingo o tempo entra como hora dobrada.
				// buscar horários da carga horária nesse dia da semana
				FinderWrapper finder = new FinderWrapper("CargaHoraria",
						"this.CODCARGAHOR = ? AND this.DIASEM = ?", new Object[] { BigDecimal.valueOf(paramCargaHoraria),
								BigDecimal.valueOf(TimeUtils.dayOfWeek(data).intValue()) });
				// Only the first shift in TURNO order is used.
				finder.setOrderBy("this.TURNO"); // ordem dos turnos...
				Collection<?> cargasHorarias = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				BigDecimal cHoraIni = BigDecimal.ZERO;
				BigDecimal cHoraFim = BigDecimal.ZERO;
				if (!cargasHorarias.isEmpty()) {
					// Usa o primeiro encontrado se houver mais de um
					DynamicVO chVO = (DynamicVO) cargasHorarias.iterator().next();
					cHoraIni = chVO.asBigDecimalOrZero("ENTRADA");
					cHoraFim = chVO.asBigDecimalOrZero("SAIDA");
				}
				BigDecimal calculo = BigDecimal.ZERO;

				// Both ends positive compares the OS with the shift. Both zero means the schedule
				// has no shift, so the whole span counts. If exactly one is zero, calculo stays
				// zero.
				if (cHoraIni.intValue() > 0 && cHoraFim.intValue() > 0) {
					calculo = verificaCargaHoraria(cHoraIni, cHoraFim, horaIni, horaFim);
				} else if (cHoraIni.intValue() == 0 && cHoraFim.intValue() == 0) { // Se conseguiu de 0 a 0 é porque encontrou a carga horária mas ela não tem turno, se
																			// somente 1 é 0 é por que não existem dados.
					calculo = diferencaHorasEmMinutos(horaFim, horaIni);
				}

				// Fourteen minutes of tolerance: 14 or less counts as zero, and 15 counts in full.
				if (calculo.intValue() > 14) {
					result = calculo;
				}
			} else {
				// Verificar se é feriado, sabado ou domingo
				boolean folga = FeriadoUtil.isFeriado(data) || TimeUtils.dayOfWeek(data).intValue() == 1
						|| TimeUtils.dayOfWeek(data).intValue() == 7;

				if (folga) { // Se é folga  as horas trabalhadas são dobradas
					result = diferencaHorasEmMinutos(horaFim, horaIni);
				} else {
					BigDecimal extra = BigDecimal.ZERO;
					// Verificar se extrapolou o dia
					TempoGastoDia tempo = new TempoGastoDia(data, codUsu);
					if (temposGastosDias.containsKey(tempo)) {
						// Excess is the user's accumulated time for the day minus 540 minutes (9 h
						// * 60). The map must already hold that day's total. Example: a 600-minute
						// day gives 60 extra; an OS that took 120 minutes gets 120 * round(60/600,
						// 2) = 12 minutes of double time.
						extra = temposGastosDias.get(tempo).tempoGasto
								.subtract(BURNS_HORAS_DIA.multiply(BigDecimal.valueOf(60)));

						extra = extra.intValue() > 14 ? extra : BigDecimal.ZERO; // 14 minutos de tolerancia
						if (extra.intValue() > 0)
							// O valor a gasto com HDOBRADA é proporcional ao tempo de extrapolação com relação ao tempo gasto em todas as OSs do dia.
							result = BigDecimalUtil.getValueOrZero(tempoGasto)
									.multiply(BigDecimalUtil
											.getRounded((extra.divide(temposGastosDias.get(tempo).tempoGasto, mathCtx)), 2))
									.round(mathCtx);
					}

					// Runs when the day has no entry or its excess is within tolerance. The OS is
					// then checked against the 07:00–20:00 window instead.
					if (extra.intValue() == 0) {
						BigDecimal calculo = verificaCargaHoraria(BURNS_HORA_INICIO, BURNS_HORA_FINAL, horaIni, horaFim);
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

	private BigDecimal getCodParc(CentralFaturamento centralFaturamento, BigDecimal codParc, BigDecimal codTipOper) throws Exception {
		// Obter o codigo de parc a ser utilizando de acordo com a TOP.
		if (centralFaturamento.isTopPedidoParceiroMatriz(codTipOper)) {
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			// Partner headquarters. Zero when CODPARCMATRIZ is empty.
			return parcVO.asBigDecimalOrZero("CODPARCMATRIZ");
		} else {
			return codParc;
		}
	}

	/**
	 * Método que retorna a tabela de preços relativa ao dia da medição
	 * @param dtPreco
	 * @return número da tabela de preços, ou zero se não houver
	 * @throws Exception
	 */
	private BigDecimal getNuTab(Timestamp dtPreco) throws Exception {
		BigDecimal nuTab = BigDecimal.ZERO;

		// Obtenho a tabela de preços
		Collection<?> tabelasPreco = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = "
						+ "(SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
						new Object[] { BigDecimal.ZERO, dtPreco }));

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) tabelasPreco.iterator().next();
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}
		return nuTab;
	}

	/**
	 * Query que busca os contratos a serem faturadas
	 * @param contratoVO
	 * @return
	 * @throws Exception
	 */
	private NativeSql getQueFatContratos(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

		NativeSql queFatContratos = new NativeSql(jdbcWrapper);
		queFatContratos.loadSql(FaturamentoContratosServicosHelper.class, "queFatContratos.sql");

		Timestamp fimDiaAnterior = null;

		// Se o contrato é leitura, converte a data final da medição em uma variável
		if ("L".equals(contratoVO.asString("TIPO"))) {
			// For reading contracts, DTREFPROXFAT is both DATFIM and the billing-range end.
			// Otherwise DATFIM is cfg.dtFim and the range end is the day before cfg.dtIni, at end
			// of day.
			fimDiaAnterior = new Timestamp(contratoVO.asTimestamp("DTREFPROXFAT").getTime());
			queFatContratos.setNamedParameter("DATFIM", fimDiaAnterior);
		} else {
			// Quando o faturamento é por assinatura também é passado um dia anterior. Tem que ver do porque.
			fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
			queFatContratos.setNamedParameter("DATFIM", cfg.dtFim);
		}

		if (paramBilFaixa) {
			// The replacement runs before DATFIMMED is set, because that parameter exists only in
			// the replaced text.
			StringUtils.replaceString(", PRE.VALOR",
					", Snk_Bilhetagem_Por_Faixa(PRE.NUMCONTRATO, PRE.CODPROD, PRE.VALOR, :DATFIMMED)",
					queFatContratos.getSqlBuf(), true);
			queFatContratos.setNamedParameter("DATFIMMED", fimDiaAnterior);
		} else if (paramIMPSERVPED || paramBilPrevZero) {
			// The LIMITANTE block is enabled only when tiered billing is off.
			queFatContratos.removeSQLComment("LIMITANTE");
		}

		// When both flags are equal, PRE.VALOR stays unchanged. After the tiered replacement, the
		// PRE.VALOR inside the function call also matches here.
		if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR * PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		} else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
			StringUtils.replaceString("PRE.VALOR", "(PRE.VALOR / PSC.NUMUSUARIOS)", queFatContratos.getSqlBuf(), true);
		}

		queFatContratos.setNamedParameter("NUMCONTRATO", numContrato);

		return queFatContratos;
	}

	/**
	 * Método que busca os produtos para serem faturados
	 * @param contratoVO
	 * @return
	 * @throws Exception
	 */
	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
		return getQueFatContratosProRata(contratoVO, BigDecimal.ZERO, jdbcWrapper);
	}

	private NativeSql getQueFatContratosProRata(DynamicVO contratoVO, BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql query = new NativeSql(jdbcWrapper, FaturamentoProRataHelpper.class,
				"FaturamentoProRataHelpper_queProdutosContrato.sql");

		// The billing interval comes from the reference date and the contract's TIPO and TIPPAG.
		FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(),
				contratoVO.asString("TIPO"), contratoVO.asString("TIPPAG"));

		query.setNamedParameter("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
		query.setNamedParameter("DTINI", intervalo.dtIni);
		query.setNamedParameter("DTFIM", intervalo.dtFim);
		query.setNamedParameter("CODPROD", codProd);

		return query;
	}

	/*
	 * Classes auxiliares
	 */

	/**
	 * Guarda o número da nota, o número da OS e o número financeiro de serviços avulsos
	 */
	public static class DadosServicosAvulsos {
		@SuppressWarnings("hiding")
		private BigDecimal nuFin;
		@SuppressWarnings("hiding")
		private BigDecimal nuNota;
		@SuppressWarnings("hiding")
		private BigDecimal numOS;

		public DadosServicosAvulsos(BigDecimal nuNota, BigDecimal numOS, BigDecimal nuFin) {
			this.nuNota = nuNota;
			this.numOS = numOS;
			this.nuFin = nuFin;
		}

		@SuppressWarnings("hiding")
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

	private NativeSql getQueNConfCli(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queNConfCli = new NativeSql(jdbcWrapper);
		queNConfCli.loadSql(FaturamentoContratosServicosHelper.class, "queNConfCli.sql");

		// A null or zero partner means no partner filter. The value goes into the SQL as a
		// literal, not as a parameter.
		if (BigDecimalUtil.getValueOrZero(cfg.codParc).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODPARC = ").appendSql(cfg.codParc.toString());
		}
		if (BigDecimalUtil.getValueOrZero(cfg.codEmp).intValue() != 0) {
			queNConfCli.appendSql("   AND CON.CODEMP = ").appendSql(cfg.codEmp.toString());
		}
		// The readjustment date is an optional filter. DATINI and DATFIM are always bound.
		if (cfg.dtReajuste != null) {
			queNConfCli.appendSql("   AND CON.DTBASEREAJ = :DATREAJ ");
			queNConfCli.setNamedParameter("DATREAJ", cfg.dtReajuste);
		}
		queNConfCli.setNamedParameter("DATINI", cfg.dtIni);
		queNConfCli.setNamedParameter("DATFIM", cfg.dtFim);
		return queNConfCli;
	}

	private NativeSql getQueObsMetodo(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Returns null unless both paramMetodo and agruparContratos are set, so callers must check
		// the result for null.
		if (paramMetodo && cfg.agruparContratos) {
			NativeSql queObsMetodo = new NativeSql(jdbcWrapper);
			queObsMetodo.loadSql(FaturamentoContratosServicosHelper.class, "queObsMetodo.sql");

			StringBuffer filtroContratos = new StringBuffer();
			filtroContratos.append(" PSC.NUMCONTRATO IN (");
			Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
			while (ite.hasNext()) {
				BigDecimal numContrato = ite.next();
				filtroContratos.append(numContrato);
				if (ite.hasNext()) {
					filtroContratos.append(",");
				} else {
					filtroContratos.append(") ");
				}
			}

			StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), queObsMetodo.getSqlBuf(),
					true);
			return queObsMetodo;
		}
		return null;
	}

	private NativeSql getQueSomaFatCon(Collection<BigDecimal> contratosAgrupamento, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Dialeto 0 = Oracle
		boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;

		// Preenche tabela temporária
		NativeSql sqlSomaFatConTemp = new NativeSql(jdbcWrapper);
		sqlSomaFatConTemp.appendSql("INSERT INTO ");
		// Dialect 0 uses the plain table name and every other dialect gets the "#" prefix. The
		// same rename is applied to queSomaFatCon below so that both statements use one table.
		sqlSomaFatConTemp.appendSql(isOracle ? "TMP_AGCON" : "#TMP_AGCON");
		sqlSomaFatConTemp.appendSql("(NUMCONTRATO, CODPROD, NUMUSUARIOS, VALOR, LIMITANTE, QTDEPREVISTA, OBSERVACAO) (");
		sqlSomaFatConTemp
				.appendSql(NativeSql.loadSQLFromResource(FaturamentoContratosServicosHelper.class, "queSomaFatConTemp.sql"));
		sqlSomaFatConTemp.appendSql(")");
		StringBuffer filtroContratos = new StringBuffer();
		// Same shape as in getQueObsMetodo, but on PRE.NUMCONTRATO and inside the insert.
		filtroContratos.append(" PRE.NUMCONTRATO IN (");
		Iterator<BigDecimal> ite = contratosAgrupamento.iterator();
		while (ite.hasNext()) {
			BigDecimal numContrato = ite.next();
			filtroContratos.append(numContrato);
			if (ite.hasNext()) {
				filtroContratos.append(",");
			} else {
				filtroContratos.append(") ");
			}
		}

		StringUtils.replaceString("/*FILTRO CONTRATOS*/", filtroContratos.toString(), sqlSomaFatConTemp.getSqlBuf(), true);
		sqlSomaFatConTemp.setNamedParameter("DATFIM", this.cfg.dtFim);
		// The insert runs here, before the summing query is even built. The returned query only
		// reads rows already loaded through this same jdbcWrapper.
		sqlSomaFatConTemp.executeUpdate();

		// Chama consulta para soma de contratos
		NativeSql queSomaFatCon = new NativeSql(jdbcWrapper);
		queSomaFatCon.loadSql(FaturamentoContratosServicosHelper.class, "queSomaFatCon.sql");
		if (!isOracle) {
			StringUtils.replaceString("TMP_AGCON", "#TMP_AGCON", queSomaFatCon.getSqlBuf(), true);
		}

		// Bilhetagem por faixa
		Timestamp fimDiaAnterior = new Timestamp(TimeUtils.getDayEnd(TimeUtils.add(this.cfg.dtIni.getTime(), -1, Calendar.DAY_OF_MONTH)));
		if (paramBilFaixa) {
			// This must stay ahead of the TMP.VALOR rewrites below. Those rewrites replace every
			// TMP.VALOR, including the argument inside Snk_Bilhetagem_Por_Faixa, and if they ran
			// first the ", SUM(TMP.VALOR" pattern would no longer match.
			StringUtils.replaceString(", SUM(TMP.VALOR",
					", SUM(Snk_Bilhetagem_Por_Faixa(TMP.NUMCONTRATO, TMP.CODPROD, TMP.VALOR, :DATFIMMED)",
					queSomaFatCon.getSqlBuf(), true);
			queSomaFatCon.setNamedParameter("DATFIMMED", fimDiaAnterior);
		}
		// Bilhetagem ou itens de contrato com valor previsto em zero
		else if (paramIMPSERVPED || paramBilPrevZero) {
			queSomaFatCon.removeSQLComment("LIMITANTE");
		}
		// Multiplica o valor do contrato pela quantidade de usuários vinculados ao
		// contrato
		if (!paramUsaQtdContratoNota && paramFaturarQtdPorPreco) {
			StringUtils.replaceString("TMP.VALOR", "(TMP.VALOR * TMP.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}
		// Faz a divisão do valor do contrato pela quantidade de usuários vinculados ao
		// contrato
		else if (paramUsaQtdContratoNota && !paramFaturarQtdPorPreco) {
			StringUtils.replaceString("TMP.VALOR", "(TMP.VALOR / TMP.NUMUSUARIOS)", queSomaFatCon.getSqlBuf(), true);
		}

		// Agrupa pela observação do item de contrato
		if (cfg.copiarObsItensContrato) {
			StringUtils.replaceString("/*AGRUPOBS*/", ", TMP.OBSERVACAO ", queSomaFatCon.getSqlBuf(), true);
		}

		queSomaFatCon.setNamedParameter("DATFIM", this.cfg.dtFim);
		return queSomaFatCon;
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs,
			Collection<DadosNaoFaturar> naoFaturar) throws Exception {
		return getServicosAvulsosConformidade(numOSs, naoFaturar, this.cfg.dtIni, this.cfg.dtFim);
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosConformidade(Collection<BigDecimal> numOSs,
			Collection<DadosNaoFaturar> naoFaturar, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// An empty OS list returns an empty, modifiable list without running any query.
		if (numOSs.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}

		StringBuffer queTCSITE = new StringBuffer();
		queTCSITE.append("this.NUMOS inCollection[0] "); // Numero das OS do contrato
		// Items billed with ORIGEM 'C' are still eligible. Any other origin, or a null one,
		// excludes the item.
		queTCSITE.append(
				"AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT " // Se o item não foi faturado por outra origem
						+ "                WHERE FAT.NUMOS = this.NUMOS "
						+ "                AND FAT.NUMITEM = this.NUMITEM "
						+ "                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");

		// Considera apenas os itens marcados como não cobrados
		if (!cfg.chkOSExecPed)
			queTCSITE.append("AND this.COBRAR = 'N' ");

		// Verifica se a OS já foi executada e não é retrabalho.
		queTCSITE.append("AND this.RETRABALHO = 'N' ");
		queTCSITE.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITE.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITE.append("AND this.TEMPGASTO > 0 ");
		queTCSITE.append("AND this.INICEXEC >= ? ");
		queTCSITE.append("AND this.INICEXEC <= ? ");

		// The parameter order must match the "?" marks: numOSs for inCollection[0], then dtIni,
		// then dtFim, then one NUMOS/NUMITEM pair per naoFaturar entry. The TCSAFO clause adds no
		// marks, so it does not shift them.
		Collection<Object> params = new ArrayList<Object>();
		params.add(numOSs);
		params.add(dtIni);
		params.add(dtFim);

		if (paramUtilizaAutorizacaoSubOS)
			queTCSITE.append(" AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = this.NUMOS "
					+ "AND AFO.NUMITEM = this.NUMITEM AND AFO.AUTORIZADO = 'S') ");

		// Cria um filtro para não incluir as OS onde os clientes não solicitaram o
		// vinculo ao contrato.
		if ((naoFaturar != null) && (!naoFaturar.isEmpty())) {
			queTCSITE.append(" AND NOT (");
			for (Iterator iterator = naoFaturar.iterator(); iterator.hasNext();) {
				DadosNaoFaturar dadosNaoFaturar = (DadosNaoFaturar) iterator.next();

				queTCSITE.append("(this.NUMOS = ? AND this.NUMITEM = ?)");
				if (iterator.hasNext()) {
					queTCSITE.append(" OR ");
				}

				params.add(dadosNaoFaturar.getNumOS());
				params.add(dadosNaoFaturar.getNumItem());
			}
			queTCSITE.append(") ");
		}

		Collection<DynamicVO> itens = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITE.toString(), params.toArray()));
		return itens;
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> getServicosAvulsosNaoConformidade(Collection<DadosServicosAvulsosNCC> servicos)
			throws Exception {
		// An empty input returns an empty list without running any query.
		if (servicos.isEmpty()) {
			return new ArrayList<DynamicVO>();
		}

		// Only the note number is used, and the set keeps each note once. The items are then found
		// through the OS linked to those notes.
		Collection<BigDecimal> notasServicosNCC = new HashSet<BigDecimal>();
		for (DadosServicosAvulsosNCC dadosServicosAvulsosNCC : servicos) {
			notasServicosNCC.add(dadosServicosAvulsosNCC.nuNota);
		}

		// Busca os itens das OS vinculadas às notas informadas
		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUNOTA inCollection[0] ");
		// Apenas itens que devem ser cobrados
		queTCSITENCC.append("AND this.COBRAR = 'S' ");

		// Verifica se a OS já foi executada e não é retrabalho.
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRINICIAL IS NOT NULL ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		queTCSITENCC.append("AND this.TEMPGASTO > 0 ");
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		// Exclui os itens já faturados por outra origem
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT "
				+ "                WHERE FAT.NUMOS = this.NUMOS "
				+ "                AND FAT.NUMITEM = this.NUMITEM "
				+ "                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");

		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico",
				queTCSITENCC.toString(), new Object[] { notasServicosNCC, this.cfg.dtIni, this.cfg.dtFim }));

		return itens;
	}

	private DynamicVO getTipoOperacao(BigDecimal codTop, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTopDes = new NativeSql(jdbcWrapper);
		queTopDes.loadSql(getClass(), "queTopDes.sql");
		queTopDes.setNamedParameter("CODTIPOPER", codTop);

		ResultSet rset = null;
		DynamicVO topVO = null;
		try {
			rset = queTopDes.executeQuery();
			// Only the first row is read, and it yields the destination operation type
			// (CODTIPOPERDESTINO), not codTop itself. No row raises registered error SVC_E00327.
			if (rset.next()) {
				topVO = ComercialUtils.getTipoOperacao(rset.getBigDecimal("CODTIPOPERDESTINO"));
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00327",
						new Exception("Erro interno: tipo de operação não encontrado: " + codTop));
			}
		} finally {
			// These run in the finally block, so resources are released on the error path too.
			NativeSql.releaseResources(queTopDes);
			JdbcUtils.closeResultSet(rset);
		}

		return topVO;
	}

	private BigDecimal getVlrNotaFaturamentoServico(DadosServicosAvulsos servico) throws Exception {
		// A positive nuFin takes the value from the financial entry (VLRDESDOB). A null or zero
		// nuFin falls back to the note total (VLRNOTA).
		if (BigDecimalUtil.getValueOrZero(servico.nuFin).intValue() > 0) {
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
					new Object[] { servico.nuFin });
			return finVO.asBigDecimalOrZero("VLRDESDOB");
		} else {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { servico.nuNota });
			return cabVO.asBigDecimalOrZero("VLRNOTA");
		}
	}

	/*
	 * Internas
	 */
	private DynamicVO getDefaultCabInstance() throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		cabVO.setProperty("CODCENCUS", BigDecimal.ZERO);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", cfg.dtFat);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTALTER", now);
		cabVO.setProperty("DTMOV", cfg.dtFat);
		// HRMOV and DTALTER come from the same instant, so the two agree.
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
		// DTREF is the first day of dtRef's month. For example, a dtRef in mid-month becomes day 1
		// of that month.
		cabVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(this.cfg.dtRef, TimeUtils.TipoPeriodo.MES));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(this.cfg.codObsPadrao));

		// DTREF2 and DTREF3 are set only when the contract's operation type has VA or VT, and each
		// one only when its reference month is present.
		if (this.cfg.isTopTemVaOuVtNoContrato()) {
			if (this.cfg.dtMesReferenciaVtInsumos != null) {
				cabVO.setProperty("DTREF2", TimeUtils.getInicioPeriodo(this.cfg.dtMesReferenciaVtInsumos, TimeUtils.TipoPeriodo.MES));
			}

			if (this.cfg.dtMesReferenciaVa != null) {
				cabVO.setProperty("DTREF3", TimeUtils.getInicioPeriodo(this.cfg.dtMesReferenciaVa, TimeUtils.TipoPeriodo.MES));
			}
		}
		return cabVO;
	}

	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor,
			JdbcWrapper jdbcWrapper) throws Exception {
		// Delegates with zero as the fourth argument.
		return gravaCab(numContrato, numContratoFaturamento, valor, BigDecimal.ZERO, jdbcWrapper);
	}

	/**
	 * Creates the header for one contract and returns the NUNOTA the entity receives on creation.
	 */
	private BigDecimal gravaCab(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal valor,
			BigDecimal codCidContrato, JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		// Faturamento parcial: valor proporcional aos dias, sobre base de 30 dias
		if (fatParcial) {
			// Partial billing takes days over a 30-day base, rounded to 2 places: valor 300 with
			// diasFatParcial 10 gives 300 / 30 * 10 = 100.00.
			vlrProp = BigDecimalUtil.getRoundedDouble((valor.doubleValue() / 30) * diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContrato });
		DynamicVO cabVO = getDefaultCabInstance();
		DynamicVO topVO = getTipoOperacao();
		// Numbering is checked here only when no company is configured on cfg.
		if (cfg.codEmp == null) {
			validarNumeracaoFatContratos(topVO, contratoVO.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
		}
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		java.util.Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato",
				"CODPARC = ? AND CODCONTATO = ? AND ATIVO = 'S'",
				new Object[] { contratoVO.asBigDecimal("CODPARC"), contratoVO.asBigDecimalOrZero("CODCONTATO") }));
		// The contact is copied only when an active contact of the same partner exists and the
		// contract code is not zero.
		if (!contatos.isEmpty() && contratoVO.asInt("CODCONTATO") != 0) {
			cabVO.setProperty("CODCONTATO", contratoVO.asBigDecimalOrZero("CODCONTATO"));
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
		cabVO.setProperty("CODCID", codCidContrato);
		if (cfg.usarTipNegContrato && contratoVO.asInt("CODTIPVENDA") != 0) {
			// The contract's negotiation type cannot be combined with the 'Parcela Faturamento'
			// parameter, so this combination stops with SVC_E00328.
			if (paramExibeParcelaFaturamento)
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00328",
						new Exception("Aplicação não está preparada p/ Exibir 'Parcela Faturamento' e Tipo de Negoc."
								+ "no contrato."));
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(contratoVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// Fallback when the contract gave no negotiation type or usarTipNegContrato is off.
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			DynamicVO tpvVO = getTipoNegociacao();
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		// ISSRETIDO is set only when a billing contract is given. With paramBuscaIssRetidoContrato
		// the contract's RETEMISS is copied as is. Otherwise it is "S" if the contract or the
		// billing contract's partner retains.
		if (numContratoFaturamento != null) {
			DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContratoFaturamento });
			if (paramBuscaIssRetidoContrato) {
				cabVO.setProperty("ISSRETIDO", contratoVO.asString("RETEMISS"));
			} else {
				if ("S".equals(contratoVO.asString("RETEMISS"))
						|| "S".equals(faturamentoVO.asString("Parceiro.RETEMISS"))) {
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
		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			if (parceiroVO != null) {
				// A partner without its own bank account falls back to the first exclusive account
				// of the contract's company, in whatever order the finder returns.
				if (parceiroVO.asInt("CODCTABCOINT") == 0) {
					java.util.Collection contas = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
									"this.EXCLUSIVA = 'S' AND this.CODEMP = ?", new Object[] { contratoVO
											.asBigDecimal("CODEMP") }));
					if (!contas.isEmpty())
						contaVO = ((DynamicVO) contas.iterator().next());
				} else {
					// A missing account leaves contaVO null, which means no fee.
					try {
						contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
								new Object[] { parceiroVO.asBigDecimalOrZero("CODCTABCOINT") });
					} catch (FinderException ignored) {
					}
				}
			}
			// Without an account the minimum and fee are 0, so line 119 never charges.
			double vlrMinBoleta = contaVO == null ? 0.0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = contaVO == null ? 0.0D : contaVO.asDouble("TAXA");
			// The fee applies only when the value is below the slip minimum, the fee is positive
			// and the partner is not exempt. For example, a value of 40 with a minimum of 50 and a
			// fee of 3.5 gives VLRJURO 3.5.
			if (vlrProp < vlrMinBoleta && taxa > 0) {
				DynamicVO complParc = parceiroVO != null ? parceiroVO.asDymamicVO("ComplementoParc") : null;
				if (complParc == null || !"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
			}
			// Adds whatever VLRJURO holds at this point, so in the example above VLRNOTA becomes
			// 43.5.
			vlrProp += cabVO.asDouble("VLRJURO");
		}
		cabVO.setProperty("VLRNOTA", BigDecimal.valueOf(vlrProp));
		if (parceiroVO != null)
			cabVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		Timestamp dtRef = null;
		boolean contratoProRata = (contratoVO != null) && contratoVO.asBoolean("FATURPRORATA");
		// TIPPAG "A" takes the date in advance and "C" the current one. Any other value uses the
		// overdue date, which takes the pro rata flag into account.
		if ("A".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtAntecipado(contratoVO.asString("TIPO"));
		} else if ("C".equals(contratoVO.asString("TIPPAG"))) {
			dtRef = getDtCorrente(contratoVO.asString("TIPO"));
		} else {
			dtRef = getDtVencido(contratoProRata);
		}
		cabVO.setProperty("OBSERVACAO", getReferencia(contratoVO.asString("TIPO"), dtRef, contratoVO));
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		DynamicVO newCabVO = (DynamicVO) cabEntity.getValueObject();
		// Runs against the created entity's value object, not cabVO, so generated fields such as
		// NUNOTA are present.
		validarRestricaoExcecao(newCabVO);
		serviceReturn = newCabVO.asBigDecimal("NUNOTA");
		return serviceReturn;
	}

	/**
	 * Unlike gravaCab, this always validates numbering and fills every value and tax field
	 * explicitly from the parcel and its contract.
	 */
	private BigDecimal gravaCabParcelaAdicional(DynamicVO parcelaVO, BigDecimal valor, JdbcWrapper jdbcWrapper)
			throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		double vlrProp = 0D;
		if (fatParcial) {
			vlrProp = BigDecimalUtil.getRoundedDouble((valor.doubleValue() / 30) * diasFatParcial, 2);
		} else {
			vlrProp = BigDecimalUtil.getRoundedDouble(valor.doubleValue(), 2);
		}
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		DynamicVO topVO = getTipoOperacao();
		validarNumeracaoFatContratos(topVO, parcelaVO.asBigDecimal("Contrato.CODEMP"), jdbcWrapper);

		// The same instant feeds DTALTER and HRMOV.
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
		if (parcelaVO.asInt("Contrato.CODCONTATO") != 0)
			cabVO.setProperty("CODCONTATO", parcelaVO.asBigDecimalOrZero("Contrato.CODCONTATO"));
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
		// Usuário logado que esta gerando o faturamento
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
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");
		if (cfg.taxaBoleta && paramTaxaNaNota) {
			DynamicVO contaVO = null;
			// The exclusive-account fallback applies only when a partner exists without an
			// account. The direct lookup reads the account through the parcel's contract path
			// instead.
			if (parceiroVO != null && parceiroVO.asInt("CODCTABCOINT") == 0) {
				Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria",
						"this.EXCLUSIVA = 'S' AND this.CODEMP = ?",
						new Object[] { parcelaVO.asBigDecimal("Contrato.CODEMP") }));
				if (!contas.isEmpty()) {
					contaVO = (DynamicVO) contas.iterator().next();
				}
			} else if (parcelaVO.asInt("Contrato.Parceiro.CODCTABCOINT") > 0) {
				contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[] { parcelaVO.asBigDecimal("Contrato.Parceiro.CODCTABCOINT") });
			}
			double vlrMinBoleta = (contaVO == null) ? 0D : contaVO.asDouble("VLRMINBOLETA");
			double taxa = (contaVO == null) ? 0D : contaVO.asDouble("TAXA");
			if (vlrProp < vlrMinBoleta && taxa > 0) {
				DynamicVO complParc = parceiroVO.asDymamicVO("ComplementoParc");
				if ((complParc == null) || (!"S".equals(complParc.asString("ISENTOTAXAMINBOLETA")))) {
					cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxa));
				}
			}
			// VLRJURO was zeroed above, so only a fee charged at line 228 changes the total.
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
		// DTVAL takes the configured cfg.dtRef. The locally computed dtRef feeds only OBSERVACAO.
		cabVO.setProperty("DTVAL", cfg.dtRef);
		cabVO.setProperty("OBSERVACAO", getReferencia(parcelaVO.asString("PERIODICIDADE"), dtRef));
		cabVO.setProperty("CODOBSPADRAO", BigDecimalUtil.getValueOrZero(cfg.codObsPadrao));
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		serviceReturn = ((DynamicVO) cabEntity.getValueObject()).asBigDecimal("NUNOTA");
		return serviceReturn;
	}

	// Gera um novo cabecalho de nota a partir do pedido informado, com os valores zerados
	private BigDecimal gravaCabServicoAvulsoNCC(BigDecimal nuPedido, CentralFaturamento centralFaturamento,
			JdbcWrapper jdbcWrapper) throws Exception {
		BigDecimal serviceReturn = BigDecimal.ZERO;
		Timestamp dataHora = new Timestamp(System.currentTimeMillis());
		// DTNEG and DTMOV hold the date with the time cleared, while HRMOV keeps the time of day.
		Timestamp data = new Timestamp(TimeUtils.clearTime(dataHora.getTime()));
		DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nuPedido });
		DynamicVO cabVO = duplicar(pedidoVO);
		// Clearing the copied key makes createEntity insert a new header instead of reusing the
		// order's.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		cabVO.setProperty("SERIENOTA", cfg.serie);
		cabVO.setProperty("DTNEG", data);
		cabVO.setProperty("DTFATUR", cfg.dtFat);
		cabVO.setProperty("DTENTSAI", cfg.dtFat);
		cabVO.setProperty("DTALTER", dataHora);
		cabVO.setProperty("DTMOV", data);
		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(dataHora));
		DynamicVO topVO = null;
		// Sem TOP configurada, usa a TOP do pedido
		if (cfg.codTipOper == null) {
			topVO = getTipoOperacao(pedidoVO.asBigDecimal("CODTIPOPER"), jdbcWrapper);
		} else {
			topVO = ComercialUtils.getTipoOperacao(cfg.codTipOper);
		}
		cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
		// The partner is resolved with the order's TOP, not the one chosen above.
		cabVO.setProperty("CODPARC",
				getCodParc(centralFaturamento, pedidoVO.asBigDecimal("CODPARC"), pedidoVO.asBigDecimal("CODTIPOPER")));
		// These values are forced to zero so the new header starts empty; the items are expected
		// to fill it.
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
		// Returns zero rather than null if the created entity carries no NUNOTA.
		serviceReturn = ((DynamicVO) cabEntity.getValueObject()).asBigDecimalOrZero("NUNOTA");
		return serviceReturn;
	}

	/**
	 * Creates one ComissaoMultipla per query row, with no check for existing ones.
	 */
	private void gravaComissaoMultipla(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTGFCCM = new NativeSql(jdbcWrapper);
		queTGFCCM.loadSql(this.getClass(), "queTGFCCM.sql");
		// Habilita no SQL o trecho especifico do banco em uso
		boolean isMSSQL = (dwfEntityFacade.getDSDescriptor().getDialect() == 1);
		// Stripping both the opening and the closing marker turns the current dialect's block into
		// live SQL, while the other dialect's block stays commented out. Removing only one marker
		// would leave an unbalanced comment.
		StringUtils.replaceString(isMSSQL ? "/*SQLSERVER" : "/*ORACLE", "", queTGFCCM.getSqlBuf());
		StringUtils.replaceString(isMSSQL ? "SQLSERVER*/" : "ORACLE*/", "", queTGFCCM.getSqlBuf());
		queTGFCCM.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queTGFCCM.executeQuery();
			while (rset.next()) {
				DynamicVO ccmVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
				ccmVO.setProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
				ccmVO.setProperty("CODVEND", rset.getBigDecimal("CODVEND"));
				ccmVO.setProperty("PERCCOM", rset.getBigDecimal("PERCCOM"));
				dwfEntityFacade.createEntity("ComissaoMultipla", (br.com.meldaria.jape.vo.EntityVO) ccmVO);
			}
		} finally {
			NativeSql.releaseResources(queTGFCCM);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Returns the NUFIN of the created financial row, or of the first note-linked row on the
	 * delegated path.
	 */
	private BigDecimal gravaFin(BigDecimal numContrato, BigDecimal numContratoFaturamento, BigDecimal nuNota, BigDecimal codTipTit, BigDecimal parcela, BigDecimal valorFat, String provisao, Timestamp dtVencto) throws Exception {
		DynamicVO cabVO = null;
		try {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			// A null valorFat falls back to the note total. Without a note it ends up as zero in
			// VLRDESDOB.
			if (valorFat == null) {
				valorFat = cabVO.asBigDecimalOrZero("VLRNOTA");
			}
		} catch (FinderException ignored) {
			// Pode ser um contrato sem nota
		}
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContratoFaturamento });

		Timestamp dtVenctoContrato = null;
		if ("L".equals(contratoVO.asString("TIPO"))) {
			dtVenctoContrato = calculaVencimentoLivre(contratoVO);
		} else {
			dtVenctoContrato = calculaVencimento(contratoVO.asInt("DIAPAG"), contratoVO.asInt("PRAZOVENCTO"), contratoVO.asBigDecimal("CODPARC"), contratoVO.asString("DIAUTIL"));
		}
		Timestamp dtVenctoFaturamento = null;
		if ("L".equals(faturamentoVO.asString("TIPO"))) {
			dtVenctoFaturamento = calculaVencimentoLivre(faturamentoVO);
		} else {
			dtVenctoFaturamento = calculaVencimento(faturamentoVO.asInt("DIAPAG"), faturamentoVO.asInt("PRAZOVENCTO"), faturamentoVO.asBigDecimal("CODPARC"), faturamentoVO.asString("DIAUTIL"));
		}
		// This only warns and carries on. It compares the contract's due date, not the billing
		// contract's.
		if (dtVenctoContrato.getTime() < cfg.dtFat.getTime()) {
			mensagens.add("Vencto menor que data de negociação. Nro Contrato: " + numContrato + ".");
		}

		Timestamp datVencto = null;
		// With a note and either gerarFinTipNeg set, or the soft parameter with CODTIPVENDA > 0
		// and provisao "N", the financial rows come from the note itself and the dtVencto argument
		// is ignored. The due date is null unless gerarFinTipNeg is set.
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0 && (cfg.gerarFinTipNeg || (paramContSoft && (contratoVO.asInt("CODTIPVENDA") > 0) && "N".equals(provisao)))) {
			if (cfg.gerarFinTipNeg) {
				datVencto = dtVenctoFaturamento;
			} else {
				datVencto = null;
			}
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(nuNota);
			centralFinanceiro.gerarFinanceiroComPPG(datVencto, provisao, 1);
			// Every row referencing the note is read back, not just the ones generated here. Zero
			// is returned when there are none.
			Collection<PersistentLocalEntity> financeirosGerados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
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

			PersistentLocalEntity financeiroGerado = financeirosGerados.iterator().next();
			return ((DynamicVO) financeiroGerado.getValueObject()).asBigDecimal("NUFIN");
		}

		BigDecimal codCtaBcoInt = null;
		if (paramContSoft && (contratoVO.asInt("Parceiro.CODCTABCOINT") == 0)) {
			codCtaBcoInt = BigDecimalUtil.getValueOrZero(cfg.codCtaBco);
		} else {
			codCtaBcoInt = contratoVO.asBigDecimalOrZero("Parceiro.CODCTABCOINT");
		}
		// codCtaBcoInt is passed three times so one finder covers both cases. A nonzero value
		// selects that exact account; zero selects the company's EXCLUSIVA = 'S' accounts. For
		// example, 0 with CODEMP 1 means any exclusive account of company 1, and only the first is
		// used.
		Collection<?> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)", new Object[] { codCtaBcoInt, codCtaBcoInt, codCtaBcoInt, contratoVO.asBigDecimal("CODEMP") }));
		DynamicVO contaVO = null;
		if (!contas.isEmpty()) {
			contaVO = (DynamicVO) contas.iterator().next();
		}

		String parcelaFat = null;
		if (paramExibeParcelaFaturamento) {
			BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO);
			parcelaFat = parcelas == null ? null : parcelas.toString();
		}

		// A provision row (PROVISAO 'S', DESDOBDUPL 'T') in the period is settled by its own
		// DTVENC and VLRDESDOB. Its NUFIN is recorded per note and for the whole run.
		if (paramExibeParcelaFaturamento && BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			String where = "this.NUMCONTRATO = ? AND DTVENC >= ? AND DTVENC <= ? AND PROVISAO = 'S' AND DESDOBDUPL = 'T'";
			Timestamp dtIni = null, dtFin = null;
			// The period runs from DTREFPROXFAT to DTTERMINO for free contracts; otherwise it is
			// the calendar month of the contract due date.
			if ("L".equals(faturamentoVO.asString("TIPO"))) {
				dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
				dtFin = contratoVO.asTimestamp("DTTERMINO");
			} else {
				dtIni = new Timestamp(TimeUtils.getMonthStart(dtVenctoContrato.getTime()));
				dtFin = new Timestamp(TimeUtils.getMonthEnd(dtVenctoContrato.getTime()));
			}
			Collection<?> parcelasFaturamento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where, new Object[] { faturamentoVO.asBigDecimal("NUMCONTRATO"), dtIni, dtFin }));
			if (!parcelasFaturamento.isEmpty()) {
				PersistentLocalEntity parcelaFatEntity = (PersistentLocalEntity) parcelasFaturamento.iterator().next();
				DynamicVO parcelaFatVO = (DynamicVO) parcelaFatEntity.getValueObject();
				// This check must come before the DHBAIXA test. A provision settled earlier in
				// this same run already has DHBAIXA set, so a second note for the same period
				// would otherwise fail with SVC_E00329 instead of just renumbering its parcel.
				if (provisoesBaixadasNaTransacao.contains(parcelaFatVO.asBigDecimal("NUFIN"))) {
					BigDecimal parcelas = calculaParcelasFaturamento(faturamentoVO, true);
					parcelaFat = parcelas == null ? null : parcelas.toString();
				} else {
					if (parcelaFatVO.getProperty("DHBAIXA") != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00329", new Exception("Provisão para o período já foi faturada."));
					} else {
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
		}

		DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
			finVO.setProperty("NUNOTA", nuNota);
		}

		// Dados do CONTRATO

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
		// The stored due date is always the dtVencto argument. The computed contract dates only
		// drive the warning and the provision period.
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
		finVO.setProperty("CODBCO", (contaVO == null) ? BigDecimal.ZERO : contaVO.asBigDecimal("CODBCO"));
		// A value of 0 forces RECDESP 1; any other value copies it from the contract.
		if (paramTipFaturamentoContrato == 0) {
			finVO.setProperty("RECDESP", BigDecimal.ONE);
		} else {
			finVO.setProperty("RECDESP", contratoVO.asBigDecimal("RECDESP"));
		}
		if (contratoVO.asInt("Parceiro.CODCTABCOINT") == 0) {
			finVO.setProperty("CODCTABCOINT", (contaVO == null) ? null : contaVO.asBigDecimal("CODCTABCOINT"));
		} else {
			finVO.setProperty("CODCTABCOINT", contratoVO.asBigDecimal("Parceiro.CODCTABCOINT"));
		}
		// A zero account, from either source, is stored as null rather than 0.
		if (finVO.asInt("CODCTABCOINT") == 0) {
			finVO.setProperty("CODCTABCOINT", null);
		}
		DynamicVO parceiroVO = contratoVO.asDymamicVO("Parceiro");
		finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
		finVO.setProperty("AUTORIZADO", "N");
		finVO.setProperty("PROVISAO", provisao);
		if (paramContProv && BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			finVO.setProperty("DESDOBDUPL", "T");
			finVO.setProperty("ORIGEM", "F");
			// This overrides the DESDOBRAMENTO set above when a provision is created without a
			// note. It must stay after that assignment.
			finVO.setProperty("DESDOBRAMENTO", parcela == null ? null : String.valueOf(parcela));
		} else {
			finVO.setProperty("ORIGEM", "E");
		}
		finVO.setProperty("TIPMARCCHEQ", "I");
		finVO.setProperty("RATEADO", "N");
		finVO.setProperty("CODNAT", contratoVO.asBigDecimalOrZero("CODNAT"));
		finVO.setProperty("CODCENCUS", contratoVO.asBigDecimalOrZero("CODCENCUS"));
		finVO.setProperty("CODPROJ", contratoVO.asBigDecimalOrZero("CODPROJ"));
		finVO.setProperty("VLRDESDOB", (valorFat == null) ? BigDecimal.ZERO : valorFat);
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);

		// Verifica se e necessario taxa de boleto

		if (cfg.taxaBoleta && !paramTaxaNaNota && (contaVO != null) && (finVO.asDouble("VLRDESDOB") < contaVO.asDouble("VLRMINBOLETA")) && (contaVO.asDouble("TAXA") > 0)) {
			try {
				DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { finVO.asBigDecimal("CODPARC") });
				if (!"S".equals(cplParcVO.asString("ISENTOTAXAMINBOLETA"))) {
					finVO.setProperty("VLRJURO", contaVO.asBigDecimalOrZero("TAXA"));
					finVO.setProperty("TIPJURO", paramTipJuroTaxaBoleta);
					if ("1".equals(paramTipJuroTaxaBoleta)) {
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
					}
				}
			} catch (FinderException ignored) {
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
		
		if (paramGerarImpostosNoFinanceiro) {
			if (cabVO != null && cabVO.asInt("NUNOTA") != 0) {
				finVO.setProperty("VLRIRF", cabVO.asBigDecimal("VLRIRF"));
				// IRF is added whatever the retention flag says; INSS and ISS are added only when
				// their flag is "S". For example, 100.00 plus IRF 1.50 plus retained ISS 5.00
				// gives 106.50.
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
				// Subtracting a negative total raises VLRDESDOB. For example, -3.20 adds 3.20.
				if(impostos < 0) {
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").subtract(BigDecimal.valueOf(impostos)));
				}
			}
		}

		FieldMetadata fieldMetadataHistorico = DataDictionaryUtils.getFieldMetadata("Financeiro", "HISTORICO");
		if (cabVO != null && StringUtils.isNotEmpty(cabVO.getProperty("OBSERVACAO")) && fieldMetadataHistorico != null) {
			String observacao = cabVO.asString("OBSERVACAO").trim();
			// HISTORICO is cut to the column size from the data dictionary. The step is skipped
			// when that metadata is missing.
			if (observacao.length() > fieldMetadataHistorico.getSize()) {
				finVO.setProperty("HISTORICO", observacao.substring(0, fieldMetadataHistorico.getSize()));
			} else {
				finVO.setProperty("HISTORICO", observacao);
			}
		}

		PersistentLocalEntity finEntity = dwfEntityFacade.createEntity("Financeiro", (br.com.meldaria.jape.vo.EntityVO) finVO);

		return ((DynamicVO) finEntity.getValueObject()).asBigDecimalOrZero("NUFIN");
	}

        private BigDecimal gravaFinParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, BigDecimal codTipTit, BigDecimal parcela, BigDecimal valorFat, String provisao) throws Exception {
            Timestamp dtVencto = this.calculaVencimento(parcelaVO.asInt("DIAPAG"), parcelaVO.asInt("VENCTO"), parcelaVO.asBigDecimal("Contrato.CODPARC"), parcelaVO.asString("Contrato.DIAUTIL"));
            // A due date before the billing date only adds a message; the entry is still written.
            if (dtVencto.getTime() < this.cfg.dtFat.getTime()) this.mensagens.add("Vencto menor que data de negociação. Nro Contrato: " + parcelaVO.getProperty("NUMCONTRATO") + ".");
            DynamicVO topVO;
            // Only with a note, paramContSoft on, a sale type on the contract and a
            // non-provisional entry is the financial row generated by CentralFinanceiro from the
            // note; otherwise it is built field by field below.
            if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0 && this.paramContSoft && parcelaVO.asInt("Contrato.CODTIPVENDA") > 0 && "N".equals(provisao)) {
                CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(nuNota);
                centralFinanceiro.gerarFinanceiroComPPG(null, provisao, 1);
            } else {
                BigDecimal codCtaBcoInt = parcelaVO.asBigDecimalOrZero("Contrato.Parceiro.CODCTABCOINT");
                // When the partner has a non-zero internal bank account, that account is matched;
                // otherwise the exclusive account of the contract's company is. The four arguments
                // fill the placeholders in this order.
                Collection contas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "(? <> 0 AND this.CODCTABCOINT = ?) OR (? = 0 AND this.EXCLUSIVA = 'S' AND this.CODEMP = ?)", new Object[]{codCtaBcoInt, codCtaBcoInt, codCtaBcoInt, parcelaVO.asBigDecimal("Contrato.CODEMP")}));
                DynamicVO contaVO = null;
                // Only the first account found is used. With none, CODBCO is zero and the account
                // comes only from the partner.
                if (!contas.isEmpty()) contaVO = (DynamicVO)contas.iterator().next();
                DynamicVO finVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                if (BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) finVO.setProperty("NUNOTA", nuNota);
                finVO.setProperty("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
                finVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
                finVO.setProperty("NUMNOTA", BigDecimal.ZERO);
                finVO.setProperty("DTNEG", this.cfg.dtFat);
                Timestamp now = new Timestamp(System.currentTimeMillis());
                finVO.setProperty("DTALTER", now);
                finVO.setProperty("DHMOV", now);
                finVO.setProperty("DTVENC", dtVencto);
                finVO.setProperty("DTVENCINIC", dtVencto);
                topVO = this.getTipoOperacao();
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
                // A billing type of 0 forces RECDESP to 1; otherwise the contract's value is
                // copied.
                if (paramTipFaturamentoContrato == 0)
                    finVO.setProperty("RECDESP", BigDecimal.ONE);
                else
                    finVO.setProperty("RECDESP", parcelaVO.asBigDecimal("Contrato.RECDESP"));
                DynamicVO parceiroVO = parcelaVO.asDymamicVO("Contrato.Parceiro");
                // The partner's own internal account takes precedence over the one found above.
                if (parceiroVO.asInt("CODCTABCOINT") == 0) {
                    finVO.setProperty("CODCTABCOINT", contaVO == null ? null : contaVO.asBigDecimal("CODCTABCOINT"));
                } else {
                    finVO.setProperty("CODCTABCOINT", parceiroVO.asBigDecimal("CODCTABCOINT"));
                }

                // A zero account is stored as null, not as zero.
                if (finVO.asInt("CODCTABCOINT") == 0) finVO.setProperty("CODCTABCOINT", null);
                finVO.setProperty("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
                finVO.setProperty("CODMOEDA", BigDecimal.ZERO);
                finVO.setProperty("AUTORIZADO", "N");
                finVO.setProperty("PROVISAO", provisao);
                // Provisional rows without a note take origin "F" and use the installment number
                // as the split; all others take origin "E".
                if (this.paramContProv && BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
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
                // The boleta fee applies only when enabled in the configuration, not charged on
                // the note, and an account is set. It is added only if the value is below
                // VLRMINBOLETA and the account's TAXA is positive.
                if (this.cfg.taxaBoleta && !this.paramTaxaNaNota && finVO.asInt("CODCTABCOINT") != 0) {
                    DynamicVO ctaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.getProperty("CODCTABCOINT")});
                    if (finVO.asDouble("VLRDESDOB") < finVO.asDouble("VLRMINBOLETA") && ctaVO.asDouble("TAXA") > 0.0) {
                        try {
                            // A partner without a complement record gets no fee, because the
                            // FinderException is swallowed before the fee is set.
                            DynamicVO cplVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{finVO.asBigDecimal("CODPARC")});
                            if (!"S".equals(cplVO.asString("ISENTOTAXAMINBOLETA"))) {
                                finVO.setProperty("VLRJURO", ctaVO.asBigDecimal("TAXA"));
                                finVO.setProperty("TIPJURO", this.paramTipJuroTaxaBoleta);
                                // With type "1" the fee is also added to the installment value;
                                // any other type keeps it in VLRJURO only.
                                if ("1".equals(this.paramTipJuroTaxaBoleta)) {
                                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO")));
                                }
                            }
                        } catch (FinderException ignored) {
                        }
                    }
                }

                this.dwfEntityFacade.createEntity("Financeiro", (EntityVO)finVO);
            }

            // The return value is looked up by note number in either branch, not taken from the
            // created row; it is zero when no financial row matches, and only the first match is
            // returned.
            Collection financeirosGerados = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nuNota}));
            return financeirosGerados.isEmpty() ? BigDecimal.ZERO : ((DynamicVO)financeirosGerados.iterator().next()).asBigDecimal("NUFIN");
        }

        private BigDecimal gravaITENaoConformidade(BigDecimal nuNota, BigDecimal numContrato, BigDecimal codProd, BigDecimal codExec, BigDecimal numOS, BigDecimal numItem, BigDecimal qtdNeg, boolean hrDobrada, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

		inicializaIte(itemVO);

		itemVO.setProperty("NUNOTA", nuNota);

		itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));

		itemVO.setProperty("CODPROD", codProd);

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

		itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));

		// The quantity is divided by 60 and rounded to 2 places, e.g. 90 gives 1.50; null counts
		// as zero.
		itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(qtdNeg).divide(BigDecimal.valueOf(60L), mathCtx), 2));

		BigDecimal unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);

		// Doubled hours are billed at twice the partner's service price.
		itemVO.setProperty("VLRUNIT", hrDobrada ? unitario.multiply(BigDecimal.valueOf(2L)) : unitario);

		// Computed in double, then rounded: 1.50 × 40.00 gives 60.00.
		itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));

		itemVO.setProperty("VLRCUS", BigDecimal.ZERO);

		itemVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));

		if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
			itemVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
		}

		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

		// The total is read from the item returned by criaItemNota.
		itemVO = criaItemNota(itemVO, contratoVO);

		return itemVO.asBigDecimalOrZero("VLRTOT");
	}

        private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento, NativeSql queFatCon, BigDecimal valor, BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS, JdbcWrapper jdbcWrapper) throws Exception {
		// Passes null for the extra argument of the full overload.
		return gravaIte(nuNota, nroCont, numContratoFaturamento, queFatCon, null, valor, valorOriginal, codServRelacionadoNatISS, jdbcWrapper);
	}

	private void setQtdNegByParams(DynamicVO iteVO, BigDecimal numUsuario) throws Exception {
		// Both branches reduce to the value of paramUsaQtdContratoNota, so paramFaturarQtdPorPreco
		// has no effect: without the parameter the quantity is always 1, with it the quantity is
		// numUsuario.
		if ((!this.paramUsaQtdContratoNota && this.paramFaturarQtdPorPreco) || (!this.paramUsaQtdContratoNota && !paramFaturarQtdPorPreco)) {
			iteVO.setProperty("QTDNEG", BigDecimal.ONE);
		} else if ((this.paramUsaQtdContratoNota && this.paramFaturarQtdPorPreco) || (this.paramUsaQtdContratoNota && !paramFaturarQtdPorPreco)) {
			iteVO.setProperty("QTDNEG", numUsuario);
		}
	}

    /**
     * Builds the items for invoice nuNota from the rows of queFatCon. It returns every invoice
     * number touched: nuNota first, then any extra header opened when the tax classification
     * changes between items.
     */
    private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento, NativeSql queFatCon,
                                      NativeSql queObsMetodo, BigDecimal valor, BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS, JdbcWrapper jdbcWrapper
    ) throws Exception {

        DynamicVO contPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContratoFaturamento});
        DynamicVO cont = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{nroCont});
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

        List<DynamicVO> itensNotaList = new ArrayList<DynamicVO>();
        List<BigDecimal> nuNotaList = new ArrayList<BigDecimal>();
        nuNotaList.add(nuNota);

        // Adds a leading zero-value item for the related ISS service, with its quantity taken from
        // the first row of queFatCon.
        if (!cfg.convenio && paramContSoft) {
            DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            inicializaIte(iteVO);

            iteVO.setProperty("NUNOTA", nuNota);
            iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
            iteVO.setProperty("CODPROD", codServRelacionadoNatISS);

            ResultSet queFatConRset = null;
            try {
                queFatConRset = queFatCon.executeQuery();
                if (queFatConRset.next()) {
                    setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));
                }
            } finally {
                // queFatCon is executed again below, so its resources are released here after
                // reading a single row.
                NativeSql.releaseResources(queFatCon);
                JdbcUtils.closeResultSet(queFatConRset);
            }

            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codServRelacionadoNatISS});
            iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
            iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
            iteVO.setProperty("VLRTOT", BigDecimal.ZERO);
            iteVO.setProperty("VLRCUS", BigDecimal.ZERO);

            itensNotaList.add(iteVO);
        }

        // The ratio scales each row's value in the default branch. For example, valor 150 against
        // valorOriginal 100 gives 1.5. A zero original keeps 1 to avoid dividing by zero.
        double indice = 1;
        if ((valor.doubleValue() != valorOriginal.doubleValue()) && (valorOriginal.doubleValue() != 0)) {
            indice = valor.doubleValue() / valorOriginal.doubleValue();
        }

        ResultSet queFatConRset = null;
        FaturamentoProRataHelpper proRataHelpper = null;
        try {
            queFatConRset = queFatCon.executeQuery();
            double vlrDesc = 0.0;
            NativeSql queTCSSD = null;

            if (paramBilFaixa) {
                queTCSSD = new NativeSql(jdbcWrapper);
                queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
                queTCSSD.setReuseStatements(true);
            }

            boolean isFaturamentoProRata = cont.asBoolean("FATURPRORATA");
            if (isFaturamentoProRata) {
                proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
            }

            while (queFatConRset.next()) {
                // Reset for each row, so a discount released for one product is never applied to
                // the next.
                vlrDesc = 0.0;

                if (paramBilFaixa) {
                    queTCSSD.setNamedParameter("NUMCONTRATO", contPaiVO.asBigDecimal("NUMCONTRATO"));
                    queTCSSD.setNamedParameter("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
                    queTCSSD.setNamedParameter("DTREF", cfg.dtIni);

                    ResultSet rset = null;
                    try {
                        rset = queTCSSD.executeQuery();
                        boolean isEmpty = !rset.next();
                        // No approval row, or a rejected one, means no discount. A released row
                        // subtracts VLRLIBERADO. Any other state skips the item, and the finally
                        // block still releases the query.
                        if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
                            vlrDesc = 0.0;
                        } else if (!isEmpty && "S".equals(rset.getString("LIBERADO"))) {
                            vlrDesc = rset.getDouble("VLRLIBERADO");
                        } else {
                            // neither rejected nor released: the item is not billed
                            continue;
                        }
                    } finally {
                        NativeSql.releaseResources(queTCSSD);
                        JdbcUtils.closeResultSet(rset);
                    }
                }

                DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                inicializaIte(iteVO);

                iteVO.setProperty("NUNOTA", nuNota);
                iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
                iteVO.setProperty("CODPROD", queFatConRset.getBigDecimal("CODPROD"));

                setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));

                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                double vlrItem = 0;

                iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
                // A zero contract value yields a zero item, whatever pro-rata or partial rules are
                // active.
                if (queFatConRset.getDouble("VALOR") == 0.0) {
                    vlrItem = 0;
                } else if (cfg.proRata) {
                    DadosProRata dadosProRota = calcularProRata(contPaiVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD"));
                    vlrItem += dadosProRota.vlrTotal;

                    StringBuffer obs = new StringBuffer();
                    if (dadosProRota.contCompleto != 0) {
                        obs.append("Instalados at\u00e9 o per\u00edodo anterior: ").append(dadosProRota.contCompleto);
                    }

                    if (dadosProRota.contInstal != 0) {
                        if (obs.length() > 0) {
                            obs.append("\n");
                        }

                        obs.append("Instalados no per\u00edodo: ").append(dadosProRota.contInstal);
                    }

                    if (dadosProRota.contDesinstal != 0) {
                        if (obs.length() > 0) {
                            obs.append("\n");
                        }

                        obs.append("Desinstalados no per\u00edodo: ").append(dadosProRota.contDesinstal);
                    }

                    if (obs.length() != 0) {
                        StringUtils.replaceAccentuatedChars(obs);
                        iteVO.setProperty("OBSERVACAO", obs.toString());
                    }

                } else if (isFaturamentoProRata) {
                    FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), cont.asString("TIPO"), cont.asString("TIPPAG"));

                    FaturamentoProRataHelpper.ItemProRata itemProRata = proRataHelpper.calcularValorProRataItem(cont.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD"), intervalo.dtIni, intervalo.dtFim);

                    // A non-positive pro-rata value leaves the item at zero, and the discount is
                    // only subtracted from a positive value.
                    if (itemProRata.valor.doubleValue() > 0)
                        vlrItem += (itemProRata.valor.doubleValue() - vlrDesc);

                    iteVO.setProperty("OBSERVACAO", itemProRata.obs.toString());

                    if (paramGrupoFaturamentoContrato) {
                        iteVO.setProperty("NUMCONTRATO", nroCont);
                    }
                } else if (fatParcial) {
                    // Partial billing assumes a 30-day month. For example, VALOR 300, no discount
                    // and 10 days gives 100.00.
                    vlrItem = (BigDecimalUtil.getRoundedDouble(((queFatConRset.getDouble("VALOR") - vlrDesc) / 30) * diasFatParcial, 2));
                } else {
                    vlrItem = ((queFatConRset.getDouble("VALOR") - vlrDesc) * indice);
                }

                BigDecimal vlrItemBD = BigDecimal.valueOf(vlrItem);
                iteVO.setProperty("VLRUNIT", vlrItemBD);
                // A missing QTDNEG counts as zero, giving a zero total.
                iteVO.setProperty("VLRTOT", iteVO.asBigDecimalOrZero("QTDNEG").multiply(vlrItemBD));
                iteVO.setProperty("VLRCUS", vlrItemBD);

                if (paramMetodo && cfg.agruparContratos && queObsMetodo != null) {
                    queObsMetodo.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
                    ResultSet rset = queObsMetodo.executeQuery();
                    if (rset.next()) {
                        if (StringUtils.getEmptyAsNull(rset.getString("OBSERVACAO")) != null) {
                            iteVO.setProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
                        }

                        // When QTD is not 1, the quantity is replaced and the unit value is split
                        // across it. For example, 100 over 3 gives 33.33. VLRTOT is not recomputed
                        // here.
                        if (queFatConRset.getInt("QTD") != 1) {
                            iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(queFatConRset.getBigDecimal("QTD")));
                            iteVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrItem / queFatConRset.getInt("QTD"), 2));
                        }
                    }
                } else if (cfg.copiarObsItensContrato) {
                    try {
                        // findColumn throws SQLException when the query has no OBSERVACAO column.
                        // In that case the observation comes from the invoice contract's product
                        // row instead.
                        queFatConRset.findColumn("OBSERVACAO");
                        iteVO.setProperty("OBSERVACAO", queFatConRset.getString("OBSERVACAO"));
                    } catch (SQLException e) {

                        // asInt gives 0 when the header has no contract, which skips the lookup.
                        if (cabVO.asInt("NUMCONTRATO") != 0) {
                            try {
                                DynamicVO produtosServicosContratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoServicoContrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD")});
                                if (StringUtils.getEmptyAsNull(produtosServicosContratoVO.asString("OBSERVACAO")) != null) {
                                    iteVO.setProperty("OBSERVACAO", produtosServicosContratoVO.asString("OBSERVACAO"));
                                }
                            } catch (FinderException ex1) {
                                // ignora
                            }
                        }
                    }
                }

                // Copied again because the QTD branch above may have changed VLRUNIT.
                iteVO.setProperty("VLRCUS", iteVO.asBigDecimalOrZero("VLRUNIT"));

                itensNotaList.add(iteVO);
            }
        } finally {
            FaturamentoProRataHelpper.releaseResources(proRataHelpper);
            NativeSql.releaseResources(queFatCon);
            JdbcUtils.closeResultSet(queFatConRset);
        }

        // For agreements, one item is built per product returned for the partner, priced from the
        // price table in force today.
        if (cfg.convenio) {
            NativeSql queFatContrUsu = new NativeSql(jdbcWrapper);
            queFatContrUsu.loadSql(getClass(), "queFatContrUsu.sql");
            queFatContrUsu.setNamedParameter("CODPARC", contPaiVO.asBigDecimalOrZero("CODPARC"));

            ResultSet rset = null;
            try {
                rset = queFatContrUsu.executeQuery();

                Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
                BigDecimal numTab = getNuTab(dtPreco);

                while (rset.next()) {
                    // obtem o preco
                    BigDecimal preco = ComercialUtils.obtemPreco2(numTab, rset.getBigDecimal("CODPROD"), dtPreco);
                    preco = BigDecimalUtil.getValueOrZero(preco);

                    if (fatParcial) {
                        // Same 30-day proration as above. For example, a price of 90 for 15 days
                        // gives 45.00.
                        preco = BigDecimalUtil.getRounded(((preco.doubleValue() / 30) * diasFatParcial), 2);
                    }

                    // Done after proration, so a price that rounds to zero is also skipped.
                    if (preco.doubleValue() == 0) {
                        continue;
                    }

                    DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                    inicializaIte(iteVO);

                    iteVO.setProperty("NUNOTA", nuNota);
                    iteVO.setProperty("CODEMP", contPaiVO.asBigDecimal("CODEMP"));
                    iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

                    ResultSet queFatConRset2 = null;
                    try {
                        queFatConRset2 = queFatCon.executeQuery();
                        if (queFatConRset2.next()) {
                            setQtdNegByParams(iteVO, queFatConRset2.getBigDecimal("NUMUSUARIOS"));
                        }
                    } finally {
                        NativeSql.releaseResources(queFatCon);
                        JdbcUtils.closeResultSet(queFatConRset2);
                    }

                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                    iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));

                    // QTD from the partner query replaces the quantity set above.
                    iteVO.setProperty("QTDNEG", rset.getBigDecimal("QTD"));
                    iteVO.setProperty("VLRUNIT", preco);
                    iteVO.setProperty("VLRTOT", preco.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
                    iteVO.setProperty("VLRCUS", preco);

                    itensNotaList.add(iteVO);
                }
            } finally {
                NativeSql.releaseResources(queFatContrUsu);
                JdbcUtils.closeResultSet(rset);
            }
        }

        DynamicVO topFaturaVO = cabVO.asDymamicVO("TipoOperacao");
        // The items are grouped by CNAE, LST code and municipal tax code. Every item needs these
        // three values non-null, because equals and compareTo are called on them. The list must
        // also hold at least one item for get(0).
        if ("N".equals(topFaturaVO.asString("NFSE")) && !topFaturaVO.asBoolean("NFSEPORNAT")) {
            // Quando a nota não é NFS-e, ordena os itens e abre uma nova nota sempre que o CNAE, o código LST ou o código de tributação municipal mudam
            List<Item> itensList = getItensOrdenadosPorCNAE(jdbcWrapper, itensNotaList);

            BigDecimal newNuNota = nuNota;
            // The first group stays on the original nuNota. Only later key changes open a new
            // header.
            BigDecimal cnaeAnt = itensList.get(0).cnae;
            BigDecimal codLstAnt = itensList.get(0).codLst;
            String codTribMunissAnt = itensList.get(0).codTribMuniss;

            for (Item item : itensList) {
                // The items are sorted, so each key change starts a new group and no group is ever
                // split across two headers.
                if ((!item.cnae.equals(cnaeAnt)) || (!item.codLst.equals(codLstAnt)) || (!item.codTribMuniss.equalsIgnoreCase(codTribMunissAnt))) {
                    // The new header receives the same contract and value as the original invoice.
                    newNuNota = gravaCab(numContratoFaturamento, numContratoFaturamento, valor, jdbcWrapper);
                    nuNotaList.add(newNuNota);
                }

                item.getItemVO().setProperty("NUNOTA", newNuNota);
                criaItemNota(item.getItemVO(), cont);

                cnaeAnt = item.cnae;
                codLstAnt = item.codLst;
                codTribMunissAnt = item.codTribMuniss;
            }

            // Totals are recalculated only in this branch, and cover the original invoice plus
            // every header opened above.
            for (BigDecimal nunota : nuNotaList) {
                recalculaTotalNota(nunota);
            }
        } else {
            for (DynamicVO itemNotaVO : itensNotaList) {
                criaItemNota(itemNotaVO, cont);
            }
        }

        // IRF and ISS are computed on each header and written back through its entity.
        if (cfg.calculaISSPeloContrato) {

            for (BigDecimal nunota : nuNotaList) {
                PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nunota});
                DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

                this.calculaIRF(cabecalhoVO, cont);
                this.calculaISS(cabecalhoVO, cont);

                cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
            }
        }

        return nuNotaList;
    }

    private void recalculaTotalNota(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        impostosHelper.setMeldaria(false);
        impostosHelper.carregarNota(nuNota, true);
        BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
        // A zero or null total leaves the stored VLRNOTA as it was.
        if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
            impostosHelper.getNotaVO().setProperty("VLRNOTA", totalNota);
            cabEntity.setValueObject(impostosHelper.getNotaVO());
        }
    }

    /**
     * Items whose product has no TGFPRO row are left out of the result, so the caller never
     * creates them.
     */
    private List<FaturamentoContratosServicosHelper.Item> getItensOrdenadosPorCNAE(JdbcWrapper jdbcWrapper, List<DynamicVO> itensNotaList) throws Exception {
        List<FaturamentoContratosServicosHelper.Item> itensList = new ArrayList<FaturamentoContratosServicosHelper.Item>();

        NativeSql queProd = new NativeSql(jdbcWrapper);
        try {
            queProd.setReuseStatements(true);
            queProd.appendSql(" SELECT ");
            // The per-company TGFSEM value overrides the product's own CNAE, LST code and
            // municipal tax code.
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

                ResultSet rsetProd = null;
                try {
                    rsetProd = queProd.executeQuery();
                    if (rsetProd.next()) {
                        FaturamentoContratosServicosHelper.Item item = new FaturamentoContratosServicosHelper.Item(itemNotaVO.asBigDecimal("CODPROD"), rsetProd.getBigDecimal("CNAE"), rsetProd.getBigDecimal("CODLST"), rsetProd.getString("CODTRIBMUNISS"), itemNotaVO);
                        itensList.add(item);
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetProd);
                }
            }
            // Collections.sort is stable, so items with equal keys keep the order in which they
            // were built.
            Collections.sort(itensList, new Comparator<FaturamentoContratosServicosHelper.Item>() {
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
     * Consulta os itens cadastrados para a parcela adicional do contrato e gera um item na nota para cada um.
     */
    private void gravaIteParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, NativeSql queFatCon, BigDecimal valor, JdbcWrapper jdbcWrapper) throws Exception {
        // Items for the additional installment are created directly with createEntity, with ISS
        // data filled in per item.
        NativeSql queTCSPIT = new NativeSql(jdbcWrapper);
        queTCSPIT.loadSql(getClass(), "queTCSPIT.sql");
        queTCSPIT.setNamedParameter("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
        queTCSPIT.setNamedParameter("SEQUENCIA", parcelaVO.asBigDecimal("SEQUENCIA"));
        queTCSPIT.setNamedParameter("DTREFERENCIA", cfg.dtRef);

        ResultSet rset = null;
        try {
            rset = queTCSPIT.executeQuery();
            while (rset.next()) {
                // The installment value is rounded to 2 decimals before it is used as the unit
                // price.
                BigDecimal preco = BigDecimalUtil.getRounded(rset.getDouble("VALOR"), 2);

                //Criando item da nota para parcelas adicionais
                DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                inicializaIte(iteVO, true, false);

                iteVO.setProperty("NUNOTA", nuNota);
                iteVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
                iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
                iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QUANTIDADE")));
                iteVO.setProperty("VLRUNIT", preco);
                // QTDNEG was already defaulted to zero, so the multiplication never sees null and
                // a missing quantity gives a zero total.
                iteVO.setProperty("VLRTOT", preco.multiply(iteVO.asBigDecimal("QTDNEG")));
                iteVO.setProperty("VLRCUS", preco);
                calculaDadosISSItem(iteVO, parcelaVO.asDymamicVO("Contrato"), true);

                dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteVO);
            }
        } finally {
            NativeSql.releaseResources(queTCSPIT);
            JdbcUtils.closeResultSet(rset);
        }
    }

	/**
	 * Creates one invoice item from a time in minutes. The unit price comes from the O.S. item
	 * first, then from the given vlrUnit, then from precoServico.
	 */
	private DynamicVO gravaIteServicoAvulso(BigDecimal nuNota, BigDecimal codProd, BigDecimal codExec, BigDecimal qtdNeg, BigDecimal vlrUnit, boolean hrDobrada, BigDecimal numOS, BigDecimal numItem, JdbcWrapper jdbcWrapper) throws Exception {
	    DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
	    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		inicializaIte(iteVO, false, true);
	    iteVO.setProperty("NUNOTA", nuNota);
	    iteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
	    iteVO.setProperty("CODPROD", codProd);
	    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
	    iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
	    // Minutes to hours, rounded to 2 places: 90 gives 1.50, 100 gives 1.67.
	    iteVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(qtdNeg.doubleValue() / 60.0, 2));
	    BigDecimal unitario = vlrUnit;

	    // Regra 1: se houver O.S. informada, procurar valor definido para a hora faturada
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        DynamicVO itemOsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});
	        if (hrDobrada) {
	            // For overtime, the O.S. value wins. Otherwise a nonzero vlrUnit is scaled by the
	            // partner's MULTHORAEXTRA, e.g. 50.00 × 1.5 = 75.00.
	            if (itemOsVO.asDouble("VLRHORAEXTFAT") != 0.0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAEXTFAT");
	            } else if (unitario.doubleValue() != 0.0) {
	                DynamicVO cplVO = (DynamicVO) cabVO.asDymamicVO("Parceiro.ComplementoParc");
	                if (cplVO != null && cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                    unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                }
	            }
	        } else {
	            if (itemOsVO.asDouble("VLRHORAFAT") != 0.0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAFAT");
	            }
	        }
	    }
	    // Once the multiplier has produced a nonzero price above, this block is skipped, so the
	    // multiplier is never applied twice.
	    if (unitario.doubleValue() == 0.0) {  // Se ainda não encontrou valor
	        DynamicVO tabVO = null;
	        unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);
	        if (hrDobrada) {
	            tabVO = (DynamicVO) cabVO.asDymamicVO("Parceiro.ComplementoParc");
	            if (tabVO != null && tabVO.asDouble("MULTHORAEXTRA") != 0) {
	                unitario = BigDecimalUtil.getRounded(unitario.multiply(tabVO.asBigDecimal("MULTHORAEXTRA")), 2);
	            }
	        }
	    }
	    iteVO.setProperty("VLRUNIT", unitario);
	    // VLRTOT uses the already rounded QTDNEG, so 100 minutes at 50.00 gives 1.67 × 50.00 =
	    // 83.50, not 83.33.
	    iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(iteVO.asBigDecimalOrZero("QTDNEG").multiply(iteVO.asBigDecimalOrZero("VLRUNIT")), 2));
	    iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
	    iteVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        iteVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
	    }
	    iteVO.setProperty("CODTRIB", BigDecimal.valueOf(41));
	    PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteVO);
	    return (DynamicVO) itemEntity.getValueObject();
	}

	/**
	 * Writes the O.S. list to the header and to every financial record of the note. Nothing is
	 * written when the list is empty.
	 */
	private void gravaObservacao(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		String obs = montaOSdaNota(nuNota, jdbcWrapper);

		if (StringUtils.getEmptyAsNull(obs) != null) {
			String obsCab;

			obsCab = "REF. OS " + obs;
			String obsFin = obsCab; // copiado antes do corte: o histórico do financeiro tem limite próprio

			// 390 characters plus the 10 of " E OUTRAS." fills the 400 limit exactly. The same
			// arithmetic applies below: 245 + 10 = 255.
			if (obsCab.length() > 400) {
				obsCab = obsCab.substring(0, 390);
				obsCab += " E OUTRAS.";
			}
			if (obsFin.length() > 255) {
				obsFin = obsFin.substring(0, 245);
				obsFin += " E OUTRAS.";
			}

			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });

			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			cabVO.setProperty("OBSERVACAO", obsCab);
			cabEntity.setValueObject((EntityVO) cabVO);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

			for (Iterator<?> iterator = financeiros.iterator(); iterator.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("HISTORICO", obsFin);
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	/**
	 * Writes one apportionment row per nature, as VLRTOT / base × 100 rounded to 6 places; 300 of
	 * 900 gives 33.333333. Does nothing when VLRNOTA is zero or only one nature exists.
	 */
	private void gravaRateio(BigDecimal nuNota, BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, boolean usaVlrProp, JdbcWrapper jdbcWrapper) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		if (cabVO.asDouble("VLRNOTA") == 0)
            return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		// A single VO is reused for every created row, with CODNAT and PERCRATEIO overwritten on
		// each pass.
		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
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
		ResultSet rset = null;
		// só rateia quando há mais de uma natureza
		try {
			rset = queRateioITE.executeQuery();
			// Reads at most two rows, only to require two or more natures. The same query is
			// executed again below to write the rows.
			if (!rset.next()) {
				return;
			} else {
				if (!rset.next()) {
					return;
				}
			}
		} finally {
			NativeSql.releaseResources(queRateioITE);
			JdbcUtils.closeResultSet(rset);
		}

		BigDecimal curValorNota = BigDecimal.ZERO;
		if (usaVlrProp) {
			curValorNota = BigDecimal.valueOf(vlrProp);
		} else {
			curValorNota = cabVO.asBigDecimalOrZero("VLRNOTA");
		}

		// A zero base would make the division throw, so the method returns before RATEADO is set.
		if (curValorNota.compareTo(BigDecimal.ZERO) == 0)
			return;

		cabVO.setProperty("RATEADO", "S");
		cabEntity.setValueObject((EntityVO) cabVO);

		
		try {
			rset = queRateioITE.executeQuery();
			while (rset.next()) {
				ratVO.setProperty("CODNAT", rset.getBigDecimal("CODNAT"));
				ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOT")).divide(curValorNota, mathCtx).multiply(BigDecimal.valueOf(100)), 6));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
				total = total.add(ratVO.asBigDecimalOrZero("PERCRATEIO"));
			}

			// The gap is compared with a 0.001 tolerance, so rounding residue such as three thirds
			// summing to 99.999999 is left as is. Larger gaps are pushed onto the rows matching
			// the last nature written (still held in ratVO), e.g. a total of 100.5 turns a last
			// share of 20 into 19.5.
			if (BigDecimal.valueOf(100).subtract(total).abs().compareTo(BigDecimal.valueOf(0.001)) > 0) {
				Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[] { nuNota, ratVO.asBigDecimal("CODNAT"), codCenCus, codProj }));

				for (Iterator<?> ite = rateios.iterator(); ite.hasNext();) {
					PersistentLocalEntity ratEntity = (PersistentLocalEntity) ite.next();
					DynamicVO rateioVO = (DynamicVO) ratEntity.getValueObject();
					rateioVO.setProperty("CODUSU", codUsu);
					rateioVO.setProperty("DTALTER", dtAlter);
					rateioVO.setProperty("CODNAT", codNat);
					rateioVO.setProperty("PERCRATEIO", ratVO.asBigDecimalOrZero("PERCRATEIO").subtract(total.subtract(BigDecimal.valueOf(100))));					

					ratEntity.setValueObject((EntityVO) rateioVO);					
				}
			}
		} finally {
			NativeSql.releaseResources(queRateioITE);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * One apportionment row per map key, as a share of VLRNOTA. Each computed share is written
	 * back into its key. Needs at least two keys and a nonzero note value.
	 */
	private void gravaRateioAgrupar(BigDecimal nuNota, Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if ((rateiosAgrupamento.size() <= 1) || (cabVO.asDouble("VLRNOTA") == 0))
            return;

		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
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
			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
			total = total.add(ratVO.asBigDecimal("PERCRATEIO"));
			rateio.PERCRATEIO = ratVO.asBigDecimal("PERCRATEIO");
		}

		// Only a sum below 100 is topped up, and the whole difference goes to the first entry the
		// map's iterator returns, e.g. 33.333333 becomes 33.333334 when the total is 99.999999.
		if (total.doubleValue() > 0 && total.doubleValue() < 100) {
			RateioAgrupamento rateio = rateiosAgrupamento.entrySet().iterator().next().getKey();
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[] { nuNota, rateio.CODNAT, rateio.CODCENCUS, rateio.CODPROJ }));

			for (Iterator<?> ite = rateios.iterator(); ite.hasNext();) {
				PersistentLocalEntity ratEntity = (PersistentLocalEntity) ite.next();
				DynamicVO rateioVO = (DynamicVO) ratEntity.getValueObject();
				rateioVO.setProperty("CODUSU", codUsu);
				rateioVO.setProperty("DTALTER", dtAlter);
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getValueOrZero(rateio.PERCRATEIO).add(BigDecimal.valueOf(100).subtract(total)));
				ratEntity.setValueObject((EntityVO) rateioVO);
			}
		}
	}

	/**
	 * Creates the link between an origin item and a destination item, or updates it if it exists.
	 * qtd is in minutes and is stored in hours.
	 */
	private void gravaTGFVAR(BigDecimal nuNotaOrig, BigDecimal seqOrig, BigDecimal nuNotaDest, BigDecimal seqDest, BigDecimal qtd) throws Exception {
		DynamicVO varVO = null;
		PersistentLocalEntity varEntity = null;
		try {
			varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { nuNotaDest, seqDest, nuNotaOrig, seqOrig });
			varVO = (DynamicVO) varEntity.getValueObject();
		} catch (FinderException ignored) {
			varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		}
		varVO.setProperty("NUNOTA", nuNotaDest);
		varVO.setProperty("SEQUENCIA", seqDest);
		varVO.setProperty("NUNOTAORIG", nuNotaOrig);
		varVO.setProperty("SEQUENCIAORIG", seqOrig);
		varVO.setProperty("QTDATENDIDA", BigDecimalUtil.getRounded(qtd.doubleValue() / 60.0, 2));
		varVO.setProperty("CUSATEND", null);
		varVO.setProperty("ORDEMPROD", null);
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaDest });
		varVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
		if (varEntity != null) {
			varEntity.setValueObject((EntityVO) varVO);
		} else {
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
		}
	}

	/**
	 * Uses its own session, which is closed in the finally block. Returns the sum of the item
	 * totals it wrote.
	 */
	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();

		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUMCONTRATO = ? ");
		queTCSITENCC.append("AND this.COBRAR = 'S' ");
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		// Items that already have a TCSFAT row whose ORIGEM is null or other than 'C' are skipped,
		// which keeps a later run from billing them again.
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");
		queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
		queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// Both date bounds from cfg are inclusive.
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");

		Collection<DynamicVO> itensNaoConformidadeClientes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[] { numContrato, cfg.dtIni, cfg.dtFim }));
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, itensNaoConformidadeClientes);
		
		NativeSql queNConfCli = null;
		BigDecimal valor = BigDecimal.ZERO;
		try {
			queNConfCli = getQueNConfCli(jdbcWrapper);
			queNConfCli.setReuseStatements(true);
			// Appended once, before the loop; the statement is reused, and only the parameters
			// change per item.
			queNConfCli.appendSql(" AND ITE.NUMOS = :NUMOS AND ITE.NUMITEM = :NUMITEM ");
			
			for (DynamicVO itemOSVO : itensNaoConformidadeClientes) {
				queNConfCli.setNamedParameter("NUMOS", itemOSVO.asBigDecimal("NUMOS"));
				queNConfCli.setNamedParameter("NUMITEM", itemOSVO.asBigDecimal("NUMITEM"));
				ResultSet rset = null;
				try {
					rset = queNConfCli.executeQuery();
					
					if (rset.next()) {
						BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"), itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
						// TEMPGASTO is split into a normal part and a doubled part, e.g. 120
						// minutes with 30 out of hours gives a 90-minute item and a 30-minute
						// item. When every minute is out of hours, only the doubled item is
						// written.
						if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO")) {
							BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), 
									itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), 
									itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), false, jdbcWrapper);
							valor = valor.add(vlrTotItem);
						}
						if (hrDobrada.intValue() > 0) {
							BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), hrDobrada, true, jdbcWrapper);
							valor = valor.add(vlrTotItem);
						}
						// Recorded after both items, so this O.S. item is excluded by the finder
						// above on later runs.
						incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota, jdbcWrapper);
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			NativeSql.releaseResources(queNConfCli);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return valor;
	}

	public static class DadosServicosAvulsosNCC {
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal numOS;

		/**
		 * The argument order is nuNota, numOS, numItem, which is not the order the fields are
		 * declared in. Callers must pass the OS number before the item number.
		 */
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
	 * Returns the sum of VLRTOT over every item written. When conformidade is true, grava is never
	 * cleared, so every item in itensNaoConformidadeClientes is billed.
	 */
	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, boolean conformidade,
			Collection<DadosServicosAvulsosNCC> servicosNaoConformidadeClientes, Collection<DynamicVO> itensNaoConformidadeClientes,
			Map<TempoGastoDia, TempoGastoDia> temposGastosDia, JdbcWrapper jdbcWrapper) throws Exception {
		boolean grava = true;
		BigDecimal valor = BigDecimal.ZERO;
		DynamicVO itemVO;
		for (Iterator<?> ite = itensNaoConformidadeClientes.iterator(); ite.hasNext();) {
			DynamicVO itemOSVO = (DynamicVO) ite.next();
			// sem conformidade, só grava os itens presentes na lista de serviços avulsos
			naoConformeBloco: {
				if (!conformidade) {
					// This is reset for every item, so a match on an earlier item does not carry
					// over.
					grava = false;
					for (Iterator<?> itNcc = servicosNaoConformidadeClientes.iterator(); itNcc.hasNext();) {
						DadosServicosAvulsosNCC dadosServicosAvulsosNCC = (DadosServicosAvulsosNCC) itNcc.next();
						if (dadosServicosAvulsosNCC.numOS.intValue() != itemOSVO.asInt("NUMOS")
								|| dadosServicosAvulsosNCC.numItem.intValue() != itemOSVO.asInt("NUMITEM"))
							continue;

						grava = true;

						break naoConformeBloco;
					}
				}
			}
			if (!grava)
				continue;

			PrecoPedido precoPedido = calculaPrecoPedido(itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("CODSERV"), jdbcWrapper);
			// hrDobrada is the part of TEMPGASTO that counts as overtime. Its value depends on the
			// times already recorded in temposGastosDia for the same user and day.
			BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"),
					itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"),
					itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
			BigDecimal codServ = null;
			// When the priced order line refers to a different product, that product is billed in
			// place of the OS service.
			if (precoPedido.codProd.longValue() != itemOSVO.asLong("CODSERV")) {
				codServ = precoPedido.codProd;
			} else {
				codServ = itemOSVO.asBigDecimalOrZero("CODSERV");
			}
			// This splits the time. For example, TEMPGASTO 120 with hrDobrada 30 gives a normal
			// item of 90 and an extra item of 30. If hrDobrada is 150, the whole 120 becomes
			// overtime and no normal item is written. The comparison uses intValue, so fractions
			// are dropped.
			if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO")) {
				// hora normal
				itemVO = gravaIteServicoAvulso(nuNota, codServ, itemOSVO.asBigDecimalOrZero("CODUSU"),
						itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), precoPedido.vlrUnit, false,
						itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
				// TGFVAR
				gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);

				valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
			} else {
				hrDobrada = itemOSVO.asBigDecimalOrZero("TEMPGASTO");
			}
			if (hrDobrada.intValue() > 0) {
				// hora extra
				itemVO = gravaIteServicoAvulso(nuNota, codServ, itemOSVO.asBigDecimalOrZero("CODUSU"), hrDobrada, precoPedido.vlrUnit, true,
						itemOSVO.asBigDecimal("NUMOS"), itemOSVO.asBigDecimal("NUMITEM"), jdbcWrapper);
				// TGFVAR
				gravaTGFVAR(precoPedido.nuNota, precoPedido.sequencia, nuNota, itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.ZERO);

				valor = valor.add(itemVO.asBigDecimalOrZero("VLRTOT"));
			}
			// TCSFAT
			incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota,
					jdbcWrapper);
		}
		return valor;
	}

	private void incluiTCSFAT(BigDecimal numOs, BigDecimal numItem, BigDecimal nuFinProvisao, BigDecimal nuFinReal, BigDecimal nuNota,
			JdbcWrapper jdbcWrapper) throws Exception {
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

	private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat, BigDecimal valorFat, Timestamp dtVctoContrato,
			BigDecimal codCriterio, BigDecimal codTipTit, BigDecimal qtdProv) throws Exception {
		incluirProvisoes(numContrato, numContratoFaturamento, tipoFat, valorFat, dtVctoContrato, codCriterio, codTipTit, qtdProv, true);
	}

	/**
	 * i is both the date offset and the parcel number sent to gravaFin. It grows by
	 * getMeses(tipoFat) until it reaches qtdProv. For example, a step of 4 with qtdProv 6 gives
	 * parcels 4 and 8, so the last one can go past qtdProv. A null qtdProv writes nothing.
	 */
	private void incluirProvisoes(BigDecimal numContrato, BigDecimal numContratoFaturamento, String tipoFat, BigDecimal valorFat, Timestamp dtVctoContrato,
			BigDecimal codCriterio, BigDecimal codTipTit, BigDecimal qtdProv, boolean nextMonth) throws Exception {
		int soma = getMeses(tipoFat);
		int i = 0;
		int intQtdProv = BigDecimalUtil.getValueOrZero(qtdProv).intValue();
		while (i < intQtdProv) {
			i += soma;
			// calcula data de vencimento
			Timestamp proxMes = null;
			// With nextMonth the first due date is already one step after dtVctoContrato. Without
			// it, the first due date is dtVctoContrato itself. With a step of 3, the offsets are
			// 3, 6 in the first case and 0, 3 in the second.
			if (nextMonth) {
				proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i, Calendar.MONTH));
			} else {
				proxMes = new Timestamp(TimeUtils.add(dtVctoContrato.getTime(), i - soma, Calendar.MONTH));
			}
			BigDecimal nuFin = gravaFin(numContrato, numContratoFaturamento, BigDecimal.ZERO, codTipTit, BigDecimal.valueOf(i), valorFat, "S", proxMes);

			// Cost apportionment runs for each provision as it is created, and only when a
			// criterion is given.
			if (codCriterio != null) {
				// Rateio de despesas
				CentralCabecalhoNota ccn = new CentralCabecalhoNota();
				ccn.ratear("F", nuFin, codCriterio);
			}
		}
	}

	private void inicializaIte(DynamicVO iteVO) throws Exception {
		inicializaIte(iteVO, false, false, false);
	}

	private void inicializaIte(DynamicVO iteVO, boolean isFatParcelasAdicionais, boolean isFatServicos) throws Exception {
		inicializaIte(iteVO, isFatParcelasAdicionais, isFatServicos, false);
	}

	/**
	 * Fills the fixed defaults of an invoice item: quantity 1, all taxes and discounts zero,
	 * status "A".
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

		DynamicVO topVO = null;
		// Service billing skips the operation-type lookup entirely. It also leaves CODUSU, DTALTER
		// and CODCFPS untouched.
		if (isFatServicos) {
			iteVO.setProperty("PENDENTE", "N");
		} else {
			topVO = getTipoOperacao();
			iteVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
			iteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			// Additional parcels keep the CODCFPS they already carry.
			if (!isFatParcelasAdicionais) {
				iteVO.setProperty("CODCFPS", topVO.asBigDecimal("CODCFPS"));
			}
		}
	}

	private void inicializaParametros() throws Exception {
		paramBilPrevZero = (Boolean) MGECoreParameter.getParameter("serv.bil.prev.zero");
		// This must run before paramIMPSERVPED is computed below, because that value depends on
		// the adjusted flag. Any dialect other than 0 turns the option off and records a warning.
		if (paramBilPrevZero && dwfEntityFacade.getDSDescriptor().getDialect() != 0) {
			paramBilPrevZero = false;
			mensagens.add("O parâmetro BILPREVZERO não pode ser usado com este Banco de Dados e foi desconsiderado.");
		}
		paramBilFaixa = (Boolean) MGECoreParameter.getParameter("serv.preco.faixa");
		paramNovoReajuste = (Boolean) MGECoreParameter.getParameter("serv.permite.reajuste.contrato");
		// IMPSERVPED is only enabled when BILPREVZERO ended up off.
		paramIMPSERVPED = !paramBilPrevZero && (Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc");
		paramFaturarQtdPorPreco = (Boolean) MGECoreParameter.getParameter("serv.fat.qtd.prec");
		paramUsaQtdContratoNota = (Boolean) MGECoreParameter.getParameter("serv.usa.quantidade.contrato.nota");
		paramContSoft = (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");
		paramTopFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.top.faturamento.contratos"))
				.intValue();
		paramTpvFaturamentoContratos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tpv.faturamento.contratos"))
				.intValue();
		paramTaxaNaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		paramQtdMesProvFatC = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.qtde.meses.prov.fat.contrato")).intValue();
		paramContProv = (Boolean) MGECoreParameter.getParameter("serv.contar.provisoes");
		paramIgiMarqFinTop = (Boolean) MGECoreParameter.getParameter("serv.ignorar.fin.datop.fat.contrato");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramCargaHoraria = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.fat.carga.horaria.hora.dobrada")).intValue();
		paramCodTab = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.tabela.preco.padrao"));
		paramServArredonda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.cod.servico.arredondamento"));
		paramProjetosSemArredondamentoHoras = ListBuilder
				.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.projs.sem.arred.horas")));
		paramParceirosSemArredondamentoHoras = ListBuilder
				.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("serv.parcs.sem.arred.horas")));
		paramPrimFatParcial = (Boolean) MGECoreParameter.getParameter("serv.primeiro.faturamento.parcial");
		paramExibeParcelaFaturamento = (Boolean) MGECoreParameter.getParameter("serv.exibir.parcela.fat.contratos");
		paramCalculaIssPeloContrato = (Boolean) MGECoreParameter.getParameter("serv.iss.irf.contrato");
		paramVlrMinCalIRF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();
		paramBuscaIssRetidoContrato = (Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato");
		paramMetodo = (Boolean) MGECoreParameter.getParameter("os.cliente.metodo");
		paramServComplAtualizaQtdAtendida = (Boolean) MGECoreParameter.getParameter("os.serv.complementares.atualiza.qtd.atendida");
		paramfatContSeq = (Boolean) MGECoreParameter.getParameter("com.servico.contrato.fatconseq");
		paramGrupoFaturamentoContrato = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.grupo.faturamento.contrato");
		paramFaturamentoProRata = (Boolean) MGECoreParameter.getParameter("serv.os.utiliza.faturamento.contrato.prorata");
		paramRenegociacaoAutomatica = (Boolean) MGECoreParameter.getParameter("com.renegociacao.automatica.faturamento");
		paramUtilizaAutorizacaoSubOS = MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os");
		paramMaxLoteFatCont = MGECoreParameter.getParameterAsInt("serv.qtde.max.lote.fat.contrato");
		paramUsaContratoGrupoComoBaseFaturamento = MGECoreParameter.getParameterAsBoolean("mge.os.usa.contrato.grupo.como.base.para.faturamento");
		paramCalcularImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
		paramFaturarProRataSemGrupoIsolado = MGECoreParameter.getParameterAsBoolean("serv.faturar.contrato.pro.rata.sem.grupo.isolado");

		// Maps the boolean setting to the type code "1" when the fee is included and "2"
		// otherwise.
		boolean txBoleta = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso");
		if (txBoleta)
			paramTipJuroTaxaBoleta = "1";
		else
			paramTipJuroTaxaBoleta = "2";
		// A positive QTDMESPROVFATC wins over CONTPROV for this run. The user is told that
		// CONTPROV was turned off.
		if (paramQtdMesProvFatC > 0 && paramContProv) {
			mensagens.add(
					"Os Parâmetros QTDMESPROVFATC e CONTPROV são incompatíveis.\nZere o valor do parâmetro QTDMESPROVFATC ou desligue o parâmetro CONTPROV.\nPara esta execução estaremos desligando o parâmetro CONTPROV");
			paramContProv = false;
		}

		if (paramBilFaixa && dwfEntityFacade.getDSDescriptor().getDialect() != 0) {
			paramBilFaixa = false;
			mensagens.add("O parâmetro BILFAIXA não pode ser usado com este Banco de Dados e foi desconsiderado.");
		}

		// This runs after the dialect check and after IMPSERVPED and BILPREVZERO are final, so
		// BILFAIXA survives only when both of them are off.
		if (paramBilFaixa && (paramIMPSERVPED || paramBilPrevZero)) {
			paramBilFaixa = false;
			mensagens.add("O parâmetro BILFAIXA não pode ser usado com os parâmetros BILPREVZERO e IMPSERVPED e foi desconsiderado.");
		}
		paramPeriodoParcelasMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.periodo.max")).intValue();
		paramPercComissaoMax = ((BigDecimal) MGECoreParameter.getParameter("os.cm.perc.max")).doubleValue();
		paramConsideraImpRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
		paramTipFaturamentoContrato = MGECoreParameter.getParameterAsInt("serv.tipo.faturamento.contrato");
		paramSomaImpostosRetidosValorFinanceiro = MGECoreParameter.getParameterAsBoolean("serv.soma.impostos.retidos.financeiro.faturamento");
	}

	private void insereComissaoTGFCCM(final BigDecimal nuNota, final DynamicVO contratoVO,
									  final JdbcWrapper jdbcWrapper) throws Exception {
		final BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");
		NativeSql queTGFCABCon = new NativeSql(jdbcWrapper);
		queTGFCABCon.loadSql(getClass(), "queTGFCABCon.sql");
		queTGFCABCon.setNamedParameter("NUMCONTRATO", numContrato);
		queTGFCABCon.setNamedParameter("CODTIPOPER", cfg.codTipOper);
		int cont = 0;
		ResultSet rset = null;
		try {
			rset = queTGFCABCon.executeQuery();
			if (rset.next())
				cont = rset.getInt(1);
		} finally {
			NativeSql.releaseResources(queTGFCABCon);
			JdbcUtils.closeResultSet(rset);
		}
		// Commission is copied from the rental order only while the count from queTGFCABCon.sql
		// (contract plus cfg.codTipOper) does not exceed QTDPARCPGCOM. A contract with no
		// NUNOTAPEDLOC gets nothing.
		if (cont > contratoVO.asInt("QTDPARCPGCOM") || contratoVO.getProperty("NUNOTAPEDLOC") == null)
			return;
		// A zero VALOR is also a divisor in the percentage below, so this return runs before any
		// division.
		if (contratoVO.asDouble("VALOR") == 0)
			return;

		Collection<?> comissoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[] { contratoVO.asBigDecimal("NUNOTAPEDLOC") }));
		// One VO is shared by every iteration. NUNOTA is set once, and each pass only overwrites
		// CODVEND and PERCCOM before createEntity.
		DynamicVO novaComissaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
		novaComissaoVO.setProperty("NUNOTA", nuNota);
		// The PERCCOM/VALOR and PERCLOC/VALOR quotients share VALOR, so the result is PERCCOM /
		// PERCLOC / QTDPARCPGCOM * 100, rounded to 3 places. For example, PERCCOM 5, PERCLOC 50
		// and 4 installments give 5/50/4*100 = 2.5.
		for (Iterator<?> ite = comissoes.iterator(); ite.hasNext();) {
			final DynamicVO comissaoVO = (DynamicVO) ite.next();
			validarCadastroComissaoVendedor(comissaoVO);
			// pcom de tcscom dividido pelo valor do contrato dividido pelo perc de remu da loc sobre o valor do contrato divido pela qtd de parcelas
			BigDecimal perc = BigDecimalUtil.getRounded(comissaoVO.asBigDecimalOrZero("PERCCOM").divide( contratoVO.asBigDecimalOrZero("VALOR"), mathCtx).divide(
			contratoVO.asBigDecimalOrZero("PERCLOC").divide(contratoVO.asBigDecimalOrZero("VALOR"), mathCtx), mathCtx).divide( contratoVO.asBigDecimalOrZero("QTDPARCPGCOM"), mathCtx).multiply(BigDecimal.valueOf(100)),3);

			novaComissaoVO.setProperty("CODVEND", comissaoVO.asBigDecimal("CODVEND"));
			novaComissaoVO.setProperty("PERCCOM", perc);
			dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) novaComissaoVO);
		}
		
	}

	private void insereComissaoMultipla(final DynamicVO cabVO, final DynamicVO contratoVO) throws Exception {
		final Collection<PersistentLocalEntity> vendedores = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VendedorProdutoContrato", "this.NUMCONTRATO = ?", contratoVO.asBigDecimal("NUMCONTRATO")));

		// With no sellers on the contract, the method returns before the TOP check, so a TOP
		// without ATUALCOM 'C' is accepted.
		if (vendedores.size() == 0) {
			return;
		}

		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (!"C".equals(topVO.asString("ATUALCOM"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00330",
			new Exception(String.format("O contrato %d possui comissões para serem calculadas, mas a TOP %d não está marcada para calcular comissões.", contratoVO.asBigDecimal("NUMCONTRATO").intValue(),
			topVO.asBigDecimal("CODTIPOPER").intValue())));
		}

		final Map<BigDecimal, BigDecimal> comissoesPorVendedor = new HashMap<BigDecimal, BigDecimal>();
		final Map<BigDecimal, BigDecimal> percComissaoPorBase = new HashMap<BigDecimal, BigDecimal>();

		final Collection<DynamicVO> comissoesFaturamento = new ArrayList<DynamicVO>();

		// The session flag is set before entities are changed in the loop. It is not cleared in
		// this method.
		JapeSession.putProperty("cm.faturando", Boolean.TRUE);
		for (PersistentLocalEntity vendedorProdutoContratoEntity : vendedores) {
			final DynamicVO vendedorProdutoContratoVO = (DynamicVO) vendedorProdutoContratoEntity.getValueObject();
			final int qtdFat = vendedorProdutoContratoVO.asBigDecimalOrZero("QTDFAT").intValue();

			validarCadastroComissaoVendedor(vendedorProdutoContratoVO);

			// A row bills only while QTDFAT is below paramPeriodoParcelasMax and cfg.dtFat falls
			// within DTINI..DTFIM, comparing dates only with both ends inclusive. The incremented
			// QTDFAT is written back to the entity.
			if (qtdFat < this.paramPeriodoParcelasMax && (TimeUtils.compareOnlyDates(this.cfg.dtFat, vendedorProdutoContratoVO.asTimestamp("DTINI")) >= 0)
			        && (TimeUtils.compareOnlyDates(this.cfg.dtFat, vendedorProdutoContratoVO.asTimestamp("DTFIM")) <= 0)) {
				vendedorProdutoContratoVO.setProperty("QTDFAT", BigDecimal.valueOf(qtdFat + 1));
				vendedorProdutoContratoEntity.setValueObject((EntityVO) vendedorProdutoContratoVO);

				// VLRBASE 1000 at PERCCOM 5 gives 50. Amounts for the same CODVEND are summed
				// across products.
				BigDecimal comissao = vendedorProdutoContratoVO.asBigDecimal("VLRBASE").multiply(vendedorProdutoContratoVO.asBigDecimal("PERCCOM")).divide( BigDecimal.valueOf( 100 ), mathCtx );

				if (comissoesPorVendedor.containsKey(vendedorProdutoContratoVO.asBigDecimal("CODVEND"))) {
					comissao = comissao.add(comissoesPorVendedor.get(vendedorProdutoContratoVO.asBigDecimal("CODVEND")));
				}

				comissoesPorVendedor.put(vendedorProdutoContratoVO.asBigDecimal("CODVEND"), comissao);

				// A missing ComissaoFaturamento key lands in the catch, which only queues the
				// record. All creation waits until the limit check below has passed, so a throw
				// there leaves no new ComissaoMultipla or ComissaoFaturamento rows. QTDFAT was
				// already updated above, though.
				try {
					this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComissaoFaturamento", new Object[] { cabVO.asBigDecimal("NUNOTA"), vendedorProdutoContratoVO.asBigDecimal("NUMCONTRATO"),
					vendedorProdutoContratoVO.asBigDecimal("CODPROD"), vendedorProdutoContratoVO.asBigDecimal("CODVEND"), vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA") });
				} catch (Exception ignored) {
					DynamicVO comissaoFaturamentoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ComissaoFaturamento");
					comissaoFaturamentoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					comissaoFaturamentoVO.setProperty("NUMCONTRATO", vendedorProdutoContratoVO.asBigDecimal("NUMCONTRATO"));
					comissaoFaturamentoVO.setProperty("CODPROD", vendedorProdutoContratoVO.asBigDecimal("CODPROD"));
					comissaoFaturamentoVO.setProperty("CODVEND", vendedorProdutoContratoVO.asBigDecimal("CODVEND"));
					comissaoFaturamentoVO.setProperty("SEQUENCIA", vendedorProdutoContratoVO.asBigDecimal("SEQUENCIA"));
					comissoesFaturamento.add(comissaoFaturamentoVO);
				}
			}

			// This runs for every row, even ones outside the billing window, so the limit applies
			// to the summed PERCCOM per CODPROD. For example, two sellers at 3 and 4 on one
			// product give 7, which is then compared to paramPercComissaoMax.
			BigDecimal percComissaoTotal = null;
			final BigDecimal codProd = vendedorProdutoContratoVO.asBigDecimal("CODPROD");
			if (percComissaoPorBase.containsKey(codProd)) {
				percComissaoTotal = percComissaoPorBase.get(codProd).add(vendedorProdutoContratoVO.asBigDecimal("PERCCOM"));
			} else {
				percComissaoTotal = vendedorProdutoContratoVO.asBigDecimal("PERCCOM");
			}

			percComissaoPorBase.put(codProd, percComissaoTotal);
		}

		for (Map.Entry<BigDecimal, BigDecimal> entry : percComissaoPorBase.entrySet()) {
			if (entry.getValue().doubleValue() > paramPercComissaoMax) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00331",
				new Exception(String.format("O percentual de comissão no contrato %d para o produto/serviço %d não pode ultrapassar %.2f%%.",
				contratoVO.asBigDecimal("NUMCONTRATO").intValue(), entry.getKey().intValue(), paramPercComissaoMax)));
			}
		}

		for (Map.Entry<BigDecimal, BigDecimal> comissaoEntry : comissoesPorVendedor.entrySet()) {
			// The summed amount becomes a share of VLRNOTA. For example, 50 on a 1000 note gives
			// 5, stored with 3 decimals.
			BigDecimal percComissao = comissaoEntry.getValue().divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx).multiply(BigDecimalUtil.valueOf(100L));

			DynamicVO comissaoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ComissaoMultipla");
			comissaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			comissaoVO.setProperty("CODVEND", comissaoEntry.getKey());
			comissaoVO.setProperty("PERCCOM", BigDecimalUtil.getRounded(percComissao, 3));

			this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) comissaoVO);
		}

		for (DynamicVO comissaoFaturamentoVO : comissoesFaturamento) {
			this.dwfEntityFacade.createEntity("ComissaoFaturamento", (EntityVO) comissaoFaturamentoVO);
		}
	}

	private void validarCadastroComissaoVendedor(final DynamicVO vo) throws Exception {
		// The seller must be active with COMCM 'S'. PERCCOM must be within 0..100, both ends
		// allowed.
		DynamicVO vendedorVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", vo.asBigDecimal("CODVEND"));
		long codVend = vendedorVO.asBigDecimal("CODVEND").longValue();
		final String apelido = vendedorVO.asString("APELIDO");
		if (!"S".equals(vendedorVO.asString("ATIVO")) || !"S".equals(vendedorVO.asString("COMCM"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00332",
			new MGEModelException("O Vendedor <b>" + codVend + " - " + apelido + "</b> deve estar ativo e aceitar comissão em CM."));
		}

		if ((vo.asBigDecimal("PERCCOM").doubleValue() < 0) || (vo.asBigDecimal("PERCCOM").doubleValue() > 100)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00333", new MGEModelException("O percentual de comissão deve estar entre 0 e 100."));
		}
	}

	/**
	 * Insere a parcela adicional vinculada à nota.
	 */
	private void insereTCSLIP(final BigDecimal nuNota, final DynamicVO parcelaVO) throws Exception {
		DynamicVO lipVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ParcelaAdicionalPorNota");
		lipVO.setProperty("NUNOTA", nuNota);
		lipVO.setProperty("NUMCONTRATO", parcelaVO.getProperty("NUMCONTRATO"));
		lipVO.setProperty("SEQUENCIA", parcelaVO.getProperty("SEQUENCIA"));
		lipVO.setProperty("CODUSU", BigDecimal.ZERO);
		lipVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		this.dwfEntityFacade.createEntity("ParcelaAdicionalPorNota", (EntityVO) lipVO);
	}

	/**
	 * Com base no {@code NUNOTA}, monta uma string com os números
	 * de ordem de serviço separados por vírgula.
	 */
	private String montaOSdaNota(final BigDecimal nuNota, final JdbcWrapper jdbcWrapper) throws Exception {
		StringBuffer obs = new StringBuffer();
		NativeSql queObsTGFCAB = new NativeSql(jdbcWrapper);
		queObsTGFCAB.loadSql(getClass(), "queObsTGFCAB.sql");
		queObsTGFCAB.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queObsTGFCAB.executeQuery();
			while (rset.next()) {
				// No comma before the first number. With no rows, the result is an empty string.
				if (obs.length() == 0) {
					obs.append(rset.getInt("NUMOS"));
				} else {
					obs.append(",").append(rset.getInt("NUMOS"));
				}
			}
		} finally {
			NativeSql.releaseResources(queObsTGFCAB);
			JdbcUtils.closeResultSet(rset);
		}
		return obs.toString();
	}

	/**
	 * Obtém o contrato e, apenas quando {@code paramContSoft} está ativo,
	 * retorna o código do serviço cadastrado em 'Natureza x Serviço x ISS'.
	 */
	private BigDecimal naturezaServicoISS(final BigDecimal numContrato, final JdbcWrapper jdbcWrapper) throws Exception {
		String mensagem = null;
		DynamicVO contratoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		// ZERO is returned when paramContSoft is off, or when no row exists and cfg.convenio is
		// set.
		BigDecimal codServ = BigDecimal.ZERO;

		if (paramContSoft) {
			NativeSql queProdNat = new NativeSql(jdbcWrapper);

			// RETEMISS 'N' looks the service up by company, and anything else looks it up by
			// partner. The message names whichever was used.
			if ("N".equals(contratoVO.asString("RETEMISS"))) {
				mensagem = ", Empresa: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class, "queProdNat.sql");
				queProdNat.setNamedParameter("CODEMP", contratoVO.asBigDecimal("CODEMP"));
			} else {
				mensagem = ", Parceiro: ";
				queProdNat.loadSql(FaturamentoContratosServicosHelper.class, "queProdNat2.sql");
				queProdNat.setNamedParameter("CODPARC", contratoVO.asBigDecimal("CODPARC"));
			}
			
			queProdNat.setNamedParameter("CODNAT", contratoVO.asBigDecimal("CODNAT"));

			ResultSet rset = null;

			try {
				rset = queProdNat.executeQuery();
				if (rset.next()) {
					codServ = rset.getBigDecimal("CODSERV");
				} else if (!cfg.convenio) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00334",
					new Exception("Não existe 'Natureza x Serviço x ISS' cadastrado para o Contrato: " + contratoVO.asBigDecimal("NUMCONTRATO") + mensagem
					+ ("N".equals(contratoVO.asString("RETEMISS")) ? contratoVO.asBigDecimal("CODEMP") : contratoVO.asBigDecimal("CODPARC"))
					+ " e Natureza: " + contratoVO.asBigDecimal("CODNAT") + "."));
				}
			} finally {
				NativeSql.releaseResources(queProdNat);
				JdbcUtils.closeResultSet(rset);
			}
		}
		return codServ;
	}

	/**
	 * Obtém o preço do produto na tabela de preço vigente do parceiro
	 * ou, se ele não tiver uma, na tabela padrão ({@code paramCodTab}).
	 */
	private BigDecimal precoServico(final BigDecimal codParc, final BigDecimal codProd) throws Exception {
		DynamicVO parcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		// A partner without CODTAB falls back to paramCodTab.
		BigDecimal codTab = (parcVO.getProperty("CODTAB") == null ? this.paramCodTab : parcVO.asBigDecimal("CODTAB"));
		final Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
		// This takes the table version with the latest DTVIGOR not after today.
		Collection<?> tabelasPreco = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB AND T2.DTVIGOR <= ?)",
		new Object[] { codTab, dtHoje }));
		// Stays zero when no version is in force yet. That zero is what obtemPreco2 receives.
		BigDecimal nuTab = BigDecimal.ZERO;

		if (!tabelasPreco.isEmpty()) {
			DynamicVO tabVO = (DynamicVO) ((tabelasPreco.iterator().next()));
			nuTab = tabVO.asBigDecimalOrZero("NUTAB");
		}

		return ComercialUtils.obtemPreco2(nuTab, codProd, dtHoje);
	}

	/**
	 * Obtém uma sumarização do tempo gasto por usuário
	 * em dada data de execução.
	 */
	private Map<TempoGastoDia, TempoGastoDia> preparaTempoGasto(Collection<DynamicVO> itensConformidade, Collection<DynamicVO> itensNaoConformidade) {
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = new HashMap<TempoGastoDia, TempoGastoDia>();

		// Either collection may be null. Both go into the same map, keyed by date and user.
		if (itensConformidade != null) {
			for (DynamicVO itemVO : itensConformidade) {
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		if (itensNaoConformidade != null) {
			for (DynamicVO itemVO : itensNaoConformidade) {
				adicionaTempoGasto(temposGastosDia, itemVO);
			}
		}

		return temposGastosDia;
	}

	/**
	 * Only notes with STATUSNOTA "L" are handled. They are split into NFe to batch, NFe with
	 * TPEMISNFE 2 or 4, and NFSe. Prints and messages go into impressoesSolicitadas and mensagens,
	 * which must be set before the call.
	 */
	private void processaNFSE(Collection nuNotas){
        // Returns early, so the finder is never run with an empty collection.
        if (nuNotas.isEmpty()){
            return;
        }

        try {
            Collection<?> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0]", new Object[] {nuNotas}));
            Collection<DynamicVO> notasNfeGerarLote = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeGerarLote = new ArrayList<BigDecimal>();
            Collection<DynamicVO> notasNfeDanfe = new ArrayList<DynamicVO>();
            Collection<BigDecimal> nuNotasNfeDanfe = new ArrayList<BigDecimal>();
            Collection<DynamicVO> notasNfse = new ArrayList<DynamicVO>();

            for (Iterator<?> ite = notas.iterator(); ite.hasNext();){
                DynamicVO cabVO = (DynamicVO) ite.next();

                //se nota nao foi liberada nao processa
                if (!"L".equals(cabVO.asString("STATUSNOTA"))){
                    continue;
                }

                if (ComercialUtils.ehNFE(cabVO)) {
                    // Notes with TPEMISNFE 2 or 4 are not batched; they go to marcarDanfeSeguranca
                    // below.
                    if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
                        notasNfeGerarLote.add(cabVO);
                        nuNotasNfeGerarLote.add(cabVO.asBigDecimal("NUNOTA"));
                    } else {
                        notasNfeDanfe.add(cabVO);
                        nuNotasNfeDanfe.add(cabVO.asBigDecimal("NUNOTA"));
                    }
				}else if( ComercialUtils.ehNFSE( cabVO ) ){
                    notasNfse.add(cabVO);
                }
            }

            // Agrupa as notas por empresa e envia cada pacote
            NFSeHelpper helper = new NFSeHelpper();

            // Notes are grouped per company, and each company may yield several packages. Each
            // package is sent and then printed.
            for(Map.Entry<BigDecimal, List<Collection<BigDecimal>>> pacotesNotasNfseEntry : ServicosNFeHelper.agrupaNotasPorEmpresa( notasNfse ).entrySet()){  
				
                for( Collection<BigDecimal> pacoteParcialNotasNfse : pacotesNotasNfseEntry.getValue() ){

                    helper.enviarLoteNFSe(pacoteParcialNotasNfse);

                    ImpressaoNotaHelpper impressaoHelper = helper.imprimeNFSe(pacoteParcialNotasNfse);

                    impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
                }

            }

            // Read after every package, so this is the helper's total across all companies.
            quantidadeNFSeCriadas = helper.getQtdNFSeCriadas();

            // Messages are added only when at least one NFSe was authorized.
            if(helper.getQtdNFSeCriadas() > 0) {
                mensagens.add("Quantidade de NFSe Autorizadas: " + helper.getQtdNFSeCriadas() + ".");
                mensagens.add("Quantidade de RPS: " + helper.getQtdRPSGerados() + ".");
            }

            if (!notasNfeGerarLote.isEmpty()) {
                ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
                nfeHelper.gerarLotes(nuNotasNfeGerarLote);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = nfeHelper.getRelatorioServicos();
                mensagens.addAll(relatorioServico.getAvisos().values());
                impressoesSolicitadas.addAll(relatorioServico.getImpressoesSolicitadas());
            }

            // Runs even when nuNotasNfeDanfe is empty, and its prints and warnings are always
            // merged.
            ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();

            nfeHelper.marcarDanfeSeguranca(nuNotasNfeDanfe);

            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = nfeHelper.getRelatorioServicos();

            impressoesSolicitadas.addAll(relatorioServicos.getImpressoesSolicitadas());
            mensagens.addAll(relatorioServicos.getAvisos().values());

        } catch (Exception e) {
            // Any failure skips the remaining steps. Prints and messages gathered before it are
            // kept, and the error becomes a message instead of propagating.
            e.printStackTrace();

            // Falls back to the exception class name when there is no message, so mensagens never
            // receives null.
            String msg = e.getMessage() == null ? "Erro interno no processamento NFSE: " + e.getClass().getSimpleName() : e.getMessage();

            mensagens.add(msg);
        }
    }

    private boolean usaServicoUnico(DynamicVO cabVO) throws Exception{
		return ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade);
	}

    /**
     * Collapses all items of the note into one new item. Taxes are summed and zeroed on the
     * original items, the new item carries the totals, each original is linked to it, and the tax
     * rows are moved to its sequence. Throws if two items carry different non-null CODTRIBISS.
     */
    private void gravaIteServicoUnico(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception{
        Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?" ,new Object[] {cabVO.asBigDecimal("NUNOTA")}));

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

        // Min starts at 100 and max at 0, and zero rates are skipped. Min equals max only when
        // every non-zero rate is the same; with no non-zero rate, max stays 0 and the rate is
        // derived.
        BigDecimal minAliqISS = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqISS = BigDecimal.ZERO;

        BigDecimal minAliqICMS = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqICMS = BigDecimal.ZERO;

        BigDecimal minAliqIPI = BigDecimalUtil.CEM_VALUE;
        BigDecimal maxAliqIPI = BigDecimal.ZERO;

        BigDecimal codTribIss = null;

        for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
            PersistentLocalEntity persistentItemNota = (PersistentLocalEntity) ite.next();
            DynamicVO itemVO = (DynamicVO) persistentItemNota.getValueObject();
            itemVO.setProperty("USOPROD", "D");

            // Items without CODTRIBISS skip this check. If none has one, the new item gets zero.
            if (itemVO.asBigDecimal("CODTRIBISS") != null) {
                if (codTribIss == null) {
                    codTribIss = itemVO.asBigDecimal("CODTRIBISS");
                } else if (codTribIss.compareTo(itemVO.asBigDecimal("CODTRIBISS")) != 0){
                    throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00335", new Exception("O agrupamento em um serviço único não suporta itens com tributações de ISS diferentes."));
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

            // Rates are compared as doubles, but the stored min and max keep the item's
            // BigDecimal.
            if (itemVO.asDouble("ALIQISS") != 0D && itemVO.asDouble("ALIQISS") < minAliqISS.doubleValue()){
                minAliqISS = itemVO.asBigDecimal("ALIQISS");
            }

            if (itemVO.asDouble("ALIQISS") != 0D && itemVO.asDouble("ALIQISS") > maxAliqISS.doubleValue()){
                maxAliqISS = itemVO.asBigDecimal("ALIQISS");
            }

            if (itemVO.asDouble("ALIQICMS") != 0D && itemVO.asDouble("ALIQICMS") < minAliqICMS.doubleValue()){
                minAliqICMS = itemVO.asBigDecimal("ALIQICMS");
            }

            if (itemVO.asDouble("ALIQICMS") != 0D && itemVO.asDouble("ALIQICMS") > maxAliqICMS.doubleValue()){
                maxAliqICMS = itemVO.asBigDecimal("ALIQICMS");
            }

            if (itemVO.asDouble("ALIQIPI") != 0D && itemVO.asDouble("ALIQIPI") < minAliqIPI.doubleValue()){
                minAliqIPI = itemVO.asBigDecimal("ALIQIPI");
            }

            if (itemVO.asDouble("ALIQIPI") != 0D && itemVO.asDouble("ALIQIPI") > maxAliqIPI.doubleValue()){
                maxAliqIPI = itemVO.asBigDecimal("ALIQIPI");
            }

            //zeraItem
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

            // VLRTOT is summed but never zeroed, so the original items keep their own totals.
            vlrTotItens = vlrTotItens.add(itemVO.asBigDecimalOrZero("VLRTOT"));

            // Writes the zeroed tax fields and USOPROD back to each original item.
            persistentItemNota.setValueObject((EntityVO) itemVO);
        }

        //vai criar um item
        DynamicVO itemVO = this.inicializaItemVO(cabVO);

        itemVO.setProperty("VLRUNIT", vlrTotItens);
        itemVO.setProperty("VLRTOT", vlrTotItens);
        itemVO.setProperty("CODTRIB", BigDecimal.valueOf(41L));
        // Only one ISS tribution can reach this point, because mixed values throw inside the loop.
        itemVO.setProperty("CODTRIBISS", BigDecimalUtil.getValueOrZero(codTribIss));

        //joga os impostos de volta
        itemVO.setProperty("BASEICMS", baseIcms);
        itemVO.setProperty("BASEIPI", baseIpi);
        itemVO.setProperty("BASEISS", baseIss);
        itemVO.setProperty("BASESUBSTIT", baseSt);
        itemVO.setProperty("BASESUBSTSEMRED", baseStSemRed);
        itemVO.setProperty("VLRICMS", vlrIcms);
        itemVO.setProperty("VLRIPI", vlrIpi);
        itemVO.setProperty("VLRISS", vlrIss);
        itemVO.setProperty("VLRSUBST", vlrSt);

        // A note-level rate is set only when its base is positive, which also keeps the division
        // below from dividing by zero. If every non-zero item rate was the same, that rate is
        // kept. Otherwise it is derived as |value| * 100 / base, rounded to 2 places. For example,
        // items at 12% on base 100 and 18% on base 50 give 21 over 150, so 14.00.
        if (baseIcms.doubleValue() > 0D){
            if (maxAliqICMS.compareTo(BigDecimal.ZERO) > 0
                    && minAliqICMS.compareTo(maxAliqICMS) == 0){
                itemVO.setProperty("ALIQICMS", maxAliqICMS);
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(vlrIcms.multiply(BigDecimal.valueOf(100)).abs().divide(baseIcms, mathCtx), 2));
            }
        }

        if (baseIpi.doubleValue() > 0D){
            if (maxAliqIPI.compareTo(BigDecimal.ZERO) > 0
                    && minAliqIPI.compareTo(maxAliqIPI) == 0){
                itemVO.setProperty("ALIQIPI", maxAliqIPI);
            } else {
                itemVO.setProperty("ALIQIPI",  BigDecimalUtil.getRounded(vlrIpi.multiply(BigDecimal.valueOf(100)).abs().divide(baseIpi, mathCtx), 2));
            }
        }

        if (baseIss.doubleValue() > 0D){
            if (maxAliqISS.compareTo(BigDecimal.ZERO) > 0
                    && minAliqISS.compareTo(maxAliqISS) == 0){
                itemVO.setProperty("ALIQISS", maxAliqISS);
            } else {
                itemVO.setProperty("ALIQISS",  BigDecimalUtil.getRounded(vlrIss.multiply(BigDecimal.valueOf(100)).abs().divide(baseIss, mathCtx), 2));
            }
        }

        // Discount is carried only when both the discount and the total are positive. For example,
        // 15 off 300 gives PERCDESC 5.00.
        if (vlrDescItens.doubleValue() > 0D && vlrTotItens.doubleValue() > 0D){
            itemVO.setProperty("VLRDESC", vlrDescItens);
            itemVO.setProperty("PERCDESC",  BigDecimalUtil.getRounded(vlrDescItens.divide(vlrTotItens, mathCtx).multiply(BigDecimalUtil.CEM_VALUE), 2));
        }

        // CFO is set before creation so the stored item already carries it.
        this.impostosHelper.atualizaCFO((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class));

        PersistentLocalEntity persistentItemNota = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
        // SEQUENCIA is taken from the created entity's value object, not from the one built above,
        // so the links and tax rows point at the stored row.
        itemVO = (DynamicVO) persistentItemNota.getValueObject();

        //marca os itens gerados
        for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
            persistentItemNota = (PersistentLocalEntity) ite.next();
            DynamicVO compoenenteItemVO = (DynamicVO) persistentItemNota.getValueObject();

            this.incluirTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), compoenenteItemVO.asBigDecimal("SEQUENCIA"));
        }

        // Must run after the new item exists, because both moves write rows under its SEQUENCIA.
        // Each move deletes the rows of every other sequence only after its aggregate query has
        // been read.
        this.moveImpostosItemServicoUnico(cabVO, itemVO, jdbc);
        this.moveOutrosImpostosItemServicoUnico(cabVO, itemVO, jdbc);
	}

    private void moveImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queSomaImpostosDin = new NativeSql(jdbc);
        queSomaImpostosDin.loadSql(FaturamentoContratosServicosHelper.class, "queSomaImpostosDin.sql");

        queSomaImpostosDin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rs = null;

        try {
            rs =  queSomaImpostosDin.executeQuery();
            while(rs.next()){
                DadosImpostoItemNota dadosImposto = new DadosImpostoItemNota();
                dadosImposto.nuNota = cabVO.asBigDecimal("NUNOTA");
                dadosImposto.sequencia = itemVO.asBigDecimal("SEQUENCIA");

                dadosImposto.tipoImposto = rs.getInt("CODIMP");
                dadosImposto.tipoIncidencia = rs.getInt("CODINC");

                dadosImposto.setBase(rs.getBigDecimal("SOMABASE"));

                dadosImposto.CST = rs.getInt("CST");
                // The accounting value is the new item's total minus its discount.
                dadosImposto.setVlrContabil(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
                dadosImposto.setBaseReduzida(rs.getBigDecimal("SOMABASERED"));
                dadosImposto.setValor(rs.getBigDecimal("SOMAVALOR"));

                // A single shared rate is kept as is. Mixed rates become |value| * 100 / base,
                // rounded to 2 places.
                if (rs.getDouble("MINALIQUOTA") == rs.getDouble("MAXALIQUOTA")){
                    dadosImposto.setAliquota(rs.getBigDecimal("MINALIQUOTA"));
                } else {
                    dadosImposto.setAliquota( BigDecimalUtil.getRounded(dadosImposto.getValor().multiply(BigDecimal.valueOf(100)).abs().divide(dadosImposto.getBase(), mathCtx), 2));
                }

                this.impostosHelper.incluiAlteraDadosImpostosItem(dadosImposto, itemVO);
            }
        } finally {
            NativeSql.releaseResources(queSomaImpostosDin);
            JdbcUtils.closeResultSet(rs);
        }

        FinderWrapper finderImpostosServicos = new FinderWrapper("ImpostoItemNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[] {itemVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderImpostosServicos.setMaxResults(-1);

        dwfEntityFacade.removeByCriteria(finderImpostosServicos);
    }

    /**
     * Note-level tax rows are rebuilt on the new item's sequence, then the rows of all other
     * sequences are removed.
     */
    private void moveOutrosImpostosItemServicoUnico(DynamicVO cabVO, DynamicVO itemVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queSomaOutrosImpostos = new NativeSql(jdbc);
        queSomaOutrosImpostos.loadSql(FaturamentoContratosServicosHelper.class, "queOutrosImpostos.sql");

        queSomaOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rs = null;

        try {
            rs =  queSomaOutrosImpostos.executeQuery();
            while (rs.next()){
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
            NativeSql.releaseResources(queSomaOutrosImpostos);
            JdbcUtils.closeResultSet(rs);
        }

        FinderWrapper finderOutrosImpostosServicos = new FinderWrapper("ImpostoNota", "this.SEQUENCIA <> ? and this.NUNOTA = ?", new Object[] {itemVO.asBigDecimal("SEQUENCIA"), cabVO.asBigDecimal("NUNOTA")});
        finderOutrosImpostosServicos.setMaxResults(-1);

        dwfEntityFacade.removeByCriteria(finderOutrosImpostosServicos);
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
    private void incluirTGFVAR(BigDecimal nuNota, BigDecimal sequencia, BigDecimal sequenciaOrig) throws Exception {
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

	/**
	 * Returns the net open balance of a contract's TCSPFP entries. It opens and closes its own
	 * session from the DWF facade.
	 */
	private BigDecimal getPendenciasNota(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		BigDecimal pendencias = null;
		ResultSet rset = null;
		NativeSql sql = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(VLRPENDENCIA)");
			sql.appendSql(" FROM (");
			sql.appendSql(" \tSELECT ");
			// Each entry contributes its unsettled part, negated when PENDENCIA is 'C'. E.g. VALOR
			// 100 with VLRACERTADO 30 and 'C' gives -70; with another entry of 50 still open, the
			// sum is -20. Fully settled entries are filtered out below.
			sql.appendSql(" \t\tCASE WHEN PENDENCIA = 'C' THEN -1 * (VALOR - VLRACERTADO)");
			sql.appendSql(" \t\tELSE (VALOR - VLRACERTADO)");
			sql.appendSql(" \t\tEND AS VLRPENDENCIA");
			sql.appendSql("\t\tFROM TCSPFP");
			sql.appendSql("\t\tWHERE");
			sql.appendSql("\t\tNUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("\t\tAND (VALOR - VLRACERTADO) > 0");
			sql.appendSql(" )");
			// Dialect 1 requires an alias on a derived table, while Oracle rejects AS before a
			// table alias, so the alias is appended only there.
			if (jdbcWrapper.getDialect() == 1) {
				sql.appendSql(" AS PENDENCIA");
			}

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			if (rset.next()) {
				pendencias = rset.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		// SUM over no rows yields NULL, so a contract without open entries returns zero instead of
		// null.
		return BigDecimalUtil.getValueOrZero(pendencias);
	}

	/**
	 * Records which grouped contracts fed each note, matching the note's items to TMP_AGCON rows
	 * by product. The temp table must already exist and be filled on jdbc, and each record is
	 * dated with cfg's dtRef.
	 */
	private void registrarRastreabilidadeAgrupamento(List<BigDecimal> notas, JdbcWrapper jdbc) throws Exception {
		boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUMCONTRATO FROM ");
			// TMP_AGCON is an Oracle global temporary table whose rows belong to the session and
			// are deleted on commit. The '#' name is a temp table bound to the connection. Either
			// way, this query sees rows only if it runs on the connection that filled the table,
			// and on Oracle before any commit.
			sql.appendSql(isOracle ? "TMP_AGCON" : "#TMP_AGCON");
			sql.appendSql(" TMP");
			sql.appendSql(" WHERE EXISTS (");
			sql.appendSql(" SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND TMP.CODPROD = ITE.CODPROD)");
			// The statement is prepared once and re-executed per note with only NUNOTA changing.
			sql.setReuseStatements(true);
			Set<String> registrados = new HashSet<>();

			for (BigDecimal nuNota : notas) {
				sql.setNamedParameter("NUNOTA", nuNota);
				ResultSet rset = null;

				try {
					rset = sql.executeQuery();

					while(rset.next()) {
						BigDecimal numContrato = rset.getBigDecimal(1);
						String key = String.format("%s_%s", numContrato, nuNota);
						// One contract can have several TMP_AGCON rows whose products all occur in
						// the same note, so the query can return it more than once. The
						// "contract_note" key (e.g. "12_345") keeps one traceability record per
						// pair across all notes.
						if (!registrados.contains(key)) {
							DynamicVO rastreabilidadeVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("RastreabilidadeContratoAgrupa");
							rastreabilidadeVO.setProperty("NUNOTA", nuNota);
							rastreabilidadeVO.setProperty("NUMCONTRATO", numContrato);
							rastreabilidadeVO.setProperty("DTREFERENCIA", this.cfg.getDtRef());
							this.dwfEntityFacade.createEntity("RastreabilidadeContratoAgrupa", (EntityVO)rastreabilidadeVO);
							registrados.add(key);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Creates TMP_AGCON on jdbc's connection. For dialects other than 0 the '#' table lives only
	 * as long as that connection, and creating it twice fails, so each call must be matched by
	 * removerTabelaTemporariaAgrupamentoContratos.
	 */
	private void criarTabelaTemporariaAgrupamentoContratos(JdbcWrapper jdbc) throws Exception {
		boolean criarTabela = true;
		int dialeto = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
		// On Oracle (dialect 0) the global temporary table persists, so it is only created when missing
		if (dialeto == 0) {
			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
			ResultSet rs = null;

			try {
				// The lookup is limited to the connected user's schema and uses the upper-case
				// form under which Oracle stores unquoted names.
				rs = dbMetadata.getTables(null, dbMetadata.getUserName(), "TMP_AGCON", null);
				criarTabela = !rs.next();
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		}

		if (criarTabela) {
			StringBuffer createSqlBuff = new StringBuffer();
			if (dialeto == 0) {
				createSqlBuff.append("CREATE GLOBAL TEMPORARY TABLE TMP_AGCON (");
				// Both branches must keep the same columns, since the same queries run against
				// either table.
				createSqlBuff.append(" NUMCONTRATO NUMBER(10),");
				createSqlBuff.append(" CODPROD NUMBER(10),");
				createSqlBuff.append(" NUMUSUARIOS FLOAT,");
				createSqlBuff.append(" VALOR FLOAT,");
				createSqlBuff.append(" LIMITANTE VARCHAR2(1),");
				createSqlBuff.append(" QTDEPREVISTA FLOAT,");
				createSqlBuff.append(" OBSERVACAO VARCHAR2(255)");
				// ON COMMIT DELETE ROWS empties the table at every commit, so the definition can
				// stay across runs while rows never carry over between transactions.
				createSqlBuff.append(" ) ON COMMIT DELETE ROWS");
			} else {
				createSqlBuff.append("CREATE TABLE #TMP_AGCON (");
				createSqlBuff.append(" NUMCONTRATO INT,");
				createSqlBuff.append(" CODPROD INT,");
				createSqlBuff.append(" NUMUSUARIOS FLOAT,");
				createSqlBuff.append(" VALOR FLOAT,");
				createSqlBuff.append(" LIMITANTE VARCHAR(1),");
				createSqlBuff.append(" QTDEPREVISTA FLOAT,");
				createSqlBuff.append(" OBSERVACAO VARCHAR(255)");
				createSqlBuff.append(" )");
			}

			Statement stmt = null;

			try {
				stmt = jdbc.getConnection().createStatement();
				stmt.executeUpdate(createSqlBuff.toString());
			} finally {
				if (stmt != null) {
					stmt.close();
				}

			}

		}
	}

	/**
	 * Only the dialect 1 '#' table is dropped; the Oracle table is kept and its rows are cleared
	 * on commit.
	 */
	private void removerTabelaTemporariaAgrupamentoContratos(JdbcWrapper jdbc) throws Exception {
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			Statement stmt = null;

			try {
				stmt = jdbc.getConnection().createStatement();
				stmt.executeUpdate("DROP TABLE #TMP_AGCON");
			} finally {
				if (stmt != null) {
					stmt.close();
				}

			}
		}

	}

	public static class DadosParcelaAdicional {
		private BigDecimal numContrato;
		private BigDecimal sequencia;
		private BigDecimal valor;
		private BigDecimal qtdGerarPrev;

		public DadosParcelaAdicional(BigDecimal numContrato, BigDecimal sequencia, BigDecimal valor, BigDecimal qtdGerarPrev) {
			this.numContrato = numContrato;
			this.sequencia = sequencia;
			this.valor = valor;
			this.qtdGerarPrev = qtdGerarPrev;
			// numContrato and sequencia form the key that hashCode uses, so a null in either is
			// rejected here.
			if (numContrato == null || sequencia == null) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "SVC_E00340", new IllegalStateException("Erro interno: a chave da parcela adicional n\u00e3o pode ter elementos nulos."));
			}
		}

		public BigDecimal getNumContrato() {
			return this.numContrato;
		}

		public BigDecimal getQtdGerarPrev() {
			return this.qtdGerarPrev;
		}

		public BigDecimal getSequencia() {
			return this.sequencia;
		}

		public BigDecimal getValor() {
			return this.valor;
		}

		/**
		 * The sum of both key hashes. BigDecimal hashing depends on scale, so keys of 1 and 1.00
		 * hash differently.
		 */
		@Override
		public int hashCode() {
			return this.numContrato.hashCode() + this.sequencia.hashCode();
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

	/**
	 * Settings for one billing run. The period dtIni/dtFim follows dtRef's month and the
	 * negotiation period dtIniNeg/dtFimNeg follows dtFat's month unless set directly. codTipOper,
	 * codTipTit and codTipVenda start at zero, while the other codes start at null.
	 */
	public static final class ConfiguracaoFaturamento {
		private BigDecimal codCtaBco;
		private BigDecimal codEmp;
		private BigDecimal codObsPadrao;
		private BigDecimal codParc;
		private BigDecimal codTipOper;
		private BigDecimal codTipTit;
		private BigDecimal codTipVenda;
		private String serie;
		private Timestamp dtFat;
		private Timestamp dtFim;
		private Timestamp dtFimNeg;
		private Timestamp dtIni;
		private Timestamp dtIniNeg;
		private Timestamp dtReajuste;
		private Timestamp dtRef;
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
		private boolean topTemVaOuVtNoContrato;
		private Timestamp dtMesReferenciaVtInsumos;
		private Timestamp dtMesReferenciaVa;

		public ConfiguracaoFaturamento() {
			this.codTipOper = BigDecimal.ZERO;
			this.codTipTit = BigDecimal.ZERO;
			this.codTipVenda = BigDecimal.ZERO;
			// dtRef defaults to a date derived from the end of the current month. dtIni and dtFim
			// stay unset here and are derived from dtRef on first read.
			this.dtRef = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(System.currentTimeMillis()), 1, Calendar.DAY_OF_MONTH));
		}

		public BigDecimal getCodCtaBco() {
			return this.codCtaBco;
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public BigDecimal getCodObsPadrao() {
			return this.codObsPadrao;
		}

		public BigDecimal getCodParc() {
			return this.codParc;
		}

		public BigDecimal getCodTipOper() {
			return this.codTipOper;
		}

		public BigDecimal getCodTipTit() {
			return this.codTipTit;
		}

		public BigDecimal getCodTipVenda() {
			return this.codTipVenda;
		}

		public Timestamp getDtFat() {
			return this.dtFat;
		}

		public Timestamp getDtFim() {
			// Lazily derived from the end of dtRef's month; stays null while dtRef is null.
			if (this.dtFim == null && this.dtRef != null) {
				this.dtFim = new Timestamp(TimeUtils.getMonthEnd(this.dtRef.getTime()));
			}

			return this.dtFim;
		}

		public Timestamp getDtFimNeg() {
			// Derived from dtFat's month when not yet set, so dtFat must be non-null at that
			// point.
			if (this.dtFimNeg == null) {
				this.dtFimNeg = new Timestamp(TimeUtils.getMonthEnd(this.dtFat.getTime()));
			}

			return this.dtFimNeg;
		}

		public Timestamp getDtIni() {
			if (this.dtIni == null && this.dtRef != null) {
				this.dtIni = new Timestamp(TimeUtils.getMonthStart(this.dtRef.getTime()));
			}

			return this.dtIni;
		}

		public Timestamp getDtIniNeg() {
			if (this.dtIniNeg == null) {
				this.dtIniNeg = new Timestamp(TimeUtils.getMonthStart(this.dtFat.getTime()));
			}

			return this.dtIniNeg;
		}

		public Timestamp getDtReajuste() {
			return this.dtReajuste;
		}

		public Timestamp getDtRef() {
			return this.dtRef;
		}

		public String getSerie() {
			return this.serie;
		}

		public boolean isAgruparContratos() {
			return this.agruparContratos;
		}

		public boolean isCalculaISSPeloContrato() {
			return this.calculaISSPeloContrato;
		}

		public boolean isChkOSExecPed() {
			return this.chkOSExecPed;
		}

		public boolean isChkOSExecutada() {
			return this.chkOSExecutada;
		}

		public boolean isChkOSFechada() {
			return this.chkOSFechada;
		}

		public boolean isChkParcelaFin() {
			return this.chkParcelaFin;
		}

		public boolean isChkTotal() {
			return this.chkTotal;
		}

		public boolean isConfirmaNota() {
			return this.confirmaNota;
		}

		public boolean isConsiderarDtRefGerarProv() {
			return this.considerarDtRefGerarProv;
		}

		public boolean isConvenio() {
			return this.convenio;
		}

		public boolean isCopiarObsItensContrato() {
			return this.copiarObsItensContrato;
		}

		public boolean isGerarFinTipNeg() {
			return this.gerarFinTipNeg;
		}

		public boolean isGerarRateioPorCriterioNota() {
			return this.gerarRateioPorCriterioNota;
		}

		public boolean isGerarUnicaFatura() {
			return this.gerarUnicaFatura;
		}

		public boolean isImpostosMensais() {
			return this.impostosMensais;
		}

		public boolean isProRata() {
			return this.proRata;
		}

		public boolean isTaxaBoleta() {
			return this.taxaBoleta;
		}

		public boolean isUsarSerieMaiuscula() {
			return this.usarSerieMaiuscula;
		}

		public boolean isUsarTipNegContrato() {
			return this.usarTipNegContrato;
		}

		public boolean isTopTemVaOuVtNoContrato() {
			return this.topTemVaOuVtNoContrato;
		}

		public Timestamp getDtMesReferenciaVtInsumos() {
			return this.dtMesReferenciaVtInsumos;
		}

		public Timestamp getDtMesReferenciaVa() {
			return this.dtMesReferenciaVa;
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

		public void setDtFat(Timestamp dtFat) {
			// Overwrites any dtIniNeg/dtFimNeg set earlier, so explicit negotiation dates must be
			// set after dtFat. A null dtFat uses the month of TimeUtils' zero date rather than
			// leaving them null.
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

		public void setDtRef(Timestamp dtRef) {
			// dtIni and dtFim are overwritten here, so setDtIni/setDtFim must come after setDtRef
			// to take effect. A null dtRef sets them to the zero date's month, and the getters
			// keep those values since they are no longer null.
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

		public void setTopTemVaOuVtNoContrato(boolean topTemVaOuVtNoContrato) {
			this.topTemVaOuVtNoContrato = topTemVaOuVtNoContrato;
		}

		public void setDtMesReferenciaVtInsumos(Timestamp dtMesReferenciaVtInsumos) {
			this.dtMesReferenciaVtInsumos = dtMesReferenciaVtInsumos;
		}

		public void setDtMesReferenciaVa(Timestamp dtMesReferenciaVa) {
			this.dtMesReferenciaVa = dtMesReferenciaVa;
		}
	}

	/**
	 * Every amount starts at zero rather than null. Nothing in this class assigns valorCorrente
	 * after construction, so it always reads zero.
	 */
	public static class ValoresContrato {
		private BigDecimal valor = BigDecimal.ZERO;
		private BigDecimal valorOriginal;
		private BigDecimal valorServicos = BigDecimal.ZERO;
		private BigDecimal valorCorrente;

		public ValoresContrato() {
			valorOriginal = BigDecimal.ZERO;
			valorCorrente = BigDecimal.ZERO;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public BigDecimal getValorOriginal() {
			return valorOriginal;
		}

		public BigDecimal getValorServicos() {
			return valorServicos;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public void setValorOriginal(BigDecimal valorOriginal) {
			this.valorOriginal = valorOriginal;
		}

		public void setValorServicos(BigDecimal valorServicos) {
			this.valorServicos = valorServicos;
		}

		public BigDecimal getValorCorrente() {
			return valorCorrente;
		}
	}

	/**
	 * Key for grouping by nature, cost center and project. PERCRATEIO and VALOR are not part of
	 * the key.
	 */
	private static class RateioAgrupamento {
		private BigDecimal CODCENCUS;
		private BigDecimal CODNAT;
		private BigDecimal CODPROJ;
		private BigDecimal PERCRATEIO;
		@SuppressWarnings("unused")
		private BigDecimal VALOR;

		public RateioAgrupamento(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
			CODNAT = codNat;
			CODCENCUS = codCenCus;
			CODPROJ = codProj;
		}

		/**
		 * Fields are compared by numeric value through compareTo, so 1.0 matches 1.00. A null
		 * field only matches another null field.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			RateioAgrupamento obj = (RateioAgrupamento) o;
			if (isCodNatEqual(obj) && isCodCenCusEqual(obj) && isCodProjEqual(obj)) {
				return true;
			}
			return false;
		}

		/**
		 * Null fields hash the same as zero. Summing the three hashes makes the result independent
		 * of field order.
		 */
		@Override
		public int hashCode() {
			int zeroHash = BigDecimal.ZERO.hashCode();
			int codNatHash = CODNAT == null ? zeroHash : CODNAT.hashCode();
			int codCenCusHash = CODCENCUS == null ? zeroHash : CODCENCUS.hashCode();
			int codProjHash = CODPROJ == null ? zeroHash : CODPROJ.hashCode();
			return codNatHash + codCenCusHash + codProjHash;
		}

		private boolean isCodCenCusEqual(RateioAgrupamento o) {
			return CODCENCUS == o.CODCENCUS // Para os BigDecimal nulos.
					|| CODCENCUS != null && o.CODCENCUS != null && CODCENCUS.compareTo(o.CODCENCUS) == 0;
		}

		private boolean isCodNatEqual(RateioAgrupamento o) {
			return CODNAT == o.CODNAT || CODNAT != null && o.CODNAT != null && CODNAT.compareTo(o.CODNAT) == 0;
		}

		private boolean isCodProjEqual(RateioAgrupamento o) {
			return CODPROJ == o.CODPROJ || CODPROJ != null && o.CODPROJ != null && CODPROJ.compareTo(o.CODPROJ) == 0;
		}
	}

	/**
	 * Through the constructor, a null cnae or codLst becomes -1 and a null codTribMuniss becomes
	 * "". These getters never return null, but codProd keeps whatever is passed.
	 */
	private static class Item {
		private BigDecimal codProd;
		private BigDecimal cnae;
		private BigDecimal codLst;
		private String codTribMuniss;
		private DynamicVO itemVO;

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
			this.cnae = cnae != null ? cnae : BigDecimal.valueOf(-1);
		}

		public BigDecimal getCodLst() {
			return codLst;
		}

		public void setCodLst(BigDecimal codLst) {
			this.codLst = codLst != null ? codLst : BigDecimal.valueOf(-1);
		}

		public String getCodTribMuniss() {
			return codTribMuniss;
		}

		public void setCodTribMuniss(String codTribMuniss) {
			this.codTribMuniss = codTribMuniss != null ? codTribMuniss : "";
		}

		public DynamicVO getItemVO() {
			return itemVO;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
	}
}
