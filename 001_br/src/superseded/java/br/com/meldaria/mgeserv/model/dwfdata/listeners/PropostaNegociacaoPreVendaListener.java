/*
 * Blocks inserting a proposal for a service order (NUMOS) that has no price simulation. It looks
 * up ResumoPrecoNegociacao records with the same NUMOS and fails with a plain Exception when there
 * are none.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class PropostaNegociacaoPreVendaListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent insertEvent) throws Exception {
		DynamicVO vo = (DynamicVO) insertEvent.getVo();
		FinderWrapper finder = new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", new Object[] { vo.asBigDecimal("NUMOS") });
		Collection resumosNegociacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		// Only their existence matters; neither the count nor the contents are checked.
		if (resumosNegociacao.isEmpty())
			throw new Exception("Não existe simulação de preço para inserir na proposta!");
	}

}
