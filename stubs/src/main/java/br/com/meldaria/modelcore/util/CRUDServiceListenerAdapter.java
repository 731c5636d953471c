// Stand-in for the ERP platform's base of CRUD-service listeners (hooks of the generic CRUD load, registered per entity).
package br.com.meldaria.modelcore.util;

import java.util.Collection;

import org.jdom.Element;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Hooks the generic CRUD service calls around loading an entity's records, in this order:
 * {@link #beforeFind}, {@link #loadCustomData} (a non-null result replaces the finder's records),
 * {@link #beforeLoadRecord} per record, {@link #afterResult}, then
 * {@link #interceptEntitiesElement} per record element written to the response. Metadata of the
 * data set passes through {@link #interceptMetadata} and {@link #interceptMetadataFields}. Every
 * hook does nothing here.
 */
public class CRUDServiceListenerAdapter {

	/** Columns the client shows apart from the entity's fields (filled by subclasses). */
	protected Collection standAloneColumns;

	public void beforeFind(FinderWrapper finder) throws Exception {
	}

	/** Records to use instead of the finder's; null keeps the finder's. */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	public void afterResult(Collection result) throws Exception {
	}

	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
	}

	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		return dataSetMetadata;
	}

	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
	}
}
