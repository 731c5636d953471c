package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DynamicEntityScriptRunner;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class FaturamentoApontamentoHelper {
	
	@SuppressWarnings("serial")
	public static class ObjetoApontamento {
		private String          id;
		private String          nomeTabela;
		/**
		 * Keyed by the service group key built in agruparApontamentosPorObjeto.
		 */
		private Map				servicos = new HashMap();
		/**
		 * Rows whose IDLINHAPAI is this object's id, ordered by IDLINHA.
		 */
		private Collection		filhos;
		private DynamicVO		objDataVO;
	}
	
	/**
	 * Classe utilizada na formula para marcar que determinado apontamento deve ser faturado
	 */
	@SuppressWarnings("serial")
	public static class ResultadoFormula implements Serializable {
		
		/**
		 * Utilizado opcionalmente na formula. Se definido, este apontamento não será considerado para faturamento
		 */
		public boolean ignorar;
		
		/**
		 * Quantidade a ser faturada (utilizado em 'addServico')
		 */
		public double qtd;
		
		/**
		 * Código do serviço a ser faturado (utilizado em 'addServico')
		 */
		public int servico;
		
		private Collection	listaSaida = new ArrayList();
		
		public ResultadoFormula() {
		}
		
		/**
		 * Reseta todos atributos
		 */
		public void reset() {
			ignorar = false;
			qtd = 0; 
			servico = 0;
			listaSaida.clear();
		}
		
		/**
		 * Informa que deve ser gerado um apontamento para 'codServ'
		 * @param codServ Código do novo serviço
		 * @param qtd Quantidade a ser considerada para o novo serviço
		 */
		public void addServico(int codServ, double qtd) {
			SaidaServico item = new SaidaServico();
			
			item.codServico = codServ; 
			item.qtd = qtd;
			
			listaSaida.add(item);
		}
	}
	
	@SuppressWarnings("serial")
	public static class EntradaFormula implements Serializable {
		
		/**
		 * Define a instância da entidade do objeto do Projeto
		 */
		public Object		objeto;
		
		/**
		 * Volume do serviço
		 */
		public String 		volume;
		
		/**
		 * Informações adicionais sobre a amostra (caso exista uma ou mais coletas de amostras)
		 */
		public Amostra[] amostra;
		
		/**
		 * Instâncias de todos os filhos do objeto do projeto
		 */
		public Object[] filhos;
		
		/**
		 * Quantidade total do apontamento deste servico
		 */
		public double qtd;
		
		/**
		 * Quantidade do serviço faturado anteriormente
		 */
		public double qtdFat;
		
		/**
		 * Código do serviço
		 */
		public int servico;
	}
	
	/**
	 * Informações adicionais sobre a amostra, caso exista uma ou mais coletas de amostras
	 */
	public static class Amostra {
		
		/**
		 * Verdadeiro se a amostra for de água
		 */
		public boolean agua;
		
		/**
		 * Verdadeiro se a amostra for de fase
		 */
		public boolean fase;
		
		/**
		 * Verdadeiro se a amostra for de solo
		 */
		public boolean solo;
		
		/**
		 * Profundidade final da coleta da amostra
		 */
		public double profFinal;
		
		/**
		 * Profundidade inicial da coleta da amostra
		 */
		public double profInicial;
		
		/**
		 * Número de identificação da amostra
		 */
		public int nuAmostra;
		
		/**
		 * Tipos de análise que estão sendo realizadas nesta amostra
		 */
		public int[] tipoAnalise;
		
		/**
		 * Verifica se possui o tipo de análise informada em 'codTipAna'.
		 * @param codTipAna Código do tipo de análise
		 * @return Verdadeiro se possui o tipo de análise
		 */
		public boolean possuiAnalise(int codTipAna) {
			// An unset list means no analysis matches.
			if (tipoAnalise==null) {
				return false;
			}
			for (int i=0;i<tipoAnalise.length;i++) {
				if (tipoAnalise[i]==codTipAna) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	@SuppressWarnings("serial")
	private static class SaidaServico {
		int			codServico;
		double	qtd;
	}

	@SuppressWarnings("serial")
	private static class ServicoApontamento {
		private BigDecimal			codServ;
		private Collection			apontamentos; 
		private Collection			coletasAmostra;
		private ObjetoApontamento	obj;
		private String				codVol;
		private double				totQtdServ;
		private double				totQtdServFat;
		
		public ServicoApontamento(BigDecimal codServ, String codVol) {
			this.codServ = codServ;
			this.codVol = codVol;
			this.apontamentos = new ArrayList();
		}
	}
	
	public static interface FormulaEvalCallBack {
		/**
		 * Este método é executado para cada servico de um apontamento, após a execução de uma fórmula
		 * @param codServico Código do serviço
		 * @param qtd Quantidade
		 * @param vlrUnit Valor unitário
		 * @param apontamentos Registros de apontamentos a serem considerados neste serviço
		 * @param objetoApontamento Objeto do projeto que possui o serviço
		 * @throws Exception
		 */
		public void onResult(BigDecimal codServico, double qtd, double vlrUnit, Collection apontamentos, ObjetoApontamento objetoApontamento) throws Exception;
	}
	
	/**
	 * Recebe o código e, opcionalmente, a sequência do apontamento RM e recupera os objetos do projeto aos quais o RM
	 * teve os itens apontados. 
	 * @param nuRM codigo do apontamento RM
	 * @param sequencia sequencia do apontamento RM
	 * @return Retorna um mapa indexado pelo nome da tabela do objeto, como chave, e o valor é o conjunto de ids dos objetos. 
	 * @throws Exception
	 */
	public static Map getObjetosRM(BigDecimal nuRM, BigDecimal sequencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection arms = null;
		if ( sequencia != null )
			arms = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FaturamentoItemApontamento", "this.NURM = ? and this.SEQUENCIA = ?", new Object[] {nuRM, sequencia} ));	
		else arms = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FaturamentoItemApontamento", "this.NURM = ?", new Object[] {nuRM} ));
		Map faturamentoPorTabela = new HashMap();
		Iterator ite = arms.iterator();
		while (ite.hasNext()) {
			DynamicVO fatItemApontaVO = (DynamicVO) ite.next(); 
			DynamicVO itemApontaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemApontamento", new Object[]{fatItemApontaVO.getProperty("NUAPONTA"),fatItemApontaVO.getProperty("NUMITEM")});
			String nomeTabela = (String) itemApontaVO.getProperty("NOMETAB");
			String idObjeto = (String) itemApontaVO.getProperty("IDOBJETO");
			Set objetos = (Set) faturamentoPorTabela.get(nomeTabela); 
			if (objetos==null) {
				objetos = new HashSet();
				faturamentoPorTabela.put(nomeTabela,objetos);
			}
			objetos.add(idObjeto);
		}		
		return faturamentoPorTabela;
	}	
	
	/**
	 * Recebe um mapa de objetos do Projeto para um determinado projeto, para o qual, devem ser atualizados os registros de PrevisaoFaturamento.
	 * O mapa deve ser indexado pelo nome da tabela do objeto, como chave, e valor é uma coleção contendo os ids associados na tabela do JAPE.
	 * Para cada ID relacionado na coleção, deve existir um registro na instância "INS_" + nome da tabela. 
	 * @param objetos Mapa de objetos do projeto, indexado pelo nome da tabela
	 * @param codProjeto Código do Projeto 
	 * @throws Exception
	 */
	public static void atualizaPrevisaoFaturamento(Map objetos, BigDecimal codProjeto) throws Exception{
		 JdbcWrapper jdbc = null;
		 try{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfEntityFacade.getJdbcWrapper();
	         jdbc.openSession();
	         Collection apontamentosPK = new ArrayList();
	         // The arguments are set per table, once the keys of that table are known.
	         FinderWrapper finderRemove =  new FinderWrapper("PrevisaoFaturamento", "this.CODPROJ = ? and this.NOMETAB = ? and this.IDOBJETO inCollection[]",(Object[]) null); 
	        	// Itera nas instâncias dos objetos do projeto
		         Iterator ite = objetos.entrySet().iterator();
		         while (ite.hasNext()) {
		        	 Map.Entry entry = (Map.Entry)ite.next();
		        	 Collection ids = (Collection)entry.getValue();
		        	 String nomeTabela = (String)entry.getKey();
		        	 String nomeInstancia = "INS_"+nomeTabela;
		        	 Map objetosProcessados = new HashMap();	 
		        	 // Monta a query para recuperar os apontamentos relacionados a chave do objeto do projeto
		        	 StringBuffer buf = new StringBuffer();
					 buf.append(" SELECT");
					 buf.append(" IAP.NUAPONTA,");
					 buf.append(" IAP.NUMITEM");
					 buf.append(" FROM");
					 buf.append(" TAPIAP IAP");
					 buf.append(" INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = IAP.NUAPONTA)");
					 buf.append(" INNER JOIN {tabelaAdicional} TAB ON (TAB.CODPROJ = MAP.CODPROJ AND TAB.IDLINHA = IAP.IDOBJETO)");
					 buf.append(" WHERE");
					 buf.append(" IAP.NOMETAB = ? AND");
					 buf.append(" (IAP.IDOBJETO = ? OR TAB.IDLINHAPAI = ?) AND");
					 buf.append(" MAP.CODPROJ = ? AND");
					 // Leaves out items already present in TAPARM. Only items not yet counted by
					 // buscaQtdServicoFaturado feed the forecast.
					 buf.append(" NOT EXISTS(SELECT 1 FROM TAPARM ARM WHERE ARM.NUAPONTA = IAP.NUAPONTA AND ARM.NUMITEM = IAP.NUMITEM)");
					 // The table name is placed into the text, because a table cannot be a bind
					 // parameter.
					 StringUtils.replaceString("{tabelaAdicional}", nomeTabela, buf, true);
					 PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
					 // Itera nas chaves dos objetos para recuperar os apontamentos que serão utilizados para o calculo da previsao do faturamento
					 Iterator iteIds = ids.iterator();
					 while (iteIds.hasNext()) {
						 DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, new Object[] {codProjeto, iteIds.next()});
					     // Children are reduced to their parent's key. Siblings share one query,
					     // and the query's IDLINHAPAI branch brings in the items of all children.
					     String chave = (String) vo.getProperty("IDLINHAPAI");
					     if (chave == null) {
					    	 chave = (String) vo.getProperty("IDLINHA");
					     }
					     if (!objetosProcessados.containsKey(chave)) {
					    	 pstm.setString(1, nomeTabela);
							 pstm.setString(2, chave);
							 pstm.setString(3, chave);
							 pstm.setBigDecimal(4, codProjeto);
							 ResultSet rset = pstm.executeQuery();	
							 while (rset.next()) {
								 EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{rset.getBigDecimal(1),rset.getBigDecimal(2)});
					   	         apontamentosPK.add(key);
							 }
							 objetosProcessados.put(chave,chave);
					     }
					 }
					 if (!objetosProcessados.isEmpty()) {
						// Existing forecasts for the processed keys are removed before any
						// callback runs. The callback adds QTDNEG to a row it finds, so a leftover
						// row would be counted twice.
						finderRemove.setFinderArguments(new Object[] {codProjeto, nomeTabela, objetosProcessados.values()});
	     	        	dwfEntityFacade.removeByCriteria(finderRemove);
					 }
		         }
		     
		         // processaFormulaApontamentos rejects an empty collection, so nothing is
		         // recomputed when no pending items were found.
		         if (!apontamentosPK.isEmpty()) {
		     		processaFormulaApontamentos(apontamentosPK, codProjeto, new Timestamp(TimeUtils.getToday()), new FaturamentoApontamentoHelper.FormulaEvalCallBack() {
		     			public void onResult(BigDecimal codServ, double qtd, double vlrUnit, Collection apontamentos, ObjetoApontamento obj) throws Exception {
		        	        PersistentLocalEntity entity = null; 
		        	        DynamicVO previsaoVO = null;
							 try {
								 // A FinderException means no row exists yet for project, table,
								 // object and service, and one is created below.
								 entity = dwfEntityFacade.findEntityByPrimaryKey("PrevisaoFaturamento", new Object[] {codProjeto,obj.nomeTabela,obj.id,codServ});
							     previsaoVO	= (DynamicVO)entity.getValueObject();
							 } catch (FinderException ignored) {}
		        	         if (entity==null) {
		        	        	 previsaoVO	= (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoFaturamento");
		        	        	 previsaoVO.setProperty("CODPROJ", codProjeto);
		        	        	 previsaoVO.setProperty("NOMETAB", obj.nomeTabela);
		        	        	 previsaoVO.setProperty("IDOBJETO", obj.id);
		        	        	 previsaoVO.setProperty("CODPROD", codServ);
		        	        	 // Quantity is stored rounded to 3 decimal places.
		        	        	 previsaoVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(qtd, 3));
		        	        	 previsaoVO.setProperty("VLRUNIT", BigDecimalUtil.valueOf(vlrUnit));
		        	        	 dwfEntityFacade.createEntity("PrevisaoFaturamento", (EntityVO)previsaoVO);
		        	         } else {
		        	        	 // Several groups of one object can produce the same service, for
		        	        	 // example with and without samples. Their quantities add up, as
		        	        	 // in 2.5 + 1.25 = 3.75. The unit price is overwritten by the last
		        	        	 // result.
		        	        	 previsaoVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero((BigDecimal)previsaoVO.getProperty("QTDNEG")).add(BigDecimalUtil.getRounded(qtd, 3)));
		        	      		 previsaoVO.setProperty("VLRUNIT", BigDecimalUtil.valueOf(vlrUnit));
		        	             entity.setValueObject((EntityVO)previsaoVO);
		        	         }
		     			}	      
		     		});			
		         }
		 }finally {
			 if(jdbc != null){
				 jdbc.closeSession();
			 }
		 }
	}
	
    /**
     * For each grouped object and each of its service groups, this runs the service's formula, or
     * passes the quantity through unchanged. It then calls the callback once per output service
     * with the contract unit price at dhMov. The callback must be non-null, the keys non-empty and
     * codProjeto non-null.
     */
    public static void processaFormulaApontamentos(Collection apontamentosPK, BigDecimal codProjeto, Timestamp dhMov, FormulaEvalCallBack callBack) throws Exception {
    	JdbcWrapper jdbc = null;
    	JapeSession.SessionHandle hnd = null;
    	Map objetos = null;
    	
    	try {
	    	// ----- Validacoes
	    	if (callBack==null) {
	    		throw new Exception("Erro interno: CallBack deve ser informado !");
	    	}
			if (apontamentosPK.isEmpty()) {
				throw new Exception("Os apontamentos de entrada para a fórmula devem ser informados!");
			} else if (codProjeto==null) {
				throw new Exception("O código do projeto deve ser informado!");
			}
	
	    	
	    	// ----- Inicializacoes
			hnd = JapeSession.open();
    	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal numContrato = MGEUtils.getContratoPorProjeto(codProjeto);
			objetos =  agruparApontamentosPorObjeto(apontamentosPK, codProjeto);
			// One input and one result instance are shared by every object and service. Each field
			// is overwritten per service, and formulas see them through the "entrada" and
			// "resultado" parameters.
			EntradaFormula entradaFormula = new EntradaFormula();
			ResultadoFormula resultadoFormula = new ResultadoFormula();
			
			// Cria os parâmetros de entrada e saída para a fórmula
			Map formulaParameters = new HashMap();
			formulaParameters.put("entrada", entradaFormula);
			formulaParameters.put("resultado", resultadoFormula);
			
			// Mapa para resolver o valor unitário de um serviço
			Map precoPorServico = new HashMap();
			
			// Coleção para resolver se um serviço está ativo no contrato atual
			Collection servicosContrato = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				 	new FinderWrapper("ProdutoServicoContrato", "this.NUMCONTRATO = ? and this.SITPROD = 'A'", new Object[] {numContrato}));
			
			Map servicosContratoPorCodigo = ReflectUtils.buildMapFromCollection(servicosContrato, new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					return (((DynamicVO)item).getProperty("CODPROD"));
				}
			});
			
			// ----- Monta parâmetros da fórmula
			// Para o sql poder traduzir a macro da data, é necessário invocar explicitamente os métodos "setTranslateMacros"
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.setTranslateMacros(true);
			// The same wrapper serves the formula's "sql" object and every price lookup.
			final JdbcWrapper finalJdbc = jdbc;
			EasySQL easySQL = new EasySQL(jdbc);
			formulaParameters.put("sql", easySQL);
			
			// As operações que utilizam o "DynamicEntityScriptRunner" necessitam de um "lock" para evitar problemas de sincronização de threads
			Iterator ite = objetos.entrySet().iterator();
			while (ite.hasNext()) {
				final ObjetoApontamento objetoApontamento = (ObjetoApontamento) ((Map.Entry)ite.next()).getValue();
				// Para cada objeto, executa as fórmulas em sincronismo para evitar problemas relacionadas as threads 'scripteds'
				DynamicEntityScriptRunner.executeSynchronized(new Runnable() {
					  public void run() {
					  		try {
					  			ServicoApontamento servicoApontamento;
					  			DynamicEntityScriptRunner.prepareObjectScriptSet(objetoApontamento.nomeTabela);
					  			// Ao chamar "buildScriptedInstance", ele executa as funções e variáveis previamente definidas 
					  			Collection filhos = new ArrayList();
					  			Iterator iteFilhos = objetoApontamento.filhos.iterator();
					  			while (iteFilhos.hasNext()) {
					  				filhos.add(DynamicEntityScriptRunner.buildScriptedInstance(objetoApontamento.nomeTabela,(DynamicVO)iteFilhos.next()));
					  			}
					  			// The script set of the table is prepared before any instance is
					  			// built. Children are built first, in IDLINHA order.
					  			entradaFormula.objeto = DynamicEntityScriptRunner.buildScriptedInstance(objetoApontamento.nomeTabela,objetoApontamento.objDataVO);
					  			entradaFormula.filhos = filhos.toArray();
					  			Iterator iteServicos = objetoApontamento.servicos.entrySet().iterator();
					  			while (iteServicos.hasNext()) {
					  				servicoApontamento = (ServicoApontamento) ((Map.Entry)iteServicos.next()).getValue();
					  				// Variáveis do serviço
					  				entradaFormula.servico = servicoApontamento.codServ.intValue();
					  				entradaFormula.qtd = servicoApontamento.totQtdServ;	
					  				entradaFormula.volume = servicoApontamento.codVol;
					  				entradaFormula.qtdFat = servicoApontamento.totQtdServFat;
					  				// Cleared for each service, so samples of the previous service
					  				// never reach the next formula.
					  				entradaFormula.amostra = null;
					  				// Existem uma ou mais amostras associadas ao serviço, então as informações devem ser atualizadas 
					  				if (servicoApontamento.coletasAmostra!=null && !servicoApontamento.coletasAmostra.isEmpty()) {
					  					Collection amostras = new ArrayList();
					  					Iterator iteColetas = servicoApontamento.coletasAmostra.iterator();
					  					while (iteColetas.hasNext()) {
						  					DynamicVO coletaAmostraVO = (DynamicVO)iteColetas.next();
			  				    			BigDecimal nuAmostra = (BigDecimal)coletaAmostraVO.getProperty("NUAMOSTRA");
			  				    			DynamicVO amostraVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Amostra", new Object[] {nuAmostra});
						  					Amostra amostra = new Amostra();
			  				    			String tipoAmostra = (String)amostraVO.getProperty("TIPOAMOSTRA");
						  					amostra.nuAmostra = nuAmostra.intValue();
						  					Collection tiposAnaliseAmostraVO = (Collection)amostraVO.getProperty("TipoAnaliseAmostra");
						  					// One entry per analysis type linked to the sample.
						  					amostra.tipoAnalise = new int[tiposAnaliseAmostraVO.size()];
						  					int index = 0;
						  					Iterator iteTiposAnalise = tiposAnaliseAmostraVO.iterator();
						  					while (iteTiposAnalise.hasNext()) {
						  						DynamicVO tipoAnaliseAmostraVO = (DynamicVO)iteTiposAnalise.next();
						  						amostra.tipoAnalise[index++] = ((BigDecimal)tipoAnaliseAmostraVO.getProperty("CODTIPANA")).intValue();
						  					}
						  	    			System.out.println();
						  					// A missing depth is read as 0.
						  					amostra.profInicial = BigDecimalUtil.getValueOrZero((BigDecimal)coletaAmostraVO.getProperty("PROFINICIAL")).doubleValue();
						  					amostra.profFinal = BigDecimalUtil.getValueOrZero((BigDecimal)coletaAmostraVO.getProperty("PROFFINAL")).doubleValue();
						  					amostra.agua = "A".equals(tipoAmostra);  
						  					amostra.solo = "S".equals(tipoAmostra);
						  					amostra.fase = "F".equals(tipoAmostra);
						  	    			amostras.add(amostra);
					  					}
					  					entradaFormula.amostra = (Amostra[])amostras.toArray(new Amostra[0]);
					  				}
					  				
					  				// reseta o resultado da formula e tenta buscar a formula para executa-la
					  				resultadoFormula.reset();
						    		DynamicVO formula = getFormulaApontamento(servicoApontamento.codServ);
						    		if (formula==null) {
						    			// A formula pode ser default (sem definicao) desde que o servico esteja ativo no contrato vigente
						    			if (servicosContratoPorCodigo.containsKey(servicoApontamento.codServ)) {
						        			resultadoFormula.qtd = entradaFormula.qtd;
						        			resultadoFormula.servico = entradaFormula.servico;
						    			} else {
						    				// Apontamento será ignorado
						    				continue;
						    			}
						    		} else {
							    		try {
							    			StringBuffer idFormula = new StringBuffer();
							    			// The formula is identified as "TIPFORM:CODFORM".
							    			idFormula.append(formula.getProperty("TIPFORM")).append(":").append(formula.getProperty("CODFORM"));
							    			DynamicEntityScriptRunner.evalFormula(idFormula.toString(), (String)formula.getProperty("FORMULA"), formulaParameters);
							    		} catch (Exception e) {
							    			MGEModelException error = new MGEModelException("Erro ao executar fórmula para o serviço "+ servicoApontamento.codServ +":\n\n" + e.getMessage());
							    			error.initCause(e);
							    			throw error;
							    		}
						    		}
						    		// Set only by a formula. On the default path it is always
						    		// false after the reset.
						    		if (resultadoFormula.ignorar) {
						    			// Apontamento será ignorado
						    			continue;
						    		}
						    		// Se nenhum serviço foi adicionando, entao devo considerar o proprio
						    		if (resultadoFormula.listaSaida.isEmpty()) {
						    			resultadoFormula.addServico(resultadoFormula.servico, resultadoFormula.qtd);
						    		}
						    		
						    		// Para cada serviço no resultado da formula
						    		Iterator ite = resultadoFormula.listaSaida.iterator();
						    		while (ite.hasNext()) {
						    			SaidaServico ss = (SaidaServico)ite.next();
						    			BigDecimal codServico = BigDecimalUtil.valueOf(ss.codServico);
						    			// Prices are cached per service code for the whole call.
						    			// dhMov is fixed, so each code is looked up once.
						    			Double precoUnit = (Double) precoPorServico.get(codServico);
						    			if (precoUnit==null) {
		    								precoUnit = new Double(getValorUnitarioServicoContrato(numContrato, codServico, dhMov, finalJdbc).doubleValue());
						    				precoPorServico.put(codServico, precoUnit);
						    			}
						    			// Every output service receives the same item records of
						    			// the group.
						    			callBack.onResult(codServico, ss.qtd, precoUnit.doubleValue(), servicoApontamento.apontamentos, objetoApontamento);
						    		}
					  			}
					  		} catch (Exception e) {
			    				IllegalStateException error = new IllegalStateException();
			    				error.initCause(e);
			    				throw error;
					  		}
					  }
				});
			}
	    } finally {
	    	if (jdbc!=null) {
	    		jdbc.closeSession();
	    	}
	    	JapeSession.close(hnd);
	    }
    }
    
    /**
     * Returns null when the service has no CODFORMAPONTA. The service itself must exist. The
     * formula is looked up with type "A".
     */
    private static DynamicVO getFormulaApontamento(BigDecimal codServ) throws Exception {
    	EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO servicoVO = (DynamicVO)dwfEntityfacade.findEntityByPrimaryKeyAsVO("Servico", new EntityPrimaryKey(new  Object[]{codServ})); 
    	BigDecimal codFormula = (BigDecimal)servicoVO.getProperty("CODFORMAPONTA");
    	if (codFormula==null) {
    		return null;
    	}
    	return (DynamicVO)dwfEntityfacade.findEntityByPrimaryKeyAsVO("Formula", new EntityPrimaryKey(new Object[]{"A",codFormula}));
    }
    
    /** 
     * Retorna o valor unitário do serviço relacionado ao contrato do projeto 
     * @param numContrato Número do contrato
     * @param codServ Código do serviço
     * @param referencia Data de referência
     * @return Valor unitário
     */
    private static BigDecimal getValorUnitarioServicoContrato(BigDecimal numContrato, BigDecimal codServ, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
    	jdbc.openSession();
    	StringBuffer buf = new StringBuffer();
    	buf.append(" SELECT PRE.VALOR");
    	buf.append(" FROM TCSPRE PRE ");
    	buf.append(" WHERE ");
    	buf.append(" PRE.NUMCONTRATO = ? AND");
    	buf.append(" PRE.CODPROD = ? AND ");
    	buf.append(" PRE.REFERENCIA = ( ");
    	buf.append("    SELECT ");
    	buf.append("      MAX(PRE2.REFERENCIA)");
    	buf.append("      FROM TCSPRE PRE2");
    	buf.append("      WHERE");
    	buf.append("      PRE2.NUMCONTRATO = PRE.NUMCONTRATO AND");
    	buf.append("      PRE2.CODPROD = PRE.CODPROD AND");
    	buf.append("      onlydate(PRE2.REFERENCIA) <= ?");
    	buf.append(")");
    	PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
    	pstm.setBigDecimal(1,numContrato);
    	pstm.setBigDecimal(2,codServ);
    	pstm.setTimestamp(3,referencia);
    	ResultSet rset = pstm.executeQuery();
    	BigDecimal valor = null;
    	if (rset.next()) {
    		valor = rset.getBigDecimal(1);
    	}
    	return valor==null?BigDecimalUtil.ZERO_VALUE:valor;
    }
    
    private static Map agruparApontamentosPorObjeto(Collection itemApontamentoPKs, BigDecimal codProjeto) throws Exception {
    	JdbcWrapper conn = null;
    	try {
	    	Map objetos = new HashMap();
	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    	conn = dwfEntityFacade.getJdbcWrapper();
	    	Iterator ite = itemApontamentoPKs.iterator();
	    	while (ite.hasNext()) {
	    		EntityPrimaryKey itemApontamentoPK = (EntityPrimaryKey)ite.next();
	    		DynamicVO itemApontamentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemApontamento", itemApontamentoPK);
	    		String idObjeto = (String) itemApontamentoVO.getProperty("IDOBJETO");
	    		String nomeTabela = (String) itemApontamentoVO.getProperty("NOMETAB");
	    		DynamicVO objetoApontamentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("INS_"+nomeTabela, new Object[] {codProjeto,idObjeto});
	    		// Agrupa no ID do Pai caso exista
	    		if (objetoApontamentoVO.getProperty("IDLINHAPAI") != null) {
	    			idObjeto = (String) objetoApontamentoVO.getProperty("IDLINHAPAI"); 
	    		}
	    		Collection coletaAmostra = (Collection) itemApontamentoVO.getProperty("ColetaAmostra");
	    		// The group key is service, volume and whether the item has sample collections,
	    		// for example "10:UN:COM_AMOSTRA". Items with the same service and volume
	    		// therefore form two groups when only some of them carry samples, and each group
	    		// runs the formula separately.
	    		String chaveServico = itemApontamentoVO.getProperty("CODSERV")+":"+itemApontamentoVO.getProperty("CODVOL")+":"+(coletaAmostra.isEmpty()?"SEM_AMOSTRA":"COM_AMOSTRA");
	    		ObjetoApontamento objetoApontamento = (ObjetoApontamento) objetos.get(nomeTabela + ":" + idObjeto);
	    		ServicoApontamento servico;
	    		// um objeto para estes dados não exite, então eu devo criar
	    		if (objetoApontamento==null) {
	    			objetoApontamento = new ObjetoApontamento();
	    			objetoApontamento.id = idObjeto;
	    			objetoApontamento.nomeTabela = nomeTabela;
	    			objetoApontamento.objDataVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("INS_"+nomeTabela, new Object[] {codProjeto,idObjeto});
	    			FinderWrapper finderFilhos = new FinderWrapper("INS_"+nomeTabela, "this.CODPROJ = ? AND this.IDLINHAPAI = ?", new Object[] {codProjeto,idObjeto});
	    			finderFilhos.setOrderBy("this.IDLINHA");
	    			objetoApontamento.filhos = dwfEntityFacade.findByDynamicFinderAsVO(finderFilhos);
	    			objetos.put(nomeTabela + ":" + idObjeto, objetoApontamento);
	    		}
	    		// um serviço para este objeto e este volume não exite, então eu devo criar
	    		servico = (ServicoApontamento)objetoApontamento.servicos.get(chaveServico);
	    		if (servico==null) {
	    			servico = new ServicoApontamento((BigDecimal)itemApontamentoVO.getProperty("CODSERV"), (String)itemApontamentoVO.getProperty("CODVOL"));
	    			servico.obj = objetoApontamento;
	    			// The group keeps the sample collections of the item that created it. Later
	    			// items in the same group add only their quantity and their record.
	    			if (!coletaAmostra.isEmpty()) {
	    				servico.coletasAmostra = coletaAmostra;
	    			}
	    			objetoApontamento.servicos.put(chaveServico, servico);
	    		}
	    		// QTDSERV must be non-null on every item, or the unboxing throws.
	    		servico.totQtdServ += ((BigDecimal)itemApontamentoVO.getProperty("QTDSERV")).doubleValue();
	    		servico.apontamentos.add(itemApontamentoVO);
	    	}
    		// Busca a quantidade de serviço já faturada 
	        Iterator iteObjetos = objetos.entrySet().iterator();
	        while (iteObjetos.hasNext()) {
	        	ObjetoApontamento objetoApontamento = (ObjetoApontamento) ((Map.Entry)iteObjetos.next()).getValue();
	        	Iterator iteServicos = objetoApontamento.servicos.entrySet().iterator();
	    		while (iteServicos.hasNext()) {
	    			ServicoApontamento servicoApontamento = (ServicoApontamento) ((Map.Entry)iteServicos.next()).getValue();
	    			buscaQtdServicoFaturado(servicoApontamento, conn);
	    		}
	        }
	    	return objetos;
    	} finally {
	        if (conn!=null) {
	            conn.closeSession();
	        }
    	}
    }
    
    /**
     * Sums QTDSERV of items on this table, service and volume that already appear in TAPARM, for
     * the object or any of its children. The sample flag is not part of the filter, so the
     * COM_AMOSTRA and SEM_AMOSTRA groups of one service get the same total. SUM over no rows
     * yields SQL NULL, and getDouble reads it as 0.
     */
    private static void buscaQtdServicoFaturado(ServicoApontamento servicoApontamento, JdbcWrapper conn) throws Exception {
    	
    	StringBuffer buf = new StringBuffer();
		buf.append(" SELECT");
		buf.append(" SUM(IAP.QTDSERV)");
		buf.append(" FROM");
		buf.append(" TAPARM ARM");
		buf.append(" INNER JOIN TAPIAP IAP ON (IAP.NUAPONTA = ARM.NUAPONTA AND IAP.NUMITEM = ARM.NUMITEM)");
		buf.append(" INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = IAP.NUAPONTA)");
		buf.append(" INNER JOIN {tab.prj} TAB ON (TAB.CODPROJ = MAP.CODPROJ AND TAB.IDLINHA = IAP.IDOBJETO)");
		buf.append(" WHERE");
		buf.append(" IAP.NOMETAB = ? AND");
		buf.append(" IAP.CODSERV = ? AND");
		buf.append(" IAP.CODVOL = ? AND");
		buf.append(" (IAP.IDOBJETO = ? OR TAB.IDLINHAPAI = ?) AND");
		buf.append(" MAP.CODPROJ = ?");
	
		StringUtils.replaceString("{tab.prj}", servicoApontamento.obj.nomeTabela, buf, true); 
		conn.openSession();
		PreparedStatement pstm = conn.getPreparedStatement(buf.toString());
		pstm.setString(1, servicoApontamento.obj.nomeTabela);
		pstm.setBigDecimal(2, servicoApontamento.codServ);
		pstm.setString(3, servicoApontamento.codVol);
		pstm.setString(4, servicoApontamento.obj.id);
		pstm.setString(5, servicoApontamento.obj.id);
		pstm.setBigDecimal(6, (BigDecimal) servicoApontamento.obj.objDataVO.getProperty("CODPROJ"));
		ResultSet rset = pstm.executeQuery();
		if (rset.next()) {
			servicoApontamento.totQtdServFat = rset.getDouble(1);
		}
    }
}
