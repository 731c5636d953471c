/*
 * Rejects a new sample collection record unless the service of its appointment item is in the
 * configured list of collection services. The ItemApontamento is loaded by the composite key made
 * of the record's NUAPONTA and NUMITEM, its CODSERV is read, and CentralApontamentoUtil decides
 * membership from that code.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.CentralApontamentoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ColetaAmostraListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO voColeta = (DynamicVO)event.getVo();

        BigDecimal nuAponta = (BigDecimal)voColeta.getProperty("NUAPONTA");
        BigDecimal numItem = (BigDecimal)voColeta.getProperty("NUMITEM");

        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final DynamicVO voItem = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemApontamento", new Object[] {
                nuAponta, numItem
        });

        BigDecimal codServico = (BigDecimal)voItem.getProperty("CODSERV");

        // The check receives CODSERV as an int, so any fractional part is dropped; a failed check
        // raises SVC_E00375 and stops the insert.
        if(!CentralApontamentoUtil.isServicoNaListaDeParametroColeta(codServico.intValue()))
            throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00375", new Exception("Servi\u00e7o selecionado n\u00e3o esta na lista de servi\u00e7os de coleta."));
    }
}
