/*
 * Validates SLA notification records before insert and before update against their SLA rule row in
 * TCSRSL. Both hooks read DECORESTA, NUSLA and NUMREG and pass them, with the event's JDBC
 * wrapper, to one shared check. The check rejects a record with no NUSLA or NUMREG. It then looks
 * up BASECALCTEMPO for that pair and, when it is "L", requires DECORESTA to be "R".
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NotificacaoSLAListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		checkTipoPeriodo((String) vo.getProperty("DECORESTA"), 
						 (BigDecimal) vo.getProperty("NUSLA"),
						 (BigDecimal) vo.getProperty("NUMREG"),
						 event.getJdbcWrapper());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		checkTipoPeriodo((String) vo.getProperty("DECORESTA"), 
						 (BigDecimal) vo.getProperty("NUSLA"),
						 (BigDecimal) vo.getProperty("NUMREG"),
						 event.getJdbcWrapper());
	}

	/**
	 * The session opened on the wrapper is closed in the finally block along with the result set
	 * and statement. This happens whether the query finds a row, finds none or the rule throws.
	 * The null test comes before openSession, so a rejected record never opens a session.
	 */
	private void checkTipoPeriodo(String tipoPeriodo, BigDecimal nuSLA, BigDecimal numReg, JdbcWrapper jdbc) throws Exception {
		if(numReg == null || nuSLA == null) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00870", new PersistenceException("Regra de SLA ainda não confirmada."));
		}
		
		jdbc.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {

		pstm = jdbc.getPreparedStatement("SELECT BASECALCTEMPO FROM TCSRSL WHERE NUSLA = ? AND NUMREG = ?");
		pstm.setBigDecimal(1, nuSLA);
		pstm.setBigDecimal(2, numReg);
		
		rset = pstm.executeQuery();
		// When no rule row matches the pair, there is nothing to compare and the record passes.
		if(rset.next()) {
			String baseCalcTempo = rset.getString(1);
			
			if("L".equals(baseCalcTempo) && !"R".equals(tipoPeriodo)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00871", new PersistenceException("Quando a base de cálculo 'Dt. Limite da OS' estiver selecionada, o tipo de tempo deve ser 'Restante'."));
			}
		}
		} finally {
			if(rset != null) {
				rset.close();
			}
			if(pstm != null) {
				pstm.close();
			}
			jdbc.closeSession();
		}
	}
	
	
	
}
