/*
 * Maintains SLA rule rows. On insert it defaults PADRAO to 'N' and, when ORDEM is missing, numbers
 * the rule one after the highest ORDEM of the same NUSLA. On update, switching BASECALCTEMPO to
 * 'L' is refused while any alert (TCSSLN) or colour (TCSCSL) of the rule still uses elapsed time
 * 'D'. This mirrors the rule NotificacaoSLAListener enforces on notifications.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RegraSLAListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal sequencia = (BigDecimal) vo.getProperty("ORDEM");

		if (vo.getProperty("PADRAO") == null)
			vo.setProperty("PADRAO", "N");

		if (sequencia == null) {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();

			PreparedStatement pstm = jdbc.getPreparedStatement("SELECT MAX(ORDEM) FROM TCSRSL WHERE NUSLA = ?");
			pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUSLA"));
			ResultSet rset = pstm.executeQuery();

			// MAX over no rows still returns one row holding NULL, which getInt reads as 0, so the
			// first rule of an SLA gets 1. Existing orders 1, 2 and 3 give 4.
			int ordem = 1;
			if (rset.next())
				ordem = rset.getInt(1) + 1;
			vo.setProperty("ORDEM", BigDecimalUtil.valueOf(ordem));
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only an update that changes BASECALCTEMPO and leaves it as 'L' is checked; any other
		// value or an unchanged field passes.
		if (modifingFields.isModifing("BASECALCTEMPO") && "L".equals(vo.getProperty("BASECALCTEMPO"))) {
			BigDecimal nuSLA = (BigDecimal) vo.getProperty("NUSLA");
			BigDecimal numReg = (BigDecimal) vo.getProperty("NUMREG");
			if (nuSLA == null || numReg == null) {
				throw new PersistenceException("Erro interno: A PK não foi informada.");
			}
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			// Regra para Alertas
			PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TCSSLN WHERE DECORESTA = 'D' AND NUSLA = ? AND NUMREG = ?");
			pstm.setBigDecimal(1, nuSLA);
			pstm.setBigDecimal(2, numReg);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				throw new PersistenceException("Existem Alertas com tipo de tempo 'Decorrido' para este registro. Para esta base de cálculo somente o tipo 'Restante' é permitido.");
			}
			// Regra para Cor
			pstm = jdbc.getPreparedStatement("SELECT 1 FROM TCSCSL WHERE DECORESTA = 'D' AND NUSLA = ? AND NUMREG = ?");
			pstm.setBigDecimal(1, nuSLA);
			pstm.setBigDecimal(2, numReg);
			rset = pstm.executeQuery();
			if (rset.next()) {
				throw new PersistenceException("Existem Cores com tipo de tempo 'Decorrido' para este registro. Para esta base de cálculo somente o tipo 'Restante' é permitido.");
			}

		}
	}
}
