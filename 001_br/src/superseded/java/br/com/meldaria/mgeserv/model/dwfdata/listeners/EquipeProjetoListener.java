/*
 * Guards membership in a project team. Both insert and delete check the project status and that
 * the caller is the project's coordinator or services manager. Deletion is also refused while the
 * member, with the same function, still appears in any stage team of that project.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.util.ProjetoHelper;

import java.util.Collection;

public class EquipeProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		// Helper failures and the stage team check alike are rethrown through
		// PersistenceException.throwMe.
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover membros da equipe de projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem excluir membros da Equipe do Projeto.");

			final DynamicVO vo = (DynamicVO) event.getVo();

			// Matching is on project, user and function, so the same user listed under another
			// function does not block the deletion.
			final FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO = ?",
					new Object[] { vo.getProperty("NUFAP"), vo.getProperty("CODUSU"), vo.getProperty("CODTIPFUNCAO") });
			final Collection c = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			if (!c.isEmpty()) {
				throw new PersistenceException("Membro de equipe com participação em etapa(s). Faça a substituição antes de removê-lo.");
			}
		} catch (final Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir membros na equipe de projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o Coordenador ou seu Gerente de Serviços podem incluir membros da Equipe do Projeto.");
	}
	
}
