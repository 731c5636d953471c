/*
 * Computes and checks hour budgets for service projects, their steps and the sales orders that
 * fund them, and keeps step hierarchy data consistent, all through static methods over the DWF
 * entity facade and native SQL. Order hours come from items whose product is listed in the
 * produto.hora.tecnica parameter, less hours already booked against projects in TCSFPD. Spent and
 * scheduled time comes from service-order items that are neither billable nor rework. Methods that
 * take a JdbcWrapper argument open a session on it and leave closing to the caller, while the
 * others obtain their own wrapper and close it in a finally block. Methods whose names contain
 * Minutos return minutes, and the TCSFPD hour totals are multiplied by 60 to get there.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state: every method is static and works only on its arguments, configuration parameters
 * and the database.
 */
public class ProjetoUtils {
	/**
	 * Sums a methodology's step budgets from TCSMOD into a displayable time string. Rows of type P
	 * are percentages of the model's QTDHORAS and other rows are absolute values. When
	 * serv.calcula.percentual.sobre.horas.restantes.projeto is on, percentages apply to the hours
	 * left after the absolute rows instead of to the whole QTDHORAS. Example with the parameter
	 * on, QTDHORAS 200, one absolute row of 50 and one P row of 10: 50 hours, plus 10% of (200 -
	 * 50) = 15, so 65 hours are displayed.
	 */
	public static String calculateTotalHorasEtapa(BigDecimal codProjeto, EntityFacade dwfEntityFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		boolean calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
		double valorPerc = 0;

		try {
			hnd = JapeSession.open();
			DynamicVO metodoLogiaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloProjeto",new Object[]{codProjeto});

			// QTDHORAS == horas disponiveis para a etapa
			final int horasDisponivel = metodoLogiaVo.getProperty("QTDHORAS") != null ? ((BigDecimal) metodoLogiaVo.getProperty("QTDHORAS")).intValue() : 0;

			// totalHorasEtapa accumulates minutes through TimeUtils.time2Minutes,
			// totalHorasEtapaHoras accumulates the raw values in hours, and totalHorasEtapaPerc
			// holds the share computed from deferred percentages; which total feeds the result
			// depends on whether any percentage was deferred.
			int totalHorasEtapa = 0, totalHorasEtapaHoras = 0, totalHorasEtapaPerc = 0;

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);

			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("SELECT");
			sqlBuf.append(" VALOR, TIPVALOR");
			sqlBuf.append(" FROM");
			sqlBuf.append(" TCSMOD ");
			sqlBuf.append(" WHERE CODMETOD = ? ");

			nativeSql.addParameter(codProjeto);

			ResultSet rset = nativeSql.executeQuery(sqlBuf.toString());

			while (rset.next()) {
				double valor = 0;
				String tipo = rset.getString(2);
				valor = rset.getBigDecimal(1).doubleValue();

				// With the parameter on, percentage rows only add to valorPerc and contribute zero
				// here, so the remaining-hours base computed after the loop is reduced only by
				// absolute rows.
				if (calcHorasRestanteProj) {
					if ("P".equals(tipo)) {
						valorPerc += valor;
						valor = 0;
					}
				} else {
					if ("P".equals(tipo)) {
						// Without the parameter a percentage becomes hours at once: 10 on a
						// 200-hour model gives 20.
						valor = (valor * horasDisponivel) / 100;
					}
				}
				// The int compound assignment truncates each fractional value, so 20.5 hours add
				// 20.
				totalHorasEtapaHoras += valor;
				valor = TimeUtils.time2Minutes((int) valor).intValue();
				totalHorasEtapa += valor;
			}

			// Reachable only with the parameter on. The result is then built from the hour total;
			// otherwise it is built from the minute total converted back by
			// TimeUtils.minutes2Time.
			if (valorPerc > 0) {
				totalHorasEtapaPerc += (valorPerc * (horasDisponivel - totalHorasEtapaHoras)) / 100;
				totalHorasEtapaHoras += totalHorasEtapaPerc;
				return (TimeUtils.getDisplayableTime(totalHorasEtapaHoras));
			}

			return (TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalHorasEtapa)));
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Verifica se a etapa possui Ordens de Serviço lançadas.
	 */
	public static boolean etapaPossuiOrdemServico(BigDecimal codProjeto, BigDecimal numeroEtapa, JdbcWrapper jdbcWrapper) throws Exception {
		// Opens a session on the caller's wrapper; closing it is left to the caller, as
		// validarEtapaPai does in its finally block. Returns true as soon as one TCSOSE row
		// matches.
		jdbcWrapper.openSession();
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSOSE WHERE NUFAP = ? AND NUMETAPA = ?");
		pstm.setBigDecimal(1, codProjeto);
		pstm.setBigDecimal(2, numeroEtapa);
		ResultSet rset = pstm.executeQuery();
		return rset.next();
	}

	/**
	 * Lists the partner's orders that can still fund a project, each carrying the transient
	 * properties TOTALHORAS (technical hours negotiated) and TOTALHORASDISP (hours not yet booked
	 * to projects), sorted by NUNOTA. Failures are passed to MGEModelException.throwMe.
	 */
	public static Collection getNegociacoesDisponiveis(BigDecimal codParceiro, BigDecimal nuFapExcecao)
		throws MGEModelException {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// tops.fap holds a comma-separated list of operation types; each token becomes a
			// BigDecimal, and a bad token raises IllegalArgumentException, which the outer catch
			// hands to throwMe. When the list is empty no operation-type filter is added below.
			Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw new IllegalArgumentException("Par\u00e2metro 'tops.fap' com formato inv\u00e1lido");
					}
				}
			});

			List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));

			// Select dos pedidos disponiveis para o Parceiro
			StringBuffer sqlBuf = new StringBuffer();
			// Keeps orders of the partner whose validity date is absent or not before today; the
			// date is added second to match the placeholder order.
			sqlBuf.append("this.CODPARC = ? and (this.DTVAL is null or this.DTVAL >= ?)");

			String paramTopsFaturamento = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("tops.de.faturamento"));

			// An order qualifies by being pending or, when tops.de.faturamento is set, by having
			// one of those operation types; that parameter text is inserted directly into the IN
			// list. validarPedidos applies the same pair of rules at its end.
			if (paramTopsFaturamento == null) {
				sqlBuf.append(" and this.PENDENTE = 'S'");
			} else {
				sqlBuf.append(" and (this.CODTIPOPER IN(").append(paramTopsFaturamento).append(") or this.PENDENTE = 'S')");
			}

			Collection params = new ArrayList();
			params.add(codParceiro);
			params.add(new Timestamp(TimeUtils.getToday()));

			// Only confirmed orders (STATUSNOTA L) that no service order without a project already
			// uses.
			sqlBuf.append(" and this.STATUSNOTA = 'L'");
			sqlBuf.append(" and NOT EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUNOTA = this.NUNOTA AND nullValue(OSE.NUFAP,0) = 0)");

			if (!topsProjeto.isEmpty()) {
				// inCollection[] is bound to the whole topsProjeto collection, added as a single
				// parameter.
				sqlBuf.append(" and this.CODTIPOPER inCollection[]");
				params.add(topsProjeto);
			}

			// Se for o caso desconsiderar determinado Fap
			if (nuFapExcecao != null) {
				// Orders already linked in TCSFPD to nuFapExcecao are left out.
				sqlBuf.append(" AND NOT EXISTS(SELECT 1 FROM TCSFPD FPD WHERE FPD.NUNOTA = this.NUNOTA AND FPD.NUFAP = ?)");
				params.add(nuFapExcecao);
			}

			// Encontra Pedidos do Parceiro
			FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlBuf.toString(), params.toArray());
			Collection pedidos = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);

			Map pedidosHoraTecnica = new HashMap();
			Collection chavesPedidos = new ArrayList();

			// Loop dos pedidos do Parceiro, verificando se possui serviços tecnico
			Iterator pedidosIte = pedidos.iterator();
			while (pedidosIte.hasNext()) {
				CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosIte.next();

				Collection itens = pedidoVO.getItemNota();
				// Sums QTDNEG of items whose product is in produto.hora.tecnica, truncating each
				// quantity with intValue; an order whose sum is zero is dropped.
				int somaHoraTecnica = 0;

				Iterator itensIte = itens.iterator();
				while (itensIte.hasNext()) {
					ItemNotaVO itemPedidoVO = (ItemNotaVO) ((DynamicVO) itensIte.next()).wrapInterface(ItemNotaVO.class);

					if (servicosEmHoras.contains(itemPedidoVO.getCODPROD())) {
						somaHoraTecnica += itemPedidoVO.getQTDNEG().intValue();
					}
				}

				// Add a lista de pedidos com horas tecnicas
				if (somaHoraTecnica > 0) {
					((DynamicVO) pedidoVO).setAceptTransientProperties(true);
					((DynamicVO) pedidoVO).setProperty("TOTALHORAS", BigDecimalUtil.valueOf(somaHoraTecnica));
					((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", BigDecimalUtil.valueOf(somaHoraTecnica));
					// Both properties start at the same sum and only TOTALHORASDISP is reduced
					// below; the map is keyed by NUNOTA so links can find their order.
					pedidosHoraTecnica.put(pedidoVO.getNUNOTA(), pedidoVO);
					chavesPedidos.add(pedidoVO.getNUNOTA());
				}
			}

			// Desconta as horas já alocadas em projetos e exclui os pedidos sem horas disponíveis
			if (chavesPedidos.size() > 0) {
				String sqlWhere = "this.NUNOTA inCollection[]";
				pedidosFinder = new FinderWrapper("PedidoProjeto", sqlWhere, new Object[] { chavesPedidos });

				Collection fapsDoParceiro = dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder);

				Iterator fapsIte = fapsDoParceiro.iterator();
				// LOOP dos pedidos x Projetos
				while (fapsIte.hasNext()) {
					DynamicVO pedidoProj = (DynamicVO) fapsIte.next();
					// Each project link subtracts its QTDHORAS from its order's available hours.
					// Example: an order with 40 hours linked to projects with 25 and 15 drops to
					// 15, then to 0 and is removed; any later link to a removed order finds no
					// entry and is ignored.
					CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO) pedidosHoraTecnica.get(pedidoProj.getProperty("NUNOTA"));

					if (pedidoVO != null) {
						BigDecimal horasDisponiveis = (BigDecimal) ((DynamicVO) pedidoVO).getProperty("TOTALHORASDISP");
						horasDisponiveis = horasDisponiveis.subtract((BigDecimal) pedidoProj.getProperty("QTDHORAS"));

						if (horasDisponiveis.compareTo(BigDecimalUtil.ZERO_VALUE) <= 0) {
							pedidosHoraTecnica.remove(pedidoProj.getProperty("NUNOTA"));
						} else {
							((DynamicVO) pedidoVO).setProperty("TOTALHORASDISP", horasDisponiveis);
						}
					}
				}
			}

			Collection result = new ArrayList(pedidosHoraTecnica.values());
			// Sorts the surviving orders by NUNOTA with the sorter built for direction 1.
			ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUNOTA", 1);
			sorter.sort((List) result);
			return result;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			// Reached only if throwMe returns without throwing.
			return null;
		}
	}

	/**
	 * Returns requirement code to name for a project, in name order kept by the LinkedHashMap.
	 * With no step only requirements marked TODAETAPA = 'S' are returned; with a step, also
	 * requirements marked 'N' that TCSREE links to that step. Parameters are added in placeholder
	 * order: project first, step second.
	 */
	public static Map<BigDecimal, String> getRequisitosFAP(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Map<BigDecimal, String> requisitosFap = new LinkedHashMap<BigDecimal, String>();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql nativeSql = new NativeSql(jdbc);

			final StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append("\tREQ.CODREQ,");
			sql.append(" \tREQ.NOME");
			sql.append(" FROM");
			sql.append("\tTCSREQ REQ");
			sql.append(" WHERE");
			sql.append("\tREQ.NUFAP = ? AND");

			nativeSql.addParameter(nuFap);

			if (numEtapa == null) {
				sql.append(" REQ.TODAETAPA = 'S' ");
			} else {
				sql.append(" ( REQ.TODAETAPA = 'S'");
				sql.append("   OR ( REQ.TODAETAPA = 'N' AND");

				sql.append("      EXISTS( SELECT 1 ");
				sql.append(" \t          FROM TCSREE REE");
				sql.append(" \t\t\t  WHERE");
				sql.append(" \t\t\t      REQ.NUFAP = REE.NUFAP AND");
				sql.append(" \t\t\t\t  REQ.CODREQ = REE.CODREQ AND");
				sql.append(" \t\t\t\t  REE.NUMETAPA = ? ) )");
				sql.append(" )");

				nativeSql.addParameter(numEtapa);
			}

			sql.append(" ORDER BY REQ.NOME");

			ResultSet rs = nativeSql.executeQuery(sql);

			while (rs.next()) {
				// A repeated CODREQ would overwrite the earlier name while keeping its first
				// position.
				requisitosFap.put(rs.getBigDecimal(1), rs.getString(2));
			}

			return requisitosFap;
		} finally {
			// Closes the wrapper whether or not the query succeeded.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna a quantidade de horas ainda não alocadas a nenhum projeto no pedido de negociação.
	 */
	public static int getTempoDisponivelPedido(BigDecimal nuNota) throws Exception {
		// Passes -999999 as the project key, so the NUFAP <> ? filter in the overload leaves out
		// only links carrying that key and hours booked by every other project are subtracted.
		return getTempoDisponivelPedido(nuNota, BigDecimalUtil.valueOf(-999999L));
	}

	/**
	 * Retorna a quantidade de horas na nota de acordo com os produtos considerados como serviço (Produto hora técnica). Diminui o tempo dos outros
	 * projetos
	 */
	public static int getTempoDisponivelPedido(BigDecimal nuNota, BigDecimal nuFap) throws Exception {
		JdbcWrapper conn = null;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");

			NativeSql sql = new NativeSql(conn);
			sql.addParameter(nuNota);
			sql.addParameter(nuFap);

			// SUM over no rows gives SQL NULL, which getInt reads as 0.
			ResultSet rset = sql.executeQuery("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUNOTA = ? AND NUFAP <> ?");

			int horasJaAlocadasOutrosProjetos = 0;

			if (rset.next()) {
				horasJaAlocadasOutrosProjetos = rset.getInt(1);
			}

			List servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));

			StringBuffer buf = new StringBuffer();

			buf.append("SELECT SUM(QTDNEG) FROM TGFITE WHERE NUNOTA = ? AND CODPROD IN (");

			// Writes one ? placeholder per configured product, so the IN list length follows the
			// parameter; the list itself is bound after the order number.
			Iterator ite = servicosEmHoras.iterator();
			while (ite.hasNext()) {
				ite.next();
				buf.append("?");

				if (ite.hasNext()) {
					buf.append(",");
				}
			}

			buf.append(")");

			// The same NativeSql is reused, so the two earlier parameters must be cleared before
			// binding the second query's.
			sql.cleanParameters();
			sql.addParameter(nuNota);
			sql.addParameter(servicosEmHoras);

			rset = sql.executeQuery(buf);

			double horasNegociadasNoPedido = 0;
			if (rset.next()) {
				horasNegociadasNoPedido = rset.getDouble(1);
			}

			// The cast truncates the fractional part of the difference.
			return (int) (horasNegociadasNoPedido - horasJaAlocadasOutrosProjetos);
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}
	}

	/**
	 * Traz o Tempo que foi gasto dentro de um Projeto e/ou Etapa.
	 * 
	 * @param numeroEtapa Pode ser nula, então soma o tempo todo do Projeto.
	 */
	public static int getTempoGastoProjetoEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa, JdbcWrapper jdbcWrapper) throws Exception {
		// Sums TEMPGASTO of the project's service-order items that are neither billable nor
		// rework, optionally limited to one step. No rows give 0, since SUM yields NULL and getInt
		// reads it as 0. The session opened on the caller's wrapper is not closed here.
		StringBuffer sql = new StringBuffer("SELECT SUM(OSI.TEMPGASTO) FROM TCSITE OSI,TCSOSE OSE WHERE OSI.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N')");

		if (numeroEtapa != null) {
			sql.append(" AND OSI.NUMETAPA = ?");
		}

		jdbcWrapper.openSession();
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
		pstm.setBigDecimal(1, codProjeto);

		// The step is bound as the second placeholder only when its condition was appended above;
		// both null checks must stay aligned.
		if (numeroEtapa != null) {
			pstm.setBigDecimal(2, numeroEtapa);
		}

		ResultSet rset = pstm.executeQuery();

		int tempoGasto = 0;
		if (rset.next()) {
			tempoGasto = rset.getInt(1);
		}
		return tempoGasto;

	}

	/**
	 * Traz o Tempo que foi gasto dentro de um Projeto por Etapa. Considera apenas etapas que permitem suplemento.
	 */
	public static Map getTempoGastoProjetoPorEtapa(BigDecimal codProjeto, JdbcWrapper jdbcWrapper) throws Exception {
		// Maps step number to spent time, counting only steps whose TCSFET row has SUPLEMENTA =
		// 'S' and items with positive time, with the same billing and rework filter as
		// getTempoGastoProjetoEtapa. Steps without qualifying time are absent from the map rather
		// than mapped to zero.
		HashMap executadoPorEtapa = new HashMap();

		jdbcWrapper.openSession();
		PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT OSI.NUMETAPA,SUM(OSI.TEMPGASTO) FROM TCSITE OSI,TCSOSE OSE,TCSFET FET WHERE (OSI.NUMOS = OSE.NUMOS) AND (FET.NUFAP = OSE.NUFAP AND OSI.NUMETAPA = FET.NUMETAPA) AND (OSE.NUFAP = ? AND FET.SUPLEMENTA = 'S') AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N') AND OSI.TEMPGASTO > 0 GROUP BY OSI.NUMETAPA");
		pstm.setBigDecimal(1, codProjeto);

		ResultSet rset = pstm.executeQuery();

		while (rset.next()) {
			executadoPorEtapa.put(rset.getBigDecimal(1), rset.getBigDecimal(2));
		}

		return executadoPorEtapa;

	}

	/**
	 * Traz o Tempo PREVISTO + Horas recebidas - Horas doadas
	 */
	public static int getTempoTotalProjetoEtapa(EtapaProjetoVO etapaProjetoVO) {
		// Converts planned VALOR, received supplement VLRSUPLEMENTADOREA and donated supplement
		// VLRSUPLEMENTAREA to minutes, treating null supplements as zero, and returns planned plus
		// received minus donated. Example: 600, 60 and 120 minutes give 540. A null step gives 0.
		if (etapaProjetoVO != null) {
			int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
			int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
			int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();

			return (tempoEtapa + jaPegouEmprestado) - jaEmprestou;

		}
		return 0;
	}

	/**
	 * Resgata o tempo Agendado dentro de um projeto. Esse tempo é a diferença entre a Hora previsto e tempoprevisto.
	 */
	public static int getTotalMinutosAgendado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// For each non-billable, non-rework item with a TEMPPREVISTO, adds the minutes between its
		// predicted start DHPREVISTA and TEMPPREVISTO, both read through
		// TimeUtils.getTimeInMinutes. The date range filter is applied only when both bounds are
		// given.
		JdbcWrapper conn = null;
		int result = 0;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Macro translation is enabled on this wrapper before running the query, which uses
			// the onlydate form.
			conn.setTranslateMacros(true);

			NativeSql nativeSql = new NativeSql(conn);

			nativeSql.addParameter(nuFap);

			StringBuffer buf = new StringBuffer("SELECT ITE.DHPREVISTA, ITE.TEMPPREVISTO FROM TCSITE ITE, TCSOSE OSE ");
			buf.append("WHERE ITE.NUMOS = OSE.NUMOS AND OSE.NUFAP = ? AND ITE.TEMPPREVISTO IS NOT NULL AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' ");

			if (dtInicio != null && dtFim != null) {
				buf.append(" AND onlydate(ITE.DHPREVISTA) >= ? AND onlydate(ITE.DHPREVISTA) <= ?");

				nativeSql.addParameter(dtInicio);
				nativeSql.addParameter(dtFim);
			}

			ResultSet rs = nativeSql.executeQuery(buf);

			while (rs.next()) {
				int minInicialPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("DHPREVISTA"));
				int minFinalPrev = TimeUtils.getTimeInMinutes(rs.getTimestamp("TEMPPREVISTO"));

				// Items whose start converts to 0 minutes are skipped. Example: a start of 540 and
				// a TEMPPREVISTO of 600 add 60.
				if (minInicialPrev > 0) {
					result += minFinalPrev - minInicialPrev;
				}
			}
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}

		return result;
	}

	/**
	 * Resgata o tempo Alocado pelas Etapas originais do projeto
	 */
	public static int getTotalMinutosAlocadosEtapas(BigDecimal nuFap) throws Exception {
		// Sums the planned VALOR of every step row of the project, at any level, converted to
		// minutes; a project with no steps gives 0.
		int result = 0;
		FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", new Object[] { nuFap });

		Collection etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);

		Iterator ite = etapas.iterator();
		while (ite.hasNext()) {
			EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) ite.next();
			result += TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();

		}

		return result;
	}

	/**
	 * Traz o Tempo que foi gasto dentro de um Projeto considerando apenas um Pedido (Nota).
	 */
	public static int getTotalMinutosGastoProjeto(BigDecimal nuFap, BigDecimal nuNota) throws Exception {
		// Same spent-time filter as getTempoGastoProjetoEtapa, limited to service orders of the
		// given order; it opens its own ProjetoServico wrapper and closes it.
		JdbcWrapper conn = null;
		int result = 0;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");

			conn.openSession();

			StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			buf.append("WHERE OSE.NUFAP = ? AND OSE.NUNOTA = ? AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");

			PreparedStatement ps = conn.getPreparedStatement(buf.toString());

			ps.setBigDecimal(1, nuFap);
			ps.setBigDecimal(2, nuNota);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}

		return result;
	}

	/**
	 * Traz o total de horas negociados no projeto.
	 * 
	 * @return o total de minutos negociados no projeto. Não considera EtapaProjeto.SUPLEMENTO
	 */
	public static int getTotalMinutosProjeto(BigDecimal nuFap) throws Exception {
		// Hours booked by all order links of the project, times 60. Example: links of 10 and 6
		// hours give 960 minutes; no links give 0.
		JdbcWrapper conn = null;
		int result = 0;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");

			NativeSql nativeSql = new NativeSql(conn);
			StringBuffer buf = new StringBuffer("SELECT SUM(QTDHORAS) FROM TCSFPD WHERE NUFAP = ? ");
			nativeSql.addParameter(nuFap);

			ResultSet rs = nativeSql.executeQuery(buf.toString());

			if (rs.next()) {
				result = (rs.getInt(1) * 60);
			}
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}

		return result;
	}

	/**
	 * Traz o total de horas Negociadas em um Projeto considerando apenas um Pedido.
	 * 
	 * @return Os minutos correspondente ao total de horas do Pedido.
	 */
	public static int getTotalMinutosPedido(BigDecimal nuFap, BigDecimal nuNota) throws Exception {
		// Reads the QTDHORAS of the project's link to the order, times 60; if several rows match
		// only the first is read, and none gives 0.
		JdbcWrapper conn = null;
		int result = 0;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");

			NativeSql nativeSql = new NativeSql(conn);
			StringBuffer buf = new StringBuffer("SELECT QTDHORAS FROM TCSFPD WHERE NUFAP = ? AND NUNOTA = ? ");
			nativeSql.addParameter(nuFap);
			nativeSql.addParameter(nuNota);

			ResultSet rs = nativeSql.executeQuery(buf.toString());

			if (rs.next()) {
				result = (rs.getInt(1) * 60);
			}
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}

		return result;
	}

	/**
	 * Renumbers model steps in the collection's iteration order, giving NUMSEQ 1, 2, 3 and so on
	 * through alterarSequenciaModeloEtapa, which writes only the sequence. Every node must share
	 * the parent id of the first node, or MGEModelException is thrown.
	 */
	public static void incluirAlterarModeloEtapa(Collection nos, EntityFacade dwfEntityFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			int sequencia = 1;
			BigDecimal numEtapaPai = null;
			Iterator ite = nos.iterator();
			while (ite.hasNext()) {
				DefaultTreeNode noEtapa = (DefaultTreeNode) ite.next();

				if (numEtapaPai == null) {
					numEtapaPai = noEtapa.getParentNodeId();
				}

				// Compares int values, so parent ids that differ only in BigDecimal scale count as
				// equal.
				if (numEtapaPai.intValue() != noEtapa.getParentNodeId().intValue()) {
					throw new MGEModelException("Erro interno: Nem todos os n\u00f3s de Modelo de Etapa s\u00e3o do mesmo dom\u00ednio.");
				}

				Map dadosEtapa = (Map) noEtapa.getNodeInfo();

				alterarSequenciaModeloEtapa(noEtapa, sequencia, dwfEntityFacade);

				sequencia++;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Monta o path para facilitar exibição em tela
	 */
	public static String montaPathEtapa(BigDecimal nuFap, BigDecimal nuEtapa) {
		// Returns the dotted sequence path, such as 1.3.2; an empty string when either key is
		// null, and null after printing the stack trace if any lookup fails.
		try {
			StringBuffer path = new StringBuffer();
			if (nuFap != null && nuEtapa != null) {
				processaPathHierarquia(nuFap, nuEtapa, path);
			}
			return path.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean podeConcluirEtapa(BigDecimal nuFap, BigDecimal numEtapa) throws Exception {
		// True when no service-order item of the project and step still lacks HRFINAL; a step with
		// no items at all also passes.
		FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "OrdemServico->NUFAP = ? and this.NUMETAPA = ? AND this.HRFINAL IS NULL",
				new Object[] { nuFap, numEtapa });
		Collection itensPendentes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		return itensPendentes.isEmpty();
	}

	/**
	 * Traz a soma do tempo gasto de todas as datas do projeto
	 */
	public static int totalExecutado(BigDecimal nuFap, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// Sums spent time of the project's non-billable, non-rework items across all dates.
		JdbcWrapper conn = null;
		int result = 0;
		try {
			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(conn);
			StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			buf.append("WHERE OSE.NUFAP = ?  AND ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N'");

			nativeSql.addParameter(nuFap);
			ResultSet rs = nativeSql.executeQuery(buf);

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} finally {
			if (conn != null) {
				conn.closeSession();
			}
		}

		return result;
	}

	/**
	 * Traz o total de minutos planejados durante um intervalo de datas
	 */
	public static int totalMinutosPlanejado(BigDecimal nuFap, Timestamp dtInicioPeriodo, Timestamp dtFimPeriodo) throws Exception {
		// Spreads each step's planned minutes evenly over its planned duration and adds the part
		// that falls inside the period. With no period every step with both dates counts in full;
		// steps lacking either planned date add nothing.
		int result = 0;

		Collection param = new ArrayList();

		StringBuffer where = new StringBuffer("this.NUFAP = ?");
		param.add(nuFap);

		// A step overlaps the period when it starts inside it, ends inside it, or starts before
		// and ends after it; each test binds both bounds again, giving six date parameters.
		if (dtInicioPeriodo != null && dtFimPeriodo != null) {
			where.append("AND ((this.DTCEDOINIPREV >= ? AND this.DTCEDOINIPREV <= ?)");
			param.add(dtInicioPeriodo);
			param.add(dtFimPeriodo);

			where.append("OR (this.DTCEDOFIMPREV >= ? AND this.DTCEDOFIMPREV <= ?)");
			param.add(dtInicioPeriodo);
			param.add(dtFimPeriodo);

			where.append("OR (this.DTCEDOINIPREV < ? AND this.DTCEDOFIMPREV > ?))");
			param.add(dtInicioPeriodo);
			param.add(dtFimPeriodo);
		}

		FinderWrapper finder = new FinderWrapper("EtapaProjeto", where.toString(), param.toArray());
		Collection etapas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);

		Iterator ite = etapas.iterator();
		while (ite.hasNext()) {
			EtapaProjetoVO vo = (EtapaProjetoVO) ite.next();

			Timestamp dtIniEtapa = vo.getDTCEDOINIPREV();
			Timestamp dtFimEtapa = vo.getDTCEDOFIMPREV();

			if (dtIniEtapa != null && dtFimEtapa != null) {
				int duracaoOriginalEtapa = TimeUtils.getDifference(dtFimEtapa, dtIniEtapa);
				// A zero-length step is treated as lasting 1 so the division in calcularTempo
				// never divides by zero.
				duracaoOriginalEtapa = duracaoOriginalEtapa == 0 ? 1 : duracaoOriginalEtapa;

				Timestamp inicioFragmento = null;
				Timestamp fimFragmento = null;

				// Clips the step to the period: the later of the two starts and the earlier of the
				// two ends.
				if (dtInicioPeriodo == null || dtIniEtapa.after(dtInicioPeriodo)) {
					inicioFragmento = dtIniEtapa;
				} else {
					inicioFragmento = dtInicioPeriodo;
				}

				if (dtFimPeriodo == null || dtFimEtapa.before(dtFimPeriodo)) {
					fimFragmento = dtFimEtapa;
				} else {
					fimFragmento = dtFimPeriodo;
				}

				result += calcularTempo(vo.getVALOR(), fimFragmento, inicioFragmento, duracaoOriginalEtapa);
			}
		}

		return result;
	}

	public static void validaDescricaoEtapa(DynamicVO vo) throws PersistenceException {
		// Checks only that the description is present.
		validaDescricaoEtapa(vo, false);
	}

	public static void validaDescricaoEtapa(DynamicVO vo, boolean validarTamanho) throws PersistenceException {
		// Rejects a null or empty description. When validarTamanho is set it also rejects a
		// trimmed description longer than the DESCRICAO column size read from the EtapaProjeto DAO
		// metadata, and any failure while reading that metadata becomes a PersistenceException.
		// The message quotes the untrimmed text.
		String descricao = StringUtils.getEmptyAsNull((String) vo.getProperty("DESCRICAO"));

		if (descricao == null) {
			throw new PersistenceException("Descri\u00e7\u00e3o da Etapa deve ser informada.");
		}

		if (validarTamanho) {
			EntityDAO etapaProjetoDAO = null;
			int columnSize = 0;
			try {
				etapaProjetoDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("EtapaProjeto");
				Map<String, EntityPropertyDescriptor> etapaProjetoFieldsByName = etapaProjetoDAO.getSQLProvider().getAllFieldsByName();
				EntityPropertyDescriptor epd = etapaProjetoFieldsByName.get("DESCRICAO");
				DBColumnMetadata cmd = epd.getColumnMetadata();
				columnSize = cmd.getColumnSize();

			} catch (Exception exception) {
				throw new PersistenceException("N\u00e3o foi poss\u00edvel validar o tamanho da Descri\u00e7\u00e3o da Etapa.");
			}

			if (StringUtils.trim(descricao).length() > columnSize) {
				throw new PersistenceException(String.format("A descri\u00e7\u00e3o da Etapa do projeto excede a quantidade de caracteres que o sistema suporta. Favor ajustar o seu arquivo para que a Etapa tenha at\u00e9 %s caracteres.\nDescri\u00e7\u00e3o da Etapa: '%s'", String.valueOf(columnSize), descricao));
			}
		}
	}

	public static void validarEtapaPai(BigDecimal nuFap, BigDecimal nuEtapaPai) throws Exception {
		// A parent number of 99999 skips every check and change below. Otherwise a parent that
		// already has service orders is rejected, and an accepted parent gets VALOR and all
		// supplement values zeroed and SUPLEMENTA and SUPLEMENTADO set to N.
		if (nuEtapaPai.intValue() != 99999) {
			JdbcWrapper jdbcWrapper = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
				// The session opened inside etapaPossuiOrdemServico on this wrapper is closed by
				// this method's finally block.
				if (etapaPossuiOrdemServico(nuFap, nuEtapaPai, jdbcWrapper)) {
					// The parent is loaded here only to name it in the error message.
					final DynamicVO etapaPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFap, nuEtapaPai });
					throw new MGEModelException("A etapa pai \"" + etapaPaiVO.asString("DESCRICAO") + "\" n\u00e3o \u00e9 v\u00e1lida pois j\u00e1 possui Ordens de Servi\u00e7o lan\u00e7adas.");
				}

				final PersistentLocalEntity parent = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { nuFap, nuEtapaPai });
				EtapaProjetoVO parentVO = (EtapaProjetoVO) ((DynamicVO) parent.getValueObject()).wrapInterface(EtapaProjetoVO.class);
				parentVO.setSUPLEMENTA("N");
				parentVO.setSUPLEMENTADO("N");
				parentVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTA(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTADO(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTAREA(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTADOREA(BigDecimalUtil.ZERO_VALUE);
				parent.setValueObject(parentVO);
			}

			finally {
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		}
	}

	/**
	 * Reads the highest SEQUENCIA of the project's TCSLBP rows. For a new row it returns max plus
	 * one, or 1 when none exist; otherwise it returns the current max, or null when none exist.
	 * Example: max 4 gives 5 when isNew and 4 otherwise. Only the result set is closed; the
	 * wrapper stays with the caller.
	 */
	public static BigDecimal getSequenciaCorrenteLinhaBase(BigDecimal nuFAP, boolean isNew, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;

		try {
			final StringBuffer sql = new StringBuffer();
			sql.append("SELECT MAX(SEQUENCIA)");
			sql.append(" FROM TCSLBP");
			sql.append(" WHERE NUFAP = ?");

			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(nuFAP);

			rset = nativeSQL.executeQuery(sql);

			BigDecimal seq = null;
			if (rset.next()) {
				seq = rset.getBigDecimal(1);
				if (seq != null) {
					if (isNew) {
						seq = seq.add(BigDecimal.ONE);
					}
				} else if (isNew) {
					seq = BigDecimal.ONE;
				}
			}

			return seq;
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
	}

	/**
	 * Altera os dados de uma etapa do modelo.
	 */
	private static void alterarModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
		// Copies every entry of the node's info map onto the stored model step, then sets NUMSEQ,
		// so a sequence in the map never wins.
		PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[] { noEtapa.getTreeId(), noEtapa.getNodeId() });
		ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);
		ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());
		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
		modeloEtapa.setValueObject(vo);
	}

	private static void alterarSequenciaModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
		// Loads the model step by tree id and node id and rewrites only its NUMSEQ.
		PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[] { noEtapa.getTreeId(), noEtapa.getNodeId() });
		ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);
		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
		modeloEtapa.setValueObject(vo);
	}

	/**
	 * Divides the step minutes by the full step duration with integer division before multiplying
	 * by the clipped duration, both in the units of TimeUtils.getDifference. Example: 600 minutes
	 * over 10 units with 4 inside the period gives (600/10)*4 = 240; 100 minutes over 3 units with
	 * 2 inside gives 33*2 = 66.
	 */
	private static int calcularTempo(BigDecimal valor, Timestamp dtfim, Timestamp dtInicial, int duracaoPeriodo) {
		int result = 0;
		int duracaoEtapaPeriodo = 1;

		if (dtfim != null && dtInicial != null) {
			duracaoEtapaPeriodo = TimeUtils.getDifference(dtfim, dtInicial);
		}

		int totalMinEtapa = TimeUtils.time2Minutes(valor).intValue();

		result += (totalMinEtapa / duracaoPeriodo) * duracaoEtapaPeriodo;

		return result;
	}

	/**
	 * Monta o VO de uma nova etapa do modelo.
	 */
	private static void incluiModeloEtapa(DefaultTreeNode noEtapa, int sequencia, EntityFacade dwfEntityFacade) throws Exception {
		// Zeroes the parent model step's VALOR first, then fills a default ModeloEtapa VO from the
		// node info and sets its parent, methodology and sequence.
		zerarValorModeloEtapaPai(noEtapa.getTreeId(), noEtapa.getParentNodeId(), dwfEntityFacade);

		DWFVirtualDatasource.getSingleton();
		ModeloEtapaVO vo = (ModeloEtapaVO) dwfEntityFacade.getDefaultValueObjectInstance("ModeloEtapa", ModeloEtapaVO.class);
		ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());
		vo.setNUMMODELOPAI(noEtapa.getParentNodeId());
		vo.setCODMETOD(noEtapa.getTreeId());
		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
	}

	private static void processaPathHierarquia(BigDecimal nuFap, BigDecimal nuEtapa, StringBuffer path) throws Exception {
		EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFap, nuEtapa }, EtapaProjetoVO.class);

		// Recurses to the root before appending, so ancestors come first; recursion stops at a
		// step whose parent number is 99999.
		if (etapaProjetoVO.getNUMETAPAPAI().intValue() != 99999) {
			processaPathHierarquia(nuFap, etapaProjetoVO.getNUMETAPAPAI(), path);
		}

		// The dot is added only when something precedes. Example: root sequence 1, child 3,
		// grandchild 2 give 1.3.2.
		path.append(path.length() > 0 ? "." : "").append(etapaProjetoVO.getNUMSEQ());
	}

	/**
	 * Zera o valor da etapa pai do modelo.
	 */
	private static void zerarValorModeloEtapaPai(BigDecimal codMetod, BigDecimal numEtapaPai, EntityFacade dwfEntityFacade) throws Exception {
		Collection c = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ModeloEtapa", "this.CODMETOD = ? AND this.NUMMODELO = ?", new Object[] {
				codMetod, numEtapaPai }));

		// Only the first matching model step is zeroed; no match leaves everything unchanged.
		if (!c.isEmpty()) {
			final PersistentLocalEntity modeloEtapaPai = (PersistentLocalEntity) c.iterator().next();
			ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapaPai.getValueObject()).wrapInterface(ModeloEtapaVO.class);
			vo.setVALOR(BigDecimalUtil.ZERO_VALUE);
			modeloEtapaPai.setValueObject(vo);
		}
	}

	/**
	 * Checks that an order can be linked to the project and throws an Exception with a user
	 * message at the first rule it breaks: operation type in tops.fap when that list is set, same
	 * partner, at least one technical-hour item, not expired, confirmed, hours still available,
	 * not used by service orders without a project, and pending unless its type is in
	 * tops.de.faturamento. These mirror the filters getNegociacoesDisponiveis uses to offer
	 * orders.
	 */
	public static void validarPedidos(BigDecimal nuNota, BigDecimal codParc, BigDecimal nuFap) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			Collection topsProjeto = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.fap"), ",", new StringUtils.TokenBuilder() {
				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw new IllegalArgumentException("Par\u00e2metro 'SERVTOPSFAP' com formato inv\u00e1lido");
					}
				}
			});

			if (!topsProjeto.isEmpty()) {
				if (!topsProjeto.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
					final StringBuffer desc = new StringBuffer();
					desc.append("A TOP ");
					desc.append(cabVO.asBigDecimal("CODTIPOPER").toString());
					desc.append(", referente ao Pedido, n\u00e3o est\u00e1 configurada no par\u00e2metro 'SERVTOPSFAP'.");

					if (!topsProjeto.isEmpty()) {
						desc.append("\nTOPs no par\u00e2metro 'SERVTOPSFAP':");
						boolean isFirst = true;
						// isFirst turns false in the loop's update step, so a comma precedes every
						// type after the first.
						for (Iterator i = topsProjeto.iterator(); i.hasNext(); isFirst = false) {
							final Object top = i.next();
							if (!isFirst) {
								desc.append(", ");
							}

							desc.append(top.toString());
						}
					}

					throw new Exception(desc.toString());
				}
			}

			if (!codParc.equals(cabVO.asBigDecimal("CODPARC"))) {
				final StringBuffer desc = new StringBuffer();
				desc.append("O Projeto est\u00e1 sendo lan\u00e7ado para o parceiro ");
				desc.append(codParc.toString());
				desc.append(" e este Pedido est\u00e1 vinculado ao parceiro ");
				desc.append(cabVO.asBigDecimal("CODPARC").toString());
				desc.append(".\nO parceiro do Projeto e o Parceiro do Pedido devem ser iguais.");
				throw new Exception(desc.toString());
			}

			List<BigDecimal> servicosEmHoras = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("produto.hora.tecnica"));

			final Collection<DynamicVO> itemsNota = cabVO.asCollection("ItemNota");
			int somaHoraTecnica = 0;
			boolean possuiServicos = false;
			for (DynamicVO itemNotaVO : itemsNota) {
				if (servicosEmHoras.contains(itemNotaVO.asBigDecimal("CODPROD"))) {
					possuiServicos = true;
					break;
				}
			}

			if (!possuiServicos) {
				final StringBuffer desc = new StringBuffer();
				desc.append("O Pedido n\u00e3o possui nenhum item cujo Servi\u00e7o est\u00e1 configurado como 'Hora T\u00e9cnica'.");
				desc.append("\nOs Servi\u00e7os s\u00e3o configurados como 'Hora T\u00e9cnica' atrav\u00e9s do par\u00e2metro 'SERVHRTECNICA'.");
				throw new Exception(desc.toString());
			}

			Timestamp dtVal = cabVO.asTimestamp("DTVAL");
			if (dtVal != null) {
				// DTVAL is compared with the current date and time, not just the date.
				if (dtVal.before(new Date())) {
					final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					final StringBuffer desc = new StringBuffer();
					desc.append("O Pedido est\u00e1 vencido desde ");
					desc.append(dateFormat.format(dtVal));
					desc.append(".");
					throw new Exception(desc.toString());
				}
			}

			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				final StringBuffer desc = new StringBuffer();
				desc.append("O Pedido deve estar confirmado para poder ser associado a um Projeto.");
				throw new Exception(desc.toString());
			}

			// Calls the overload that opens its own ProjetoServico wrapper and does not subtract
			// this project's own booking; zero or fewer hours fails.
			if (getTempoDisponivelPedido(nuNota, nuFap) <= 0) {
				final StringBuffer desc = new StringBuffer();
				desc.append("N\u00e3o h\u00e1 horas dispon\u00edveis no Pedido.");

				// Lists every project linked to the order with its booked hours, ordered by
				// project, to add to the message.
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT FAP.NUFAP, FPD.QTDHORAS");
				sql.appendSql(" FROM TCSFAP FAP");
				sql.appendSql(" INNER JOIN TCSFPD FPD ON (FAP.NUFAP = FPD.NUFAP)");
				sql.appendSql(" WHERE FPD.NUNOTA = ?");
				sql.appendSql(" ORDER BY FAP.NUFAP");
				sql.addParameter(nuNota);
				ResultSet rs = sql.executeQuery();
				Map<BigDecimal, BigDecimal> outrosProjetos = new LinkedHashMap<BigDecimal, BigDecimal>();
				int totalAlocado = 0;
				while (rs.next()) {
					totalAlocado += rs.getBigDecimal(1).intValue();
					outrosProjetos.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
				}

				if (!outrosProjetos.isEmpty()) {
					desc.append("\nEste Pedido est\u00e1 sendo utilizada no(s) seguinte(s) projeto(s):");
					for (Map.Entry<BigDecimal, BigDecimal> entry : outrosProjetos.entrySet()) {
						desc.append("\n");
						desc.append(entry.getKey().toString());
						desc.append(": ");
						desc.append(entry.getValue().toString());
						desc.append(" horas");
					}
				}

				throw new Exception(desc.toString());
			}

			NativeSql queUsoPedidoSemFap = new NativeSql(jdbc);
			// Same rule as the NOT EXISTS filter in getNegociacoesDisponiveis, written with a
			// named parameter.
			queUsoPedidoSemFap.appendSql("SELECT 1 FROM TCSOSE OSE WHERE OSE.NUNOTA = :NUNOTA AND nullValue(OSE.NUFAP,0) = 0");
			queUsoPedidoSemFap.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueUsoPedidoSemFap = queUsoPedidoSemFap.executeQuery();

			if (rsQueUsoPedidoSemFap.next()) {
				String desc = "Este Pedido j\u00e1 est\u00e1 sendo usado em Ordem(ns) de Servi\u00e7o que n\u00e3o possuem Projeto.";
				throw new Exception(desc);
			}

			Collection topsFaturamento = StringUtils.buildTokens((String) MGECoreParameter.getParameter("tops.de.faturamento"), ",", new StringUtils.TokenBuilder() {
				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw new IllegalArgumentException("Par\u00e2metro 'SERVTOPSFAT' com formato inv\u00e1lido");
					}
				}
			});

			// Passes when PENDENTE is S or the operation type is in tops.de.faturamento; with that
			// list empty only pending orders pass.
			if ((topsFaturamento.isEmpty() || !topsFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER"))) && !"S".equals(cabVO.asString("PENDENTE"))) {
				String desc = "Pedido N\u00c3O est\u00e1 pendente";
				throw new Exception(desc);
			}

		} finally {
			// Closes the wrapper and then the Jape session whichever check failed.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
