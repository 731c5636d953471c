/*
 * Keeps RM movement records and the billing forecast of the objects they reference. Before delete,
 * it sets ItemMovimentoRMListener.atualizarPrevisaoFaturamento to false in JapeSessionContext. It
 * also saves the RM's objects from getObjetosRM and its CODPROJ in the JapeSession. After delete,
 * it reads them back and, if any objects were saved, passes them to FaturamentoApontamentoHelper
 * in one call. Insert and update stamp CODUSU with the logged user. Update refuses a CODPROJ
 * change while FaturamentoItemApontamento rows reference the record's NURM.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class MovimentoRMListener extends PersistenceEventAdapter {

	@SuppressWarnings("unchecked")
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The map is what beforeDelete stored under this key. When it is null or empty, no
		// forecast update runs.
		Map<DynamicVO, Boolean> faturamentoPorObjeto = (Map<DynamicVO, Boolean>) JapeSession.getProperty("MovimentoRMListener.objetos.previsao.faturamento");
		if (faturamentoPorObjeto != null && !faturamentoPorObjeto.isEmpty()) {
			FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorObjeto, (BigDecimal) JapeSession.getProperty("MovimentoRMListener.codProjeto"));
		}
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		JapeSessionContext.putProperty("ItemMovimentoRMListener.atualizarPrevisaoFaturamento", Boolean.FALSE);
		// The objects are gathered before the delete, while the RM's rows are still there to be
		// read, and afterDelete consumes them.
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
		
		if(modifingFields.isModifing("CODPROJ")){
			Collection<?> itensFaturados = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("FaturamentoItemApontamento", "this.NURM = ?", new Object[] {vo.getProperty("NURM")}));
			
			// Any billed item linked to this NURM blocks the project change; other updates
			// proceed.
			if (!itensFaturados.isEmpty()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR,"SVC_E00002", new PersistenceException("Existem itens de apontamentos ligados à este RM, impossível alterar o projeto."));
			}
		}
		
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		// This runs on every update after CODUSU is overwritten, whether or not CODPROJ changed.
		modifingFields.setReavaliate(true);
	}
}
