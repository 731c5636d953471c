// Stand-in for the ERP platform's entity DAO (reads and writes an entity's table over H2, firing the entity's listeners).
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

/**
 * Persistence of one entity: its table and key come from the entity definitions, its columns from the
 * database. Inserts, updates and deletes fire the listeners registered on the entity (before/after) and
 * run in a transaction of their own, or as a savepoint of the transaction already running.
 */
public class EntityDAO {

	private static final Map<String, EntityDAO> INSTANCES = new ConcurrentHashMap<String, EntityDAO>();

	private static final Map<String, Map<String, DBColumnMetadata>> COLUMNS = new ConcurrentHashMap<String, Map<String, DBColumnMetadata>>();

	private final EntityMetaData metaData;
	private volatile long lastCacheInvalidateTime;

	protected EntityDAO(EntityMetaData metaData) {
		this.metaData = metaData;
	}

	/** The DAO of an entity named in the entity definitions. */
	public static EntityDAO getInstance(String entityName) {
		EntityDAO dao = INSTANCES.get(entityName);
		if (dao == null) {
			dao = new EntityDAO(EntityDefinitions.get(entityName));
			INSTANCES.put(entityName, dao);
		}
		return dao;
	}

	public EntityMetaData getMetaData() {
		return metaData;
	}

	public String getEntityName() {
		return metaData.getName();
	}

	public String getTableName() {
		return metaData.getTableName();
	}

	/** Database type of the entity's data source: 0, Oracle (H2 in Oracle mode). */
	public int getDatabaseType() {
		return JdbcWrapper.ORACLE_DIALECT;
	}

	public JdbcWrapper buildJdbcWrapper() {
		return new JdbcWrapper();
	}

	/** Records when callers invalidated cached rows of this entity (the stand-in keeps no row cache). */
	public void setLastCacheInvalidateTime(long time) {
		this.lastCacheInvalidateTime = time;
	}

	public long getLastCacheInvalidateTime() {
		return lastCacheInvalidateTime;
	}

	// ------------------------------------------------------------------ columns

	/** Columns of the entity's table by upper-case name, in table order. */
	public Map<String, DBColumnMetadata> getColumns() throws SQLException {
		String table = getTableName().toUpperCase(Locale.ROOT);
		Map<String, DBColumnMetadata> cols = COLUMNS.get(table);
		if (cols == null) {
			cols = new LinkedHashMap<String, DBColumnMetadata>();
			DatabaseMetaData dmd = JapeSession.getConnection().getMetaData();
			try (ResultSet rs = dmd.getColumns(null, null, table, null)) {
				while (rs.next()) {
					if (!"PUBLIC".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
						continue;
					}
					String name = rs.getString("COLUMN_NAME");
					cols.put(name.toUpperCase(Locale.ROOT), new DBColumnMetadata(name, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
							rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
							rs.getString("COLUMN_DEF")));
				}
			}
			if (cols.isEmpty()) {
				throw new SQLException("Tabela " + table + " da entidade " + getEntityName() + " não existe no banco (mgeserv-schema.sql)");
			}
			cols = Collections.unmodifiableMap(cols);
			COLUMNS.put(table, cols);
		}
		return cols;
	}

	public DBColumnMetadata getColumn(String name) throws SQLException {
		return getColumns().get(name.toUpperCase(Locale.ROOT));
	}

	/** Column names of the entity's table. */
	public Collection<String> getColumnNames() {
		try {
			List<String> names = new ArrayList<String>();
			for (DBColumnMetadata c : getColumns().values()) {
				names.add(c.getColumnName());
			}
			return names;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public boolean columnExistsAtDatabase(String columnName) throws Exception {
		return getColumn(columnName) != null;
	}

	/** Property descriptors of the entity's fields. */
	public class SQLProvider {
		public Map<String, EntityPropertyDescriptor> getAllFieldsByName() throws Exception {
			Map<String, EntityPropertyDescriptor> result = new LinkedHashMap<String, EntityPropertyDescriptor>();
			for (DBColumnMetadata c : getColumns().values()) {
				result.put(c.getColumnName(), new EntityPropertyDescriptor(c));
			}
			return result;
		}

		/** Fields stored in the table (every field of the stand-in is a column). */
		public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() throws Exception {
			return getAllFieldsByName();
		}
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider();
	}

	// ------------------------------------------------------------------ value conversion

	/** Converts a value (usually text from a request) to the Java type of a field. */
	public Object getFieldTypedValue(Object value, String fieldName) throws Exception {
		DBColumnMetadata col = getColumn(fieldName);
		if (col == null) {
			throw new PersistenceException("Campo " + fieldName + " não existe na entidade " + getEntityName());
		}
		return toColumnType(col, value);
	}

	/** Converts text to the Java type of the descriptor's field; empty text gives null. */
	public static Object convertToPrimitive(EntityPropertyDescriptor epd, String text, boolean emptyAsNull) throws Exception {
		if (text == null || (emptyAsNull && text.trim().length() == 0)) {
			return null;
		}
		return toColumnType(epd.getColumnMetadata(), text);
	}

	static Object toColumnType(DBColumnMetadata col, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String && ((String) value).trim().length() == 0 && !col.isCharacter()) {
			return null;
		}
		if (col.isNumeric()) {
			if (value instanceof String) {
				String s = ((String) value).trim();
				if (s.indexOf(',') >= 0) {
					s = s.replace(".", "").replace(',', '.');
				}
				return new BigDecimal(s);
			}
			return DynamicVOImpl.toBigDecimal(value);
		}
		if (col.isDate()) {
			return DynamicVOImpl.toTimestamp(value);
		}
		if (col.isClob()) {
			return DynamicVOImpl.toStringValue(value).toCharArray();
		}
		if (col.isBinary()) {
			return value instanceof byte[] ? value : DynamicVOImpl.toStringValue(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "S" : "N";
		}
		return DynamicVOImpl.toStringValue(value);
	}

	/** Binds a value to a statement parameter according to the column type. */
	static void bind(PreparedStatement ps, int index, DBColumnMetadata col, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, col == null ? Types.VARCHAR : col.getSqlType());
			return;
		}
		if (col != null) {
			value = toColumnType(col, value);
			if (value == null) {
				ps.setNull(index, col.getSqlType());
				return;
			}
		}
		bindValue(ps, index, value);
	}

