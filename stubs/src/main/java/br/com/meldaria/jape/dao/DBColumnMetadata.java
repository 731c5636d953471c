// Stand-in for the ERP platform's database column metadata (type and size of a table column, read from H2).
package br.com.meldaria.jape.dao;

public class DBColumnMetadata {

	private final String columnName;
	private final int sqlType;
	private final String typeName;
	private final int columnSize;
	private final int decimalDigits;
	private final boolean nullable;
	private final String defaultExpression;

	public DBColumnMetadata(String columnName, int sqlType, String typeName, int columnSize, int decimalDigits, boolean nullable,
			String defaultExpression) {
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.nullable = nullable;
		this.defaultExpression = defaultExpression;
	}

	public String getColumnName() {
		return columnName;
	}

	/** java.sql.Types code. */
	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	/** Length of character columns, precision of numeric ones. */
	public int getColumnSize() {
		return columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public boolean isNullable() {
		return nullable;
	}

	/** The column's DEFAULT expression, or null. */
	public String getDefaultExpression() {
		return defaultExpression;
	}

	public boolean isNumeric() {
		switch (sqlType) {
		case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
		case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			return true;
		default:
			return false;
		}
	}

	public boolean isDate() {
		return sqlType == java.sql.Types.DATE || sqlType == java.sql.Types.TIMESTAMP || sqlType == java.sql.Types.TIME
				|| sqlType == java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
	}

	public boolean isClob() {
		return sqlType == java.sql.Types.CLOB || sqlType == java.sql.Types.NCLOB;
	}

	public boolean isBinary() {
		return sqlType == java.sql.Types.BLOB || sqlType == java.sql.Types.BINARY || sqlType == java.sql.Types.VARBINARY
				|| sqlType == java.sql.Types.LONGVARBINARY;
	}

	public boolean isCharacter() {
		return !isNumeric() && !isDate() && !isClob() && !isBinary();
	}
}
