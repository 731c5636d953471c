/*
 * Computes SLA deadlines and elapsed SLA time for service orders (OrdemServico) and their items,
 * counting only minutes that fall inside a work schedule's shifts and skipping days the contract
 * treats as holidays. buscarCargaHoraria turns schedule rows into a day-of-week map of Turno
 * shifts. Two day-walking methods either consume minutes over that map to find a deadline or sum
 * them between two instants, calling feriadoDoContrato for each day. calculaDataHoraLimiteSLA and
 * calculaTempoDecorridoSLA wrap them, take the schedule from the contract's SLA header when none
 * is given, and extend or reduce the result by suspension periods. atualizaTempoGastoSlaOs writes
 * the spent times to the order and its items. The static dias map is the only shared state and is
 * only read after class initialization.
 */
package br.com.meldaria.mgeserv.model.sla;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Estrutura para guardar todas as SubOS e suas respectivas regras SLA de uma OS.
// Esta estrutura e utilizada para calcular o tempo total gasto com o SLA de uma OS


public class SLAUtil {
    
    /**
     * Template holding keys 1 to 7, each mapped to null, one per weekday value of DIASEM.
     * buscarCargaHoraria copies it so every result map has all seven keys, and a key stays null
     * when that day has no shift.
     */
    private static Map dias = new HashMap();
    
    static {
        dias.put(new Integer(1), null);
        dias.put(new Integer(2), null);
        dias.put(new Integer(3), null);
        dias.put(new Integer(4), null);
        dias.put(new Integer(5), null);
        dias.put(new Integer(6), null);
        dias.put(new Integer(7), null);
    }

    /**
     * Returns the CODUSU of the given order item, or null when the item row does not exist. Only
     * the first row is read, and the statement is released even when the query fails.
     */
    public static BigDecimal getCodExecutante(BigDecimal numOS, BigDecimal numItem, JdbcWrapper jdbcWrapper) throws Exception{
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            
            sql.addParameter(numOS);
            sql.addParameter(numItem);
            
            ResultSet rs = sql.executeQuery("SELECT CODUSU FROM TCSITE WHERE NUMOS = ? AND NUMITEM = ?");
            BigDecimal codExecutente = null;
            if(rs.next()){
                codExecutente = rs.getBigDecimal(1);
            }
            
            return codExecutente;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
    
    /**
     * Loads the order by primary key and returns its Contrato relation, which is null when the
     * order has no contract.
     */
    public static DynamicVO getContratoOS(BigDecimal numOS) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();  
        DynamicVO osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico",new Object[]{numOS});
        
        return (DynamicVO) osVO.getProperty("Contrato");
    }
    
    /**
     * Builds a map from weekday number to a list of Turno for the given schedule code. A null
     * code, or a code with no complete rows, yields an empty map, and both callers treat that as
     * an error.
     */
    public static Map buscarCargaHoraria(BigDecimal codCargaHor, JdbcWrapper jdbcWrapper) throws Exception {
        
        if(codCargaHor == null) {
            return new HashMap();
        }
        Map result = null;
        
        NativeSql nativeSql = new NativeSql(jdbcWrapper);
        
        try {
            nativeSql = new NativeSql(jdbcWrapper);
            // Rows without an entry or exit time are filtered out. The ORDER BY keeps each day's
            // shifts in turn order, and the day-walking loops depend on that order when they
            // consume or sum minutes from the current time forward.
            String query =
                "SELECT DIASEM, TURNO, ENTRADA, SAIDA FROM TFPHOR "
                + "WHERE CODCARGAHOR = ? AND ENTRADA IS NOT NULL AND SAIDA IS NOT NULL ORDER BY DIASEM, TURNO";
            nativeSql.addParameter(codCargaHor);
            ResultSet rs = nativeSql.executeQuery(query);

            while(rs.next()) {
                if(result == null) {
                    // The map is created lazily from a copy of dias, so the shared template itself
                    // is never changed.
                    result = new HashMap(dias);
                }

                Integer dia = new Integer(rs.getInt("DIASEM"));
                Collection turnos = (Collection)result.get(dia);
                BigDecimal entrada = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ENTRADA"));
                BigDecimal saida = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SAIDA"));
                int turno = rs.getInt("TURNO");

                // The check compares the raw stored values as integers. An exit equal to or
                // earlier than the entry, for example entry 1200 and exit 800, aborts the whole
                // lookup with IllegalArgumentException.
                if(saida.intValue() - entrada.intValue() <= 0) {
                    throw new IllegalArgumentException("Carga horária Nr " + codCargaHor + " Turno " + turno + " com definição de entrada e saida errada!");
                }

                if(turnos == null) {
                    turnos = new ArrayList();
                    result.put(dia, turnos);
                }

                turnos.add(new Turno(turno, entrada, saida));
            }

            // Returns a fresh empty map when no row matched, so callers can test isEmpty() instead
            // of null.
            return result == null ? new HashMap(): result;
            
        } finally {
            NativeSql.releaseResources(nativeSql);
        }
        
    }
    
    /**
     * True only when the order has a contract, the order's POSSUISLA is exactly "S", and the
     * contract has a non-null NUSLA. Any other combination gives false.
     */
    public static boolean ehOsDeSLA(BigDecimal numOS) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
        
