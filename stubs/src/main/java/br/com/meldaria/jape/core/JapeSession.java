// Stand-in for the ERP platform's persistence session (one H2 connection per thread session, real commit/rollback).
package br.com.meldaria.jape.core;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Thread-bound persistence session. Nested {@link #open()} calls share the thread's connection and
 * properties; the connection is closed when the outermost handle closes. Outside a transaction the
 * connection auto-commits; {@link SessionHandle#beginTransaction()} and
 * {@link SessionHandle#execWithTX(TXBlock)} run real transactions (savepoints when nested).
 */
public class JapeSession {

	/** System property holding the JDBC URL. */
	public static final String DB_URL_PROPERTY = "mgeserv.db.url";

	public static final String DEFAULT_DB_URL = "jdbc:h2:file:./target/mgeserv-db;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	/** Schema resource, read from every copy on the classpath. */
	public static final String SCHEMA_RESOURCE = "mgeserv-schema.sql";

	/** The platform's own tables, kept apart from the product's schema. */
	public static final String PLATFORM_SCHEMA_RESOURCE = "platform-schema.sql";

	public static final int NORMAL_PRIORITY = 0;

	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<SessionState> CURRENT = new ThreadLocal<SessionState>();

	private static final Set<String> SCHEMA_APPLIED = Collections.synchronizedSet(new HashSet<String>());

	/** Per-thread state shared by nested handles. */
	static final class SessionState {
		Connection connection;
		int openCount;
		final List<JapeTransaction> transactions = new ArrayList<JapeTransaction>();
		final Map<String, Object> properties = new HashMap<String, Object>();
		int findersMaxRows = -1;
		boolean connectionOpenedBySession;
	}

	private static SessionState state() {
		SessionState st = CURRENT.get();
		if (st == null) {
			st = new SessionState();
			CURRENT.set(st);
		}
		return st;
	}

	/** Opens a session handle on the current thread. */
	public static SessionHandle open() {
		SessionState st = state();
		st.openCount++;
		return new SessionHandle(st);
	}

	/** Closes a handle; the outermost close rolls back any transaction left open and releases the connection. */
	public static void close(SessionHandle hnd) {
		if (hnd == null || hnd.closed) {
			return;
		}
		hnd.closed = true;
		SessionState st = hnd.state;
		st.openCount--;
		if (st.openCount <= 0) {
			releaseState(st);
		}
	}

	/**
	 * End of the outermost handle: a transaction left open is rolled back. The connection is closed when a
	 * session opened it; one taken before any session was open stays with the thread (its holder may still
	 * be reading from it).
	 */
	private static void releaseState(SessionState st) {
		try {
			if (st.connection != null && !st.connection.isClosed()) {
				if (!st.transactions.isEmpty()) {
					st.transactions.get(0).rollbackQuietly();
				}
				if (st.connectionOpenedBySession) {
					st.connection.close();
				}
			}
		} catch (SQLException ignored) {
			// connection already gone
		} finally {
			st.transactions.clear();
			st.properties.clear();
			st.findersMaxRows = -1;
			if (st.connectionOpenedBySession || st.connection == null) {
				st.connection = null;
				if (CURRENT.get() == st) {
					CURRENT.remove();
				}
			}
		}
	}

	/**
	 * Begins a transaction on the thread's connection without a handle (a savepoint when one is running);
	 * the caller must commit or roll it back.
	 */
	public static Transaction beginTransaction() throws SQLException {
		return new JapeTransaction(state());
	}

	/** Whether a session handle is open on this thread. */
	public static boolean hasCurrentSession() {
		SessionState st = CURRENT.get();
		return st != null && st.openCount > 0;
	}

	/** The thread's connection, opened on first use (the schema is applied at the first connection to a database). */
	public static Connection getConnection() throws SQLException {
		SessionState st = state();
		if (st.connection == null || st.connection.isClosed()) {
			st.connection = newConnection();
			st.connection.setAutoCommit(st.transactions.isEmpty());
			st.connectionOpenedBySession = st.openCount > 0;
		}
		return st.connection;
	}

	/** Maximum rows for finders in this session (-1: unlimited). */
	public static int getFindersMaxRows() {
		return state().findersMaxRows;
	}

	public static String getDatabaseUrl() {
		String url = System.getProperty(DB_URL_PROPERTY);
		return url == null || url.trim().length() == 0 ? DEFAULT_DB_URL : url.trim();
	}

	/** Opens a new connection to the configured database, applying the schema first when needed. */
	public static Connection newConnection() throws SQLException {
		String url = getDatabaseUrl();
		Connection conn = DriverManager.getConnection(url, "sa", "");
		if (!SCHEMA_APPLIED.contains(url)) {
			synchronized (SCHEMA_APPLIED) {
				if (!SCHEMA_APPLIED.contains(url)) {
					applySchema(conn);
					SCHEMA_APPLIED.add(url);
				}
			}
		}
		return conn;
	}

	// ---------------------------------------------------------------- schema

	private static final Pattern CREATE_OBJECT = Pattern.compile(
			"^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:FORCE\\s+)?(?:(?:GLOBAL\\s+)?(?:TEMPORARY\\s+|CACHED\\s+|MEMORY\\s+))?(TABLE|VIEW|SEQUENCE|ALIAS)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?([A-Za-z0-9_$#]+)\"?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Runs {@code platform-schema.sql} and every {@code mgeserv-schema.sql} on the classpath. A script is a list of statements, each ending with
	 * {@code ;} at line end. A CREATE TABLE/VIEW/SEQUENCE/ALIAS runs only when that object is missing, and the
	 * statements after it (indexes, seed rows) up to the next such CREATE run only along with it. Statements
	 * before the first such CREATE run at every start (so they must be repeatable). Blocks that fail because they
	 * depend on another file's block are retried after the others.
	 */
	static void applySchema(Connection conn) throws SQLException {
		List<List<String>> blocks = new ArrayList<List<String>>();
		try {
			for (String resource : new String[] { PLATFORM_SCHEMA_RESOURCE, SCHEMA_RESOURCE }) {
				Enumeration<URL> urls = JapeSession.class.getClassLoader().getResources(resource);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					String script;
					try (InputStream in = url.openStream()) {
						script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
					blocks.addAll(splitBlocks(script));
				}
			}
		} catch (java.io.IOException e) {
			throw new SQLException("Could not read " + SCHEMA_RESOURCE + ": " + e.getMessage(), e);
		}
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(true);
		try {
			List<List<String>> pending = blocks;
			SQLException last = null;
			while (!pending.isEmpty()) {
				List<List<String>> failed = new ArrayList<List<String>>();
				for (List<String> block : pending) {
					try {
						runBlock(conn, block);
					} catch (SQLException e) {
						last = e;
						failed.add(block);
					}
				}
				if (failed.size() == pending.size()) {
					throw new SQLException("Schema could not be applied: " + last.getMessage() + "\n" + failed.get(0).get(0), last);
				}
				pending = failed;
			}
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	private static void runBlock(Connection conn, List<String> block) throws SQLException {
		String head = block.get(0);
		Matcher m = CREATE_OBJECT.matcher(head);
		if (m.find() && objectExists(conn, m.group(1).toUpperCase(Locale.ROOT), m.group(2))) {
			return;
		}
		try (Statement st = conn.createStatement()) {
			for (int i = 0; i < block.size(); i++) {
				try {
					st.execute(block.get(i));
				} catch (SQLException e) {
					if (i == 0) {
						throw e;
					}
					throw new SQLException(e.getMessage() + "\n" + block.get(i), e.getSQLState(), e);
				}
			}
		}
	}

	private static boolean objectExists(Connection conn, String kind, String name) throws SQLException {
		String sql = "SEQUENCE".equals(kind) ? "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SEQUENCES WHERE UPPER(SEQUENCE_NAME) = ?"
				: "ALIAS".equals(kind) ? "SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME) = ?"
				: "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?";
		try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, name.toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/** Statements end with ';' at line end; lines starting with "--" outside a statement are comments. */
	public static List<String> splitStatements(String script) {
		List<String> statements = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (String line : script.split("\r?\n")) {
			String trimmed = line.trim();
			if (cur.length() == 0 && (trimmed.startsWith("--") || trimmed.length() == 0)) {
				continue;
			}
			cur.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				String s = cur.toString().trim();
				s = s.substring(0, s.length() - 1).trim();
				if (s.length() > 0) {
					statements.add(s);
				}
				cur.setLength(0);
			}
		}
		if (cur.toString().trim().length() > 0) {
			statements.add(cur.toString().trim());
		}
		return statements;
	}

	static List<List<String>> splitBlocks(String script) {
		List<String> statements = splitStatements(script);
		List<List<String>> blocks = new ArrayList<List<String>>();
		List<String> block = null;
		for (String s : statements) {
			if (block == null || CREATE_OBJECT.matcher(s).find()) {
				block = new ArrayList<String>();
				blocks.add(block);
			}
			block.add(s);
		}
		return blocks;
	}

	/** Answers whether the given table has the given column (names are case-insensitive). */
	public static boolean columnExists(String table, String column) throws SQLException {
		DatabaseMetaData md = getConnection().getMetaData();
		try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
			return rs.next();
		}
	}

	// ---------------------------------------------------------------- properties

	public static void putProperty(String name, Object value) {
		if (value == null) {
			state().properties.remove(name);
		} else {
			state().properties.put(name, value);
		}
	}

	public static Object getProperty(String name) {
		SessionState st = CURRENT.get();
		return st == null ? null : st.properties.get(name);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getProperty(String name, T defaultValue) {
		Object value = getProperty(name);
		return value == null ? defaultValue : (T) value;
	}

	public static String getPropertyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		Object value = getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		String s = value.toString().trim();
		return "S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static Boolean getPropertyAsBoolean(String name, Boolean defaultValue) {
		Object value = getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.valueOf(getPropertyAsBoolean(name, false));
	}

	/** Forgets every property of the thread's session. */
	public static void clearProperties() {
		SessionState st = CURRENT.get();
		if (st != null) {
			st.properties.clear();
		}
	}

	public static void removeProperty(String name) {
		SessionState st = CURRENT.get();
		if (st != null) {
			st.properties.remove(name);
		}
	}

	// ---------------------------------------------------------------- transactions

	/** Work run by {@link SessionHandle#execWithTX(TXBlock)} in its own transaction. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	/** Thrown from a {@link TXBlock} to roll its transaction back without failing the caller. */
	public static class CanceledTransactionException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CanceledTransactionException() {
			super("Transação cancelada");
		}

		public CanceledTransactionException(String message) {
			super(message);
		}
	}

	/** A transaction on the session's connection; nested ones are savepoints of the outer one. */
	static final class JapeTransaction implements Transaction {
		private final SessionState state;
		private Savepoint savepoint;
		private int status = Status.STATUS_ACTIVE;

		JapeTransaction(SessionState state) throws SQLException {
			this.state = state;
			Connection conn = getConnection();
			if (state.transactions.isEmpty()) {
				conn.setAutoCommit(false);
			} else {
				savepoint = conn.setSavepoint();
			}
			state.transactions.add(this);
		}

		private void end() throws SQLException {
			int idx = state.transactions.indexOf(this);
			if (idx >= 0) {
				// inner transactions left open end with this one
				while (state.transactions.size() > idx) {
					state.transactions.remove(state.transactions.size() - 1);
				}
			}
			if (state.transactions.isEmpty() && state.connection != null && !state.connection.isClosed()) {
				state.connection.setAutoCommit(true);
			}
		}

		public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
				IllegalStateException, SystemException {
			if (status != Status.STATUS_ACTIVE) {
				throw new IllegalStateException("Transaction is not active");
			}
			try {
				if (savepoint == null) {
					state.connection.commit();
				} else {
					state.connection.releaseSavepoint(savepoint);
				}
				status = Status.STATUS_COMMITTED;
				end();
			} catch (SQLException e) {
				rollbackQuietly();
				SystemException se = new SystemException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}

		public void rollback() throws IllegalStateException, SystemException {
			if (status != Status.STATUS_ACTIVE) {
				return;
			}
			try {
				if (savepoint == null) {
					state.connection.rollback();
				} else {
					state.connection.rollback(savepoint);
				}
				status = Status.STATUS_ROLLEDBACK;
				end();
			} catch (SQLException e) {
				SystemException se = new SystemException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}

		void rollbackQuietly() {
			try {
				rollback();
			} catch (Exception ignored) {
				status = Status.STATUS_ROLLEDBACK;
			}
		}

		public void setRollbackOnly() throws IllegalStateException, SystemException {
			rollback();
		}

		public int getStatus() {
			return status;
		}

		public boolean enlistResource(XAResource res) {
			return false;
		}

		public boolean delistResource(XAResource res, int flag) {
			return false;
		}

		public void registerSynchronization(Synchronization sync) {
			throw new UnsupportedOperationException("Synchronizations are not supported");
		}
	}

	/** Handle returned by {@link JapeSession#open()}. */
	public static class SessionHandle {
		final SessionState state;
		boolean closed;
		private int priorityLevel = NORMAL_PRIORITY;
		private boolean canTimeout = true;
		private boolean reuseJDBCConnection = true;

		SessionHandle(SessionState state) {
			this.state = state;
		}

		/** Begins a transaction (a savepoint when one is already running on this session). */
		public Transaction beginTransaction() throws Exception {
			return new JapeTransaction(state);
		}

		/**
		 * Runs the block in a transaction: committed when it ends normally, rolled back when it throws. A
		 * {@link CanceledTransactionException} only rolls back; other exceptions are rethrown.
		 */
		public void execWithTX(TXBlock block) throws Exception {
			JapeTransaction tx = new JapeTransaction(state);
			try {
				block.doWithTx();
			} catch (CanceledTransactionException e) {
				tx.rollbackQuietly();
				return;
			} catch (Exception e) {
				tx.rollbackQuietly();
				throw e;
			} catch (Error e) {
				tx.rollbackQuietly();
				throw e;
			}
			// a block doomed by a bean call's rollback-only was already rolled back
			if (tx.getStatus() == Status.STATUS_ACTIVE) {
				tx.commit();
			}
		}

		/** Commits the outermost transaction running on this session, if any. */
		public void commit() throws Exception {
			if (!state.transactions.isEmpty()) {
				state.transactions.get(0).commit();
			}
		}

		/** Rolls back the outermost transaction running on this session, if any. */
		public void rollback() throws Exception {
			if (!state.transactions.isEmpty()) {
				state.transactions.get(0).rollback();
			}
		}

		public boolean isTransactionActive() {
			return !state.transactions.isEmpty();
		}

		/** The innermost transaction running on this session (a savepoint when nested), or null. */
		public Transaction getCurrentTransaction() {
			return state.transactions.isEmpty() ? null : state.transactions.get(state.transactions.size() - 1);
		}

		public void setPriorityLevel(int priorityLevel) {
			this.priorityLevel = priorityLevel;
		}

		public int getPriorityLevel() {
			return priorityLevel;
		}

		public void setCanTimeout(boolean canTimeout) {
			this.canTimeout = canTimeout;
		}

		public boolean isCanTimeout() {
			return canTimeout;
		}

		public void setFindersMaxRows(int maxRows) {
			state.findersMaxRows = maxRows;
		}

		/** The connection is per thread session in this stand-in; the flag is kept for callers that read it. */
		public void setReuseJDBCConnection(boolean reuse) {
			this.reuseJDBCConnection = reuse;
		}

		public boolean isReuseJDBCConnection() {
			return reuseJDBCConnection;
		}
	}
}
