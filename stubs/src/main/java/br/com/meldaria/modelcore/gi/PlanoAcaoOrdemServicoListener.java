// Stand-in for the ERP platform's action-plan module: the plan whose OS is closed while the plan is being cancelled ends cancelled.
package br.com.meldaria.modelcore.gi;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Listens to the OS items (entity ItemOrdemServico). When an item of an action plan's OS (CODPLA) is
 * closed (HRFINAL given) and so no item of that OS stays open, while the session flag
 * mgegi.plano.acao.cancelamento is on (set by the cancellation of the plan), the plan (entity
 * PlanoAcao) gets STATUS C and its realized dates are cleared.
 */
public class PlanoAcaoOrdemServicoListener extends PersistenceEventAdapter {

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = event.getVo();
		BigDecimal codPla = itemVO.asBigDecimal("OrdemServico.CODPLA");
		if (codPla == null || itemVO.getProperty("HRFINAL") == null || !event.getModifingFields().isModifing("HRFINAL")
				|| !JapeSession.getPropertyAsBoolean("mgegi.plano.acao.cancelamento", false)
				|| AcessoBanco.valor("SELECT 1 FROM TCSITE WHERE NUMOS = ? AND (INICEXEC IS NULL OR HRFINAL IS NULL)", itemVO.asBigDecimal("NUMOS")) != null) {
			return;
		}
		PersistentLocalEntity planoEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PlanoAcao", codPla);
		DynamicVO planoVO = (DynamicVO) planoEntity.getValueObject();
		planoVO.setProperty("STATUS", "C");
		planoVO.setProperty("DTINIREALIZADO", null);
		planoVO.setProperty("DTFIMREALIZADO", null);
		planoEntity.setValueObject((EntityVO) planoVO);
	}
}