	/** Binds a value of any of the types value objects hold. */
	public static void bindValue(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, Types.NULL);
		} else if (value instanceof char[]) {
			ps.setString(index, new String((char[]) value));
		} else if (value instanceof byte[]) {
			ps.setBytes(index, (byte[]) value);
		} else if (value instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) value);
		} else if (value instanceof java.util.Date) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof Boolean) {
			ps.setString(index, ((Boolean) value).booleanValue() ? "S" : "N");
		} else if (value instanceof Character) {
			ps.setString(index, value.toString());
		} else {
			ps.setObject(index, value);
		}
	}

	/** Reads a column the way value objects hold it: numbers as BigDecimal, dates as Timestamp, CLOB as char[]. */
	public static Object readValue(ResultSet rs, int index, int sqlType) throws SQLException {
		Object value;
		switch (sqlType) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			value = rs.getBigDecimal(index);
			break;
		case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE:
			value = rs.getTimestamp(index);
			break;
		case Types.CLOB: case Types.NCLOB: {
			String s = rs.getString(index);
			value = s == null ? null : s.toCharArray();
			break;
		}
		case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
			value = rs.getBytes(index);
			break;
		case Types.BOOLEAN: case Types.BIT:
			value = rs.getObject(index);
			break;
		default:
			value = rs.getString(index);
		}
		return rs.wasNull() ? null : value;
	}

	// ------------------------------------------------------------------ value objects

	/** A new value object of the entity holding every column: its default value, or null. */
	public DynamicVO getDefaultValueObjectInstance() throws Exception {
		DynamicVO vo = DynamicVOImpl.newInstance(getEntityName());
		DynamicVOImpl impl = DynamicVOImpl.unwrap(vo);
		for (DBColumnMetadata c : getColumns().values()) {
			impl.setLoadedProperty(c.getColumnName(), null);
		}
		applyDefaults(vo, false);
		return vo;
	}

	/** Fills the value object's empty columns with the columns' default values. */
	public void populateDeattachedValueObject(DynamicVO vo, Object reserved, boolean onlyEmpty) throws Exception {
		applyDefaults(vo, true);
	}

	private void applyDefaults(DynamicVO vo, boolean onlyEmpty) throws SQLException {
		List<DBColumnMetadata> withDefault = new ArrayList<DBColumnMetadata>();
		StringBuilder sql = new StringBuilder("SELECT ");
		for (DBColumnMetadata c : getColumns().values()) {
			if (c.getDefaultExpression() != null && (!onlyEmpty || vo.getProperty(c.getColumnName()) == null)) {
				if (!withDefault.isEmpty()) {
					sql.append(", ");
				}
				sql.append(c.getDefaultExpression());
				withDefault.add(c);
			}
		}
		if (withDefault.isEmpty()) {
			return;
		}
		sql.append(" FROM DUAL");
		try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql.toString()); ResultSet rs = ps.executeQuery()) {
			rs.next();
			for (int i = 0; i < withDefault.size(); i++) {
				vo.setProperty(withDefault.get(i).getColumnName(), readValue(rs, i + 1, withDefault.get(i).getSqlType()));
			}
		}
	}

	/** The key of the row the value object describes, from its key columns. */
	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		List<String> keys = metaData.getKeyFields();
		Object[] values = new Object[keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = vo.getProperty(keys.get(i));
		}
		return new EntityPrimaryKey(values);
	}

	/**
	 * The key described by an XML element: each key column as an attribute or child element of that name
	 * (or, when the element has no such item, its text for a single-column key).
	 */
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(org.jdom.Element elem) throws Exception {
		List<String> keys = metaData.getKeyFields();
		Object[] values = new Object[keys.size()];
		for (int i = 0; i < values.length; i++) {
			String key = keys.get(i);
			String text = elem.getAttributeValue(key);
			if (text == null && elem.getChild(key) != null) {
				text = elem.getChild(key).getTextTrim();
			}
			if (text == null && values.length == 1 && elem.getChildren().isEmpty() && elem.getTextTrim().length() > 0) {
				text = elem.getTextTrim();
			}
			if (text == null || text.trim().length() == 0) {
				throw new PersistenceException("Chave " + key + " da entidade " + getEntityName() + " não informada no elemento <" + elem.getName() + ">");
			}
			values[i] = getFieldTypedValue(text.trim(), key);
		}
		return new EntityPrimaryKey(values);
	}

	private DynamicVO readRow(ResultSet rs) throws Exception {
		ResultSetMetaData rmd = rs.getMetaData();
		DynamicVO vo = DynamicVOImpl.newInstance(getEntityName());
		DynamicVOImpl impl = DynamicVOImpl.unwrap(vo);
		for (int i = 1; i <= rmd.getColumnCount(); i++) {
			impl.setLoadedProperty(rmd.getColumnLabel(i), readValue(rs, i, rmd.getColumnType(i)));
		}
		vo.setPrimaryKey(getPrimaryKeyFromValueObject(vo));
		fire(PersistenceEvent.LOAD, vo, null, null);
		return vo;
	}

	// ------------------------------------------------------------------ queries

	private String keyWhere(String alias) {
		StringBuilder sb = new StringBuilder();
		for (String k : metaData.getKeyFields()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(alias == null ? "" : alias + ".").append(k).append(" = ?");
		}
		return sb.toString();
	}

	private Object[] keyValues(Object key) throws PersistenceException {
		Object[] values;
		if (key instanceof EntityPrimaryKey) {
			values = ((EntityPrimaryKey) key).getValues();
		} else if (key instanceof Object[]) {
			values = (Object[]) key;
		} else {
			values = new Object[] { key };
		}
		if (values.length != metaData.getKeyFields().size()) {
			throw new PersistenceException("Chave de " + getEntityName() + " requer " + metaData.getKeyFields().size() + " valor(es) "
					+ metaData.getKeyFields() + ": " + Arrays.toString(values));
		}
		return values;
	}

	/** The row with the given key (EntityPrimaryKey, Object[] or a single value), or null. */
	public DynamicVO findByPrimaryKey(Object key) throws Exception {
		Object[] values = keyValues(key);
		String sql = "SELECT * FROM " + getTableName() + " WHERE " + keyWhere(null);
		try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				bind(ps, i + 1, getColumn(metaData.getKeyFields().get(i)), values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? readRow(rs) : null;
			}
		}
	}

	/** Like {@link #findByPrimaryKey(Object)} but fails when there is no such row. */
	public DynamicVO findByPrimaryKeyRequired(Object key) throws Exception {
		DynamicVO vo = findByPrimaryKey(key);
		if (vo == null) {
			throw new javax.ejb.ObjectNotFoundException("Registro não encontrado: " + getEntityName() + " " + Arrays.toString(keyValues(key)));
		}
		return vo;
	}

	/** Rows matching a finder (its listeners run first). */
	public List<DynamicVO> find(FinderWrapper finder) throws Exception {
		for (Object l : EntityDefinitions.getListenerInstances(metaData.getFinderListenerClasses())) {
			((FinderListener) l).beforeExecute(metaData, finder);
		}
		CompiledCriteria cc = compile(finder.getWhere(), null, finder.getValues());
		String alias = alias(null);
		StringBuilder sql = new StringBuilder("SELECT ").append(alias).append(".* FROM ").append(getTableName()).append(' ').append(alias);
		if (cc.getFrom() != null) {
			sql.append(cc.getFrom());
		}
		for (Map.Entry<String, String> t : finder.getAdditionalTables().entrySet()) {
			sql.append(", ").append(t.getValue()).append(' ').append(t.getKey());
		}
		if (cc.getWhere() != null && cc.getWhere().trim().length() > 0) {
			sql.append(" WHERE ").append(cc.getWhere());
		}
		if (finder.getOrderBy() != null && finder.getOrderBy().trim().length() > 0) {
			sql.append(" ORDER BY ").append(translate(finder.getOrderBy(), alias));
		}
		int maxRows = finder.getMaxResults();
		if (maxRows <= 0) {
			maxRows = JapeSession.getFindersMaxRows();
		}
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql.toString())) {
			if (maxRows > 0) {
				ps.setMaxRows(maxRows);
			}
			int idx = 1;
			for (Object p : cc.getParams()) {
				bindValue(ps, idx++, p);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(readRow(rs));
				}
			}
		} catch (SQLException e) {
			throw new PersistenceException("Erro na busca de " + getEntityName() + ": " + e.getMessage() + "\nSQL: " + sql, e);
		}
		return result;
	}

	public List<DynamicVO> find(String where, Object... args) throws Exception {
		return find(new FinderWrapper(getEntityName(), where, args));
	}

	private static Object[] relationValues(EntityMetaData.Relation rel, DynamicVO source) {
		String[] local = rel.getLocalFields();
		Object[] values = new Object[local.length];
		for (int i = 0; i < local.length; i++) {
			values[i] = source.getProperty(local[i]);
			if (values[i] == null) {
				return null;
			}
		}
		return values;
	}

	private String relationWhere(EntityMetaData.Relation rel) {
		StringBuilder where = new StringBuilder();
		for (String f : rel.getTargetFields()) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("this.").append(f).append(" = ?");
		}
		return where.toString();
	}

	/** The row of this entity a reference of the source row points to (null when its fields are empty). */
	public DynamicVO findRelated(EntityMetaData.Relation rel, DynamicVO source) {
		Object[] values = relationValues(rel, source);
		if (values == null) {
			return null;
		}
		try {
			if (sameIgnoreCase(Arrays.asList(rel.getTargetFields()), metaData.getKeyFields())) {
				return findByPrimaryKey(values);
			}
			List<DynamicVO> found = find(relationWhere(rel), values);
			return found.isEmpty() ? null : found.get(0);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao ler " + rel.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The rows of this entity a collection of the source row holds: for a row read from the database, the
	 * details of its key as read, even after the caller changed its key fields (a copy).
	 */
	public Collection<DynamicVO> findRelatedCollection(EntityMetaData.Relation rel, DynamicVO source) {
		EntityMetaData sourceMd = DynamicVOImpl.unwrap(source).getMetaData();
		if (source.getPrimaryKey() instanceof EntityPrimaryKey && sourceMd != null) {
			DynamicVO read = DynamicVOImpl.newInstance(sourceMd.getName());
			Object[] key = ((EntityPrimaryKey) source.getPrimaryKey()).getValues();
			for (String f : rel.getLocalFields()) {
				int k = sourceMd.getKeyFields().indexOf(f);
				read.setProperty(f, k >= 0 && k < key.length ? key[k] : source.getProperty(f));
			}
			source = read;
		}
		Object[] values = relationValues(rel, source);
		if (values == null) {
			return new ArrayList<DynamicVO>();
		}
		try {
			FinderWrapper f = new FinderWrapper(getEntityName(), relationWhere(rel), values);
			StringBuilder order = new StringBuilder();
			for (String k : metaData.getKeyFields()) {
				order.append(order.length() == 0 ? "" : ", ").append("this.").append(k);
			}
			f.setOrderBy(order.toString());
			return find(f);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao ler " + rel.getName() + ": " + e.getMessage(), e);
		}
	}

	private static boolean sameIgnoreCase(List<String> a, List<String> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!a.get(i).equalsIgnoreCase(b.get(i))) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ criteria

	/** A where clause compiled to SQL: extra FROM items (", TABLE ALIAS"), where text and positional parameters. */
	public static class CompiledCriteria {
		private String from;
		private String where;
		private Collection<Object> params;

		public CompiledCriteria(String from, String where, Collection<Object> params) {
			this.from = from;
			this.where = where;
			this.params = params;
		}

		/** Extra FROM items for relations the expression walks through, each as ", TABLE ALIAS"; null when none. */
		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getWhere() {
			return where;
		}

		public void setWhere(String where) {
			this.where = where;
		}

		public Collection<Object> getParams() {
			return params;
		}

		public void setParams(Collection<Object> params) {
			this.params = params;
		}

		/** The extra tables by alias. */
		public Map<String, String> getAdditionalTables() {
			Map<String, String> tables = new LinkedHashMap<String, String>();
			if (from != null) {
				for (String item : from.split(",")) {
					String[] parts = item.trim().split("\\s+");
					if (parts.length == 2) {
						tables.put(parts[1], parts[0]);
					}
				}
			}
			return tables;
		}
	}

	public CompiledCriteria buildCompiledCriteria(String expression, Object[] params) throws Exception {
		return compile(expression, null, params);
	}

	/** @param aliases entity name -> alias to use in the SQL (for this entity and the related ones) */
	public CompiledCriteria buildCompiledCriteria(String expression, Map<?, ?> aliases, Object[] params) throws Exception {
		return compile(expression, aliases, params);
	}

	private String alias(Map<?, ?> aliases) {
		Object a = aliases == null ? null : aliases.get(getEntityName());
		return a == null ? getTableName() : a.toString();
	}

	private static final Pattern THIS_PATH = Pattern.compile("\\bthis\\.([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)");
	private static final Pattern IN_COLLECTION = Pattern.compile("inCollection\\s*\\[\\s*(\\d*)\\s*\\]");

	/** Replaces {@code this.} by the alias and the platform's expression macros by SQL (onlyDate, nullValue). */
	static String translate(String expr, String alias) {
		String s = THIS_PATH.matcher(expr).replaceAll(Matcher.quoteReplacement(alias) + ".$1");
		return translateMacros(s);
	}

	/**
	 * onlyDate(x) is the date part of x, nullValue(a, b) is NVL, truncMonth(d) the first day of
	 * d's month, addMonths(d, n) d plus n months, dbDate() the current date and time, ignorecase(x) UPPER(x).
	 */
	public static String translateMacros(String sql) {
		// onlyDate(a) - onlyDate(b) is a number of days on the platform's databases (H2 gives an interval).
		sql = sql.replaceAll("(?i)\\bonlyDate\\s*\\(\\s*([\\w.]+)\\s*\\)\\s*-\\s*onlyDate\\s*\\(\\s*([\\w.]+)\\s*\\)", "DATEDIFF('DAY', $2, $1)");
		// Oracle's TRUNC(date, 'MONTH') (H2 has only the one-argument TRUNC for dates).
		sql = sql.replaceAll("(?i)\\bTRUNC\\s*\\(\\s*([\\w.]+)\\s*,\\s*'(?:MONTH|MM)'\\s*\\)", "DATE_TRUNC('MONTH', $1)");
		// A day glued to TO_CHAR(x, 'MM/YYYY') compared with a DATE: Oracle reads the text with the platform's
		// date format (DD/MM/YYYY, separators optional), so it is that month's day; H2 would parse it as ISO.
		sql = sql.replaceAll("(?i)('\\d{2}'\\s*\\|\\|\\s*TO_CHAR\\s*\\(\\s*[\\w.]+\\s*,\\s*'MM/YYYY'\\s*\\))", "TO_DATE($1, 'DDMM/YYYY')");
		return sql.replaceAll("(?i)\\bonlyDate\\s*\\(", "TRUNC(").replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(")
				.replaceAll("(?i)\\btruncMonth\\s*\\(", "DATE_TRUNC('MONTH', ").replaceAll("(?i)\\baddMonths\\s*\\(", "ADD_MONTHS(")
				.replaceAll("(?i)\\bdbDate\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP")
				.replaceAll("(?i)\\bignorecase\\s*\\(", "UPPER(");
	}

	/**
	 * A dictionary entity (dd.ControleTela) may also be written with its own alias, the entity's
	 * simple name with a lower-case initial (controleTela.FIELD): taken as this.FIELD.
	 */
	private String ownAliasPaths(String expression) {
		String name = getEntityName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return expression;
		}
		String own = Character.toLowerCase(name.charAt(dot + 1)) + name.substring(dot + 2);
		return expression.replaceAll("(?<![.\\w])" + Pattern.quote(own) + "\\.", "this.");
	}

	private static final Pattern ARROW_PATH = Pattern.compile("(?<![.\\w])([A-Za-z_][A-Za-z0-9_]*)->");

	/** The expression's relation paths written {@code Relation->FIELD} as {@code this.Relation.FIELD}. */
	static String arrowPaths(String expression) {
		if (expression.indexOf("->") < 0) {
			return expression;
		}
		return ARROW_PATH.matcher(expression).replaceAll("this.$1.").replace("->", ".");
	}

	/**
	 * Compiles an expression over this entity: {@code this.FIELD} and relation paths
	 * {@code this.Relation.FIELD} (joined through extra FROM items), {@code ?} parameters, and
	 * {@code inCollection[]} (or {@code inCollection[n]}, parameter n) taking a collection parameter (one {@code ?} per element).
	 */
	CompiledCriteria compile(String expression, Map<?, ?> aliases, Object[] args) throws Exception {
		List<Object> params = new ArrayList<Object>();
		if (expression == null || expression.trim().length() == 0) {
			if (args != null) {
				params.addAll(flatten(Arrays.asList(args)));
			}
			return new CompiledCriteria(null, null, params);
		}
		expression = ownAliasPaths(arrowPaths(expression));
		String alias = alias(aliases);
		Map<String, String> joinAliases = new LinkedHashMap<String, String>();
		StringBuilder from = new StringBuilder();
		List<String> joins = new ArrayList<String>();
		// relation paths
		Matcher m = THIS_PATH.matcher(expression);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] path = m.group(1).split("\\.");
			String current = alias;
			EntityMetaData currentMd = metaData;
			StringBuilder prefix = new StringBuilder();
			for (int i = 0; i < path.length - 1; i++) {
				EntityMetaData.Relation rel = currentMd.getRelation(path[i]);
				if (rel == null) {
					throw new PersistenceException("Relação " + path[i] + " não definida para " + currentMd.getName() + " (expressão: " + expression + ")");
				}
				prefix.append(path[i]).append('.');
				String key = prefix.toString();
				EntityMetaData target = EntityDefinitions.get(rel.getTargetEntity());
				String ta = joinAliases.get(key);
				if (ta == null) {
					Object manual = aliases == null ? null : aliases.get(target.getName());
					ta = manual != null ? manual.toString() : "J" + (joinAliases.size() + 1) + "_" + target.getTableName();
					joinAliases.put(key, ta);
					if (manual == null) {
						// a manual alias names a table the caller's own FROM already has
						from.append(", ").append(target.getTableName()).append(' ').append(ta);
					}
					String[] lf = rel.getLocalFields();
					String[] tf = rel.getTargetFields();
					for (int j = 0; j < lf.length; j++) {
						joins.add(current + "." + lf[j] + " = " + ta + "." + tf[j]);
					}
				}
				current = ta;
				currentMd = target;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(current + "." + path[path.length - 1]));
		}
		m.appendTail(sb);
		String where = translateMacros(sb.toString());
		// parameters and inCollection[]
		StringBuilder out = new StringBuilder();
		int argIdx = 0;
		boolean inString = false;
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			if (c == '\'') {
				inString = !inString;
				out.append(c);
				continue;
			}
			if (!inString && c == '?') {
				if (args == null) {
					// parameters not known yet (compiling only)
					out.append('?');
					continue;
				}
				Object arg = argIdx < args.length ? args[argIdx] : null;
				if (argIdx >= args.length) {
					throw new PersistenceException("Parâmetro " + (argIdx + 1) + " não informado para: " + expression);
				}
				argIdx++;
				if (arg instanceof Collection) {
					params.addAll(flatten((Collection<?>) arg));
					out.append(placeholders(((Collection<?>) arg).size()));
				} else if (arg instanceof Object[]) {
					params.addAll(Arrays.asList((Object[]) arg));
					out.append(placeholders(((Object[]) arg).length));
				} else if (arg instanceof Number && out.toString().trim().matches("(?s).*[+\\-]")) {
					// date arithmetic (this.DATE + ?): the database needs the parameter's type
					params.add(arg);
					out.append("CAST(? AS NUMBER)");
				} else {
					params.add(arg);
					out.append('?');
				}
				continue;
			}
			if (!inString) {
				Matcher im = IN_COLLECTION.matcher(where).region(i, where.length());
				if (im.lookingAt() && args == null) {
					out.append("IN (?)");
					i = im.end() - 1;
					continue;
				}
				if (im.lookingAt()) {
					// inCollection[n] names the parameter (0-based) holding the collection
					if (im.group(1).length() > 0) {
						argIdx = Integer.parseInt(im.group(1));
					}
					Object arg = args != null && argIdx < args.length ? args[argIdx] : null;
					argIdx++;
					Collection<?> values = arg instanceof Collection ? (Collection<?>) arg
							: arg instanceof Object[] ? Arrays.asList((Object[]) arg) : Collections.singletonList(arg);
					if (values.isEmpty()) {
						out.append("IN (NULL)");
					} else {
						out.append("IN (").append(placeholders(values.size())).append(')');
						params.addAll(values);
					}
					i = im.end() - 1;
					continue;
				}
			}
			out.append(c);
		}
		if (args != null) {
			for (int i = argIdx; i < args.length; i++) {
				params.add(args[i]);
			}
		}
		String finalWhere = out.toString();
		if (!joins.isEmpty()) {
			StringBuilder w = new StringBuilder();
			for (String j : joins) {
				w.append(w.length() == 0 ? "" : " AND ").append(j);
			}
			finalWhere = w + " AND (" + finalWhere + ")";
		}
		return new CompiledCriteria(from.length() == 0 ? null : from.toString(), finalWhere, params);
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private static List<Object> flatten(Collection<?> values) {
		List<Object> result = new ArrayList<Object>();
		for (Object v : values) {
			if (v instanceof Collection) {
				result.addAll((Collection<?>) v);
			} else {
				result.add(v);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ listeners

	private List<PersistenceEventAdapter> listeners() {
		List<PersistenceEventAdapter> result = new ArrayList<PersistenceEventAdapter>();
		for (Object l : EntityDefinitions.getListenerInstances(metaData.getListenerClasses())) {
			result.add((PersistenceEventAdapter) l);
		}
		return result;
	}

	private static final int BEFORE = 0;
	private static final int AFTER = 1;

	private void fire(int type, DynamicVO vo, DynamicVO oldVO, ModifingFields mf) throws Exception {
		fire(type, -1, vo, oldVO, mf);
	}

	private void fire(int type, int moment, DynamicVO vo, DynamicVO oldVO, ModifingFields mf) throws Exception {
		List<PersistenceEventAdapter> listeners = listeners();
		if (listeners.isEmpty()) {
			return;
		}
		PersistenceEvent event = new PersistenceEvent(type, this, vo, oldVO, mf == null ? new ModifingFields() : mf, new JdbcWrapper());
		for (PersistenceEventAdapter l : listeners) {
			switch (type) {
			case PersistenceEvent.INSERT:
				if (moment == BEFORE) {
					l.beforeInsert(event);
				} else {
					l.afterInsert(event);
				}
				break;
			case PersistenceEvent.UPDATE:
				if (moment == BEFORE) {
					l.beforeUpdate(event);
				} else {
					l.afterUpdate(event);
				}
				break;
			case PersistenceEvent.DELETE:
				if (moment == BEFORE) {
					l.beforeDelete(event);
				} else {
					l.afterDelete(event);
				}
				break;
			default:
				l.afterLoadValueObject(event);
			}
		}
	}

	/** Runs the work in a transaction of its own, or as a savepoint of the transaction already running. */
	static <T> T inTransaction(Callable<T> work) throws Exception {
		javax.transaction.Transaction tx = JapeSession.beginTransaction();
		T result;
		try {
			result = work.call();
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} catch (Error e) {
			tx.rollback();
			throw e;
		}
		tx.commit();
		return result;
	}

	// ------------------------------------------------------------------ writes

	/** Inserts the value object as a new row: empty numeric keys are numbered, listeners fire before and after. */
	public DynamicVO insert(final DynamicVO vo) throws Exception {
		return inTransaction(new Callable<DynamicVO>() {
			public DynamicVO call() throws Exception {
				return doInsert(vo);
			}
		});
	}

	private DynamicVO doInsert(DynamicVO vo) throws Exception {
		DynamicVOImpl impl = DynamicVOImpl.unwrap(vo);
		generateKeys(vo);
		fire(PersistenceEvent.INSERT, BEFORE, vo, null, null);
		Map<String, DBColumnMetadata> cols = getColumns();
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (String prop : impl.getPropertyNames()) {
			Object value = vo.getProperty(prop);
			DBColumnMetadata col = cols.get(prop.toUpperCase(Locale.ROOT));
			if (col == null) {
				checkTransient(impl, prop, value);
				continue;
			}
			if (value != null) {
				names.add(col.getColumnName());
				values.add(value);
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTableName()).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(names.get(i));
			marks.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") VALUES (").append(marks).append(')');
		try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql.toString())) {
			for (int i = 0; i < names.size(); i++) {
				bind(ps, i + 1, cols.get(names.get(i).toUpperCase(Locale.ROOT)), values.get(i));
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("Erro ao incluir " + getEntityName() + ": " + e.getMessage(), e);
		}
		EntityPrimaryKey pk = getPrimaryKeyFromValueObject(vo);
		DynamicVO stored = findByPrimaryKey(pk);
		if (stored != null) {
			for (String prop : DynamicVOImpl.unwrap(stored).getPropertyNames()) {
				impl.setLoadedProperty(prop, stored.getProperty(prop));
			}
		}
		vo.setPrimaryKey(pk);
		createAssignedDetails(impl);
		fire(PersistenceEvent.INSERT, AFTER, vo, null, null);
		return vo;
	}

	private void checkTransient(DynamicVOImpl impl, String prop, Object value) throws PersistenceException {
		if (value != null && !impl.isAceptTransientProperties()) {
			throw new PersistenceException("Campo " + prop + " não existe na tabela " + getTableName() + " (entidade " + getEntityName() + ")");
		}
	}

	/**
	 * Detail collections set on a new master, or loaded on it (a copied record), are created with it,
	 * their join fields taken from the master.
	 */
	private void createAssignedDetails(DynamicVOImpl master) throws Exception {
		for (String relName : metaData.getRelations().keySet()) {
			EntityMetaData.Relation rel = metaData.getRelation(relName);
			Object ref = master.getReference(relName);
			if (rel == null || !rel.isCollection() || !(ref instanceof Collection)) {
				continue;
			}
			EntityDAO detailDAO = getInstance(rel.getTargetEntity());
			String[] lf = rel.getLocalFields();
			String[] tf = rel.getTargetFields();
			for (Object o : (Collection<?>) ref) {
				DynamicVO detail = (DynamicVO) o;
				for (int i = 0; i < lf.length; i++) {
					detail.setProperty(tf[i], master.getProperty(lf[i]));
				}
				detailDAO.doInsert(detail);
			}
		}
	}

	/**
	 * Numbers the entity's own key part, the last empty numeric key column (the parts before it come
	 * from the master and stay as given): by the entity's key generator when it names one, else MAX + 1
	 * among the rows sharing the key columns already filled.
	 */
	private void generateKeys(DynamicVO vo) throws Exception {
		List<String> keys = metaData.getKeyFields();
		for (int i = keys.size() - 1; i >= 0; i--) {
			String key = keys.get(i);
			DBColumnMetadata col = getColumn(key);
			if (vo.getProperty(key) != null || col == null || !col.isNumeric()) {
				continue;
			}
			if (metaData.getKeyGenerator() != null) {
				vo.setProperty(key, generatedKey(vo));
				return;
			}
			StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(").append(key).append("), 0) + 1 FROM ").append(getTableName());
			List<Object> args = new ArrayList<Object>();
			for (String other : keys) {
				if (!other.equalsIgnoreCase(key) && vo.getProperty(other) != null) {
					sql.append(args.isEmpty() ? " WHERE " : " AND ").append(other).append(" = ?");
					args.add(vo.getProperty(other));
				}
			}
			try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql.toString())) {
				for (int j = 0; j < args.size(); j++) {
					bindValue(ps, j + 1, args.get(j));
				}
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					vo.setProperty(key, rs.getBigDecimal(1));
				}
			}
			return;
		}
	}

	/** The key the entity's key generator gives for the value object (its columns as the legacy DAO hands them). */
	private Object generatedKey(DynamicVO vo) throws Exception {
		List<String> names = new ArrayList<String>();
		List<com.meldaria.dao.dbcolumns.DBColumnMetaData> metas = new ArrayList<com.meldaria.dao.dbcolumns.DBColumnMetaData>();
		List<com.meldaria.dao.dbcolumns.DBColumn<Object>> cols = new ArrayList<com.meldaria.dao.dbcolumns.DBColumn<Object>>();
		for (DBColumnMetadata c : getColumns().values()) {
			com.meldaria.dao.dbcolumns.DBColumnMetaData meta = new com.meldaria.dao.dbcolumns.DBColumnMetaData(Object.class);
			names.add(c.getColumnName());
			metas.add(meta);
			cols.add(new com.meldaria.dao.dbcolumns.DBColumn<Object>(vo.getProperty(c.getColumnName()), meta));
		}
		com.meldaria.dao.KeyGenerator gen = (com.meldaria.dao.KeyGenerator) Class.forName(metaData.getKeyGenerator()).getDeclaredConstructor().newInstance();
		return gen.generate(JapeSession.getConnection(), cols.toArray(new com.meldaria.dao.dbcolumns.DBColumn[0]),
				new com.meldaria.dao.dbcolumns.RuntimeMetaData(getTableName(), names, metas));
	}

	/** Saves the value object over the row it was loaded from; update listeners fire with old and new values. */
	public void update(final Object key, final DynamicVO vo) throws Exception {
		inTransaction(new Callable<Object>() {
			public Object call() throws Exception {
				doUpdate(key, vo);
				return null;
			}
		});
	}

	private void doUpdate(Object key, DynamicVO vo) throws Exception {
		DynamicVOImpl impl = DynamicVOImpl.unwrap(vo);
		DynamicVO oldVO = findByPrimaryKeyRequired(key);
		ModifingFields mf = modifications(oldVO, vo);
		if (mf.size() == 0) {
			saveAssignedDetails(impl);
			return;
		}
		fire(PersistenceEvent.UPDATE, BEFORE, vo, oldVO, mf);
		mf = modifications(oldVO, vo);
		Map<String, DBColumnMetadata> cols = getColumns();
		for (String prop : impl.getPropertyNames()) {
			if (!cols.containsKey(prop.toUpperCase(Locale.ROOT))) {
				checkTransient(impl, prop, vo.getProperty(prop));
			}
		}
		if (mf.size() > 0) {
			List<String> names = new ArrayList<String>(mf.getFieldNames());
			StringBuilder sql = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
			}
			sql.append(" WHERE ").append(keyWhere(null));
			Object[] keyValues = keyValues(key);
			try (PreparedStatement ps = JapeSession.getConnection().prepareStatement(sql.toString())) {
				int idx = 1;
				for (String n : names) {
					bind(ps, idx++, cols.get(n.toUpperCase(Locale.ROOT)), mf.getNewValue(n));
				}
				for (int i = 0; i < keyValues.length; i++) {
					bind(ps, idx++, getColumn(metaData.getKeyFields().get(i)), keyValues[i]);
				}
				ps.executeUpdate();
			} catch (SQLException e) {
				throw new PersistenceException("Erro ao alterar " + getEntityName() + ": " + e.getMessage(), e);
			}
		}
		vo.setPrimaryKey(getPrimaryKeyFromValueObject(vo));
		saveAssignedDetails(impl);
		fire(PersistenceEvent.UPDATE, AFTER, vo, oldVO, mf);
	}

	/**
	 * Detail collections set on a saved master are saved with it: each detail, its join fields taken
	 * from the master, updates its row when its key finds one and is created otherwise.
	 */
	private void saveAssignedDetails(DynamicVOImpl master) throws Exception {
		for (String relName : master.getAssignedReferences()) {
			EntityMetaData.Relation rel = metaData.getRelation(relName);
			Object ref = master.getReference(relName);
			if (rel == null || !rel.isCollection() || !(ref instanceof Collection)) {
				continue;
			}
			EntityDAO detailDAO = getInstance(rel.getTargetEntity());
			String[] lf = rel.getLocalFields();
			String[] tf = rel.getTargetFields();
			for (Object o : (Collection<?>) ref) {
				DynamicVO detail = (DynamicVO) o;
				for (int i = 0; i < lf.length; i++) {
					detail.setProperty(tf[i], master.getProperty(lf[i]));
				}
				EntityPrimaryKey detailKey = detailDAO.getPrimaryKeyFromValueObject(detail);
				boolean complete = true;
				for (Object k : detailKey.getValues()) {
					complete &= k != null;
				}
				if (complete && detailDAO.findByPrimaryKey(detailKey) != null) {
					detailDAO.doUpdate(detailKey, detail);
				} else {
					detailDAO.doInsert(detail);
				}
			}
		}
	}

	/** Columns whose value in the new value object differs from the stored one. */
	ModifingFields modifications(DynamicVO oldVO, DynamicVO newVO) throws SQLException {
		ModifingFields mf = new ModifingFields();
		Map<String, DBColumnMetadata> cols = getColumns();
		Map<String, Object> oldValues = new java.util.HashMap<String, Object>();
		for (String c : cols.keySet()) {
			oldValues.put(c, oldVO.getProperty(c));
		}
		mf.setUnchangedValues(oldValues);
		for (String prop : DynamicVOImpl.unwrap(newVO).getPropertyNames()) {
			DBColumnMetadata col = cols.get(prop.toUpperCase(Locale.ROOT));
			if (col == null) {
				continue;
			}
			Object newValue = toColumnType(col, newVO.getProperty(prop));
			Object oldValue = oldVO.getProperty(col.getColumnName());
			if (!sameValue(oldValue, newValue)) {
				mf.add(col.getColumnName(), oldValue, newValue);
			}
		}
		return mf;
	}

	static boolean sameValue(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		}
		if (a instanceof char[] && b instanceof char[]) {
			return Arrays.equals((char[]) a, (char[]) b);
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).replaceAll("\\s+$", "").equals(((String) b).replaceAll("\\s+$", ""));
		}
		return a.equals(b);
	}

	/** Removes the row with the given key; delete listeners fire with the row removed. */
	public void delete(final Object key) throws Exception {
		inTransaction(new Callable<Object>() {
			public Object call() throws Exception {
				doDelete(findByPrimaryKeyRequired(key));
				return null;
			}
		});
	}

	private void doDelete(DynamicVO vo) throws Exception {
		fire(PersistenceEvent.DELETE, BEFORE, vo, vo, null);
		for (EntityMetaData.Relation rel : metaData.getRelations().values()) {
			if (rel.isCollection() && rel.isCascade()) {
				EntityDAO detailDAO = getInstance(rel.getTargetEntity());
				for (DynamicVO detail : detailDAO.findRelatedCollection(rel, vo)) {
					detailDAO.doDelete(detail);
				}
			}
		}
		Object[] keyValues = keyValues(getPrimaryKeyFromValueObject(vo));
		try (PreparedStatement ps = JapeSession.getConnection().prepareStatement("DELETE FROM " + getTableName() + " WHERE " + keyWhere(null))) {
			for (int i = 0; i < keyValues.length; i++) {
				bind(ps, i + 1, getColumn(metaData.getKeyFields().get(i)), keyValues[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("Erro ao excluir " + getEntityName() + ": " + e.getMessage(), e);
		}
		fire(PersistenceEvent.DELETE, AFTER, vo, vo, null);
	}

	/** Removes every row the finder selects, one by one so the delete listeners fire; answers how many. */
	public int removeByCriteria(final FinderWrapper finder) throws Exception {
		return inTransaction(new Callable<Integer>() {
			public Integer call() throws Exception {
				List<DynamicVO> rows = find(finder);
				for (DynamicVO row : rows) {
					doDelete(row);
				}
				return Integer.valueOf(rows.size());
			}
		}).intValue();
	}

	// ------------------------------------------------------------------ entities

	/** The persistent entity of the row with the given key (the row must exist). */
	public PersistentLocalEntity getEntity(Object key) throws Exception {
		DynamicVO vo = findByPrimaryKeyRequired(key);
		return new PersistentEntity((EntityPrimaryKey) vo.getPrimaryKey());
	}

	/** A row of the entity, read and written through value objects. */
	final class PersistentEntity implements PersistentLocalEntity {
		private EntityPrimaryKey key;

		PersistentEntity(EntityPrimaryKey key) {
			this.key = key;
		}

		public Object getPrimaryKey() {
			return key;
		}

		public DynamicVO getValueObject() throws Exception {
			return findByPrimaryKeyRequired(key);
		}

		public void setValueObject(EntityVO vo) throws Exception {
			DynamicVO dvo = (DynamicVO) vo;
			update(key, dvo);
			key = getPrimaryKeyFromValueObject(dvo);
		}

		public void remove() throws Exception {
			delete(key);
		}

		public String toString() {
			return getEntityName() + key;
		}
	}

	/** The persistent entity of the row a value object was read from (its key columns name the row). */
	public PersistentLocalEntity getEntityFor(DynamicVO vo) {
		return new PersistentEntity(getPrimaryKeyFromValueObject(vo));
	}
}
