// Stand-in for the ERP platform's dynamic finder (entity name, where clause with this. and ?, arguments, order).
package br.com.meldaria.jape.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search over an entity: {@code this.FIELD} names the entity's columns (and {@code this.Relation.FIELD}
 * those of related entities), {@code ?} takes the arguments in order.
 */
public class FinderWrapper {

	private final String entityName;
	private String where;
	private Object[] values;
	private String orderBy;
	private int maxResults = -1;
	private final Map<String, String> additionalTables = new LinkedHashMap<String, String>();

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, (Object[]) null);
	}

	public FinderWrapper(String entityName, String where, Object... values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values;
	}

	/**
	 * A search naming the alias of the entity's table; null keeps the default alias {@code this},
	 * the only one this persistence resolves.
	 */
	public FinderWrapper(String entityName, String alias, String where, Object[] values) {
		this(entityName, where, values);
		if (alias != null && !"this".equals(alias)) {
			throw new IllegalArgumentException("Alias de finder não suportado: " + alias);
		}
	}

	public FinderWrapper(String entityName, String where, Collection<?> values) {
		this(entityName, where, values == null ? null : values.toArray());
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/** Maximum rows returned (zero or negative: no limit). */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/** Extra tables of a compiled finder, alias -> table (their join conditions are in the where). */
	public Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public String toString() {
		return entityName + " WHERE " + where;
	}
}
