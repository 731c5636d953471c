/*
 * After each search, passes the whole result collection to OrdemServicoUtil.verificaUsoCenario,
 * while beforeFind leaves the finder untouched.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgeserv.model.utils.OrdemServicoUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class ProdutoNegociacaoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {

	}
	
	public void afterResult(Collection result) throws Exception {
		OrdemServicoUtil.verificaUsoCenario(result);
	}
}
