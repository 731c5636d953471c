package br.com.meldaria.mgeserv.model.unittest;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.platform.Start;

/**
 * The four address checks pass on every district, street and city of the address tables
 * (full, half, lower case and punctuated descriptions, and an invented one that must not match);
 * a city registered without its state stops the city check with SVC_E00060.
 */
class EnderecoUtilsChecksTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j92;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/enderecos.sql");
	}

	@Test
	void verificacoesDeEndereco() throws Exception {
		EnderecoUtilsTest.isLogradouroTokenTest();
		EnderecoUtilsTest.findCodigoBairroByDescriptionTest();
		EnderecoUtilsTest.findCodigoEnderecoByDescriptionTest();
		EnderecoUtilsTest.findCodigoCidadeByDescriptionAndUFTest();

		Start.sql("examples/enderecos-cidade-sem-uf.sql");
		Exception erro = assertThrows(Exception.class, EnderecoUtilsTest::findCodigoCidadeByDescriptionAndUFTest);
		assertTrue(erro.getMessage().contains("SEM ESTADO"), erro.getMessage());
	}
}
