/*
 * Static helpers for service projects (FAPs), their stages, stage models and the sales orders
 * whose technical-hour items fund them. Most methods total hours or minutes from TCSITE, TCSOSE,
 * TCSFPD and related tables with NativeSql, PreparedStatement or entity finders, and combine those
 * totals with the stage VO values through TimeUtils. Methods that obtain their own JdbcWrapper
 * from the DWF facade close it in a finally block. Methods that receive a JdbcWrapper leave
 * closing it to the caller. getNegociacoesDisponiveis and validarPedidos apply the same order
 * rules: getNegociacoesDisponiveis lists the orders of a partner that pass them, and
 * validarPedidos checks one order and throws at the first rule it breaks. Stage hierarchies stop
 * at a parent number of 99999, both when building a stage path and when validating a parent stage.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares only static methods and no fields, so calls share no state here; each call works inside
 * the JapeSession or JdbcWrapper it opens or is given.
 */
public class ProjetoUtils {

    /**
     * Sums the stage values of project model codProjeto from TCSMOD into one displayable time.
     * Rows with TIPVALOR "P" are percentages. The other rows are taken as hour amounts. The
     * facade's JdbcWrapper session and a JapeSession are held for the whole call and released in
     * the finally block.
     */
    public static String calculateTotalHorasEtapa(BigDecimal codProjeto, EntityFacade dwfEntityFacade) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        // This parameter selects one of two ways to handle percentage rows. When true, percentages
        // are summed apart and later applied to the hours left after the fixed rows. When false,
        // each percentage is applied at once to the model's total hours.
        boolean calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
        double valorPerc = 0d;

