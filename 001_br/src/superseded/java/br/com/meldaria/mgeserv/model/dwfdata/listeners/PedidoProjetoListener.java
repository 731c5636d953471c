/*
 * Guards the link between a project (NUFAP) and a sales order (NUNOTA) that supplies its hours.
 * Delete, insert and update each first check project status and coordinator access through
 * ProjetoHelper and ControleAcessoProjetoUtils. They then compare hour balances in minutes: the
 * project's total minutes must still cover the minutes allocated to its stages, and the minutes
 * taken from an order may not exceed what the order negotiated for technical-hour products less
 * what other projects already use. Insert also requires the order to be an available negotiation
 * for the project's partner.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOValidator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PedidoProjetoListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent deleteEvent) throws Exception {
		ProjetoHelper.validarStatusProjeto(deleteEvent, "Não é permitido remover pedidos de projetos com status '${status}'");

		ControleAcessoProjetoUtils.validarAcaoProjeto(deleteEvent, "Somente o coordenador poderá excluir esse pedido");

		DynamicVO pedidoVO = (DynamicVO) deleteEvent.getVo();

		JdbcWrapper jdbcWrapper = deleteEvent.getJdbcWrapper();
		// The session is closed in the outer finally, whichever check fails.
		jdbcWrapper.openSession();

		try {
			BigDecimal nuNota = (BigDecimal) pedidoVO.getProperty("NUNOTA");
			BigDecimal nuFap = (BigDecimal) pedidoVO.getProperty("NUFAP");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSOSE WHERE NUNOTA = ? AND NUFAP = ?");
			ps.setBigDecimal(1, nuNota);
			ps.setBigDecimal(2, nuFap);

			ResultSet rs = ps.executeQuery();
			try {
				// Any service order already posted for this order and project blocks the delete
				// before hour totals are looked at.
				if (rs.next()) {
					throw new IllegalStateException("O pedido não pode ser excluido porque já possui Ordem de Serviço lançada.");
				}
			} finally {
				rs.close();
				ps.close();
			}

			// Hours become minutes to match the project totals. Fractions are kept, so 1.5 h
			// counts as 90 minutes.
			long totalMinutosPedido = ((BigDecimal) pedidoVO.getProperty(("QTDHORAS"))).multiply(BigDecimal.valueOf(60)).longValue();

			// Removing the order takes its minutes out of the project total. For example, a
			// project of 6000 minutes losing a 10 h order (600) keeps 5400, which must still be at
			// least the stage allocation.
			long novoTotalMinutos = ProjetoUtils.getTotalMinutosProjeto(nuFap) - totalMinutosPedido;
			long tempoAlocadoProjeto = ProjetoUtils.getTotalMinutosAlocadosEtapas(nuFap);

			if (novoTotalMinutos < tempoAlocadoProjeto) {
				throw new IllegalStateException("Quantidade de Horas dos pedidos do projeto insuficiente para comportar o total de horas das etapas");
			}
		} finally {
			jdbcWrapper.closeSession();
		}

	}

	public void beforeInsert(PersistenceEvent insertEvent) throws Exception {

		// Every failure, including the IllegalStateException and IllegalArgumentException from the
		// checks below, is rethrown through PersistenceException.throwMe.
		try {
			ProjetoHelper.validarStatusProjeto(insertEvent, "Não é permitido incluir pedidos em projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoProjeto(insertEvent, "Somente o coordenador poderá incluir um novo pedido");

			DynamicVO pedidoVO = (DynamicVO) insertEvent.getVo();

			validaLicencaEmpresaDaNota(pedidoVO.asBigDecimal("NUNOTA"), insertEvent.getJdbcWrapper());

			DynamicVOValidator.checkNotNull(pedidoVO, new String[] { "NUNOTA", "NUFAP", "QTDHORAS" });
			// Null as the first argument excludes no project from the already-allocated sum, since
			// this record is not stored yet.
			validaSaldo(null, (BigDecimal) pedidoVO.getProperty("NUNOTA"), (BigDecimal) pedidoVO.getProperty("QTDHORAS"), insertEvent.getJdbcWrapper());
			validaInclusao(pedidoVO);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeUpdate(PersistenceEvent updateEvent) throws Exception {
		ProjetoHelper.validarStatusProjeto(updateEvent, "Não é permitido alterar pedidos de projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoProjeto(updateEvent, "Somente o coordenador poderá editar esse pedido");

		DynamicVO pedidoVO = (DynamicVO) updateEvent.getVo();
		ModifingFields modifingFields = updateEvent.getModifingFields();

		// The order number can never change on update; the record has to be removed and inserted
		// again.
		if (modifingFields.isModifingAny("NUNOTA")) {
			throw new PersistenceException("O número do pedido não pode ser modificado. Remova o registro se quiser alterar.");
		}

		validaLicencaEmpresaDaNota(pedidoVO.asBigDecimal("NUNOTA"), updateEvent.getJdbcWrapper());

		if (modifingFields.isModifingAny("QTDHORAS")) {
			BigDecimal quantidadeNova = (BigDecimal) modifingFields.getNewValue("QTDHORAS");
			BigDecimal quantidadeAnterior = (BigDecimal) modifingFields.getOldValue("QTDHORAS");
			BigDecimal nuFap = (BigDecimal) pedidoVO.getProperty("NUFAP");

			// Lowering hours is checked twice. First, the project total, with this order's old
			// minutes swapped for the new ones, must still cover the stage allocation: going from
			// 10 h to 8 h on 6000 gives 6000 − 600 + 480 = 5880. Second, the new minutes must
			// cover what was already spent on this order. Raising hours skips both checks.
			if (quantidadeNova.compareTo(quantidadeAnterior) < 0) {
				long novoTotalMinutos = ProjetoUtils.getTotalMinutosProjeto(nuFap) - quantidadeAnterior.multiply(BigDecimal.valueOf(60)).longValue() + quantidadeNova.multiply(BigDecimal.valueOf(60)).longValue();
				long tempoAlocadoProjeto = ProjetoUtils.getTotalMinutosAlocadosEtapas(nuFap);
				if (novoTotalMinutos < tempoAlocadoProjeto) {
					throw new IllegalStateException("Quantidade de Horas do projeto é insuficiente para comportar o total de horas das etapas.");
				}
				long totalMinutosGastoProj = ProjetoUtils.getTotalMinutosGastoProjeto(nuFap, (BigDecimal) pedidoVO.getProperty("NUNOTA"));
				long novoTotalMinutosPedido = quantidadeNova.multiply(BigDecimal.valueOf(60)).longValue();
				if (novoTotalMinutosPedido < totalMinutosGastoProj) {
					throw new IllegalStateException("Novo total de horas do pedido é insuficiente para atender o total já executado no projeto.");
				}
			}
			// The current project is excluded from the allocated sum, so this record's old hours
			// are not counted against its new value.
			validaSaldo(nuFap, (BigDecimal) pedidoVO.getProperty("NUNOTA"), quantidadeNova, updateEvent.getJdbcWrapper());
		}
	}

	/**
	 * Loads the project by NUFAP and lists the negotiations available for its CODPARC. One of them
	 * must carry the same NUNOTA; a null or empty list fails at once.
	 */
	private void validaInclusao(DynamicVO pedidoVO) throws Exception {
		DynamicVO prjVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] { pedidoVO.getProperty("NUFAP") });
		Collection pedidos = ProjetoUtils.getNegociacoesDisponiveis((BigDecimal) prjVO.getProperty("CODPARC"), null);

		boolean pedidoValido = false;
		BigDecimal nuNota = (BigDecimal) pedidoVO.getProperty("NUNOTA");
		if (pedidos == null || pedidos.isEmpty()) {
			throw new IllegalStateException("Não existem pedidos disponíveis para este Projeto!");
		}

		Iterator ite = pedidos.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			if (nuNota.equals(vo.getProperty("NUNOTA"))) {
				pedidoValido = true;
				break;
			}
		}

		if (!pedidoValido) {
			throw new IllegalArgumentException("O pedido que está sendo incluido não é uma negociação válida para o parceiro do Projeto");
		}

	}

	/**
	 * Both queries yield minutes (sum times 60). The balance is the minutes negotiated on order
	 * items whose product is listed in "produto.hora.tecnica", minus the minutes already allocated
	 * in TCSFPD. For example, 20 h negotiated with 12 h allocated leaves 480 minutes, so a request
	 * of 9 h (540) is rejected.
	 */
	private void validaSaldo(BigDecimal nuFapExcecao, BigDecimal nuPedido, BigDecimal qtdHoras, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		try {
			StringBuffer buf = new StringBuffer("SELECT SUM(QTDHORAS) * 60 FROM TCSFPD FPD WHERE FPD.NUNOTA = ? ");

			sql.addParameter(nuPedido);
			if (nuFapExcecao != null) {
				buf.append(" AND FPD.NUFAP <> ? ");
				sql.addParameter(nuFapExcecao);
			}
			ResultSet rset = sql.executeQuery(buf);
			long qtdMinutosJaAlocados = 0;
			if (rset.next()) {
				// SUM over no rows gives SQL NULL, which getLong reads as 0, so an order with no
				// allocations has all its negotiated minutes free.
				qtdMinutosJaAlocados = rset.getLong(1);
			}
			rset.close();

			List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));
			Iterator ite = null;
			StringBuffer sqlSaldoPedido = new StringBuffer();
			sqlSaldoPedido.append("SELECT SUM(QTDNEG) * 60  FROM TGFITE WHERE NUNOTA = ? AND CODPROD IN (");
			// One placeholder is written per configured product, separated by commas; the whole
			// list is then bound after NUNOTA.
			ite = servicosEmHoras.iterator();
			while (ite.hasNext()) {
				ite.next();
				sqlSaldoPedido.append("?");
				if (ite.hasNext()) {
					sqlSaldoPedido.append(",");
				}
			}
			sqlSaldoPedido.append(")");
			// Parameters of the first query are cleared so that the order number is bound first
			// again.
			sql.cleanParameters();
			sql.addParameter(nuPedido);
			sql.addParameter(servicosEmHoras);

			long totalMinutosNegociadoPedido = 0;
			rset = sql.executeQuery(sqlSaldoPedido);
			if (rset.next()) {
				totalMinutosNegociadoPedido = rset.getLong(1);
			}
			rset.close();

			long saldoDisponivelPedido = totalMinutosNegociadoPedido - qtdMinutosJaAlocados;

			long qtdMinutosSolicitado = qtdHoras.multiply(BigDecimal.valueOf(60)).longValue();

			if (qtdMinutosSolicitado > saldoDisponivelPedido) {
				throw new IllegalArgumentException("Quantidade de horas negociado no pedido não atende ao total solicitado.");
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Reads the company of the order header in TGFCAB and passes it to ApplicationProfileManager
	 * for its licence check, using the first row returned.
	 */
	private void validaLicencaEmpresaDaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ? ");
		sql.addParameter(nuNota);

		ResultSet rs = sql.executeQuery();

		rs.next();
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(rs.getBigDecimal("CODEMP"), jdbc);
	}

}
