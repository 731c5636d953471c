/*
 * Guards changes to a project's team. Both insert and delete first check the project status and
 * that the user may act on the project. A delete is also refused while the member still appears in
 * any EquipeEtapa of the same project with the same user and function.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;

import java.util.Collection;

public class EquipeProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover membros da equipe de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem excluir membros da Equipe do Projeto.");
			
			DynamicVO vo = (DynamicVO) event.getVo();
			// Stage membership is matched on the same three key fields as the project member:
			// NUFAP, CODUSU and CODTIPFUNCAO.
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO = ?", new Object[] {vo.getProperty("NUFAP"), vo.getProperty("CODUSU"), vo.getProperty("CODTIPFUNCAO")});
			Collection c = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			
			if (!c.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "SVC_E00439", new PersistenceException("Membro de equipe com participação em etapa(s). Faça a substituição antes de removê-lo."));
			}
			
		} catch (Exception e) {
			// The project-status, permission and SVC_E00439 errors all pass through
			// PersistenceException.throwMe.
			PersistenceException.throwMe( e );
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// On insert there is no try block, so helper exceptions propagate as they are.
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir membros na equipe de projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem incluir membros da Equipe do Projeto.");
	}

}
