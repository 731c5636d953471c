/*
 * Persistence listener for SLA rule rows in TCSRSL. Before an insert it fills defaults, and before
 * an update it guards a change of the time calculation base. Both handlers run their queries on
 * the event's JdbcWrapper: they open a session first and close it in a finally block, so it is
 * released both on success and when a validation error is thrown.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RegraSLAListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A null ORDEM triggers the automatic numbering below; a value supplied by the caller is
		// kept as is.
		BigDecimal sequencia = (BigDecimal) vo.getProperty("ORDEM");

		// Define o padrão como "N"
		if (vo.getProperty("PADRAO") == null) {
			vo.setProperty("PADRAO", "N");
		}

		if (sequencia == null) {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				// Numbering is per NUSLA. With existing orders 1, 2 and 3 for the same SLA, the
				// new row gets 4.
				pstm = jdbc.getPreparedStatement("SELECT MAX(ORDEM) FROM TCSRSL WHERE NUSLA = ?");
				pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUSLA"));
				rset = pstm.executeQuery();

				// MAX over no matching rows yields SQL NULL, which getInt reads as 0, so the first
				// rule of an SLA gets 1.
				int ordem = 1;
				if (rset.next()) {
					ordem = rset.getInt(1) + 1;
				}
				vo.setProperty("ORDEM", BigDecimalUtil.valueOf(ordem));
			} finally {
				if (rset != null) {
					rset.close();
				}
				if (pstm != null) {
					pstm.close();
				}
				jdbc.closeSession();
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Se a "Base cálculo Tempo" está sendo alterada e o valor armazenado é 'L'
		if (modifingFields.isModifing("BASECALCTEMPO") && "L".equals(vo.getProperty("BASECALCTEMPO"))) {
			BigDecimal nuSLA = (BigDecimal) vo.getProperty("NUSLA");
			BigDecimal numReg = (BigDecimal) vo.getProperty("NUMREG");

			// Both key parts scope the child-table queries below, so a missing one stops the
			// update before any query runs.
			if (nuSLA == null || numReg == null) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E00979",
					new PersistenceException("Erro interno: A PK não foi informada."));
			}

			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				// Consulta se existem Alertas (Tipo de Tempo -> 'Decorrido') para mesma regra SLA
				pstm = jdbc.getPreparedStatement("SELECT 1 FROM TCSSLN WHERE DECORESTA = 'D' AND NUSLA = ? AND NUMREG = ?");
				pstm.setBigDecimal(1, nuSLA);
				pstm.setBigDecimal(2, numReg);
				rset = pstm.executeQuery();
				// A single matching alert row is enough to reject the update, and the colours
				// query below is then never reached.
				if (rset.next()) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00980",
						new PersistenceException("Existem Alertas com tipo de tempo 'Decorrido' para este registro. Para esta base de cálculo somente o tipo 'Restante' é permitido."));
				}
				// These are closed here because the variables are reused for the second query; the
				// finally block only closes what they hold last.
				rset.close();
				pstm.close();

				// Consulta se existem Cores (Tipo de Tempo -> 'Decorrido') para mesma regra SLA
				pstm = jdbc.getPreparedStatement("SELECT 1 FROM TCSCSL WHERE DECORESTA = 'D' AND NUSLA = ? AND NUMREG = ?");
				pstm.setBigDecimal(1, nuSLA);
				pstm.setBigDecimal(2, numReg);
				rset = pstm.executeQuery();
				if (rset.next()) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00981",
						new PersistenceException("Existem Cores com tipo de tempo 'Decorrido' para este registro. Para esta base de cálculo somente o tipo 'Restante' é permitido."));
				}
			} finally {
				if (rset != null) {
					rset.close();
				}
				if (pstm != null) {
					pstm.close();
				}
				jdbc.closeSession();
			}
		}
	}
}
