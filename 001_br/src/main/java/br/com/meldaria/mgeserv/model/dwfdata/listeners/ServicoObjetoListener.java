/*
 * Keeps the planned quantities (QTDPLA) of a service on a project object within that service's
 * budget row in TGMMET. The row is found by project, service and the meta code from parameter
 * os.meta.projeto.apontamento. getInfoOrcamento supplies the budgeted quantity and unit. Insert
 * copies the unit onto the row, and update refuses a different one. validaOrcamento compares the
 * project's total planned quantity with the budget, using -1 to mean "no budget row". Update also
 * blocks reducing a quantity below what is already booked in appointment items.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ServicoObjetoListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codProj = (BigDecimal) vo.getProperty("CODPROJ");
			BigDecimal codServ = (BigDecimal) vo.getProperty("CODSERV");
			BigDecimal qtdPla = (BigDecimal) vo.getProperty("QTDPLA");

			Map infoOrcamento = getInfoOrcamento(jdbc, codProj, codServ);
			// -1 marks "no budget row", which makes validaOrcamento accept only a quantity of
			// zero.
			double qtdOrcado = ((infoOrcamento.containsKey("QTDPREV") ? ((Double) infoOrcamento.get("QTDPREV")).doubleValue() : -1));

			// Copia a Unidade do Planejamento.
			if (infoOrcamento.containsKey("CODVOL")) {
				// The key is present whenever a budget row was found, including when the planned
				// unit is NULL.
				vo.setProperty("CODVOL", infoOrcamento.get("CODVOL"));
			}

			// A current quantity of zero is passed because the row being inserted is not yet part
			// of the stored sum.
			validaOrcamento(jdbc, codProj, codServ, BigDecimalUtil.ZERO_VALUE, qtdPla, qtdOrcado);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * The stored SUM(QTDPLA) already contains the row's old quantity, so the old quantity is
	 * swapped for the new one. Example with budget 100 and stored total 80: an update from 20 to
	 * 35 gives 80 - 20 + 35 = 95 and is accepted. An insert of 30 gives 80 - 0 + 30 = 110 and is
	 * rejected. A SUM over no rows reads as 0 through getDouble.
	 */
	private void validaOrcamento(JdbcWrapper jdbc, BigDecimal codProj, BigDecimal codServ, BigDecimal qtdAtual, BigDecimal novaQtd, double qtdOrcado) throws Exception {

		if (qtdOrcado > -1) {
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT SUM(QTDPLA) FROM TAPSEO WHERE CODPROJ = ? AND CODSERV = ?");
			pstm.setBigDecimal(1, codProj);
			pstm.setBigDecimal(2, codServ);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				if (rset.getDouble(1) - qtdAtual.doubleValue() + novaQtd.doubleValue() > qtdOrcado) {
					throw new PersistenceException("Quantidade orçada menor que o total distribuido entre os objetos de projeto.");
				}
			}
		} else if (novaQtd.doubleValue() > 0) {
			// Without a budget row, any quantity not above zero passes.
			throw new PersistenceException("Serviço não orçado. A quantidade deve ser 0 (ZERO).");
		}

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			JdbcWrapper jdbc = event.getJdbcWrapper();
			ModifingFields modFields = event.getModifingFields();
			BigDecimal codProj = (BigDecimal) vo.getProperty("CODPROJ");
			BigDecimal codServ = (BigDecimal) vo.getProperty("CODSERV");

			Map infoOrcamento = getInfoOrcamento(jdbc, codProj, codServ);

			String codVolMeta = (String) infoOrcamento.get("CODVOL");
			if (codVolMeta != null) {
				// The planned unit is enforced only when a plan with a non-null unit exists and
				// CODVOL is among the modified fields.
				if (modFields.isModifing("CODVOL")) {
					String newCodVol = vo.asString("CODVOL");
					if (!newCodVol.equals(codVolMeta)) {
						throw new PersistenceException("Não é possível utilizar uma Unidade diferente da planejada. Planejada: " + codVolMeta);
					}
				}
			}

			// Reduzindo orçamento abaixo do total apontado
			if (modFields.isModifing("QTDPLA")) {
				BigDecimal newValue = (BigDecimal) modFields.getNewValue("QTDPLA");
				BigDecimal oldValue = (BigDecimal) modFields.getOldValue("QTDPLA");

				// A reduction cannot break the budget, so it is checked instead against the
				// quantity already booked for this project, object (NOMETAB, IDOBJETO) and
				// service. Example: booked 15 with a new value of 10 is rejected.
				if (newValue.doubleValue() < oldValue.doubleValue()) {
					jdbc.openSession();
					StringBuffer buf = new StringBuffer();
					buf.append("SELECT SUM(IAP.QTDSERV) ");
					buf.append(" FROM TAPIAP IAP ");
					buf.append("	INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = IAP.NUAPONTA) ");
					buf.append(" WHERE ");
					buf.append(" 	MAP.CODPROJ = ? AND ");
					buf.append(" 	IAP.NOMETAB = ? AND ");
					buf.append(" 	IAP.IDOBJETO = ? AND ");
					buf.append(" 	IAP.CODSERV = ? ");

					PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buf.toString());
					pstm.setBigDecimal(1, codProj);
					pstm.setString(2, (String) vo.getProperty("NOMETAB"));
					pstm.setString(3, (String) vo.getProperty("IDOBJETO"));
					pstm.setBigDecimal(4, codServ);

					ResultSet rset = pstm.executeQuery();
					if (rset.next()) {
						if (newValue.doubleValue() < rset.getDouble(1)) {
							throw new PersistenceException("Nova quantidade é menor que o total apontado deste serviço neste objeto.");
						}
					}
				} else {
					// Any change that is not a decrease goes through the budget check, with the
					// old value taken out of the total.
					double qtdOrcado = ((infoOrcamento.containsKey("QTDPREV") ? ((Double) infoOrcamento.get("QTDPREV")).doubleValue() : -1));
					validaOrcamento(jdbc, codProj, codServ, oldValue, newValue, qtdOrcado);
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Returns an empty map when no budget row matches, and callers detect this with containsKey. A
	 * NULL QTDPREV reads as 0.0, so it acts as a budget of zero rather than as no budget.
	 */
	private Map getInfoOrcamento(JdbcWrapper jdbc, BigDecimal codProj, BigDecimal codServico) throws Exception {
		jdbc.openSession();
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT QTDPREV, CODVOL FROM TGMMET WHERE CODMETA = ? AND CODPROJ = ? AND CODPROD = ?");

		BigDecimal codMeta = (BigDecimal) MGECoreParameter.getParameter("os.meta.projeto.apontamento");

		pstm.setBigDecimal(1, codMeta);
		pstm.setBigDecimal(2, codProj);
		pstm.setBigDecimal(3, codServico);

		ResultSet rs = pstm.executeQuery();

		Map result = new HashMap();
		if (rs.next()) {
			result.put("QTDPREV", Double.valueOf(rs.getDouble(1)));
			result.put("CODVOL", rs.getString(2));
		}

		return result;
	}

}
