/*
 * Runs the legacy entity beans through the start's home command, passing a JNDI name, a method and
 * its arguments as text and comparing what gets printed. All tests share one in-memory H2 database
 * loaded once, so records created in one test, such as OS 101 or order 5002, remain for the
 * others. The helper joins standard output and standard error without checking the exit status, so
 * failures are asserted through their printed message.
 */
package com.meldaria.model.entities.bmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The legacy entity beans through the start's home command (container, BMP
 * callbacks, H2) on the data of examples/bmp-legado.sql.
 */
class BmpEntityBeansTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:bmp;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/bmp-legado.sql");
	}

	/** What the home command prints; a failure comes back as "ERRO: message". */
	private static String home(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Prefixes the command name so callers pass only the bean arguments; n arguments become n
		// + 1 entries.
		String[] all = new String[args.length + 1];
		all[0] = "home";
		System.arraycopy(args, 0, all, 1, args.length);
		// The exit status is ignored; success or failure shows only in the printed text.
		Start.run(all, new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"));
		// Output comes first, then error text, both decoded as UTF-8.
		return out.toString("UTF-8") + err.toString("UTF-8");
	}

	/** OS header and items: finders, closed check, update through the component, item adapter. */
	@Test
	void ordemDeServico() throws Exception {
		// In the script data OS 90 is closed and 91 is open, while 99 does not exist and prints
		// the not-found message.
		assertEquals("true", home("ejb/CabecalhoLocal", "ordemServicoFechada", "90").trim());
		assertEquals("false", home("ejb/CabecalhoLocal", "ordemServicoFechada", "91").trim());
		assertTrue(home("ejb/CabecalhoLocal", "ordemServicoFechada", "99").contains("Ordem de Serviço não encontrada: 99"));
		// Arguments after -- form a second call on the bean the finder returned, here setting the
		// description of OS 91; the generic finder below confirms it was stored.
		home("ejb/CabecalhoLocal", "findByPrimaryKey", "numos=91", "--", "setValueObject", "descricao=Relatório corrigido");
		assertTrue(home("ejb/CabecalhoLocal", "findGeneric", "this.SITUACAO = ?", "P").contains("descricao=Relatório corrigido"));

		String itens = home("ejb/ItemLocal", "findByNumOs", "91");
		// OS 91 holds two items, and the listing carries joined values such as the occurrence text
		// and the user name.
		assertTrue(itens.startsWith("2 registro(s)"), itens);
		assertTrue(itens.contains("descOcoros=Erro no sistema") && itens.contains("nomeUsu=BRUNO"), itens);
		assertEquals("90", home("ejb/ItemLocal", "totalServicoRealizado", "5001", "200000", "0").trim());
		// Validation rejects an item whose start hour 1700 is after its end hour 1630.
		assertTrue(home("ejb/ItemLocal", "validarItem", "numos=91,numitem=1,codserv=201,codprod=100,codusu=10,codocoros=1,codSit=1,"
				+ "hrinicial=1700,hrfinal=1630,inicexec=05/03/2026,dhprevista=06/03/2026,cobrar=N,retrabalho=N")
				.contains("hora inicial deve ser menor que a final"));

		// With S as third argument, only one of the two type O attachments of OS 91 is counted.
		assertEquals("2", home("ejb/AnexoLocal", "getTotalDeAnexos", "91", "O").trim());
		assertEquals("1", home("ejb/AnexoLocal", "getTotalDeAnexos", "91", "O", "S").trim());
		// Reads attachment print.txt of OS 91 back as text.
		assertEquals("Erro na tela", home("ejb/AnexoLocal", "getConteudoAnexo", "91", "print.txt", "O").trim());
		assertTrue(home("ejb/FaturamentoServicoLocal", "findAll").contains("nuNota=5001"));
	}

	/** A new OS takes the next number of TGFNUM (ULTCOD 100), a new order the next NUNOTA. */
	@Test
	void geradoresDeChave() throws Exception {
		// With ULTCOD 100 in TGFNUM the new OS receives 101.
		String os = home("ejb/CabecalhoLocal", "create", "codparc=601,numcontrato=78,situacao=P,descricao=Impressora");
		assertTrue(os.startsWith("chave [numos=101]"), os);
		// The new order takes NUNOTA 5002, and its first item gets sequence 1 under that number.
		String pedido = home("ejb/PedidoLocal", "create", "codemp=1,codparc=601,codtipoper=900,tipmov=P,dtneg=10/03/2026");
		assertTrue(pedido.startsWith("chave [nunota=5002]"), pedido);
		String item = home("ejb/ItemPedidoLocal", "create", "nunota=5002,codprod=201,codvol=HR,qtdneg=3,vlrunit=100,vlrtot=300");
		assertTrue(item.startsWith("chave [nunota=5002, sequencia=1]"), item);
	}

	/** FAP of the partner, its stage and the stage summary (25% of 10 h + 1:00 - 0:30 = 180 min, 90 executed). */
	@Test
	void projetos() throws Exception {
		assertTrue(home("ejb/FapLocal", "findByParceiro", "600", "null").contains("nuFap=30"));
		assertTrue(home("ejb/EtapaFapLocal", "findByFap", "30").contains("descrProd=Suporte técnico"));
		// The balance is negotiated minus executed, 180 - 90 = 90. With 202 as the last argument,
		// the call below finds no rows.
		String resumo = home("ejb/PedidoLocal", "getResumoEtapaFap", "30", "1", "0");
		assertTrue(resumo.contains("totalNegociado=180 totalExecutado=90 saldo=90"), resumo);
		assertTrue(resumo.contains("numeroOs=91 totalExecutado=90"), resumo);
		assertTrue(home("ejb/PedidoLocal", "getResumoEtapaFap", "30", "1", "202").startsWith("0 registro(s)"));
		assertTrue(home("ejb/ProjetoLocal", "findByIdentificacao", "Implantação Serra Azul").contains("codProj=1000"));
	}

	/** Contracts, partners, products and orders. */
	@Test
	void comercial() throws Exception {
		// Contract 77 is active on 01/03/2026 and 78 is not.
		assertEquals("true", home("ejb/ContratoLocal", "contratoAtivo", "77", "01/03/2026").trim());
		assertEquals("false", home("ejb/ContratoLocal", "contratoAtivo", "78", "01/03/2026").trim());
		assertTrue(home("ejb/ContratoLocal", "findByParceiro", "600", "S", "null").startsWith("2 registro(s)"));
		assertEquals("true", home("ejb/ParceiroLocal", "isProspect", "601").trim());
		assertEquals("false", home("ejb/ParceiroLocal", "isProspect", "600").trim());
		assertTrue(home("ejb/ParceiroLocal", "findByPrimaryKey", "codparc=600").contains("nomecid=Campinas"));
		// With N, nature 5 lists only product 201; with S, the listing includes product 100.
		String naturezas = home("ejb/ProdutoLocal", "findByCodNat", "5", "N");
		assertTrue(naturezas.startsWith("1 registro(s)") && naturezas.contains("codprod=201"), naturezas);
		assertTrue(home("ejb/ProdutoLocal", "findByCodNat", "5", "S").contains("codprod=100"));
		String resumo = home("ejb/PedidoLocal", "getResumoPedido", "5001", "200000", "HR");
		assertTrue(resumo.contains("codProduto=201 descProduto=Suporte técnico totalNegociado=120"), resumo);
		assertTrue(home("ejb/SerieProdutoContratoLocal", "findAll").contains("serie=SN-001"));
	}

	/** Accessories linked to vehicles never pass the order item's quantity (2, one linked already). */
	@Test
	void acessoriosNoLimiteDoPedido() throws Exception {
		// Two links for the same plate exceed the order item's 2 units, one already linked, so the
		// call fails. A single link fits and returns null.
		assertEquals("ERRO: Não existe quantidade suficiente do produto '201 - Suporte técnico' para este vínculo.",
				home("ejb/ContratoLocal", "identificarAcessorios", "5001", "77", "sequencia=+1,placa=ABC1D23|sequencia=+1,placa=ABC1D23", "91", "10").trim());
		assertEquals("null", home("ejb/ContratoLocal", "identificarAcessorios", "5001", "77", "sequencia=+1,placa=ABC1D23", "91", "10").trim());
		// After the successful link, the plate list for sequence 1 shows two records, including
		// ABC1D23.
		String placas = home("ejb/ContratoLocal", "getPlacasAcessorio", "77", "5001", "1");
		assertTrue(placas.startsWith("2 registro(s)") && placas.contains("ABC1D23"), placas);
	}

	/** Users, log (key CODUSU + DHEVENTO), configurations and permissions. */
	@Test
	void sistema() throws Exception {
		// User ana has code 10, and three users are active.
		assertTrue(home("ejb/UsuarioLocal", "findByNomeUsuario", "ana").startsWith("chave [codusu=10]"));
		assertTrue(home("ejb/UsuarioLocal", "findByUsuariosAtivos").startsWith("3 registro(s)"));
		// User 12 lacks execution permission for service 201, and the message names both.
		assertTrue(home("ejb/UsuarioLocal", "validarProdutoServico", "12", "100", "201")
				.contains("Usuário '12 - CARLA' sem permissão de execução do serviço '201 - Suporte técnico'"));
		String log = home("ejb/LogLocal", "create", "codusu=10,dhevento=10/03/2026 09:00:00,descricao=Entrada");
		// The date-time argument is parsed with seconds and printed back in Timestamp form inside
		// the composite key.
		assertTrue(log.startsWith("chave [codusu=10, dhevento=2026-03-10 09:00:00.0]"), log);
		assertEquals("2", home("ejb/ConfiguracaoLocal", "getNextID", "OrdemServico", "10").trim());
		assertTrue(home("ejb/PermissaoLocal", "findByPrimaryKey", "codgrupo=1,permissao=br.com.meldaria.mgeserv.OrdemServico,codusu=0")
				.contains("tipoAcesso=9"));
		assertTrue(home("ejb/CidadeLocal", "findAll").contains("siglaUF=SP"));
	}

	/** The next configuration number follows the greatest numeric suffix, not the greatest text. */
	@Test
	void proximoIdDeConfiguracao() throws Exception {
		// Form names carry a numeric suffix after the colon. With 9 and 10 present, text order
		// would rank 9 highest, but the numeric maximum 10 gives 11.
		home("ejb/ConfiguracaoLocal", "create", "form=Pedido:9,codusu=11,conf=<conf/>");
		home("ejb/ConfiguracaoLocal", "create", "form=Pedido:10,codusu=11,conf=<conf/>");
		assertEquals("11", home("ejb/ConfiguracaoLocal", "getNextID", "Pedido", "11").trim());
	}
}
