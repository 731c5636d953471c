// Stand-in for the ERP platform's stored procedure caller (JDBC CallableStatement).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a stored procedure with the input parameters, in the order added.
 */
public class ProcedureCaller {

	private final String nome;
	private final List<Object> entradas = new ArrayList<Object>();

	public ProcedureCaller(String nome) {
		this.nome = nome;
	}

	public void addInputParameter(BigDecimal valor) {
		entradas.add(valor);
	}

	/** Runs the procedure on the connection. */
	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(nome).append("(");
		for (int i = 0; i < entradas.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");
		try (CallableStatement cs = conn.prepareCall(sql.toString())) {
			for (int i = 0; i < entradas.size(); i++) {
				cs.setObject(i + 1, entradas.get(i));
			}
			cs.execute();
		}
	}
}
