// Stand-in for the ERP platform's metadata of one entity in a CRUD data set (its fields and their attributes).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one entity of a data set: field number (NUCAMPO) to its attributes by name
 * ("visivel", ...), and field name to field number.
 */
public class DataSetEntity {

	private final Map<BigDecimal, Map<String, AtributoCampo>> attributesByField = new LinkedHashMap<BigDecimal, Map<String, AtributoCampo>>();

	private final Map<String, BigDecimal> fieldsByName = new LinkedHashMap<String, BigDecimal>();

	/** Field number to its attributes (attribute name to AtributoCampo). */
	public Map<BigDecimal, Map<String, AtributoCampo>> getAttributesByField() {
		return attributesByField;
	}

	/** Field name to field number. */
	public Map<String, BigDecimal> getFieldsByName() {
		return fieldsByName;
	}

	/** Takes the field out of the data set, so the client neither shows nor sends it. */
	public void removeField(String name) {
		BigDecimal numero = fieldsByName.remove(name);
		if (numero != null) {
			attributesByField.remove(numero);
		}
	}
}
