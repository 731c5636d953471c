/*
 * Computes, for one order, the summed negotiated quantity times 60 of the items with a given unit
 * whose product belongs to a given product group, and returns it as an int.
 * getTotalServicosNegociado gets a JDBC wrapper and has montaQueryTotalServicosNegociado build the
 * SQL and fill the bind list. It then runs the query and closes the session in finally, so the
 * session is released on success and on failure.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class PedidoUtil {

    public static int getTotalServicosNegociado(int nuNota, int grupoDeServicos, String volumeServico) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql nativeSQL = new NativeSql(jdbc);
            Collection params = new ArrayList();
            nativeSQL.appendSql(PedidoUtil.montaQueryTotalServicosNegociado(params, String.valueOf(nuNota), grupoDeServicos, volumeServico));
            nativeSQL.addParameter(params);
            ResultSet rs = nativeSQL.executeQuery();
            // With no row the result is 0. Example: items with QTDNEG 2 and 1.5 give (2 + 1.5) *
            // 60 = 210.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * The note number is written into the SQL text, while unit and group codes go into params in
     * the same order as the ? marks. Callers must pass an empty collection and bind it unchanged.
     */
    public static String montaQueryTotalServicosNegociado(Collection params, String filtroNota, int grupoDeServicos, String volumeServico)
            throws Exception {
        StringBuffer sqlBuffer = new StringBuffer();
        BigDecimal codGrupoServ = new BigDecimal(grupoDeServicos);
        DynamicVO grupoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { codGrupoServ });
        sqlBuffer.append(" SELECT nullValue(SUM(TGFITE.QTDNEG * 60),0) FROM TGFITE , TGFPRO  ");
        sqlBuffer.append(" WHERE TGFITE.NUNOTA = ").append(filtroNota).append(" AND ");
        sqlBuffer.append(" TGFITE.CODVOL = ? AND TGFPRO.CODPROD = TGFITE.CODPROD ");
        sqlBuffer.append(" AND ");
        params.add(volumeServico);
        // An analytic group matches its own code only. Otherwise the half-open range [code, next
        // level under the configured mask) takes in its subgroups; e.g. if code 10000 had next
        // level 20000, codes 10000 to 19999 match.
        if (grupoVO.asBoolean("ANALITICO")) {
            sqlBuffer.append(" TGFPRO.CODGRUPOPROD = ?");
            params.add(codGrupoServ);
        } else {
            BigDecimal proximoNivel = MGEUtils.getProximoNivel(MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto"), codGrupoServ);
            sqlBuffer.append(" (TGFPRO.CODGRUPOPROD >= ? AND TGFPRO.CODGRUPOPROD < ?)");
            params.add(codGrupoServ);
            params.add(proximoNivel);
        }
        return sqlBuffer.toString();
    }
}
