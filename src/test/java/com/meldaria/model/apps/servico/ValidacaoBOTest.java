/*
 * Exercises the older business helpers directly, each test inside a Jape session with the
 * configured user as current authentication. Header validation reads the contract and partner rows
 * of the loaded script. Access permissions are derived from the two numbers given to AcessoBO. A
 * FilterDelegate bound to a user code adds, activates, applies and removes filter expressions of
 * the OS form. The mail helper is only called with inputs it rejects, so only its early checks are
 * reached.
 */
package com.meldaria.model.apps.servico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.platform.Start;

import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.UsuarioVO;
import com.meldaria.util.PasswordFormat;

/**
 * The legacy OS validation, access, form filter and mail helpers over the entity beans in the container
 * (data of examples/bmp-legado.sql).
 */
class ValidacaoBOTest {

	private JapeSession.SessionHandle hnd;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:j95;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		Start.sql("examples/bmp-legado.sql");
	}

	@BeforeEach
	void sessao() {
		hnd = JapeSession.open();
		AuthenticationInfo.setCurrent(AuthenticationInfo.forConfiguredUser());
	}

	@AfterEach
	void fecha() {
		AuthenticationInfo.setCurrent(null);
		JapeSession.close(hnd);
	}

	/**
	 * Builds a header for OS 91 with the given contract and partner; only these three fields are
	 * filled.
	 */
	private static CabecalhoVO cabecalho(int numContrato, int codParc) {
		CabecalhoVO cab = new CabecalhoVO();
		cab.numos.setData(new BigDecimal(91));
		cab.numcontrato.setData(new BigDecimal(numContrato));
		cab.codparc.setData(new BigDecimal(codParc));
		return cab;
	}

	/** The OS header passes with the contract's partner; another partner or an inactive contract is refused. */
	@Test
	void validaCabecalho() throws Exception {
		ValidacaoBO bo = new ValidacaoBO();
		// Contract 77 with partner 600 passes. The same contract with 601 is refused, and contract
		// 78 is refused as inactive even with 601.
		bo.validarCabecalho(cabecalho(77, 600));
		AppException outroParceiro = assertThrows(AppException.class, () -> bo.validarCabecalho(cabecalho(77, 601)));
		assertTrue(outroParceiro.getMessage().contains("Contrato não existe para este Parceiro."), outroParceiro.getMessage());
		AppException inativo = assertThrows(AppException.class, () -> bo.validarCabecalho(cabecalho(78, 601)));
		assertTrue(inativo.getMessage().contains("Contrato inativo."), inativo.getMessage());
	}

	/** TIPOACESSO holds two digits: the first sets the bits from the 4th on, the second the low bits. */
	@Test
	void permissoes() {
		// With 0 and 9, consultation and inclusion are granted but deletion is not. With 31 and 0
		// below, alteration and inclusion are granted but properties is not.
		AcessoBO grupo = new AcessoBO(0, 9);
		assertTrue(grupo.getPermissao(AcessoBO.CONSULTA));
		assertTrue(grupo.getPermissao(AcessoBO.INCLUSAO));
		assertFalse(grupo.getPermissao(AcessoBO.EXCLUSAO));
		AcessoBO usuario = new AcessoBO(31, 0);
		assertTrue(usuario.getPermissao(AcessoBO.ALTERACAO));
		assertTrue(usuario.getPermissao(AcessoBO.INCLUSAO));
		assertFalse(usuario.getPermissao(AcessoBO.PROPRIEDADES));
	}

	/** A user's saved filter of the OS form is added, listed, activated, applied with its variables and removed. */
	@Test
	void filtrosDoFormulario() throws Exception {
		// Filters saved through the delegate for user 10 are not seen by user 11, which counts
		// zero below.
		FilterDelegate filtros = new FilterDelegate(10);
		filtros.adicionarFiltro("OrdemServico", "Pendentes", "this.SITUACAO = 'P'");
		filtros.adicionarFiltro("OrdemServico", "Do parceiro", "this.CODPARC = :CODPARC AND this.SITUACAO = :SIT");
		assertEquals(2, filtros.getFiltrosDisponiveis("OrdemServico").size());
		assertEquals(0, new FilterDelegate(11).getFiltrosDisponiveis("OrdemServico").size());
		// Indexes start at 0, so 1 activates the second filter, whose variables come back in the
		// order they appear in the expression.
		filtros.ativarFiltro("OrdemServico", 1);
		assertEquals(List.of("CODPARC", "SIT"), new ArrayList<Object>(filtros.getVariaveisDoFiltroCorrente("OrdemServico")));
		HashMap<String, Object> doForm = new HashMap<String, Object>(Map.of("CODPARC", new BigDecimal(600)));
		// CODPARC comes from the form map with 600, and the remaining SIT takes F from the list;
		// OS 90 is the only match.
		Collection<?> fechadas = filtros.aplicarFiltroCorrente("OrdemServico", doForm, new ArrayList<Object>(List.of("F")));
		assertEquals(90, ((DynamicVO) fechadas.iterator().next()).asInt("NUMOS"));
		assertEquals(1, fechadas.size());
		// Removing filter 0 shifts the second filter to index 0, and the current filter's index
		// follows it.
		filtros.removerFiltro("OrdemServico", 0);
		assertEquals("this.CODPARC = :CODPARC AND this.SITUACAO = :SIT", filtros.getExpressaoFiltro("OrdemServico", 0));
		assertEquals(0, filtros.getFiltroCorrente("OrdemServico").index);
		// After the removal only index 0 exists, so activating 3 fails with the number in the
		// message.
		AppException erro = assertThrows(AppException.class, () -> filtros.ativarFiltro("OrdemServico", 3));
		assertTrue(erro.getMessage().contains("Filtro 3 não existe"), erro.getMessage());
	}

	/** Sending an OS by mail checks the address and the logged user's own address before any server is reached. */
	@Test
	void emailDaOrdemDeServico() throws Exception {
		UsuarioVO usuario = new UsuarioVO();
		usuario.tipoSmtp.setData("L");
		usuario.servidorSmtp.setData("localhost");
		usuario.usuarioSmtp.setData("ana");
		usuario.senhaSmtp.setData(PasswordFormat.cryptSmtpPassword("segredo"));
		// The address contains an at-sign and is still rejected, before the sender is looked at.
		AppException destino = assertThrows(AppException.class,
				() -> MailHelper.enviaOrdemDeServico(cabecalho(77, 600), new ItemVO(), usuario, "@cliente", null, null));
		assertTrue(destino.getMessage().contains("não parece ser um endereço de e-mail válido"), destino.getMessage());
		// A well-formed address gets past that check and then fails because the logged user has no
		// registered address.
		AppException remetente = assertThrows(AppException.class,
				() -> MailHelper.enviaOrdemDeServico(cabecalho(77, 600), new ItemVO(), usuario, "carla@serraazul.example", null, null));
		assertTrue(remetente.getMessage().contains("Usuário logado não tem e-mail cadastrado"), remetente.getMessage());
	}

	/** An address without an at-sign is refused before the sender is looked at. */
	@Test
	void emailSemArroba() throws Exception {
		UsuarioVO usuario = new UsuarioVO();
		usuario.tipoSmtp.setData("L");
		// Only the SMTP type is set here; the address check fails first, so the other SMTP fields
		// are never read.
		AppException destino = assertThrows(AppException.class,
				() -> MailHelper.enviaOrdemDeServico(cabecalho(77, 600), new ItemVO(), usuario, "carla.serraazul.example", null, null));
		assertTrue(destino.getMessage().contains("não parece ser um endereço de e-mail válido"), destino.getMessage());
	}
}
