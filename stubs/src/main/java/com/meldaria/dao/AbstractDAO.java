// Stand-in for the ERP platform's legacy BMP entity base (JDBC persistence of one table row over the session connection).
package com.meldaria.dao;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

/**
 * Base of the legacy bean-managed entity beans. A subclass names its table in the constructor and
 * declares one public {@code DBColumn mapXxx} field per column, built in {@link #init()} over
 * static {@link DBColumnMetaData}. The column name is the field name without "map", upper case
 * (or the metadata's mapping column); columns whose metadata names another table are read through
 * an outer join on the column that declares the foreign-key role. Key columns are those with a key
 * role, in role order.
 * <p>
 * Rows are read and written with JDBC on the persistence session's connection, so they take part
 * in the running transaction.
 */
public abstract class AbstractDAO implements EntityBean {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(AbstractDAO.class.getName());

	private static final Map<Class, List<Field>> COLUMN_FIELDS = new ConcurrentHashMap<Class, List<Field>>();

	private final String tableName;
	private boolean writeConsole;
	private EntityContext entityContext;
	/** Key values of the row held in the columns, or null when no row is held. */
	private Object[] loadedKey;

	protected AbstractDAO(String tableName) {
		this.tableName = tableName;
	}

	// ------------------------------------------------------------------ hooks of the subclasses

	/** Builds the DBColumn fields. */
	protected abstract void init();

	/** Builds the primary key from the key values, in key order. */
	public abstract GenericPK buildPrimaryKey(Object[] row);

	protected abstract RuntimeMetaData getRuntimeMetaData();

	protected abstract void setRuntimeMetaData(RuntimeMetaData runTime);

	/** Releases the DBColumn fields. */
	public void beforeDestroy() {
	}

	protected String getDescription() {
		return tableName;
	}

	protected boolean useFatKey() {
		return false;
	}

	protected int getDataRowPoolSize() {
		return 1;
	}

	/** Condition every finder adds to its own, or null. */
	protected String getFindersFilter() {
		return null;
	}

	// ------------------------------------------------------------------ EntityBean

	public void setEntityContext(EntityContext ctx) throws EJBException {
		this.entityContext = ctx;
		init();
		// the class's runtime metadata is ready for home methods that read it
		runtime();
	}

	public void unsetEntityContext() throws EJBException {
		beforeDestroy();
		this.entityContext = null;
		this.loadedKey = null;
	}

	public void ejbActivate() throws EJBException {
		this.loadedKey = null;
	}

	public void ejbPassivate() {
		this.loadedKey = null;
	}

