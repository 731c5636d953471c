// Stand-in for the ERP platform's legacy DAO column (one typed value of an entity row or value object).
package com.meldaria.dao.dbcolumns;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * One typed value. Entity beans hold one per mapped column; value objects hold one per field.
 * {@link #setData(Object)} runs the column listener, converts the value to the column type and
 * marks the column as modified.
 */
public class DBColumn<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient DBColumnMetaData metaData;
	private final Class type;
	private Object data;
	private boolean modified;

	public DBColumn(T data, DBColumnMetaData metaData) {
		this.metaData = metaData;
		this.type = metaData == null ? null : metaData.getType();
		this.data = convert(data, type);
	}

	/**
	 * A value-object field of the given type, starting empty.
	 */
	public DBColumn(Class<T> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public T getData() {
		return (T) data;
	}

	public void setData(Object value) {
		if (metaData != null && metaData.getListener() != null) {
			value = metaData.getListener().processSetValue(value);
		}
		this.data = convert(value, type);
		this.modified = true;
	}

	/** Sets the value read from the database without marking the column as modified. */
	public void loadData(Object value) {
		this.data = convert(value, type);
		this.modified = false;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public DBColumnMetaData getMetaData() {
		return metaData;
	}

	public Class getType() {
		return type;
	}

	public String toString() {
		return String.valueOf(data);
	}

	/**
	 * Converts a value read from JDBC or given by a caller to the Java type of a column.
	 */
	public static Object convert(Object value, Class type) {
		if (value == null || type == null || type == Object.class || type.isInstance(value)) {
			return value;
		}
		try {
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				value = clob.getSubString(1L, (int) clob.length());
			} else if (value instanceof Blob && type != byte[].class) {
				Blob blob = (Blob) value;
				value = blob.getBytes(1L, (int) blob.length());
			} else if (value instanceof Blob) {
				Blob blob = (Blob) value;
				return blob.getBytes(1L, (int) blob.length());
			} else if (value instanceof Reader) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int n;
				while ((n = ((Reader) value).read(buf)) > 0) {
					sb.append(buf, 0, n);
				}
				value = sb.toString();
			}
		} catch (SQLException | IOException e) {
			throw new IllegalArgumentException("Valor de coluna ilegível: " + e.getMessage(), e);
		}
		if (type.isInstance(value)) {
			return value;
		}
		if (type == BigDecimal.class) {
			if (value instanceof BigDecimal) {
				return value;
			}
			if (value instanceof Number) {
				return new BigDecimal(value.toString());
			}
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			}
			String s = value.toString().trim();
			return s.length() == 0 ? null : new BigDecimal(s);
		}
		if (type == Integer.class || type == int.class) {
			if (value instanceof Number) {
				return Integer.valueOf(((Number) value).intValue());
			}
			String s = value.toString().trim();
			return s.length() == 0 ? null : Integer.valueOf(new BigDecimal(s).intValue());
		}
		if (type == Long.class || type == long.class) {
			if (value instanceof Number) {
				return Long.valueOf(((Number) value).longValue());
			}
			String s = value.toString().trim();
			return s.length() == 0 ? null : Long.valueOf(new BigDecimal(s).longValue());
		}
		if (type == Double.class || type == double.class) {
			if (value instanceof Number) {
				return Double.valueOf(((Number) value).doubleValue());
			}
			String s = value.toString().trim();
			return s.length() == 0 ? null : Double.valueOf(s);
		}
		if (type == String.class) {
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue() ? "S" : "N";
			}
			if (value instanceof byte[]) {
				return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
			}
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).toPlainString();
			}
			return value.toString();
		}
		if (type == Boolean.class || type == boolean.class) {
			if (value instanceof Number) {
				return Boolean.valueOf(((Number) value).intValue() != 0);
			}
			String s = value.toString().trim();
			return Boolean.valueOf("S".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s));
		}
		if (type == Timestamp.class) {
			if (value instanceof java.util.Date) {
				return new Timestamp(((java.util.Date) value).getTime());
			}
			if (value instanceof java.time.LocalDateTime) {
				return Timestamp.valueOf((java.time.LocalDateTime) value);
			}
			if (value instanceof java.time.LocalDate) {
				return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
			}
			if (value instanceof java.time.OffsetDateTime) {
				return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
			}
			if (value instanceof Number) {
				return new Timestamp(((Number) value).longValue());
			}
			return Timestamp.valueOf(value.toString().trim());
		}
		if (type == java.util.Date.class || type == java.sql.Date.class) {
			Timestamp ts = (Timestamp) convert(value, Timestamp.class);
			return type == java.sql.Date.class ? new java.sql.Date(ts.getTime()) : new java.util.Date(ts.getTime());
		}
		if (type == byte[].class && value instanceof String) {
			return ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		throw new ClassCastException("Valor " + value.getClass().getName() + " não converte para " + type.getName());
	}
}
