package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ListSorter;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {
	public void getEtapasSuplementaveis(ServiceContext ctx) throws Exception {
		Element etapaElement = ctx.getRequestBody().getChild("etapa");

		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal etapaDestino = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		Collection result = new ArrayList();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Recuperamos a etapa de destino
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] {codProjeto, etapaDestino}, EtapaProjetoVO.class);

			// Verificamos se a etapa pode ser suplementada
			validaEtapaSuplementavel(etapaDestinoVO, 0);

			// Colhemos as etapas suplementaveis
			FinderWrapper finderEtapas = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.SUPLEMENTA = 'S' and this.NUMETAPA <> ?", new Object[] {codProjeto, etapaDestino});
			// Only stages of the same project flagged SUPLEMENTA = 'S' are listed, excluding the
			// target stage itself.
			Collection etapasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderEtapas, EtapaProjetoVO.class);

			// When no other stage is supplementable, no JDBC session is opened, and an empty
			// "etapas" element is still returned.
			if (!etapasVO.isEmpty()) {
				// Antes precisamos colher quanto cada etapa possui de tempo gasto
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
				jdbcWrapper.openSession();
				// One query returns the time spent per stage for the whole project. The map is
				// keyed by NUMETAPA.
				Map executadoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);

				// Conferimos o tempo disponivel para emprestimo no projeto
				Iterator ite = etapasVO.iterator();
				while (ite.hasNext()) {
					EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO) ite.next();
					// A stage with no entry in the map counts as zero time spent. Any fraction is
					// dropped by intValue.
					int tempoJaExecutado = BigDecimalUtil.getValueOrZero((BigDecimal) executadoPorEtapa.get(etapaProjetoVO.getNUMETAPA())).intValue();
					int tempoDisponivelEmprestimo = getTempoDisponivelParaEmprestimo(etapaProjetoVO, tempoJaExecutado);
					// Only stages with positive time left to lend are returned.
					// DISPONIVEL_EMPRESTIMO is not an entity field, so transient properties must
					// be enabled before it is set. The minutes are converted to a time value.
					if (tempoDisponivelEmprestimo > 0) {
						((DynamicVO) etapaProjetoVO).setAceptTransientProperties(true);
						((DynamicVO) etapaProjetoVO).setProperty("DISPONIVEL_EMPRESTIMO", TimeUtils.minutes2Time(tempoDisponivelEmprestimo));
						result.add(etapaProjetoVO);
					}
				}
			}

			// Ordenamos o resultado
			ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUMSEQ", 1);
			// The result is ordered by NUMSEQ, not by finder order.
			sorter.sort((List) result);

			// Rendering da resposta
			Element etapasSupElement = new Element("etapas");
			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO etapaDynVO = (DynamicVO) ite.next();
				Element etapaSupElement = new Element("etapa");
				etapaSupElement.setAttribute("numEtapa", etapaDynVO.getProperty("NUMETAPA").toString());
				etapaSupElement.setAttribute("descricao", (String) etapaDynVO.getProperty("DESCRICAO"));

				DynamicVO produtoDynVO = (DynamicVO) etapaDynVO.getProperty("Produto");
				etapaSupElement.setAttribute("servico", etapaDynVO.getProperty("CODPROD").toString() + " - " + produtoDynVO.getProperty("DESCRPROD"));
				// Every item in the result had DISPONIVEL_EMPRESTIMO set before it was added, so
				// this property is present.
				etapaSupElement.setAttribute("disponivel", etapaDynVO.getProperty("DISPONIVEL_EMPRESTIMO").toString());

				etapasSupElement.addContent(etapaSupElement);
			}

			ctx.getBodyElement().addContent(etapasSupElement);
		} catch (Exception e) {
			// Any failure is rethrown wrapped as a model exception. The finally block still closes
			// the sessions.
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is only opened when there were supplementable stages.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	public void getFuncoesDisponiveisProjeto(ServiceContext ctx) throws Exception {
		Element projetoElement = ctx.getRequestBody().getChild("projeto");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "codUsu");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT");
			sql.append(" FEQ.CODTIPFUNCAO, TFU.NOMEFUNCAO");
			sql.append(" FROM TCSFEQ FEQ");
			sql.append(" INNER JOIN TCSTFU TFU ON (TFU.CODTIPFUNCAO = FEQ.CODTIPFUNCAO)");
			sql.append(" WHERE");
			sql.append(" FEQ.NUFAP = ? AND");
			sql.append(" FEQ.CODUSU = ?");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

			pstm.setBigDecimal(1, nuFAP);
			pstm.setBigDecimal(2, codUsu);

			ResultSet rs = pstm.executeQuery();

			Element funcoesElement = new Element("funcoes");
			while (rs.next()) {
				BigDecimal codTipFuncao = rs.getBigDecimal(1);
				String nomeFuncao = rs.getString(2);

				Element funcaoElement = new Element("funcao");
				funcaoElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				// A null function name is sent as an empty attribute, so the attribute is always
				// present.
				funcaoElement.setAttribute("nomeFuncao", nomeFuncao != null ? nomeFuncao : "");

				funcoesElement.addContent(funcaoElement);
			}

			ctx.getBodyElement().addContent(funcoesElement);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	public void getHistoricoStatus(ServiceContext ctx) throws Exception {
		Element projetoElement = ctx.getRequestBody().getChild("projeto");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("HistoricoStatusProjeto", "this.NUFAP = ?", nuFAP);
			// Newest status change first.
			finder.setOrderBy("this.DHALTER DESC");

			Collection<DynamicVO> historicoStatus = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Timestamps are formatted as day/month/year with a 24-hour clock and seconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			Element historicoElement = new Element("historico");

			for (DynamicVO historicoStatusVO : historicoStatus) {
				Element itemElement = new Element("item");
				itemElement.setAttribute("data", dateFormat.format(historicoStatusVO.asTimestamp("DHALTER")));
				itemElement.setAttribute("status", historicoStatusVO.asString("STATUS"));

				DynamicVO usuarioVO = historicoStatusVO.asDymamicVO("Usuario");
				itemElement.setAttribute("codUsu", usuarioVO.asBigDecimal("CODUSU").toString());
				itemElement.setAttribute("nomeUsu", usuarioVO.asString("NOMEUSU"));

				historicoElement.addContent(itemElement);
			}

			ctx.getBodyElement().addContent(historicoElement);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getMembrosEquipeDisponiveisEtapa(ServiceContext ctx) throws Exception {
		Element etapaElement = ctx.getRequestBody().getChild("etapa");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT");
			sql.append(" USU.CODUSU,");
			sql.append(" USU.NOMEUSU,");
			sql.append(" FNC.CODTIPFUNCAO,");
			sql.append(" FNC.NOMEFUNCAO");
			sql.append(" FROM TCSFEQ FEQ");
			sql.append(" INNER JOIN TSIUSU USU ON (USU.CODUSU = FEQ.CODUSU)");
			sql.append(" INNER JOIN TCSTFU FNC ON (FNC.CODTIPFUNCAO = FEQ.CODTIPFUNCAO)");
			sql.append(" WHERE");
			sql.append(" FEQ.NUFAP = ? AND");
			// Lists project team members whose user and function pair is not yet assigned to the
			// given stage. A user with several functions appears once per function.
			sql.append(" NOT EXISTS (");
			sql.append(" SELECT 1 FROM TCSFEE FEE");
			sql.append(" WHERE");
			sql.append(" FEE.NUFAP = FEQ.NUFAP AND");
			sql.append(" FEE.NUMETAPA = ? AND");
			sql.append(" FEE.CODUSU = FEQ.CODUSU AND");
			sql.append(" FEE.CODTIPFUNCAO = FEQ.CODTIPFUNCAO )");
			sql.append(" ORDER BY USU.NOMEUSU");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, nuFAP);
			pstm.setBigDecimal(2, numEtapa);

			ResultSet rs = pstm.executeQuery();
			Element membrosDispElement = new Element("membrosDisponiveis");

			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal(1);
				String nomeUsu = rs.getString(2);
				BigDecimal codTipFuncao = rs.getBigDecimal(3);
				String nomeFuncao = rs.getString(4);

				Element membroElement = new Element("membro");
				membroElement.setAttribute("codUsu", codUsu.toString());
				membroElement.setAttribute("nomeUsu", nomeUsu);
				membroElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				// Here the attribute is omitted when the function name is null. This differs from
				// getFuncoesDisponiveisProjeto, which sends an empty string.
				if (nomeFuncao != null) {
					membroElement.setAttribute("nomeFuncao", nomeFuncao);
				}
				membrosDispElement.addContent(membroElement);
			}

			ctx.getBodyElement().addContent(membrosDispElement);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	public void getMembrosEquipeEtapas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapasElem = ctx.getRequestBody().getChild("etapas");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasElem, "nuFAP");

			// Every child of "etapas" must carry numEtapa, or the request fails.
			List<Element> etapasList = etapasElem.getChildren();
			Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			for (Element etapaElem : etapasList) {
				nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));
			}

			// This returns team members of all requested stages of the project in one finder call.
			Collection<DynamicVO> membrosEquipe = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EquipeEtapa", "this.NUFAP = ? AND this.NUMETAPA inCollection[]", new Object[] { nuFAP, nunsEtapas }));

			Element membrosEquipeElem = new Element("membrosEquipe");

			for (DynamicVO membroEquipeVO : membrosEquipe) {
				Element membroEquipeElem = new Element("membroEquipe");

				XMLUtils.addContentElement(membroEquipeElem, "NUFAP", membroEquipeVO.asBigDecimal("NUFAP"));
				XMLUtils.addContentElement(membroEquipeElem, "NUMETAPA", membroEquipeVO.asBigDecimal("NUMETAPA"));
				XMLUtils.addContentElement(membroEquipeElem, "CODUSU", membroEquipeVO.asBigDecimal("CODUSU"));
				XMLUtils.addContentElement(membroEquipeElem, "CODTIPFUNCAO", membroEquipeVO.asBigDecimal("CODTIPFUNCAO"));
				// PRINCIPAL is boxed as a Boolean so it can be written as element content.
				XMLUtils.addContentElement(membroEquipeElem, "PRINCIPAL", Boolean.valueOf(membroEquipeVO.asBoolean("PRINCIPAL")));

				membrosEquipeElem.addContent(membroEquipeElem);
			}

			ctx.getBodyElement().addContent(membrosEquipeElem);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates one stage from XML, then its team members, then its child "etapa"
	 * elements recursively. The parent is persisted before its children, so each child can take
	 * the parent's stored NUMETAPA as NUMETAPAPAI.
	 */
	private void atualizarHierarquiaEtapa(Element etapaElem, DynamicVO etapaPaiVO, BigDecimal nuFAP, EntityDAO etapaDAO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		EntityPrimaryKey etapaPK = null;
		DynamicVO etapaVO = null;

		try {
			// If no primary key can be read from the element, the exception is swallowed and the
			// stage is created as new.
			etapaPK = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
		} catch (Exception ignored) {
			// Sem chave primaria: a etapa sera criada abaixo
		}

		if (etapaPK != null) {
			try {
				PersistentLocalEntity etapaEntity = dwfEntityFacade.findEntityByPrimaryKey(etapaDAO.getEntityName(), etapaPK);
				etapaVO = (DynamicVO) etapaEntity.getValueObject();
				ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
				if (etapaPaiVO != null) {
					etapaVO.setProperty("NUMETAPAPAI", etapaPaiVO.asBigDecimal("NUMETAPA"));
				} else {
					// Top-level stages get 99999 as NUMETAPAPAI. The create branch below uses the
					// same value, so keep the two in step.
					etapaVO.setProperty("NUMETAPAPAI", new BigDecimal(99999));
				}
				etapaEntity.setValueObject((EntityVO) etapaVO);
				// The value object is re-read after setValueObject so that children and team
				// members see the stored state, not the XML copy.
				etapaVO = (DynamicVO) etapaEntity.getValueObject();
			} catch (FinderException e) {
				etapaPK = null;
			}
		}
		if (etapaPK == null) {
			etapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(etapaDAO.getEntityName());
			// NUFAP comes from the request's project and is set before the XML values are applied.
			etapaVO.setProperty("NUFAP", nuFAP);

			ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
			if (etapaPaiVO != null) {
				etapaVO.setProperty("NUMETAPAPAI", etapaPaiVO.asBigDecimal("NUMETAPA"));
			} else {
				etapaVO.setProperty("NUMETAPAPAI", new BigDecimal(99999));
			}
			// The created entity's value object is used so that children get this stage's NUMETAPA
			// as stored.
			etapaVO = (DynamicVO) dwfEntityFacade.createEntity(etapaDAO.getEntityName(), (EntityVO) etapaVO).getValueObject();
		}

		// This runs after the stage is persisted, on both the update and the create path.
		incluirMembrosEquipe(etapaElem, etapaVO);

		for (Element etapaFilhaElem : etapaElem.getChildren("etapa")) {
			atualizarHierarquiaEtapa(etapaFilhaElem, etapaVO, nuFAP, etapaDAO);
		}
	}

	/**
	 * Steps run in this order: removals, then alterations, then the hierarchy. A stage that is
	 * removed and also sent in the hierarchy is not found there, so it is created anew.
	 */
	public void incluirAlterarEtapas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO etapaDAO = dwfEntityFacade.getDAOInstance("EtapaProjeto");

			setupContext((AuthenticationInfo) ctx.getAutentication());

			Element projetoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElem, "nuFAP");

			Element hierarquiaElem = projetoElem.getChild("hierarquia");
			Element etapasAlteradasElem = projetoElem.getChild("etapasAlteradas");
			DynamicVO etapaVO;

			Element etapasRemovidasElem = projetoElem.getChild("etapasRemovidas");
			if (etapasRemovidasElem != null) {
				for (Element etapaElem : etapasRemovidasElem.getChildren()) {
					// Each removed element must carry a readable key. Otherwise the whole call
					// fails and rolls back.
					EntityPrimaryKey key = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
					dwfEntityFacade.removeEntity(etapaDAO.getEntityName(), key);
				}
			}

			if (etapasAlteradasElem != null) {
				for (Element etapaElem : etapasAlteradasElem.getChildren()) {
					EntityPrimaryKey key = etapaDAO.getPrimaryKeyFromXMLElement(etapaElem);
					// This has no FinderException handling. An altered stage that no longer exists
					// aborts the request.
					PersistentLocalEntity etapaEntity = dwfEntityFacade.findEntityByPrimaryKey(etapaDAO.getEntityName(), key);
					etapaVO = (DynamicVO) etapaEntity.getValueObject();
					ValueObjectManager.getSingleton().updateValueObject(etapaVO, etapaElem, etapaDAO);
					etapaEntity.setValueObject((EntityVO) etapaVO);
					etapaVO = (DynamicVO) etapaEntity.getValueObject();
					incluirMembrosEquipe(etapaElem, etapaVO);
				}
			}

			if (hierarquiaElem != null) {
				for (Element etapaElem : hierarquiaElem.getChildren()) {
					atualizarHierarquiaEtapa(etapaElem, null, nuFAP, etapaDAO);
				}
			}
		} catch (Exception e) {
			// Any failure rolls back every removal, alteration and creation done in this call.
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
