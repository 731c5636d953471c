/*
 * Static helpers that compute hours and minutes for service projects. They find which sales orders
 * still have technical hours free to assign, and measure the time planned, scheduled, allocated or
 * spent on a project and its stages. They also validate and walk the stage hierarchy. Data comes
 * from entity finders on the DWF facade and from native SQL run through JdbcWrapper sessions.
 * Methods that obtain their own wrapper close its session in finally, while methods that receive a
 * wrapper open a session on it and leave closing to the caller. The parameter
 * "produto.hora.tecnica" (product codes counted as hours) is read by both order-hour methods, and
 * 99999 as a parent stage number marks a root stage.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecursosPorProjetoUtils {

    /**
     * Returns the partner's orders whose TOP is listed in "tops.fap" and whose DTVAL is null or
     * not before today, keeping only those that still have technical hours unassigned, sorted by
     * NUNOTA. Each returned VO carries transient TOTALHORAS (hour-item quantity) and
     * TOTALHORASDISP (that quantity minus QTDHORAS already linked in PedidoProjeto). When
     * nuFapExcecao is given, orders already linked to that project are left out altogether. Any
     * failure is passed to MGEModelException.throwMe.
     */
    public static Collection getNegociacoesDisponiveis(BigDecimal codParceiro, BigDecimal nuFapExcecao) throws MGEModelException {
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Each comma-separated token becomes a BigDecimal; a non-numeric token raises
            // IllegalArgumentException, which the outer catch hands to MGEModelException.
            Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    try {
                        return BigDecimalUtil.valueOf(token);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Parâmetro 'tops.fap' com formato inválido");
                    }
                }                                
            });
            List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));
            // Parameters are added in placeholder order: partner, the TOP collection for
            // inCollection[1], then today's timestamp; the optional project filter is appended
            // last to both the SQL and the list so the order still matches.
            StringBuffer sqlBuf = new StringBuffer("this.CODPARC = ? and this.CODTIPOPER inCollection[1] and (this.DTVAL is null or this.DTVAL >= ?)");
            Collection params = new ArrayList();
            params.add(codParceiro);
            params.add(topsProjeto);
            params.add(new Timestamp(TimeUtils.getToday()));
            if (nuFapExcecao != null) {
                sqlBuf.append(" AND NOT EXISTS(SELECT 1 FROM TCSFPD FPD WHERE FPD.NUNOTA = this.NUNOTA AND FPD.NUFAP = ?)");
                params.add(nuFapExcecao);
            }
            DynamicVO item=null;
            FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlBuf.toString(), params.toArray());
            Collection pedidos = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);
            Map pedidosHoraTecnica = new HashMap();
            Collection chavesPedidos = new ArrayList();
            Iterator pedidosIte = pedidos.iterator();
            while (pedidosIte.hasNext()) {
                CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosIte.next();
                Collection itens = pedidoVO.getItemNota();
                // The sum is an int and each QTDNEG goes through intValue, so fractions are
                // dropped per item: quantities 1.5 and 2.5 add up to 3, not 4.
                int somaHoraTecnica = 0;
                Iterator itensIte = itens.iterator();
                while (itensIte.hasNext()) {
                    item=(DynamicVO) itensIte.next();
                    ItemNotaVO itemPedidoVO =  (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);
                    if (servicosEmHoras.contains(itemPedidoVO.getCODPROD())) {
                        somaHoraTecnica = somaHoraTecnica + itemPedidoVO.getQTDNEG().intValue();
                    }
                }
                // Orders with no hour-service items, or whose hour quantities total zero, are
                // dropped here and never returned. Transient properties must be enabled before
                // TOTALHORAS and TOTALHORASDISP can be set on the entity VO.
                if (somaHoraTecnica > 0) {
                	((DynamicVO) pedidoVO).setAceptTransientProperties(true);
                    ((DynamicVO) pedidoVO).setProperty("TOTALHORAS", BigDecimalUtil.valueOf(somaHoraTecnica));
                    ((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", BigDecimalUtil.valueOf(somaHoraTecnica));
                    // The map keyed by NUNOTA lets PedidoProjeto rows be matched back to their
                    // order, and the key list feeds the IN filter of the next query.
                    pedidosHoraTecnica.put(pedidoVO.getNUNOTA(), pedidoVO);
                    chavesPedidos.add(pedidoVO.getNUNOTA());
                }
            }
            // The second query runs only when at least one order has hours, so it never gets an
            // empty key collection.
            if (chavesPedidos.size() > 0) {
                String sqlWhere = "this.NUNOTA inCollection[]";
                pedidosFinder = new FinderWrapper("PedidoProjeto", sqlWhere, new Object[]{ chavesPedidos });
                Collection fapsDoParceiro = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder);
                Iterator fapsIte = fapsDoParceiro.iterator();
                while (fapsIte.hasNext()) {
                	DynamicVO pedidoProj = (DynamicVO) fapsIte.next();
                    // Each PedidoProjeto row subtracts its QTDHORAS from the running free hours.
                    // For example, 10 hours with allocations of 4 and 6 drops to 6, then to 0, and
                    // the order is removed. Later rows for a removed order find null and are
                    // skipped.
                    CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosHoraTecnica.get(pedidoProj.getProperty("NUNOTA"));
                    if (pedidoVO != null) {
                        BigDecimal horasDisponiveis = (BigDecimal) ((DynamicVO) pedidoVO).getProperty("TOTALHORASDISP");
                        horasDisponiveis = horasDisponiveis.subtract((BigDecimal) pedidoProj.getProperty("QTDHORAS"));
                        if (horasDisponiveis.compareTo(BigDecimalUtil.ZERO_VALUE) <= 0) {
                            pedidosHoraTecnica.remove(pedidoProj.getProperty("NUNOTA"));
                        } else {
                        	((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", horasDisponiveis);
                        }
                    }
                }
            }
            // HashMap values come in no fixed order, so the result is sorted explicitly by NUNOTA
            // before returning.
            Collection result = new ArrayList(pedidosHoraTecnica.values());
            ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUNOTA", 1);
            sorter.sort((List) result);
            return result;
        } catch (Exception e) {
            // The null return is reached only if throwMe returns without throwing.
            MGEModelException.throwMe(e);
            return null;
        }
    }

    public static int getTempoDisponivelPedido(BigDecimal nuNota) throws Exception {
        // NUFAP inexistente: nenhum projeto fica de fora da soma
        return getTempoDisponivelPedido(nuNota, BigDecimalUtil.valueOf(-999999L));
    }

    /**
     * Free technical hours on an order are the hour-service quantity on its items minus the
     * QTDHORAS already assigned in TCSFPD to projects other than nuFap. For example, 12 negotiated
     * and 5 in other projects gives 7. The result can be negative when allocations exceed the
     * negotiated hours.
     */
    public static int getTempoDisponivelPedido(BigDecimal nuNota, BigDecimal nuFap) throws Exception {
        JdbcWrapper conn = null;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            NativeSql sql = new NativeSql(conn);
            sql.addParameter(nuNota);
            sql.addParameter(nuFap);
            // SUM still returns one row when nothing matches, holding SQL NULL, which JDBC getInt
            // reads as 0.
            ResultSet rset = sql.executeQuery("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUNOTA = ? AND NUFAP <> ?");
            int horasJaAlocadasOutrosProjetos = 0;
            if (rset.next()) {
                horasJaAlocadasOutrosProjetos = rset.getInt(1);
            }
            List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));
            StringBuffer buf = new StringBuffer();
            // One "?" is written per configured product code, so three codes produce "IN (?,?,?)".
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
            // The same NativeSql is reused, so the nuNota and nuFap bindings of the first query
            // must be cleared before binding the second.
            sql.cleanParameters();
            sql.addParameter(nuNota);
            sql.addParameter(servicosEmHoras);
            rset = sql.executeQuery(buf);
            double horasNegociadasNoPedido = 0.0D;
            if (rset.next()) {
                horasNegociadasNoPedido = rset.getDouble(1);
            }
            // The double negotiated total minus the int allocation is cast toward zero: 7.5 minus
            // 3 gives 4.
            return (int) (horasNegociadasNoPedido - horasJaAlocadasOutrosProjetos);
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
    }

    /**
     * Sums TEMPGASTO of the project's service-order items that are neither billed nor rework,
     * optionally for one stage only. A session is opened on the caller's wrapper and not closed
     * here.
     */
    public static int getTempoGastoProjetoEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa, JdbcWrapper jdbcWrapper) throws Exception {
        StringBuffer sql = new StringBuffer("SELECT SUM(OSI.TEMPGASTO) FROM TCSITE OSI,TCSOSE OSE WHERE OSI.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N')");
        // The stage clause and its bind at index 2 are both guarded by the same null check, so the
        // placeholder count always matches.
        if (numeroEtapa != null) {
            sql.append(" AND OSI.NUMETAPA = ?");
        }
        jdbcWrapper.openSession();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
        pstm.setBigDecimal(1, codProjeto);
        if (numeroEtapa != null) {
            pstm.setBigDecimal(2, numeroEtapa);
        }
        ResultSet rset = pstm.executeQuery();
        int tempoGasto = 0;
        if (rset.next()) {
            tempoGasto = rset.getInt(1);
        }
        return tempoGasto;
    }

    /**
     * Maps stage number to spent time, only for stages flagged SUPLEMENTA = 'S' in TCSFET with
     * positive non-billed, non-rework time. Stages with nothing spent are absent rather than
     * mapped to zero, and values are BigDecimal. The caller's wrapper is left open.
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
     * Effective minutes of a stage are its own VALOR plus what it received (VLRSUPLEMENTADOREA)
     * minus what it gave away (VLRSUPLEMENTAREA). For example, 300 own, 60 received and 120 given
     * gives 240. A null VO yields 0, and null supplement values count as zero, but VALOR is not
     * defaulted.
     */
    public static int getTempoTotalProjetoEtapa(EtapaProjetoVO etapaProjetoVO) {
        if (etapaProjetoVO != null) {
            int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
            int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
            int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();
            return tempoEtapa + jaPegouEmprestado - jaEmprestou;
        }
        return 0;
    }

    /**
     * Adds up the predicted duration of the project's items that are neither billed nor rework and
     * have TEMPPREVISTO set. Items are limited to those whose DHPREVISTA date lies inclusively
     * between dtInicio and dtFim only when both dates are given; if either is null, the whole
     * project is counted.
     */
    public static int getTotalMinutosAgendado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // Macro translation lets the onlydate(...) expression in the optional date filter be
            // rewritten for the database.
            conn.setTranslateMacros(true);
            NativeSql nativeSql = new NativeSql(conn);
            nativeSql.addParameter(nuFap);
            StringBuffer buf = new StringBuffer("SELECT ITE.DHPREVISTA, ITE.TEMPPREVISTO FROM TCSITE ITE, TCSOSE OSE ");
            buf.append("WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.TEMPPREVISTO IS NOT NULL AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' ");
            if ((dtInicio != null) && (dtFim != null)) {
                buf.append(" AND onlydate(ITE.DHPREVISTA) >= ? AND onlydate(ITE.DHPREVISTA) <= ?");
                nativeSql.addParameter(dtInicio);
                nativeSql.addParameter(dtFim);
            }
            ResultSet rs = nativeSql.executeQuery(buf);
            int minInicialPrev;
            int minFinalPrev;
            while (rs.next()) {
                // Each row adds getTimeInMinutes of TEMPPREVISTO minus that of DHPREVISTA, so
                // TEMPPREVISTO acts as the end point. For example, 600 and 690 add 90. Rows whose
                // start yields 0 are skipped.
                minInicialPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("DHPREVISTA"));
                minFinalPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("TEMPPREVISTO"));
                if (minInicialPrev > 0) {
                    result =  (result + minFinalPrev - minInicialPrev);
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
     * Adds time2Minutes of VALOR over every stage of the project, without the supplement
     * adjustments applied by getTempoTotalProjetoEtapa. A project with no stages gives 0.
     */
    public static int getTotalMinutosAlocadosEtapas(BigDecimal nuFap) throws Exception {
        int result = 0;
        FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", new Object[]{nuFap});
        Collection etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
        Iterator ite = etapas.iterator();
        while (ite.hasNext()) {
            EtapaProjetoVO etapaProjetoVO =  (EtapaProjetoVO) ite.next();
            result += TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
        }
        return result;
    }

    /**
     * Spent time is limited to service orders that belong to both the project and order nuNota,
     * excluding billed and rework items.
     */
    public static int getTotalMinutosGastoProjeto(BigDecimal nuFap, BigDecimal nuNota) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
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
     * The TCSFPD hours total is read as an int and converted to minutes, for example 8 hours gives
     * 480. With no rows, the NULL sum reads as 0.
     */
    public static int getTotalMinutosProjeto(BigDecimal nuFap) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
            NativeSql nativeSql = new NativeSql(conn);
            StringBuffer buf = new StringBuffer("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUFAP = ? ");
            nativeSql.addParameter(nuFap);
            ResultSet rs = nativeSql.executeQuery(buf.toString());
            if (rs.next()) {
                int totalHoras = rs.getInt(1);
                result = (totalHoras * 60);
            }
        } finally {
            if (conn != null) {
                conn.closeSession();
            }
        }
        return result;
    }

    /**
     * True when at least one service order of the project points to this stage; the caller's
     * wrapper is left open.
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
     * Builds the dotted NUMSEQ path from the root down to the stage, for example root 1, child 3
     * and grandchild 2 give "1.3.2". A null argument gives an empty string, and any failure is
     * printed and returns null.
     */
    public static String montaPathEtapa(BigDecimal nuFap, BigDecimal nuEtapa) {
        try {
            StringBuffer path = new StringBuffer();
            if ((nuFap != null) && (nuEtapa != null)) {
                processaPathHierarquia(nuFap, nuEtapa, path);
            }
            return path.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when none of the project's service-order items for this stage lacks HRFINAL, which
     * includes the case where the stage has no items.
     */
    public static boolean podeConcluirEtapa(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
        FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "OrdemServico->NUFAP = ? and this.NUMETAPA = ? AND this.HRFINAL IS NULL", new Object[]{nuFap, numEtapa});
        Collection itensPendentes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
        return itensPendentes.isEmpty();
    }

    /**
     * Same spent-time sum as getTotalMinutosGastoProjeto but across all of the project's orders.
     * The optional date filter applies to the items' predicted date DHPREVISTA.
     */
    public static int totalExecutado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        JdbcWrapper conn = null;
        int result = 0;
        try {
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(conn);
            StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
            buf.append("WHERE OSE.NUFAP = ?  AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");
            nativeSql.addParameter(nuFap);
            if ((dtInicio != null) && (dtFim != null)) {
                // Macro translation is switched on only when the onlydate filter is actually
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
     * Planned minutes of the project's stages within a period. Each stage's VALOR is prorated by
     * the share of its predicted span that falls inside the period.
     */
    public static int totalMinutosPlanejado(BigDecimal nuFap, Timestamp dtInicioPeriodo, Timestamp dtFimPeriodo) throws Exception {
    	
        int result = 0;
        Collection param = new ArrayList();
        StringBuffer where = new StringBuffer("this.NUFAP = ?");
        param.add(nuFap);
        // A stage qualifies if it starts inside the period, ends inside it, or starts before and
        // ends after it, so stages wholly outside the period are excluded.
        if( (dtInicioPeriodo != null) && (dtFimPeriodo != null) ) {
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
        while( ite.hasNext() ) {
            EtapaProjetoVO vo = (EtapaProjetoVO) ite.next();
            Timestamp dtIniEtapa =  vo.getDTCEDOINIPREV();           
            Timestamp dtFimEtapa =  vo.getDTCEDOFIMPREV();            
            if( (dtIniEtapa != null) && (dtFimEtapa != null) ) {
                // A zero span is turned into 1 so the division in calcularTempo never divides by
                // zero.
                int duracaoOriginalEtapa = TimeUtils.getDifference(dtFimEtapa, dtIniEtapa);
                duracaoOriginalEtapa = (duracaoOriginalEtapa == 0 ? 1 : duracaoOriginalEtapa);
                // recorta a etapa ao periodo informado
                Timestamp inicioFragmento = null;
                Timestamp fimFragmento = null;                
                // The fragment runs from the later of the two starts to the earlier of the two
                // ends; a null period bound keeps the stage's own date.
                if(dtInicioPeriodo == null || dtIniEtapa.after(dtInicioPeriodo)) {
                    inicioFragmento = dtIniEtapa;
                } else {
                    inicioFragmento = dtInicioPeriodo;
                }
                if(dtFimPeriodo == null || dtFimEtapa.before(dtFimPeriodo)) {
                    fimFragmento = dtFimEtapa;
                } else {
                    fimFragmento = dtFimPeriodo;
                }
                result += calcularTempo(vo.getVALOR(), fimFragmento, inicioFragmento, duracaoOriginalEtapa);
             }
         }        
        return result;
    }

    /**
     * Before a stage becomes a parent, rejects the choice if that stage already has service
     * orders. Otherwise it zeroes the stage's VALOR, its supplement values and its supplement
     * flags. The root marker 99999 skips all of this.
     */
    public static void validarEtapaPai(BigDecimal nuFap, BigDecimal nuEtapaPai) throws Exception {
        // 99999 indica etapa sem pai (raiz)
        if (nuEtapaPai.intValue() != 99999) {
            JdbcWrapper jdbcWrapper = null;
            try {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
                if (etapaPossuiOrdemServico(nuFap, nuEtapaPai, jdbcWrapper)) {
                    throw new MGEModelException("A Etapa pai escolhida não é válida pois já possui Ordens de Serviço lançadas.");
                }
                // Edits are made on the wrapped VO and only persist once setValueObject writes it
                // back to the entity.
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
                if (jdbcWrapper != null) {
                    jdbcWrapper.closeSession();
                }
            }
        }
    }

    /**
     * Prorates the stage: total minutes divided by the full duration, then multiplied by the
     * clipped duration. For example, 600 minutes over 10 units clipped to 4 gives 60 * 4 = 240.
     * The integer division happens first, so 100 over 3 gives 33 * 3 = 99. Null dates leave the
     * clipped duration at 1.
     */
    private static int calcularTempo(BigDecimal valor, Timestamp dtfim, Timestamp dtInicial, int duracaoPeriodo) {
        int result = 0;
        int duracaoEtapaPeriodo = 1;
        if( (dtfim != null) && (dtInicial != null) ) {
            duracaoEtapaPeriodo = TimeUtils.getDifference(dtfim, dtInicial);
        }
        int totalMinEtapa = TimeUtils.time2Minutes(valor).intValue();
        result += ( totalMinEtapa / duracaoPeriodo ) * duracaoEtapaPeriodo;
        return result;
    }

    /**
     * Recurses up to the root before appending, so ancestors are written ahead of descendants. The
     * dot separator is added only once the path is non-empty.
     */
    private static void processaPathHierarquia(BigDecimal nuFap, BigDecimal nuEtapa, StringBuffer path) throws Exception {
        EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[]{nuFap, nuEtapa}, EtapaProjetoVO.class);
        if (etapaProjetoVO.getNUMETAPAPAI().intValue() != 99999) {
            processaPathHierarquia(nuFap, etapaProjetoVO.getNUMETAPAPAI(), path);
        }
        path.append(path.length() > 0 ? "." : "").append(etapaProjetoVO.getNUMSEQ());
    }
}
