/*
 * Applies the shared negotiation rules to every query of this CRUD service by handing the finder
 * to NegociacaoPreVendaUtils before it runs.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.NegociacaoPreVendaUtils;

public class NegociacaoOSCRUDListener extends CRUDServiceListenerAdapter {
	
	@Override
	public void beforeFind( FinderWrapper finder ) throws Exception{
		NegociacaoPreVendaUtils.buildRegrasFinderNegociacao(finder);    	
	}
	
	
}
