/*
 * Blocks sample-collection records whose appointment item is not set up as a collection service.
 * Before insert it loads the ItemApontamento row by the composite key NUAPONTA plus NUMITEM, reads
 * its CODSERV and checks it against the collection parameter list.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.CentralApontamentoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ColetaAmostraListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO voColeta = (DynamicVO) event.getVo();

        BigDecimal nuAponta = (BigDecimal) voColeta.getProperty("NUAPONTA");
        BigDecimal numItem = (BigDecimal) voColeta.getProperty("NUMITEM");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO voItem = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemApontamento", new Object[]{nuAponta, numItem});
        BigDecimal codServico = (BigDecimal) voItem.getProperty("CODSERV");

        // The service code is compared as an int, and a code missing from the list throws a plain
        // Exception, which aborts the insert.
        if (!CentralApontamentoUtil.isServicoNaListaDeParametroColeta(codServico.intValue())) {
            throw new Exception("Serviço selecionado não esta na lista de serviços de coleta.");
        }


    }


}
