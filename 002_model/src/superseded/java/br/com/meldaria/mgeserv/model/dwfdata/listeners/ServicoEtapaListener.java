/*
 * Persistence listener for additional services attached to project stages, guarding their
 * insertion and removal. Both handlers check the project status through ProjetoHelper and the
 * user's rights through ControleAcessoProjetoUtils. They then load the ProjetoServico by NUFAP and
 * refuse a project with status 'C'. Removal also refuses a service that already appears on a
 * service order of the same project and stage, and any exception is passed to
 * PersistenceException.throwMe.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ServicoEtapaListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			// The ${status} placeholder is left in the message for ProjetoHelper to fill with the
			// project's current status.
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover serviços das etapas de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoEtapa(event,
				"Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover um Serviço adicional de Etapa.");

			DynamicVO vo = (DynamicVO) event.getVo();
			DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", vo.getProperty("NUFAP"));
			if ("C".equals(projetoVO.getProperty("STATUS"))) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E00958", new PersistenceException("Projeto já concluído. Não pode ser alterado."));
			}

			JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
			BigDecimal codProjeto = (BigDecimal) vo.getProperty("NUFAP");

			jdbcWrapper.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				// Matches the service by comparing the order items' CODSERV with this row's
				// CODPROD, limited to orders with the same NUFAP and NUMETAPA.
				pstm = jdbcWrapper.getPreparedStatement(
					"SELECT 1 FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND OSE.NUMETAPA = ? AND ITE.CODSERV = ?");
				pstm.setBigDecimal(1, codProjeto);
				pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMETAPA"));
				pstm.setBigDecimal(3, (BigDecimal) vo.getProperty("CODPROD"));
				rset = pstm.executeQuery();
				if (rset.next()) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00959", new PersistenceException("Serviço já executado nesta Etapa. Não pode ser removido."));
				}
			} finally {
				// Close failures are swallowed so that closeSession below still runs and releases
				// the session.
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (Exception ignored) {
				}
				try {
					if (pstm != null) {
						pstm.close();
					}
				} catch (Exception ignored) {
				}
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			// This session property lets a caller switch off every insert check. When the property
			// is absent, the default TRUE keeps the checks on.
			Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarEtapasProjeto) {
				ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir serviços nas etapas de projetos com status '${status}'");
				ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir um Serviço adicional de Etapa.");

				DynamicVO vo = (DynamicVO) event.getVo();
				DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", vo.getProperty("NUFAP"));
				if ("C".equals(projetoVO.getProperty("STATUS"))) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00960", new PersistenceException("Projeto já concluído. Não pode ser alterado."));
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

}
