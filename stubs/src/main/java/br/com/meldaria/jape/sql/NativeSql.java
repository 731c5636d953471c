// Stand-in for the ERP platform's native SQL runner (real SQL over H2 with ? and :NAME parameters).
package br.com.meldaria.jape.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * SQL text built with {@link #appendSql(String)} or read with {@link #loadSql(Class, String)}, run on the
 * session's connection. Parameters: each {@code ?} takes the next value given to {@link #addParameter(Object)}
 * (a collection adds each element), each {@code :NAME} the value of {@link #setNamedParameter(String, Object)}.
 * The platform macros {@code nullValue(a, b)} and {@code onlyDate(d)} are translated to NVL and TRUNC.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private boolean reuseStatements;
	private int lastUpdateCount;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc == null ? new JdbcWrapper() : jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> baseClass, String resourceName) throws Exception {
		this(jdbc);
		loadSql(baseClass, resourceName);
	}

	// ------------------------------------------------------------------ text

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	/** The SQL text being built (callers may edit it in place). */
	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void resetSqlBuf() {
		sqlBuf.setLength(0);
	}

	/** Replaces the SQL text with the resource of that name in the class's package. */
	public void loadSql(Class<?> baseClass, String resourceName) throws Exception {
		sqlBuf.setLength(0);
		sqlBuf.append(loadSQLFromResource(baseClass, resourceName));
	}

	/** Reads a SQL resource from the class's package. */
	public static String loadSQLFromResource(Class<?> baseClass, String resourceName) throws Exception {
		try (InputStream in = baseClass.getResourceAsStream(resourceName)) {
			if (in == null) {
				throw new IOException("Recurso SQL não encontrado: " + baseClass.getPackage().getName().replace('.', '/') + "/" + resourceName);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Enables an optional block of the SQL text written as a comment whose first word is the block name,
	 * e.g. {@code /*CONSULTA_OS AND OS.TIPO = 'C' *}{@code /}: the comment marks and the name are removed,
	 * the rest stays. Blocks not enabled stay comments.
	 */
	public void removeSQLComment(String name) {
		String open = "/*" + name;
		int from = 0;
		while (true) {
			int start = sqlBuf.indexOf(open, from);
			if (start < 0) {
				return;
			}
			int after = start + open.length();
			if (after < sqlBuf.length() && (Character.isLetterOrDigit(sqlBuf.charAt(after)) || sqlBuf.charAt(after) == '_' || sqlBuf.charAt(after) == '.')) {
				from = after;
				continue;
			}
			int end = sqlBuf.indexOf("*/", after);
			if (end < 0) {
				return;
			}
			String body = sqlBuf.substring(after, end);
			sqlBuf.replace(start, end + 2, body);
			from = start + body.length();
		}
	}

	// ------------------------------------------------------------------ parameters

	public void addParameter(Object value) {
		if (value instanceof Collection) {
			parameters.addAll((Collection<?>) value);
		} else {
			parameters.add(value);
		}
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name.toUpperCase(Locale.ROOT), value);
	}

	/** Forgets the parameters given so far (the SQL text stays). */
	public void cleanParameters() {
		parameters.clear();
		namedParameters.clear();
	}

	public void setReuseStatements(boolean reuse) {
		this.reuseStatements = reuse;
	}

	public boolean isReuseStatements() {
		return reuseStatements;
	}

	// ------------------------------------------------------------------ execution

	public ResultSet executeQuery() throws Exception {
		return prepare(sqlBuf.toString(), parameters).executeQuery();
	}

	public ResultSet executeQuery(String sql) throws Exception {
		return prepare(sql, parameters).executeQuery();
	}

	public ResultSet executeQuery(StringBuffer sql) throws Exception {
		return executeQuery(sql.toString());
	}

	/** Runs the given SQL with the given positional parameters. */
	public ResultSet executeQuery(String sql, Collection<?> params) throws Exception {
		List<Object> all = new ArrayList<Object>();
		if (params != null) {
			for (Object p : params) {
				if (p instanceof Collection) {
					all.addAll((Collection<?>) p);
				} else {
					all.add(p);
				}
			}
		}
		return prepare(sql, all).executeQuery();
	}

	public ResultSet executeQuery(StringBuffer sql, Collection<?> params) throws Exception {
		return executeQuery(sql.toString(), params);
	}

	/** Runs the SQL text as an update (or DDL); answers whether any row was affected. */
	public boolean executeUpdate() throws Exception {
		return executeUpdate(sqlBuf.toString());
	}

	public boolean executeUpdate(String sql) throws Exception {
		PreparedStatement ps = prepare(sql, parameters);
		lastUpdateCount = ps.executeUpdate();
		return lastUpdateCount > 0;
	}

	/** Rows affected by the last update. */
	public int getUpdateCount() {
		return lastUpdateCount;
	}

	private PreparedStatement prepare(String sql, List<Object> positional) throws SQLException {
		List<Object> binds = new ArrayList<Object>();
		Connection conn = jdbc.getConnection();
		// ${user.name} names the owner of the platform's database objects: the connection's schema.
		String jdbcSql = parse(EntityDAO.translateMacros(sql.replace("${user.name}", conn.getSchema())), positional, binds);
		PreparedStatement ps;
		try {
			ps = conn.prepareStatement(jdbcSql);
		} catch (SQLException e) {
			throw new SQLException(e.getMessage() + "\nSQL: " + jdbcSql, e.getSQLState(), e.getErrorCode(), e);
		}
		statements.add(ps);
		if (jdbc.getMaxRows() > 0) {
			ps.setMaxRows(jdbc.getMaxRows());
		}
		for (int i = 0; i < binds.size(); i++) {
			EntityDAO.bindValue(ps, i + 1, binds.get(i));
		}
		return ps;
	}

	/** Turns :NAME into ? and lists the values in the order of the placeholders (literals and comments are skipped). */
	private String parse(String sql, List<Object> positional, List<Object> binds) throws SQLException {
		StringBuilder out = new StringBuilder(sql.length());
		int posIdx = 0;
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int j = i + 1;
				while (j < n) {
					if (sql.charAt(j) == '\'') {
						if (j + 1 < n && sql.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				out.append(sql, i, Math.min(j + 1, n));
				i = j;
				continue;
			}
			if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int j = sql.indexOf('\n', i);
				j = j < 0 ? n : j;
				out.append(sql, i, j);
				i = j - 1;
				continue;
			}
			if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int j = sql.indexOf("*/", i + 2);
				j = j < 0 ? n : j + 2;
				out.append(sql, i, j);
				i = j - 1;
				continue;
			}
			if (c == '?') {
				if (posIdx >= positional.size()) {
					throw new SQLException("Parâmetro " + (posIdx + 1) + " não informado\nSQL: " + sql);
				}
				binds.add(positional.get(posIdx++));
				out.append('?');
				continue;
			}
			if (c == ':' && i + 1 < n && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
					j++;
				}
				String name = sql.substring(i + 1, j).toUpperCase(Locale.ROOT);
				if (!namedParameters.containsKey(name)) {
					throw new SQLException("Parâmetro :" + name + " não informado\nSQL: " + sql);
				}
				binds.add(namedParameters.get(name));
				out.append('?');
				i = j - 1;
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	/** Closes the statements (and their result sets) this object opened. */
	public void close() {
		for (PreparedStatement ps : statements) {
			try {
				ps.close();
			} catch (SQLException ignored) {
				// already closed
			}
		}
		statements.clear();
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			sql.close();
		}
	}

	/** SELECT expression FROM table WHERE condition, as a timestamp (null when no row or a null value). */
	public static Timestamp getTimestamp(String expression, String table, String where, Object... params) throws Exception {
		NativeSql sql = new NativeSql(new JdbcWrapper());
		try {
			sql.appendSql("SELECT " + expression + " FROM " + table + (where == null ? "" : " WHERE " + where));
			if (params != null) {
				for (Object p : params) {
					sql.addParameter(p);
				}
			}
			ResultSet rs = sql.executeQuery();
			return rs.next() ? rs.getTimestamp(1) : null;
		} finally {
			sql.close();
		}
	}
}
