/*
 * Takes the financial rows returned by a CRUD query and rebuilds the result from the apontamento
 * configuration. The rows are first indexed by CODNAT. The inner parser then turns each entry of
 * the SERVCONFGAPONTA parameter into a default "Financeiro" value object that the DAO fills in.
 * Each of these objects takes NUFIN, NUMNOTA, VLRDESDOB and HISTORICO from the returned row with
 * the same CODNAT.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApontamentoCRUDListener extends CRUDServiceListenerAdapter
{
	@Override
	public void afterResult(Collection result) throws Exception
	{
		this.carregaDSVDespesas(result);
	}
	
	/**
	 * Replaces the contents of the result with one row per entry configured in
	 * SERVCONFGAPONTA, in parameter order. Result rows whose CODNAT is not configured are
	 * dropped.
	 */
	private void carregaDSVDespesas(Collection<DynamicVO> listaFinanceiroVOs) throws Exception
	{
		//Cria um mapa para fazer a comparação por natureza
		Map<BigDecimal, DynamicVO> financeirosPorNat = new HashMap<BigDecimal, DynamicVO>();
		Iterator<DynamicVO> iter = listaFinanceiroVOs.iterator();
		while (iter.hasNext())
		{
			DynamicVO vo = (DynamicVO) iter.next();
			// If two returned rows share a CODNAT, the later one overwrites the earlier, so only
			// the last one's values are copied; a null CODNAT is kept as a normal HashMap key.
			financeirosPorNat.put(vo.asBigDecimal("CODNAT"), vo);
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		ParseParamApontamento parseParamApontamento = new ParseParamApontamento(dwfEntityFacade);
		
		Collection<DynamicVO> despesasParam = parseParamApontamento.getDynamicVOFin();
		Collection<DynamicVO> despesasComValor = new ArrayList<DynamicVO>();
		
		iter = despesasParam.iterator();
		while (iter.hasNext())
		{
			DynamicVO vo = (DynamicVO) iter.next();
			
			BigDecimal codNatureza = (BigDecimal) vo.asBigDecimal("CODNAT");
			
			// An entry whose third field is missing or empty has a null CODNAT here, which matches
			// a returned row whose CODNAT is also null.
			DynamicVO voComValor = financeirosPorNat.get(codNatureza);
			
			if (voComValor != null)
			{	
				//Somente preenche os campos do VO caso exista um item com um valor para aquele financeiro.
				vo.setProperty("NUFIN", voComValor.getProperty("NUFIN"));
				vo.setProperty("NUMNOTA", voComValor.getProperty("NUMNOTA"));
				vo.setProperty("VLRDESDOB", voComValor.getProperty("VLRDESDOB"));
				vo.setProperty("HISTORICO", voComValor.getProperty("HISTORICO"));
			}
			
			// Every configured entry is added even without a match; unmatched entries keep their
			// negative placeholder NUFIN and no value.
			despesasComValor.add(vo);
		}
		
		// The caller's collection is changed in place, so it must support clear and addAll.
		listaFinanceiroVOs.clear();
		listaFinanceiroVOs.addAll(despesasComValor);
	}
	
	private class ParseParamApontamento
	{
		private EntityFacade dwfEntityFacade;
		
		public ParseParamApontamento(EntityFacade dwfEntityFacade)
		{
			this.dwfEntityFacade = dwfEntityFacade;
		}
		
		public Collection<DynamicVO> getDynamicVOFin() throws Exception
		{
			Collection<DynamicVO> dados = new ArrayList<DynamicVO>();
			String parametro = (String) MGECoreParameter.getParameter("SERVCONFGAPONTA");
			
			if (StringUtils.isEmpty(parametro))
			{
				// A missing or empty parameter stops the whole result with a registered error
				// instead of returning an empty list.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00120",
						new IllegalArgumentException("Erro nas configurações de Apontamento, o valor do parâmetro de chave igual a 'SERVCONFGAPONTA' é obrigatório"));
			}

			String[] configs = parametro.split(",");
			for (int i = 0; i < configs.length; i++)
			{
				// Each entry is CODTIPOPER:CODTIPTIT:CODNAT. For example, "4:2:301" gives 4, 2 and
				// 301, while "4::301" leaves CODTIPTIT null.
				String[] values = configs[i].split(":");
				
				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				financeiroVO.setProperty("CODTIPOPER", parseValue(values, 0));
				financeiroVO.setProperty("CODTIPTIT", parseValue(values, 1));
				financeiroVO.setProperty("CODNAT", parseValue(values, 2));
				// Placeholder keys are distinct and negative: the first entry gets -1 and the
				// third gets -3.
				financeiroVO.setProperty("NUFIN", BigDecimalUtil.valueOf(-(i + 1)));
				
				dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(financeiroVO, null, false);
				
				dados.add(financeiroVO);
			}
			
			return dados;
		}
		
		/**
		 * Returns null when the position is past the end or the text is empty; split drops
		 * trailing empty fields, so "4:2:" yields only two values and CODNAT becomes null.
		 */
		private Object parseValue(String[] values, int pos)
		{
			Object result = null;
			if (pos < values.length)
			{
				String value = StringUtils.getEmptyAsNull(values[pos]);
				result = (value != null) ? BigDecimalUtil.valueOf(value) : null;
			}

			return result;
		}
	}
}
