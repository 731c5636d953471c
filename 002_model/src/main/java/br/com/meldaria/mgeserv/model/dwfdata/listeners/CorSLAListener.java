/*
 * Validates an SLA colour row before insert and update. Both hooks pass DECORESTA, NUSLA and
 * NUMREG to checkTipoPeriodo, which rejects rows missing NUSLA or NUMREG and then reads the rule's
 * BASECALCTEMPO from TCSRSL. When that value is "L", DECORESTA must be "R". Any other base, or no
 * matching rule row, lets the row through.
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

public class CorSLAListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) (event.getVo());
		checkTipoPeriodo((String)vo.getProperty("DECORESTA"),(BigDecimal)vo.getProperty("NUSLA"),(BigDecimal)vo.getProperty("NUMREG"),event.getJdbcWrapper());
	}   
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) (event.getVo());
		checkTipoPeriodo((String)vo.getProperty("DECORESTA"),(BigDecimal)vo.getProperty("NUSLA"),(BigDecimal)vo.getProperty("NUMREG"),event.getJdbcWrapper());
	}
	
	private void checkTipoPeriodo(String tipoPeriodo, BigDecimal nuSLA, BigDecimal numReg, JdbcWrapper jdbc) throws Exception {
		// This check runs before the session is opened, so this failure leaves nothing to close.
		if (numReg == null || nuSLA == null) throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00821", new PersistenceException("Regra de SLA ainda não confirmada."));
		jdbc.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			pstm = jdbc.getPreparedStatement("SELECT BASECALCTEMPO FROM TCSRSL WHERE NUSLA = ? AND NUMREG = ?");
			pstm.setBigDecimal(1, nuSLA);
			pstm.setBigDecimal(2, numReg);
			rset = pstm.executeQuery();
			if (rset.next()){
				String baseCalcTempo = rset.getString(1);
				// Constant-first equals keeps a null column or a null DECORESTA from throwing
				// NullPointerException; a null DECORESTA under base "L" is rejected.
				if ("L".equals(baseCalcTempo)){
					if (!"R".equals(tipoPeriodo)) throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00822", new PersistenceException("Quando a base de cálculo 'Dt. Limite da OS' estiver selecionada, o tipo de tempo deve ser 'Restante'."));
				}
			}
		} finally {
			if (rset != null) rset.close();
			if (pstm != null) pstm.close();
			jdbc.closeSession();
		}
	}

}
