// Stand-in for the ERP platform's base of dynamic-form helpers (hooks on a screen's data set and toolbar).
package br.com.meldaria.modelcore.dynaform;

import org.jdom.Element;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

/**
 * Hooks a screen built from an entity's data set may register: change the data set description
 * before it is used, and give the toolbar settings. Nothing changes here.
 */
public class DynaformHelperAdapter {

	/** May add entities and fields to the data set description. */
	public void visitDataSetElement(Element dataSet) throws Exception {
	}

	/** The toolbar settings of the form; null keeps the defaults. */
	public DynaformToolBarManager getToolBarManager() throws Exception {
		return null;
	}
}
