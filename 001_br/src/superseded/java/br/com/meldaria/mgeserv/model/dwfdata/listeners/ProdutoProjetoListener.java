/*
 * Guards the products attached to a project. Delete and insert both check project status and
 * access first. A delete is refused when the product already appears on an item of any service
 * order of the project. An insert, unless the project's LIMITAPROD is 'N', requires the product to
 * have been negotiated with the project's partner on an order whose nature is in the
 * "natureza.direito.de.uso" parameter.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.model.util.ProjetoHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProdutoProjetoListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent deleteEvent) throws Exception {
		// Every exception in the delete path, including status and access failures, is rethrown
		// through PersistenceException.throwMe.
		try {
			ProjetoHelper.validarStatusProjeto(deleteEvent, "Não é permitido remover produtos de projetos com status '${status}'");

			ControleAcessoProjetoUtils.validarAcaoProjeto(deleteEvent, "Somente o Coordenador ou seu Gerente de Serviços podem excluir produtos no Projeto.");

			DynamicVO vo = (DynamicVO) deleteEvent.getVo();

			JdbcWrapper jdbcWrapper = deleteEvent.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				pstm = jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) " + "WHERE OSE.NUFAP = ? AND ITE.CODPROD = ?");

				pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
				pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("CODPROD"));
				rset = pstm.executeQuery();
				if (rset.next()) {
					int qtdOs = rset.getInt(1);
					// COUNT always returns one row; a value above zero means at least one service
					// order item uses this product.
					if (qtdOs > 0) {
						throw new PersistenceException("Este Produto já foi usado em Ordens de Serviço.");
					}
				}
			} finally {
				if (rset != null) {
					rset.close();
				}
				if (pstm != null) {
					pstm.close();
				}
				jdbcWrapper.closeSession();
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeInsert(PersistenceEvent insertEvent) throws Exception {
		ProjetoHelper.validarStatusProjeto(insertEvent, "Não é permitido incluir produstos em projetos com status '${status}'");

		ControleAcessoProjetoUtils.validarAcaoProjeto(insertEvent, "Somente o Coordenador ou seu Gerente de Serviços podem incluir produtos no Projeto.");

		DynamicVO vo = (DynamicVO) insertEvent.getVo();
		BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");

		// validação de desconsiderar natureza.
		DynamicVO fapVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", nuFap);
		// Projects with LIMITAPROD 'N' accept any product, and no query is run.
		if ("N".equals(fapVO.getProperty("LIMITAPROD"))) {
			return;
		}

		JdbcWrapper jdbcWrapper = insertEvent.getJdbcWrapper();
		jdbcWrapper.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			// The value is written into the SQL text as the IN list rather than bound, so it must
			// already be a valid comma-separated list.
			String natDireitoUso = (String) MGECoreParameter.getParameter("natureza.direito.de.uso");
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ITE.CODPROD FROM ");
			sql.append("TGFITE ITE ,");
			sql.append("TGFCAB CAB ,");
			sql.append("(SELECT CODPARC FROM TCSFAP WHERE NUFAP = ?) FAP ");
			sql.append("WHERE ");
			sql.append("ITE.CODPROD = ? AND ");
			// The third placeholder turns on the destination-partner branch. With 'S', an order
			// whose CODPARCDEST is the project's partner also counts; with 'N', only CODPARC is
			// matched.
			sql.append("(CAB.CODPARC = FAP.CODPARC OR ( ? = 'S' AND CAB.CODPARCDEST = FAP.CODPARC) ) AND ");
			sql.append("CAB.CODNAT IN (" + natDireitoUso + ") AND ITE.NUNOTA = CAB.NUNOTA");

			pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			// The parameter is cast to Boolean and unboxed, so it must hold a Boolean value.
			boolean buscaParceiroDestino = (Boolean) MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino");
			pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
			pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("CODPROD"));
			pstm.setString(3, buscaParceiroDestino ? "S" : "N");
			rset = pstm.executeQuery();
			// A single matching item row is enough; quantities are not checked.
			if (!rset.next()) {
				throw new PersistenceException("Não existe negociação deste Produto para este Parceiro.");
			}
		} finally {
			if (rset != null) {
				rset.close();
			}
			if (pstm != null) {
				pstm.close();
			}
			jdbcWrapper.closeSession();
		}

	}

}
