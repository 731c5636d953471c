package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {

	private SessionContext context;
	
	/**
	 * Aggregates the given leaf stages into the values of a synthetic stage. Time values are
	 * summed, start dates take the earliest value and end dates take the latest. Null fields are
	 * skipped.
	 */
	private Map<String, Object> findValoresEtapaSintetica(final BigDecimal codProjeto, final Collection<BigDecimal> etapasAnaliticas) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
					
			final FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.NUMETAPA inCollection[1]", new Object[]{codProjeto, etapasAnaliticas});
			final Collection<EtapaProjetoVO> etapasVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
	
			final Map<String, Object> campos = new HashMap<String, Object>();
			
			BigDecimal valor = BigDecimal.ZERO;
			BigDecimal vlrSuplementa = BigDecimal.ZERO;
			BigDecimal vlrSuplementado = BigDecimal.ZERO;
			BigDecimal vlrSuplementaRea = BigDecimal.ZERO;
			BigDecimal vlrSuplementadoRea = BigDecimal.ZERO;
	
			Timestamp dtCedoIniPrev = null;
			Timestamp dtCedoFimPrev = null;
			Timestamp dtTardeIniPrev = null;
			Timestamp dtTardeFimPrev = null;
			
			// If the finder returns no stages, all sums end as minutes2Time(0) and all dates stay
			// null.
			for (EtapaProjetoVO etapaProjetoVO : etapasVO ) {
				
				if (etapaProjetoVO.getVALOR() != null) {
					// Time-format values are summed as minutes and converted back only once at the
					// end.
					valor = valor.add(TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()));
				}
				if (etapaProjetoVO.getVLRSUPLEMENTA() != null) {
					vlrSuplementa = vlrSuplementa.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTA()));
				}		
				if (etapaProjetoVO.getVLRSUPLEMENTADO() != null) {
					vlrSuplementado = vlrSuplementado.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADO()));
				}
				if (etapaProjetoVO.getVLRSUPLEMENTAREA() != null) {
					vlrSuplementaRea = vlrSuplementaRea.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTAREA()));
				}				
				if (etapaProjetoVO.getVLRSUPLEMENTADOREA() != null) {
					vlrSuplementadoRea = vlrSuplementadoRea.add(TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADOREA()));
				}
				
				final Timestamp dtCedoIniPrevCorrente = etapaProjetoVO.getDTCEDOINIPREV();
				
				if (dtCedoIniPrevCorrente != null) {
					if (dtCedoIniPrev == null) {
						dtCedoIniPrev = dtCedoIniPrevCorrente;
					} else { 
						// The earliest start wins, so a later date replaces an earlier one only
						// while the current value is still null.
						if (dtCedoIniPrev.compareTo(dtCedoIniPrevCorrente) > 0) {
							dtCedoIniPrev = dtCedoIniPrevCorrente;
						}
					}
				}
				
				final Timestamp dtCedoFimPrevCorrente = etapaProjetoVO.getDTCEDOFIMPREV();
				
				if (dtCedoFimPrevCorrente != null) {
					if (dtCedoFimPrev == null) {
						dtCedoFimPrev = dtCedoFimPrevCorrente;
					} else {
						// The latest end wins.
						if (dtCedoFimPrev.compareTo(dtCedoFimPrevCorrente) < 0) {
							dtCedoFimPrev = dtCedoFimPrevCorrente;
						}	
					}
				}
				
				final Timestamp dtTardeIniPrevCorrente = etapaProjetoVO.getDTTARDEINIPREV();
				
				if (dtTardeIniPrevCorrente != null) {
					if (dtTardeIniPrev == null) {
						dtTardeIniPrev = dtTardeIniPrevCorrente;
					} else {
						if (dtTardeIniPrev.compareTo(dtTardeIniPrevCorrente) > 0) {
							dtTardeIniPrev = dtTardeIniPrevCorrente;
						}	
					}
				}
				
				final Timestamp dtTardeFimPrevCorrente = etapaProjetoVO.getDTTARDEFIMPREV();
				
				if (dtTardeFimPrevCorrente != null) {
					if (dtTardeFimPrev == null) {
						dtTardeFimPrev = dtTardeFimPrevCorrente;
					} else {	
						if (dtTardeFimPrev.compareTo(dtTardeFimPrevCorrente) < 0) {
							dtTardeFimPrev = dtTardeFimPrevCorrente;
						}
					}
				}
				
			}			

			campos.put("VALOR", TimeUtils.minutes2Time(valor));
			campos.put("VLRSUPLEMENTA", TimeUtils.minutes2Time(vlrSuplementa));
			campos.put("VLRSUPLEMENTADO", TimeUtils.minutes2Time(vlrSuplementado));
			campos.put("VLRSUPLEMENTAREA", TimeUtils.minutes2Time(vlrSuplementaRea));
			campos.put("VLRSUPLEMENTADOREA", TimeUtils.minutes2Time(vlrSuplementadoRea));
	
			campos.put("DTCEDOINIPREV", dtCedoIniPrev);
			campos.put("DTCEDOFIMPREV", dtCedoFimPrev);
			campos.put("DTTARDEINIPREV", dtTardeIniPrev);
			campos.put("DTTARDEFIMPREV", dtTardeFimPrev);
	
			return campos;
			
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	private String getConclusaoEtapa(final DefaultTreeNode node) {
		
		String concluida = null;
		final Collection<DefaultTreeNode> children = node.getChildren();
		
		if ((children == null) || (children.isEmpty())) {
			
			concluida = node.getNodeVO().asString("CONCLUIDA");
			
		} else {
			
			// stops at the first child that is not concluded
			for (DefaultTreeNode childNode : children) {
				concluida = getConclusaoEtapa(childNode);
				// Returns the status of the first leaf, in child order, that is null or "N". If
				// every leaf is concluded, the status of the last leaf visited is returned. A node
				// with no children reports its own CONCLUIDA.
				if ((concluida == null) || "N".equals(concluida)) {
					break;
				}
			}
		}
		
		return concluida;
		
	}
	
	private Collection<BigDecimal> getEtapasFolhas(final BigDecimal nuFAP, JdbcWrapper jdbc) throws Exception {
		
		ResultSet rset = null;
		
		try {
			
			final StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT NUMETAPA");
			sql.append(" FROM TCSFET");
			
			sql.append(" WHERE");
			sql.append(" NUFAP = :NUFAP AND");
			sql.append(" NUMETAPA NOT IN (");
			// This keeps leaf stages only, meaning stages that no stage of the same project names
			// as its parent.
			sql.append(" SELECT DISTINCT NUMETAPAPAI FROM TCSFET WHERE NUFAP = :NUFAP)");
			
			final NativeSql nativeSQL = new NativeSql(jdbc);
			
			nativeSQL.setNamedParameter("NUFAP", nuFAP);
			rset = nativeSQL.executeQuery(sql);
			
			final Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			
			while (rset.next()) {
				etapas.add(rset.getBigDecimal(1));
			}
			
			return etapas;
			
		} finally {
			if (rset != null) {
				rset.close();
			}
		}
				
	}
	
	private BigDecimal getHorasDisponiveisEtapa(final BigDecimal valor, final BigDecimal suplementadoRea, final BigDecimal suplementaRea, final BigDecimal execConf) {
		
		// Available time is budget + received - lent - executed, worked out in minutes and
		// converted back to the time format. For example, 600 + 60 - 120 - 300 = 240 minutes.
		final BigDecimal totalEtapa = TimeUtils.time2Minutes(valor).add(TimeUtils.time2Minutes(suplementadoRea)).subtract(TimeUtils.time2Minutes(suplementaRea));	
		final BigDecimal resultado = totalEtapa.subtract(TimeUtils.time2Minutes(execConf));
		
		return TimeUtils.minutes2Time(resultado);
		
	}
	
	/**
	 * Sums the time spent on service items of project nuFAP booked against the given stages. A
	 * null SUM, such as when no items match, is returned as zero.
	 */
	private BigDecimal getHorasExecutadas(final BigDecimal nuFAP, final Collection<BigDecimal> etapas) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			final StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT SUM(ITE.TEMPGASTO) ");
			sql.append("FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			sql.append("WHERE ");
			sql.append("OSE.NUFAP = ? AND ");
			sql.append("ITE.NUMETAPA IN ");
			// One placeholder per stage. The params below must keep nuFAP first and then the
			// stages in iteration order, to match the placeholders.
			sql.append(this.buildInList(etapas.size()));
			
			final Collection<Object> params = new ArrayList<Object>();
			params.add(nuFAP);
			
			for (BigDecimal numEtapa : etapas) {
				params.add(numEtapa);
			}
			final NativeSql nativeSql = new NativeSql(jdbc);
			
			final ResultSet rset = nativeSql.executeQuery(sql, params);
			
			if (rset.next()) {
							
				final BigDecimal tempoGasto = rset.getBigDecimal(1);
				
				return (tempoGasto != null ? tempoGasto : BigDecimal.ZERO);			
			
			}
			
			// This null is returned only when the query yields no row at all.
			return null;
						
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns, in minutes, how much this stage can still lend to another stage. Null realized-loan
	 * and realized-received fields count as zero.
	 */
	private int getTempoDisponivelParaEmprestimo(final EtapaProjetoVO etapaProjetoVO, int tempoJaExecutado) throws Exception {
		
		final int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
		final int tempoJaEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();
		final int tempoMaximoEmprestar = TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTA()).intValue();
			
		int tempoDisponivelEmprestimo = 0;
	
		// The result is 0 whenever the lent amount has already reached the limit.
		if (tempoJaEmprestado < tempoMaximoEmprestar) {
			final int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
			// Free time is the budget plus hours received, minus hours lent and hours already
			// executed. With a budget of 600 min, 60 received, 120 lent and 300 executed, that
			// gives 240. This can go negative when execution exceeds the budget.
			final int tempoDisponivelEtapa = tempoEtapa + tempoJaColetado - (tempoJaEmprestado + tempoJaExecutado);
			// The loan is capped by what is left of the lending limit and by the free time. With a
			// limit of 300 and 120 already lent, the first term is 180, so the result is min(180,
			// 240) = 180.
			tempoDisponivelEmprestimo = Math.min(tempoMaximoEmprestar - tempoJaEmprestado, tempoDisponivelEtapa);
		}
		
		return tempoDisponivelEmprestimo;
		
	}
	
	private DefaultTreeNode montaArvoreEtapa(final BigDecimal nuFAP) throws Exception {

		final DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(nuFAP, 1);
		
		final SintetizadorEtapas sintetizadorEtapas = new SintetizadorEtapas();
		
		sintetizadorEtapas.processar(noRaiz);
		
		return noRaiz;
		
	}
	
	private String objectToString(Object obj) {
		
		if (obj == null) {
			return null;
		}
		
		if (obj instanceof String) {
			return (String) obj;
		}
		
		if (obj instanceof Integer) {
			return ((Integer) obj).toString();
		}
		
		if (obj instanceof BigDecimal) {
			return ((BigDecimal) obj).toString();
		}
		
		if (obj instanceof Timestamp) {
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared
			// between calls.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			return dateFormat.format((Timestamp) obj);
		}
		
		// Only null, String, Integer, BigDecimal and Timestamp are accepted. Any other type fails
		// here.
		throw new IllegalArgumentException("Tipo de dado inv\u00E1lido: " + obj.getClass().getName());
		
	}
	
	/**
	 * Collects the ids of all leaves under root, depth-first. A root without children adds itself.
	 */
	private void recEncontraEtapasFilhasAnaliticas(DefaultTreeNode root, Collection<BigDecimal> etapas) {
		
		if ((root.getChildren() == null) || (root.getChildren().isEmpty())) {
			etapas.add(root.getNodeId());
		}
		
		Collection<DefaultTreeNode> children = root.getChildren();
		
		if (children != null) {
			for (DefaultTreeNode child : children) {
				this.recEncontraEtapasFilhasAnaliticas(child, etapas);	
			}
		}
		
	}
	
	/**
	 * Depth-first search that returns the first node whose id equals numEtapa, or null. Unlike the
	 * other tree walks here, it calls getChildren() without a null check.
	 */
	private DefaultTreeNode recFindNode(DefaultTreeNode node, BigDecimal numEtapa) {
		
		final BigDecimal nodeId = node.getNodeId();
		
		if (nodeId.equals(numEtapa)) {
			return node;
		}
		
		final Collection<DefaultTreeNode> children = node.getChildren();
		
		for (DefaultTreeNode child : children) {
		
			final DefaultTreeNode t = this.recFindNode(child, numEtapa);
		
			if ((t != null) && (t.getNodeId().equals(numEtapa))) {
				return t;
			}
		
		}
		
		return null;
		
	}
	
	/**
	 * Loads the logged user and publishes user, company, current date and time, and session data
	 * into JapeSessionContext for the rest of the call.
	 */
	private void setupContext(AuthenticationInfo authInfo) throws Exception {
		
		final UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {authInfo.getUserID()})).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		// d_atual holds today's date, while dh_atual above holds the full current timestamp.
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		
	}
	
	/**
	 * This marks the container transaction rollback-only before rethrowing, so updates already
	 * made in the call are discarded.
	 */
	private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	private void validaEtapaSuplementavel(EtapaProjetoVO etapaProjetoVO, int tempoAColetar) throws Exception {
		if (!"S".equals(etapaProjetoVO.getSUPLEMENTADO())) {			
			throw new MGEModelException("Etapa n\u00E3o pode ser suplementada.");
		}
		final int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
		final int tempoMaximoColetar = TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTADO()).intValue();
		
		// The already received time plus the new amount may reach the limit but not exceed it.
		// With a limit of 120, 90 received and 40 requested, the check fails.
		if (tempoJaColetado + tempoAColetar > tempoMaximoColetar) {
			throw new MGEModelException("Limite de horas a coletar atingido.");
		}
		
	}
	
	/**
	 * Reverses each listed supplementation history entry for project nuFap. qtdHoras comes in time
	 * format and is converted to minutes before subtracting.
	 */
	public void desfazerSuplementacoes(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final Element histSuplElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "historicosSuplementacao");
			final BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(histSuplElem, "nuFap");
			final List<Element> historicosSupl = histSuplElem.getChildren("historico");
			
			for (Element h : historicosSupl) {
				
				final BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(h, "sequencia");
				final BigDecimal numEtapaOrig = XMLUtils.getRequiredAttributeAsBigDecimal(h, "numEtapaOrig");
				final BigDecimal numEtapaDest = XMLUtils.getRequiredAttributeAsBigDecimal(h, "numEtapaDest");
				final BigDecimal qtdMin = TimeUtils.time2Minutes(XMLUtils.getRequiredAttributeAsBigDecimal(h, "qtdHoras"));
				
				final PersistentLocalEntity etapaOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] {nuFap , numEtapaOrig});
				final DynamicVO etapaOrig = (DynamicVO) etapaOrigEntity.getValueObject();
				final BigDecimal minutesSuplRea = TimeUtils.time2Minutes(etapaOrig.asBigDecimal("VLRSUPLEMENTAREA"));
				// The returned amount is taken back from the origin's lent total and the
				// destination's received total. Both use intValue(), so fractional minutes are
				// dropped.
				etapaOrig.setProperty("VLRSUPLEMENTAREA", TimeUtils.minutes2Time(new BigDecimal(minutesSuplRea.intValue() - qtdMin.intValue())));
				etapaOrigEntity.setValueObject((EntityVO) etapaOrig);
				
				final PersistentLocalEntity etapaDestEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] {nuFap, numEtapaDest});
				final DynamicVO etapaDest = (DynamicVO) etapaDestEntity.getValueObject();
				final BigDecimal minutesSupldoRea = TimeUtils.time2Minutes(etapaDest.asBigDecimal("VLRSUPLEMENTADOREA"));
				etapaDest.setProperty("VLRSUPLEMENTADOREA", TimeUtils.minutes2Time(new BigDecimal(minutesSupldoRea.intValue() - qtdMin.intValue())));
				etapaDestEntity.setValueObject((EntityVO) etapaDest);
				
				// The history row is removed only after both stages have been adjusted. Any
				// failure in the loop goes through throwMGEExceptionRollingBack, so no partial
				// undo is committed.
				dwfEntityFacade.removeEntity("HistoricoSuplementacao", new Object[] {sequencia , nuFap, numEtapaOrig, numEtapaDest});
				
			}
			
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
	}
	
	/**
	 * Returns the change history of the project given in FAP/NUFAP as VERSOES/VERSAO elements,
	 * with OBSERVACAO written as CDATA.
	 */
	public void carregarHistoricoAlteracao(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "FAP"), "NUFAP");
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			final NativeSql queryHistorico = new NativeSql(jdbc);
			
			queryHistorico.appendSql(" SELECT ");
			queryHistorico.appendSql("       FHA.CODUSU, ");
			queryHistorico.appendSql("       USU.NOMEUSU, ");
			queryHistorico.appendSql("       FHA.DHALTER, ");
			queryHistorico.appendSql("       FHA.OBSERVACAO ");
			
			queryHistorico.appendSql(" FROM ");
			queryHistorico.appendSql("       TCSFHA FHA ");
			queryHistorico.appendSql("       INNER JOIN TSIUSU USU ON USU.CODUSU = FHA.CODUSU ");
			
			queryHistorico.appendSql(" WHERE ");
			queryHistorico.appendSql("       FHA.NUFAP = :NUFAP");
			
			queryHistorico.appendSql(" ORDER BY ");
			// The newest change comes first.
			queryHistorico.appendSql("       DHALTER DESC ");
			
			queryHistorico.setNamedParameter("NUFAP", nuFap);
			
			final ResultSet rs = queryHistorico.executeQuery();
			
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			Element versoesElem = new Element("VERSOES");
			
			while (rs.next()) {
				
				final Element versaoElem = new Element("VERSAO");
				
				XMLUtils.setAttibuteValue(versaoElem, "CODUSU", rs.getBigDecimal("CODUSU"));
				XMLUtils.setAttibuteValue(versaoElem, "NOMEUSU", rs.getString("NOMEUSU"));
				XMLUtils.setAttibuteValue(versaoElem, "DHALTER", sdf.format(rs.getTimestamp("DHALTER")));
				XMLUtils.addCDATAContentElement(versaoElem, "OBSERVACAO", rs.getString("OBSERVACAO"));
				
				versoesElem.addContent(versaoElem);
				
			}
			
			ctx.getBodyElement().addContent(versoesElem);
			
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
	}
	
}
