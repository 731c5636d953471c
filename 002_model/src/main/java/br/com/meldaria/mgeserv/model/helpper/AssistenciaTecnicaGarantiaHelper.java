/*
 * Manages the quote note of a service order and the requisition notes derived from it, building on
 * the commercial header and item routines of CACHelper. A quote is created by cloning a configured
 * model note. Approving a quote runs inside one transaction: it splits the quote's items into
 * requisitions, grouped by attendance type or by the FATURAR flag, records each item's origin in
 * the TGFVAR link entity, and confirms every note. Disapproving deletes those requisitions and
 * links and rebuilds the quote as an open note. Later lookups, including the PDF report, find a
 * service order's quote and its requisitions through these TGFVAR links. Configuration is read
 * once, in the constructor, into instance fields.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class AssistenciaTecnicaGarantiaHelper {
	
	/**
	 * Values of the TipoAtendimento CODPARCFAT field: "A" bills the OS's attended partner
	 * (CODPARCATEND), and "O" bills the OS's own partner (CODPARC).
	 */
	private static final String PARCEIRO_ATENDIDO = "A";
	private static final String PARCEIRO_OS = "O"; 
	
    /**
     * Facade used for every lookup, insert and removal in this class, and the source of the JDBC
     * wrappers for native queries.
     */
    private EntityFacade dwfEntityFacade		= EntityFacadeFactory.getDWFFacade();
    
	/**
	 * Number of the model note cloned into new quotes; zero, as when the parameter is absent,
	 * makes inserirOrcamento fail.
	 */
	private int paramModOrcAssitTec;
	/**
	 * Model note numbers for warranty and non-warranty requisitions, used only when attendance
	 * types are off; zero makes requisition creation fail.
	 */
	private int paramModReqProdComGar;
	private int paramModReqProdSemGar;
	/**
	 * Report numbers offered by getRelatorios.
	 */
	private Collection paramLisRelatoriosAssistencia;
	/**
	 * When true, requisitions are grouped by each item's attendance type (CODTPA) and the model
	 * comes from that type; when false, items are split by their FATURAR flag between the warranty
	 * and non-warranty models.
	 */
	private boolean paramUtilizarTpaOrcOS;

	/**
	 * All parameters are loaded here, so an instance keeps the configuration that was current when
	 * it was built.
	 */
	public AssistenciaTecnicaGarantiaHelper() throws Exception {
		inicializaParametros();
	}
	
	private void inicializaParametros() throws Exception {
		// getValueOrZero turns a missing numeric parameter into 0, which later methods treat as
		// "not configured".
		paramModOrcAssitTec = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("os.modelo.orcamento.assistencia")).intValue();
		paramModReqProdComGar = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("os.modelo.requisicao.produtos.com.garantia")).intValue();
		paramModReqProdSemGar = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("os.modelo.requisicao.produtos.sem.garantia")).intValue();

		paramLisRelatoriosAssistencia = ListBuilder.buildNumericListFromParameter(((String)MGECoreParameter.getParameter("os.listar.modelos.relatorios.assistencia")));
		// The cast and unboxing require this parameter to hold a Boolean; a null value would fail
		// here.
		paramUtilizarTpaOrcOS = (Boolean)MGECoreParameter.getParameter("mge.os.utilizar.tipo.atendimento.orcamentos.de.os");
	}

	/**
	 * Builds a PDF of report nurfe for the quote nunota, taken from the request's relatorio
	 * element. NUNOTA is the quote. NUNOTAGAR and NUNOTANGAR start at 0 and are set to the
	 * warranty and non-warranty requisitions. With attendance types on, they stay 0 and one key
	 * NUNOTA<CODTPA> is added per requisition, for example NUNOTA3 for type 3. LISTA_NOTAS lists
	 * the quote and all its requisitions, comma-separated. The session opened here supplies the
	 * report's connection and is closed in finally.
	 */
	public byte[] visualizarRelatorio(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nunota");
			BigDecimal nurfe = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nurfe");
			BigDecimal numos = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "numos");

			Collection notas = new ArrayList();
			Map<String, Object> parameters = new HashMap<String, Object>();
			notas.add(nuNota);
			parameters.put("NUNOTA", nuNota);
			parameters.put("NUNOTAGAR", BigDecimal.ZERO);
			parameters.put("NUNOTANGAR", BigDecimal.ZERO);
			
			// The query is built on the open session, and the inner finally releases it before the
			// report is filled.
			NativeSql sql = buscaRequisicoes(nuNota,jdbc );
			try {
				DynamicVO orcamentoVO = buscaOrcamento(numos);
				
				ResultSet rset = sql.executeQuery();
				while(rset.next()) {
					if(paramUtilizarTpaOrcOS) {
						parameters.put("NUNOTA"+rset.getBigDecimal("CODTPA"), rset.getBigDecimal("NUNOTA") );
					} else {
						// A requisition whose items have FATURAR "N" is the warranty one, as
						// the items were grouped when the requisitions were generated.
						if(!"N".equals(rset.getString("FATURAR"))) {
							parameters.put("NUNOTANGAR", rset.getBigDecimal("NUNOTA"));
						} else {
							parameters.put("NUNOTAGAR", rset.getBigDecimal("NUNOTA"));
						}
					}
					
					// Every returned requisition joins the note list, whichever branch set its
					// parameter.
					notas.add(rset.getBigDecimal("NUNOTA"));
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
			
			parameters.put("LISTA_NOTAS", StringUtils.getCollectionCommaSeparated(notas));
			
			// The report row is loaded to obtain the NURFE handed to ReportManager.
			DynamicVO relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nurfe});
			
			Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"), dwfEntityFacade);
			// Filling runs on this method's session connection, so it has to happen before the
			// outer finally closes that session.
			JasperPrint jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());
			
			return JasperExportManager.exportReportToPdf(jp);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reopens an approved quote; only a quote with STATUSNOTA "L" is accepted. It deletes every
	 * requisition found through the TGFVAR links, then the links themselves. It then removes the
	 * quote header and includes a clone with NUNOTA set back to the same number, dated today,
	 * owned by the logged user, with seller 0 and STATUSNOTA "A". Finally it re-adds each original
	 * item through inserirItemRequisicao, which gives the items new sequences.
	 */
	public void desaprovarOrcamento(BigDecimal nunota, ServiceContext ctx) throws Exception {
		DynamicVO orcamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
		if(!"L".equals(orcamentoVO.asString("STATUSNOTA"))) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00423", new Exception("Orçamento não está aprovado!"));
		} else {
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				sql = buscaRequisicoes(nunota, jdbc);
				
				ResultSet rset = sql.executeQuery();
				while(rset.next()) {
					// Each requisition header is removed by its number, one query row at a time.
					dwfEntityFacade.removeEntity("CabecalhoNota", new Object[]{rset.getBigDecimal("NUNOTA")});
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}
			
			// The links are removed only after the requisitions were read, because
			// buscaRequisicoes finds requisitions through these links.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ?", new Object[]{nunota}));
			
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			// Items are taken from the loaded VO before the header is removed, so they are still
			// at hand for re-insertion below.
			Collection<DynamicVO> itensOrcamentoList = orcamentoVO.asCollection("ItemNota");
			
			DynamicVO newOrcamentoVO = (DynamicVO) orcamentoVO.buildClone();
			newOrcamentoVO.setProperty("NUNOTA", nunota);
			// Clearing the primary key detaches the clone from the loaded record before it goes
			// through incluirAlterarCabecalho.
			newOrcamentoVO.setPrimaryKey(null);
			newOrcamentoVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			newOrcamentoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			newOrcamentoVO.setProperty("DTNEG", hoje);
			newOrcamentoVO.setProperty("DTMOV", hoje);
			// The time is stored as a number of the form HHmmss; for example, 14:05:09 becomes
			// 140509.
			newOrcamentoVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
			newOrcamentoVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
			newOrcamentoVO.setProperty("CODVEND", BigDecimal.ZERO);
			newOrcamentoVO.setProperty("STATUSNOTA", "A");
			
			// The old header is removed before the clone, which carries the same NUNOTA, is
			// included.
			dwfEntityFacade.removeEntity("CabecalhoNota", new Object[]{nunota});
			
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newOrcamentoVO, null, null));
	
			Iterator ite = itensOrcamentoList.iterator();
	        while(ite.hasNext()) {
	            DynamicVO itemOrcamentoVO = (DynamicVO)ite.next();
	            
	            // Each original item is cloned back into the rebuilt quote.
	            inserirItemRequisicao(itemOrcamentoVO, nunota, ctx);
	        }
		}
	}

	/**
	 * Approves a quote. Inside one transaction it validates the quote's TOP, creates the
	 * requisitions, appends the quote itself, and updates the quote's seller and pending flag. It
	 * then confirms every note in that order with one shared rule bus. Because the bus is shared,
	 * the block throws at the first note after which any liberation is pending, and the
	 * post-processing loop is never reached. After the transaction, each confirmed note is
	 * post-processed with the header state its confirmation returned.
	 */
	public void aprovarOrcamento(final ServiceContext serviceCtx, final BigDecimal nunota) throws Exception {
		// Built outside the transaction so the same bus serves both the confirmations and the
		// post-processing after the block.
		final BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		final Collection<BigDecimal> requisicoes = new ArrayList<BigDecimal>();
		// Maps each confirmed note number to the header state returned by confirmarNota.
		final Map mRequisicoes = new HashMap();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO orcamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
					validacoesRequisicao(orcamentoVO);
					gerarRequisicoes(serviceCtx, orcamentoVO, requisicoes);
					// The quote is added after its requisitions, so it is confirmed last.
					requisicoes.add(nunota);
					alterarOrcamento(serviceCtx,orcamentoVO);
			
					Iterator iterator = requisicoes.iterator();
					while (iterator.hasNext()) {
						BigDecimal nota = (BigDecimal) iterator.next();
						CACHelper cacHelper = new CACHelper();
						FinalWrapper cabState = cacHelper.confirmarNota(nota, bRegras, false);
						mRequisicoes.put(nota, cabState);
						// Checked after each confirmation; requested liberations accumulate on the
						// shared bus.
						if (!bRegras.getLiberacoesSolicitadas().isEmpty())
							throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00424", new Exception("Orçamento não foi aprovado pois existem liberações pendentes."));
					}
				}
			});
	
			// mRequisicoes is a HashMap, so post-processing does not follow the confirmation
			// order.
			Iterator<?> ite = mRequisicoes.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry) ite.next();
				BigDecimal nota = (BigDecimal) entry.getKey();
				CACHelper cacHelper = new CACHelper();
				FinalWrapper cabState = (FinalWrapper) mRequisicoes.get(nota);
				
				cacHelper.processarNotaConfirmada(nota, bRegras, cabState);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
    /**
     * Splits the quote's items into requisitions. With attendance types on, the group key is the
     * item's CODTPA as text, with null becoming "0"; otherwise it is the FATURAR value, with null
     * becoming "". The first item of a key creates the requisition header and later items reuse
     * it. Example without types: items with FATURAR S, N, S give two requisitions, the "N" one
     * from the warranty model, and the third item joins the first. Each new requisition number is
     * added to requisicoes, and each copied item is linked back to its quote item.
     */
    private void gerarRequisicoes(ServiceContext serviceCtx, DynamicVO orcamentoVO,
    		Collection<BigDecimal> requisicoes) throws Exception {
        Collection<DynamicVO> itensOrcamentoList = orcamentoVO.asCollection("ItemNota");

        Map<String, DynamicVO> mrequisicoes = new HashMap<String, DynamicVO>();
        
        Iterator ite = itensOrcamentoList.iterator();
        while(ite.hasNext()) {
            DynamicVO itemOrcamentoVO = (DynamicVO)ite.next();
            
            DynamicVO requisicaoVO = null;
            String chave = null;
            if(paramUtilizarTpaOrcOS) {
            	chave = BigDecimalUtil.getValueOrZero(itemOrcamentoVO.asBigDecimal("CODTPA")).toString();
            } else {
            	chave = StringUtils.getNullAsEmpty(itemOrcamentoVO.asString("FATURAR"));
            }
            
            if(mrequisicoes.get(chave) == null) {
            	BarramentoRegra bRegras = null;
            	if(paramUtilizarTpaOrcOS) {
            		bRegras = inserirCabecalhoRequisicao(orcamentoVO.asBigDecimal("NUMOS"), itemOrcamentoVO.asBigDecimal("CODTPA"), serviceCtx, true);
            		if(bRegras == null) {
            			// A type whose MODELO is 0 produces no requisition and the item is
            			// skipped. Nothing is stored for the key, so every further item of that
            			// type repeats the lookup and is skipped too.
            			continue;
            		}
            	} else {
            		// A FATURAR value of "N" selects the warranty model.
            		bRegras = inserirCabecalhoRequisicao(orcamentoVO.asBigDecimal("NUMOS"), "N".equals(chave), serviceCtx, true);
            	}
            	// The new header's VO is read from the state held by the bus that the insert
            	// returned.
            	PrePersistEntityState prePersistEntityState = bRegras.getState();
            	requisicaoVO = (DynamicVO)prePersistEntityState.getNewVO();
                requisicoes.add(requisicaoVO.asBigDecimal("NUNOTA"));
                mrequisicoes.put(chave, requisicaoVO);
            } else {
            	requisicaoVO = (DynamicVO)mrequisicoes.get(chave);
            }
            
            DynamicVO itemRequisicaoVO = inserirItemRequisicao(itemOrcamentoVO, requisicaoVO.asBigDecimal("NUNOTA"), serviceCtx);
			// The link is written after the item is saved, so the copy's new SEQUENCIA is known.
			inserirTGFVAR(itemOrcamentoVO, itemRequisicaoVO);
        }
    }

	/**
	 * Marks the quote being approved: it sets the seller of the logged user and clears PENDENTE
	 * unless os.orcamento.pendente.conforme.top is on. Attaching the existing entity to the state
	 * has incluirAlterarCabecalho apply the changes to this stored header.
	 */
	private void alterarOrcamento(ServiceContext ctx,DynamicVO orcamentoVO) throws Exception{
		orcamentoVO.setProperty("CODVEND", getVendedorUsuLogado());
		boolean ficaPendentePelaTOP = MGECoreParameter.getParameterAsBoolean("os.orcamento.pendente.conforme.top");
		if (!ficaPendentePelaTOP) {
			orcamentoVO.setProperty("PENDENTE", "N");
		}
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", orcamentoVO);
		
		PersistentLocalEntity orcamentoEntity = (PersistentLocalEntity)dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{orcamentoVO.asBigDecimal("NUNOTA")});
		cabState.setEntity(orcamentoEntity);

		CACHelper cacHelper = new CACHelper();
		BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(ctx, cabState);

		orcamentoVO = (DynamicVO) bRegrasCab.getState().getEntity().getValueObject();
	}

	/**
	 * Requisition header for the flag-based mode. A warranty requisition uses MODREQCOMGAR and
	 * bills the OS's CODPARC; otherwise MODREQSEMGAR is used and CODPARCATEND is billed. A model
	 * number of 0 stops with an error naming the parameter. The header is built by
	 * inserirCabecalhoNota as a requisition, not as a quote.
	 */
	private BarramentoRegra inserirCabecalhoRequisicao(BigDecimal numOS, boolean garantia, ServiceContext serviceCtx, boolean aprovando) throws Exception {
		String nomeModeloRequisicao;
		int valorModeloRequisicao;
		if(garantia) {
			nomeModeloRequisicao = "MODREQCOMGAR";
			valorModeloRequisicao = paramModReqProdComGar;
		} else {
			nomeModeloRequisicao = "MODREQSEMGAR";
			valorModeloRequisicao = paramModReqProdSemGar;
		}
		
		if(valorModeloRequisicao == 0) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00425", new Exception("O modelo de requisição '"+nomeModeloRequisicao+"' não pode ser zero."));
		}

		DynamicVO modeloRequisicaoVO;
		
		// The model note is looked up by its configured number.
		PersistentLocalEntity modeloRequisicaoEntity = (PersistentLocalEntity)dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{Integer.valueOf(valorModeloRequisicao)});
		modeloRequisicaoVO = (DynamicVO)modeloRequisicaoEntity.getValueObject();
		
		DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
		return inserirCabecalhoNota(modeloRequisicaoVO, ordemServicoVO, garantia ? ordemServicoVO.asBigDecimal("CODPARC") : ordemServicoVO.asBigDecimal("CODPARCATEND"), serviceCtx, aprovando, false);
    }
	/**
	 * Requisition header for the attendance-type mode. A null type is an error. A type with MODELO
	 * 0 returns null, which gerarRequisicoes takes as "no requisition". CODPARCFAT must name who
	 * is billed, "O" or "A", and any other value is an error. A MODELO pointing to a note that
	 * cannot be loaded is reported with the type's description and model number.
	 */
	private BarramentoRegra inserirCabecalhoRequisicao(BigDecimal numOS, BigDecimal codTpa, ServiceContext serviceCtx, boolean aprovando) throws Exception {
		if(codTpa == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00426", new Exception("Tipo de Atendimento nulo!"));
		}
		
        DynamicVO tipoAtendimentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoAtendimento", codTpa);
        
        if(tipoAtendimentoVO.asInt("MODELO") == 0) {
            return null;
        }

        if(tipoAtendimentoVO.asString("CODPARCFAT") == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00427", new Exception("Parceiro para faturamento não configurado no Tipo de atendimento!"));
        }

        DynamicVO modeloRequisicaoVO = null;
        try {
            PersistentLocalEntity modeloRequisicaoEntity = (PersistentLocalEntity)dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{tipoAtendimentoVO.asBigDecimal("MODELO")});
            modeloRequisicaoVO = (DynamicVO)modeloRequisicaoEntity.getValueObject();
        } catch(Exception e) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00428", new Exception("Modelo de nota definido no Tipo de Atendimento "+tipoAtendimentoVO.asString("DESCRICAO")+" não existe: "+tipoAtendimentoVO.asInt("MODELO")));
        }

        DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});

        BigDecimal codParc = null;
        if(PARCEIRO_OS.equals(tipoAtendimentoVO.asString("CODPARCFAT"))) {
        	codParc = ordemServicoVO.asBigDecimal("CODPARC");
        } else if (PARCEIRO_ATENDIDO.equals(tipoAtendimentoVO.asString("CODPARCFAT"))) {
        	codParc = ordemServicoVO.asBigDecimal("CODPARCATEND");
        } else {
			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00429", new Exception("Erro interno: Tipo de Parceiro a faturar desconhecido: "+tipoAtendimentoVO.asString("CODPARCFAT")));
        }

        return inserirCabecalhoNota(modeloRequisicaoVO, ordemServicoVO, codParc, serviceCtx, aprovando, false);
    }

    /**
     * Creates a new note header from a model by cloning it, clearing its number and key, and
     * applying the given partner, today's dates, the logged user and the OS number. It includes
     * the header through CACHelper and returns that bus, whose state holds the new VO. When
     * approving, the seller is the logged user's; otherwise it is the model's. PENDENTE is "N" for
     * a quote and "S" for a requisition when approving, and the TOP's value otherwise. CODEMP and
     * CODEMPNEGOC come from the OS's contract when it has one; otherwise the model's values stay.
     */
    private BarramentoRegra inserirCabecalhoNota(DynamicVO notaModeloVO, DynamicVO ordemServicoVO, BigDecimal codParc, ServiceContext ctx, boolean aprovando, boolean orcamento) throws Exception {
		// Validation runs before cloning, so a model that fails validation creates nothing.
		validacoesNotaModelo(notaModeloVO, orcamento);
        Timestamp hoje = new Timestamp(TimeUtils.getToday());

        DynamicVO newNotaVO = (DynamicVO)notaModeloVO.buildClone();
        DynamicVO topVO = notaModeloVO.asDymamicVO("TipoOperacao");
        newNotaVO.setProperty("NUNOTA", null);
        newNotaVO.setPrimaryKey(null);
        newNotaVO.setProperty("DHTIPOPER", null);
        newNotaVO.setProperty("DHTIPVENDA", null);
        newNotaVO.setProperty("CODPARC", codParc);
        newNotaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        newNotaVO.setProperty("DTNEG", hoje);
        newNotaVO.setProperty("DTMOV", hoje);
        newNotaVO.setProperty("DTENTSAI", hoje);
        newNotaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        newNotaVO.setProperty("CODUSU", (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado"));
        newNotaVO.setProperty("CODVEND", aprovando ? getVendedorUsuLogado() : notaModeloVO.asBigDecimal("CODVEND"));
        newNotaVO.setProperty("CIF_FOB", "F");
        newNotaVO.setProperty("NUMOS", ordemServicoVO.asBigDecimal("NUMOS"));
        // TIPMOV is taken from the model's TOP.
        newNotaVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		if (orcamento)
			newNotaVO.setProperty("PENDENTE", aprovando ? "N" : topVO.asString("PENDENTE"));
		else
			newNotaVO.setProperty("PENDENTE", aprovando ? "S" : topVO.asString("PENDENTE"));
        DynamicVO contratoVO = ordemServicoVO.asDymamicVO("Contrato");
        if(contratoVO != null) {
	        newNotaVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
	        newNotaVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
        }

        CACHelper cacHelper = new CACHelper();
        BarramentoRegra bregras = cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newNotaVO, null, null));
        return bregras;
    }

    /**
     * Copies an item into note nunota and returns the saved copy. The clone is serialized to an
     * "item" element limited to ItemNota's own fields, with upper-cased names, and passed to
     * incluirAlterarItem. The new sequence is the second value of the first primary key the bus
     * reports, and the item is re-read by NUNOTA and SEQUENCIA.
     */
    private DynamicVO inserirItemRequisicao(DynamicVO itemVO, BigDecimal nunota, ServiceContext serviceCtx) throws Exception {
		DynamicVO itemRequisicaoVO = (DynamicVO) itemVO.buildClone();
		itemRequisicaoVO.setProperty("NUNOTA", nunota);
		// Sequence and key are cleared so the item is inserted under a new sequence in the target
		// note.
		itemRequisicaoVO.setProperty("SEQUENCIA", null);
		itemRequisicaoVO.setPrimaryKey(null);

		CACHelper cacHelper = new CACHelper();

		Map<?, ?> fieldsByName = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getAllFieldsByName();
		Collection camposItens = new ArrayList();
		Iterator<?> ite = fieldsByName.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry) ite.next();
			camposItens.add(((String) entry.getKey()).toUpperCase());
		}

		Element itemEl = ValueObjectManager.getSingleton().buildElementFromValueObject(itemRequisicaoVO, true, "item", StringUtils.getCollectionCommaSeparated(camposItens));
		Element itensEl = new Element("itens");
		itensEl.addContent(itemEl);

		BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nunota, serviceCtx, itensEl, false);
		// Only the first involved key is read; exactly one item is sent per call.
		EntityPrimaryKey key = (EntityPrimaryKey) dadosBarramento.getPksEnvolvidas().iterator().next();
		BigDecimal sequencia = (BigDecimal) key.getValues()[1];

		itemRequisicaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nunota, sequencia});
		return itemRequisicaoVO;
    }

	/**
	 * Links a quote item, the origin, to its copy in CompraVendavariosPedido, with QTDATENDIDA set
	 * to the copy's QTDNEG. The finder matches all four key fields, so a second call for the same
	 * pair creates no duplicate.
	 */
	private void inserirTGFVAR(DynamicVO itemVO, DynamicVO itemRequisicaoVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTA = ? AND this.SEQUENCIA = ?",
                new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemRequisicaoVO.asBigDecimal("NUNOTA"), itemRequisicaoVO.asBigDecimal("SEQUENCIA")});
        Collection conVariosPedidos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if(conVariosPedidos.isEmpty()) {
            DynamicVO variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
            variosPedidosVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
            variosPedidosVO.setProperty("SEQUENCIAORIG", itemVO.asBigDecimal("SEQUENCIA"));
            variosPedidosVO.setProperty("NUNOTA", itemRequisicaoVO.asBigDecimal("NUNOTA"));
            variosPedidosVO.setProperty("SEQUENCIA", itemRequisicaoVO.asBigDecimal("SEQUENCIA"));
            variosPedidosVO.setProperty("QTDATENDIDA", itemRequisicaoVO.asBigDecimal("QTDNEG"));
            dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)variosPedidosVO);
        }
    }

    /**
     * Creates the quote of an OS when none exists. It requires a non-zero quote model parameter
     * and an attended partner on the OS. An existing quote is sought first through the TGFVAR
     * links, then as any note of the OS with the model's TOP other than the model itself. Only
     * when both searches fail is a new unapproved quote created from the model, billed to
     * CODPARCATEND. Returns the new quote's rule bus, or null when a quote already existed.
     */
    public BarramentoRegra inserirOrcamento(ServiceContext ctx,BigDecimal numOS) throws Exception {
        DynamicVO newOrcamentoVO = null;
        BarramentoRegra bregras = null;
        if(paramModOrcAssitTec == 0) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00430", new Exception("Utiliza parâmetro 'USAPARCATEND' e modelo de orçamento 'MODORCASSITTEC' não pode ser zero."));
        }
    	
        DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
        // Só Gera o Orçamento se tiver parceiro atendido.
        if (ordemServicoVO.asBigDecimal("CODPARCATEND") != null) {
        	DynamicVO orcamentoVO = buscaOrcamento(numOS);
            DynamicVO modeloOrcamentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{Integer.valueOf(paramModOrcAssitTec)});
            // A quote with no linked requisition yet is found by the OS and the model's TOP.
            if(orcamentoVO == null) {
                Collection orcamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUMOS = ? AND this.CODTIPOPER = ? AND this.NUNOTA <> ?",
                        new Object[]{numOS, modeloOrcamentoVO.asBigDecimal("CODTIPOPER"), modeloOrcamentoVO.asBigDecimal("NUNOTA")}));
                if(!orcamentos.isEmpty()) {
                    orcamentoVO = (DynamicVO)orcamentos.iterator().next();
                }
            }
            if(orcamentoVO == null) {
                bregras = inserirCabecalhoNota(modeloOrcamentoVO, ordemServicoVO, ordemServicoVO.asBigDecimal("CODPARCATEND"), ctx, false, true);
            }
        } else {
        	throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "SVC_E00431", new IllegalStateException("Não é possível gerar o orçamento com parceiro atendido igual a ZERO."));
        }
        
        return bregras;
    }

    /**
     * Lists the configured report models as an XML element.
     */
    public Element getRelatorios() throws Exception {
    	return buildElementFromCollection(this.paramLisRelatoriosAssistencia);
    }
    
    public BigDecimal getParceiroAtendido(BigDecimal numOS) throws Exception {
    	DynamicVO ordemServicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[]{numOS});
    	return ordemServicoVO.asBigDecimal("CODPARCATEND");
    }

    /**
     * Returns a "semrelatorio" element for an empty list. Otherwise it returns one relatorio
     * element per number, each holding its nurfe and the report's DESCRICAO, loaded one at a time.
     */
    private Element buildElementFromCollection(Collection relatorios) throws Exception {
        if(relatorios.isEmpty()) {
            return new Element("semrelatorio");
        }

        Element relatoriosElem = new Element("relatorios");
        
        Iterator iterator = relatorios.iterator();
        while(iterator.hasNext()) {
        	BigDecimal nurfe = (BigDecimal)iterator.next();
        	Element relatorioElement = new Element("relatorio");
        	XMLUtils.setAttibuteValue(relatorioElement, "nurfe", nurfe);

			DynamicVO relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nurfe});
			XMLUtils.setAttibuteValue(relatorioElement, "descricao", relVO.asString("DESCRICAO"));
			
        	relatoriosElem.addContent(relatorioElement);
        }
        
        return relatoriosElem;
    }

    /**
     * Applied by aprovarOrcamento to the quote itself: a TOP with e-mail entries configured is
     * rejected.
     */
    private void validacoesRequisicao(DynamicVO requisicaoVO) throws Exception {
        DynamicVO topVO = requisicaoVO.asDymamicVO("TipoOperacao");
		if (!topVO.asCollection("EmailTOP").isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00432", new Exception("A aba E-mail da top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada na nota '" + requisicaoVO.asBigDecimal("NUNOTA") + "'\nnão pode estar preenchida para enviar e-mail na confirmação!"));
		}
    }
    /**
     * Rejects a model whose TOP is NFe, whose TOP has NFSE "N", whose TOP has EMITENOTA "S", whose
     * TOP and negotiation type both have EMITEBOLETA "S", or whose TOP has e-mail entries. For a
     * quote, a TOP with PENDENTE "N" is also rejected, while a null PENDENTE passes.
     */
    private void validacoesNotaModelo(DynamicVO modeloVO, boolean orcamento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // The latest DHALTER selects the current version of the TOP and of the negotiation type,
        // which are keyed by code plus that date.
        Timestamp dhtipoper  = NativeSql.getTimestamp("MAX(DHALTER)", "TGFTOP", "CODTIPOPER=?", modeloVO.asBigDecimal("CODTIPOPER"));
        Timestamp dhtipvenda  = NativeSql.getTimestamp("MAX(DHALTER)", "TGFTPV", "CODTIPVENDA=?", modeloVO.asBigDecimal("CODTIPVENDA"));
        DynamicVO topVO = (DynamicVO)dwfFacade.findEntityByPrimaryKey("TipoOperacao", new Object[]{modeloVO.asBigDecimal("CODTIPOPER"), dhtipoper}).getValueObject();
    	DynamicVO tpvVO = (DynamicVO)dwfFacade.findEntityByPrimaryKey("TipoNegociacao", new Object[]{modeloVO.asBigDecimal("CODTIPVENDA"), dhtipvenda}).getValueObject();
        if(ComercialUtils.ehTopNFE(topVO.asString("NFE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00433", new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "' não pode ser NFe!"));
        }
        if("N".equals(StringUtils.getEmptyAsNull(topVO.asString("NFSE")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00434", new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "' não pode ser NFSe!"));
        }
		if ("S".equals(topVO.asString("EMITENOTA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00435", new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "' não pode imprimir na confirmação!"));
		}
		if ("S".equals(topVO.asString("EMITEBOLETA")) && "S".equals(tpvVO.asString("EMITEBOLETA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00436", new Exception("A opção 'Imprimir Boleta/Duplicata' da top '" + topVO.asBigDecimal("CODTIPOPER") + "' e do tipo de negociação '" + tpvVO.asBigDecimal("CODTIPVENDA") + "', utilizados no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "',\nnão podem imprimir boleto na confirmação!"));
		}
		if (!topVO.asCollection("EmailTOP").isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00437", new Exception("A aba E-mail da top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "'\nnão pode estar preenchida para enviar e-mail na confirmação!"));
		}
		if (orcamento && "N".equals(StringUtils.getNullAsEmpty(topVO.asString("PENDENTE")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00438", new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '" + modeloVO.asBigDecimal("NUNOTA") + "' deve estar com a opção 'A nota fica pendente' marcada."));
		}
    }

    /**
     * Finds the quote of an OS as the origin note of TGFVAR links whose origin header carries that
     * NUMOS. It returns the first match or null, so a quote with no requisitions yet is not found
     * here.
     */
    private DynamicVO buscaOrcamento(BigDecimal numOS) throws Exception {
        FinderWrapper finder = new FinderWrapper("CabecalhoNota",
        		"this.NUNOTA = (SELECT DISTINCT VAR.NUNOTAORIG " +
        				"FROM TGFVAR VAR, TGFCAB CAB " +
        				"WHERE VAR.NUNOTAORIG = CAB.NUNOTA AND CAB.NUMOS = ?)", new Object[]{numOS});
        Collection notasOrcamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        
        DynamicVO orcamentoVO = null;
        if(!notasOrcamento.isEmpty()) {
        	orcamentoVO = (DynamicVO)notasOrcamento.iterator().next();
        }
       
        return orcamentoVO;
    }
    
	/**
	 * Builds, without running, the query of requisitions linked to quote nuOrcamento, returning
	 * NUNOTA, the item's CODTPA and FATURAR and the header's CODPARC, ordered by NUNOTA. The
	 * subquery keeps only link rows whose requisition-item sequence equals the smallest sequence
	 * among all of the quote's links. A requisition with several linked items therefore appears
	 * once, provided it has an item at that sequence. The caller executes the query and releases
	 * it.
	 */
	private NativeSql buscaRequisicoes(BigDecimal nuOrcamento, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT TGFVAR.NUNOTA AS NUNOTA,TGFITE.CODTPA, TGFCAB.CODPARC, TGFITE.FATURAR");
		sql.appendSql(" FROM TGFVAR, TGFITE , TGFCAB ");
		sql.appendSql(" WHERE (TGFVAR.NUNOTA = TGFITE.NUNOTA AND TGFVAR.SEQUENCIA = TGFITE.SEQUENCIA AND TGFCAB.NUNOTA=TGFITE.NUNOTA) AND");
		sql.appendSql(" (TGFVAR.NUNOTAORIG = :NUNOTA AND TGFVAR.SEQUENCIA = (SELECT MIN(VAR.SEQUENCIA) FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = TGFVAR.NUNOTAORIG ))");
		sql.appendSql(" ORDER BY TGFVAR.NUNOTA");
		sql.setNamedParameter("NUNOTA", nuOrcamento);
		return sql;
	}
	
	/**
	 * Seller code of the authenticated user, used as CODVEND when approving.
	 */
	public BigDecimal getVendedorUsuLogado() throws Exception {
		return ComercialUtils.getVendedorUsuLogado(AuthenticationInfo.getCurrent().getUserID());
	}
}
