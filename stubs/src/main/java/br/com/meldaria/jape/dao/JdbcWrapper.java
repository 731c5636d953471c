// Stand-in for the ERP platform's JDBC wrapper (statements over the session's H2 connection).
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Gives access to the current persistence session's connection. Statements made through a wrapper are
 * closed by {@link #closeSession()}; the connection itself belongs to the session.
 */
public class JdbcWrapper {

	/** Dialect code of the database: 0 is Oracle (H2 runs in Oracle mode). */
	public static final int ORACLE_DIALECT = 0;

	private final List<Statement> statements = new ArrayList<Statement>();
	private int maxRows = 0;
	private boolean translateMacros;
	private int sessionDepth;

	public JdbcWrapper() {
	}

	/** The current session's connection (auto-commit outside a transaction). */
	public Connection getConnection() throws SQLException {
		return JapeSession.getConnection();
	}

	public void openSession() throws SQLException {
		sessionDepth++;
		getConnection();
	}

	/** Closes the statements made through this wrapper when the last openSession is matched. */
	public void closeSession() {
		if (sessionDepth > 0) {
			sessionDepth--;
		}
		if (sessionDepth == 0) {
			for (Statement st : statements) {
				try {
					st.close();
				} catch (SQLException ignored) {
					// already closed
				}
			}
			statements.clear();
		}
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(EntityDAO.translateMacros(sql));
		if (maxRows > 0) {
			ps.setMaxRows(maxRows);
		}
		register(ps);
		return ps;
	}

	/** A statement for queries: scrollable and read-only. */
	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(EntityDAO.translateMacros(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		if (maxRows > 0) {
			ps.setMaxRows(maxRows);
		}
		register(ps);
		return ps;
	}

	void register(Statement st) {
		statements.add(st);
	}

	/** Rows a query may bring (zero or negative: no limit). */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getMaxRows() {
		return maxRows;
	}

	/** The platform macros (nullValue, onlyDate) are always translated by the stand-in; the flag is kept. */
	public void setTranslateMacros(boolean translateMacros) {
		this.translateMacros = translateMacros;
	}

	public boolean isTranslateMacros() {
		return translateMacros;
	}

	public int getDialect() {
		return ORACLE_DIALECT;
	}
}
