/*
 * Keeps RM records in step with billing. Inserts and updates stamp CODUSU with the logged-in user,
 * and a project change is refused once billed apontamento items reference the RM's NURM. Deleting
 * an RM is split across two callbacks that share state through JapeSession: beforeDelete captures
 * the RM's objects and project code, and afterDelete hands them to FaturamentoApontamentoHelper to
 * recompute the billing forecast in one call.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class MovimentoRMListener extends PersistenceEventAdapter {

	public MovimentoRMListener() {
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		// Skips the forecast update when nothing was stored under this key or the captured
		// collection is empty.
		Map faturamentoPorObjeto = (Map) JapeSession.getProperty("MovimentoRMListener.objetos.previsao.faturamento");
		
		if(faturamentoPorObjeto != null && !faturamentoPorObjeto.isEmpty()) {
			FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorObjeto, (BigDecimal) JapeSession.getProperty("MovimentoRMListener.codProjeto"));
		}
		
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Sets a context flag under the ItemMovimentoRMListener key to false, then captures the
		// data while the RM row still exists. The two JapeSession keys written here must match the
		// ones afterDelete reads.
		JapeSessionContext.putProperty("ItemMovimentoRMListener.atualizarPrevisaoFaturamento", Boolean.FALSE);
		JapeSession.putProperty("MovimentoRMListener.objetos.previsao.faturamento", FaturamentoApontamentoHelper.getObjetosRM((BigDecimal) vo.getProperty("NURM"), null));
		JapeSession.putProperty("MovimentoRMListener.codProjeto", vo.getProperty("CODPROJ"));
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if(modifingFields.isModifing("CODPROJ")) {
			
			Collection itensFaturados = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("FaturamentoItemApontamento", "this.NURM = ?", new Object[] {vo.getProperty("NURM")})
			);
			
			if(!itensFaturados.isEmpty())
				throw new PersistenceException("Existem itens de apontamentos ligados à este RM, impossível alterar o projeto.");
			
		}
		
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		// Requests re-evaluation of the fields, because CODUSU is changed inside the before-update
		// callback.
		modifingFields.setReavaliate(true);
		
	}

}
