/*
 * Drives the OS session facade against an in-memory H2 database loaded from two scripts. Each test
 * gets a Jape session and the configured user set as current authentication around it. The facade
 * is looked up through JNDI and created with that authentication. A single facade instance keeps
 * the current header and item between calls, so the values read back depend on the preceding
 * include, alter and reopen calls made on that same instance.
 */
package com.meldaria.model.apps.servico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.platform.Start;

import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.OrdemServicoCVO;

/**
 * The rules the OS session facade rests on: a blocked partner gets no OS, closing the last open
 * item closes the OS with the closing situation, a new item goes under the given OS, the local
 * view lists the partner's negotiations.
 */
class OrdemServicoSFTest {

	private JapeSession.SessionHandle hnd;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:osf;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/os-cadastros.sql");
		Start.sql("examples/os-dados.sql");
	}

	@BeforeEach
	void sessao() throws Exception {
		hnd = JapeSession.open();
		// The current authentication must be set before facade() passes it to create; fecha clears
		// it before closing the session.
		AuthenticationInfo.setCurrent(AuthenticationInfo.forConfiguredUser());
	}

	@AfterEach
	void fecha() {
		AuthenticationInfo.setCurrent(null);
		JapeSession.close(hnd);
	}

	private static OrdemServicoSF facade() throws Exception {
		// Each call does a fresh lookup and create, so the blocked-partner attempt and the main
		// scenario use separate instances.
		return ((OrdemServicoSFHome) new InitialContext().lookup(OrdemServicoSFHome.JNDI_NAME)).create(AuthenticationInfo.getCurrent());
	}

	/**
	 * Builds the parameters of a new OS for the given partner, with contract 100, a deadline one
	 * day ahead (86400000 ms) and the expected time set to now.
	 */
	private static Map<String, Object> os(int codParc) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("codParc", BigDecimal.valueOf(codParc));
		params.put("numContrato", BigDecimal.valueOf(100));
		params.put("descricao", "Teste");
		params.put("dtLimite", new Timestamp(System.currentTimeMillis() + 86400000L));
		params.put("codProd", BigDecimal.valueOf(3000));
		params.put("codServ", BigDecimal.valueOf(2000));
		params.put("codUsuario", BigDecimal.ZERO);
		params.put("dhPrevista", new Timestamp(System.currentTimeMillis()));
		params.put("classificacao", "N");
		return params;
	}

	@Test
	void regrasDaFachadaDeOS() throws Exception {
		// Partner 501 is refused before any OS exists, and the message carries the block reason.
		AppException bloqueado = assertThrows(AppException.class, () -> facade().incluirOrdemDeServico(os(501)));
		assertTrue(bloqueado.getMessage().contains("Parceiro bloqueado.\nMotivo: Inadimplente"), bloqueado.getMessage());

		OrdemServicoSF sf = facade();
		sf.incluirOrdemDeServico(os(500));
		// The new OS number is taken from the current header that include left on this facade.
		BigDecimal numOS = sf.getCabecalhoCorrente().numos.getData();
		Map<String, Object> item = os(500);
		item.put("numOS", numOS);
		item.put("codServ", BigDecimal.valueOf(2001));
		// Adding an item under numOS makes it item 2, so the OS already held one item after
		// include.
		sf.incluirItem(item);
		assertEquals(2, sf.getItemCorrente().numitem.getData().intValue());

		// closing both items closes the OS, each with the closing situation
		OrdemServicoCVO ordem = sf.getOrdemServico(numOS.intValue());
		// The closing status is set before the alterations, so closing the last open item applies
		// situation 5.
		sf.setStatusFechamento(5);
		for (Object o : ordem.getItem().values()) {
			ItemVO ite = (ItemVO) o;
			ite.inicexec.setData(new Timestamp(System.currentTimeMillis()));
			// the same executor cannot be in two places at once: 08:00-08:50, then 09:00-09:50
			int inicio = 700 + 100 * ite.numitem.getData().intValue();
			ite.hrinicial.setData(BigDecimal.valueOf(inicio));
			ite.hrfinal.setData(BigDecimal.valueOf(inicio + 50));
			// Each alteration saves one item together with the header; after the second one the OS
			// has no open item left.
			sf.alterarOrdemDeServico(ordem.getCabecalho(), ite);
		}
		CabecalhoVO fechado = sf.getOrdemServico(numOS.intValue()).getCabecalho();
		assertEquals("F", fechado.situacao.getData());
		// The current item is the last one altered, item 2, which carries situation 5.
		assertEquals(5, sf.getItemCorrente().codSit.getData().intValue());
		// Reopening item 2 returns the header to situation P and clears that item's final hour.
		sf.reabrirOrdemDeServico(2);
		assertEquals("P", sf.getCabecalhoCorrente().situacao.getData());
		assertNull(sf.getItemCorrente().hrfinal.getData());
		// Releases this facade before the local view is used.
		sf.remove();

		// The local home lives under its own JNDI name; partner 500 is expected to have two
		// negotiations in the loaded data.
		OrdemServicoSFLocal local = ((OrdemServicoSFLocalHome) new InitialContext().lookup(OrdemServicoSFLocalHome.JNDI_NAME)).create(AuthenticationInfo.getCurrent());
		Collection<?> negociacoes = local.getNegociacoes(500);
		assertEquals(2, negociacoes.size());
	}
}
