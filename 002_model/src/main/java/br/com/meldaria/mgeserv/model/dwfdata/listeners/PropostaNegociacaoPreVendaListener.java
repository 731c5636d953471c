/*
 * Before a pre-sale negotiation proposal is inserted, looks up the price summaries recorded under
 * the same NUMOS. The insert is refused when none exist, so a price simulation has to be recorded
 * for that service order first.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class PropostaNegociacaoPreVendaListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		FinderWrapper finder = new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", new Object[] { vo.asBigDecimal("NUMOS") });
		Collection<?> resumosNegociacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		// Only emptiness is checked; neither the number nor the content of the summaries found is
		// examined.
		if (resumosNegociacao.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00026", new Exception("Não existe simulação de preço para inserir na proposta!"));
	}
}
