package br.com.meldaria.mgeserv.model.unittest;

import static br.com.meldaria.platform.ChamadasTeste.consulta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.mgeserv.model.services.SimulacaoPrecoSPBean;
import br.com.meldaria.platform.Start;

/**
 * The manual drivers run as programs through the naming client they name (resolved in
 * this process). ModeloProjetoTest and ApontamentoTest create, call and remove their facade;
 * ParamUsuarioTest sets PARCF2 of user 18 to 0 keeping DIASFUTURO; ProjetoTest stops on the
 * missing permission of user 73 and, once granted, is refused when project 2 is linked to order
 * 41565, whose company licence cannot be confirmed. The scratch main of SimulacaoPrecoSPBean prints
 * the scale 0.
 */
class DriversManuaisTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j91;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/projetos.sql");
		Start.sql("examples/drivers.sql");
	}

	/** Runs the program and answers what it printed, standard output then standard error. */
	private static String[] executa(Runnable programa) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		System.setErr(new PrintStream(berr, true, "UTF-8"));
		try {
			programa.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { bout.toString("UTF-8"), berr.toString("UTF-8") };
	}

	@Test
	void driversPeloClienteDeNomes() throws Exception {
		assertEquals("", executa(() -> ApontamentoTest.main(new String[0]))[1]);
		assertEquals("", executa(() -> ModeloProjetoTest.main(new String[0]))[1]);

		String[] param = executa(() -> ParamUsuarioTest.main(new String[0]));
		assertEquals("", param[1]);
		assertTrue(param[0].contains("PARCF2=647"), param[0]);
		List<Map<String, Object>> params = consulta("SELECT CHAVE, INTEIRO FROM TSIPAR WHERE CODUSU = 18 ORDER BY CHAVE");
		assertEquals("DIASFUTURO", params.get(0).get("CHAVE"));
		assertEquals(3, ((Number) params.get(0).get("INTEIRO")).intValue());
		assertEquals(0, ((Number) params.get(1).get("INTEIRO")).intValue());

		String[] semPermissao = executa(() -> ProjetoTest.main(new String[0]));
		assertTrue(semPermissao[1].contains("Usuário logado sem permissão de inclusão."), semPermissao[1]);
		assertEquals(0, consulta("SELECT 1 FROM TCSFAP WHERE NUNOTA = 41565").size());
		Start.sql("examples/drivers-permissao.sql");
		String[] semLicenca = executa(() -> ProjetoTest.main(new String[0]));
		assertTrue(semLicenca[1].contains("Licença da empresa 1 não pode ser confirmada"), semLicenca[1]);
		assertEquals(0, consulta("SELECT 1 FROM TCSFAP WHERE NUNOTA = 41565 UNION ALL SELECT 1 FROM TCSFPD WHERE NUNOTA = 41565").size());
	}

	@Test
	void escalaDoMainDeSimulacao() throws Exception {
		String[] saida = executa(() -> {
			try {
				SimulacaoPrecoSPBean.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("0", saida[0].trim());
	}
}
