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

/**
 * Esta classe trata dos processos de Orçamento, Requisição com e sem Garantia
 * e dos relatórios que serão exibidos na Assis. Tecnica.
 */
public class AssistenciaTecnicaGarantiaHelper {
	// Tipo de parceiro a faturar busca pelo Parceiro Atendido ou O.S
	private static final String PARCEIRO_ATENDIDO = "A";
	private static final String PARCEIRO_OS = "O";
	// A classe EntityFacade contem as operações de insert, update, getDefaultValueObjectInstance...
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	// Parametros do sistema
	private int paramModOrcAssitTec;
	private int paramModReqProdComGar;
	private int paramModReqProdSemGar;
// Lista de relatórios configurada em parâmetro
	private Collection paramLisRelatoriosAssistencia;
// Utilizar Tipo de Atendimento Nos orçamentos de O.S	
	private boolean paramUtilizarTpaOrcOS;

	public AssistenciaTecnicaGarantiaHelper() throws Exception {
		inicializaParametros();
	}

	private void inicializaParametros() throws Exception {
		// Seta os parametros dentro das propriedades da classe
		paramModOrcAssitTec = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("os.modelo.orcamento.assistencia")).intValue();
		paramModReqProdComGar = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("os.modelo.requisicao.produtos.com.garantia")).intValue();
		paramModReqProdSemGar = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("os.modelo.requisicao.produtos.sem.garantia")).intValue();
		paramLisRelatoriosAssistencia = ListBuilder.buildNumericListFromParameter(
				(String) MGECoreParameter.getParameter("os.listar.modelos.relatorios.assistencia"));
		// The parameter must be set; a null value fails on unboxing and the constructor throws.
		paramUtilizarTpaOrcOS = ((Boolean) MGECoreParameter.getParameter("mge.os.utilizar.tipo.atendimento.orcamentos.de.os")).booleanValue();
	}

	/**
	 * Visualiza relatorio da parta Listar de relatorio da Tab de O.S
	 * 
	 */
	
	public byte[] visualizarRelatorio(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Seta o elemento atual pata que o conteudo (atributos, filhos...) possa ser acessado 
			Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nunota");
			BigDecimal nurfe = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "nurfe");
			BigDecimal numos = XMLUtils.getRequiredAttributeAsBigDecimal(relElem, "numos");
			Collection notas = new ArrayList();
			Map<String, Object> parameters = new HashMap();
			notas.add(nuNota);
			parameters.put("NUNOTA", nuNota);
			// Both warranty parameters start at zero, so the report receives them even when no
			// requisition of that kind exists.
			parameters.put("NUNOTAGAR", BigDecimal.ZERO);
			parameters.put("NUNOTANGAR", BigDecimal.ZERO);

			NativeSql sql = buscaRequisicoes(nuNota,jdbc);
			
			try {
				DynamicVO orcamentoVO = buscaOrcamento(numos);
				ResultSet rset = sql.executeQuery();
				
				while (rset.next()) {
					if(paramUtilizarTpaOrcOS) {
						// With the tipo-de-atendimento option on, the report parameter name is
						// built from the code, so CODTPA 3 gives "NUNOTA3". Rows come in ascending
						// NUNOTA, so a later requisition with the same CODTPA overwrites the
						// earlier one.
						parameters.put("NUNOTA"+rset.getBigDecimal("CODTPA"), rset.getBigDecimal("NUNOTA"));
					
					}
					else {
						// A requisition whose items have FATURAR "N" is the one with warranty,
						// matching the grouping used when the requisitions were generated.
						if (!"N".equals(rset.getString("FATURAR"))) {
							parameters.put("NUNOTANGAR", rset.getBigDecimal("NUNOTA"));
							
						} else {
							parameters.put("NUNOTAGAR", rset.getBigDecimal("NUNOTA"));
						}
					}
					notas.add(rset.getBigDecimal("NUNOTA"));
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
			
			// The budget comes first and each requisition follows. For budget 10 with requisitions
			// 11 and 12 this is a comma-separated list of 10, 11, 12.
			parameters.put("LISTA_NOTAS",
					StringUtils.getCollectionCommaSeparated(notas));
			DynamicVO relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
					new Object[] { nurfe });
			Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"),
					dwfEntityFacade);
			JasperPrint jp = modeloImpressao.buildJasperPrint(parameters, 
					jdbc.getConnection());
			return JasperExportManager.exportReportToPdf(jp);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	
	/**
	 * Desaprovar Orçamento, através da cabeça da nota. Lista as requisições referentes ao orçamento e exclui,
	 * depois recria o orçamento com o mesmo nunota e reinsere os seus itens.
	 * 
	 */
	
	public void desaprovarOrcamento(BigDecimal nunota, ServiceContext ctx) throws Exception {
		// Busca o cabeçalho do orçamento pelo nro unico da nota
		DynamicVO orcamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
		// Valida se o orçamento não esta aprovado, caso não esteja retorna uma mensagem de erro.
		if (!"L".equals(orcamentoVO.asString("STATUSNOTA"))) {
			throw new Exception("Orçamento não está aprovado!");
		}
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = buscaRequisicoes(nunota,jdbc);
			ResultSet rset = sql.executeQuery();
			
			// Recebe o resultado da consulta, pega o nunota e acessa através da getEntityFacade do dwff, e remove
			while (rset.next()) {
				// Requisitions are removed before the TGFVAR links and the budget header, so every
				// note generated from this budget is gone before the budget is rebuilt.
				dwfEntityFacade.removeEntity("CabecalhoNota", new Object[] { rset.getBigDecimal("NUNOTA") });
			}
		} finally {
			// encerra livrando os recursos usados.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		//Deleta da CompraVendavariosPedido os vínculos cuja nota de origem é o orçamento
		 dwfEntityFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ?",new Object[] { nunota }));
				
	
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		// Recebe a orcamentoVO e joga como collection na itemNotaList
		Collection<DynamicVO> itensOrcamentoList = orcamentoVO.asCollection("ItemNota");
// Clona a nota e seta o mesmo nunota para recriá-la
		DynamicVO newOrcamentoVO = orcamentoVO.buildClone();

		// The budget keeps its own NUNOTA, and the primary key is cleared so the inclusion below
		// treats it as a new header. The original header is therefore removed just before it, or
		// the two would share the same number.
		newOrcamentoVO.setProperty("NUNOTA", nunota);
		newOrcamentoVO.setPrimaryKey(null);
		newOrcamentoVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		newOrcamentoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		newOrcamentoVO.setProperty("DTNEG", hoje);
		newOrcamentoVO.setProperty("DTMOV", hoje);
		newOrcamentoVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		newOrcamentoVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
		newOrcamentoVO.setProperty("CODVEND", BigDecimal.ZERO);
		// Volta o status da nota para liberar alteração pela tela
		newOrcamentoVO.setProperty("STATUSNOTA", "A");
		// Exclui o cabeçalho original do orçamento
		dwfEntityFacade.removeEntity("CabecalhoNota", new Object[] { nunota });
		// Items read from the original VO before the removal are reinserted one by one with new
		// sequences. CODVEND stays zero until an approval sets the logged user's seller again.
		CACHelper cacHelper = new CACHelper();
		// Inclui o novo cabeçalho
		cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade,"CabecalhoNota", newOrcamentoVO, null, null));
		// Inicia o foreach
		Iterator ite = itensOrcamentoList.iterator();
		while (ite.hasNext()) {
			DynamicVO itemOrcamentoVO = (DynamicVO) ite.next();
			// Reinsere o item no orçamento recriado
			inserirItemRequisicao(itemOrcamentoVO, nunota, ctx);
		}
	}

	/**
	 * Aprova Orçamento: gera as requisições, altera o orçamento e confirma as notas numa transação;
	 * ao final processa as notas confirmadas.
	 * 
	 */
	public void aprovarOrcamento(final ServiceContext serviceCtx, final BigDecimal nunota) throws Exception {
		// A single rule bus is shared by every confirmation, so requested releases accumulate. The
		// check after each note sees those of all notes confirmed so far.
		BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		final Collection<BigDecimal> requisicoes = new ArrayList();
		final Map mRequisicoes = new HashMap();
		JapeSession.SessionHandle hnd = null;

		try {
			// Abre a sessão e executa o bloco em transação
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							DynamicVO orcamentoVO = (DynamicVO) AssistenciaTecnicaGarantiaHelper.this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
											new Object[] { nunota });
							// Valida a TOP do orçamento
							AssistenciaTecnicaGarantiaHelper.this.validacoesRequisicao(orcamentoVO);
							// Gera as requisições de acordo com as regras
							AssistenciaTecnicaGarantiaHelper.this.gerarRequisicoes(serviceCtx, orcamentoVO, requisicoes);
							// Inclui o próprio orçamento na lista de notas a confirmar
							requisicoes.add(nunota);
							// Altera o orçamento
							AssistenciaTecnicaGarantiaHelper.this.alterarOrcamento(serviceCtx, orcamentoVO);
							
							//Começa o foreach
							Iterator iterator = requisicoes.iterator();
							// The budget was appended after the requisitions, so it is confirmed
							// last. A pending release throws inside the transaction block, and the
							// whole approval fails.
							BigDecimal nota;
							//Enquanto tiver o caminho do iterator 
							while (iterator.hasNext()){
								//Armazena o valor do iterator 
								nota = (BigDecimal)iterator.next();	
								CACHelper cacHelper = new CACHelper();
								// Confirma a nota
								FinalWrapper cabState = cacHelper.confirmarNota(nota, bRegras, false);
								// Guarda o estado de cada nota confirmada para processá-la ao final do processo.
								mRequisicoes.put(nota, cabState);
								// Caso existam liberações pendentes retorna um erro...
								if (!bRegras.getLiberacoesSolicitadas().isEmpty()) {
									throw new Exception("Orçamento não foi aprovado pois existem liberações pendentes.");
									
								}
							}
						}

					});

			// Abre o iterator dentro do mRequisicoes
			Iterator ite = mRequisicoes.entrySet().iterator();
			// Confirmed notes are processed only after the transaction block ends. The map is a
			// HashMap, so this order need not match the confirmation order.
			while (ite.hasNext()) {
				
				Map.Entry entry = (Map.Entry)ite.next();
				BigDecimal nota = (BigDecimal) entry.getKey();
				CACHelper cacHelper = new CACHelper();
				FinalWrapper cabState = (FinalWrapper) mRequisicoes.get(nota);
				
				//Processa a nota confirmada
				cacHelper.processarNotaConfirmada(nota, bRegras, cabState);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera as requisições a partir dos itens do orçamento, agrupando pelo tipo de atendimento ou pelo campo FATURAR.
	 * 
	 */
	private void gerarRequisicoes(ServiceContext serviceCtx, DynamicVO orcamentoVO,
			Collection<BigDecimal> requisicoes) throws Exception {
		Collection<DynamicVO> itensOrcamentoList = orcamentoVO.asCollection("ItemNota");
		Map<String, DynamicVO> mrequisicoes = new HashMap();
		
// Inicia Foreach
		Iterator ite = itensOrcamentoList.iterator();
		
		// Enquanto tiver o next faz o seguinte :
		while (ite.hasNext()) {
			DynamicVO itemOrcamentoVO = (DynamicVO) ite.next();
			
			//Cria variáveis para segurar as requisições e a chave
			DynamicVO requisicaoVO = null;
			String chave = null;
			
			//Define a chave de agrupamento de acordo com a lógica de Tipos de atendimento ou Faturar
			if(paramUtilizarTpaOrcOS) {
				// Items are grouped into one requisition per key. A null CODTPA becomes the key
				// "0", but the header call below receives the raw null and throws "Tipo de
				// Atendimento nulo!".
				chave = BigDecimalUtil.getValueOrZero(itemOrcamentoVO.asBigDecimal("CODTPA")).toString(); 
			}else {
				// FATURAR "N" selects the warranty requisition. Any other value, including null
				// (key ""), goes without warranty. Distinct keys such as "" and "S" still create
				// separate requisitions.
				chave = StringUtils.getNullAsEmpty(itemOrcamentoVO.asString("FATURAR"));
			}
			
			// Caso ainda não exista requisição para a chave, insere o cabecalho da requisição
			if (mrequisicoes.get(chave) == null) {
				BarramentoRegra bRegras = null;
				// When the tipo de atendimento has no model, the item is skipped and no key is
				// stored. Each later item with the same CODTPA repeats the lookup and is skipped
				// again.
				if(paramUtilizarTpaOrcOS) {
					// Tenta preencher o cabeçalho do Tipo de atendimento, 
					bRegras = inserirCabecalhoRequisicao(orcamentoVO.asBigDecimal("NUMOS"), itemOrcamentoVO.asBigDecimal("CODTPA"), serviceCtx, true);
					//Caso este tipo de atendimento não tenha modelo de nota, ignora o item
					if(bRegras == null) {
						//continua para o próximo
						continue;
					}
				}else {
					// Insere um cabeçalho de requisição com ou sem garantia para a O.S
					bRegras = inserirCabecalhoRequisicao(orcamentoVO.asBigDecimal("NUMOS"),
							"N".equals(chave), serviceCtx, true);
				}
				
				PrePersistEntityState prePersistEntityState = bRegras.getState();
				requisicaoVO = prePersistEntityState.getNewVO();
				requisicoes.add(requisicaoVO.asBigDecimal("NUNOTA"));
				
				//Joga a chave (Faturar ou Tipo de Atendimento) e a
				//requisicaoVO acima no Map
				mrequisicoes.put(chave, requisicaoVO);
				
			} else {
				// Reaproveita a requisição já criada para a chave
				requisicaoVO = (DynamicVO)mrequisicoes.get(chave);
			}
			
			//Insere os itens
			DynamicVO itemRequisicaoVO = inserirItemRequisicao(itemOrcamentoVO, requisicaoVO.asBigDecimal("NUNOTA"), serviceCtx);
			
			//Vincula o item do orçamento ao item da requisição (TGFVAR)
			inserirTGFVAR(itemOrcamentoVO, itemRequisicaoVO);
		}
	}

	/**
	 * Altera o orçamento para aprovar o mesmo.
	 * 
	 */
	private void alterarOrcamento(ServiceContext ctx, DynamicVO orcamentoVO) throws Exception {
		
		orcamentoVO.setProperty("CODVEND", getVendedorUsuLogado());
		// When this parameter is true, PENDENTE is left as the TOP set it.
		boolean ficaPendentePelaTOP = MGECoreParameter.getParameterAsBoolean("os.orcamento.pendente.conforme.top");
		if (!ficaPendentePelaTOP) {
			orcamentoVO.setProperty("PENDENTE", "N");
		}

		PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade,"CabecalhoNota", orcamentoVO);
		PersistentLocalEntity orcamentoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { orcamentoVO.asBigDecimal("NUNOTA") });
		// The existing entity is attached so the central updates the budget instead of inserting a
		// new header.
		cabState.setEntity(orcamentoEntity);
		CACHelper cacHelper = new CACHelper();
		BarramentoRegra bRegrasCab =  cacHelper.incluirAlterarCabecalho(ctx, cabState);
		orcamentoVO = (DynamicVO)bRegrasCab.getState().getEntity().getValueObject();
	}

	/**
	 * Recebe a numos e garantia, caso garantia seja verdadeira puxa o modelo de acordo com a garantia 
	 *  
	 */
	private BarramentoRegra inserirCabecalhoRequisicao(BigDecimal numOS, boolean garantia, ServiceContext serviceCtx,
			boolean aprovando) throws Exception {
		String nomeModeloRequisicao;
		int valorModeloRequisicao;
		if (garantia) {
			// Caso a variável de garantia seja verdadeira preenche as variáveis com os parâmetros do sistema.
			nomeModeloRequisicao = "MODREQCOMGAR";
			valorModeloRequisicao = paramModReqProdComGar;
		} else {
			nomeModeloRequisicao = "MODREQSEMGAR";
			valorModeloRequisicao = paramModReqProdSemGar;
		}

		// A missing parameter becomes 0 in the constructor, so this also covers an unset model.
		if (valorModeloRequisicao == 0) {
			// Caso Zero... retorna mensagem de erro
			throw new Exception("O modelo de requisição '" + nomeModeloRequisicao + "' não pode ser zero.");
		}

		PersistentLocalEntity modeloRequisicaoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { Integer.valueOf(valorModeloRequisicao) });
		DynamicVO modeloRequisicaoVO = (DynamicVO) modeloRequisicaoEntity.getValueObject();
		// A warranty requisition bills the O.S partner (CODPARC); one without warranty bills the
		// attended partner (CODPARCATEND).
		DynamicVO ordemServicoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOS });
		// Insere o cabeçalho a partir do modelo e retorna o barramento de regras
		return inserirCabecalhoNota(modeloRequisicaoVO, ordemServicoVO, garantia
				? ordemServicoVO.asBigDecimal("CODPARC") : ordemServicoVO.asBigDecimal("CODPARCATEND"), serviceCtx,
				aprovando, false);
	}

	/**
	 * Recebe o numOS do orçamento, e o codtpa , caso Tipo de atendimento codtpa seja nulo
	 * mensagem de erro 'Tipo de Atendimento nulo'  
	 */
	private BarramentoRegra inserirCabecalhoRequisicao(BigDecimal numOS, BigDecimal codTpa, ServiceContext serviceCtx,
			boolean aprovando) throws Exception {
		if (codTpa == null) {
			throw new Exception("Tipo de Atendimento nulo!");
		}

		DynamicVO tipoAtendimentoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoAtendimento", codTpa);
		// A model of 0 returns null, which the caller uses to skip the item.
		if (tipoAtendimentoVO.asInt("MODELO") == 0) {
			return null;
		}

		// CODPARCFAT must be "O" (O.S partner) or "A" (attended partner). A null value fails here,
		// and any other value fails below.
		if (tipoAtendimentoVO.asString("CODPARCFAT") == null) {
			throw new Exception("Parceiro para faturamento não configurado no Tipo de atendimento!");
		}

		DynamicVO modeloRequisicaoVO = null;
		try {
			// A missing model note is rethrown with the tipo de atendimento description and the
			// model number.
			PersistentLocalEntity modeloRequisicaoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { tipoAtendimentoVO.asBigDecimal("MODELO") });
			modeloRequisicaoVO = (DynamicVO) modeloRequisicaoEntity.getValueObject();
		} catch (Exception e) {
			throw new Exception("Modelo de nota definido no Tipo de Atendimento "+ tipoAtendimentoVO.asString("DESCRICAO")
							+ " não existe: " + tipoAtendimentoVO.asInt("MODELO"));
		}

		DynamicVO ordemServicoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOS });
		BigDecimal codParc = null;
		//Constante 'O': fatura para o parceiro da O.S
		if (PARCEIRO_OS.equals(tipoAtendimentoVO.asString("CODPARCFAT"))) {
			codParc = ordemServicoVO.asBigDecimal("CODPARC");
		} //Constante 'A': fatura para o parceiro atendido
		else if (PARCEIRO_ATENDIDO.equals(tipoAtendimentoVO.asString("CODPARCFAT"))) {
			codParc = ordemServicoVO.asBigDecimal("CODPARCATEND");
		} else {
			//Caso Tipo de parceiro a faturar seja diferente do definido dentro das constantes
			throw new Exception("Erro interno: Tipo de Parceiro a faturar desconhecido: "
							+ tipoAtendimentoVO.asString("CODPARCFAT"));
		}

		return inserirCabecalhoNota(modeloRequisicaoVO, ordemServicoVO, codParc, serviceCtx, aprovando, false);
	}

	/**
	 * Recebe a tabela modeloRequisicao, ordemServicoVO, código do parceiro... 
	 *   
	 */
	private BarramentoRegra inserirCabecalhoNota(DynamicVO notaModeloVO, DynamicVO ordemServicoVO, BigDecimal codParc,
			ServiceContext ctx, boolean aprovando, boolean orcamento) throws Exception {
		//Valida a nota modelo
		validacoesNotaModelo(notaModeloVO, orcamento);
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		//Faz um clone através da notaModelo
		DynamicVO newNotaVO = notaModeloVO.buildClone();
		// TOP da nota modelo
		DynamicVO topVO = notaModeloVO.asDymamicVO("TipoOperacao");

		// NUNOTA and the key are cleared so the central assigns a new number to the cloned
		// template.
		newNotaVO.setProperty("NUNOTA", null);
		newNotaVO.setPrimaryKey(null);
		newNotaVO.setProperty("CODPARC", codParc);
		newNotaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		newNotaVO.setProperty("DTNEG", hoje);
		newNotaVO.setProperty("DTMOV", hoje);
		newNotaVO.setProperty("DTENTSAI", hoje);
		newNotaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		newNotaVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
		// On approval the seller is the logged user's, not the template's.
		newNotaVO.setProperty("CODVEND", aprovando ? getVendedorUsuLogado() : notaModeloVO.asBigDecimal("CODVEND"));
		newNotaVO.setProperty("CIF_FOB", "F");
		newNotaVO.setProperty("NUMOS", ordemServicoVO.asBigDecimal("NUMOS"));
		newNotaVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
		// Caso for um orçamento 
		if (orcamento) {
			// Se estiver aprovando caso pertença ao orçamento coloca a nota como N Pendente
			newNotaVO.setProperty("PENDENTE", aprovando ? "N" : topVO.asString("PENDENTE"));
		} else {
			// Requisitions created on approval stay pending ("S"). An approving budget is set to
			// "N", and otherwise the TOP's PENDENTE value is used. Requisitions always reach here
			// with aprovando true and new budgets with false.
			newNotaVO.setProperty("PENDENTE", aprovando ? "S" : topVO.asString("PENDENTE"));
		}

		// The company is taken from the O.S contract only when one exists; otherwise the
		// template's CODEMP stays.
		DynamicVO contratoVO = (DynamicVO) ordemServicoVO.asDymamicVO("Contrato");
		if (contratoVO != null) {
			newNotaVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
			newNotaVO.setProperty("CODEMPNEGOC", contratoVO.asBigDecimal("CODEMP"));
		}
		CACHelper cacHelper = new CACHelper();
		// Inclui o cabeçalho
		BarramentoRegra bregras = cacHelper.incluirAlterarCabecalho(ctx,
						PrePersistEntityState.build(this.dwfEntityFacade, "CabecalhoNota", newNotaVO, null, null));

		return bregras;
	}

	/**
	 * Recebe o item e o nunota, para realizar a gravação dos mesmos com uma nova sequência
	 *   
	 */
	private DynamicVO inserirItemRequisicao(DynamicVO itemVO, BigDecimal nunota, ServiceContext serviceCtx)
			throws Exception {
		DynamicVO itemRequisicaoVO = itemVO.buildClone();
		//Preenche o itemRequiscaoVO com as propriedades necessárias 
		itemRequisicaoVO.setProperty("NUNOTA", nunota);
		// SEQUENCIA and the key are cleared so the central assigns the next sequence on the target
		// note.
		itemRequisicaoVO.setProperty("SEQUENCIA", null);
		itemRequisicaoVO.setPrimaryKey(null);
		CACHelper cacHelper = new CACHelper();
		//Campos da entidade ItemNota
		Map<?, ?> fieldsByName = this.dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getAllFieldsByName();
		// The item XML is limited to the ItemNota entity fields, upper-cased, so properties
		// outside the entity are not sent.
		Collection camposItens = new ArrayList();
		//itera os campos itens do fieldByName
		for (Iterator<?> ite = fieldsByName.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry) ite.next();
			camposItens.add(((String) entry.getKey()).toUpperCase());
		}
		//Monta o elemento XML do item 
		Element itemEl = ValueObjectManager.getSingleton().buildElementFromValueObject(itemRequisicaoVO, true, "item", StringUtils.getCollectionCommaSeparated(camposItens));
		Element itensEl = new Element("itens");
		// Only one item goes in, and the first primary key reported back is taken as it. Its
		// values are NUNOTA then SEQUENCIA, so index 1 is the new sequence. The item is then
		// re-read so persisted fields such as QTDNEG are available.
		itensEl.addContent(itemEl);
		//Inclui o item pela central, obtendo os dados do Barramento
		BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nunota, serviceCtx, itensEl, false);
		//PK recebe os itens envolvidos ou pksEnvolvidas
		EntityPrimaryKey key = (EntityPrimaryKey) dadosBarramento.getPksEnvolvidas().iterator().next();
		//A sequência é o valor de índice 1 da PK
		BigDecimal sequencia = (BigDecimal) key.getValues()[1];
		
		// Busca o ItemNota gravado pela chave composta NUNOTA e Sequência
		itemRequisicaoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nunota, sequencia});
		// Retorna o itemRequisicaoVO
		return itemRequisicaoVO;
	}

	private void inserirTGFVAR(DynamicVO itemVO, DynamicVO itemRequisicaoVO) throws Exception {
		//Utiliza a CompraVendavariosPedido 
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido","this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTA = ? AND this.SEQUENCIA = ?", 
						
				new Object[]{itemVO.asBigDecimal("NUNOTA"), 
					itemVO.asBigDecimal("SEQUENCIA"), 
					itemRequisicaoVO.asBigDecimal("NUNOTA"),
						itemRequisicaoVO.asBigDecimal("SEQUENCIA")});
		
		//Recebe o resultado da consulta finder 
		Collection conVariosPedidos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Cria o vínculo caso ainda não exista 
		if (conVariosPedidos.isEmpty()) {
			// The link is created only when the same origin/destination pair is not yet present,
			// so repeated calls do not duplicate it. QTDATENDIDA copies the requisition item's
			// QTDNEG.
			DynamicVO variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
			variosPedidosVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
			variosPedidosVO.setProperty("SEQUENCIAORIG", itemVO.asBigDecimal("SEQUENCIA"));
			variosPedidosVO.setProperty("NUNOTA", itemRequisicaoVO.asBigDecimal("NUNOTA"));
			variosPedidosVO.setProperty("SEQUENCIA", itemRequisicaoVO.asBigDecimal("SEQUENCIA"));
			variosPedidosVO.setProperty("QTDATENDIDA", itemRequisicaoVO.asBigDecimal("QTDNEG"));
			
			//Cria a entidade no DWFF 
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
		}
	}

	public BarramentoRegra inserirOrcamento(ServiceContext ctx, BigDecimal numOS) throws Exception {
		//Caso não seja preenchido o modelo de orçamento mensagem de erro
		DynamicVO newOrcamentoVO = null;
		BarramentoRegra bregras = null;
		// The model parameter is checked before the O.S is read.
		if (paramModOrcAssitTec == 0) {
			throw new Exception(
					"Utiliza parâmetro 'USAPARCATEND' e modelo de orçamento 'MODORCASSITTEC' não pode ser zero.");
		}
		DynamicVO ordemServicoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOS });
		//Caso receba o Parceiro atendido verifica se existe ...
		if (ordemServicoVO.asBigDecimal("CODPARCATEND") != null) {
			//Busca o orçamento da <numOS>
			DynamicVO orcamentoVO = buscaOrcamento(numOS);
			//Busca a nota modelo de orçamento definida em parâmetro
			DynamicVO modeloOrcamentoVO = (DynamicVO) this.dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { Integer.valueOf(paramModOrcAssitTec) });
			// Um orçamento ainda sem requisição vinculada é buscado pela O.S e pela TOP do modelo
			if (orcamentoVO == null) {
				Collection orcamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
						"this.NUMOS = ? AND this.CODTIPOPER = ? AND this.NUNOTA <> ?",
						new Object[] { numOS, modeloOrcamentoVO.asBigDecimal("CODTIPOPER"), modeloOrcamentoVO.asBigDecimal("NUNOTA") }));
				if (!orcamentos.isEmpty()) {
					orcamentoVO = (DynamicVO) orcamentos.iterator().next();
				}
			}
			//Caso seja nulo
			if (orcamentoVO == null) {
				//Insere o cabeçalho do orçamento a partir do modeloOrcamentoVO 
				bregras = inserirCabecalhoNota(modeloOrcamentoVO, ordemServicoVO,
						ordemServicoVO.asBigDecimal("CODPARCATEND"), ctx, false, true);
			}
		} else {
			// Mensagem de erro, caso esteja vazio, no processamento
			throw new IllegalStateException("Não é possível gerar o orçamento com parceiro atendido igual a ZERO.");
		}
		// Retorna o objeto Barramento de Regra 
		return bregras;
	}

	//Monta o elemento com os relatórios configurados 
	public Element getRelatorios() throws Exception {
		return buildElementFromCollection(paramLisRelatoriosAssistencia);
	}

	//Retorna o parceiro atendido da O.S
	public BigDecimal getParceiroAtendido(BigDecimal numOS) throws Exception {
		DynamicVO ordemServicoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOS });
		return ordemServicoVO.asBigDecimal("CODPARCATEND");
	}

	private Element buildElementFromCollection(Collection relatorios) throws Exception {
		Iterator iterator;
		// An empty configured list yields a "semrelatorio" element instead of an empty
		// "relatorios".
		if (relatorios.isEmpty()) {
			return new Element("semrelatorio");
		}
		//"relatorios" novo elemento 
		Element relatoriosElem = new Element("relatorios");
		
		for (iterator = relatorios.iterator(); iterator.hasNext();) {
			//Recebe o relatórios na forma BigDecimal
			BigDecimal nurfe = (BigDecimal) iterator.next();
			//Cria um novo elemento dentro do loop 
			Element relatorioElement = new Element("relatorio");
			//Recebe via Util
			XMLUtils.setAttibuteValue(relatorioElement, "nurfe", nurfe);
			// Busca o relatório pelo NuRFe
			DynamicVO relVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { nurfe });
			XMLUtils.setAttibuteValue(relatorioElement, "descricao", relVO.asString("DESCRICAO"));
			//Inseri as informações sobre os relatórios
			relatoriosElem.addContent(relatorioElement);
		}
		return relatoriosElem;
	}

	/**
	 * Runs on the budget before any requisition is generated, so a TOP with e-mails blocks
	 * approval early.
	 */
	private void validacoesRequisicao(DynamicVO requisicaoVO) throws Exception {
		// TOP da requisição
		DynamicVO topVO = requisicaoVO.asDymamicVO("TipoOperacao");
		//Carrega todo o e-mail da TGFTOP obj tipoOperação
		if (!topVO.asCollection("EmailTOP").isEmpty()) {
			throw new Exception("A aba E-mail da top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada na nota '"
					+ requisicaoVO.asBigDecimal("NUNOTA") + "'\n"
					+ "não pode estar preenchida para enviar e-mail na confirmação!");
		}
	}

	private void validacoesNotaModelo(DynamicVO modeloVO, boolean orcamento) throws Exception {
		//Cria um Obj e recebe o modeloVO
		DynamicVO topVO = modeloVO.asDymamicVO("TipoOperacao");
		// Cria um Obj e recebe via TipoNegociacao a TPV
		DynamicVO tpvVO = modeloVO.asDymamicVO("TipoNegociacao");
		//Caso seja uma Top que emita NFe retorna uma mensagem de erro.
		if (ComercialUtils.ehTopNFE(modeloVO)) {
			throw new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "' não pode ser NFe!");
		}

		if (ComercialUtils.ehTopNFSE(modeloVO)) {
			throw new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "' não pode ser NFSe!");
		}
		// Caso a TPO emita nota retorna uma Exception 
		if ("S".equals(topVO.asString("EMITENOTA"))) {
			throw new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "' não pode imprimir na confirmação!");
		}

		 // Caso a top imprimir a boleta e a TPV imprimir também, retorna a mensagem dizendo
		if (("S".equals(topVO.asString("EMITEBOLETA"))) && ("S".equals(tpvVO.asString("EMITEBOLETA")))) {
			throw new Exception("A opção 'Imprimir Boleta/Duplicata' da top '" + topVO.asBigDecimal("CODTIPOPER")
					+ "' e do tipo de negociação '" + tpvVO.asBigDecimal("CODTIPVENDA") + "', utilizados no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "',\n" + "não podem imprimir boleto na confirmação!");
		}
		 // Caso a aba E-mail da top estiver preenchida retorna uma mensagem de erro 
		if (!topVO.asCollection("EmailTOP").isEmpty()) {
			throw new Exception("A aba E-mail da top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "'\n"
					+ "não pode estar preenchida para enviar e-mail na confirmação!");
		}
		//Retorna mensagem de erro, caso seja orçamento e a TOP não deixe a nota pendente
		if ((orcamento) && ("N".equals(StringUtils.getNullAsEmpty(topVO.asString("PENDENTE"))))) {
			throw new Exception("A top '" + topVO.asBigDecimal("CODTIPOPER") + "' utilizada no modelo '"
					+ modeloVO.asBigDecimal("NUNOTA") + "' deve estar com a opção 'A nota fica pendente' marcada.");
		}
	}

	/**
	 * The budget is found as the origin note of a TGFVAR link whose header carries this NUMOS. A
	 * budget with no linked requisition is not found. The subquery is compared with "=", so it
	 * must yield at most one number.
	 */
	private DynamicVO buscaOrcamento(BigDecimal numOS) throws Exception {
		//Interpretação do Banco do Finder da entidade cabeça da nota (CabecalhoNota) 
		FinderWrapper finder = new FinderWrapper("CabecalhoNota",
				"this.NUNOTA = (SELECT DISTINCT VAR.NUNOTAORIG FROM TGFVAR VAR, TGFCAB CAB WHERE VAR.NUNOTAORIG = CAB.NUNOTA AND CAB.NUMOS = ?)",
				new Object[] { numOS });
		//Cria uma coleção das notas de acordo com o finder já tratado 
		Collection notasOrcamento = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		DynamicVO orcamentoVO = null;
		//Caso não esteja vazio pega a primeira nota
		if (!notasOrcamento.isEmpty()) {
			orcamentoVO = (DynamicVO) notasOrcamento.iterator().next();
		}
		return orcamentoVO;
	}

	private NativeSql buscaRequisicoes(BigDecimal nuOrcamento, JdbcWrapper jdbc) throws Exception {
		//NativeSql recebe o JdbcWrapper
		NativeSql sql = new NativeSql(jdbc);
		//Busca as requisições vinculadas ao orçamento pela TGFVAR
		sql.appendSql(" SELECT TGFVAR.NUNOTA AS NUNOTA,TGFITE.CODTPA, TGFCAB.CODPARC, TGFITE.FATURAR");
		sql.appendSql(" FROM TGFVAR, TGFITE , TGFCAB ");
		sql.appendSql(
				" WHERE (TGFVAR.NUNOTA = TGFITE.NUNOTA AND TGFVAR.SEQUENCIA = TGFITE.SEQUENCIA AND TGFCAB.NUNOTA=TGFITE.NUNOTA) AND");
		// This keeps only links whose destination SEQUENCIA equals the smallest destination
		// sequence among all links from this budget. That gives one row per requisition when each
		// requisition's first linked item has that same sequence. A requisition without such an
		// item is not returned.
		sql.appendSql(
				" (TGFVAR.NUNOTAORIG = :NUNOTA AND TGFVAR.SEQUENCIA = (SELECT MIN(VAR.SEQUENCIA) FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = TGFVAR.NUNOTAORIG ))");
		// Ascending order makes the highest NUNOTA the last value written for a report parameter.
		sql.appendSql(" ORDER BY TGFVAR.NUNOTA");
		//Parâmetro com o número único do orçamento 
		sql.setNamedParameter("NUNOTA", nuOrcamento);
		return sql;
	}

	//Retorna o vendedor do usuário logado
	public BigDecimal getVendedorUsuLogado() throws Exception {
		return ComercialUtils.getVendedorUsuLogado(AuthenticationInfo.getCurrent().getUserID());
	}
}
