package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjectBuilder;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean for project (FAP) services: comparing baselines, copying stages, deleting
 * baselines, unlinking requirements and exporting the stage tree.
 */
public class ProjetoSPBean implements SessionBean {

	private SessionContext context;

  /**
   * Builds a "comparacao" element that sets the current baseline of a FAP against the project's
   * present state. It lists each leaf stage field by field, then a "geral" block with the overall
   * dates and leaf counts.
   */
  public void comparaLinhaBase(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
		try {
			Element linhaBase = ctx.getRequestBody().getChild("linhaBase");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBase, "nuFAP");

			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, false, jdbc);
			// Comparing needs a saved baseline. Without one the request fails with this message
			// before any XML is built.
			if (seq == null) {
				throw new Exception("Não existe Linha de Base registrada para a comparação.");
			}

			Element mergeElement = new Element("comparacao");

			DynamicVO linhaBaseProjetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LinhaBaseProjeto",
					new Object[] { nuFAP, seq });

			String observacaoLinhaBase = (String) linhaBaseProjetoVO.getProperty("OBSERVACAO");

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			// DHBASE must be set, since format is called on it directly. The observation attribute
			// is only written when it is present.
			mergeElement.setAttribute("dhBase", dateFormat.format(linhaBaseProjetoVO.getProperty("DHBASE")));
			if (observacaoLinhaBase != null) {
				mergeElement.setAttribute("observacao", observacaoLinhaBase);
			}

			// Etapas Projeto

			StringBuffer whereLeaf = new StringBuffer();
			// Only leaf stages are listed: a stage of this project that is the parent of no other
			// stage here. With stages 1 (parent) and 1.1 and 1.2 (children), only 1.1 and 1.2 are
			// compared, so totals never double-count a parent's dates.
			whereLeaf.append("this.NUFAP = ?");
			whereLeaf.append(" AND this.NUMETAPA NOT IN (");
			whereLeaf.append(" SELECT NUMETAPAPAI");
			whereLeaf.append(" FROM TCSFET");
			whereLeaf.append(" WHERE NUFAP = ?)");

			FinderWrapper finderProjeto = new FinderWrapper("EtapaProjeto", whereLeaf.toString(), new Object[] { nuFAP,
					nuFAP });
			Collection<DynamicVO> etapasProjeto = dwfEntityFacade.findByDynamicFinderAsVO(finderProjeto);

			// Etapas Linha de Base

			FinderWrapper finderLinhaBase = new FinderWrapper("LinhaBaseEtapa",
					"this.NUFAP = ? and this.SEQLIBASE = ?", new Object[] { nuFAP, seq });
			Collection<DynamicVO> etapasLinhaBase = dwfEntityFacade.findByDynamicFinderAsVO(finderLinhaBase);
			// Baseline stages are keyed by NUMETAPA so each project stage can find its
			// counterpart. If a number repeats, the last row read wins.
			Map<BigDecimal, DynamicVO> etapasLinhaBaseMap = new HashMap<BigDecimal, DynamicVO>();
			for (DynamicVO etapaLinhaBaseVO : etapasLinhaBase) {
				BigDecimal numEtapa = (BigDecimal) etapaLinhaBaseVO.getProperty("NUMETAPA");
				etapasLinhaBaseMap.put(numEtapa, etapaLinhaBaseVO);
			}

      // These hold the overall window, earliest start to latest end, over the leaf stages. One set
      // is for the project and one for the baseline.
      Timestamp dtIniPrevProjeto = null;
      Timestamp dtFimPrevProjeto = null;
      Timestamp dtIniLimProjeto = null;
      Timestamp dtFimLimProjeto = null;
      Timestamp dtIniPrevLinhaBase = null;
      Timestamp dtFimPrevLinhaBase = null;
      Timestamp dtIniLimLinhaBase = null;
      Timestamp dtFimLimLinhaBase = null;

			for (DynamicVO etapaProjetoVO : etapasProjeto) {
				BigDecimal numEtapa = (BigDecimal) etapaProjetoVO.getProperty("NUMETAPA");

				String descricao = (String) etapaProjetoVO.getProperty("DESCRICAO");

				BigDecimal numSeqProjeto = (BigDecimal) etapaProjetoVO.getProperty("NUMSEQ");
				BigDecimal codProdProjeto = (BigDecimal) etapaProjetoVO.getProperty("CODPROD");
				String tipValorProjeto = (String) etapaProjetoVO.getProperty("TIPVALOR");
				BigDecimal valorProjeto = (BigDecimal) etapaProjetoVO.getProperty("VALOR");

        Timestamp dtCedoIniPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTCEDOINIPREV");
        Timestamp dtCedoFimPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTCEDOFIMPREV");
        Timestamp dtTardeIniPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTTARDEINIPREV");
        Timestamp dtTardeFimPrevProjeto = (Timestamp) etapaProjetoVO.getProperty("DTTARDEFIMPREV");

        // Each date keeps the earliest start or the latest end seen so far. Null dates are
        // skipped, and the first non-null one seeds the value. With starts 05/03 and 02/03, the
        // project start becomes 02/03. If no leaf has the date, it stays null.
        if (dtCedoIniPrevProjeto != null && (dtIniPrevProjeto == null || dtCedoIniPrevProjeto.before(dtIniPrevProjeto))) {
          dtIniPrevProjeto = dtCedoIniPrevProjeto;
        }

        if (dtCedoFimPrevProjeto != null && (dtFimPrevProjeto == null || dtCedoFimPrevProjeto.after(dtFimPrevProjeto))) {
          dtFimPrevProjeto = dtCedoFimPrevProjeto;
        }

        if (dtTardeIniPrevProjeto != null && (dtIniLimProjeto == null || dtTardeIniPrevProjeto.before(dtIniLimProjeto))) {
          dtIniLimProjeto = dtTardeIniPrevProjeto;
        }

        if (dtTardeFimPrevProjeto != null && (dtFimLimProjeto == null || dtTardeFimPrevProjeto.after(dtFimLimProjeto))) {
          dtFimLimProjeto = dtTardeFimPrevProjeto;
        }

        BigDecimal numSeqLinhaBase = null;
				BigDecimal codProdLinhaBase = null;
				String tipValorLinhaBase = null;
				BigDecimal valorLinhaBase = null;

        Timestamp dtCedoIniPrevLinhaBase = null;
        Timestamp dtCedoFimPrevLinhaBase = null;
        Timestamp dtTardeIniPrevLinhaBase = null;
        Timestamp dtTardeFimPrevLinhaBase = null;

				DynamicVO etapaLinhaBaseVO = etapasLinhaBaseMap.get(numEtapa);
				// A project stage with no baseline counterpart keeps null baseline fields and adds
				// nothing to the baseline totals. Baseline stages that are no longer in the
				// project are never listed.
				if (etapaLinhaBaseVO != null) {
					numSeqLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("NUMSEQ");
					codProdLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("CODPROD");
					tipValorLinhaBase = (String) etapaLinhaBaseVO.getProperty("TIPVALOR");
					valorLinhaBase = (BigDecimal) etapaLinhaBaseVO.getProperty("VALOR");

          dtCedoIniPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTCEDOINIPREV");
          dtCedoFimPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTCEDOFIMPREV");
          dtTardeIniPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTTARDEINIPREV");
          dtTardeFimPrevLinhaBase = (Timestamp) etapaLinhaBaseVO.getProperty("DTTARDEFIMPREV");

          if (dtCedoIniPrevLinhaBase != null && (dtIniPrevLinhaBase == null || dtCedoIniPrevLinhaBase.before(dtIniPrevLinhaBase))) {
            dtIniPrevLinhaBase = dtCedoIniPrevLinhaBase;
          }

          if (dtCedoFimPrevLinhaBase != null && (dtFimPrevLinhaBase == null || dtCedoFimPrevLinhaBase.after(dtFimPrevLinhaBase))) {
            dtFimPrevLinhaBase = dtCedoFimPrevLinhaBase;
          }

          if (dtTardeIniPrevLinhaBase != null && (dtIniLimLinhaBase == null || dtTardeIniPrevLinhaBase.before(dtIniLimLinhaBase))) {
            dtIniLimLinhaBase = dtTardeIniPrevLinhaBase;
          }

          if (dtTardeFimPrevLinhaBase != null && (dtFimLimLinhaBase == null || dtTardeFimPrevLinhaBase.after(dtFimLimLinhaBase))) {
            dtFimLimLinhaBase = dtTardeFimPrevLinhaBase;
          }
				}

				Element etapaElement = new Element("etapa");

				XMLUtils.setAttibuteValue(etapaElement, "numEtapa", numEtapa);
				XMLUtils.setAttibuteValue(etapaElement, "descricao", descricao);

				// buildCampoElement takes the label first, then the baseline value, then the
				// project value. Every call here keeps that order.
				Element numSeqElement = buildCampoElement("Sequência", numSeqLinhaBase, numSeqProjeto);
				etapaElement.addContent(numSeqElement);

				Element codProdElement = buildCampoElement("Produto", codProdLinhaBase, codProdProjeto);
				etapaElement.addContent(codProdElement);

				Element tipValorElement = buildCampoElement("Tipo Valor", tipValorLinhaBase, tipValorProjeto);
				etapaElement.addContent(tipValorElement);

				Element valorElement = buildCampoElement("Valor", valorLinhaBase, valorProjeto);
				etapaElement.addContent(valorElement);

        Element dtCedoIniPrevElement = buildCampoElement("Início Previsto", dtCedoIniPrevLinhaBase, dtCedoIniPrevProjeto);
        etapaElement.addContent(dtCedoIniPrevElement);

        Element dtCedoFimPrevElement = buildCampoElement("Fim Previsto", dtCedoFimPrevLinhaBase, dtCedoFimPrevProjeto);
        etapaElement.addContent(dtCedoFimPrevElement);

        Element dtTardeIniPrevElement = buildCampoElement("Início Limite", dtTardeIniPrevLinhaBase, dtTardeIniPrevProjeto);
        etapaElement.addContent(dtTardeIniPrevElement);

        Element dtTardeFimPrevElement = buildCampoElement("Fim Limite", dtTardeFimPrevLinhaBase, dtTardeFimPrevProjeto);
        etapaElement.addContent(dtTardeFimPrevElement);

				mergeElement.addContent(etapaElement);
			}

			// Dados gerais do projeto / linha de base

			Element geralElement = new Element("geral");

      Element dtInicioPrevElement = buildCampoElement("Início Previsto", dtIniPrevLinhaBase, dtIniPrevProjeto);
      geralElement.addContent(dtInicioPrevElement);

      Element dtFimPrevElement = buildCampoElement("Fim Previsto", dtFimPrevLinhaBase, dtFimPrevProjeto);
      geralElement.addContent(dtFimPrevElement);

      Element dtInicioLimElement = buildCampoElement("Início Limite", dtIniLimLinhaBase, dtIniLimProjeto);
      geralElement.addContent(dtInicioLimElement);

      Element dtFimLimElement = buildCampoElement("Fim Limite", dtFimLimLinhaBase, dtFimLimProjeto);
      geralElement.addContent(dtFimLimElement);

			// Qtd. etapas analiticas

			NativeSql nativeSql = new NativeSql(jdbc);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(NUMETAPA)");
			sql.append(" FROM TCSLBE");
			sql.append(" WHERE NUFAP = :nuFAP AND");
			sql.append(" NUMETAPA NOT IN");
			sql.append(" (SELECT NUMETAPAPAI FROM TCSLBE WHERE NUFAP = :nuFAP)");

			// Zero is kept when the query returns no row.
			BigDecimal etapasAnaliticasLinhaBase = BigDecimal.ZERO;

			ResultSet rset = null;
			nativeSql.setNamedParameter("nuFAP", nuFAP);

			try {
				rset = nativeSql.executeQuery(sql);
				if (rset.next()) {
					etapasAnaliticasLinhaBase = rset.getBigDecimal(1);
				}
			} finally {
				if (rset != null) {
					rset.close();
				}
			}

			// The project count reuses the leaf list built above. The baseline count comes from
			// TCSLBE, filtered only by NUFAP.
			Element etapasAnaliticasElement = buildCampoElement("Etapas Analíticas", etapasAnaliticasLinhaBase, etapasProjeto
					.size());
			geralElement.addContent(etapasAnaliticasElement);

			mergeElement.addContent(geralElement);

			ctx.getBodyElement().addContent(mergeElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both the session and the JDBC session are released whether or not the comparison
			// succeeds.
			JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Pastes the stages listed in the request under the stage given by "dest" in the same FAP.
	 */
	public void copiarColar(ServiceContext ctx) throws Exception {
		final Element copiarColarElement = ctx.getRequestBody().getChild("copiarColar");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(copiarColarElement, "nuFAP");
			BigDecimal numEtapaDest = XMLUtils.getRequiredAttributeAsBigDecimal(copiarColarElement, "dest");

			try {
				Collection<Element> etapas = copiarColarElement.getChildren("etapa");
				final Set<BigDecimal> etapasSet = new HashSet<BigDecimal>();
				for (Element etapaElement : etapas) {
					BigDecimal numEtapa = XMLUtils.getAttributeAsBigDecimal(etapaElement, "numEtapa");
					etapasSet.add(numEtapa);
				}

				final Collection<BigDecimal> etapasOrdenadas = new ArrayList<BigDecimal>();

				// Walking the tree puts the selected stages in tree order, whatever order the
				// request gave them in. The set also drops stage numbers listed twice, so each
				// stage is pasted once.
				DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(nuFAP, 1);
				TreeNavigator navigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
					public void visitNode(DefaultTreeNode node, List path, int nivel) {
						DynamicVO vo = node.getNodeVO();
						if (vo != null) {
							BigDecimal numEtapa = (BigDecimal) vo.getProperty("NUMETAPA");

							if (etapasSet.contains(numEtapa)) {
								etapasOrdenadas.add(numEtapa);
							}
						}
					}
				});
				navigator.navigate(noRaiz);

				CopiadorEtapas copiadorEtapas = new CopiadorEtapas(nuFAP);
				// Every stage goes to the same destination, in tree order. The first failure stops
				// the loop and goes through the rolling-back path, so a paste is not left half
				// done.
				for (BigDecimal numEtapa : etapasOrdenadas) {
					copiadorEtapas.copiarColar(numEtapa, numEtapaDest);
				}
			} catch (Exception e) {
				throwMGEExceptionRollingBack(e);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the current baseline of the FAP and fails if none exists.
	 */
	public void deletaLinhaBase(ServiceContext ctx) throws Exception {
		Element linhaBaseElement = ctx.getRequestBody().getChild("linhaBase");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBaseElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, false, jdbc);
			if (seq == null) {
				throw new Exception("Não existe Linha de Base salva para ser removida.");
			}

			FinderWrapper finder = new FinderWrapper("LinhaBaseProjeto", "this.NUFAP = ? and this.SEQUENCIA = ?",
					new Object[] { nuFAP, seq });
			// Only the current baseline sequence is removed; earlier sequences stay.
			dwfEntityFacade.removeByCriteria(finder);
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
	 * Removes the link between one stage and one requirement, keyed by FAP, stage and requirement.
	 */
	public void desvincularEtapaDoRequisito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapaReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");

			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "codReq");

			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "nuFAP");

			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "numEtapa");

			dwfEntityFacade.removeEntity("RequisitoEtapa", new Object[] { nuFAP, numEtapa, codReq });

      // After the link is removed, the response is rebuilt with the requirement's remaining stages
      // through the same context.
      getEtapasRequisito(ctx);
		} catch (Exception e) {
			this.context.getRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * This is not a service entry point: it opens a session but never calls setupContext. It
	 * returns the tree of the FAP's stages as project XML bytes.
	 */
	public byte[] exportFAPtoProject(BigDecimal nuFAP) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DefaultTreeNode node = montaArvoreEtapa(nuFAP);

			ProjectBuilder builder = new ProjectBuilder(dwfEntityFacade);
			String xmlProject = builder.process(node);

			// The XML text is written through a PrintWriter, which encodes with the platform
			// default charset. The flush is needed before reading the bytes, or buffered text is
			// lost.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
			PrintWriter printWriter = new PrintWriter(byteArrayOutputStream);
			printWriter.print(xmlProject);
			printWriter.flush();
			byteArrayOutputStream.flush();

			return byteArrayOutputStream.toByteArray();
		} finally {
			JapeSession.close(hnd);
		}
	}
}
