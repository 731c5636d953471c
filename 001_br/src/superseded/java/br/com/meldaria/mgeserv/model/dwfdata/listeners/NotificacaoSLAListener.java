/*
 * Checks a notification record against its SLA rule before every insert and update. The rule's
 * BASECALCTEMPO is read from TCSRSL by NUSLA and NUMREG, and when it is 'L' the record's DECORESTA
 * must be 'R'. Both events run the same check.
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

public class NotificacaoSLAListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		checkTipoPeriodo((String) vo.getProperty("DECORESTA"), (BigDecimal) vo.getProperty("NUSLA"), (BigDecimal) vo.getProperty("NUMREG"), event.getJdbcWrapper());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		checkTipoPeriodo((String) vo.getProperty("DECORESTA"), (BigDecimal) vo.getProperty("NUSLA"), (BigDecimal) vo.getProperty("NUMREG"), event.getJdbcWrapper());
	}

	private void checkTipoPeriodo(String tipoPeriodo, BigDecimal nuSLA, BigDecimal numReg, JdbcWrapper jdbc) throws Exception {

		// Both keys are required before any query runs, so a record missing either one fails even
		// if its DECORESTA would pass.
		if (numReg == null || nuSLA == null) {
			throw new PersistenceException("Regra de SLA ainda não confirmada.");
		}
		jdbc.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
		pstm = jdbc.getPreparedStatement("SELECT BASECALCTEMPO FROM TCSRSL WHERE NUSLA = ? AND NUMREG = ?");
		pstm.setBigDecimal(1, nuSLA);
		pstm.setBigDecimal(2, numReg);
		rset = pstm.executeQuery();

		// When no rule row matches the keys, the record is accepted with no check on DECORESTA.
		if (rset.next()) {
			String baseCalcTempo = rset.getString(1);
			if ("L".equals(baseCalcTempo) && !"R".equals(tipoPeriodo)) {
				throw new PersistenceException("Quando a base de cálculo 'Dt. Limite da OS' estiver selecionada, o tipo de tempo deve ser 'Restante'.");
			}
		}
		} finally {
			if (rset != null) {
				rset.close();
			}
			if (pstm != null) {
				pstm.close();
			}
			// The result set, then the statement, then the session opened above are released on
			// success and on the thrown rejection alike.
			jdbc.closeSession();
		}

	}

}
