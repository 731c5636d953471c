// Stand-in for the ERP platform's metadata of a CRUD data set (its entities by path).
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entities of a screen's data set, by path ("Contrato", "ItemOSDocAssinados.DocumentoAssinado"...).
 */
public class DataSet {

	private final Map<String, DataSetEntity> entities = new LinkedHashMap<String, DataSetEntity>();

	/** Entities by path; CRUD listeners may change them before the metadata goes to the client. */
	public Map<String, DataSetEntity> getEntities() {
		return entities;
	}
}
