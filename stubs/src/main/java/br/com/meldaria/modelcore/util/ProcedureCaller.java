// Stand-in for the ERP platform's stored procedure caller (JDBC CallableStatement).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a stored procedure with input parameters (in the order added) followed by output
 * parameters (SQL type, name), and keeps the outputs by name.
 */
public class ProcedureCaller {

	private final String nome;
	private final List<Object> entradas = new ArrayList<Object>();
	private final List<Object[]> saidas = new ArrayList<Object[]>();
	private final Map<String, Object> resultados = new HashMap<String, Object>();

	public ProcedureCaller(String nome) {
		this.nome = nome;
	}

	public void addInputParameter(BigDecimal valor) {
		entradas.add(valor);
	}

	public void addInputParameter(int valor) {
		entradas.add(Integer.valueOf(valor));
	}

	public void addInputParameter(String valor) {
		entradas.add(valor);
	}

	/** @param tipoSql a java.sql.Types code */
	public void addOutputParameter(int tipoSql, String nomeSaida) {
		saidas.add(new Object[] { Integer.valueOf(tipoSql), nomeSaida });
	}

	/** Runs the procedure on the connection. */
	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("{call ").append(nome).append("(");
		int total = entradas.size() + saidas.size();
		for (int i = 0; i < total; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");
		try (CallableStatement cs = conn.prepareCall(sql.toString())) {
			int i = 1;
			for (Object entrada : entradas) {
				cs.setObject(i++, entrada);
			}
			int primeiraSaida = i;
			for (Object[] saida : saidas) {
				cs.registerOutParameter(i++, ((Integer) saida[0]).intValue());
			}
			cs.execute();
			for (int s = 0; s < saidas.size(); s++) {
				resultados.put((String) saidas.get(s)[1], cs.getObject(primeiraSaida + s));
			}
		}
	}

	/** @return the output parameter as text, or null. */
	public String resultAsString(String nomeSaida) {
		Object valor = resultados.get(nomeSaida);
		return valor == null ? null : valor.toString();
	}
}
