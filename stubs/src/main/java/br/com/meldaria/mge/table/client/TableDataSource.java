// Stand-in for the ERP platform's table data source contract (implemented by table facades).
package br.com.meldaria.mge.table.client;

/**
 * What the platform's table component asks of a table facade: the table (grid) definition a user
 * saved for a table, and saving it.
 */
public interface TableDataSource {

	/** @return the definition the user saved for the table, or null when there is none. */
	String getTableDefinition(String tableID, int userCode) throws Exception;

	/** Saves the user's definition of the table. */
	void saveTableDefinition(String tableID, int userCode, String tableDefinition) throws Exception;
}
