// Stand-in for the ERP platform's legacy DAO primary-key generator contract.
package com.meldaria.dao;

import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.sql.Connection;

/**
 * Generates the value of a key column before an insert, named by the column's key role.
 */
public interface KeyGenerator {

	/**
	 * @param conn connection of the running transaction
	 * @param dbColumns the entity's columns, indexed as in {@link RuntimeMetaData#getFieldIndexByName()}
	 * @param meta the entity's metadata
	 * @return the key value
	 */
	Object generate(Connection conn, DBColumn[] dbColumns, RuntimeMetaData meta) throws Exception;
}
