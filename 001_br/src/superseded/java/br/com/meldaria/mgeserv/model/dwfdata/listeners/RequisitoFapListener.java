/*
 * Guards the requirements of a project, which are TCSREQ rows keyed by NUFAP. Each change first
 * passes the project access check. Inserts and deletes also need the TCSFAP status to be "NC" or
 * "P". Inserts and updates keep the total of the project's requirement weights at no more than
 * 100. Deletion is also refused while a service order item of the same project references the
 * requirement. Every handler rethrows exceptions through PersistenceException.throwMe.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class RequisitoFapListener extends PersistenceEventAdapter {
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem remover Requisitos do Projeto.");
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
			validarStatus(nuFap,event);
			validarRequisitoSubOS(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem incluir Requisitos do Projeto.");
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
			validarStatus(nuFap,event);
			validarPesos(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Updates are checked for access and weights only, not for project status.
	 */
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem alterar Requisitos do Projeto.");
			validarPesos(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Adds the row's PESO to the stored weights of the project's requirements and rejects any
	 * total above 100. Example: stored weights 60 and 30 plus a new 15 give 105 and fail, while a
	 * total of exactly 100 passes. A SUM over no rows reads as 0.
	 */
	public void validarPesos(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuFAP = vo.asBigDecimal("NUFAP");

		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT");
		sql.appendSql("	SUM(REQ.PESO)");
		sql.appendSql(" FROM TCSREQ REQ");
		sql.appendSql(" WHERE");
		sql.appendSql("	REQ.NUFAP = ?");
		sql.addParameter(nuFAP);
		
		// Na alteração, o próprio requisito fica fora do somatório
		if (event.getType() == 4) {
			// Excluding the row's own CODREQ keeps its stored weight from being counted together
			// with the new PESO. When CODREQ is null, no exclusion is added.
			BigDecimal codReq = vo.asBigDecimal("CODREQ");
			if (codReq != null) {
				sql.appendSql(" AND CODREQ <> ?");
				sql.addParameter(codReq);
			}
		}
		
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			float somaPesos = rset.getFloat(1);
			somaPesos += vo.asDouble("PESO");
			if (somaPesos > 100) {
				throw new Exception("O somatório dos pesos dos Requisitos não pode ser maior que 100%.");
			}
		}
	}

	/**
	 * Accepts only status NC or P. When no TCSFAP row matches NUFAP, the check passes silently.
	 */
	private void validarStatus(BigDecimal nuFap, PersistenceEvent event) throws Exception {
		NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
		nativeSql.appendSql("SELECT STATUS");
		nativeSql.appendSql(" FROM TCSFAP");
		nativeSql.appendSql(" WHERE NUFAP = ?");
		nativeSql.addParameter(nuFap);
		ResultSet rs = nativeSql.executeQuery();
		if (rs.next()) {
			String status = rs.getString(1);
			if (!"NC".equals(status) && !"P".equals(status)) {
				throw new PersistenceException("Só é possível adicionar ou remover requisitos de um projeto com status 'Não Configurado' ou 'Em Andamento'");
			}
		}
	}
	
	/**
	 * Any order item of the same project that references this CODREQ blocks the delete. The plain
	 * Exception thrown here is rethrown by beforeDelete through throwMe.
	 */
	private void validarRequisitoSubOS(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		BigDecimal nuFap = (BigDecimal)vo.getProperty("NUFAP");
		BigDecimal codReq = (BigDecimal)vo.getProperty("CODREQ");
		
		NativeSql queConsultaRequisitoSubOS = new NativeSql(event.getJdbcWrapper());
		queConsultaRequisitoSubOS.appendSql("SELECT OS.NUMOS,ITE.CODREQ  FROM TCSITE ITE, TCSOSE OS ");
		queConsultaRequisitoSubOS.appendSql("WHERE OS.NUMOS=ITE.NUMOS AND OS.NUFAP=:NUFAP AND ITE.CODREQ=:CODREQ ");
		queConsultaRequisitoSubOS.setNamedParameter("NUFAP", nuFap);
		queConsultaRequisitoSubOS.setNamedParameter("CODREQ", codReq);
		
		ResultSet rsConsultaRequisitoSubOS = queConsultaRequisitoSubOS.executeQuery();
		
		if(rsConsultaRequisitoSubOS.next()) {
			throw new Exception("Não pode excluir este requisito, pois existe sub-os vinculada a ele!");
		}
	}
}
