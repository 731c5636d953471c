/*
 * Refreshes the invoicing forecast for objects linked to a deleted RM item, in two steps that
 * share state through JapeSession. Unless a session flag is FALSE, beforeDelete collects the
 * objects per table and the RM's project code while the item row still exists. afterDelete then
 * hands them to FaturamentoApontamentoHelper and resets the map so a later delete does not reuse
 * it.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ItemMovimentoRMListener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		Map faturamentoPorObjeto = (Map) JapeSession.getProperty("ItemMovimentoRMListener.objetos.previsao.faturamento");
		// Nothing is done when beforeDelete stored nothing because the flag was off, or when it
		// found no objects.
		if (faturamentoPorObjeto != null && !faturamentoPorObjeto.isEmpty()) {
			FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorObjeto,
					(BigDecimal) JapeSession.getProperty("ItemMovimentoRMListener.codProjeto"));
			JapeSession.putProperty("ItemMovimentoRMListener.objetos.previsao.faturamento", new HashMap());
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		boolean atualizarPrevisaoFaturamento = (Boolean) JapeSessionContext.getProperty(
				"ItemMovimentoRMListener.atualizarPrevisaoFaturamento", Boolean.TRUE);
		if (atualizarPrevisaoFaturamento) {
			DynamicVO itemVO = (DynamicVO) event.getVo();
			BigDecimal nuRM = (BigDecimal) itemVO.getProperty("NURM");
			BigDecimal seqItem = (BigDecimal) itemVO.getProperty("SEQUENCIA");
			Map faturamentoPorObjeto = FaturamentoApontamentoHelper.getObjetosRM(nuRM, seqItem);
			DynamicVO rmVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"MovimentoRM", nuRM);
			JapeSession.putProperty("ItemMovimentoRMListener.objetos.previsao.faturamento", faturamentoPorObjeto);
			JapeSession.putProperty("ItemMovimentoRMListener.codProjeto", rmVO.getProperty("CODPROJ"));
		}
	}

}
