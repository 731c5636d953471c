/*
 * Guards inserting and deleting a service on a project stage. Both paths check project status and
 * user permission through helpers. They then reject the change when the ProjetoServico record for
 * the row's NUFAP has STATUS "C". Deletion also refuses when a service order item already exists
 * for the same project (NUFAP), stage (NUMETAPA) and service, with the row's CODPROD matched
 * against ITE.CODSERV. The insert checks can be switched off through a session property.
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

/**
 * Listener de inclusão e remoção de Servicos nas Etapas de Projetos.
 */
public class ServicoEtapaListener extends PersistenceEventAdapter {

	public ServicoEtapaListener() {
		super();
	}

	/**
	 * The checks run in a fixed order: the status and permission helpers first, then the
	 * concluded-project test, then the database lookup. So the earliest failing rule decides the
	 * message the user sees.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover serviços das etapas de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover um Serviço adicional de Etapa.");

			DynamicVO vo = (DynamicVO) event.getVo();
			DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", (Object) vo.getProperty("NUFAP"));
			if ("C".equals(projetoVO.getProperty("STATUS"))) {
				throw new PersistenceException("Projeto já concluído. Não pode ser alterado.");
			}
			
			JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
			BigDecimal codProjeto = (BigDecimal) vo.getProperty("NUFAP");
			
			jdbcWrapper.openSession();
			PreparedStatement pstm = null;
			ResultSet rset = null;
			try {
				// Only existence matters, hence SELECT 1. Any order item of this project and stage
				// with the same service means it was already executed here.
				pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND OSE.NUMETAPA = ? AND ITE.CODSERV = ?");
				pstm.setBigDecimal(1, codProjeto);
				pstm.setBigDecimal(2, (BigDecimal)vo.getProperty("NUMETAPA"));
				pstm.setBigDecimal(3, (BigDecimal)vo.getProperty("CODPROD"));
				
				rset = pstm.executeQuery();
				if (rset.next()) {
					throw new PersistenceException("Serviço já executado nesta Etapa. Não pode ser removido.");
				}
			} finally {
				// The nested finally makes closeSession run even when closing the result set or
				// statement throws, so the session opened above is released on every path.
				try {
					if (rset != null) {
						rset.close();
					}
					if (pstm != null) {
						pstm.close();
					}
				} finally {
					jdbcWrapper.closeSession();
				}
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {

		    // When the property is absent from the session context it defaults to true. Setting it
		    // to false skips every insert check below. Unlike deletion, insertion never looks for
		    // executed items.
		    Boolean validarEtapasProjeto = (Boolean) JapeSessionContext.getProperty("validar.etapas.projeto", Boolean.TRUE);
		    
		    if (validarEtapasProjeto) {				
				ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir serviços nas etapas de projetos com status '${status}'");
				ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir um Serviço adicional de Etapa.");

				DynamicVO vo = (DynamicVO) event.getVo();
				DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", (Object) vo.getProperty("NUFAP"));
				if ("C".equals(projetoVO.getProperty("STATUS"))) {
					throw new PersistenceException("Projeto já concluído. Não pode ser alterado.");
				}
			}		
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
}
