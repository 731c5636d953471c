/*
 * Persistence listener for project requirements in TCSREQ that checks inserts, updates and deletes
 * against the parent project in TCSFAP. Each handler first runs the coordinator access check, then
 * the data checks, and passes any exception to PersistenceException.throwMe. Inserts check the
 * project status and the weight total, and updates check only the weight total. Deletes check the
 * project status and whether a sub-OS item still points at the requirement.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class RequisitoFapListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			// The access check comes first, so a user without rights gets its message before any
			// status or sub-OS query runs.
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem remover Requisitos do Projeto.");
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
			validarStatus(nuFap, event);
			validarRequisitoSubOS(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem incluir Requisitos do Projeto.");
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
			validarStatus(nuFap, event);
			validarPesos(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem alterar Requisitos do Projeto.");
			validarPesos(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Sums PESO over the requirements of the same NUFAP and adds this row's PESO. A total above
	 * 100 is rejected, while exactly 100 passes. For example, a stored 70 plus a new 40 gives 110
	 * and fails, and a stored 60 plus 40 gives 100 and passes.
	 */
	public void validarPesos(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuFAP = vo.asBigDecimal("NUFAP");

		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		sql.appendSql("SELECT");
		sql.appendSql("\tSUM(REQ.PESO)");
		sql.appendSql(" FROM TCSREQ REQ");
		sql.appendSql(" WHERE");
		sql.appendSql("\tREQ.NUFAP = ?");
		sql.addParameter(nuFAP);

		// Na alteração, desconsidera o peso já gravado do próprio requisito
		if (event.getType() == 4) {
			BigDecimal codReq = vo.asBigDecimal("CODREQ");
			if (codReq != null) {
				sql.appendSql(" AND CODREQ <> ?");
				sql.addParameter(codReq);
			}
		}

		ResultSet rset = sql.executeQuery();

		try {
			if (rset.next()) {
				// SUM over no rows is SQL NULL, which getFloat reads as 0, so the first
				// requirement is compared on its own weight alone.
				float somaPesos = rset.getFloat(1);
				somaPesos += vo.asDouble("PESO");
				if (somaPesos > 100) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00854", new Exception("O somatório dos pesos dos Requisitos não pode ser maior que 100%."));
				}
			}
		} finally {
			rset.close();
		}
	}

	/**
	 * Allows only status 'NC' or 'P'. Any other value, including a null status, throws SVC_E00855,
	 * while a NUFAP with no TCSFAP row passes unchecked.
	 */
	private void validarStatus(BigDecimal nuFap, PersistenceEvent event) throws Exception {
		NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
		nativeSql.appendSql("SELECT STATUS");
		nativeSql.appendSql(" FROM TCSFAP");
		nativeSql.appendSql(" WHERE NUFAP = ?");
		nativeSql.addParameter(nuFap);

		ResultSet rs = nativeSql.executeQuery();
		try {
			if (rs.next()) {
				String status = rs.getString(1);
				if (!"NC".equals(status) && !"P".equals(status)) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00855",
						new PersistenceException("Só é possível adicionar ou remover requisitos de um projeto com status 'Não Configurado' ou 'Em Andamento'"));
				}
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Blocks deletion when any service order in TCSOSE for the same NUFAP has an item in TCSITE
	 * with this CODREQ. Both keys are bound as named parameters.
	 */
	private void validarRequisitoSubOS(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
		BigDecimal codReq = (BigDecimal) vo.getProperty("CODREQ");

		NativeSql queConsultaRequisitoSubOS = new NativeSql(event.getJdbcWrapper());
		queConsultaRequisitoSubOS.appendSql("SELECT OS.NUMOS,ITE.CODREQ  FROM TCSITE ITE, TCSOSE OS ");
		queConsultaRequisitoSubOS.appendSql("WHERE OS.NUMOS=ITE.NUMOS AND OS.NUFAP=:NUFAP AND ITE.CODREQ=:CODREQ ");
		queConsultaRequisitoSubOS.setNamedParameter("NUFAP", nuFap);
		queConsultaRequisitoSubOS.setNamedParameter("CODREQ", codReq);
		ResultSet rsConsultaRequisitoSubOS = queConsultaRequisitoSubOS.executeQuery();

		try {
			if ((rsConsultaRequisitoSubOS.next())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00856", new Exception("Não pode excluir este requisito, pois existe sub-os vinculada a ele!"));
			}
		} finally {
			rsConsultaRequisitoSubOS.close();
		}
	}

}
