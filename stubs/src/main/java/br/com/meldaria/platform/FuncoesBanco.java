// Stand-in for the ERP platform's database functions (SNK_*), bound in H2 as aliases by platform-schema.sql.
package br.com.meldaria.platform;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database functions and macros the platform installs in the product's schema, written for H2 (each
 * is the target of a CREATE ALIAS).
 */
public final class FuncoesBanco {

	private FuncoesBanco() {
	}

	/** SNK_GET_COLUMNS_TABLE(table): the table's column names, comma-separated in column order. */
	public static String colunasTabela(Connection conn, String tabela) throws SQLException {
		StringBuilder colunas = new StringBuilder();
		try (ResultSet rs = conn.getMetaData().getColumns(null, conn.getSchema(), tabela.toUpperCase(), null)) {
			while (rs.next()) {
				if (colunas.length() > 0) {
					colunas.append(',');
				}
				colunas.append(rs.getString("COLUMN_NAME"));
			}
		}
		return colunas.toString();
	}

	/** yearMonth(date): the date's year and month as the number YYYYMM (null stays null). */
	public static java.math.BigDecimal anoMes(java.sql.Timestamp data) {
		if (data == null) {
			return null;
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(data.getTime());
		return java.math.BigDecimal.valueOf(c.get(java.util.Calendar.YEAR) * 100L + c.get(java.util.Calendar.MONTH) + 1);
	}
}
