// Stand-in for the ERP platform's data dictionary lookups (fields of an entity, from its table's columns).
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.modelcore.util.AcessoBanco;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field metadata of entities. The fields are the columns of the entity's table; each gets the user
 * type of its SQL type and its size, is visible, and is read-only when it is part of the key. A
 * column named like a to-one relation's local column gets that relation as search relation. No
 * descriptions or option lists are registered here, so the description is the column name.
 */
public class DataDictionaryUtils {

	/**
	 * @return the entity's fields by name, in column order.
	 * @throws Exception when the entity is unknown.
	 */
	public static Map<String, FieldMetadata> getFieldsMetadataByName(String entityName) throws Exception {
		EntityMetaData entity = EntityDefinitions.get(entityName);
		Map<String, int[]> colunas = AcessoBanco.metadadosColunas(entity.getTableName());
		Map<String, FieldMetadata> campos = new LinkedHashMap<String, FieldMetadata>();
		for (Map.Entry<String, int[]> coluna : colunas.entrySet()) {
			String nome = coluna.getKey();
			int[] md = coluna.getValue();
			FieldMetadata.SearchMetadata search = null;
			for (EntityMetaData.Relation rel : entity.getRelations().values()) {
				if (!rel.isCollection() && rel.getLocalFields().length == 1 && rel.getLocalFields()[0].equalsIgnoreCase(nome)) {
					search = new FieldMetadata.SearchMetadata(rel.getName());
					break;
				}
			}
			boolean chave = false;
			for (String key : entity.getKeyFields()) {
				chave |= key.equalsIgnoreCase(nome);
			}
			campos.put(nome, new FieldMetadata(nome, nome, tipoUsuario(md[0]), md[1], chave, true, search));
		}
		return campos;
	}

	/**
	 * @return the field of the entity, or null when the entity has no such field.
	 */
	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		return getFieldsMetadataByName(entityName).get(fieldName.toUpperCase());
	}

	private static String tipoUsuario(int tipoSql) {
		switch (tipoSql) {
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "I";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "F";
		case Types.DATE:
			return "D";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case Types.TIME:
			return "H";
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
			return "C";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "B";
		default:
			return "S";
		}
	}
}
