/*
 * Guards changes to the members of a project stage team before they are persisted. Deletion first
 * checks the project status and the caller's rights over the stage through the shared helpers.
 * Then, unless the session property validar.exclusao is false, it counts the service order items
 * already posted for that user in that stage and refuses the removal if there are any. Insertion,
 * unless validar.etapas.projeto is false, runs the same status and access checks. It also requires
 * the user, with that function, to already belong to the project team.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.util.ProjetoHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class EquipeEtapaListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		// Every failure in this block is handed to PersistenceException.throwMe, including the
		// helpers' own exceptions and the count check, so the caller sees a persistence error.
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover membros da equipe da etapa de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover um membro de Equipe da Etapa.");
			
			final Boolean validarExclusao = (Boolean) JapeSessionContext.getProperty("validar.exclusao", Boolean.TRUE);
			if( validarExclusao ){
				final JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
				// The session is opened before validaExclusao asks the wrapper for a prepared
				// statement.
				jdbcWrapper.openSession();
				final DynamicVO vo = (DynamicVO) event.getVo();
				this.validaExclusao(vo, jdbcWrapper);
			}			
		} catch (final Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		try {
			final Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarEtapasProjeto) {
				ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir membros da equipe de projetos com status '${status}'");
				ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir um membro de Equipe de Etapa.");

				// The lookup result is discarded. The call only proves that a project team row
				// exists for the same NUFAP, CODUSU and CODTIPFUNCAO.
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EquipeProjeto", new Object[] { vo.getProperty("NUFAP"), vo.getProperty("CODUSU"), vo.getProperty("CODTIPFUNCAO") });
			}
		} catch (final FinderException e) {
			throw new PersistenceException("Para incluir um membro de equipe da Etapa o mesmo deve fazer parte da equipe do Projeto.");
		}
	}
	
	/**
	 * Counts the items of service orders (TCSITE joined to TCSOSE by NUMOS) for the stage's
	 * project, stage number and user. The three parameters are bound from the VO's NUFAP, NUMETAPA
	 * and CODUSU in that order.
	 */
	private void validaExclusao(final DynamicVO vo, final JdbcWrapper jdbcWrapper) throws Exception {
		final StringBuilder query = new StringBuilder();
		query.append("SELECT COUNT(1) ");
		query.append("FROM TCSITE ITE ");
		query.append("     INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) ");
		query.append("WHERE OSE.NUFAP = ? ");
		query.append("      AND ITE.NUMETAPA = ?");
		query.append("      AND ITE.CODUSU = ?");
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString());
		try {
			pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
			pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMETAPA"));
			pstm.setBigDecimal(3, (BigDecimal) vo.getProperty("CODUSU"));
			
			ResultSet rs = pstm.executeQuery();
			try {
				if( rs.next() ){
					final int qtdOs = rs.getInt(1);
					// One posted item is enough to block the removal: a count of 1 throws. The
					// message names the user and the stage description, read through the VO's
					// related properties Usuario.NOMEUSU and EtapaProjeto.DESCRICAO.
					if( qtdOs > 0 ){
						throw new PersistenceException("Não é possível fazer a exclusão do membro de equipe \"" + vo.getProperty("Usuario.NOMEUSU") + "\" porque já existem Ordens de Serviço lançadas na etapa \"" + vo.asString("EtapaProjeto.DESCRICAO") + "\" para ele.");
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			pstm.close();
		}
	}
}
