// Stand-in for the ERP platform's finder listener (registered per entity; may change a finder before it runs).
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

public interface FinderListener {

	void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception;
}
