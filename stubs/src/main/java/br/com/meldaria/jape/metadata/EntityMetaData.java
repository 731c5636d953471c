// Stand-in for the ERP platform's entity metadata (one entity of the entity definitions: table, keys, relations, listeners).
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity as declared in {@code mgeserv-entities.xml}: its table, key columns in key order, its
 * relations and the class names of the listeners registered on it.
 */
public class EntityMetaData {

	/** A named relation to another entity: to one row (reference) or to many (collection). */
	public static class Relation {
		private final String name;
		private final String targetEntity;
		private final boolean collection;
		private final String[] localFields;
		private final String[] targetFields;
		private final boolean cascade;

		public Relation(String name, String targetEntity, boolean collection, String[] localFields, String[] targetFields,
				boolean cascade) {
			this.name = name;
			this.targetEntity = targetEntity;
			this.collection = collection;
			this.localFields = localFields;
			this.targetFields = targetFields;
			this.cascade = cascade;
		}

		public String getName() {
			return name;
		}

		public String getTargetEntity() {
			return targetEntity;
		}

		public boolean isCollection() {
			return collection;
		}

		public String[] getLocalFields() {
			return localFields.clone();
		}

		public String[] getTargetFields() {
			return targetFields.clone();
		}

		/** For collections: detail rows are removed with the master row. */
		public boolean isCascade() {
			return cascade;
		}
	}

	private final String name;
	private final String table;
	private final List<String> keyFields;
	private final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();
	private final List<String> listenerClasses = new ArrayList<String>();
	private final List<String> crudListenerClasses = new ArrayList<String>();
	private final List<String> finderListenerClasses = new ArrayList<String>();
	private final List<String> dynaformHelperClasses = new ArrayList<String>();
	private final List<String> voInterfaces = new ArrayList<String>();
	private String criteria;
	private String keyGenerator;

	public EntityMetaData(String name, String table, List<String> keyFields) {
		this.name = name;
		this.table = table;
		this.keyFields = Collections.unmodifiableList(new ArrayList<String>(keyFields));
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return table;
	}

	/** Key columns, in key order. */
	public List<String> getKeyFields() {
		return keyFields;
	}

	public boolean isKeyField(String field) {
		for (String k : keyFields) {
			if (k.equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	public Relation getRelation(String relationName) {
		Relation r = relations.get(relationName);
		if (r == null) {
			for (Relation each : relations.values()) {
				if (each.getName().equalsIgnoreCase(relationName)) {
					return each;
				}
			}
		}
		return r;
	}

	public Map<String, Relation> getRelations() {
		return Collections.unmodifiableMap(relations);
	}

	public void addRelation(Relation relation) {
		relations.put(relation.getName(), relation);
	}

	/** PersistenceEventAdapter subclasses fired on create, save and remove. */
	public List<String> getListenerClasses() {
		return listenerClasses;
	}

	/** CRUD-service listeners (called by the generic CRUD load/save). */
	/** The fixed criteria of the entity or of a screen instance of a table (facade finders and generic CRUD load), or null. */
	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	/** The {@code com.meldaria.dao.KeyGenerator} class numbering the entity's own key part, or null (MAX + 1). */
	public String getKeyGenerator() {
		return keyGenerator;
	}

	public void setKeyGenerator(String keyGenerator) {
		this.keyGenerator = keyGenerator;
	}

	public List<String> getCrudListenerClasses() {
		return crudListenerClasses;
	}

	/** FinderListener implementations called before each finder on this entity. */
	public List<String> getFinderListenerClasses() {
		return finderListenerClasses;
	}

	/** Dynamic-form helpers of the entity's screen (DynaformHelperAdapter subclasses). */
	public List<String> getDynaformHelperClasses() {
		return dynaformHelperClasses;
	}

	/** Value-object interfaces (e.g. {@code ...vo.EtapaProjetoVO}) the entity's value objects implement. */
	public List<String> getVOInterfaces() {
		return voInterfaces;
	}

	public String toString() {
		return name + "(" + table + ")";
	}
}
