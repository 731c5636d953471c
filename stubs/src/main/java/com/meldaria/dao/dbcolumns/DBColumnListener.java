// Stand-in for the ERP platform's legacy DAO column listener (transforms a value before it is stored in a column).
package com.meldaria.dao.dbcolumns;

/**
 * Hook called by {@link DBColumn#setData(Object)} before the value is kept.
 */
public interface DBColumnListener {

	/**
	 * Returns the value that the column keeps in place of the given one.
	 */
	Object processSetValue(Object columnValue);
}
