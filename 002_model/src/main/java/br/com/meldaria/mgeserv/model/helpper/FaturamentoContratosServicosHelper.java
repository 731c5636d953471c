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
import com.meldaria.util.JdbcUtils;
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

  /**
   * Shared precision for BigDecimal arithmetic: 32 significant digits, rounding halves away from
   * zero.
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
  private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
  private Collection<ImpressaoSolicitada> impressoesSolicitadas;
  private Collection<BigDecimal> notasImpressaoOpcional;
  private Collection<BigDecimal> faturasGeradas;
  private List<BigDecimal> financeirosGerados;
  private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg;
  private EntityFacade dwfEntityFacade;
  private ImpostosHelpper impostosHelper;
  private List<BigDecimal> paramParceirosSemArredondamentoHoras;
  private List<BigDecimal> paramProjetosSemArredondamentoHoras;
  private Map<BigDecimal, Collection<BigDecimal>> financeirosProvPorNota;
  private Set<BigDecimal> provisoesBaixadasNaTransacao;
  private Map<BigDecimal, Boolean> temRestricaoPorTop;
  private String paramTipJuroTaxaBoleta;
  private boolean fatParcial;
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
    // params is a positional list. Each branch appends its central-filter values, then dtIni and
    // dtFim, then the personal-filter values. The personal filter is repeated in every UNION ALL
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
      adicionaFiltroQueryServicos(queMedicao, params, cfg);
      // These text replacements only take effect when the loaded SQL contains these fragments
      // exactly as written, so edits to queMedicao.sql must keep them.
      StringUtils.replaceString("OSE.NUMOS * 1.0", "0.0", queMedicao, true);
      StringUtils.replaceString("AND ITE.COBRAR = 'N'", "", queMedicao, true);

      queFaturamento.append(queMedicao);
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
      // UNION ALL is inserted only between branches, never before the first one.
      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(queOSFechada);
      queFaturamento.append(personalFilterSql);
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      params.addAll(personalFilterParams);
    }

    if (cfg.chkParcelaFin) {
      StringBuffer quePorVencto = loadTextFile("quePorVencto.sql");
      adicionaFiltroQueryServicos(quePorVencto, params, cfg);

      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(quePorVencto);
      queFaturamento.append(personalFilterSql);
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
      params.addAll(personalFilterParams);
    }
    if (cfg.chkTotal) {
      StringBuffer queFatTotal = loadTextFile("queFatTotal.sql");
      adicionaFiltroQueryServicos(queFatTotal, params, cfg);
      if (queFaturamento.length() > 0)
        queFaturamento.append(" UNION ALL ");
      queFaturamento.append(queFatTotal);
      queFaturamento.append(personalFilterSql);
      params.add(cfg.dtIni);
      params.add(cfg.dtFim);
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

}
