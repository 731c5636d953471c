/*
 * Guards the products linked to a project, keyed by NUFAP and CODPROD. Both hooks first check the
 * project status and the user's right to act on it. A delete is refused once the product appears
 * in an item of any service order of that project. An insert, unless the project's LIMITAPROD is
 * "N", needs a sales note item of that product whose partner matches the project's partner and
 * whose nature is in the configured list. Each query opens a session on the event's JDBC wrapper
 * and closes it in finally.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProdutoProjetoListener extends PersistenceEventAdapter {
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Every failure here, the status and access checks included, is rethrown through
		// PersistenceException.throwMe; beforeInsert has no such wrapping.
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover produtos de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem excluir produtos no Projeto.");

			DynamicVO vo = (DynamicVO) event.getVo();
			JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				pstm = jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND ITE.CODPROD = ?");
				pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
				pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("CODPROD"));

				rset = pstm.executeQuery();

				// COUNT returns a single row even with no match, so a count of zero lets the
				// delete go on.
				if (rset.next()) {
					int qtdOs = rset.getInt(1);

					if (qtdOs > 0) {
						throw (PersistenceException) SKError.registry(
								TSLevel.ERROR,
								"SVC_E00345",
								new PersistenceException("Este Produto já foi usado em Ordens de Serviço."));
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

	public void beforeInsert(PersistenceEvent event) throws Exception {
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir produstos em projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem incluir produtos no Projeto.");

		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuFap = (BigDecimal) vo.getProperty("NUFAP");
		DynamicVO fapVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", nuFap);

		// Se projeto não exige vinculo entre produto e negociação, não tem erro, pode continuar a execução
		if ("N".equals(fapVO.getProperty("LIMITAPROD"))) {
			return;
		}

		JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
		jdbcWrapper.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
		// Busca natureza de uso do parâmetro.
		String natDireitoUso = (String) MGECoreParameter.getParameter("natureza.direito.de.uso");

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ITE.CODPROD FROM ");
		sql.append("TGFITE ITE ,");
		sql.append("TGFCAB CAB ,");
		// Inline subquery that yields the project's own partner for the joins below.
		sql.append("(SELECT CODPARC FROM TCSFAP WHERE NUFAP = ?) FAP ");
		sql.append("WHERE ");
		sql.append("ITE.CODPROD = ? AND ");
		// With the third parameter "S", a note whose destination partner is the project's partner
		// also counts; with "N" only the note's main partner is compared.
		sql.append("(CAB.CODPARC = FAP.CODPARC OR ( ? = 'S' AND CAB.CODPARCDEST = FAP.CODPARC) ) AND ");
		sql.append("CAB.CODNAT IN (" + natDireitoUso + ") AND ITE.NUNOTA = CAB.NUNOTA");

		pstm = jdbcWrapper.getPreparedStatement(sql.toString());

		boolean buscaParceiroDestino = ((Boolean) MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino")).booleanValue();

		pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
		pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("CODPROD"));
		pstm.setString(3, buscaParceiroDestino ? "S" : "N");

		rset = pstm.executeQuery();

		// One matching item is enough to allow the insert.
		if (!rset.next()) {
			throw (PersistenceException) SKError.registry(
					TSLevel.ERROR,
					"SVC_E00346",
					new PersistenceException("Não existe negociação deste Produto para este Parceiro."));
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
