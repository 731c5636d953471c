// Stand-in for the ERP platform's entity property descriptor (a column of the entity, from the database metadata).
package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;

public class EntityPropertyDescriptor {

	/** The dictionary field behind a property; columns named AD_* are the additional (user-created) fields. */
	public static class FieldDescriptor {
		private final String name;
		private final Map<String, Object> userObject = new HashMap<String, Object>();

		public FieldDescriptor(String name) {
			this.name = name;
			userObject.put("adicional", name.toUpperCase().startsWith("AD_") ? "S" : "N");
		}

		public String getName() {
			return name;
		}

		public Object getUserObject() {
			return userObject;
		}
	}

	private final FieldDescriptor field;
	private final DBColumnMetadata columnMetadata;

	public EntityPropertyDescriptor(DBColumnMetadata columnMetadata) {
		this.columnMetadata = columnMetadata;
		this.field = new FieldDescriptor(columnMetadata.getColumnName());
	}

	public FieldDescriptor getField() {
		return field;
	}

	public String getName() {
		return field.getName();
	}

	public DBColumnMetadata getColumnMetadata() {
		return columnMetadata;
	}
}
