/*
 * Guards changes to a project stage's team. Before a delete it runs the project-status and
 * permission helpers. Then, unless session property "validar.exclusao" is false, it refuses to
 * delete a member who already has service-order items in that stage. Before an insert, unless
 * "validar.etapas.projeto" is false, it runs the same kinds of checks and requires the member to
 * already be in the project team.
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

import javax.ejb.FinderException;

public class EquipeEtapaListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try{
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover membros da equipe da etapa de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover um membro de Equipe da Etapa.");
			
			// When the property is absent it defaults to TRUE, so validation is on unless a caller
			// turns it off in the session context.
			Boolean validarExclusao = (Boolean) JapeSessionContext.getProperty("validar.exclusao", Boolean.TRUE);
			if (validarExclusao) {
				JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
				// The session is opened here because validaExclusao prepares a statement through
				// this wrapper.
				jdbcWrapper.openSession();
				
				DynamicVO vo = (DynamicVO) event.getVo();
				validaExclusao(vo, jdbcWrapper);
			}
		} catch (Exception e) {
			// Every failure in the block, including the SKError raised for existing orders, passes
			// through PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		try {
			Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
			if (validarEtapasProjeto) {
				ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir membros da equipe de projetos com status '${status}'");
				ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir um membro de Equipe de Etapa.");
				
				// The result is not used. The lookup by NUFAP, CODUSU and CODTIPFUNCAO serves only
				// as an existence check, and a FinderException means the user is not in the
				// project team.
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EquipeProjeto", new Object[] { vo.getProperty("NUFAP"), vo.getProperty("CODUSU"), vo.getProperty("CODTIPFUNCAO")});
			}
		} catch (FinderException e) {
		    throw SKError.registry( TSLevel.ERROR, "SVC_E00407", new PersistenceException("Para incluir um membro de equipe da Etapa o mesmo deve fazer parte da equipe do Projeto."));
		}
	}

	/**
	 * Counts service-order items (TCSITE joined to TCSOSE on NUMOS) for this project, stage and
	 * user. Any count above zero blocks the delete.
	 */
	private void validaExclusao(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
		StringBuilder query = new StringBuilder();
		
		query.append("SELECT COUNT(1) ");
		query.append("FROM TCSITE ITE ");
		query.append("     INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) ");
		query.append("WHERE OSE.NUFAP = ? ");
		query.append("      AND ITE.NUMETAPA = ?");
		query.append("      AND ITE.CODUSU = ?");
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString());
		ResultSet rs = null;
		
		try {
			// The parameters are bound in placeholder order: NUFAP, NUMETAPA, CODUSU.
			pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUFAP"));
			pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMETAPA"));
			pstm.setBigDecimal(3, (BigDecimal) vo.getProperty("CODUSU"));
			
			rs = pstm.executeQuery();
			
			if (rs.next()) {
				int qtdOs = rs.getInt(1);
				
				if (qtdOs > 0) {
					// The error message names the user through Usuario.NOMEUSU and the stage
					// through EtapaProjeto.DESCRICAO.
					throw SKError.registry( TSLevel.ERROR, "SVC_E00408", new PersistenceException("Não é possível fazer a exclusão do membro de equipe \"" + vo.getProperty("Usuario.NOMEUSU") + "\" porque já existem Ordens de Serviço lançadas na etapa \"" + vo.asString("EtapaProjeto.DESCRICAO") + "\" para ele.") );
				}
			}
		} finally {
			// The finally block closes the result set and the statement even when the error above
			// is thrown.
			if (rs != null) {
				rs.close();
			}
			pstm.close();
		}
	}

}
