// Stand-in for the ERP platform's plain SQL access over the persistence session's JDBC connection (used by the business subsystems).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs parameterised SQL on the connection of the current persistence session (the DWF facade's
 * JDBC wrapper), so the statements share its transaction.
 */
public final class AcessoBanco {

	private AcessoBanco() {
	}

	/**
	 * @return the rows of the query, each a map from upper-case column name to value (numbers as
	 *         BigDecimal).
	 */
	public static List<Map<String, Object>> consulta(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			Connection conn = jdbc.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				define(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							Object value = rs.getObject(i);
							if (value instanceof Number && !(value instanceof BigDecimal)) {
								value = new BigDecimal(value.toString());
							} else if (value instanceof java.sql.Date) {
								value = new Timestamp(((java.sql.Date) value).getTime());
							} else if (value instanceof java.sql.Clob) {
								java.sql.Clob clob = (java.sql.Clob) value;
								value = clob.getSubString(1, (int) clob.length());
							}
							row.put(md.getColumnLabel(i).toUpperCase(), value);
						}
						rows.add(row);
					}
					return rows;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * @return the first column of the first row, or null when there is no row.
	 */
	public static Object valor(String sql, Object... params) throws Exception {
		List<Map<String, Object>> rows = consulta(sql, params);
		if (rows.isEmpty() || rows.get(0).isEmpty()) {
			return null;
		}
		return rows.get(0).values().iterator().next();
	}

	/**
	 * @return the number of rows changed.
	 */
	public static int executa(String sql, Object... params) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			Connection conn = jdbc.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				define(ps, params);
				return ps.executeUpdate();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * @return the highest value of the numeric column plus one (1 for an empty table).
	 */
	public static BigDecimal proximoCodigo(String tabela, String coluna) throws Exception {
		Object max = valor("SELECT MAX(" + coluna + ") FROM " + tabela);
		return max == null ? BigDecimal.ONE : new BigDecimal(max.toString()).add(BigDecimal.ONE);
	}

	/**
	 * @return whether the table exists in the database.
	 */
	public static boolean existeTabela(String tabela) throws Exception {
		Object count = valor("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?", tabela.toUpperCase());
		return count != null && new BigDecimal(count.toString()).signum() > 0;
	}

	/**
	 * @return the SQL type (java.sql.Types) of each column of the table, by upper-case name.
	 */
	public static Map<String, Integer> tiposColunas(String tabela) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			Connection conn = jdbc.getConnection();
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tabela + " WHERE 1 = 0"); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Integer> tipos = new LinkedHashMap<String, Integer>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					tipos.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
				}
				return tipos;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * @return the upper-case column names of the entity's table.
	 */
	public static java.util.Set<String> colunasEntidade(String entidade) throws Exception {
		return new java.util.HashSet<String>(tiposColunas(br.com.meldaria.jape.metadata.EntityDefinitions.get(entidade).getTableName()).keySet());
	}

	/**
	 * Sets the property on the value object when its column is among the given ones; the entity's
	 * table may lack columns that are only informative.
	 */
	public static void define(java.util.Set<String> colunas, br.com.meldaria.jape.vo.DynamicVO vo, String campo, Object valor) throws Exception {
		if (colunas.contains(campo)) {
			vo.setProperty(campo, valor);
		}
	}

	/**
	 * @return for each column of the table, by upper-case name: SQL type, size (precision) and
	 *         whether it accepts null (1) or not (0).
	 */
	public static Map<String, int[]> metadadosColunas(String tabela) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			Connection conn = jdbc.getConnection();
			try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tabela + " WHERE 1 = 0"); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Map<String, int[]> colunas = new LinkedHashMap<String, int[]>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					colunas.put(md.getColumnName(i).toUpperCase(), new int[] { md.getColumnType(i), md.getPrecision(i),
							md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1 });
				}
				return colunas;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * @return the text converted to the Java type of the SQL type: BigDecimal for numbers, Timestamp
	 *         for dates ("yyyy-MM-dd[ HH:mm:ss]" or "dd/MM/yyyy[ HH:mm:ss]"), the text otherwise; null for
	 *         empty text.
	 */
	public static Object converte(String texto, Integer tipoSql) throws Exception {
		if (texto == null || texto.trim().length() == 0) {
			return null;
		}
		String t = texto.trim();
		if (tipoSql == null) {
			return t;
		}
		switch (tipoSql.intValue()) {
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.INTEGER:
		case java.sql.Types.BIGINT:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			return new BigDecimal(t.replace(",", "."));
		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			String[] formatos = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy" };
			for (String f : formatos) {
				try {
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(f);
					sdf.setLenient(false);
					return new Timestamp(sdf.parse(t).getTime());
				} catch (java.text.ParseException e) {
					// next format
				}
			}
			throw new Exception("Data inválida: " + t);
		default:
			return t;
		}
	}

	private static void define(PreparedStatement ps, Object[] params) throws Exception {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof char[]) {
				p = new String((char[]) p);
			} else if (p instanceof java.util.Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
				p = new Timestamp(((java.util.Date) p).getTime());
			}
			ps.setObject(i + 1, p);
		}
	}
}