        try {
            hnd = JapeSession.open();
            DynamicVO metodoLogiaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloProjeto", new Object[]{codProjeto});
            // A model with no QTDHORAS counts as 0 hours, so every percentage row then yields 0;
            // intValue drops any fractional part of the hours.
            int horasDisponivel = (metodoLogiaVo.getProperty("QTDHORAS") != null ? ((BigDecimal) metodoLogiaVo.getProperty("QTDHORAS")).intValue() : 0);
            int totalHorasEtapa = 0;
            int totalHorasEtapaHoras = 0;
            int totalHorasEtapaPerc = 0;

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append("SELECT");
            sqlBuf.append(" VALOR, TIPVALOR");
            sqlBuf.append(" FROM");
            sqlBuf.append(" TCSMOD ");
            sqlBuf.append(" WHERE CODMETOD = ? ");

            nativeSql.addParameter(codProjeto);

            ResultSet rset = nativeSql.executeQuery(sqlBuf.toString());
            // Each row adds its hour amount to totalHorasEtapaHoras and its TimeUtils.time2Minutes
            // form to totalHorasEtapa. For example, with 100 model hours and the flag off, a "P"
            // row of 50 becomes 50 hours and a fixed row of 20 stays 20, giving 70.
            while (rset.next()) {
                String tipo = rset.getString(2);
                double valor = rset.getBigDecimal(1).doubleValue();
                if (calcHorasRestanteProj) {
                    if ("P".equals(tipo)) {
                        valorPerc += valor;
                        valor = 0;
                    }
                } else {
                    if ("P".equals(tipo)) {
                        valor = (valor * horasDisponivel) / 100;
                    }
                }
                // The += on an int field narrows the double value to an int, so fractional hours
                // from a percentage are dropped here and again by the (int) cast below.
                totalHorasEtapaHoras += valor;
                valor = TimeUtils.time2Minutes((int) valor).intValue();
                totalHorasEtapa += valor;
            }

            // This branch runs only when the flag is on and some "P" row exists. For example, with
            // 100 model hours, a fixed row of 20 and "P" rows totalling 50, it adds 50 * (100 -
            // 20) / 100 = 40 and returns the display form of 60 hours.
            if (valorPerc > 0) {
                totalHorasEtapaPerc += valorPerc * (horasDisponivel - totalHorasEtapaHoras) / 100;
                totalHorasEtapaHoras += totalHorasEtapaPerc;
                // This return passes the hour total straight to getDisplayableTime, while the
                // return below passes the minute total back through minutes2Time first.
                return TimeUtils.getDisplayableTime(totalHorasEtapaHoras);
            }

            // Reached when no percentage was deferred, either because the flag is off or because
            // no "P" rows exist.
            return TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalHorasEtapa));
        } finally {
            // The wrapper session is closed before the JapeSession, and only if the wrapper was
            // obtained before any failure.
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }


    }

    /**
     * Opens a session on the caller's wrapper and leaves it open. It returns true as soon as one
     * TCSOSE row exists for the project (bound to NUFAP) and the stage. The ResultSet and
     * statement stay with the wrapper, so the caller owns their release.
     */
    public static boolean etapaPossuiOrdemServico(BigDecimal codProjeto, BigDecimal numeroEtapa, JdbcWrapper jdbcWrapper) throws Exception {
        jdbcWrapper.openSession();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSOSE WHERE NUFAP = ? AND NUMETAPA = ?");
        pstm.setBigDecimal(1, codProjeto);
        pstm.setBigDecimal(2, numeroEtapa);
        ResultSet rset = pstm.executeQuery();

        return rset.next();
    }

    /**
     * Returns the CabecalhoNota VOs of partner codParceiro that still have technical hours free,
     * sorted by NUNOTA. Each VO carries transient TOTALHORAS and TOTALHORASDISP values. Any
     * exception is rethrown through MGEModelException.throwMe.
     */
    public static Collection getNegociacoesDisponiveis(BigDecimal codParceiro, BigDecimal nuFapExcecao) throws MGEModelException {
        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Parses the comma-separated "tops.fap" parameter into BigDecimal operation types. A
            // token that BigDecimalUtil cannot parse aborts the call with a registered
            // IllegalArgumentException.
            Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00943", (new IllegalArgumentException("Parâmetro 'tops.fap' com formato inválido")));
                    }
                }
            });

            // Product codes whose items count as technical hours; only items with these CODPROD
            // values add to an order's hour total.
            List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("produto.hora.tecnica"));

            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append("this.CODPARC = ? and (this.DTVAL is null or this.DTVAL >= ?)");

            // An empty "tops.de.faturamento" parameter is treated as null, and then only pending
            // orders qualify. Otherwise its text is concatenated into the IN list as is, so an
            // order qualifies if its type is listed or it is pending.
            String paramTopsFaturamento = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("tops.de.faturamento"));

            if(paramTopsFaturamento == null){
                sqlBuf.append(" and this.PENDENTE = 'S'");
            } else {
                sqlBuf.append(" and (this.CODTIPOPER IN(").append(paramTopsFaturamento).append(") or this.PENDENTE = 'S')");
            }


            // The parameters must be added in the same order as the placeholders appended to
            // sqlBuf: partner, today, the tops.fap collection, then nuFapExcecao.
            Collection params = new ArrayList();
            params.add(codParceiro);
            params.add(new Timestamp(TimeUtils.getToday()));
            sqlBuf.append(" and this.STATUSNOTA = 'L'");
            // Drops any order already referenced by a service order that has no FAP (nullValue
            // maps a null NUFAP to 0).
            sqlBuf.append(" and NOT EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUNOTA = this.NUNOTA AND nullValue(OSE.NUFAP,0) = 0)");

            // The tops.fap filter applies only when the parameter yields at least one type; with
            // an empty list, orders of any operation type pass.
            if (!topsProjeto.isEmpty()) {
                sqlBuf.append(" and this.CODTIPOPER inCollection[]");
                params.add(topsProjeto);
            }

            // Orders already linked in TCSFPD to this FAP are left out, so a project does not see
            // its own linked orders as new negotiations.
            if (nuFapExcecao != null) {
                sqlBuf.append(" AND NOT EXISTS(SELECT 1 FROM TCSFPD FPD WHERE FPD.NUNOTA = this.NUNOTA AND FPD.NUFAP = ?)");
                params.add(nuFapExcecao);
            }

            FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlBuf.toString(), params.toArray());
            pedidosFinder.setMaxResults(-1);
            Collection pedidos = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);
            Map pedidosHoraTecnica = new HashMap();
            Collection chavesPedidos = new ArrayList();
            Iterator pedidosIte = pedidos.iterator();
            while (pedidosIte.hasNext()) {
                CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosIte.next();
                Collection itens = pedidoVO.getItemNota();
                // QTDNEG of each technical-hour item is truncated with intValue before summing, so
                // 2.5 and 1.5 add up to 3, not 4.
                int somaHoraTecnica = 0;
                Iterator itensIte = itens.iterator();
                while (itensIte.hasNext()) {
                    ItemNotaVO itemPedidoVO = (ItemNotaVO) ((DynamicVO) itensIte.next()).wrapInterface(ItemNotaVO.class);
                    if (servicosEmHoras.contains(itemPedidoVO.getCODPROD())) {
                        somaHoraTecnica += itemPedidoVO.getQTDNEG().intValue();
                    }
                }
                // Orders with no technical-hour quantity are left out of the result. The transient
                // properties must be enabled before TOTALHORAS and TOTALHORASDISP can be set on
                // the VO.
                if (somaHoraTecnica > 0) {
                    ((DynamicVO) pedidoVO).setAceptTransientProperties(true);
                    ((DynamicVO) pedidoVO).setProperty("TOTALHORAS", BigDecimalUtil.valueOf(somaHoraTecnica));
                    ((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", BigDecimalUtil.valueOf(somaHoraTecnica));
                    pedidosHoraTecnica.put(pedidoVO.getNUNOTA(), pedidoVO);
                    chavesPedidos.add(pedidoVO.getNUNOTA());
                }
            }

            // The second pass subtracts the hours other projects already took from each order
            // (PedidoProjeto rows with that NUNOTA). The updated TOTALHORASDISP is stored back, so
            // several links to one order reduce it cumulatively.
            if (chavesPedidos.size() > 0) {
                String sqlWhere = "this.NUNOTA inCollection[]";
                pedidosFinder = new FinderWrapper("PedidoProjeto", sqlWhere, new Object[]{chavesPedidos});
                pedidosFinder.setMaxResults(-1);
                Collection fapsDoParceiro = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder);
                Iterator fapsIte = fapsDoParceiro.iterator();
                while (fapsIte.hasNext()) {
                    DynamicVO pedidoProj = (DynamicVO) fapsIte.next();
                    CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosHoraTecnica.get(pedidoProj.getProperty("NUNOTA"));
                    if (pedidoVO != null) {
                        BigDecimal horasDisponiveis = ((BigDecimal) ((DynamicVO) pedidoVO).getProperty("TOTALHORASDISP"));
                        horasDisponiveis = horasDisponiveis.subtract(((BigDecimal) pedidoProj.getProperty("QTDHORAS")));
                        // For example, an order with 10 hours linked to projects taking 4 and 3
                        // keeps 3 available. If the links add up to 10 or more, the order is
                        // removed from the map. Any later link to it then finds null and is
                        // skipped.
                        if (horasDisponiveis.compareTo(BigDecimalUtil.ZERO_VALUE) <= 0) {
                            pedidosHoraTecnica.remove(pedidoProj.getProperty("NUNOTA"));
                        } else {
                            ((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", horasDisponiveis);
                        }
                    }
                }
            }

            // The map's values are copied into a list because HashMap order is arbitrary and the
            // sorter needs a List to order by NUNOTA.
            Collection result = new ArrayList(pedidosHoraTecnica.values());
            ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUNOTA", 1);
            sorter.sort((List) result);
            return result;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        // Reached only if throwMe returns instead of throwing.
        return null;
    }

    /**
     * Maps CODREQ to NOME for the requirements of FAP nuFap. A null numEtapa returns only
     * requirements marked for every stage. Otherwise it also returns stage-specific ones linked to
     * numEtapa through TCSREE.
     */
    public static Map<BigDecimal, String> getRequisitosFAP(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            // LinkedHashMap keeps the ORDER BY REQ.NOME order of the rows; a repeated CODREQ would
            // keep its first position but its last name.
            Map<BigDecimal, String> requisitosFap = new LinkedHashMap<BigDecimal, String>();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql nativeSql= new NativeSql(jdbc);

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("\tREQ.CODREQ,");
            sql.append(" \tREQ.NOME");
            sql.append(" FROM");
            sql.append("\tTCSREQ REQ");
            sql.append(" WHERE");
            sql.append("\tREQ.NUFAP = ? AND");
            nativeSql.addParameter(nuFap);
            // Placeholders and parameters are added in step: nuFap first, then numEtapa only when
            // the EXISTS clause that uses it is appended.
            if (numEtapa == null) {
                sql.append(" REQ.TODAETAPA = 'S' ");
            } else {
                sql.append(" ( REQ.TODAETAPA = 'S'");
                sql.append("   OR ( REQ.TODAETAPA = 'N' AND");
                sql.append("      EXISTS( SELECT 1 ");
                sql.append(" \t          FROM TCSREE REE");
                sql.append(" \t\t\t  WHERE");
                sql.append(" \t\t\t      REQ.NUFAP = REE.NUFAP AND");
                sql.append(" \t\t\t\t  REQ.CODREQ = REE.CODREQ AND");
                sql.append(" \t\t\t\t  REE.NUMETAPA = ? ) )");
                sql.append(" )");
                nativeSql.addParameter(numEtapa);
            }
            sql.append(" ORDER BY REQ.NOME");

            ResultSet rs = nativeSql.executeQuery(sql);
            while(rs.next()){
                requisitosFap.put(rs.getBigDecimal(1), rs.getString(2));
            }
            return requisitosFap;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Passes the fixed value -999999 as the FAP to leave out, so every TCSFPD link of the order
     * counts as allocated unless its NUFAP equals that value.
     */
    public static int getTempoDisponivelPedido(BigDecimal nuNota) throws Exception {
        return getTempoDisponivelPedido(nuNota, BigDecimalUtil.valueOf(-999999L));
    }

    /**
     * Returns the technical hours negotiated in order nuNota minus the hours TCSFPD already
     * assigns to FAPs other than nuFap, truncated to an int. For example, 40.5 negotiated and 30
     * allocated give 10. The wrapper comes from the "ProjetoServico" entity and is closed in
     * finally.
     */
    public static int getTempoDisponivelPedido(BigDecimal nuNota, BigDecimal nuFap) throws Exception {
        JdbcWrapper conn = null;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            NativeSql sql= new NativeSql(conn);
            sql.addParameter(nuNota);
            sql.addParameter(nuFap);
            ResultSet rset = sql.executeQuery("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUNOTA = ? AND NUFAP <> ?");
            int horasJaAlocadasOutrosProjetos = 0;
            // SUM over no rows yields SQL NULL, which getInt reads as 0, so an order with no links
            // has nothing allocated.
            if (rset.next()) {
                horasJaAlocadasOutrosProjetos = rset.getInt(1);
            }

            List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("produto.hora.tecnica"));

            StringBuffer buf = new StringBuffer();
            // Appends one "?" per technical-hour product code, so the IN list has as many
            // placeholders as servicosEmHoras has entries.
            buf.append("SELECT SUM(QTDNEG) FROM TGFITE WHERE NUNOTA = ? AND CODPROD IN (");
            Iterator ite = servicosEmHoras.iterator();
            while (ite.hasNext()) {
                ite.next();
                buf.append("?");
                if (ite.hasNext()) {
                    buf.append(",");
                }
            }
            buf.append(")");

            // The previous query's parameters must be cleared first; otherwise nuNota and nuFap
            // would still be bound ahead of the new ones.
            sql.cleanParameters();
            sql.addParameter(nuNota);
            sql.addParameter(servicosEmHoras);
            rset = sql.executeQuery(buf);
            double horasNegociadasNoPedido = 0;
            if (rset.next()) {
                horasNegociadasNoPedido = rset.getDouble(1);
            }

            // A negative result means the links already exceed the negotiated hours;
            // validarPedidos treats any value up to 0 as no hours available.
            return (int) (horasNegociadasNoPedido - horasJaAlocadasOutrosProjetos);
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
    }



    /**
     * Sums TEMPGASTO of service-order items of project codProjeto that are neither billable nor
     * rework. The sum covers one stage when numeroEtapa is given and the whole project when it is
     * null. The caller's wrapper session is opened here and left open.
     */
    public static int getTempoGastoProjetoEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa, JdbcWrapper jdbcWrapper) throws Exception {
        StringBuffer sql = new StringBuffer("SELECT SUM(OSI.TEMPGASTO) FROM TCSITE OSI,TCSOSE OSE WHERE OSI.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N')");
        if (numeroEtapa != null) {
            sql.append(" AND OSI.NUMETAPA = ?");
        }
        jdbcWrapper.openSession();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
        pstm.setBigDecimal(1, codProjeto);
        // The second placeholder exists only when the stage filter was appended, so it is bound
        // only in that case.
        if (numeroEtapa != null) {
            pstm.setBigDecimal(2, numeroEtapa);
        }
        ResultSet rset = pstm.executeQuery();
        int tempoGasto = 0;
        // A SUM with no matching items returns NULL, read as 0 by getInt.
        if (rset.next()) {
            tempoGasto = rset.getInt(1);
        }

        return tempoGasto;
    }

    /**
     * Maps each stage number to the total TEMPGASTO spent on it, counting only non-billable,
     * non-rework items with positive time on stages whose TCSFET row has SUPLEMENTA = 'S'. Stages
     * with no such items are absent from the map, not present with zero. The caller's session is
     * left open.
     */
    public static Map getTempoGastoProjetoPorEtapa(BigDecimal codProjeto, JdbcWrapper jdbcWrapper) throws Exception {
        HashMap executadoPorEtapa = new HashMap();
        jdbcWrapper.openSession();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT OSI.NUMETAPA,SUM(OSI.TEMPGASTO) FROM TCSITE OSI,TCSOSE OSE,TCSFET FET WHERE (OSI.NUMOS = OSE.NUMOS) AND (FET.NUFAP = OSE.NUFAP AND OSI.NUMETAPA = FET.NUMETAPA) AND (OSE.NUFAP = ? AND FET.SUPLEMENTA = 'S') AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N') AND OSI.TEMPGASTO > 0 GROUP BY OSI.NUMETAPA");
        pstm.setBigDecimal(1, codProjeto);
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            executadoPorEtapa.put(rset.getBigDecimal(1), rset.getBigDecimal(2));
        }
        return executadoPorEtapa;
    }

    /**
     * Returns a stage's minutes as VALOR plus VLRSUPLEMENTADOREA minus VLRSUPLEMENTAREA, each
     * converted by TimeUtils.time2Minutes; null supplement values count as zero and a null VO
     * gives 0.
     */
    public static int getTempoTotalProjetoEtapa(EtapaProjetoVO etapaProjetoVO) {
        if (etapaProjetoVO != null) {
            int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
            int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
            int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();
            // For example, if the three conversions give 120, 30 and 45, the stage totals 120 + 30
            // - 45 = 105.
            return tempoEtapa + jaPegouEmprestado - jaEmprestou;
        }
        return 0;
    }

    /**
     * Adds, over non-billable, non-rework items of FAP nuFap that have TEMPPREVISTO, the
     * difference between the minute values of TEMPPREVISTO and DHPREVISTA. For example, 540 and
     * 600 add 60.
     */
    public static int getTotalMinutosAgendado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // Macro translation must be on before the query runs so the onlydate() expression in
            // the optional date filter is translated for the database.
            conn.setTranslateMacros(true);
            NativeSql nativeSql= new NativeSql(conn);

            nativeSql.addParameter(nuFap);
            StringBuffer buf = new StringBuffer("SELECT ITE.DHPREVISTA, ITE.TEMPPREVISTO FROM TCSITE ITE, TCSOSE OSE ");
            buf.append("WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.TEMPPREVISTO IS NOT NULL AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' ");
            // Both dates are needed for the filter; if either is null, every scheduled item of the
            // FAP counts.
            if (dtInicio != null && dtFim != null) {
                buf.append(" AND onlydate(ITE.DHPREVISTA) >= ? AND onlydate(ITE.DHPREVISTA) <= ?");
                nativeSql.addParameter(dtInicio);
                nativeSql.addParameter(dtFim);
            }
            ResultSet rs = nativeSql.executeQuery(buf);
            while (rs.next()) {
                int minInicialPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("DHPREVISTA"));
                int minFinalPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("TEMPPREVISTO"));
                // Items whose start gives 0 minutes are skipped and add nothing.
                if (minInicialPrev > 0) {
                    result += (int) (minFinalPrev - minInicialPrev);
                }
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
        return result;
    }

    /**
     * Sums VALOR, converted to minutes, over every stage of the FAP. Parent stages are included as
     * well as leaves, and supplements are not applied.
     */
    public static int getTotalMinutosAlocadosEtapas(BigDecimal nuFap) throws Exception {
        int result = 0;
        FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", new Object[]{nuFap});
        Collection etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
        Iterator ite = etapas.iterator();

        while (ite.hasNext()) {
            EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) ite.next();
            result += TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
        }
        return result;
    }

    /**
     * Sums TEMPGASTO of non-billable, non-rework items from service orders of FAP nuFap that
     * reference order nuNota, read as an int with 0 when none match.
     */
    public static int getTotalMinutosGastoProjeto(BigDecimal nuFap, BigDecimal nuNota) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            // This method runs its own PreparedStatement, so it opens the session explicitly; the
            // NativeSql-based methods here do not call openSession.
            conn.openSession();
            StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
            buf.append("WHERE OSE.NUFAP = ? AND OSE.NUNOTA = ? AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");
            PreparedStatement ps = conn.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, nuFap);
            ps.setBigDecimal(2, nuNota);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
        return result;
    }

    /**
     * Returns the hours linked to the FAP across all its orders in TCSFPD, times 60; for example
     * 12 linked hours give 720 minutes, and no links give 0.
     */
    public static int getTotalMinutosProjeto(BigDecimal nuFap) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {

            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            NativeSql nativeSql= new NativeSql(conn);

            StringBuffer buf = new StringBuffer("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUFAP = ? ");
            nativeSql.addParameter(nuFap);
            ResultSet rs = nativeSql.executeQuery(buf.toString());
            if (rs.next()) {
                result = rs.getInt(1) * 60;
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }

        return result;
    }

    /**
     * Returns the hours of the single TCSFPD link between FAP and order, times 60. Only the first
     * row is read, and a missing link gives 0.
     */
    public static int getTotalMinutosPedido(BigDecimal nuFap, BigDecimal nuNota) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            NativeSql nativeSql= new NativeSql(conn);
            StringBuffer buf = new StringBuffer("SELECT QTDHORAS FROM TCSFPD WHERE NUFAP = ? AND NUNOTA = ? ");
            nativeSql.addParameter(nuFap);
            nativeSql.addParameter(nuNota);
            ResultSet rs = nativeSql.executeQuery(buf.toString());
            if (rs.next()) {
                result = rs.getInt(1) * 60;
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }

        return result;
    }

    /**
     * Renumbers stage-model nodes that share one parent, giving NUMSEQ 1, 2, 3, and so on in the
     * collection's iteration order. An empty collection changes nothing. The JapeSession stays
     * open across all updates.
     */
    public static void incluirAlterarModeloEtapa(Collection nos, EntityFacade dwfEntityFacade) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            int sequencia = 1;
            BigDecimal numEtapaPai = null;

            Iterator ite = nos.iterator();
            while (ite.hasNext()) {
                DefaultTreeNode noEtapa = (DefaultTreeNode) ite.next();

                // The first node's parent becomes the reference that every later node must match.
                if (numEtapaPai == null) {
                    numEtapaPai = noEtapa.getParentNodeId();
                }
                // Parents are compared by intValue. Nodes before a mismatching one have already
                // been renumbered when the exception is thrown.
                if (numEtapaPai.intValue() != noEtapa.getParentNodeId().intValue()) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00944", new MGEModelException("Erro interno: Nem todos os nós de Modelo de Etapa são do mesmo domínio."));
                }

                Map dadosEtapa = (Map) noEtapa.getNodeInfo();
                // Only the sequence changes; the node's other data in getNodeInfo is not written
                // here.
                alterarSequenciaModeloEtapa(noEtapa, sequencia, dwfEntityFacade);
                sequencia++;
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the dotted path of NUMSEQ values from the root stage down to nuEtapa, for example
     * "1.2.3". It returns an empty string when either argument is null, and null after printing
     * the stack trace if a lookup fails.
     */
    public static String montaPathEtapa(BigDecimal nuFap, BigDecimal nuEtapa) {
        try {
            StringBuffer path = new StringBuffer();
            if (nuFap != null && nuEtapa != null) {
                processaPathHierarquia(nuFap, nuEtapa, path);
            }
            return path.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when no item of the FAP's service orders on this stage is still open,
     * meaning HRFINAL is null.
     */
    public static boolean podeConcluirEtapa(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
        FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "OrdemServico->NUFAP = ? and this.NUMETAPA = ? AND this.HRFINAL IS NULL", new Object[]{nuFap, numEtapa});
        Collection itensPendentes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
        return itensPendentes.isEmpty();
    }

    /**
     * Sums TEMPGASTO of non-billable, non-rework items of the FAP, optionally only items whose
     * DHPREVISTA date falls in the period. An empty sum reads as 0.
     */
    public static int totalExecutado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql nativeSql= new NativeSql(conn);
            StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
            buf.append("WHERE OSE.NUFAP = ?  AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");
            nativeSql.addParameter(nuFap);
            if (dtInicio != null && dtFim != null) {
                // Macro translation is switched on only when the onlydate() filter is actually
                // appended.
                conn.setTranslateMacros(true);
                buf.append(" AND onlydate(ITE.DHPREVISTA) >= ? AND onlydate(ITE.DHPREVISTA) <= ?");
                nativeSql.addParameter(dtInicio);
                nativeSql.addParameter(dtFim);
            }
            ResultSet rs = nativeSql.executeQuery(buf);
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
        return result;
    }

    /**
     * Returns the planned minutes of the FAP's stages, prorated to the part of each stage that
     * falls in the period. With no period, each stage's full VALOR counts.
     */
    public static int totalMinutosPlanejado(BigDecimal nuFap, Timestamp dtInicioPeriodo, Timestamp dtFimPeriodo) throws Exception {
        int result = 0;
        Collection param = new ArrayList();
        StringBuffer where = new StringBuffer("this.NUFAP = ?");
        param.add(nuFap);
        // The finder keeps stages that start in the period, end in it, or start before and end
        // after it; each case binds the period start and end once.
        if (dtInicioPeriodo != null && dtFimPeriodo != null) {
            where.append("AND ((this.DTCEDOINIPREV >= ? AND this.DTCEDOINIPREV <= ?)");
            param.add(dtInicioPeriodo);
            param.add(dtFimPeriodo);
            where.append("OR (this.DTCEDOFIMPREV >= ? AND this.DTCEDOFIMPREV <= ?)");
            param.add(dtInicioPeriodo);
            param.add(dtFimPeriodo);
            where.append("OR (this.DTCEDOINIPREV < ? AND this.DTCEDOFIMPREV > ?))");
            param.add(dtInicioPeriodo);
            param.add(dtFimPeriodo);
        }
        FinderWrapper finder = new FinderWrapper("EtapaProjeto", where.toString(), param.toArray());
        Collection etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
        Iterator ite = etapas.iterator();
        while (ite.hasNext()) {
            EtapaProjetoVO vo = (EtapaProjetoVO) ite.next();
            Timestamp dtIniEtapa = vo.getDTCEDOINIPREV();
            Timestamp dtFimEtapa = vo.getDTCEDOFIMPREV();
            // Stages without both planned dates are skipped and add nothing.
            if (dtIniEtapa == null || dtFimEtapa == null) {
                continue;
            }
            int duracaoOriginalEtapa = TimeUtils.getDifference(dtFimEtapa, dtIniEtapa);
            // A zero-length stage is given a duration of 1 so calcularTempo never divides by zero.
            duracaoOriginalEtapa = duracaoOriginalEtapa == 0 ? 1 : duracaoOriginalEtapa;
            Timestamp inicioFragmento = null;
            Timestamp fimFragmento = null;

            // Without a period, the whole etapa counts
            if (dtInicioPeriodo == null || dtIniEtapa.after(dtInicioPeriodo)) {
                inicioFragmento = dtIniEtapa;
            } else {
                inicioFragmento = dtInicioPeriodo;
            }
            // The fragment is the stage clipped to the period. With only one period bound given,
            // only that side is clipped.
            if (dtFimPeriodo == null || dtFimEtapa.before(dtFimPeriodo)) {
                fimFragmento = dtFimEtapa;
            } else {
                fimFragmento = dtFimPeriodo;
            }
            // For example, a stage of 10 days worth 600 minutes with 4 days inside the period adds
            // 600 / 10 * 4 = 240.
            result += calcularTempo(vo.getVALOR(), fimFragmento, inicioFragmento, duracaoOriginalEtapa);

        }

        return result;
    }

    public static void validaDescricaoEtapa(DynamicVO vo) throws PersistenceException {
        validaDescricaoEtapa(vo, false);
    }

    /**
     * Rejects a VO whose DESCRICAO is null or empty. When validarTamanho is true, it also rejects
     * a trimmed description longer than the EtapaProjeto DESCRICAO column.
     */
    public static void validaDescricaoEtapa(DynamicVO vo, boolean validarTamanho) throws PersistenceException {
        String descricao = StringUtils.getEmptyAsNull((String) vo.getProperty("DESCRICAO"));
        if (descricao == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00945", (new PersistenceException("Descrição da Etapa deve ser informada.")));
        }
        if (validarTamanho) {
            EntityDAO etapaProjetoDAO = null;
            int columnSize = 0;
            try {
                // The column size comes from the DAO's column metadata. Any failure while reading
                // it is reported as SVC_E00946 without the original exception attached.
                etapaProjetoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("EtapaProjeto");
                Map<String, EntityPropertyDescriptor> etapaProjetoFieldsByName = etapaProjetoDAO.getSQLProvider().getAllFieldsByName();
                EntityPropertyDescriptor epd = etapaProjetoFieldsByName.get("DESCRICAO");
                DBColumnMetadata cmd = epd.getColumnMetadata();
                columnSize = cmd.getColumnSize();
            } catch (Exception exception) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00946", new PersistenceException("Não foi possível validar o tamanho da Descrição da Etapa."));
            }

            // The trimmed length is compared, but the message shows the description as given,
            // untrimmed.
            if (StringUtils.trim(descricao).length() > columnSize) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00947",
                        new PersistenceException(
                                String.format("A descrição da Etapa do projeto excede a quantidade de caracteres que o sistema suporta. Favor ajustar o seu arquivo para que a Etapa tenha até %s caracteres.\nDescrição da Etapa: '%s'",
                                        String.valueOf(columnSize), descricao)));
            }
        }
    }

    /**
     * Checks that stage nuEtapaPai can become a parent and then clears its own hours and
     * supplement values. 99999 is passed over, the same value that ends the recursion in
     * processaPathHierarquia.
     */
    public static void validarEtapaPai(BigDecimal nuFap, BigDecimal nuEtapaPai) throws Exception {
        if (nuEtapaPai.intValue() != 99999) {
            JdbcWrapper jdbcWrapper = null;
            try {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
                // A stage that already has service orders cannot become a parent. The error quotes
                // its description, loaded by primary key.
                if (etapaPossuiOrdemServico(nuFap, nuEtapaPai, jdbcWrapper)) {
                    DynamicVO etapaPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[]{nuFap, nuEtapaPai});
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00948", new MGEModelException("A etapa pai \"" + etapaPaiVO.asString("DESCRICAO") + "\" não é válida pois já possui Ordens de Serviço lançadas."));
                }
                // The parent's VALOR, supplement amounts and SUPLEMENTA/SUPLEMENTADO flags are
                // reset, and setValueObject writes them back to the entity.
                PersistentLocalEntity parent = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{nuFap, nuEtapaPai});
                EtapaProjetoVO parentVO = (EtapaProjetoVO) ((DynamicVO) parent.getValueObject()).wrapInterface(EtapaProjetoVO.class);
                parentVO.setSUPLEMENTA("N");
                parentVO.setSUPLEMENTADO("N");
                parentVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
                parentVO.setVLRSUPLEMENTA(BigDecimalUtil.ZERO_VALUE);
                parentVO.setVLRSUPLEMENTADO(BigDecimalUtil.ZERO_VALUE);
                parentVO.setVLRSUPLEMENTAREA(BigDecimalUtil.ZERO_VALUE);
                parentVO.setVLRSUPLEMENTADOREA(BigDecimalUtil.ZERO_VALUE);
                parent.setValueObject(parentVO);
            } finally {
                // The session opened inside etapaPossuiOrdemServico on this wrapper is closed
                // here.
                if (jdbcWrapper != null) {
                    jdbcWrapper.closeSession();
                }
            }
        }
    }

    /**
     * Reads MAX(SEQUENCIA) of the FAP's TCSLBP lines through the caller's wrapper. Only the
     * ResultSet is closed here; the wrapper's session stays with the caller.
     */
    public static BigDecimal getSequenciaCorrenteLinhaBase(BigDecimal nuFAP, boolean isNew, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT MAX(SEQUENCIA)");
            sql.append(" FROM TCSLBP");
            sql.append(" WHERE NUFAP = ?");

            NativeSql nativeSQL = new NativeSql(jdbc);
            nativeSQL.addParameter(nuFAP);
            rset = nativeSQL.executeQuery(sql);
            BigDecimal seq = null;

            // With isNew, a maximum of 4 yields 5 and no rows yields 1. Without isNew, the current
            // maximum is returned, or null when the FAP has no lines.
            if (rset.next()) {
                seq = rset.getBigDecimal(1);
                if (seq != null) {
                    if (isNew) {
                        seq = seq.add(BigDecimal.ONE);
                    }
                } else if (isNew) {
                    seq = BigDecimal.ONE;
                }
            }

            return seq;
        } finally {
            if (rset != null) {
                rset.close();
            }
        }
    }

    /**
     * Loads the stage model by tree and node id, copies the node's info map into it, sets NUMSEQ,
     * and writes the VO back.
     */
    private static void alterarModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
        PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{noEtapa.getTreeId(), noEtapa.getNodeId()});
        ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);
        ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());
        vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
        modeloEtapa.setValueObject(vo);
    }

    /**
     * Same lookup as alterarModeloEtapa, but only NUMSEQ changes; the other columns keep their
     * stored values.
     */
    private static void alterarSequenciaModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
        PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{noEtapa.getTreeId(), noEtapa.getNodeId()});
        ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);
        vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
        modeloEtapa.setValueObject(vo);
    }

    /**
     * Prorates a stage's minutes to a fragment of it: the VALOR minutes are divided by the whole
     * duration and multiplied by the fragment length. The fragment length defaults to 1 if either
     * fragment date is null.
     */
    private static int calcularTempo(BigDecimal valor, Timestamp dtfim, Timestamp dtInicial, int duracaoPeriodo) {
        int result = 0, totalMinEtapa = 0, duracaoEtapaPeriodo = 1;
        if (dtfim != null && dtInicial != null) {
            duracaoEtapaPeriodo = TimeUtils.getDifference(dtfim, dtInicial);
        }
        totalMinEtapa = TimeUtils.time2Minutes(valor).intValue();
        // Integer division happens before the multiplication, so 100 minutes over 3 units with a
        // 2-unit fragment gives 33 * 2 = 66.
        result = result + totalMinEtapa / duracaoPeriodo * duracaoEtapaPeriodo;
        return result;
    }

    /**
     * Zeroes the parent model's VALOR first, then fills a default ModeloEtapa VO from the node's
     * info. It also sets the parent number, CODMETOD from the tree id, and NUMSEQ.
     */
    private static void incluiModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
        zerarValorModeloEtapaPai(noEtapa.getTreeId(), noEtapa.getParentNodeId(), dwfEntityFacade);
        DWFVirtualDatasource.getSingleton();
        ModeloEtapaVO vo = (ModeloEtapaVO) dwfEntityFacade.getDefaultValueObjectInstance("ModeloEtapa", ModeloEtapaVO.class);
        ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());
        vo.setNUMMODELOPAI(noEtapa.getParentNodeId());
        vo.setCODMETOD(noEtapa.getTreeId());
        vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
    }

    /**
     * Walks up the parent chain by recursing before appending, so the root's NUMSEQ is written
     * first and each child's follows it.
     */
    private static void processaPathHierarquia(BigDecimal nuFap, BigDecimal nuEtapa, StringBuffer path) throws Exception {
        EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[]{nuFap, nuEtapa}, EtapaProjetoVO.class);
        if (etapaProjetoVO.getNUMETAPAPAI().intValue() != 99999) {
            processaPathHierarquia(nuFap, etapaProjetoVO.getNUMETAPAPAI(), path);
        }
        // The dot is added only after something is already in the buffer, so the path never starts
        // with a separator.
        path.append((path.length() > 0) ? "." : "").append(etapaProjetoVO.getNUMSEQ());
    }

    /**
     * Finds the model stage of method codMetod whose NUMMODELO is the parent number and sets its
     * VALOR to zero. Only the first match is changed, and nothing happens when there is none.
     */
    private static void zerarValorModeloEtapaPai(BigDecimal codMetod, BigDecimal numEtapaPai, EntityFacade dwfEntityFacade) throws Exception {
        Collection c = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ModeloEtapa", "this.CODMETOD = ? AND this.NUMMODELO = ?", new Object[]{codMetod, numEtapaPai}));
        if (!c.isEmpty()) {
            PersistentLocalEntity modeloEtapaPai = (PersistentLocalEntity) c.iterator().next();
            ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapaPai.getValueObject()).wrapInterface(ModeloEtapaVO.class);
            vo.setVALOR(BigDecimalUtil.ZERO_VALUE);
            modeloEtapaPai.setValueObject(vo);
        }
    }

    /**
     * Checks that order nuNota can be linked to FAP nuFap for partner codParc and throws a
     * registered exception describing the first rule broken. The order must pass the tops.fap
     * types, belong to the same partner and have technical-hour items. It must also be unexpired,
     * confirmed ("L"), have hours left and be unused by service orders without a FAP. Finally it
     * must be pending or have a billing type.
     */
    public static void validarPedidos(BigDecimal nuNota, BigDecimal codParc, BigDecimal nuFap) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // The order header is loaded once and reused for every check below, including its
            // ItemNota collection.
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00949", (new IllegalArgumentException("Parâmetro 'SERVTOPSFAP' com formato inválido")));
                    }
                }
            });

            // With an empty tops.fap list, orders of any operation type pass this check.
            if (!topsProjeto.isEmpty() && !topsProjeto.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
                StringBuffer desc = new StringBuffer();
                desc.append("A TOP ");
                desc.append(cabVO.asBigDecimal("CODTIPOPER").toString());
                desc.append(", referente ao Pedido, não está configurada no parâmetro 'SERVTOPSFAP'.");
                if (!topsProjeto.isEmpty()) {
                    desc.append("\nTOPs no parâmetro 'SERVTOPSFAP':");
                    boolean isFirst = true;
                    Iterator itr = topsProjeto.iterator();

                    while (itr.hasNext()) {
                        Object top = itr.next();
                        if (!isFirst) {
                            desc.append(", ");
                        }

                        desc.append(top.toString());
                        isFirst = false;
                    }
                }
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));
            }

            // The partner given for the project must equal the order's CODPARC exactly, as
            // compared by BigDecimal.equals.
            if (!codParc.equals(cabVO.asBigDecimal("CODPARC"))) {
                StringBuffer desc = new StringBuffer();
                desc.append("O Projeto está sendo lançado para o parceiro ");
                desc.append(codParc.toString());
                desc.append(" e este Pedido está vinculado ao parceiro ");
                desc.append(cabVO.asBigDecimal("CODPARC").toString());
                desc.append(".\nO parceiro do Projeto e o Parceiro do Pedido devem ser iguais.");
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));
            }

            List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String)MGECoreParameter.getParameter("produto.hora.tecnica"));
            Collection<DynamicVO> itemsNota = (Collection<DynamicVO>) cabVO.asCollection("ItemNota");
            int somaHoraTecnica = 0;
            boolean possuiServicos = false;
            // The loop stops at the first item whose product is a technical-hour service; only its
            // presence matters here, not the quantity.
            for (DynamicVO itemNotaVO: itemsNota){
                if (servicosEmHoras.contains(itemNotaVO.asBigDecimal("CODPROD"))) {
                    possuiServicos = true;
                    break;
                }
            }

            if (!possuiServicos) {
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido não possui nenhum item cujo Serviço está configurado como 'Hora Técnica'.");
                desc.append("\nOs Serviços são configurados como 'Hora Técnica' através do parâmetro 'SERVHRTECNICA'.");
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));
            }

            Timestamp dtVal = cabVO.asTimestamp("DTVAL");
            // An order expires when DTVAL falls before today's TimeUtils value; a null DTVAL never
            // expires.
            if (dtVal != null && dtVal.before(new Timestamp(TimeUtils.getToday()))) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido está vencido desde ");
                desc.append(dateFormat.format(dtVal));
                desc.append(".");
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));
            }

            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                StringBuffer desc = new StringBuffer();
                desc.append("O Pedido deve estar confirmado para poder ser associado a um Projeto.");
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));

            }

            // getTempoDisponivelPedido opens and closes its own wrapper. When no hours remain, the
            // message lists each FAP already using the order with its linked hours.
            if (getTempoDisponivelPedido(nuNota, nuFap) <= 0) {
                StringBuffer desc = new StringBuffer();
                desc.append("Não há horas disponíveis no Pedido.");
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT FAP.NUFAP, FPD.QTDHORAS");
                sql.appendSql(" FROM TCSFAP FAP");
                sql.appendSql(" INNER JOIN TCSFPD FPD ON (FAP.NUFAP = FPD.NUFAP)");
                sql.appendSql(" WHERE FPD.NUNOTA = ?");
                sql.appendSql(" ORDER BY FAP.NUFAP");

                sql.addParameter(nuNota);

                ResultSet rs = sql.executeQuery();
                Map<BigDecimal, BigDecimal> outrosProjetos = new LinkedHashMap<BigDecimal, BigDecimal>();
                int totalAlocado = 0;
                while (rs.next()) {
                    totalAlocado += rs.getBigDecimal(1).intValue();
                    outrosProjetos.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
                }

                if (!outrosProjetos.isEmpty()) {
                    desc.append("\nEste Pedido está sendo utilizada no(s) seguinte(s) projeto(s):");
                    for (Map.Entry<BigDecimal, BigDecimal> entry: outrosProjetos.entrySet()) {
                        desc.append("\n");
                        desc.append(entry.getKey().toString());
                        desc.append(": ");
                        desc.append(entry.getValue().toString());
                        desc.append(" horas");
                    }
                }

                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00950", new Exception(desc.toString()));
            }

            // Same rule as the NOT EXISTS clause in getNegociacoesDisponiveis: an order already
            // used by a service order without a FAP is refused.
            NativeSql queUsoPedidoSemFap = new NativeSql(jdbc);
            queUsoPedidoSemFap.appendSql("SELECT 1 FROM TCSOSE OSE WHERE OSE.NUNOTA = :NUNOTA AND nullValue(OSE.NUFAP,0) = 0");
            queUsoPedidoSemFap.setNamedParameter("NUNOTA", nuNota);


            ResultSet rsQueUsoPedidoSemFap = queUsoPedidoSemFap.executeQuery();
            if (rsQueUsoPedidoSemFap.next()) {
                String desc = "Este Pedido já está sendo usado em Ordem(ns) de Serviço que não possuem Projeto.";
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00951", new Exception(desc));
            }

            Collection topsFaturamento = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.de.faturamento"), ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00952", (new IllegalArgumentException("Parâmetro 'SERVTOPSFAT' com formato inválido")));
                    }
                }
            });



            // && binds tighter than ||, so the order passes when it is pending, or when its type
            // appears in a non-empty tops.de.faturamento list.
            if(!topsFaturamento.isEmpty() && topsFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER")) || "S".equals(cabVO.asString("PENDENTE"))){
                return;
            } else{
                String desc = "Pedido NÃO está pendente";
                throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00951", new Exception(desc));

            }

        } finally {
            // The wrapper session is closed before the JapeSession, on success and on every throw
            // above.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