        DynamicVO contratoVO = (DynamicVO)ordemServicoVO.getProperty("Contrato");
        if(contratoVO != null){
            String possuiSla = (String)ordemServicoVO.getProperty("POSSUISLA");
            BigDecimal nuSLA = (BigDecimal)contratoVO.getProperty("NUSLA");
            if("S".equals(possuiSla) && nuSLA != null){
                return true;
            }else{
                return false;
            }
            
        }else{
            return false;
        }
    }
    
    /**
     * Decides whether the date is a holiday where the user is located. Location comes from the
     * user's partner city when there is one, and otherwise from the company city. Non-recurring
     * holidays are then matched on the exact date, and recurring ones on the same day with the
     * year set to 1900.
     */
    public static boolean feriado(Timestamp data, BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws Exception{
        if (data == null || codUsu == null)
            throw new IllegalArgumentException("Os parametros data e codUsu são obrigatórios");
        
        NativeSql sql = null;
        
        try {
            
            BigDecimal codParc = null;
            
            sql = new NativeSql(jdbcWrapper);
            sql.addParameter(codUsu);
            
            // The partner code is read first. A missing user row or a partner code that is not
            // above -1 sends the lookup to the company branch below.
            ResultSet rsParceiro = sql.executeQuery("SELECT nullValue(CODPARC,-1) FROM TSIUSU WHERE CODUSU = ?");
            
            if(rsParceiro.next()){
                codParc = rsParceiro.getBigDecimal(1);
            }
            
            BigDecimal estado = null;
            BigDecimal pais = null;
            BigDecimal cidade = null;
            BigDecimal codEmp = null;
            
            
            if(codParc != null && codParc.intValue() > -1){
                String queryCidade = "SELECT UFS.CODUF,UFS.CODPAIS,CID.CODCID "
                                + "FROM TSIUFS UFS, TSICID CID, TGFPAR PAR "
                                + "WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF";
                
                // One NativeSql is reused for every query, so parameters must be cleared before
                // each new set is bound. Otherwise the earlier values would still be bound ahead
                // of the new ones.
                sql.cleanParameters();
                sql.addParameter(codParc);
                
                ResultSet rsCidade = sql.executeQuery(queryCidade);
                if(rsCidade.next()){
                    
                    estado = rsCidade.getBigDecimal("CODUF");
                    pais = rsCidade.getBigDecimal("CODPAIS");
                    cidade = rsCidade.getBigDecimal("CODCID");
                }
            }else{
                
                // Reached only when there is no usable partner. The user's company code is read
                // here, and the next block uses it to find the company's city.
                sql.cleanParameters();
                sql.addParameter(codUsu);
                ResultSet rsEmpresa = sql.executeQuery("SELECT nullValue(CODEMP,1) FROM TSIUSU WHERE CODUSU = ?");
                
                if(rsEmpresa.next()){
                    codEmp = rsEmpresa.getBigDecimal(1);
                }
            }
            
            // Runs whenever no city was found, either because the partner branch returned no row
            // or because the company branch ran. The company code bound here is only set by the
            // company branch.
            if(cidade == null){
                
                sql.cleanParameters();
                sql.addParameter(codEmp);
                
                String queryCid = "SELECT UFS.CODUF, UFS.CODPAIS, CID.CODCID "
                                + "FROM TSIUFS UFS, TSICID CID, TSIEMP EMP "
                                + "WHERE EMP.CODEMP = ? AND EMP.CODCID = CID.CODCID AND CID.UF = UFS.CODUF";
                
                ResultSet rsCid = sql.executeQuery(queryCid);
                if(rsCid.next()){
                    estado = rsCid.getBigDecimal("CODUF");
                    pais = rsCid.getBigDecimal("CODPAIS");
                    cidade = rsCid.getBigDecimal("CODCID");
                }
            }
            
            
            // A holiday matches on any one of country, state or city, or when NACIONAL is 'I'. A
            // location value that stayed null simply matches nothing in its comparison.
            String feriadoSql = "SELECT COUNT(1) FROM TSIFER "
                    + "WHERE DTFERIADO = ? AND RECORRENTE = ? AND (CODPAIS = ? OR CODUF = ? OR CODCID = ? OR NACIONAL = 'I')";
            
            sql.cleanParameters();
            sql.addParameter(data);
            sql.addParameter("N");
            sql.addParameter(pais);
            sql.addParameter(estado);
            sql.addParameter(cidade);
            
            // Non-recurring holidays are checked first, against the full timestamp as given. A
            // count above zero returns immediately, skipping the recurring query.
            ResultSet rsFerNaoRecor = sql.executeQuery(feriadoSql);
            
            if (rsFerNaoRecor.next() && rsFerNaoRecor.getInt(1) > 0) {
                return true;
            }
            
            // Recurring holidays are compared by moving the date into year 1900 while keeping
            // month, day and time. For example, a date of 25 December in any year is looked up as
            // 25 December 1900 with RECORRENTE 'S'.
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(data.getTime());
            cal.set(Calendar.YEAR, 1900);
            data = new Timestamp(cal.getTimeInMillis());
            
            sql.cleanParameters();
            sql.addParameter(data);
            sql.addParameter("S");
            sql.addParameter(pais);
            sql.addParameter(estado);
            sql.addParameter(cidade);
            ResultSet rsFerRecorrente = sql.executeQuery(feriadoSql);
            
            if (rsFerRecorrente.next() && rsFerRecorrente.getInt(1) > 0) {
                return true;
            }           
            
            return false;            
            
        } finally {
            NativeSql.releaseResources(sql);
        }
        
    }
    
    /**
     * Convenience overload for the day loops. It opens a session, loads the contract by number,
     * delegates to the public overload, and closes the session in finally. Each call therefore
     * opens its own session, one for every day those loops visit.
     */
    private static boolean feriadoDoContrato(Timestamp data, BigDecimal numContrato) throws Exception {
        
        JdbcWrapper jdbcWrapper = null;
        
        try {            
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();            
            return feriadoDoContrato(data, getContrato(numContrato), jdbcWrapper);
            
        } finally {
            if(jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
        
    }
    
    
    /**
     * Verifica se a data é feriado, levando em consideração o município, estado e país
     * do cliente e/ou prestador.
     *  
     * @param data Data/hora a ser verificada.
     * @param contratoVO Objeto dinâmico que representa o contrato.
     * @throws Exception
     * 
     */
    public static boolean feriadoDoContrato(Timestamp data, DynamicVO contratoVO, JdbcWrapper jdbcWrapper) throws Exception {
        
        if (data == null || contratoVO == null) {
            throw new IllegalArgumentException("Os parametros data e contratoVO são obrigatórios");
        }

        // CODPARC and CODPARCPREST are the two partners whose location may be checked. Each of
        // FERIADOMUN, FERIADOEST and FERIADONAC selects which of them applies to that holiday
        // level.
        BigDecimal codParc = (BigDecimal) contratoVO.getProperty("CODPARC");
        BigDecimal codParcPrest = (BigDecimal) contratoVO.getProperty("CODPARCPREST");

        String feriadoMun = (String) contratoVO.getProperty("FERIADOMUN");
        String feriadoEst = (String) contratoVO.getProperty("FERIADOEST");
        String feriadoNac = (String) contratoVO.getProperty("FERIADONAC");

        // The levels are tried in the order municipal, state, national, and the first match
        // returns true. A null or "N" flag skips that level without calling verificaFeriado.
        if(feriadoMun != null && !"N".equals(feriadoMun) && verificaFeriado("M", feriadoMun, codParc, codParcPrest, data, jdbcWrapper)) {
            return true;
        }

        if(feriadoEst != null && !"N".equals(feriadoEst) && verificaFeriado("E", feriadoEst, codParc, codParcPrest, data, jdbcWrapper)) {
            return true;
        }

        if(feriadoNac != null && !"N".equals(feriadoNac) && verificaFeriado("N", feriadoNac, codParc, codParcPrest, data, jdbcWrapper)) {
            return true;
        }

        return false;
        
    }
    
    /**
     * Packs the hour and zero-padded minute into one decimal HHmm number, using the default
     * Calendar time zone. For example, 14:05 gives "1405", which becomes 1405, and 09:30 gives
     * "930", which becomes 930. The date part is ignored.
     */
    public static BigDecimal horaDecimal(Timestamp data){
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.getTime());
        
        String hora = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String minutos = String.valueOf(cal.get(Calendar.MINUTE));
        
        if(minutos.length() == 1){
            minutos = "0"+minutos;
        }
        
        return BigDecimalUtil.valueOf(hora + minutos);
    }
    
    /**
     * Returns the timestamp the SLA clock starts from. That is either the order's DHCHAMADA, or,
     * for base "S", the earliest entry time among the order's items linked to the given SLA rule.
     * Null is returned when neither query finds a value.
     */
    public static Timestamp obterDataBaseCalculo(BigDecimal numOS, BigDecimal numItem, BigDecimal nuSla, BigDecimal numReg, String baseCalcTempo,
            JdbcWrapper jdbcWrapper) throws Exception {
        
        Timestamp dataBaseCalculo = null;
        NativeSql nativeSql = null;
        
        try {
            nativeSql = new NativeSql(jdbcWrapper);
            StringBuffer buf = new StringBuffer();
            // "O" or "L" as a base, or an order-level call with item 0, uses the order's call
            // time. Any other base reaching the else branch must be "S".
            if("O-L".indexOf(baseCalcTempo) > -1 || numItem.intValue() == 0) {
                buf.append("SELECT DHCHAMADA FROM TCSOSE WHERE NUMOS = ?");
                nativeSql.addParameter(numOS);
                
            } else {
                // An unknown base type is rejected here. The catch below rethrows it wrapped in a
                // plain Exception.
                if(!"S".equals(baseCalcTempo)) {
                    throw new IllegalArgumentException("Tipo de base para calculo não previsto!");
                }
                buf.append("SELECT ");
                buf.append("MIN(ITE.DHENTRADA) ");
                buf.append("FROM ");
                buf.append("TCSITE ITE ");
                buf.append("WHERE  ");
                buf.append("ITE.NUMOS = ? and exists( ");
                buf.append("  SELECT 1  ");
                buf.append("  FROM  ");
                buf.append("  TCSRSI RSI ");
                buf.append("  WHERE  ");
                buf.append("  RSI.NUSLA= ? AND ");
                buf.append("  RSI.NUMREG = ? AND ");
                buf.append("  RSI.NUMOS = ITE.NUMOS AND ");
                buf.append("  RSI.NUMITEM = ITE.NUMITEM ");
                buf.append(") ");

                nativeSql.addParameter(numOS);
                nativeSql.addParameter(nuSla);
                nativeSql.addParameter(numReg);
            }

            ResultSet rs = nativeSql.executeQuery(buf.toString());

            if(rs.next()) {
                dataBaseCalculo = rs.getTimestamp(1);
            }

            // When no item linked to the rule has an entry time, base "S" falls back to the
            // order's DHCHAMADA. The earlier parameters must be cleared before the single order
            // number is bound.
            if(dataBaseCalculo == null && "S".equals(baseCalcTempo)) {
                nativeSql.cleanParameters();
                nativeSql.addParameter(numOS);
                ResultSet rs2 = nativeSql.executeQuery("SELECT DHCHAMADA FROM TCSOSE WHERE NUMOS = ?");

                if(rs2.next()) {
                    dataBaseCalculo = rs2.getTimestamp(1);
                }
            }
        } catch (Throwable e) {
            // Any failure, including runtime errors, reaches the caller as a checked Exception
            // whose cause is the original throwable.
            Exception error = new Exception();
            error.initCause(e);
            throw error;
        }
        finally {
            NativeSql.releaseResources(nativeSql);
        }

        return dataBaseCalculo;
    }
    
    /**
     * Tells whether the order's SLA may be closed, using its own session. It returns false as soon
     * as one open item still needs SLA time, and true otherwise, including when the order has no
     * open items.
     */
    public static boolean podeFecharSLA(BigDecimal numOS) throws Exception {
        
        JdbcWrapper jdbcWrapper = null;
        
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            
            boolean temRegra = false;
                       
            // temRegra records whether the order itself, as item 0, has an SLA rule row in TCSRSI.
            PreparedStatement psRegra = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSRSI WHERE NUMOS = ? AND NUMITEM = 0");
            psRegra.setBigDecimal(1, numOS);
            
            ResultSet rsRegra = psRegra.executeQuery();
            
            if(rsRegra.next()){
                temRegra = rsRegra.getObject(1) != null;
            }
            
            // Selects each open item, meaning one whose HRFINAL is null, together with the rule's
            // VALORTEMPO through LEFT JOINs, so items without a rule still appear with a null
            // value. Items whose service classification closes or suspends SLA are excluded.
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT");
            buf.append(" RSL.VALORTEMPO");
            buf.append(" FROM TCSITE ITE");
            buf.append(" INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
            buf.append(" LEFT JOIN TCSRSI RSI ON(ITE.NUMOS = RSI.NUMOS AND ITE.NUMITEM = RSI.NUMITEM)");
            buf.append(" LEFT JOIN TCSRSL RSL ON(RSI.NUSLA = RSL.NUSLA AND RSI.NUMREG = RSL.NUMREG)");
            buf.append(" WHERE");
            buf.append(" ITE.NUMOS = ? AND");
            buf.append(" ITE.HRFINAL IS NULL AND");
            buf.append(" (SER.CODCOS IS NULL OR");
            buf.append("   NOT EXISTS(");
            buf.append("      SELECT 1 FROM TCSCOS COS WHERE COS.CODCOS = SER.CODCOS AND (COS.FECHARSLA = 'S' OR COS.SUSPENDERSLA = 'S')");
            buf.append("   )");
            buf.append(" )");
            
            PreparedStatement psExcecao = jdbcWrapper.getPreparedStatement(buf.toString());
            psExcecao.setBigDecimal(1, numOS);
            
            ResultSet rsExcecao = psExcecao.executeQuery();
            
            // An open item with a positive rule time blocks closing. An item with no rule time
            // blocks closing only when the order has an order-level rule. For example, with
            // temRegra false, a single open item with null VALORTEMPO still allows closing.
            while(rsExcecao.next()){
                BigDecimal valorTempo = rsExcecao.getBigDecimal("VALORTEMPO");
                if(valorTempo != null){
                    if(valorTempo.intValue() > 0){
                        return false;
                    }
                }else{
                    if(temRegra){
                        return false;
                    }
                }
            }
            
            return true;
            
        } finally {
            if(jdbcWrapper != null){
                jdbcWrapper.closeSession();
            }
        }
    }
    
    /**
     * Reopening is possible only when the order's classification has FECHARSLA "S". It then also
     * needs an SLA rule row for the given item, or, failing that, for the order-level item 0.
     */
    public static boolean podeReabrirSLA(BigDecimal numOS, BigDecimal numItem) throws Exception {
        
        boolean result = false;
        JdbcWrapper jdbcWrapper = null;
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            
            DynamicVO voOrdemServico = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico",new Object[]{ numOS });
            BigDecimal codCos = (BigDecimal)voOrdemServico.getProperty("CODCOS");
            
            // An order without a classification code returns false before any session is opened.
            // The finally block then has nothing to close.
            if(codCos == null){
                return result;
            }
            
            DynamicVO voStatusOS = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ClassificacaoOs",new Object[]{ codCos });
            
            if("S".equals(voStatusOS.getProperty("FECHARSLA"))) {                
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();
                PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSRSI WHERE NUMOS = ? AND NUMITEM = ?");
                ps.setBigDecimal(1, numOS);
                ps.setBigDecimal(2, numItem);
                
                ResultSet rs = ps.executeQuery();
                if(rs.next()){
                    result = true;
                }else{
                    // The same prepared statement is rebound with item 0 for the order-level
                    // fallback. The result is true exactly when that query returns a row.
                    ps.setBigDecimal(1, numOS);
                    ps.setBigDecimal(2, BigDecimalUtil.ZERO_VALUE);
                    
                    result = ps.executeQuery().next();
                }
            }
        } finally {
            if(jdbcWrapper != null){
                jdbcWrapper.closeSession();
            }
        }
        
        return result;
    }
    
    
    /**
     * Reads SUSPENDERSLA of the classification linked to the service product. It is true only for
     * "S", and false when the product has no classification row.
     */
    public static boolean servicoSuspendeSLA(BigDecimal codServ) throws Exception {
        
        boolean result = false;
        JdbcWrapper jdbcWrapper = null;
        
        try {            
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            
            StringBuffer buf = new StringBuffer("SELECT COS.SUSPENDERSLA FROM TCSCOS COS INNER JOIN TGFPRO PRO ON (COS.CODCOS = PRO.CODCOS) ");
            buf.append("WHERE PRO.CODPROD = ? ");
            
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, codServ);
            
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = "S".equals(rs.getString("SUSPENDERSLA"));
            }
            
        } finally {
            if(jdbcWrapper != null){
                jdbcWrapper.closeSession();
            }
        }
        
        return result;
    }
    
    
    /**
     * Finds the deadline reached after spending the SLA time inside the schedule's shifts,
     * starting from dataBase. The time is consumed shift by shift and day by day, skipping holiday
     * days. Without any schedule it just adds the minutes to dataBase.
     */
    private static Timestamp calculaDataHoraLimiteCargaHoraria(Timestamp dataBase, BigDecimal tempoSLA, BigDecimal numContrato, JdbcWrapper jdbcWrapper, BigDecimal codCargaHoraria) throws Exception {        
        
        Timestamp dataCorrente = dataBase;
        // tempoRestanteSLA is the budget in minutes that the loop below consumes. Shift entry and
        // exit values go through the same TimeUtils.time2Minutes conversion, so both sides are in
        // minutes of the day.
        int tempoRestanteSLA = TimeUtils.time2Minutes(tempoSLA).intValue();
        
        DynamicVO voContrato = getContrato(numContrato);
        BigDecimal cargaHorariaCabecalhoSLA = (BigDecimal) voContrato.asBigDecimal("CabecalhoSLA.CODCARGAHOR");
        // An explicit schedule is used only when it is positive. Otherwise the schedule from the
        // contract's SLA header is used, which may itself be null.
        codCargaHoraria = codCargaHoraria != null && codCargaHoraria.intValue() > 0 ? codCargaHoraria : cargaHorariaCabecalhoSLA;
        
        Calendar c = new GregorianCalendar();
        
        // With no schedule at all, the deadline is wall-clock time: dataBase plus the SLA minutes,
        // holidays included.
        if(codCargaHoraria == null) {
            int minutosTempSla = TimeUtils.time2Minutes(tempoSLA.intValue()).intValue();
            c.setTime(dataBase);
            c.add(Calendar.MINUTE, minutosTempSla);
            dataCorrente = new Timestamp(c.getTime().getTime());
        } else {
            Map cargaHoraria = buscarCargaHoraria(codCargaHoraria, jdbcWrapper);

            if(cargaHoraria.isEmpty()){
                throw new Exception("A carga horária para SLA do contrato " + numContrato + " não possui definição de turnos e horários. Verifique !");
            }

            // Each pass handles one calendar day. After the first day, dataCorrente sits at
            // midnight, so every shift of later days is consumed from its entry.
            while(tempoRestanteSLA > 0) {
                // A holiday day consumes nothing, and control falls through to the move to the
                // next day.
                if(!feriadoDoContrato(dataCorrente, numContrato)) {
                    // The weekday Integer from TimeUtils.dayOfWeek must use the same numbering as
                    // the DIASEM keys, or the lookup returns null and the day counts as having no
                    // shifts.
                    Integer diaDaSemana = TimeUtils.dayOfWeek(dataCorrente);
                    Collection turnos = (Collection)cargaHoraria.get(diaDaSemana);
                    int finalUltimoTurnoAplicado = 0;

                    if(turnos != null) {
                        int minutosCorrente = TimeUtils.getTimeInMinutes(dataCorrente);
                        Iterator ite = turnos.iterator();

                        while(ite.hasNext()) {
                            Turno turno = (Turno)ite.next();

                            int minutosEntradaTurno = TimeUtils.time2Minutes(turno.entrada).intValue();
                            int minutosSaidaTurno = TimeUtils.time2Minutes(turno.saida).intValue();
                            
                            // Shifts that end before the current time of day are skipped. The
                            // current time only matters on the first day, because later days start
                            // at minute 0.
                            if(minutosCorrente > minutosSaidaTurno) {
                                continue;
                            }

                            // A shift already under way counts from the current minute instead of
                            // its entry. For example, with a shift of 480 to 720 and a current
                            // minute of 600, only 120 minutes are available.
                            int minInicio = minutosEntradaTurno;

                            if(minutosCorrente > minInicio) {
                                minInicio = minutosCorrente;
                            }

                            int minFinal = minutosSaidaTurno;
                            int minutosTurno = minFinal - minInicio;                            
                            tempoRestanteSLA = tempoRestanteSLA - minutosTurno;
                            finalUltimoTurnoAplicado = minFinal;                            

                            if(tempoRestanteSLA <= 0) {
                                // The overshoot is zero or negative, so this keeps the end at the
                                // shift's exit or moves it back inside the
                                // shift. With a shift from minute 480 to 720, a current minute of
                                // 600 and 60 minutes left, 60 - 120 = -60 and the limit lands at
                                // 720 - 60 = 660.
                                finalUltimoTurnoAplicado = finalUltimoTurnoAplicado + tempoRestanteSLA;
                                break;
                            }
                        }
                    }

                    // The budget is used up on this day. The deadline becomes midnight of that day
                    // plus finalUltimoTurnoAplicado minutes.
                    if(tempoRestanteSLA <= 0) {
                        c.setTime(dataCorrente);
                        limpaHoras(c);
                        // The hour fields were cleared to midnight, and the lenient Calendar rolls
                        // a minute count above 59 into hours. For example, 1080 becomes 18:00.
                        // Starting at 16:00 with 120 minutes and shifts 480-720 and 780-1080 ends
                        // exactly there.
                        c.set(Calendar.MINUTE, finalUltimoTurnoAplicado);
                        dataCorrente = new Timestamp(c.getTime().getTime());
                        return dataCorrente;
                    }
                }

                // Moving to the next day goes to its midnight. A budget left over after today's
                // last shift, such as 60 minutes, then continues from the next day's first shift,
                // for example ending at 09:00 when that shift starts at 08:00.
                c.setTime(dataCorrente);
                c.add(Calendar.DATE, 1);
                limpaHoras(c);
                
                dataCorrente = new Timestamp(c.getTime().getTime());
            }
        } 
        
        return dataCorrente;

    }

    /**
     * Counts the minutes between two instants that fall inside the schedule's shifts, skipping
     * holidays. Unlike the deadline method, a null schedule here is not replaced by the
     * contract's; it means plain clock minutes between the two dates.
     */
    public static int calculaTempoDecorridoSLACargaHoraria(Timestamp dataInicial, Timestamp dataFinal, BigDecimal numContrato, BigDecimal codCargaHoraria, JdbcWrapper jdbcWrapper) throws Exception{
        
        int slaDecorrido = 0;

        if(codCargaHoraria == null) {
            slaDecorrido = (int)TimeUtils.getDifferenceInMinutes(dataInicial, dataFinal);
        } else {        
            Timestamp dataCorrente = dataInicial;
            Map cargaHoraria = buscarCargaHoraria(codCargaHoraria, jdbcWrapper);

            if(cargaHoraria.isEmpty()){
                throw new Exception("A carga horária para SLA do contrato " + numContrato + " não possui definição de turnos e horários. Verifique !");
            }

            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(dataFinal.getTime());
            // Builds a comparable day key from year, the zero-based Calendar month and the day of
            // the month. Both sides use the same formula, so only equality with the final day
            // matters.
            int anoMesDiaFinal = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE);
            int minutosFinalUltimoDia = TimeUtils.getTimeInMinutes(dataFinal);

            // Walks day by day while the current day starts before dataFinal. The first day starts
            // at dataInicial's time, and every later day starts at midnight.
            while(dataCorrente.before(dataFinal)) {

                c.setTimeInMillis(dataCorrente.getTime());
                int anoMesDiaCorrente = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE);
                boolean ehUltimoDia = anoMesDiaCorrente == anoMesDiaFinal;

                if(!feriadoDoContrato(dataCorrente, numContrato)) {
                    Integer diaDaSemana = TimeUtils.dayOfWeek(dataCorrente);
                    Collection turnos = (Collection)cargaHoraria.get(diaDaSemana);

                    if(turnos != null) {

                        int minutosCorrente = TimeUtils.getTimeInMinutes(dataCorrente);
                        boolean finalAtingido = false;

                        Iterator ite = turnos.iterator();
                        while(ite.hasNext() && !finalAtingido) {
                            
                            Turno turno = (Turno)ite.next();
                            int minutosSaidaTurno = TimeUtils.time2Minutes(turno.saida).intValue();

                            if(minutosCorrente > minutosSaidaTurno) {
                                continue;
                            }

                            int minutosEntradaTurno = TimeUtils.time2Minutes(turno.entrada).intValue();

                            // On the final day, a shift starting at or after the end time
                            // contributes nothing, and since shifts are in turn order, neither do
                            // the later ones.
                            if(ehUltimoDia && minutosEntradaTurno >= minutosFinalUltimoDia){
                                break;
                            }
                            int minInicio = minutosEntradaTurno;

                            if(minutosCorrente > minInicio) {
                                minInicio = minutosCorrente;
                            }

                            int minFinal = minutosSaidaTurno;

                            // A shift that contains the end time is cut at that minute, and
                            // finalAtingido stops the loop after it. For example, with shifts
                            // 480-720 and 780-1080, start 10:00 and end 14:00 on a working day,
                            // the total is 120 plus 60, which is 180.
                            if(ehUltimoDia && minutosFinalUltimoDia < minutosSaidaTurno) {
                                minFinal = minutosFinalUltimoDia;
                                finalAtingido = true;
                            }

                            int minutosDecorridos = minFinal - minInicio;

                            slaDecorrido += minutosDecorridos;
                        }
                    }
                }

                // Advances to the next midnight. The loop ends once that midnight is no longer
                // before dataFinal.
                c.setTime(dataCorrente);
                c.add(Calendar.DATE, 1);
                limpaHoras(c);
                dataCorrente = new Timestamp(c.getTime().getTime());
            }
        }
              
        return slaDecorrido;

    }
    
    /**
     * Computes the SLA deadline for an order, extending it by the schedule-time of each suspension
     * that overlaps the running window. After each overlapping suspension, the deadline is
     * recomputed from dataBase with the enlarged SLA time.
     */
    public static Timestamp calculaDataHoraLimiteSLA(Timestamp dataBase, BigDecimal tempoSLA, BigDecimal numOS, JdbcWrapper jdbcWrapper, BigDecimal codCargaHoraria) throws Exception{
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO osVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
        BigDecimal cargaHorariaCabecalhoSLA = (BigDecimal)osVO.getProperty("Contrato.CabecalhoSLA.CODCARGAHOR");
        // The schedule falls back to the one on the order's contract's SLA header. The resolved
        // code is passed on, so the helpers and the suspension lengths all use the same schedule.
        codCargaHoraria = codCargaHoraria != null && codCargaHoraria.intValue() > 0 ? codCargaHoraria : cargaHorariaCabecalhoSLA;
        
        Collection suspensoes = SLAHelpper.getSuspensoesSLA(numOS, jdbcWrapper);

        BigDecimal numContrato = (BigDecimal) osVO.getProperty("NUMCONTRATO");
        
        Timestamp dhLimiteAtual = calculaDataHoraLimiteCargaHoraria(dataBase, tempoSLA, numContrato, jdbcWrapper, codCargaHoraria);
        
        if(!suspensoes.isEmpty()) {
            
            Iterator ite = suspensoes.iterator();
            
            while(ite.hasNext()) {
                
                Suspensao suspensao = (Suspensao)ite.next();
                
                if(suspensao.dhEntrada == null) {
                    throw new IllegalStateException("Erro interno: Data e hora de entrada da subOS não informada.");
                }
                // A suspension that ended before the SLA started has no effect on the deadline.
                if(suspensao.termExec.before(dataBase)) {
                    continue;
                }
                // The loop ends at the first suspension that starts after the current deadline,
                // without looking at any later entries in the collection.
                if(suspensao.dhEntrada.after(dhLimiteAtual)) {
                    return dhLimiteAtual;
                }
                // The suspension's length is measured in schedule minutes and added to the SLA
                // time. For example, 240 SLA minutes plus a suspension of 60 working minutes are
                // recomputed as 300 minutes from dataBase, which can bring further suspensions
                // into range.
                int tempoSuspensao = calculaTempoDecorridoSLACargaHoraria(suspensao.dhEntrada, suspensao.termExec, numContrato, codCargaHoraria, jdbcWrapper);
                tempoSLA = TimeUtils.minutes2Time(TimeUtils.time2Minutes(tempoSLA).intValue() + tempoSuspensao);
                dhLimiteAtual = calculaDataHoraLimiteCargaHoraria(dataBase, tempoSLA, numContrato, jdbcWrapper, codCargaHoraria);
            }
            
            return dhLimiteAtual;
        }
        
        return dhLimiteAtual;
    }
    
    //Carga horarioa : Usa a carga horaria informada, se for nulo utliza a do contrato
    public static int calculaTempoDecorridoSLA(Timestamp dataInicial, Timestamp dataFinal, BigDecimal numOS, JdbcWrapper jdbcWrapper, BigDecimal codCargaHoraria) throws Exception{
          
        // Resolves the schedule and contract from the order, then subtracts from the schedule-time
        // elapsed between the two instants the schedule-time of each suspension clipped to that
        // interval.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO osVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
        BigDecimal cargaHorariaCabecalhoSLA = (BigDecimal)osVO.getProperty("Contrato.CabecalhoSLA.CODCARGAHOR");
        codCargaHoraria = codCargaHoraria != null && codCargaHoraria.intValue() > 0 ? codCargaHoraria : cargaHorariaCabecalhoSLA; 
        
        Collection suspensoes = SLAHelpper.getSuspensoesSLA(numOS, jdbcWrapper);

        BigDecimal numContrato = (BigDecimal) osVO.getProperty("NUMCONTRATO");
        
        // The full elapsed schedule time is computed once. Each overlapping suspension is then
        // deducted from this value.
        int tempoDecorridoAtual = calculaTempoDecorridoSLACargaHoraria(dataInicial, dataFinal, numContrato, codCargaHoraria, jdbcWrapper);

        if(!suspensoes.isEmpty()) {
            
            Iterator ite = suspensoes.iterator();
            
            while(ite.hasNext()){
                
                Suspensao suspensao = (Suspensao)ite.next();
                
                // The loop ends at the first suspension that starts after the interval's end, and
                // the value accumulated so far is returned.
                if(suspensao.dhEntrada.after(dataFinal)) {
                    return tempoDecorridoAtual;
                }
                
                // Suspensions that ended before the interval started are skipped without any
                // deduction.
                if(suspensao.termExec.before(dataInicial)) {
                    continue;
                }
                
                // The suspension is clipped to the interval on both sides. For example, a
                // suspension from 09:00 to 12:00 against an interval from 10:00 to 11:00 only
                // deducts the schedule minutes between 10:00 and 11:00.
                Timestamp dataInicialSuspensao = suspensao.dhEntrada;
                
                if(dataInicial.after(dataInicialSuspensao)) {
                    dataInicialSuspensao = dataInicial;
                }
                
                Timestamp dataFinalSuspensao = suspensao.termExec;
                
                if(dataFinal.before(dataFinalSuspensao)) {
                    dataFinalSuspensao = dataFinal;
                }
                
                int tempoSuspensao = calculaTempoDecorridoSLACargaHoraria(dataInicialSuspensao, dataFinalSuspensao, numContrato, codCargaHoraria, jdbcWrapper);                
                tempoDecorridoAtual -= tempoSuspensao;
            }
            
            return tempoDecorridoAtual;
        }
        
        return tempoDecorridoAtual;
    }
    
    /**
     * Maps a contract flag to the partner or partners whose location is checked for one holiday
     * level. "E" checks codParc, "O" checks codParcPrest, and "A" checks codParc first and then
     * codParcPrest.
     */
    private static boolean verificaFeriado(String tipoFeriado, String consideraParceiro, BigDecimal codParc, BigDecimal codParcPrest, Timestamp data, JdbcWrapper jdbcWrapper) throws Exception {
        
        if("E".equals(consideraParceiro)) {
            return FeriadoUtil.isFeriado(tipoFeriado, data, codParc);
        }

        if("O".equals(consideraParceiro)) {
            return FeriadoUtil.isFeriado(tipoFeriado, data, codParcPrest);
        }

        if("A".equals(consideraParceiro)) {

            if(FeriadoUtil.isFeriado(tipoFeriado, data, codParc)) {
                return true;
            }

            return FeriadoUtil.isFeriado(tipoFeriado, data, codParcPrest);
        }

        // Any other flag value means no holiday at this level.
        return false;
    }
    
    
    /**
     * One shift of a schedule day. The entry and exit times are kept as stored in TFPHOR and
     * converted to minutes when used, and the turn number only appears in the validation error
     * message.
     */
    private static class Turno {
        int turno;
        BigDecimal entrada;
        BigDecimal saida;
        
        public Turno() {
            
        }
        
        public Turno(int turno, BigDecimal entrada, BigDecimal saida) {
            this.turno = turno;
            this.entrada = entrada;
            this.saida = saida;            
        }
    }
    
    /**
     * Loads a contract by number as a value object. The day loops call it through the private
     * holiday overload for every day they visit.
     */
    public static DynamicVO getContrato(BigDecimal numContrato) throws Exception {        
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();        
        return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{numContrato});        
    }

    
    /**
     * Clears every time-of-day field, so the next time computation resolves to midnight of the
     * calendar's current date. Both the hour and AM_PM fields are cleared so that no stale hour
     * field can win in the Calendar's field resolution.
     */
    private static void limpaHoras(Calendar calendar) {
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.AM_PM);
    }
    
    
    /**
     * Recomputes and stores all SLA spent times for an order closed at dataFechamento. The order
     * gets its total from DHCHAMADA to the closing time. Then, grouped by rule, each item gets its
     * own time and the time of the group's overall span.
     */
    public static void atualizaTempoGastoSlaOs(BigDecimal numOS, Timestamp dataFechamento) throws Exception {
    
        JdbcWrapper jdbcWrapper = null;
    
        try {            
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            // Macro translation is enabled on this session, which is passed to every time
            // calculation and query below.
            jdbcWrapper.setTranslateMacros(true);
            
            PersistentLocalEntity ordemServico = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[]{numOS});
            DynamicVO osVO = (DynamicVO) ordemServico.getValueObject();
            Timestamp dataInicial = (Timestamp)osVO.getProperty("DHCHAMADA");
            
            ResultSet rset = null;
            // A null schedule here makes calculaTempoDecorridoSLA use the schedule from the
            // contract's SLA header.
            int tempoDecorrido = SLAUtil.calculaTempoDecorridoSLA(dataInicial, dataFechamento, numOS, jdbcWrapper, null);
            
            osVO.setProperty("TEMPOGASTOSLA", BigDecimalUtil.valueOf(tempoDecorrido));
            ordemServico.setValueObject((EntityVO)osVO);
            
            Map<BigDecimal, Collection<ItemOsSla>> itensOsPorRegra = new HashMap<BigDecimal, Collection<ItemOsSla>>();
            
           // Columns are read by position in the order requested: order number, item, SLA, rule,
           // entry time and end time.
           rset = ConsultasSqlSla.consultaSubOSComSLARsi("ITE.NUMOS, ITE.NUMITEM, RSI2.NUSLA, RSI2.NUMREG, ITE.DHENTRADA, ITE.TERMEXEC", null, null, numOS, jdbcWrapper);
            
            //preenche as estruturas com todas as regras e subOs para a OS
            while(rset.next()) {
                
                BigDecimal numItem = rset.getBigDecimal(2);
                BigDecimal nuSla = rset.getBigDecimal(3);
                BigDecimal numRegra = rset.getBigDecimal(4);
                
                ItemOsSla itemOsSla = new ItemOsSla();
                itemOsSla.nuSla = nuSla;
                itemOsSla.numReg = numRegra;
                itemOsSla.numOs = numOS;
                itemOsSla.numItem = numItem;
                itemOsSla.dataInicial = rset.getTimestamp(5);
                itemOsSla.dataFinal = rset.getTimestamp(6);
                
                // Items are grouped by rule number alone, so rows with equal NUMREG under
                // different NUSLA values land in the same group.
                Collection itens = itensOsPorRegra.get(numRegra);
                if(itens == null) {
                    itens = new ArrayList();
                    itensOsPorRegra.put(numRegra, itens);
                }

                itens.add(itemOsSla);
            }
            
            Timestamp menorData = null;
            Timestamp maiorData = null;
            
            //Calcula o tempo de cada regra da OS
            for(Iterator<Collection<ItemOsSla>> ite = itensOsPorRegra.values().iterator(); ite.hasNext();) {
                
                // HashMap iteration order is unspecified, so the groups are processed in no
                // particular order. Each group is independent, because the span dates are reset
                // after it.
                Collection<ItemOsSla> itens = ite.next();
                BigDecimal codCargaHorRegra = null;
                
                for(ItemOsSla itemOsSla: itens) {
                    
                    // The group's schedule is looked up from its items until one yields a non-null
                    // code. A null result leaves each calculation on the contract's schedule.
                    if(codCargaHorRegra == null) {
                        codCargaHorRegra = SLAUtil.getCargaHorariaRegra(itemOsSla.nuSla, itemOsSla.numReg);
                    }

                    // Tracks the earliest entry and the latest end across the group. These define
                    // the span that is stored as TEMPOGASTOSLAPROC.
                    if(menorData == null || menorData.after(itemOsSla.dataInicial)) {
                        menorData = itemOsSla.dataInicial;
                    }
                    
                    if(maiorData == null || maiorData.before(itemOsSla.dataFinal)) {
                        maiorData = itemOsSla.dataFinal;
                    }

                    // Each item's own interval is measured, suspensions deducted, and stored as
                    // TEMPOGASTOSLASUB.
                    tempoDecorrido = (int)SLAUtil.calculaTempoDecorridoSLA(itemOsSla.dataInicial, itemOsSla.dataFinal, itemOsSla.numOs, jdbcWrapper, codCargaHorRegra);
                    atualizaTempoGastoSlaItemOs(itemOsSla.numOs, itemOsSla.numItem, tempoDecorrido, "TEMPOGASTOSLASUB");
                }
                
                // The whole group's span is measured once, and the same value is written to every
                // item of the group.
                tempoDecorrido = (int)SLAUtil.calculaTempoDecorridoSLA(menorData, maiorData, numOS, jdbcWrapper, codCargaHorRegra);
                
                for(ItemOsSla itemOsSla: itens){
                    atualizaTempoGastoSlaItemOs(itemOsSla.numOs, itemOsSla.numItem, tempoDecorrido, "TEMPOGASTOSLAPROC");
                }
                
                // Resetting the bounds keeps one group's dates from widening the next group's
                // span.
                menorData = null;
                maiorData = null;
            }

        } finally {
            if(jdbcWrapper != null){
                jdbcWrapper.closeSession();
            }
        }   
    }
    
    /**
     * Writes a minute count into the item field named by nomeCampo, either TEMPOGASTOSLASUB or
     * TEMPOGASTOSLAPROC, by loading the item entity and saving its changed value object.
     */
    private static void atualizaTempoGastoSlaItemOs(BigDecimal numOS, BigDecimal numItem, int tempoGasto, String nomeCampo) throws Exception{
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        PersistentLocalEntity itemOrdemServico = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[]{numOS, numItem});
        DynamicVO itemOsVO = (DynamicVO) itemOrdemServico.getValueObject();
        itemOsVO.setProperty(nomeCampo, BigDecimalUtil.valueOf(tempoGasto));
        itemOrdemServico.setValueObject((EntityVO)itemOsVO);
    }
    
    /**
     * Sets both item-level SLA spent-time fields to null for every item of the order, through the
     * entity layer one item at a time.
     */
    public static void limpaTempoGastroItemOsSLA(BigDecimal numOS) throws Exception{
        
        JdbcWrapper jdbcWrapper = null;        
        
        try {            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            
            Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", new Object[] { numOS }));
            
            for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
                PersistentLocalEntity itemOSEntity = (PersistentLocalEntity) iterator.next();
                DynamicVO itemOsVO = (DynamicVO) itemOSEntity.getValueObject();
                itemOsVO.setProperty("TEMPOGASTOSLAPROC", null);
                itemOsVO.setProperty("TEMPOGASTOSLASUB", null);
                itemOSEntity.setValueObject((EntityVO)itemOsVO);
            }
            
        } finally {
            if(jdbcWrapper != null){
                jdbcWrapper.closeSession();
            }
        }   
    }
    
    /**
     * Returns the schedule code of an SLA rule. Null means no rule-specific schedule, which makes
     * the elapsed-time methods fall back to the contract's SLA header schedule.
     */
    public static BigDecimal getCargaHorariaRegra(BigDecimal nuSla, BigDecimal numReg) throws Exception {
        
        if(nuSla == null ||  numReg == null || numReg.intValue() <= 0){
            return null;    
        }
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO regraVO = null;
            regraVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("RegraSLA", new Object[]{nuSla, numReg});
            return regraVO.asBigDecimal("CODCARGAHOR");
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * One row of an order item linked to an SLA rule: the rule keys, the order and item numbers,
     * and the item's entry and end times that set the intervals measured in
     * atualizaTempoGastoSlaOs.
     */
    private static class ItemOsSla {
        
        BigDecimal nuSla;
        BigDecimal numReg;
        Timestamp dataInicial;
        Timestamp dataFinal;
        BigDecimal numOs;
        BigDecimal numItem;
    }
    
}
