package br.com.meldaria.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.output.XMLOutputter;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.ws.ServiceContext;

/**
 * Small helpers shared by the test classes: service calls, CRUD loads and database queries.
 */
public final class ChamadasTeste {

	private ChamadasTeste() {
	}

	/**
	 * Calls a service with the given body wrapped in {@code <serviceRequest><requestBody>}.
	 *
	 * @return the service context after the call
	 */
	public static ServiceContext call(String service, String body) throws Exception {
		return Start.callService(service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Calls a service like {@link #call(String, String)} and returns the response body as XML text,
	 * or {@code "ERRO: "} followed by the error response when the call failed.
	 */
	public static String resposta(String service, String body) throws Exception {
		ServiceContext ctx = Start.callService(service, new ByteArrayInputStream(
				("<serviceRequest><requestBody>" + body + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8)));
		Throwable erro = (Throwable) ctx.getAttribute(Start.ERROR_ATTRIBUTE);
		return erro != null ? "ERRO: " + ctx.buildResponse(erro) : new XMLOutputter().outputString(ctx.getBodyElement());
	}

	/**
	 * Loads the records of an entity through the CRUD command, asserting it succeeds.
	 *
	 * @return the command output
	 */
	public static String load(String entity, Map<String, String> filter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Start.crud("load", entity, filter, new PrintStream(out, true, "UTF-8")));
		return out.toString("UTF-8");
	}

	/**
	 * Like {@link #load(String, Map)}, with the whitespace between tags removed.
	 */
	public static String loadCompacto(String entity, Map<String, String> filter) throws Exception {
		return load(entity, filter).replaceAll("(?s)>\\s+<", "><");
	}

	/**
	 * Runs a command of the start (e.g. home, metadata), asserting it succeeds.
	 *
	 * @return the command output
	 */
	public static String comando(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		assertEquals(0, Start.run(args, new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8")), () -> err.toString());
		return out.toString("UTF-8");
	}

	/**
	 * Runs a query inside a Jape session.
	 *
	 * @return the rows, one map per row
	 */
	public static List<Map<String, Object>> consulta(String sql) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return AcessoBanco.consulta(sql);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs a query on the H2 database at {@code url} over plain JDBC.
	 *
	 * @return the first column of every row, as strings
	 */
	public static List<String> linhas(String url, String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		}
		return result;
	}
}
