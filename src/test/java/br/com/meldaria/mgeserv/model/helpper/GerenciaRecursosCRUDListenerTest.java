/*
 * Loads CentroResultado through the CRUD start helper, with a session filter that is passed as a
 * system property, and collects the sorted centre codes. The test compares a load without the
 * filter, two filtered loads, and a non-numeric filter that must throw.
 */
package br.com.meldaria.mgeserv.model.helpper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The resource-management grid's session filter keeps the result centre and its sub-centres
 * (mask 9.99.99: 10100 keeps 10100 and 10101, 10000 keeps everything below 20000); without the
 * filter every centre is listed and a non-numeric filter fails the load.
 */
class GerenciaRecursosCRUDListenerTest {

	/**
	 * A system property with the session prefix acts as the session value the grid's listener
	 * reads.
	 */
	private static final String FILTRO = Start.SESSION_PROPERTY_PREFIX + "gerencia.recursos.filtro.codCR";

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j94;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/gerencia-recursos.sql");
	}

	@AfterEach
	void limpa() {
		// Cleared after each test so a later unfiltered load does not inherit the filter.
		System.clearProperty(FILTRO);
	}

	/**
	 * A null filter leaves the property unset. The codes are sorted so the result does not depend
	 * on load order.
	 */
	private static List<String> centros(String filtro) throws Exception {
		if (filtro != null) {
			System.setProperty(FILTRO, filtro);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An exit code of 0 means the load succeeded.
		assertEquals(0, Start.crud("load", "CentroResultado", Collections.<String, String> emptyMap(), new PrintStream(out, true, "UTF-8")));
		List<String> codigos = new ArrayList<String>();
		for (Object e : new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).getRootElement().getChildren("entity")) {
			codigos.add(((Element) e).getChildText("CODCENCUS"));
		}
		Collections.sort(codigos);
		return codigos;
	}

	@Test
	void filtraPeloCentroDaSessao() throws Exception {
		assertEquals(List.of("10000", "10100", "10101", "10200", "20000"), centros(null));
		// 10100 keeps itself and its sub-centre 10101, but not its sibling 10200.
		assertEquals(List.of("10100", "10101"), centros("10100"));
		// 10000 keeps every centre from 10000 up to but not including 20000.
		assertEquals(List.of("10000", "10100", "10101", "10200"), centros("10000"));
		System.setProperty(FILTRO, "abc");
		// The parse failure propagates out of crud as an exception; it is not turned into an exit
		// code.
		org.junit.jupiter.api.Assertions.assertThrows(NumberFormatException.class, () -> Start.crud("load", "CentroResultado",
				Collections.<String, String> emptyMap(), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")));
	}
}
