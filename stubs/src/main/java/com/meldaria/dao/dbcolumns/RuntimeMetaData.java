// Stand-in for the ERP platform's legacy DAO runtime metadata (one per entity bean class: table, columns, key, joins).
package com.meldaria.dao.dbcolumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a legacy entity bean class maps: its table, its columns in field order (each column's
 * index is its position in the bean's DBColumn array), the key columns in key order and the
 * joined tables that lookup columns come from.
 */
public class RuntimeMetaData {

	/** Database the entity is stored in. Type 0 is Oracle (the stand-in runs H2 in Oracle mode). */
	public static class DatabaseInfo {
		private final int databaseType;

		public DatabaseInfo(int databaseType) {
			this.databaseType = databaseType;
		}

		public int getDatabaseType() {
			return databaseType;
		}
	}

	/** One mapped column. */
	public static class Column {
		public final String fieldName;
		public final String name;
		public final String tableAlias;
		public final String sqlColumn;
		public final DBColumnMetaData meta;

		Column(String fieldName, String name, DBColumnMetaData meta) {
			this.fieldName = fieldName;
			this.name = name;
			this.meta = meta;
			this.tableAlias = meta.getTableAlias();
			this.sqlColumn = meta.getMappingColumn() != null ? meta.getMappingColumn().toUpperCase() : name;
		}

		/** True when the column belongs to the entity's own table. */
		public boolean isOwn() {
			return tableAlias == null;
		}
	}

	private final String tableName;
	private final DatabaseInfo databaseInfo = new DatabaseInfo(0);
	private final List<Column> columns = new ArrayList<Column>();
	private final Map<String, Integer> fieldIndexByName = new HashMap<String, Integer>();
	private final List<Integer> keyIndexes = new ArrayList<Integer>();
	private final String fromClause;
	private final List<String> joinedAliases = new ArrayList<String>();

	/**
	 * @param tableName the entity's table
	 * @param fieldNames names of the bean's DBColumn fields, in declaration order
	 * @param metas metadata of each of those fields, same order
	 */
	public RuntimeMetaData(String tableName, List<String> fieldNames, List<DBColumnMetaData> metas) {
		this.tableName = tableName.toUpperCase();
		Map<Integer, Integer> keys = new java.util.TreeMap<Integer, Integer>();
		for (int i = 0; i < fieldNames.size(); i++) {
			String field = fieldNames.get(i);
			String name = (field.startsWith("map") ? field.substring(3) : field).toUpperCase();
			Column col = new Column(field, name, metas.get(i));
			columns.add(col);
			fieldIndexByName.put(name, Integer.valueOf(i));
			if (col.isOwn() && col.meta.getPKIndex() >= 0) {
				keys.put(Integer.valueOf(col.meta.getPKIndex()), Integer.valueOf(i));
			}
		}
		keyIndexes.addAll(keys.values());
		this.fromClause = buildFrom();
	}

	/**
	 * FROM clause with the entity's table (under its own name) and an outer join for every
	 * joined table that supplies a column, each after the table its link column lives on.
	 */
	private String buildFrom() {
		Map<String, String> physical = new LinkedHashMap<String, String>();
		for (Column c : columns) {
			if (!c.isOwn()) {
				physical.put(c.tableAlias.toUpperCase(), c.meta.getTable().toUpperCase());
			}
		}
		StringBuilder from = new StringBuilder(tableName);
		List<String> joined = joinedAliases;
		joined.add(tableName);
		boolean progress = true;
		while (progress && joined.size() < physical.size() + 1) {
			progress = false;
			for (Column link : columns) {
				if (link.meta.getForeignAlias() == null) {
					continue;
				}
				String target = link.meta.getForeignAlias().toUpperCase();
				String owner = link.isOwn() ? tableName : link.tableAlias.toUpperCase();
				if (!physical.containsKey(target) || joined.contains(target) || !joined.contains(owner)) {
					continue;
				}
				String foreignCol = link.meta.getForeignColumn() != null ? link.meta.getForeignColumn().toUpperCase() : link.sqlColumn;
				String table = physical.get(target);
				from.append(" LEFT OUTER JOIN ").append(table);
				if (!table.equals(target)) {
					from.append(' ').append(target);
				}
				from.append(" ON ").append(target).append('.').append(foreignCol).append(" = ").append(owner).append('.').append(link.sqlColumn);
				joined.add(target);
				progress = true;
			}
		}
		return from.toString();
	}

	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	/** Column name (upper case) to its index in the bean's DBColumn array. */
	public Map getFieldIndexByName() {
		return Collections.unmodifiableMap(fieldIndexByName);
	}

	public String getTableName() {
		return tableName;
	}

	public List<Column> getColumns() {
		return columns;
	}

	/** Indexes (into the column list) of the key columns, in key order. */
	public List<Integer> getKeyIndexes() {
		return keyIndexes;
	}

	public String getFromClause() {
		return fromClause;
	}

	/** True when the column can be read: its table is the entity's own or is joined. */
	public boolean isReadable(Column c) {
		return c.isOwn() || joinedAliases.contains(c.tableAlias.toUpperCase());
	}

	/** Qualified SQL expression of a column. */
	public String qualified(Column c) {
		return (c.isOwn() ? tableName : c.tableAlias.toUpperCase()) + "." + c.sqlColumn;
	}
}
