// Stand-in for the ERP platform's project (FAP) status rule of the services module.
package com.meldaria.model.util;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A project (TCSFAP) can be changed, and so can its stages, teams, services and orders, only while
 * its status is "Não Configurado" (NC) or "Em Andamento" (P).
 */
public class ProjetoHelper {

	/**
	 * Checks the status of the project of the row in the event (its NUFAP).
	 *
	 * @param mensagem error message; "${status}" is replaced by the project's status
	 */
	public static void validarStatusProjeto(PersistenceEvent event, String mensagem) throws Exception {
		DynamicVO vo = event.getVo() != null ? event.getVo() : event.getOldVO();
		Object nuFap = vo == null ? null : vo.getProperty("NUFAP");
		if (nuFap != null) {
			validarStatusProjeto(new BigDecimal(nuFap.toString()), mensagem);
		}
	}

	/**
	 * Checks the status of the project; a project that does not exist is not checked.
	 *
	 * @param mensagem error message; "${status}" is replaced by the project's status
	 */
	public static void validarStatusProjeto(BigDecimal nuFap, String mensagem) throws Exception {
		if (nuFap == null) {
			return;
		}
		Connection conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
		PreparedStatement pstm = conn.prepareStatement("SELECT STATUS FROM TCSFAP WHERE NUFAP = ?");
		try {
			pstm.setBigDecimal(1, nuFap);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				String status = rset.getString(1);
				if (!"NC".equals(status) && !"P".equals(status)) {
					String descricao = "C".equals(status) ? "Concluído" : String.valueOf(status);
					throw new Exception(mensagem.replace("${status}", descricao));
				}
			}
		} finally {
			pstm.close();
		}
	}
}
