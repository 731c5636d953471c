// Stand-in for the ERP platform's legacy DAO finder parameter binder.
package com.meldaria.dao;

import java.sql.PreparedStatement;

/**
 * Binds the parameters of a finder's where clause.
 */
public interface PreparedStatementParameterFiller {

	/**
	 * @param pstm the finder statement
	 * @param paramIndex index of the first placeholder of the where clause
	 */
	void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception;
}
