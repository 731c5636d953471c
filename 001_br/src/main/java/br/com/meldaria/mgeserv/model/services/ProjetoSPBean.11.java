package br.com.meldaria.mgeserv.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjectBuilder;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Document;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {

	private SessionContext context;
	

	/**
	 * Monta árvore de etapas do projeto.
	 * @param doc XML contendo as etapas, identificadas por NUMMODELO e NUMMODELOPAI.
	 * @return A árvore de etapas
	 * @throws AppException
	 */
	public DefaultTreeNode montaArvoreEtapaProjeto(Document doc) throws AppException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			TreeBuilder builder = new TreeBuilder("NUMMODELO", "NUMMODELOPAI", BigDecimalUtil.valueOf(0L));
			builder.setVoWrapperClass(ModeloEtapaVO.class);
			return builder.build(doc);
		} catch (Exception e) {
			AppException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		// Reached only if AppException.throwMe returns without throwing; callers must then handle
		// a null tree.
		return null;
	}


	/**
	 * Remove uma etapa predecessora.
	 * @param ctx Espera que seja passado na requestBody:
	 * <predecessora nuFAP='xx' numEtapa='yy' numEtapaPred='zz'></predecessora>
	 */
	public void removeEtapaPredecessora(ServiceContext ctx) throws Exception {
		// All three attributes are read before the session opens, so a missing attribute fails
		// without opening one. The key order (nuFAP, numEtapa, numEtapaPred) must match the
		// EtapaPredecessora primary key.
		Element predecessoraElement = ctx.getRequestBody().getChild("predecessora");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "numEtapa");
		BigDecimal numEtapaPred = XMLUtils.getRequiredAttributeAsBigDecimal(predecessoraElement, "numEtapaPred");
		
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			dwfEntityFacade.removeEntity("EtapaPredecessora", new Object[] { nuFAP, numEtapa, numEtapaPred });
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove um membro da equipe de uma etapa.
	 * @param ctx Espera que seja passado na requestBody:
	 * <membro nuFAP='xx' numEtapa='yy' codUsu='zz' codTipFuncao='ww'></membro>
	 */
	public void removeMembroEquipeEtapa(ServiceContext ctx) throws Exception {
		// The four values form the EquipeEtapa key, in the order passed to removeEntity.
		Element membroElement = ctx.getRequestBody().getChild("membro");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "numEtapa");
		BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codUsu");
		BigDecimal codTipFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(membroElement, "codTipFuncao");
		
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			dwfEntityFacade.removeEntity("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Salva uma linha de base.
	 * @param ctx Espera que seja passado na requestBody:
	 * <linhaBase nuFAP='xx' nova='true' observacao='blabla'></linhaBase>
	 */
	public void salvaLinhaBase(ServiceContext ctx) throws Exception {
		Element linhaBaseElement = ctx.getRequestBody().getChild("linhaBase");

		boolean isNew = XMLUtils.getAttributeAsBoolean(linhaBaseElement, "nova");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(linhaBaseElement, "nuFAP");
		String observacao = XMLUtils.getAttributeAsString(linhaBaseElement, "observacao");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// With isNew the sequence is for a new baseline; otherwise it is the one to update. A
			// null here means there is no baseline to update.
			BigDecimal seq = ProjetoUtils.getSequenciaCorrenteLinhaBase(nuFAP, isNew, jdbc);
			if (seq == null) {
				throw new Exception("Não existe Linha de Base salva para ser atualizada.");
			}

			// Taken once, so the header's DHBASE is one instant for the whole save.
			Timestamp dhBase = new Timestamp(System.currentTimeMillis());			
			
			//Cria ou atualiza LinhaBaseProjeto
			if (isNew) {
				DynamicVO linhaBaseProjetoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseProjeto");
				linhaBaseProjetoVO.setProperty("NUFAP", nuFAP);
				linhaBaseProjetoVO.setProperty("SEQUENCIA", seq);
				linhaBaseProjetoVO.setProperty("DHBASE", dhBase);
				linhaBaseProjetoVO.setProperty("OBSERVACAO", observacao);
				
				dwfEntityFacade.createEntity("LinhaBaseProjeto", (EntityVO)linhaBaseProjetoVO);				
			} else {
				PersistentLocalEntity linhaBaseProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("LinhaBaseProjeto", new Object[] { nuFAP, seq });
				DynamicVO linhaBaseProjetoVO = (DynamicVO) linhaBaseProjetoEntity.getValueObject();
				
				linhaBaseProjetoVO.setProperty("DHBASE", dhBase);
				linhaBaseProjetoVO.setProperty("OBSERVACAO", observacao);
				
				linhaBaseProjetoEntity.setValueObject((EntityVO)linhaBaseProjetoVO);
			}
			
				
			//Apaga LinhaBaseEtapa se a Linha de Base já existe
			if (!isNew) {
				FinderWrapper finder = new FinderWrapper("LinhaBaseEtapa", "this.NUFAP = ? and this.SEQLIBASE = ?", new Object[] { nuFAP, seq });
				dwfEntityFacade.removeByCriteria(finder);
			}
						
			// Leaf stages are loaded only when the parameter is false. The check below tests the
			// flag first, so etapasFolhas is never read while it is null.
			boolean aceitaLinhaBaseSemCronograma = (Boolean) MGECoreParameter.getParameter("os.fap.linhabase.sem.cronograma");
			Collection<BigDecimal> etapasFolhas = null;
			if (!aceitaLinhaBaseSemCronograma) {
				etapasFolhas = getEtapasFolhas(nuFAP, jdbc);
			}
			
			//Obtem as etapas do projeto
			FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> etapas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			
			//Constroi arvore das etapas para buscar os valores de cedo e tarde das etapas sinteticas
			DefaultTreeNode root = ArvoreEtapa.montaArvore(nuFAP, 1);
			
			for (DynamicVO etapaVO : etapas) {
				BigDecimal numEtapa = (BigDecimal)etapaVO.getProperty("NUMETAPA"); 
				BigDecimal numSeq = (BigDecimal)etapaVO.getProperty("NUMSEQ");
				BigDecimal codProd = (BigDecimal)etapaVO.getProperty("CODPROD");
				String tipValor = (String)etapaVO.getProperty("TIPVALOR");
				BigDecimal valor = (BigDecimal)etapaVO.getProperty("VALOR");
				Timestamp dtCedoIniPrev = (Timestamp)etapaVO.getProperty("DTCEDOINIPREV");
				Timestamp dtCedoFimPrev = (Timestamp)etapaVO.getProperty("DTCEDOFIMPREV");
				Timestamp dtTardeIniPrev = (Timestamp)etapaVO.getProperty("DTTARDEINIPREV");
				Timestamp dtTardeFimPrev = (Timestamp)etapaVO.getProperty("DTTARDEFIMPREV");
				BigDecimal numEtapaPai = (BigDecimal)etapaVO.getProperty("NUMETAPAPAI");
				
				// Only leaf stages must have all four forecast dates. A parent stage may lack
				// them, because its dates come from its children.
				if (!aceitaLinhaBaseSemCronograma && etapasFolhas.contains(numEtapa)) {
					if (dtCedoIniPrev == null || dtCedoFimPrev == null || dtTardeIniPrev == null || dtTardeFimPrev == null) {
						throw new Exception("Não é permitido salvar Linha de Base sem os cronogramas das etapas configurados.");	
					}
				}
				
				//LinhaBaseEtapa - etapas sem filhas mantêm o próprio cronograma; etapas sintéticas buscam os valores das filhas analíticas.
				DynamicVO linhaBaseEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseEtapa");
				linhaBaseEtapaVO.setProperty("NUFAP", nuFAP);
				linhaBaseEtapaVO.setProperty("NUMETAPA", numEtapa);
				linhaBaseEtapaVO.setProperty("SEQLIBASE", seq);
				linhaBaseEtapaVO.setProperty("NUMSEQ", numSeq);
				linhaBaseEtapaVO.setProperty("CODPROD", codProd);
				linhaBaseEtapaVO.setProperty("TIPVALOR", tipValor);				
				linhaBaseEtapaVO.setProperty("VALOR", valor);								
				linhaBaseEtapaVO.setProperty("NUMETAPAPAI", numEtapaPai);
				
				DefaultTreeNode node = recFindNode(root, numEtapa);
				// A node with children is a summary stage. Its four dates come from the analytic
				// stages found below it, not from its own row.
				if (node.getChildren() != null && !node.getChildren().isEmpty()) {
					Collection<BigDecimal> etapasSint = new ArrayList<BigDecimal>();
					recEncontraEtapasFilhasAnaliticas(node, etapasSint);
					Map<String, Object> valores = findValoresEtapaSintetica(nuFAP, etapasSint);
					
					linhaBaseEtapaVO.setProperty("DTCEDOINIPREV", valores.get("DTCEDOINIPREV"));
					linhaBaseEtapaVO.setProperty("DTCEDOFIMPREV", valores.get("DTCEDOFIMPREV"));
					linhaBaseEtapaVO.setProperty("DTTARDEINIPREV", valores.get("DTTARDEINIPREV"));
					linhaBaseEtapaVO.setProperty("DTTARDEFIMPREV", valores.get("DTTARDEFIMPREV"));
				} else {
					linhaBaseEtapaVO.setProperty("DTCEDOINIPREV", dtCedoIniPrev);
					linhaBaseEtapaVO.setProperty("DTCEDOFIMPREV", dtCedoFimPrev);
					linhaBaseEtapaVO.setProperty("DTTARDEINIPREV", dtTardeIniPrev);
					linhaBaseEtapaVO.setProperty("DTTARDEFIMPREV", dtTardeFimPrev);
				}
				
				dwfEntityFacade.createEntity("LinhaBaseEtapa", (EntityVO)linhaBaseEtapaVO);				
			}
			
			FinderWrapper finderRequisitos = new FinderWrapper("RequisitoFap", "this.NUFAP = ?", nuFAP);
			Collection<DynamicVO> requisitos = dwfEntityFacade.findByDynamicFinderAsVO(finderRequisitos);
			
			// Requirement copies are touched only when the project has requirements. With none,
			// the LinhaBaseRequisito and LinhaBaseRequisitoEtapa rows for this sequence are
			// neither removed nor recreated.
			if (!requisitos.isEmpty()) {
		
				if (!isNew) {
					FinderWrapper removeFinder = new FinderWrapper("LinhaBaseRequisito", "this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
					dwfEntityFacade.removeByCriteria(removeFinder);
				}
			
				for (DynamicVO requisitoVO : requisitos) {
					DynamicVO linhaBaseRequisitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseRequisito");
					
					linhaBaseRequisitoVO.setProperty("CODREQ", requisitoVO.getProperty("CODREQ"));
					linhaBaseRequisitoVO.setProperty("NUFAP", requisitoVO.getProperty("NUFAP"));
					// Each copy is tied to this baseline through seq. The other fields come from
					// the live requirement row.
					linhaBaseRequisitoVO.setProperty("SEQUENCIA", seq);
					linhaBaseRequisitoVO.setProperty("NOME", requisitoVO.getProperty("NOME"));
					linhaBaseRequisitoVO.setProperty("DESCRICAO", requisitoVO.getProperty("DESCRICAO"));
					linhaBaseRequisitoVO.setProperty("CASOUSO", requisitoVO.getProperty("CASOUSO"));
					linhaBaseRequisitoVO.setProperty("PESO", requisitoVO.getProperty("PESO"));
					linhaBaseRequisitoVO.setProperty("TODAETAPA", requisitoVO.getProperty("TODAETAPA"));
					
					dwfEntityFacade.createEntity("LinhaBaseRequisito", (EntityVO)linhaBaseRequisitoVO);	
				}
		
				FinderWrapper finderRequisitosEtapa = new FinderWrapper("RequisitoEtapa", "this.NUFAP = ?", nuFAP);
				Collection<DynamicVO> requisitosEtapa = dwfEntityFacade.findByDynamicFinderAsVO(finderRequisitosEtapa);
				
				if (!isNew) {
					FinderWrapper removeFinder = new FinderWrapper("LinhaBaseRequisitoEtapa", "this.NUFAP = ? and this.SEQUENCIA = ?", new Object[] { nuFAP, seq });
					dwfEntityFacade.removeByCriteria(removeFinder);
				}
				
				for (DynamicVO requisitoEtapaVO : requisitosEtapa) {
					DynamicVO linhaBaseRequisitoEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LinhaBaseRequisitoEtapa");

					linhaBaseRequisitoEtapaVO.setProperty("NUFAP", requisitoEtapaVO.getProperty("NUFAP"));
					linhaBaseRequisitoEtapaVO.setProperty("NUMETAPA", requisitoEtapaVO.getProperty("NUMETAPA"));
					linhaBaseRequisitoEtapaVO.setProperty("CODREQ", requisitoEtapaVO.getProperty("CODREQ"));
					linhaBaseRequisitoEtapaVO.setProperty("SEQUENCIA", seq);
					
					dwfEntityFacade.createEntity("LinhaBaseRequisitoEtapa", (EntityVO)linhaBaseRequisitoEtapaVO);
				}
			}
			
		} catch (Exception e) {
			// Every failure in the save, including the two validation messages above, goes through
			// this handler.
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			// jdbc stays null if the failure came before it was obtained, so only a session that
			// was opened gets closed.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	

	/**
	 * salva uma lista de membros da equipe de uma etapa.
	 * @param ctx Espera que seja passado na requestBody:
	 * <records>
	 * 	 <row><CODUSU>codUsu</CODUSU><CODTIPFUNCAO>codtipfuncao</CODTIPFUNCAO><NUFAP>nuFAP</NUFAP><NUMETAPA>numEtapa</NUMETAPA></row>
	 * </records>
	 */
	public void salvaMembrosEquipeEtapa(ServiceContext ctx) throws Exception {
		Element recordsElement = ctx.getRequestBody().getChild("records");
		Collection<Element> records = recordsElement.getChildren("row");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			boolean removed = false;
			for (Element rowElement : records) {
				BigDecimal nuFAP = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUFAP"));
				BigDecimal numEtapa = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPA"));
				BigDecimal codUsu = XMLUtils.getContentAsBigDecimal(rowElement.getChild("CODUSU"));
				BigDecimal codTipFuncao = XMLUtils.getContentAsBigDecimal(rowElement.getChild("CODTIPFUNCAO"));
								
				// Only the first row triggers removal; later rows are only inserted. Two rows with
				// the same key both go to createEntity.
				if (!removed) {
					//Remove os membros atuais da etapa
					FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.NUMETAPA = ?", new Object[] { nuFAP, numEtapa });
					dwfEntityFacade.removeByCriteria(finder);
					removed = true;
				}
				
				DynamicVO equipeEtapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
				equipeEtapaVO.setProperty("NUFAP", nuFAP);
				equipeEtapaVO.setProperty("NUMETAPA", numEtapa);
				equipeEtapaVO.setProperty("CODUSU", codUsu);
				equipeEtapaVO.setProperty("CODTIPFUNCAO", codTipFuncao);
				
				dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)equipeEtapaVO);				
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva a ordem das etapas.
	 * @param ctx Espera que seja passado na requestBody um elemento 'ordem' com o atributo nuFAP,
	 * cujos filhos possuem os atributos key (etapa) e seq (sequencia).
	 */
	public void salvaOrdemEtapas(ServiceContext ctx) throws Exception {
		Element ordemElement = ctx.getRequestBody().getChild("ordem");

		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(ordemElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Collection<Element> etapas = ordemElement.getChildren();
			for (Element etapaElement : etapas) {
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "key");
				BigDecimal numSeq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "seq");
				// Each stage must already exist under nuFAP; only NUMSEQ is rewritten.
				PersistentLocalEntity etapaProjetoEntity = dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[] { nuFAP, numEtapa });
				DynamicVO etapaProjetoVO = (DynamicVO) etapaProjetoEntity.getValueObject();
				
				etapaProjetoVO.setProperty("NUMSEQ", numSeq);
				
				etapaProjetoEntity.setValueObject((EntityVO)etapaProjetoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva uma lista de predecessoras
	 * @param ctx Espera que seja passado na requestBody:
	 * <records>
	 * 	 <row><NUFAP>nuFAP</NUFAP><NUMETAPA>numEtapa</NUMETAPA><NUMETAPAPRED>numEtapaPred</NUMETAPAPRED><TIPO>tipo</TIPO></row>
	 * </records>
	 */
	public void salvaPredecessoras(ServiceContext ctx) throws Exception {
		Element recordsElement = ctx.getRequestBody().getChild("records");
		Collection<Element> records = recordsElement.getChildren("row");

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			boolean removed = false;
			for (Element rowElement : records) {
				BigDecimal nuFAP = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUFAP"));
				BigDecimal numEtapa = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPA"));
				BigDecimal numEtapaPred = XMLUtils.getContentAsBigDecimal(rowElement.getChild("NUMETAPAPRED"));
				String tipo = XMLUtils.getContentAsString(rowElement.getChild("TIPO"));
								
				if (!removed) {
					//Remove as predecessoras atuais da etapa
					FinderWrapper finder = new FinderWrapper("EtapaPredecessora", "this.NUFAP = ? and this.NUMETAPA = ?", new Object[] { nuFAP, numEtapa });
					dwfEntityFacade.removeByCriteria(finder);
					removed = true;
				}
				
				DynamicVO etapaPredVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPredecessora");
				etapaPredVO.setProperty("NUFAP", nuFAP);
				etapaPredVO.setProperty("NUMETAPA", numEtapa);
				etapaPredVO.setProperty("NUMETAPAPRED", numEtapaPred);
				etapaPredVO.setProperty("TIPO", tipo);
				
				dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO)etapaPredVO);				
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	
	/**
	 * Sincroniza as etapas de um projeto com a árvore obtida do Project.
	 *
	 * @param nuFAP projeto
	 * @param doc XML com as etapas do Project
	 * @throws Exception
	 */
	public void sincronizaComProject(BigDecimal nuFAP, Document doc) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ProjetoHelper.validarStatusProjeto(nuFAP, "Não é permitido a sincronização de projetos com status '${status}'");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Opens and closes its own Jape session, nested inside the one opened above.
			DefaultTreeNode nodeRootProject = montaArvoreEtapaProjeto(doc);

			ProjectBuilder builder = new ProjectBuilder(dwfEntityFacade);
			builder.sincronizarComProject(nuFAP, nodeRootProject);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
