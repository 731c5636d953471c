/*
 * Keeps the time type of an SLA colour entry consistent with the calculation base of its SLA rule,
 * on both insert and update. Each event passes DECORESTA, NUSLA and NUMREG to checkTipoPeriodo,
 * which reads BASECALCTEMPO from the matching rule row through JDBC.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CorSLAListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        checkTipoPeriodo((String) vo.getProperty("DECORESTA"), (BigDecimal) vo.getProperty("NUSLA"), (BigDecimal) vo.getProperty("NUMREG"), event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        checkTipoPeriodo((String) vo.getProperty("DECORESTA"), (BigDecimal) vo.getProperty("NUSLA"), (BigDecimal) vo.getProperty("NUMREG"), event.getJdbcWrapper());
    }

    private void checkTipoPeriodo(String tipoPeriodo, BigDecimal nuSLA, BigDecimal numReg, JdbcWrapper jdbc) throws Exception {
        // Both rule keys are needed to find the rule, so a missing one rejects the save before any
        // session is opened.
        if (numReg == null || nuSLA == null)
            throw new PersistenceException("Regra de SLA ainda não confirmada.");

        // The session opened here is closed in the finally block together with the statement and
        // result set, even when the check throws.
        jdbc.openSession();
        PreparedStatement pstm = null;
        ResultSet rset = null;
        try {
            pstm = jdbc.getPreparedStatement("SELECT BASECALCTEMPO FROM TCSRSL WHERE NUSLA = ? AND NUMREG = ?");
            pstm.setBigDecimal(1, nuSLA);
            pstm.setBigDecimal(2, numReg);
            rset = pstm.executeQuery();

            // When no rule row matches, nothing is enforced. With base "L", any time type other
            // than "R", including null, is rejected.
            if (rset.next()) {
                String baseCalcTempo = rset.getString(1);
                if ("L".equals(baseCalcTempo) && !"R".equals(tipoPeriodo))
                    throw new PersistenceException("Quando a base de cálculo 'Dt. Limite da OS' estiver selecionada, o tipo de tempo deve ser 'Restante'.");
            }
        } finally {
            if (rset != null)
                rset.close();
            if (pstm != null)
                pstm.close();
            jdbc.closeSession();
        }
    }
}
