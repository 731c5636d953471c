// Stand-in for the ERP platform's SQL helper handed to user formulas (bound to the session's JDBC wrapper).
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EasySQL {

	private final JdbcWrapper jdbc;

	public EasySQL(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}
}
