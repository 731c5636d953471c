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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.ProjetoHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Guards the link between a sales order and a project. Every event checks the project status and
 * the coordinator's rights first, then checks that the project's order hours still cover the hours
 * allocated to its stages.
 */
public class PedidoProjetoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover pedidos de projetos com status '${status}'");

		ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o coordenador poderá excluir esse pedido");

		DynamicVO pedidoVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbcWrapper = event.getJdbcWrapper();

		jdbcWrapper.openSession();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			BigDecimal nuNota = (BigDecimal) pedidoVO.getProperty("NUNOTA");
			BigDecimal nuFap = (BigDecimal) pedidoVO.getProperty("NUFAP");

			// Validando se o pedido já possui alguma OS relacionada
			ps = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSOSE WHERE NUNOTA = ? AND NUFAP = ?");

			ps.setBigDecimal(1, nuNota);
			ps.setBigDecimal(2, nuFap);

			rs = ps.executeQuery();

			// Any one service order for this order and project blocks the delete. The query only tests
			// whether a row exists.
			if (rs.next()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00231",
						new IllegalStateException("O pedido não pode ser excluido porque já possui Ordem de Serviço lançada."));
			}

			// Validando se ao remover o Pedido de Venda a qtd de horas do projeto irá suportar as etapas existentes
			long totalMinutosPedido = ((BigDecimal) pedidoVO.getProperty("QTDHORAS")).multiply(BigDecimal.valueOf(60)).longValue();
			// Fractions are kept, so 1.5 h counts as 90 min. Example: a project of 6000 min
			// loses an order of 40 h (2400 min), leaving 3600. If the stages hold 4000 min, the delete
			// is refused.
			long novoTotalMinutos = ProjetoUtils.getTotalMinutosProjeto(nuFap) - totalMinutosPedido;
			long tempoAlocadoProjeto = ProjetoUtils.getTotalMinutosAlocadosEtapas(nuFap);

			if (novoTotalMinutos < tempoAlocadoProjeto) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00232", new IllegalStateException(
						"Quantidade de Horas dos pedidos do projeto insuficiente para comportar o total de horas das etapas"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			jdbcWrapper.closeSession();
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir pedidos em projetos com status '${status}'");
			ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o coordenador poderá incluir um novo pedido");

			DynamicVO pedidoVO = (DynamicVO) event.getVo();

			validaLicencaEmpresaDaNota(pedidoVO.asBigDecimal("NUNOTA"), event.getJdbcWrapper());

			// Verifica se alguma propriedade obrigatória não foi preenchida (NUNOTA, NUFAP, QTDHORAS)
			DynamicVOValidator.checkNotNull(pedidoVO, new String[] { "NUNOTA", "NUFAP", "QTDHORAS" });
			// A null project means no allocation is excluded, so every existing use of this order
			// counts against the new hours. This runs after checkNotNull, so NUNOTA and QTDHORAS
			// are present.
			validaSaldo(null, (BigDecimal) pedidoVO.getProperty("NUNOTA"), (BigDecimal) pedidoVO.getProperty("QTDHORAS"), event.getJdbcWrapper());

			validaInclusao(pedidoVO);
		} catch (Exception e) {
			// Every failure, including the validation errors above, reaches the caller through
			// PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ProjetoHelper.validarStatusProjeto(event, "Não é permitido alterar pedidos de projetos com status '${status}'");
		ControleAcessoProjetoUtils.validarAcaoProjeto(event, "Somente o coordenador poderá editar esse pedido");

		DynamicVO pedidoVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// Se o campo NUNOTA for modificado lança exception para evitar inconsistências
		if (modifingFields.isModifingAny("NUNOTA")) {
			// Once linked, NUNOTA never changes; moving hours to another order means deleting this
			// row and inserting a new one.
			throw (PersistenceException) SKError.registry(
					TSLevel.ERROR,
					"SVC_E00233",
					new PersistenceException(
							"O número do pedido não pode ser modificado. Remova o registro se quiser alterar."));
		}

		validaLicencaEmpresaDaNota(pedidoVO.asBigDecimal("NUNOTA"), event.getJdbcWrapper());

		// Se a quantidade do Pedido de Venda foi modificada
		if (modifingFields.isModifingAny("QTDHORAS")) {

			// Verifica se a nova qtd de horas do Pedido de Venda será suficiente ao comparar com o total de minutos do projeto, desde que a nova qtd seja menor que a anterior
			BigDecimal quantidadeNova = (BigDecimal) modifingFields.getNewValue("QTDHORAS");
			BigDecimal quantidadeAnterior = (BigDecimal) modifingFields.getOldValue("QTDHORAS");

			BigDecimal nuFap = (BigDecimal) pedidoVO.getProperty("NUFAP");

			// Raising the hours only adds room, so the stage and spent-time checks run only on a
			// decrease. The balance check below runs on any change to QTDHORAS.
			if (quantidadeNova.compareTo(quantidadeAnterior) < 0) {
				// Example: a project of 6000 min whose order drops from 40 h to 30 h gives 6000 -
				// 2400 + 1800 = 5400 min.
				long novoTotalMinutos = ProjetoUtils.getTotalMinutosProjeto(nuFap) - quantidadeAnterior.multiply(BigDecimal.valueOf(60)).longValue() + quantidadeNova.multiply(BigDecimal.valueOf(60)).longValue();
				long tempoAlocadoProjeto = ProjetoUtils.getTotalMinutosAlocadosEtapas(nuFap);

				if (novoTotalMinutos < tempoAlocadoProjeto) {
					throw (IllegalStateException) SKError.registry(
							TSLevel.ERROR,
							"SVC_E00234",
							new IllegalStateException(
									"Quantidade de Horas do projeto é insuficiente para comportar o total de horas das etapas."));
				}

				// Se a nova qtd de horas do Pedido de Venda for suficiente ao comparar com o total de horas gasto do projeto, desde que a nova qtd seja menor que a anterior
				long totalMinutosGastoProj = ProjetoUtils.getTotalMinutosGastoProjeto(nuFap, (BigDecimal) pedidoVO.getProperty("NUNOTA"));
				long novoTotalMinutosPedido = quantidadeNova.multiply(BigDecimal.valueOf(60)).longValue();

				// The new order total must not fall below the spent minutes returned for this
				// project and order.
				if (novoTotalMinutosPedido < totalMinutosGastoProj) {
					throw (IllegalStateException) SKError.registry(
							TSLevel.ERROR,
							"SVC_E00235",
							new IllegalStateException(
									"Novo total de horas do pedido é insuficiente para atender o total já executado no projeto."));
				}
			}

			// Passing nuFap leaves this project's own row out of the allocated sum, so the old
			// hours are not counted against the new value.
			validaSaldo(nuFap, (BigDecimal) pedidoVO.getProperty("NUNOTA"), quantidadeNova, event.getJdbcWrapper());
		}
	}

	private void validaInclusao(DynamicVO pedidoVO) throws Exception {

		// Carrega o projeto através do NUFAP
		DynamicVO prjVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico",
				new Object[] { pedidoVO.getProperty("NUFAP") });

		// Busca através do método de negociações disponíveis no Projeto, usando como base o CODPARC do projeto.
		Collection pedidos = ProjetoUtils.getNegociacoesDisponiveis((BigDecimal) prjVO.getProperty("CODPARC"), null);

		boolean pedidoValido = false;
		BigDecimal nuNota = (BigDecimal) pedidoVO.getProperty("NUNOTA");

		if (pedidos != null && !pedidos.isEmpty()) {
			Iterator ite = pedidos.iterator();
			while (ite.hasNext()) {
				DynamicVO vo = (DynamicVO) ite.next();
				if (nuNota.equals(vo.getProperty("NUNOTA"))) {
					pedidoValido = true;
					break;
				}
			}
			if (!pedidoValido) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00237",
						new IllegalArgumentException("O pedido que está sendo incluido não é uma negociação válida para o parceiro do Projeto"));
			}
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00236",
					new IllegalStateException("Não existem pedidos disponíveis para este Projeto!"));
		}
	}

	/**
	 * Requested hours must fit the order's balance: minutes negotiated on the technical-hour
	 * products of the order, minus minutes already allocated to projects.
	 */
	private void validaSaldo(BigDecimal nuFapExcecao, BigDecimal nuPedido, BigDecimal qtdHoras, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer buf = new StringBuffer("SELECT SUM(QTDHORAS) * 60 FROM TCSFPD FPD WHERE FPD.NUNOTA = ? ");
		ResultSet rset = null;
		try {
			sql.addParameter(nuPedido);

			// Para projetos em que o usuário está alterando uma nota ele não conta na verificação de saldo.
			if (nuFapExcecao != null) {
				buf.append(" AND FPD.NUFAP <> ? ");
				sql.addParameter(nuFapExcecao);
			}

			rset = sql.executeQuery(buf);
			long qtdMinutosJaAlocados = 0;
			// SUM over no rows gives NULL, and getLong reads SQL NULL as 0, so an order with no
			// allocation has 0 allocated minutes.
			if (rset.next()) {
				qtdMinutosJaAlocados = rset.getLong(1);
			}
			rset.close();

			// Busca o parametro dos produtos que possue os serviços em horas técnicas.
			List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));
			// Monta o sql buscando a quantidade negociada do produto no pedido
			StringBuffer sqlSaldoPedido = new StringBuffer();
			sqlSaldoPedido.append("SELECT SUM(QTDNEG) * 60  FROM TGFITE WHERE NUNOTA = ? AND CODPROD IN (");

			Iterator ite = servicosEmHoras.iterator();

			// The number of placeholders must match the number of product codes in servicosEmHoras.
			while (ite.hasNext()) {
				ite.next();
				sqlSaldoPedido.append("?");
				if (ite.hasNext())
					sqlSaldoPedido.append(",");
			}

			sqlSaldoPedido.append(")");

			// The parameters of the first query must be cleared, or they would be bound ahead of this
			// query's.
			sql.cleanParameters();
			sql.addParameter(nuPedido);
			sql.addParameter(servicosEmHoras);

			long totalMinutosNegociadoPedido = 0L;

			rset = sql.executeQuery(sqlSaldoPedido);

			if (rset.next()) {
				totalMinutosNegociadoPedido = rset.getLong(1);
			}

			// Example: an order negotiates 50 h (3000 min) and other projects hold 1800 min, leaving
			// 1200 min. A request for 25 h (1500 min) is refused.
			long saldoDisponivelPedido = totalMinutosNegociadoPedido - qtdMinutosJaAlocados;
			long qtdMinutosSolicitado = qtdHoras.multiply(BigDecimal.valueOf(60)).longValue();

			if (qtdMinutosSolicitado > saldoDisponivelPedido) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00238",
						new IllegalArgumentException("Quantidade de horas negociado no pedido não atende ao total solicitado."));
			}
		} finally {
			if (rset != null) {
				rset.close();
			}
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Reads the CODEMP of the order header and has the profile manager validate that company's
	 * license.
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