	/**
	 * Reads the row of the context's primary key into the columns.
	 */
	public void ejbLoad() throws EJBException, RemoteException {
		Object pk = entityContext == null ? null : entityContext.getPrimaryKey();
		if (!(pk instanceof GenericPK)) {
			throw new EJBException(getDescription() + ": chave primária ausente no contexto da entidade.");
		}
		try {
			if (!loadRow(keyValues((GenericPK) pk))) {
				throw new NoSuchEntityException(getDescription() + " não encontrado(a): " + pk);
			}
		} catch (DAOException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * Writes the modified columns of the entity's own table back to its row.
	 */
	public void ejbStore() throws EJBException, RemoteException {
		if (loadedKey == null) {
			return;
		}
		RuntimeMetaData rt = runtime();
		DBColumn[] cols = columns();
		List<Integer> keys = rt.getKeyIndexes();
		StringBuilder sql = new StringBuilder("UPDATE ").append(rt.getTableName()).append(" SET ");
		List<Object> values = new ArrayList<Object>();
		List<Class> types = new ArrayList<Class>();
		List<DBColumn> written = new ArrayList<DBColumn>();
		for (int i = 0; i < cols.length; i++) {
			RuntimeMetaData.Column c = rt.getColumns().get(i);
			if (!c.isOwn() || keys.contains(Integer.valueOf(i)) || cols[i] == null || !cols[i].isModified()) {
				continue;
			}
			if (!written.isEmpty()) {
				sql.append(", ");
			}
			sql.append(c.sqlColumn).append(" = ?");
			values.add(cols[i].getData());
			types.add(c.meta.getType());
			written.add(cols[i]);
		}
		if (written.isEmpty()) {
			return;
		}
		sql.append(" WHERE ").append(keyCondition(rt, false));
		for (int k = 0; k < keys.size(); k++) {
			values.add(loadedKey[k]);
			types.add(rt.getColumns().get(keys.get(k).intValue()).meta.getType());
		}
		try {
			int count = executeUpdate(sql.toString(), values, types);
			if (count == 0) {
				throw new NoSuchEntityException(getDescription() + " não encontrado(a) para gravação.");
			}
			for (DBColumn col : written) {
				col.setModified(false);
			}
		} catch (DAOException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * Deletes the row of the context's primary key.
	 */
	public void ejbRemove() throws RemoveException, EJBException, RemoteException {
		Object[] key = loadedKey;
		Object pk = entityContext == null ? null : entityContext.getPrimaryKey();
		if (pk instanceof GenericPK) {
			key = keyValues((GenericPK) pk);
		}
		if (key == null) {
			throw new RemoveException(getDescription() + ": chave primária ausente para exclusão.");
		}
		RuntimeMetaData rt = runtime();
		String sql = "DELETE FROM " + rt.getTableName() + " WHERE " + keyCondition(rt, false);
		try {
			int count = executeUpdate(sql, java.util.Arrays.asList(key), keyTypes(rt));
			if (count == 0) {
				throw new RemoveException(getDescription() + " não encontrado(a) para exclusão.");
			}
			loadedKey = null;
		} catch (DAOException e) {
			RemoveException error = new RemoveException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	// ------------------------------------------------------------------ data frame

	/**
	 * Empties every column, leaving the bean holding no row.
	 */
	protected void clearDataFrame() {
		for (DBColumn col : columns()) {
			if (col != null) {
				col.loadData(null);
			}
		}
		loadedKey = null;
	}

	/**
	 * Copies every field of the value object, empty ones included, into the columns of the same
	 * name. While a row is held its key columns keep their values.
	 */
	protected void synchronizeFieldsWithVO(GenericVO vo) throws DAOSyncException {
		synchronize(vo, true);
	}

	/**
	 * Fills the given row of the data frame (the frame holds one row, index 0) from the value
	 * object's fields of the same name as the columns; empty fields leave the column as it is.
	 */
	protected void synchronizeFieldsWithVO(GenericVO vo, int row) throws DAOSyncException {
		if (row != 0) {
			throw new DAOSyncException("Linha " + row + " inexistente no quadro de dados de " + getDescription() + ".", null);
		}
		synchronize(vo, false);
	}

	private void synchronize(GenericVO vo, boolean copyNulls) throws DAOSyncException {
		if (vo == null) {
			throw new DAOSyncException("Objeto de valor nulo para " + getDescription() + ".", null);
		}
		RuntimeMetaData rt = runtime();
		DBColumn[] cols = columns();
		Map<String, Integer> index = rt.getFieldIndexByName();
		try {
			for (Field f : vo.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Integer i = index.get(f.getName().toUpperCase());
				if (i == null || cols[i.intValue()] == null) {
					continue;
				}
				if (loadedKey != null && rt.getKeyIndexes().contains(i)) {
					continue;
				}
				Object value = f.get(vo);
				if (value instanceof DBColumn) {
					value = ((DBColumn) value).getData();
				}
				if (value == null && !copyNulls) {
					continue;
				}
				DBColumn col = cols[i.intValue()];
				Object converted = DBColumn.convert(value, col.getType());
				if (!sameValue(col.getData(), converted)) {
					col.setData(converted);
				}
			}
		} catch (RuntimeException | IllegalAccessException e) {
			throw new DAOSyncException("Erro ao copiar valores para " + getDescription() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a value object of the given class from the columns of the same name.
	 */
	protected GenericVO buildValueObject(Class classVO) throws DAOException {
		RuntimeMetaData rt = runtime();
		DBColumn[] cols = columns();
		Map<String, Integer> index = rt.getFieldIndexByName();
		try {
			Object vo = classVO.getDeclaredConstructor().newInstance();
			for (Field f : classVO.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) && !DBColumn.class.isAssignableFrom(f.getType())) {
					continue;
				}
				Integer i = index.get(f.getName().toUpperCase());
				if (i == null || cols[i.intValue()] == null) {
					continue;
				}
				Object value = cols[i.intValue()].getData();
				if (DBColumn.class.isAssignableFrom(f.getType())) {
					DBColumn target = (DBColumn) f.get(vo);
					if (target == null) {
						target = new DBColumn(cols[i.intValue()].getType());
						f.set(vo, target);
					}
					target.loadData(value);
				} else {
					Object converted = DBColumn.convert(value, f.getType());
					if (converted != null || !f.getType().isPrimitive()) {
						f.set(vo, converted);
					}
				}
			}
			return (GenericVO) vo;
		} catch (InvocationTargetException e) {
			throw new DAOException("Erro ao montar " + classVO.getName() + ": " + e.getTargetException().getMessage(), e.getTargetException());
		} catch (Exception e) {
			throw new DAOException("Erro ao montar " + classVO.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts the row held in the columns, generating the key values first as their key roles say
	 * (a MAX + 1 key is generated unless a value was set for it since the last row was held).
	 */
	protected void createRowAtDatabase() throws DAOException {
		RuntimeMetaData rt = runtime();
		DBColumn[] cols = columns();
		List<Integer> keys = rt.getKeyIndexes();
		Connection conn = getConnection();
		for (int k = 0; k < keys.size(); k++) {
			int i = keys.get(k).intValue();
			RuntimeMetaData.Column c = rt.getColumns().get(i);
			DBColumnMetaData meta = c.meta;
			try {
				if (meta.getKeyGeneration() == DBColumnMetaData.KEY_GENERATOR && meta.getKeyGeneratorClass() != null) {
					KeyGenerator gen = (KeyGenerator) Class.forName(meta.getKeyGeneratorClass()).getDeclaredConstructor().newInstance();
					cols[i].setData(gen.generate(conn, cols, rt));
				} else if ((cols[i].getData() == null || !cols[i].isModified()) && (meta.getKeyGeneration() == DBColumnMetaData.KEY_MAX_TABLE
						|| meta.getKeyGeneration() == DBColumnMetaData.KEY_MAX_PARENT)) {
					cols[i].setData(nextKey(conn, rt, cols, k, meta.getKeyGeneration() == DBColumnMetaData.KEY_MAX_PARENT));
				}
			} catch (DAOException e) {
				throw e;
			} catch (Exception e) {
				throw new DAOException("Erro ao gerar chave " + c.name + " de " + getDescription() + ": " + e.getMessage(), e);
			}
			if (cols[i].getData() == null) {
				throw new DAOException("Chave " + c.name + " de " + getDescription() + " não informada.");
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		List<Class> types = new ArrayList<Class>();
		for (int i = 0; i < cols.length; i++) {
			RuntimeMetaData.Column c = rt.getColumns().get(i);
			if (!c.isOwn() || cols[i] == null || cols[i].getData() == null) {
				continue;
			}
			if (names.length() > 0) {
				names.append(", ");
				marks.append(", ");
			}
			names.append(c.sqlColumn);
			marks.append('?');
			values.add(cols[i].getData());
			types.add(c.meta.getType());
		}
		String sql = "INSERT INTO " + rt.getTableName() + " (" + names + ") VALUES (" + marks + ")";
		executeUpdate(sql, values, types);
		Object[] key = new Object[keys.size()];
		for (int k = 0; k < key.length; k++) {
			key[k] = cols[keys.get(k).intValue()].getData();
		}
		for (DBColumn col : cols) {
			if (col != null) {
				col.setModified(false);
			}
		}
		loadedKey = key;
	}

	private Object nextKey(Connection conn, RuntimeMetaData rt, DBColumn[] cols, int keyPos, boolean withinParent) throws SQLException {
		List<Integer> keys = rt.getKeyIndexes();
		RuntimeMetaData.Column c = rt.getColumns().get(keys.get(keyPos).intValue());
		StringBuilder sql = new StringBuilder("SELECT MAX(").append(c.sqlColumn).append(") FROM ").append(rt.getTableName());
		List<Object> params = new ArrayList<Object>();
		List<Class> types = new ArrayList<Class>();
		if (withinParent) {
			for (int k = 0; k < keyPos; k++) {
				RuntimeMetaData.Column parent = rt.getColumns().get(keys.get(k).intValue());
				sql.append(k == 0 ? " WHERE " : " AND ").append(parent.sqlColumn).append(" = ?");
				params.add(cols[keys.get(k).intValue()].getData());
				types.add(parent.meta.getType());
			}
		}
		serverConsole(sql.toString());
		PreparedStatement pstm = conn.prepareStatement(sql.toString());
		ResultSet rset = null;
		try {
			bind(pstm, 1, params, types);
			rset = pstm.executeQuery();
			BigDecimal max = rset.next() ? rset.getBigDecimal(1) : null;
			return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
		} finally {
			closeResources(null, pstm, rset);
		}
	}

	// ------------------------------------------------------------------ finders

	/**
	 * Tells whether a row with the key exists in the entity's table.
	 */
	protected boolean findPrimaryKey(GenericPK pk) throws DAOException {
		RuntimeMetaData rt = runtime();
		String sql = "SELECT 1 FROM " + rt.getTableName() + " WHERE " + keyCondition(rt, false);
		Connection conn = getConnection();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			serverConsole(sql);
			pstm = conn.prepareStatement(sql);
			bind(pstm, 1, java.util.Arrays.asList(keyValues(pk)), keyTypes(rt));
			rset = pstm.executeQuery();
			return rset.next();
		} catch (SQLException e) {
			throw new DAOException("Erro ao procurar " + getDescription() + " " + pk + ": " + e.getMessage(), e);
		} finally {
			closeResources(conn, pstm, rset);
		}
	}

	/** Keys of every row (the finders filter applies). */
	protected Collection findAllImpl() throws FinderException {
		try {
			return findAll(null);
		} catch (DAOException e) {
			throw finderException(e);
		}
	}

	/** Keys of the rows matching the where clause, whose placeholders take the arguments in order. */
	protected Collection genericFinder(String whereClause, final Object[] args) throws FinderException {
		try {
			return findAll(whereClause, new PreparedStatementParameterFiller() {
				public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception {
					if (args != null) {
						for (int i = 0; i < args.length; i++) {
							if (args[i] == null) {
								pstm.setNull(paramIndex + i, Types.VARCHAR);
							} else {
								pstm.setObject(paramIndex + i, args[i] instanceof java.util.Date && !(args[i] instanceof Timestamp)
										? new Timestamp(((java.util.Date) args[i]).getTime()) : args[i]);
							}
						}
					}
				}
			});
		} catch (DAOException e) {
			throw finderException(e);
		}
	}

	/** Keys of the rows matching the where clause (the finders filter applies). */
	protected Collection findAll(String whereClause) throws DAOException {
		return findAll(whereClause, null);
	}

	/**
	 * Keys of the rows matching the where clause, whose placeholders are bound by the filler. The
	 * clause may name the entity's table, the joined tables and "this" for the entity's table.
	 */
	protected Collection findAll(String whereClause, PreparedStatementParameterFiller filler) throws DAOException {
		RuntimeMetaData rt = runtime();
		StringBuffer sql = new StringBuffer("SELECT DISTINCT ");
		List<Integer> keys = rt.getKeyIndexes();
		for (int k = 0; k < keys.size(); k++) {
			if (k > 0) {
				sql.append(", ");
			}
			sql.append(rt.qualified(rt.getColumns().get(keys.get(k).intValue())));
		}
		sql.append(" FROM ").append(rt.getFromClause());
		String filter = getFindersFilter();
		boolean hasFilter = filter != null && filter.trim().length() > 0;
		boolean hasWhere = whereClause != null && whereClause.trim().length() > 0;
		if (hasFilter || hasWhere) {
			sql.append(" WHERE ");
			if (hasFilter) {
				sql.append('(').append(filter).append(')');
			}
			if (hasFilter && hasWhere) {
				sql.append(" AND ");
			}
			if (hasWhere) {
				sql.append('(').append(whereClause.replaceAll("\\bthis\\.", rt.getTableName() + ".")).append(')');
			}
		}
		String text = prepareSql(sql).toString();
		Connection conn = getConnection();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			serverConsole(text);
			pstm = conn.prepareStatement(text);
			if (filler != null) {
				filler.fillParameters(pstm, 1);
			}
			rset = pstm.executeQuery();
			return getPrimaryKeysFromResultSet(rset);
		} catch (DAOException e) {
			throw e;
		} catch (Exception e) {
			throw new DAOException("Erro na pesquisa de " + getDescription() + ": " + e.getMessage() + " [" + text + "]", e);
		} finally {
			closeResources(conn, pstm, rset);
		}
	}

	/**
	 * Keys built from the first columns of every row of the result set (the key values, in key
	 * order).
	 */
	protected Collection getPrimaryKeysFromResultSet(ResultSet rset) throws DAOException {
		RuntimeMetaData rt = runtime();
		List<Integer> keys = rt.getKeyIndexes();
		Collection result = new ArrayList();
		try {
			while (rset.next()) {
				Object[] row = new Object[keys.size()];
				for (int k = 0; k < row.length; k++) {
					row[k] = DBColumn.convert(rset.getObject(k + 1), rt.getColumns().get(keys.get(k).intValue()).meta.getType());
				}
				result.add(buildPrimaryKey(row));
			}
		} catch (SQLException e) {
			throw new DAOException("Erro ao ler chaves de " + getDescription() + ": " + e.getMessage(), e);
		}
		return result;
	}

	// ------------------------------------------------------------------ JDBC

	/**
	 * The persistence session's connection. Closing it through {@link #closeResources} (or
	 * close()) leaves it open for the session; BLOBs read through it can be rewritten in place.
	 */
	protected Connection getConnection() throws DAOException {
		try {
			Connection conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getConnection();
			return (Connection) Proxy.newProxyInstance(AbstractDAO.class.getClassLoader(), new Class[] { Connection.class },
					new JdbcHandler(conn));
		} catch (Exception e) {
			throw new DAOException("Sem conexão com o banco de dados: " + e.getMessage(), e);
		}
	}

	/**
	 * Closes the result set and the statement. The connection belongs to the persistence session
	 * and stays open.
	 */
	protected void closeResources(Connection conn, Statement stmt, ResultSet rset) {
		try {
			if (rset != null) {
				rset.close();
			}
		} catch (SQLException ignored) {
			// already closed
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException ignored) {
			// already closed
		}
	}

	/**
	 * Expands the platform's SQL macros: {@code $P{null.value}} (null replacement function) and
	 * {@code ${hoje}} (today's date).
	 */
	protected StringBuffer prepareSql(StringBuffer sql) {
		String text = sql.toString().replace("$P{null.value}", "NVL").replace("${hoje}", "TRUNC(SYSDATE)");
		return new StringBuffer(text);
	}

	protected void setWriteConsole(boolean writeConsole) {
		this.writeConsole = writeConsole;
	}

	/** Logs the SQL when the bean writes its commands to the console. */
	protected void serverConsole(String text) {
		if (writeConsole && text != null) {
			LOG.fine("[" + tableName + "] " + text);
		}
	}

	// ------------------------------------------------------------------ internals

	private boolean loadRow(Object[] key) throws DAOException {
		RuntimeMetaData rt = runtime();
		DBColumn[] cols = columns();
		List<RuntimeMetaData.Column> all = rt.getColumns();
		StringBuffer sql = new StringBuffer("SELECT ");
		List<Integer> read = new ArrayList<Integer>();
		for (int i = 0; i < all.size(); i++) {
			if (rt.isReadable(all.get(i)) && cols[i] != null) {
				sql.append(read.isEmpty() ? "" : ", ").append(rt.qualified(all.get(i)));
				read.add(Integer.valueOf(i));
			}
		}
		sql.append(" FROM ").append(rt.getFromClause()).append(" WHERE ").append(keyCondition(rt, true));
		Connection conn = getConnection();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			serverConsole(sql.toString());
			pstm = conn.prepareStatement(sql.toString());
			bind(pstm, 1, java.util.Arrays.asList(key), keyTypes(rt));
			rset = pstm.executeQuery();
			if (!rset.next()) {
				return false;
			}
			for (DBColumn col : cols) {
				if (col != null) {
					col.loadData(null);
				}
			}
			for (int r = 0; r < read.size(); r++) {
				cols[read.get(r).intValue()].loadData(rset.getObject(r + 1));
			}
			loadedKey = key;
			return true;
		} catch (SQLException e) {
			throw new DAOException("Erro ao ler " + getDescription() + ": " + e.getMessage(), e);
		} finally {
			closeResources(conn, pstm, rset);
		}
	}

	private int executeUpdate(String sql, List<Object> values, List<Class> types) throws DAOException {
		Connection conn = getConnection();
		PreparedStatement pstm = null;
		try {
			serverConsole(sql);
			pstm = conn.prepareStatement(sql);
			bind(pstm, 1, values, types);
			return pstm.executeUpdate();
		} catch (SQLException e) {
			throw new DAOException("Erro ao gravar " + getDescription() + ": " + e.getMessage(), e);
		} finally {
			closeResources(conn, pstm, null);
		}
	}

	private static void bind(PreparedStatement pstm, int first, List<Object> values, List<Class> types) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			Class type = types.get(i);
			Object value = DBColumn.convert(values.get(i), type);
			int idx = first + i;
			if (value == null) {
				pstm.setNull(idx, type == BigDecimal.class ? Types.NUMERIC : type == Timestamp.class ? Types.TIMESTAMP : Types.VARCHAR);
			} else if (value instanceof BigDecimal) {
				pstm.setBigDecimal(idx, (BigDecimal) value);
			} else if (value instanceof Timestamp) {
				pstm.setTimestamp(idx, (Timestamp) value);
			} else if (value instanceof Boolean) {
				pstm.setString(idx, ((Boolean) value).booleanValue() ? "S" : "N");
			} else if (value instanceof byte[]) {
				pstm.setBytes(idx, (byte[]) value);
			} else {
				pstm.setObject(idx, value);
			}
		}
	}

	private String keyCondition(RuntimeMetaData rt, boolean qualified) {
		StringBuilder sb = new StringBuilder();
		List<Integer> keys = rt.getKeyIndexes();
		if (keys.isEmpty()) {
			throw new IllegalStateException(getDescription() + ": entidade sem colunas de chave primária.");
		}
		for (int k = 0; k < keys.size(); k++) {
			RuntimeMetaData.Column c = rt.getColumns().get(keys.get(k).intValue());
			sb.append(k == 0 ? "" : " AND ").append(qualified ? rt.qualified(c) : c.sqlColumn).append(" = ?");
		}
		return sb.toString();
	}

	private List<Class> keyTypes(RuntimeMetaData rt) {
		List<Class> types = new ArrayList<Class>();
		for (Integer i : rt.getKeyIndexes()) {
			types.add(rt.getColumns().get(i.intValue()).meta.getType());
		}
		return types;
	}

	/**
	 * Key values of a primary key object: its public fields matched by name to the key columns,
	 * or taken in declaration order when the names differ.
	 */
	private Object[] keyValues(GenericPK pk) {
		RuntimeMetaData rt = runtime();
		List<Integer> keys = rt.getKeyIndexes();
		List<Field> fields = new ArrayList<Field>();
		for (Field f : pk.getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		Object[] values = new Object[keys.size()];
		try {
			boolean byName = true;
			for (int k = 0; k < keys.size() && byName; k++) {
				String name = rt.getColumns().get(keys.get(k).intValue()).name;
				Field match = null;
				for (Field f : fields) {
					if (f.getName().equalsIgnoreCase(name)) {
						match = f;
					}
				}
				if (match == null) {
					byName = false;
				} else {
					values[k] = match.get(pk);
				}
			}
			if (!byName) {
				if (fields.size() < keys.size()) {
					throw new IllegalArgumentException(getDescription() + ": chave " + pk + " não tem " + keys.size() + " valores.");
				}
				for (int k = 0; k < keys.size(); k++) {
					values[k] = fields.get(k).get(pk);
				}
			}
			for (int k = 0; k < keys.size(); k++) {
				values[k] = DBColumn.convert(values[k], rt.getColumns().get(keys.get(k).intValue()).meta.getType());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return values;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return a == null ? b == null : a.equals(b);
	}

	private FinderException finderException(DAOException e) {
		FinderException error = new FinderException(e.getMessage());
		error.initCause(e);
		return error;
	}

	/**
	 * The metadata of this bean class, built on first use from its DBColumn fields.
	 */
	private RuntimeMetaData runtime() {
		RuntimeMetaData rt = getRuntimeMetaData();
		if (rt == null) {
			DBColumn[] cols = rawColumns();
			List<Field> fields = columnFields();
			List<String> names = new ArrayList<String>();
			List<DBColumnMetaData> metas = new ArrayList<DBColumnMetaData>();
			for (int i = 0; i < fields.size(); i++) {
				names.add(fields.get(i).getName());
				DBColumnMetaData meta = cols[i] == null ? null : cols[i].getMetaData();
				metas.add(meta != null ? meta : new DBColumnMetaData(Object.class));
			}
			rt = new RuntimeMetaData(tableName, names, metas);
			setRuntimeMetaData(rt);
		}
		return rt;
	}

	/** The DBColumn fields of the bean class, superclass fields first, each in declaration order. */
	private List<Field> columnFields() {
		List<Field> fields = COLUMN_FIELDS.get(getClass());
		if (fields == null) {
			fields = new ArrayList<Field>();
			List<Class> chain = new ArrayList<Class>();
			for (Class c = getClass(); c != null && c != AbstractDAO.class; c = c.getSuperclass()) {
				chain.add(0, c);
			}
			for (Class c : chain) {
				for (Field f : c.getDeclaredFields()) {
					if (DBColumn.class.isAssignableFrom(f.getType()) && Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
						fields.add(f);
					}
				}
			}
			COLUMN_FIELDS.put(getClass(), fields);
		}
		return fields;
	}

	/** The bean's columns as the fields hold them, built by init() if they are not there. */
	private DBColumn[] rawColumns() {
		List<Field> fields = columnFields();
		DBColumn[] cols = new DBColumn[fields.size()];
		try {
			boolean missing = false;
			for (int i = 0; i < cols.length; i++) {
				cols[i] = (DBColumn) fields.get(i).get(this);
				missing |= cols[i] == null;
			}
			if (missing) {
				init();
				for (int i = 0; i < cols.length; i++) {
					cols[i] = (DBColumn) fields.get(i).get(this);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return cols;
	}

	private DBColumn[] columns() {
		runtime();
		return rawColumns();
	}

	/**
	 * Connection, statements and result sets handed to the beans: close() on the connection is a
	 * no-op (the session owns it), BLOBs come as in-memory copies that can be rewritten, and a
	 * statement prepared with CONCUR_UPDATABLE over "SELECT columns FROM table WHERE ..." has its
	 * result set's updateXxx/updateRow turned into an UPDATE of that table with the same where
	 * clause and parameters.
	 */
	private static final class JdbcHandler implements InvocationHandler {
		private static final java.util.regex.Pattern UPDATABLE = java.util.regex.Pattern.compile(
				"^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(.+?)(\\s+FOR\\s+UPDATE)?\\s*$",
				java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

		private final Object target;
		/** For an updatable statement: connection, SQL and parameters bound; for its result set: the statement's handler. */
		private Connection connection;
		private java.util.regex.Matcher select;
		private final Map<Integer, Object> params = new java.util.TreeMap<Integer, Object>();
		private JdbcHandler statement;
		private final Map<Integer, Object> updates = new java.util.TreeMap<Integer, Object>();

		JdbcHandler(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (target instanceof Connection && name.equals("close") && method.getParameterCount() == 0) {
				return null;
			}
			if (name.equals("equals") && args != null && args.length == 1) {
				return Boolean.valueOf(proxy == args[0]);
			}
			if (name.equals("hashCode") && method.getParameterCount() == 0) {
				return Integer.valueOf(System.identityHashCode(proxy));
			}
			if (target instanceof Connection && name.equals("prepareStatement") && args.length == 3
					&& Integer.valueOf(ResultSet.CONCUR_UPDATABLE).equals(args[2])) {
				java.util.regex.Matcher m = UPDATABLE.matcher((String) args[0]);
				if (m.matches()) {
					JdbcHandler h = new JdbcHandler(((Connection) target).prepareStatement((String) args[0]));
					h.connection = (Connection) target;
					h.select = m;
					return Proxy.newProxyInstance(AbstractDAO.class.getClassLoader(), new Class[] { PreparedStatement.class }, h);
				}
			}
			if (select != null && name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
				params.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
			}
			if (statement != null && name.startsWith("update") && args != null && args.length >= 2 && args[0] instanceof Integer) {
				Object value = args[1];
				if (value instanceof Blob) {
					value = ((Blob) value).getBytes(1L, (int) ((Blob) value).length());
				}
				updates.put((Integer) args[0], name.equals("updateNull") ? null : value);
				return null;
			}
			if (statement != null && name.equals("updateRow")) {
				statement.updateRow(updates);
				updates.clear();
				return null;
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
			if (result instanceof Blob && target instanceof ResultSet) {
				Blob blob = (Blob) result;
				return new LobManager.MemoryBlob(blob.getBytes(1L, (int) blob.length()));
			}
			Class type = method.getReturnType();
			if (result != null && (type == PreparedStatement.class || type == Statement.class || type == ResultSet.class
					|| type == java.sql.CallableStatement.class || type == Connection.class)) {
				JdbcHandler h = new JdbcHandler(result);
				if (select != null && type == ResultSet.class) {
					h.statement = this;
				}
				return Proxy.newProxyInstance(AbstractDAO.class.getClassLoader(), new Class[] { type }, h);
			}
			return result;
		}

		/** UPDATE of the selected table: the updated columns (by position in the select list), same where clause. */
		private void updateRow(Map<Integer, Object> values) throws SQLException {
			if (values.isEmpty()) {
				return;
			}
			String[] columns = select.group(1).split(",");
			StringBuilder sql = new StringBuilder("UPDATE ").append(select.group(2)).append(" SET ");
			int n = 0;
			for (Integer col : values.keySet()) {
				sql.append(n++ == 0 ? "" : ", ").append(columns[col.intValue() - 1].trim()).append(" = ?");
			}
			sql.append(" WHERE ").append(select.group(3));
			PreparedStatement pstm = connection.prepareStatement(sql.toString());
			try {
				int i = 1;
				for (Object v : values.values()) {
					pstm.setObject(i++, v);
				}
				for (Object v : params.values()) {
					pstm.setObject(i++, v);
				}
				pstm.executeUpdate();
			} finally {
				pstm.close();
			}
		}
	}
}
