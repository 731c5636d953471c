/*
 * Tests the OS facade, looked up through JNDI, on an H2 database seeded with the registers and OS
 * data scripts. Each test opens a Jape session, and after each test the session is closed, the
 * current authentication is cleared and the configured user property is removed. facade(codUsu)
 * sets that property, makes it the current authentication and creates a facade, so a second call
 * within a test switches the user for the calls that follow. mapa builds field maps, and item
 * reloads a stored order item so the tests can check what was saved.
 */
package br.com.meldaria.mgeserv.model.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.TipoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.Start;
import br.com.meldaria.ws.ServiceContext;

/**
 * Through the container: the OS facade opens, changes and reopens an OS, answers the
 * lookups of the OS screens and keeps the user's service parameters and the seller hierarchy.
 */
class OrdemServicoFacadeTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j12;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
	}

	/**
	 * JUnit creates a new instance for each test method, so each test has its own session handle.
	 */
	private JapeSession.SessionHandle hnd;

	@BeforeEach
	void sessao() throws Exception {
		hnd = JapeSession.open();
	}

	@AfterEach
	void usuario() {
		System.clearProperty("mgeserv.user");
		AuthenticationInfo.setCurrent(null);
		JapeSession.close(hnd);
	}

	/**
	 * The user property must be set before forConfiguredUser reads it. Each call replaces the
	 * current authentication, which is how a test acts as another user.
	 */
	private static OrdemServicoFacade facade(String codUsu) throws Exception {
		System.setProperty("mgeserv.user", codUsu);
		AuthenticationInfo auth = AuthenticationInfo.forConfiguredUser();
		AuthenticationInfo.setCurrent(auth);
		return ((OrdemServicoFacadeHome) new InitialContext().lookup(OrdemServicoFacadeHome.JNDI_NAME)).create(auth);
	}

	/**
	 * Arguments alternate between key and value. Integer values become BigDecimal and any other
	 * value is kept as it is, so mapa("CODPARC", 500) maps CODPARC to BigDecimal 500. With an odd
	 * number of arguments, the last key has no value and the array index throws.
	 */
	private static Map<String, Object> mapa(Object... chavesValores) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < chavesValores.length; i += 2) {
			Object v = chavesValores[i + 1];
			m.put((String) chavesValores[i], v instanceof Integer ? BigDecimal.valueOf((Integer) v) : v);
		}
		return m;
	}

	/**
	 * The primary key is the order number plus the item number, and the item number is converted
	 * to BigDecimal to match.
	 */
	private static DynamicVO item(BigDecimal numOS, int numItem) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[] { numOS, BigDecimal.valueOf(numItem) });
	}

	@Test
	void incluiAlteraEReabreOS() throws Exception {
		OrdemServicoFacade os = facade("0");
		// Adds 86400000 milliseconds, which is 24 hours.
		Timestamp amanha = new Timestamp(System.currentTimeMillis() + 86400000L);
		// The first map is the order header and the second is its first item. The returned map
		// carries the new NUMOS and NUMITEM.
		Map<?, ?> criada = os.incluirAlterarOrdemServico(mapa("CODPARC", 500, "DESCRICAO", "Sistema parado", "DTPREVISTA", amanha),
				mapa("CODSERV", 2000, "CODPROD", 3000, "CODUSU", 10, "CODOCOROS", 1, "CODSIT", 1, "DHPREVISTA", amanha));
		BigDecimal numOS = (BigDecimal) criada.get("NUMOS");
		// compareTo is used because BigDecimal.equals also compares scale.
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) criada.get("NUMITEM")));
		// a new OS takes the pre-sale default contract
		assertEquals(0, BigDecimal.valueOf(100).compareTo(((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", numOS)).asBigDecimal("NUMCONTRATO")));

		// With no NUMITEM in the map and a null second argument, a new item is inserted and takes
		// the next number, 2.
		BigDecimal numItem = os.incluirAlterarItemOrdemServico(mapa("NUMOS", numOS, "CODSERV", 2001, "CODPROD", 3000, "CODUSU", 11, "CODSIT", 1, "DHPREVISTA", amanha), null);
		assertEquals(2, numItem.intValue());
		// HRINICIAL 800 and HRFINAL 930 are hhmm times, so 8:00 to 9:30 gives a TEMPGASTO of 90
		// minutes.
		os.incluirAlterarItemOrdemServico(mapa("NUMOS", numOS, "NUMITEM", 2, "CODSERV", 2001, "CODPROD", 3000, "CODUSU", 11,
				"INICEXEC", new Timestamp(System.currentTimeMillis()), "HRINICIAL", 800, "HRFINAL", 930), null);
		assertEquals(90, item(numOS, 2).asBigDecimal("TEMPGASTO").intValue());
		// Item 2 reports an open sub-OS and item 1 does not.
		assertTrue(os.temSubOSAberta(numOS, BigDecimal.valueOf(2)));
		assertFalse(os.temSubOSAberta(numOS, BigDecimal.ONE));

		// only the executor's services manager may reopen: user 10 is not BRUNO's manager, user 0 is
		MGEModelException recusa = assertThrows(MGEModelException.class, () -> facade("10").reabrirOrdemServico(numOS, BigDecimal.valueOf(2)));
		assertTrue(recusa.getMessage().contains("Gerente de Serviços do usuário 'BRUNO TECNICO'"), recusa.getMessage());
		facade("0").reabrirOrdemServico(numOS, BigDecimal.valueOf(2));
		DynamicVO reaberto = item(numOS, 2);
		// the item listener drops the accents of the solution
		assertEquals(null, reaberto.asBigDecimal("HRFINAL"));
		assertTrue(reaberto.asString("SOLUCAO").startsWith("Ordem de Servico reaberta por este item:"), reaberto.asString("SOLUCAO"));

		// The control type for product 3000 is described as Versão and lists three values.
		TipoControle controle = os.getTipoControlePorProduto(BigDecimal.valueOf(3000));
		assertEquals("Versão", controle.getDescricao());
		assertEquals(Arrays.asList("1.0", "2.0", "3.0"), controle.getLista());
	}

	@Test
	void reabreItemSemHorarios() throws Exception {
		// The item is created without HRINICIAL or HRFINAL, yet the reopening note still writes
		// both labels, with empty values.
		OrdemServicoFacade os = facade("0");
		Map<?, ?> criada = os.incluirAlterarOrdemServico(mapa("CODPARC", 500, "DESCRICAO", "Reabertura sem horários"),
				mapa("CODSERV", 2000, "CODPROD", 3000, "CODUSU", 10, "CODOCOROS", 1, "CODSIT", 1, "DHPREVISTA", new Timestamp(System.currentTimeMillis())));
		BigDecimal numOS = (BigDecimal) criada.get("NUMOS");
		os.reabrirOrdemServico(numOS, BigDecimal.ONE);
		String solucao = item(numOS, 1).asString("SOLUCAO");
		assertTrue(solucao.contains(" Hr. inicial: \n   Hr. final: \n"), solucao);
	}

	@Test
	void consultasDasTelasDeOS() throws Exception {
		OrdemServicoFacade os = facade("0");
		// SUPORTE TECNICO includes reasons 1 and 2 and excludes situation 2
		assertEquals(Arrays.asList("1", "2"), os.getMotivosServicoAsMap(BigDecimal.valueOf(2000)).keySet().stream().sorted().toList());
		// The status map for service 2000 has the keys 1 and 5, sorted here so their order does
		// not matter.
		assertEquals(Arrays.asList("1", "5"), os.getStatusServicoAsMap(BigDecimal.valueOf(2000)).keySet().stream().sorted().toList());
		assertEquals(3, os.getMotivosServico(BigDecimal.valueOf(2001)).size());
		// An unknown service gives an empty list, not an error.
		assertEquals(0, os.getMotivosServico(BigDecimal.valueOf(9999)).size());
		assertEquals(3, os.getSituacaoSubOs().size());
		// Contract 101 has an SLA and contract 100 does not.
		assertTrue(os.contratoTemSLA(BigDecimal.valueOf(101)));
		assertFalse(os.contratoTemSLA(BigDecimal.valueOf(100)));

		// the executor hears the sound of his notification and it is consumed
		Map<?, ?> criada = os.incluirAlterarOrdemServico(mapa("CODPARC", 500, "DESCRICAO", "Aviso sonoro"),
				mapa("CODSERV", 2001, "CODPROD", 3000, "CODUSU", 0, "CODSIT", 1, "DHPREVISTA", new Timestamp(System.currentTimeMillis())));
		BigDecimal numOS = (BigDecimal) criada.get("NUMOS");
		// The row is written with a script so it can refer to the order number just created. The
		// DELETE leaves this row as the only notification.
		java.nio.file.Path sql = java.nio.file.Files.createTempFile("nso", ".sql");
		java.nio.file.Files.writeString(sql, "DELETE FROM TCSNSO;\nINSERT INTO TCSNSO (NUMOS, NUMITEM, ARQSOM) VALUES (" + numOS + ", 1, 'sirene.wav');\n");
		Start.sql(sql.toString());
		EntityPrimaryKey chave = new EntityPrimaryKey(new Object[] { numOS, BigDecimal.ONE });
		// The first call returns the sound file. The second returns an empty string because the
		// first call consumed the notification.
		assertEquals("sirene.wav", os.getArquivosNotificacao(Arrays.asList(chave)));
		assertEquals("", os.getArquivosNotificacao(Arrays.asList(chave)));
	}

	@Test
	void parametrosDoUsuarioEHierarquias() throws Exception {
		OrdemServicoFacade os = facade("0");
		// The key OUTRA is not kept. The stored PARCF2 is read back with the partner's name under
		// NOMEPARCEIRO.
		os.setParametrosUsuario(mapa("PARCF2", 500, "DIASFUTURO", 15, "OUTRA", 9), BigDecimal.valueOf(10));
		Map<?, ?> parametros = os.getParametrosUsuario(BigDecimal.valueOf(10));
		assertEquals("CLIENTE ALFA", parametros.get("NOMEPARCEIRO"));
		assertEquals(15, ((BigDecimal) parametros.get("DIASFUTURO")).intValue());
		assertFalse(parametros.containsKey("OUTRA"));
		// A user with no saved parameters gets an empty map, not null.
		assertTrue(os.getParametrosUsuario(BigDecimal.valueOf(11)).isEmpty());

		// User 0 is a services manager and user 11 is not.
		assertTrue(os.ehGerenteServicos(BigDecimal.ZERO));
		assertFalse(os.ehGerenteServicos(BigDecimal.valueOf(11)));

		// sellers under the logged user's seller (30): BRUNO (cc 10, over DANI) and CARLA (cc 11)
		DefaultTreeNode arvore = os.getTreeVendedores(null);
		assertEquals(2, arvore.getChildren().size());
		// Passing cost centre 10 keeps only the seller in that centre, together with the one
		// seller under it.
		DefaultTreeNode soSuporte = os.getTreeVendedores(BigDecimal.valueOf(10));
		assertEquals(1, soSuporte.getChildren().size());
		assertEquals("BRUNO [SUPORTE]", soSuporte.getChildren().get(0).getNodeInfo());
		assertEquals(1, soSuporte.getChildren().get(0).getChildren().size());

		// The service layer returns the user hierarchy as XML, and the root node here has two
		// child nodes.
		ServiceContext ctx = Start.callService("RelacionamentoUsuarioSP.getArvoreRelacionamentoUsuario",
				new ByteArrayInputStream("<serviceRequest><requestBody/></serviceRequest>".getBytes(StandardCharsets.UTF_8)));
		Element raiz = ctx.getBodyElement().getChild("nodes").getChild("node");
		assertEquals(2, raiz.getChildren("node").size());
		assertEquals("CARLOS SUPORTE", ((Element) raiz.getChildren("node").get(0)).getAttributeValue("label"));
	}
}
