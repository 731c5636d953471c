// Stand-in for the ERP platform's stored-procedure caller (H2 aliases: the returned value fills the output parameters).
package br.com.meldaria.jape.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.meldaria.jape.dao.EntityDAO;

/**
 * Calls a database procedure with the input parameters in order. H2 procedures are Java aliases that
 * return their result instead of writing OUT parameters, so the output parameters, in the order they
 * were added, receive the columns of the first row the call returns.
 */
public class ProcedureCaller {

	private final String procedureName;
	private final List<Object> inputs = new ArrayList<Object>();
	private final Map<String, Integer> outputs = new LinkedHashMap<String, Integer>();
	private final Map<String, Object> results = new LinkedHashMap<String, Object>();

	public ProcedureCaller(String procedureName) {
		this.procedureName = procedureName;
	}

	public void addInputParameter(Object value) {
		inputs.add(value);
	}

	public void addInputParameter(int value) {
		inputs.add(Integer.valueOf(value));
	}

	public void addOutputParameter(int sqlType, String name) {
		outputs.put(name, Integer.valueOf(sqlType));
	}

	public void execute(Connection conn) throws SQLException {
		StringBuilder sql = new StringBuilder("CALL ").append(procedureName).append('(');
		for (int i = 0; i < inputs.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(')');
		results.clear();
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < inputs.size(); i++) {
				EntityDAO.bindValue(ps, i + 1, inputs.get(i));
			}
			boolean hasResult = ps.execute();
			if (hasResult && !outputs.isEmpty()) {
				try (ResultSet rs = ps.getResultSet()) {
					if (rs.next()) {
						int col = 1;
						int count = rs.getMetaData().getColumnCount();
						for (Map.Entry<String, Integer> out : outputs.entrySet()) {
							if (col > count) {
								break;
							}
							results.put(out.getKey(), EntityDAO.readValue(rs, col++, out.getValue().intValue()));
						}
					}
				}
			}
		}
	}

	public Object getResult(String name) {
		return results.get(name);
	}

	public String resultAsString(String name) {
		Object v = results.get(name);
		return v == null ? null : (v instanceof char[] ? new String((char[]) v) : v.toString());
	}
}
