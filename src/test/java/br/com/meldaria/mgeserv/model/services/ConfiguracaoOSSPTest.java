/*
 * Tests three configuration services on an H2 database built from five OS scripts loaded in a
 * fixed order. Settings are saved as key and value pairs and read back through the same services,
 * which return descriptions in place of codes. The app's field metadata is checked both through
 * the service and directly on the facade obtained from JNDI. Only the external password is read
 * straight from the parameter store.
 */
package br.com.meldaria.mgeserv.model.services;

import static br.com.meldaria.platform.ChamadasTeste.call;
import static br.com.meldaria.platform.ChamadasTeste.resposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.naming.InitialContext;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.mgeserv.model.facades.OrdemServicoAppFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoAppFacadeBean.FieldMetadataApp;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoAppFacadeHome;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.platform.Start;

/**
 * The service-desk and external-portal settings are saved as parameters and read back
 * with their descriptions; the OS app gets the field metadata of OS and items from the data
 * dictionary and its layout.
 */
class ConfiguracaoOSSPTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j17;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		for (String f : new String[] { "os-cadastros", "os-dados", "os-atendimento", "os-externa", "os-app" }) {
			Start.sql("examples/" + f + ".sql");
		}
	}

	@Test
	void configuracaoOSAtendimento() throws Exception {
		// Each element carries the parameter key in chave and the value to save in valor. The
		// read-back returns the same element names.
		assertNull(call("ConfiguracaoOSAtendimentoSP.salvaConfiguracao", "<executante chave='serv.os.atendimento.executante' valor='10'/>"
				+ "<responsavel chave='serv.os.atendimento.responsavel' valor='12'/><produto chave='serv.os.atendimento.produto' valor='3000'/>"
				+ "<servico chave='serv.os.atendimento.servico' valor='2001'/><contrato chave='serv.os.atendimento.contrato' valor='100'/>"
				+ "<oscontrato chave='serv.os.atendimento.oscontrato' valor='2000'/><ocorrenciaos chave='serv.os.atendimento.ocorrenciaos' valor='2'/>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		// The read swaps saved codes for descriptions: executor 10 reads ANA TECNICA, service 2001
		// reads INSTALACAO and occurrence 2 reads DUVIDA.
		Element config = call("ConfiguracaoOSAtendimentoSP.leConfiguracao", "").getBodyElement();
		assertEquals("ANA TECNICA", config.getChild("executante").getAttributeValue("valor"));
		assertEquals("INSTALACAO", config.getChild("servico").getAttributeValue("valor"));
		assertEquals("DUVIDA", config.getChild("ocorrenciaos").getAttributeValue("valor"));
		// The project-template screen reads the same configuration.
		assertEquals(resposta("ConfiguracaoOSAtendimentoSP.leConfiguracao", ""), resposta("ModeloProjetoSP.leConfiguracao", ""));
		// An empty key is refused. The message arrives wrapped, so only its end is compared.
		Throwable semChave = (Throwable) call("ConfiguracaoOSAtendimentoSP.salvaConfiguracao", "<executante chave='' valor='10'/>").getAttribute(Start.ERROR_ATTRIBUTE);
		assertTrue(semChave.getMessage().endsWith("Erro interno: A chave do parâmetro deve ser informada."), semChave.getMessage());
	}

	@Test
	void configuracaoOSExterna() throws Exception {
		assertNull(call("ConfiguracaoOSExternaSP.salvaConfiguracaoValidacao", "<filas chave='serv.os.externa.validacao.filas' valor='10,11'/>"
				+ "<servico chave='serv.os.externa.validacao.servico' valor='2001'/><pendente chave='serv.os.externa.validacao.status.pendente' valor='1'/>"
				+ "<aceita chave='serv.os.externa.validacao.status.aceita' valor='2'/><naoaceita chave='serv.os.externa.validacao.status.naoaceita' valor='5'/>"
				+ "<dias chave='serv.os.externa.validacao.dias.notificacao' valor='3'/><texto chave='serv.os.externa.validacao.texto.email' valor='Valide a OS'/>")
				.getAttribute(Start.ERROR_ATTRIBUTE));
		Element validacao = call("ConfiguracaoOSExternaSP.leConfiguracaoValidacao", "").getBodyElement();
		// The saved list 10,11 comes back as two lista children of filas.
		assertEquals(2, validacao.getChild("filas").getChildren("lista").size());
		// Status 5 is returned with its description, while dias keeps the raw value 3.
		assertEquals("CANCELADA", validacao.getChild("naoaceita").getAttributeValue("description"));
		assertEquals("3", validacao.getChild("dias").getAttributeValue("value"));

		// The reply is not checked; the stored parameter below is.
		call("ConfiguracaoOSExternaSP.salvaSenhaGlobal", "<senhaglobal chave='serv.os.externa.senha.global' valor='segredo'/>");
		// MGECoreParameter.getParameter needs an open session, closed in finally.
		br.com.meldaria.jape.core.JapeSession.SessionHandle hnd = br.com.meldaria.jape.core.JapeSession.open();
		try {
			// stored as the MD5 of the password in hex
			assertEquals("40847951488f9395f242f30ed27cdc47", br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("serv.os.externa.senha.global"));
		} finally {
			br.com.meldaria.jape.core.JapeSession.close(hnd);
		}
	}

	@Test
	void metadadosDosCamposNoApp() throws Exception {
		Element campo = call("ConfiguracaoOSAppSP.getFieldMetadata", "<field entity='OrdemServico' name='CODPARC'/>").getBodyElement().getChild("metadata");
		assertEquals("Parceiro", campo.getAttributeValue("foreignEntity"));
		// NUMITEM of an item is reported as read-only with S.
		assertEquals("S", call("ConfiguracaoOSAppSP.getFieldMetadata", "<field entity='ItemOrdemServico' name='NUMITEM'/>").getBodyElement().getChild("metadata").getAttributeValue("readOnly"));

		// The facade is fetched through its JNDI home and create, without going through the
		// service.
		OrdemServicoAppFacade app = ((OrdemServicoAppFacadeHome) new InitialContext().lookup(OrdemServicoAppFacadeHome.JNDI_NAME)).create();
		Map<String, FieldMetadataApp> cab = app.getFieldMetadata("OrdemServico");
		assertEquals("Problema relatado", cab.get("DESCRICAO").getDescription());
		// The order comes from the app layout: the description first, the partner second.
		assertEquals(1, cab.get("DESCRICAO").getOrder());
		assertEquals(2, cab.get("CODPARC").getOrder());
		assertEquals("Tarefa", ((FieldMetadataApp) app.getFieldMetadata("ItemOrdemServico").get("NUMITEM")).getDescription());
		// An entity other than OS and its items, here Contrato, throws MGEModelException.
		MGEModelException outra = assertThrows(MGEModelException.class, () -> app.getFieldMetadata("Contrato"));
		assertTrue(outra.getMessage().contains("Entidade não suportada"), outra.getMessage());
	}
}
