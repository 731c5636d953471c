// Stand-in for the ERP platform's toolbar settings of a dynamic form.
package br.com.meldaria.modelcore.util;

/**
 * Toolbar settings of a dynamic form (screen).
 */
public class DynaformToolBarManager {

	private boolean usePersonalizedFilter = true;

	public boolean isUsePersonalizedFilter() {
		return usePersonalizedFilter;
	}

	/** Whether the toolbar offers the user's personalised filters. */
	public void setUsePersonalizedFilter(boolean usePersonalizedFilter) {
		this.usePersonalizedFilter = usePersonalizedFilter;
	}
}
