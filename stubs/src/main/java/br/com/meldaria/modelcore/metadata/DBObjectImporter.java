// Stand-in for the ERP platform's database object importer (checks that a stored procedure exists).
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Looks up database objects (procedures, functions) in the database's catalog.
 */
public class DBObjectImporter {

	/**
	 * @return whether a procedure or function of that name exists (name case ignored).
	 */
	public static boolean procedureExists(String nome, JdbcWrapper jdbc) throws Exception {
		if (nome == null || nome.trim().length() == 0) {
			return false;
		}
		Connection conn = jdbc.getConnection();
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME) = ?")) {
			ps.setString(1, nome.trim().toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}
}
