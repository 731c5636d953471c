/*
 * Copies an OS's negotiated price summaries into proposal detail rows: inserirResumoNegociacao
 * reads every ResumoPrecoNegociacao row for the OS number and creates one DetalheNaturezaProposta
 * per row under the given proposal sequence.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class GeracaoPropostaHelper {
	
	
	public static void inserirResumoNegociacao(BigDecimal numOs, BigDecimal seqProposta) throws Exception {
		
		//Obtem a instancia do entity facade
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		//Inserir os resumos de precos para natureza
		FinderWrapper finder = new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = ?", new Object[]{numOs});
		Collection<DynamicVO> resumosNegociacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		for(DynamicVO resumoNegociacaoVO : resumosNegociacao) {
			
			// Each row starts from the entity's default instance; NUMOS and SEQPROPOSTA come from
			// the arguments, CODNAT and VALOR from the summary, and SEQNAT is set to null over any
			// default. When there are no summaries, nothing is created.
			DynamicVO novoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetalheNaturezaProposta");
			novoVO.setProperty("NUMOS",         numOs);
			novoVO.setProperty("SEQPROPOSTA",   seqProposta);
			novoVO.setProperty("CODNAT",  		resumoNegociacaoVO.asBigDecimal("CODNAT") );
			novoVO.setProperty("SEQNAT",  		null );
			novoVO.setProperty("VALOR",  		resumoNegociacaoVO.asBigDecimal("VALOR") );
			dwfEntityFacade.createEntity("DetalheNaturezaProposta", (EntityVO) novoVO);
			
		}
		
		
		
	}
	
}
