/*
 * Builds the schedule view for a filter: appointments ("Agendamento") whose planned date falls in
 * the filter's range, the unavailability periods and work-hour schedules of the users involved,
 * optional project-stage paths per appointment, and counts of pending appointments before and
 * after the range. buscaAgendamentos drives everything: it first folds a pre-sale clause into the
 * filter's expression, then reuses montaCriterioBusca for the in-range query and for the two
 * pending counts. Unavailability and work-hour data are loaded only when at least one appointment
 * is found. The helper holds only the authenticated user, whose ID replaces the user list when the
 * filter is "my agenda".
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.AgendamentoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.IndisponibilidadeVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgendamentoHelper {
  /**
   * Selectors for montaCriterioBusca: the current period is the filter's inclusive date range, the
   * previous and future periods are pending appointments strictly before the start or after the
   * end.
   */
  private static final int PERIODO_ATUAL    = 0;
  private static final int PERIODO_ANTERIOR = 1;
  private static final int PERIODO_FUTURO   = 2;
  
  /**
   * Supplies the user ID for "my agenda" filters in montaCriterioBusca.
   */
  private AuthenticationInfo auth;
  
  public AgendamentoHelper(AuthenticationInfo auth) {
    this.auth = auth;
  }
  
  /**
   * Mutates filtro through addWherePreVenda before querying, so calling this twice with the same
   * filter appends the pre-sale clause twice.
   */
  public ListaAgendamento buscaAgendamentos(FiltroAgendamento filtro) throws Exception {
    addWherePreVenda(filtro);
    
    Criteria criteria = montaCriterioBusca(filtro, PERIODO_ATUAL);
    FinderWrapper finder = new FinderWrapper("Agendamento", criteria.toString(), criteria.getParams().toArray());
    
    ListaAgendamento result = new ListaAgendamento();
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    
    Collection agendamentos = dwfFacade.findByDynamicFinderAsVO(finder, AgendamentoVO.class);
    Collection indisponibilidades = new ArrayList();
    Map pathEtapas = new HashMap();
    // When this parameter is on, each appointment with both a project number and a stage number
    // gets a readable stage path.
    boolean mapearEtapasFap = (Boolean)MGECoreParameter.getParameter("serv.compromisso.mostra.etapas.projeto", 0);
    
    if(!agendamentos.isEmpty()) {
      // HashMaps serve as sets: only the keys matter, so a user appearing in several appointments
      // or roles is queried once.
      Map uniqueUsuarios = new HashMap();
      Map uniqueExecutantes = new HashMap();
      
      Iterator ite = agendamentos.iterator();
      
      while(ite.hasNext()) {
        AgendamentoVO vo = (AgendamentoVO)ite.next();
        
        // Executants feed both sets because unavailability is looked up only for executants, while
        // work hours are loaded for every role.
        if(vo.getEXECUTANTE() != null) {
          uniqueUsuarios.put(vo.getEXECUTANTE(), null);
          uniqueExecutantes.put(vo.getEXECUTANTE(), null);
        }
        
        if(vo.getRESPONSAVEL() != null)
          uniqueUsuarios.put(vo.getRESPONSAVEL(), null);
        
        if(vo.getATENDENTE() != null)
          uniqueUsuarios.put(vo.getATENDENTE(), null);
        
        if(mapearEtapasFap) {
          StringBuffer buf = new StringBuffer();
          BigDecimal nuFap = vo.getNUFAP();
          BigDecimal numEtapa = vo.getNUMETAPA();
          
          if(nuFap != null && numEtapa != null) {
            // Stages are keyed by the pair of project number and stage number.
            DynamicVO etapa = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] {nuFap, numEtapa});
            
            buf.append(etapa.asString("DESCRICAO"));
            
            // Walks up the parent chain, prepending each ancestor and a "${nivel}" separator; for
            // leaf C under B under A the path becomes "A${nivel}B${nivel}C".
            while((etapa=(DynamicVO)etapa.getProperty("EtapaPai")) != null)
              buf.insert(0, "${nivel}").insert(0, etapa.asString("DESCRICAO"));
            
            pathEtapas.put(vo, buf.toString());
          }
        }
      }
      
      // With no appointments this call is skipped, so the result carries an empty unavailability
      // list and no work-hour maps are set.
      indisponibilidades = montaIndisponibilidades(new ArrayList(uniqueExecutantes.keySet()), filtro);
      if(!uniqueUsuarios.isEmpty())
        montaInformacoesCargaHoraria(new ArrayList(uniqueUsuarios.keySet()), filtro, result);
    }
    
    result.setAgendamentosNoPeriodo(agendamentos);
    result.setPathEtapasPorVO(pathEtapas);
    result.setIndisponibilidades(indisponibilidades);
    
    // Each count runs its own COUNT query with the same filter but a different period.
    result.setAnterioresPendentes(getPendencias(filtro, PERIODO_ANTERIOR));
    result.setFuturasPendentes(getPendencias(filtro, PERIODO_FUTURO));
    
    return result;
  }

  /**
   * For any filter except relationship-only (relationship set, service order not set), ANDs the
   * pre-sale clause built by RelacionamentoUsuarioUtils onto the filter's expression; with
   * existing expression X and clause Y the result is "(X) AND (Y)". A null filter or a blank
   * clause leaves everything unchanged.
   */
  private void addWherePreVenda(FiltroAgendamento filtro) throws Exception {
    boolean telemarketing = filtro!=null && !filtro.isOrdemServico() && filtro.isRelacionamento();
    
    if (filtro!=null && !telemarketing) {
      String wherePreVenda = RelacionamentoUsuarioUtils.buildWherePreVenda(true);
      if (StringUtils.getEmptyAsNull(wherePreVenda)!=null) {
        
        StringBuffer whereBuf = new StringBuffer();
        if (StringUtils.getEmptyAsNull(filtro.getExpFiltro())!=null)
          whereBuf.append("(").append(filtro.getExpFiltro()).append(")");
        
        if (whereBuf.length()>0)
          whereBuf.append(" AND ");
        
        whereBuf.append("(").append(wherePreVenda).append(")");
        filtro.setExpFiltro(whereBuf.toString());
      }
    }
  }
  
  /**
   * Counts appointments matching the criteria for the given period by compiling the criteria into
   * a finder and running its WHERE clause inside a hand-built SELECT COUNT(1), so no rows are
   * loaded; returns 0 when no row comes back.
   */
  private int getPendencias(FiltroAgendamento filtro, int tipoPendencia) throws Exception {
    JdbcWrapper jdbc = null;
    int result = 0;
    
    try {
      Criteria criteria = montaCriterioBusca(filtro, tipoPendencia);
      EntityDAO ageDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Agendamento");
      CriteriaCompiler criteriaCompiler = new CriteriaCompiler(ageDAO, criteria.toString());
      criteriaCompiler.compile();
      
      FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
      
      StringBuffer sqlBuf = new StringBuffer(512);
      
      sqlBuf.append(" SELECT COUNT(1)");
      sqlBuf.append(" FROM TCSAGE TCSAGE");

      // Extra tables required by the compiled expression are appended to the FROM list as "table
      // alias" entries, using the map value as the table and the key as the alias.
      Map addTables = japeFinder.getAdditionalTables();
      
      if(addTables != null) {
        Iterator ite = addTables.entrySet().iterator();
        
        while(ite.hasNext()) {
          Map.Entry entry = (Map.Entry)ite.next();
          sqlBuf.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
        }
      }       
      
      String criteriaExp = StringUtils.getEmptyAsNull(japeFinder.getWhere());
      
      if(criteriaExp != null)
        sqlBuf.append(" WHERE ").append(criteriaExp);
      
      jdbc = ageDAO.buildJdbcWrapper();
      jdbc.openSession();
      // Macro translation is switched on for the session before the statement is prepared.
      jdbc.setTranslateMacros(true);
      
      PreparedStatement pstm = jdbc.getPreparedStatement(sqlBuf.toString());
      int parIndex = 1;
      Object[] values = japeFinder.getValues();
      
      // Collection values come from inCollection[] tokens; each element is bound to its own
      // placeholder in iteration order, so the placeholder count must match the compiled SQL's
      // expansion exactly.
      if(values != null) {
        for(int i = 0;i < values.length;i++) {
          if(values[i] instanceof Collection) {
            Iterator ite = ((Collection)values[i]).iterator();
            
            while(ite.hasNext()) {
              pstm.setObject(parIndex++, ite.next());
            }
          } else { 
            pstm.setObject(parIndex++, values[i]);
          }
        }
      }
      
      ResultSet rset = pstm.executeQuery();
      
      if(rset.next())
        result = rset.getInt(1);
    } finally {
      if(jdbc != null)
        jdbc.closeSession();
    }
    
    return result;
  }

  /**
   * Builds the criteria from the filter in a fixed order: period, pending-only, type,
   * participation, the fixed criteria lists, then the free expression. Parameters follow token
   * order, so the expression's own params are bound last. A period value other than the three
   * constants adds no date restriction.
   */
  private Criteria montaCriterioBusca(FiltroAgendamento filtro, int tipoPeriodo) {
    Criteria criteria = new Criteria();
    
    switch(tipoPeriodo) {
    case PERIODO_ATUAL:
      criteria.addTokenAnd("onlyDate(this.DHPREVISTA) BETWEEN ? AND ?", new Object[] {filtro.getInicio(),filtro.getFim()});
      break;
    case PERIODO_ANTERIOR:
      criteria.addTokenAnd("this.SITUACAO = 'P' AND onlyDate(this.DHPREVISTA) < ?", new Object[] {filtro.getInicio()});
      break;
    case PERIODO_FUTURO:
      criteria.addTokenAnd("this.SITUACAO = 'P' AND onlyDate(this.DHPREVISTA) > ?", new Object[] {filtro.getFim()});
      break;
    }
    
    if(filtro.isSomentePendentes())
      criteria.addTokenAnd("this.SITUACAO = 'P'");
    
    StringBuffer bufTipos = new StringBuffer();
    
    // Service order and relationship types are ORed, so selecting both returns either type, and
    // selecting neither adds no type restriction.
    if(filtro.isOrdemServico())
      bufTipos.append("this.TIPO = 'O'");
    
    if(filtro.isRelacionamento())
      bufTipos.append(bufTipos.length() > 0 ? " OR " : "").append("this.TIPO = 'R'");
    
    if(bufTipos.length() > 0)
      criteria.addTokenAnd(bufTipos.toString());
    
    // Participation "E", "A" and any other value except "T" restrict to executant, attendant or
    // responsible respectively; null or "T" matches the user in any of the three roles.
    if(filtro.isMinhaAgenda()) { // Usuário pesquisando sua própria agenda
      if (filtro.getParticipacao()!=null && !filtro.getParticipacao().equals("T")) {
        if (filtro.getParticipacao().equals("E")) {
          criteria.addTokenAnd("this.EXECUTANTE = ?", new Object[] {auth.getUserID()});
        }else if (filtro.getParticipacao().equals("A")) {
          criteria.addTokenAnd("this.ATENDENTE = ?", new Object[] {auth.getUserID()});
        }else {
          criteria.addTokenAnd("this.RESPONSAVEL = ?", new Object[] {auth.getUserID()});
        }
      }else {
        criteria.addTokenAnd("this.EXECUTANTE = ? OR this.RESPONSAVEL = ? OR this.ATENDENTE = ?", new Object[] {auth.getUserID(),auth.getUserID(),auth.getUserID()});
      }
      
    
    } else {
      // Fixed criterion "E" holds the chosen user codes and is applied to whichever role the
      // participation selects, with all three roles ORed for null or "T".
      Collection executantes = filtro.getCriteriosFixos("E");
      
      if(executantes != null && !executantes.isEmpty()) {
        if (filtro.getParticipacao()!=null && !filtro.getParticipacao().equals("T")) {
          if (filtro.getParticipacao().equals("E")) {
            criteria.addTokenAnd("this.EXECUTANTE inCollection[]", new Object[] {executantes});
          }else if (filtro.getParticipacao().equals("A")) {
            criteria.addTokenAnd("this.ATENDENTE inCollection[]", new Object[] {executantes});
          }else {
            criteria.addTokenAnd("this.RESPONSAVEL inCollection[]", new Object[] {executantes});
          }
        }else {
          criteria.addTokenAnd("this.EXECUTANTE inCollection[] OR this.RESPONSAVEL inCollection[] OR this.ATENDENTE inCollection[]", new Object[] {executantes,executantes,executantes});
        }
      }else {
        // Without a user list, participation only requires that the chosen role is filled; null,
        // "T" or any other value adds nothing here.
        if ("E".equals(filtro.getParticipacao())) {
          criteria.addTokenAnd("this.EXECUTANTE IS NOT NULL");
        }else if ("R".equals(filtro.getParticipacao())) {
          criteria.addTokenAnd("this.RESPONSAVEL IS NOT NULL");
        }else if ("A".equals(filtro.getParticipacao())) {
          criteria.addTokenAnd("this.ATENDENTE IS NOT NULL");
        }
        
      }
    }
    
    Collection servicos = filtro.getCriteriosFixos("S");
    
    // Relationship appointments ('R') pass the service, cost center and project filters regardless
    // of the listed codes.
    if(servicos != null && !servicos.isEmpty())
      criteria.addTokenAnd("this.TIPO = 'R' OR this.CODSERV inCollection[]", new Object[] {servicos});
    
    Collection centroResultados = filtro.getCriteriosFixos("C");
    
    if(centroResultados != null && !centroResultados.isEmpty())
      criteria.addTokenAnd("this.TIPO = 'R' OR this.CODCENCUS inCollection[]", new Object[] {centroResultados});
    
    Collection projetos = filtro.getCriteriosFixos("R");
    
    if(projetos != null && !projetos.isEmpty())
      criteria.addTokenAnd("this.TIPO = 'R' OR this.NUFAP inCollection[]", new Object[] {projetos});
    
    Collection parceiros = filtro.getCriteriosFixos("P");
    
    if(parceiros != null && !parceiros.isEmpty())
      criteria.addTokenAnd("this.CODPARC inCollection[] OR this.CODPARC inCollection[]", new Object[] {parceiros, parceiros});
    
    if(filtro.getExpFiltro() != null)
      criteria.addTokenAnd(filtro.getExpFiltro(), filtro.getExpParams());
    
    return criteria;
  }

  /**
   * Returns vacations (type '0', no description, end equal to start plus the number of vacation
   * days) and leave occurrences (type '1') for the given users that overlap the filter's range. An
   * empty or null user list returns an empty collection without touching the database.
   */
  public static Collection montaIndisponibilidades(Collection usuarios, FiltroAgendamento filtro) throws Exception {
    JdbcWrapper jdbc = null;
    
    try {
      Collection indisponibilidades = new ArrayList();
      
      if((usuarios != null) && (!usuarios.isEmpty())) {
        StringBuffer indispSQLBuf = new StringBuffer();
        
        indispSQLBuf.append(" SELECT");
        indispSQLBuf.append(" USU.CODUSU,FER.DTPREVISTA ,");
        indispSQLBuf.append(" (FER.DTPREVISTA + FER.NUMDIASFER) AS FIM_PREVISTO,");
        indispSQLBuf.append(" NULL AS DESCRICAO,");
        indispSQLBuf.append(" '0' AS TIPO");
        indispSQLBuf.append(" FROM TSIUSU USU INNER JOIN TFPFER FER ON(FER.CODFUNC = USU.CODFUNC AND FER.CODEMP = USU.CODEMP)");
        indispSQLBuf.append(" WHERE");
        indispSQLBuf.append(" USU.CODUSU IN(");
        // replicate followed by substring(1) drops the leading comma, e.g. three users give
        // "?,?,?"; the empty-list guard above keeps this from running with no users.
        indispSQLBuf.append(StringUtils.replicate(",?", usuarios.size()).substring(1));
        indispSQLBuf.append(") AND");
        // A vacation matches when it starts or ends inside the range, or when it covers the whole
        // range (start on or before the range start and end on or after the range end).
        indispSQLBuf.append(" (((FER.DTPREVISTA BETWEEN ? AND ?) OR ");
        indispSQLBuf.append(" ((FER.DTPREVISTA + FER.NUMDIASFER) BETWEEN ? AND ?)) OR ");
        indispSQLBuf.append(" (? >= FER.DTPREVISTA) AND (? <= (FER.DTPREVISTA + FER.NUMDIASFER)) OR ");
        indispSQLBuf.append(" (? < FER.DTPREVISTA) AND (? > (FER.DTPREVISTA + FER.NUMDIASFER))) ");
        indispSQLBuf.append(" UNION ALL ");
        indispSQLBuf.append(" SELECT");
        indispSQLBuf.append(" USU.CODUSU AS CODUSU,");
        indispSQLBuf.append(" OCO.DTINICOCOR AS DTPREVISTA,");
        indispSQLBuf.append(" OCO.DTFINALOCOR AS FIM_PREVISTO,");
        indispSQLBuf.append(" OCO.DESCROCOR AS DESCRICAO,");
        indispSQLBuf.append(" '1' AS TIPO");
        indispSQLBuf.append(" FROM TFPOCO OCO");
        indispSQLBuf.append(" INNER JOIN TSIUSU USU ON (USU.CODFUNC = OCO.CODFUNC AND USU.CODEMP = OCO.CODEMP)");
        indispSQLBuf.append(" INNER JOIN TFPHIS HIS ON (HIS.CODHISTOCOR = OCO.CODHISTOCOR)");
        indispSQLBuf.append(" WHERE ");
        // Only occurrences whose history code has one of these leave flags count as
        // unavailability.
        indispSQLBuf.append(" HIS.AFASTAMENTO IN ('S','A','M','G','P','D') AND");
        indispSQLBuf.append(" USU.CODUSU IN(");
        indispSQLBuf.append(StringUtils.replicate(",?", usuarios.size()).substring(1));
        indispSQLBuf.append(") AND");
        indispSQLBuf.append(" (((OCO.DTINICOCOR BETWEEN ? AND ?) OR ");
        indispSQLBuf.append("  (OCO.DTFINALOCOR BETWEEN ? AND ?)) OR ");
        indispSQLBuf.append(" (? >= OCO.DTINICOCOR) AND (? <= OCO.DTFINALOCOR) OR ");
        indispSQLBuf.append(" (? < OCO.DTINICOCOR) AND (? > OCO.DTFINALOCOR) OR ");
        // An occurrence with no end date matches whenever it started on or before the range start.
        indispSQLBuf.append(" ( ? >= OCO.DTINICOCOR AND OCO.DTFINALOCOR IS NULL)) ");
        
        // Parameters must follow placeholder order: users then 8 dates for the vacation part,
        // users then 9 dates for the occurrence part, where the extra start date feeds the
        // open-ended case.
        Collection params = new ArrayList();
        
        // BEGIN FER PARAMS
        params.addAll(usuarios);
        
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        
        // BEGIN OCO PARAMS
        params.addAll(usuarios);
        
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        params.add(filtro.getInicio());
        params.add(filtro.getFim());
        params.add(filtro.getInicio());
        
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet rset = nativeSql.executeQuery(indispSQLBuf, params);
        
        while(rset.next()) {
          // Result objects are created as proxies through ValueObjectManager, then filled by
          // column position.
          IndisponibilidadeVO indVO = (IndisponibilidadeVO)ValueObjectManager.getSingleton().getValueObjectProxy(IndisponibilidadeVO.class);
          
          indVO.setCodUsuario(rset.getBigDecimal(1));
          indVO.setInicio(rset.getTimestamp(2));
          indVO.setFim(rset.getTimestamp(3));
          indVO.setDescricao(rset.getString(4));
          indVO.setTipo(rset.getString(5));
          
          indisponibilidades.add(indVO);
        }
      }
      
      return indisponibilidades;
    } finally {
      if(jdbc != null)
        jdbc.closeSession();
    }
  }

  /**
   * Fills result with two maps: user code to schedule code, and schedule code to CargaHoraria.
   * Each user's schedule code comes from their most recent TFPFHO entry, the one with the highest
   * DHALTER. Expects a non-empty user list, since an empty one would break the placeholder
   * building.
   */
  private void montaInformacoesCargaHoraria(ArrayList usuarios, FiltroAgendamento filtro, ListaAgendamento result) throws Exception {
    JdbcWrapper jdbc = null;
    
    try {
      StringBuffer cargaUsuarioSQLBuf = new StringBuffer();
      
      cargaUsuarioSQLBuf.append(" SELECT");
      cargaUsuarioSQLBuf.append(" USU.CODUSU,");
      cargaUsuarioSQLBuf.append(" FHO.CODCARGAHOR");
      cargaUsuarioSQLBuf.append(" FROM ");
      cargaUsuarioSQLBuf.append(" TFPFHO FHO");
      cargaUsuarioSQLBuf.append(" INNER JOIN TSIUSU USU ON (FHO.CODEMP = USU.CODEMP AND FHO.CODFUNC = USU.CODFUNC)");
      cargaUsuarioSQLBuf.append(" WHERE");
      cargaUsuarioSQLBuf.append(" USU.CODUSU IN (");
      cargaUsuarioSQLBuf.append(StringUtils.replicate(",?", usuarios.size()).substring(1));
      cargaUsuarioSQLBuf.append(") AND");
      cargaUsuarioSQLBuf.append(" FHO.DHALTER = (SELECT MAX(FHO2.DHALTER) FROM TFPFHO FHO2 WHERE FHO2.CODEMP = FHO.CODEMP AND FHO2.CODFUNC = FHO.CODFUNC)");
      
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(cargaUsuarioSQLBuf, usuarios);
      
      Map cargaPorUsuario = new HashMap(); 
      Map uniqueCargaHoraria = new HashMap();
      Map cargas = new HashMap();
      
      if(rset.next()) {
        do {
          BigDecimal codCarga = rset.getBigDecimal(2);
          
          // A user whose latest entry has no schedule code is mapped to -1 and kept out of the
          // schedule lookup; users with no entry at all are absent from the map.
          if(codCarga != null)
            uniqueCargaHoraria.put(rset.getBigDecimal(2), null);
          else
            codCarga = BigDecimalUtil.valueOf(-1L);
          
          cargaPorUsuario.put(rset.getBigDecimal(1), codCarga);
        } while(rset.next());
        
        if(!uniqueCargaHoraria.isEmpty()) {
          StringBuffer cargaBuf = new StringBuffer();
          
          cargaBuf.append(" SELECT");
          cargaBuf.append(" CODCARGAHOR,");
          cargaBuf.append(" DIASEM,");
          cargaBuf.append(" TURNO,");
          cargaBuf.append(" ENTRADA,");
          cargaBuf.append(" SAIDA");
          cargaBuf.append(" FROM TFPHOR");
          cargaBuf.append(" WHERE CODCARGAHOR IN(");
          cargaBuf.append(StringUtils.replicate(",?", uniqueCargaHoraria.size()).substring(1));
          // The ordering lets the loop below group rows in a single pass: a new CargaHoraria
          // starts when the code changes and a new DiaSemana when the day changes, so unsorted
          // rows would split one schedule or day into several objects.
          cargaBuf.append(" ) ORDER BY CODCARGAHOR,DIASEM,TURNO");
          
          
          nativeSql = new NativeSql(jdbc);
          rset = nativeSql.executeQuery(cargaBuf, new ArrayList(uniqueCargaHoraria.keySet()));
          
          BigDecimal curCodCarga = null;
          BigDecimal curNumDiaSem = null;
          CargaHoraria carga = null;
          CargaHoraria.DiaSemana diaSemana = null;
          
          while(rset.next()) {
            BigDecimal codCarga = rset.getBigDecimal(1);
            BigDecimal diaSem = rset.getBigDecimal(2);
            BigDecimal turno = rset.getBigDecimal(3);
            // Missing entry or exit times become zero instead of null.
            BigDecimal entrada = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(4));
            BigDecimal saida = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(5));
            
            if(!codCarga.equals(curCodCarga)) {
              carga = new CargaHoraria(codCarga);
              cargas.put(codCarga, carga);
              
              // Resetting the current day ensures the first row of a new schedule always opens a
              // new day, even if its day number equals the previous schedule's last day.
              curNumDiaSem = null;
              curCodCarga = codCarga;
            }
            
            if(!diaSem.equals(curNumDiaSem)) {
              diaSemana = new CargaHoraria.DiaSemana(diaSem);
              carga.adicionaDiaSemana(diaSemana);

              curNumDiaSem = diaSem;
            }
            
            diaSemana.addTurno(turno, entrada, saida);
          }
        }
      }
      
      // Both maps are set even when empty, i.e. when no user has a schedule entry.
      result.setCargaHoraria(cargas);
      result.setCargaHorariaPorUsuario(cargaPorUsuario);
    } finally {
      if(jdbc != null)
        jdbc.closeSession();
    }
  }
}
