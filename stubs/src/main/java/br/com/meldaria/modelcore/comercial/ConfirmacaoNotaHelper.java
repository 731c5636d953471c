// Stand-in for the ERP platform's note confirmation (sets the note's status to confirmed and its total from its items).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Confirms a note: its header (entity CabecalhoNota) gets STATUSNOTA "L" (released), VLRNOTA the sum
 * of its items (VLRTOT - VLRDESC) and, when not set, the billing date DTFATUR; the change goes through
 * the entity so its listeners run. A note already confirmed is left as it is.
 */
public class ConfirmacaoNotaHelper {

	/**
	 * @return the confirmed header.
	 * @throws Exception when the note does not exist.
	 */
	public static DynamicVO confirmarNota(BigDecimal nuNota, BarramentoRegra barramento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
			cabVO.setProperty("STATUSNOTA", "L");
			Object total = AcessoBanco.valor("SELECT SUM(COALESCE(VLRTOT, 0) - COALESCE(VLRDESC, 0)) FROM TGFITE WHERE NUNOTA = ?", nuNota);
			cabVO.setProperty("VLRNOTA", total == null ? BigDecimal.ZERO : new BigDecimal(total.toString()));
			if (cabVO.containsProperty("DTFATUR") && cabVO.asTimestamp("DTFATUR") == null) {
				cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
			}
			cabEntity.setValueObject((EntityVO) cabVO);
		}
		if (barramento != null) {
			barramento.getDadosBarramento().getPksEnvolvidas().add(new EntityPrimaryKey(new Object[] { nuNota }));
		}
		return cabVO;
	}
}
