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
import br.com.meldaria.mgeserv.model.dwfdata.listeners.ControleAcessoProjetoUtils;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean exposing project operations. Each public method opens a JapeSession and closes it
 * in its finally block.
 */
public class ProjetoSPBean implements SessionBean {

	private SessionContext context;

	/**
	 * Moves every stage participation of the old member (user plus function) in this project to
	 * the new user and function. Any failure goes through throwMGEExceptionRollingBack.
	 */
	public void substituirMembroEquipeProjeto(ServiceContext ctx) throws Exception {
		Element substituicao = ctx.getRequestBody().getChild("substituicao");

		/*
		 * Dados do membro antigo da equipe que será substituido
		 */
		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codProjeto");
		BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codUsuario");
		BigDecimal codTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "codTipoFuncao");

		/*
		 * Dados do membro novo da equipe que será vinculado
		 */
		BigDecimal novoUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "novoUsuario");
		BigDecimal novoCodTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(substituicao, "novoCodTipoFuncao");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			/*
			 * Valida quem está fazendo a substituição
			 */
			ProjetoServicoVO projetoVO = (ProjetoServicoVO) dwfEntityFacade
			    .findEntityByPrimaryKeyAsVO("ProjetoServico", codProjeto, ProjetoServicoVO.class);
			ControleAcessoProjetoUtils.validarAcaoProjeto(projetoVO.getCODCOORD(), "Somente o Coordenador ou seu Gerente de Serviços podem substituir um mebro da Equipe do Projeto.");

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EquipeProjeto");
			jdbcWrapper.openSession();

			// When only the function changes, the open service order check is skipped and
			// "validar.exclusao" is set to FALSE for the removals below. The finally block always
			// clears it so it does not outlive this call.
			if (codUsuario.equals(novoUsuario)) {
				JapeSessionContext.putProperty("validar.exclusao", Boolean.FALSE);
			} else {
				// Any service order item of this project still assigned to the old user with no
				// HRFINAL blocks the substitution, even a single one.
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND ITE.CODUSU = ? AND ITE.HRFINAL IS NULL");
				pstm.setBigDecimal(1, codProjeto);
				pstm.setBigDecimal(2, codUsuario);
				ResultSet rset = pstm.executeQuery();
				if (rset.next()) {
					int qtdOs = rset.getInt(1);
					if (qtdOs > 0) {
						throw new MGEModelException("Existem Ordens de Serviço deste Projeto com pendências para este membro da aquipe, verifique a agenda.");
					}
				}
			}

			/*
			 * Obtém todas as participações nas etapas do projeto que possuem o membro da
			 * equipe que será substituido
			 */
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO = ?", new Object[] { codProjeto, codUsuario, codTipoFuncao });
			Collection c = dwfEntityFacade.findByDynamicFinder(finder);
			// No matching participation is treated as an error, not as a no-op.
			if (c.isEmpty()) {
				throw new MGEModelException("Este membro da equipe não está participando de etapas.");
			}
			Iterator ite = c.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity equipeEtapa = (PersistentLocalEntity) ite.next();
				DynamicVO equipeEtapaVO = (DynamicVO) equipeEtapa.getValueObject();
				// The old row is removed before the lookup, so if the new member already sits on
				// this stage the old participation simply disappears and no duplicate is created.
				equipeEtapa.remove();
				try {
					@SuppressWarnings("unused")
					PersistentLocalEntity localeEtapa = dwfEntityFacade.findEntityByPrimaryKey("EquipeEtapa", new Object[] { codProjeto, equipeEtapaVO.getProperty("NUMETAPA"), novoUsuario, novoCodTipoFuncao });
				} catch (FinderException e) {
					equipeEtapaVO.setProperty("CODUSU", novoUsuario);
					equipeEtapaVO.setProperty("CODTIPFUNCAO", novoCodTipoFuncao);
					// The key is cleared so the new row is not created with the removed row's key;
					// the other copied properties are kept.
					equipeEtapaVO.setPrimaryKey(null);
					dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO) equipeEtapaVO);
				}
			}
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSessionContext.removeProperty("validar.exclusao");
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	/**
	 * Moves planned time from one or more origin stages to a destination stage. Each origin's lent
	 * total and the destination's received total grow, with one history row per origin.
	 */
	public void suplementarEtapa(ServiceContext ctx) throws Exception {

		Element suplementacao = ctx.getRequestBody().getChild("suplementacao");

		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(suplementacao, "nuFAP");
		BigDecimal destino = XMLUtils.getAttributeAsBigDecimal(suplementacao, "numEtapa");
		@SuppressWarnings("unchecked") Collection<Element> etapas = suplementacao.getChildren("etapa");

		Map<BigDecimal, BigDecimal> origens = new HashMap<>();

		for (Element etapaElement : etapas) {
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");
			BigDecimal alocado = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "alocado");
			// A stage repeated in the request overwrites the earlier entry, so only its last
			// "alocado" value is used.
			origens.put(numEtapa, alocado);
		}

		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity etapaDestino = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { codProjeto, destino });
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO) ((DynamicVO) etapaDestino.getValueObject()).wrapInterface(EtapaProjetoVO.class);

			int tempoAColetar = 0;

			Iterator ite = origens.entrySet().iterator();
			while (ite.hasNext()) {
				BigDecimal horasComMinutos = (BigDecimal) ((Map.Entry) ite.next()).getValue();
				// Amounts are summed in minutes, e.g. origins of 90 and 30 minutes give
				// tempoAColetar = 120.
				tempoAColetar += TimeUtils.time2Minutes(horasComMinutos).intValue();
			}

			// The destination is validated against the full total before any origin is touched.
			validaEtapaSuplementavel(etapaDestinoVO, tempoAColetar);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
			jdbcWrapper.openSession();
			// Spent time is read once for the whole project and looked up per stage by NUMETAPA.
			Map tempoGastoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);


			ite = origens.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();

				int tempoAColetarNaOrigem = TimeUtils.time2Minutes((BigDecimal) entry.getValue()).intValue();
				PersistentLocalEntity etapaOrigem = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { codProjeto, entry.getKey() });
				EtapaProjetoVO etapaOrigemVO = (EtapaProjetoVO) ((DynamicVO) etapaOrigem.getValueObject()).wrapInterface(EtapaProjetoVO.class);

				// A stage with no recorded spent time counts as zero.
				int tempoJaExecutadoOrigem = BigDecimalUtil.getValueOrZero((BigDecimal) tempoGastoPorEtapa.get(etapaOrigemVO.getNUMETAPA())).intValue();

				int tempoDisponivelEmprestimo = getTempoDisponivelParaEmprestimo(etapaOrigemVO, tempoJaExecutadoOrigem);

				// Each origin is checked on its own; an earlier origin may already have been
				// updated when a later one fails here.
				if (tempoAColetarNaOrigem > tempoDisponivelEmprestimo) {
					throw new MGEModelException("Etapa \'" + etapaOrigemVO.getDESCRICAO() + "\' não dispõe de tempo suficiente para esta suplementação");
				}

				int tempoJaEmprestadoOrigem = TimeUtils.time2Minutes(etapaOrigemVO.getVLRSUPLEMENTAREA()).intValue();
				// Lent time accumulates in minutes and is stored back through minutes2Time, e.g.
				// 60 already lent plus 30 gives 90 minutes.
				etapaOrigemVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaEmprestadoOrigem + tempoAColetarNaOrigem)));
				etapaOrigem.setValueObject(etapaOrigemVO);

				DynamicVO histSuplement = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoSuplementacao");

				AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
				histSuplement.setProperty("CODUSU", authInfo.getUserID());
				histSuplement.setProperty("DHALTER", TimeUtils.getNow());
				histSuplement.setProperty("NUFAP", etapaDestinoVO.getNUFAP());
				histSuplement.setProperty("NUMETAPADEST", etapaDestinoVO.getNUMETAPA());
				histSuplement.setProperty("NUMETAPAORIG", etapaOrigemVO.getNUMETAPA());

				histSuplement.setProperty("QTDHORAS", TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoAColetarNaOrigem)));
				dwfEntityFacade.createEntity("HistoricoSuplementacao", (EntityVO) histSuplement);
			}

			int tempoJaColetadoDestino = TimeUtils.time2Minutes(etapaDestinoVO.getVLRSUPLEMENTADOREA()).intValue();
			// Updated only after every origin passed, e.g. 60 minutes already received plus a
			// total of 120 gives 180 minutes.
			etapaDestinoVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaColetadoDestino + tempoAColetar)));

			etapaDestino.setValueObject(etapaDestinoVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Makes the given user and function the only principal member of the stage. Adds them to the
	 * project team and to the stage when missing.
	 */
	private void updateMembroPrincipalEtapa(EntityFacade entityFacade, BigDecimal nuFap, BigDecimal numEtapa, BigDecimal codUsu, BigDecimal codFuncao) throws Exception {
		try {
			entityFacade.findEntityByPrimaryKey("EquipeProjeto", new Object[] { nuFap, codUsu, codFuncao });
		} catch (FinderException notFoundException) {
			DynamicVO membroFapVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EquipeProjeto");
			membroFapVO.setProperty("NUFAP", nuFap);
			membroFapVO.setProperty("CODUSU", codUsu);
			membroFapVO.setProperty("CODTIPFUNCAO", codFuncao);
			entityFacade.createEntity("EquipeProjeto", (EntityVO) membroFapVO);
		}

		Collection<PersistentLocalEntity> membros = entityFacade.findByDynamicFinder(new FinderWrapper("EquipeEtapa", "this.NUFAP = ? AND this.NUMETAPA = ?",
				new Object[] { nuFap, numEtapa }));

		boolean principalEstaCadastrado = false;

		for (PersistentLocalEntity membroEtapa : membros) {
			DynamicVO membroEtapaVO = (DynamicVO) membroEtapa.getValueObject();
			// Compared through intValue so values that differ only in scale, such as 1 and 1.00,
			// still match.
			if (membroEtapaVO.asBigDecimal("CODUSU").intValue() == codUsu.intValue()
					&& membroEtapaVO.asBigDecimal("CODTIPFUNCAO").intValue() == codFuncao.intValue()) {
				membroEtapaVO.setProperty("PRINCIPAL", "S");
				principalEstaCadastrado = true;
			} else {
				// Every other member of the stage is demoted, keeping a single principal.
				membroEtapaVO.setProperty("PRINCIPAL", "N");
			}
			membroEtapa.setValueObject((EntityVO) membroEtapaVO);
		}

		if (!principalEstaCadastrado) {
			DynamicVO membroEtapaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EquipeEtapa");
			membroEtapaVO.setProperty("NUFAP", nuFap);
			membroEtapaVO.setProperty("NUMETAPA", numEtapa);
			membroEtapaVO.setProperty("CODUSU", codUsu);
			membroEtapaVO.setProperty("CODTIPFUNCAO", codFuncao);
			membroEtapaVO.setProperty("PRINCIPAL", "S");
			entityFacade.createEntity("EquipeEtapa", (EntityVO) membroEtapaVO);
		}
	}

	public void alterarMembroPrincipalEtapa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element membro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "membro");

			BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "nuFap");
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "numEtapa");
			BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "codUsu");
			BigDecimal codFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membro, "codFuncao");

			updateMembroPrincipalEtapa(entityFacade, nuFap, numEtapa, codUsu, codFuncao);
		} catch (Exception e) {
			context.getRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves planned start and end per stage. The principal member changes only when both codUsu
	 * and codFuncao are given for that stage. An empty list changes nothing.
	 */
	public void salvarCronogramaEtapas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element lanesElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");

			for (Element etapa : lanesElem.getChildren("etapa")) {
				Timestamp inicio = XMLUtils.getRequiredAttributeAsTimestamp(etapa, "inicioPrevisto");
				Timestamp fim = XMLUtils.getRequiredAttributeAsTimestamp(etapa, "fimPrevisto");
				BigDecimal nuFap = XMLUtils.getRequiredAttributeAsBigDecimal(etapa, "nuFap");
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapa, "numEtapa");

				PersistentLocalEntity etapaEntity = entityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { nuFap, numEtapa });
				DynamicVO etapaVO = (DynamicVO) etapaEntity.getValueObject();

				etapaVO.setProperty("DTCEDOINIPREV", inicio);
				etapaVO.setProperty("DTCEDOFIMPREV", fim);
				etapaEntity.setValueObject((EntityVO) etapaVO);

				BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(etapa, "codUsu");
				BigDecimal codFuncao = XMLUtils.getAttributeAsBigDecimal(etapa, "codFuncao");

				if (codUsu != null && codFuncao != null) {
					updateMembroPrincipalEtapa(entityFacade, nuFap, numEtapa, codUsu, codFuncao);
				}

			}
		} catch (Exception e) {
			context.getRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void carregarEtapasGraficoGantt(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			Element projetosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projetos");
			String projetos = projetosElem.getText();

			// A blank or missing project list is rejected before any query runs.
			if (StringUtils.getEmptyAsNull(projetos) == null) {
				throw new IllegalArgumentException("Erro interno: É necessário informar a lista de projetos");
			}

			NativeSql query = new NativeSql(jdbc);
			query.loadSql(this.getClass(), "queryEtapaProjetoGraficoGantt.sql");
			// dialeto 0 corresponde ao Oracle
			query.removeSQLComment(jdbc.getDialect() == 0 ? "ORACLE" : "SQLSERVER");

			// Only the exact value "S" triggers this; any other value or a missing attribute
			// leaves the query as loaded.
			if ("S".equals(XMLUtils.getAttributeAsString(projetosElem, "filtrarConcluidas"))) {
				query.removeSQLComment("FILTRARCONCLUIDAS");
			}

			StringBuffer fapsBuffer = new StringBuffer();
			Collection<BigDecimal> nuFaps = new ArrayList<>();
			// Each entry becomes one bind placeholder, e.g. "10;20" gives "?, ?" with parameters
			// 10 and 20. An empty middle entry such as "10;;20", or one with spaces, makes new
			// BigDecimal throw NumberFormatException.
			for (String nuFap : projetos.split(";")) {
				if (fapsBuffer.length() > 0) {
					fapsBuffer.append(", ");
				}
				fapsBuffer.append("?");
				nuFaps.add(new BigDecimal(nuFap));
			}
			// Only placeholders go into the SQL text; the project numbers are bound as parameters.
			StringUtils.replaceString("${LISTA_FAPS}", fapsBuffer.toString(), query.getSqlBuf(), true);
			query.addParameter(nuFaps);

			ResultSet rs = query.executeQuery();

			GanttTimeLine timeline = new GanttTimeLine();
			timeline.setToolTipTaskExpression((String) MGECoreParameter.getParameter("projeto.etapas.texto.complementar"));

			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("EXECUTANTE");
				BigDecimal codFunc = rs.getBigDecimal("FUNCAO");
				BigDecimal projeto = rs.getBigDecimal("PROJETO");
				BigDecimal numEtapa = rs.getBigDecimal("ETAPA");
				boolean concluida = "S".equals(rs.getString("CONCLUIDA"));

				timeline.addTask(entityFacade, codUsu, codFunc, projeto, numEtapa, concluida);
			}

			NativeSql sucessorasQuery = new NativeSql(jdbc);
			sucessorasQuery.appendSql(" SELECT ");
			sucessorasQuery.appendSql("     EPD.NUMETAPAPRED, ");
			sucessorasQuery.appendSql("     EPD.NUMETAPA, ");
			sucessorasQuery.appendSql("     EPD.TIPO ");
			sucessorasQuery.appendSql(" FROM ");
			sucessorasQuery.appendSql("     TCSEPD EPD ");
			// Joined on the successor stage, so links whose successor is concluded are left out.
			sucessorasQuery.appendSql("     INNER JOIN TCSFET FET ON (FET.NUMETAPA = EPD.NUMETAPA AND FET.NUFAP = EPD.NUFAP) ");
			sucessorasQuery.appendSql(" WHERE ");
			sucessorasQuery.appendSql("     EPD.NUFAP = :NUFAP AND ");
			sucessorasQuery.appendSql("     (FET.CONCLUIDA IS NULL OR FET.CONCLUIDA <> 'S') ");
			sucessorasQuery.appendSql(" ORDER BY ");
			sucessorasQuery.appendSql("\t\tEPD.NUFAP, EPD.NUMETAPAPRED, EPD.NUMETAPA ");
			// The same statement is executed once per project with a new NUFAP.
			sucessorasQuery.setReuseStatements(true);

			Element relacionamentosElement = new Element("relacionamentos");
			for (BigDecimal nuFap : nuFaps) {
				sucessorasQuery.setNamedParameter("NUFAP", nuFap);

				Element projetoElement = new Element("projeto");
				projetoElement.setAttribute("nuFap", nuFap.toString());

				rs = sucessorasQuery.executeQuery();
				while (rs.next()) {
					Element vinculoElem = new Element("vinculo");
					vinculoElem.setAttribute("numEtapaPai", rs.getBigDecimal("NUMETAPAPRED").toString());
					vinculoElem.setAttribute("numEtapaFilha", rs.getBigDecimal("NUMETAPA").toString());
					vinculoElem.setAttribute("tipo", rs.getString("TIPO"));

					projetoElement.addContent(vinculoElem);
				}
				// Projects with no open links are left out of the response.
				if (projetoElement.getChildren().size() > 0) {
					relacionamentosElement.addContent(projetoElement);
				}
			}

            /* =======================================
               Uma pequena quebra de padrão... Nessa requisição
               duas fontes de dados devem ser agrupadas no mesmo
               xml. Por isso esse método é um pouco mais "não conforme"
               que os demais.
             =========================================*/
			Element source = new Element("gerenciaRecursos");
			source.addContent(relacionamentosElement);
			source.addContent(timeline.buildXML());

			ctx.getBodyElement().addContent(source);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
