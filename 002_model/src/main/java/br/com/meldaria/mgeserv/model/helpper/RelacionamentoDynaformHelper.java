/*
 * Supplies a new toolbar manager on each call with the personalized filter switched off, leaving
 * every other setting at its default.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class RelacionamentoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUsePersonalizedFilter(false);
		return toolBar;
	}	
}
