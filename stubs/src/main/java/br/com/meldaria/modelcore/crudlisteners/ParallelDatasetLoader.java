// Stand-in for the ERP platform's data set loader used by CRUD listeners (loads a finder's records).
package br.com.meldaria.modelcore.crudlisteners;

import java.util.Collection;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Loads the records a finder selects, as the CRUD service's own load does (here on the calling
 * thread).
 */
public class ParallelDatasetLoader {

	public Collection loadData(FinderWrapper finder) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
}
