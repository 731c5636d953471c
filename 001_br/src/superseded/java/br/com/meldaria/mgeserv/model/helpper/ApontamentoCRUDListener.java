/*
 * Replaces the financial rows returned by a query with a fixed list of expense templates built
 * from the "serv.os.conf.apontamento" parameter. When a returned row has the same CODNAT as a
 * template, that row's NUFIN, NUMNOTA, VLRDESDOB and HISTORICO are copied onto the template.
 * Templates without a match are kept with their default values, so the result's size and order
 * follow the parameter, not the query.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApontamentoCRUDListener extends CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {		

		carregaDSVDespesas(result);
	}	

	private void carregaDSVDespesas(Collection<DynamicVO> listaFinanceiroVOs) throws Exception {
		
		// Indexed by nature code; when several returned rows share a CODNAT, the last one wins.
		Map<BigDecimal,DynamicVO> financeirosPorNat = new HashMap<BigDecimal,DynamicVO>();
		
		Iterator<DynamicVO> iter = listaFinanceiroVOs.iterator();
		while(iter.hasNext()){
			DynamicVO vo = iter.next();
			financeirosPorNat.put(vo.asBigDecimal("CODNAT"),vo);
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		ParseParamApontamento parseParamApontamento = new ParseParamApontamento(dwfEntityFacade);
		
		Collection<DynamicVO> despesasParam = parseParamApontamento.getDynamicVOFin();
		Collection<DynamicVO> despesasComValor = new ArrayList<DynamicVO>();
		
		Iterator<DynamicVO> iter1 = despesasParam.iterator();
		
		while(iter1.hasNext()){
			
			DynamicVO vo = iter1.next();
			
			BigDecimal codNatureza = vo.asBigDecimal("CODNAT");
			
			DynamicVO voComValor = financeirosPorNat.get(codNatureza);
			
			if(voComValor != null){
				vo.setProperty("NUFIN",voComValor.getProperty("NUFIN"));
				vo.setProperty("NUMNOTA",voComValor.getProperty("NUMNOTA"));
				vo.setProperty("VLRDESDOB",voComValor.getProperty("VLRDESDOB"));
				vo.setProperty("HISTORICO",voComValor.getProperty("HISTORICO"));				
			}
			
			despesasComValor.add(vo);
			
		}
		
		// The caller's collection is replaced in place with the templates.
		listaFinanceiroVOs.clear();
		listaFinanceiroVOs.addAll(despesasComValor);
		
		
	}

	/**
	 * Turns the apontamento parameter into detached Financeiro value objects, one per configured
	 * entry.
	 */
	private class ParseParamApontamento {

		private EntityFacade dwfEntityFacade;

		public ParseParamApontamento(EntityFacade dwfEntityFacade) {
			this.dwfEntityFacade = dwfEntityFacade;
		}

		public Collection<DynamicVO> getDynamicVOFin() throws Exception {
			Collection<DynamicVO> dados = new ArrayList<DynamicVO>();
			
			// The parameter is a comma-separated list of "operation type:title type:nature"
			// entries; for example, "10:2:3001" gives CODTIPOPER 10, CODTIPTIT 2 and CODNAT 3001.
			// An empty parameter raises an exception.
			String parametro = (String) MGECoreParameter.getParameter("serv.os.conf.apontamento");
			if (StringUtils.isEmpty(parametro)) {
				throw new IllegalArgumentException("Erro nas configurações de Apontamento, o valor do parâmetro de chave igual a 'SERVCONFGAPONTA' é obrigatório");
			}
			
			String[] configs = parametro.split(",");
			for (int i = 0; i < configs.length; i++) {
				String[] values = configs[i].split(":");
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				financeiroVO.setProperty("CODTIPOPER", parseValue(values, 0));
				financeiroVO.setProperty("CODTIPTIT", parseValue(values, 1));
				financeiroVO.setProperty("CODNAT", parseValue(values, 2));
				// Entries get placeholder NUFIN values of -1, -2 and so on in parameter order; a
				// matching returned row overwrites them.
				financeiroVO.setProperty("NUFIN", BigDecimalUtil.valueOf(-(i + 1)));
				
				// The Financeiro DAO populates the new detached value object from the codes set
				// above before it is returned.
				dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(financeiroVO, null, false);
				
				dados.add(financeiroVO);				
			}
			
			return dados;
		}

		/**
		 * Yields null when the position is beyond the entry's parts or the text is empty, so
		 * "10::3001" leaves CODTIPTIT null.
		 */
		private Object parseValue(String[] values, int pos) {
			Object result = null;
			if (pos < values.length) {
				String value = StringUtils.getEmptyAsNull(values[pos]);
				result = (value != null) ? BigDecimalUtil.valueOf(value) : null;
			}
			return result;
		}
	}
	
}
