/*
 * Before an executant productivity record is inserted, fills its CODUSU and moves REFERENCIA to
 * the first day of its month. CODUSU is set only when the session property "usuario.parceiro"
 * holds "true". The user is then found through the seller's partner: CODVEND leads to the
 * Vendedor, its CODPARC to the Usuario records with that partner. Zero is stored when the seller
 * has no partner or no user matches.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

public class ProdutividadeExecutanteListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		boolean addUsuario = false;
		DynamicVO prodExecutanteVO = (DynamicVO) event.getVo();

		// Any value other than the string "true", or no value at all, leaves addUsuario false, so
		// CODUSU is left as given.
		if (JapeSession.getProperty("usuario.parceiro") != null)
			addUsuario = "true".equals((String) JapeSession.getProperty("usuario.parceiro"));

		if (addUsuario) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vendedorVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Vendedor", prodExecutanteVO.asBigDecimal("CODVEND"));
			if (vendedorVO.asBigDecimal("CODPARC") != null) {
				FinderWrapper finder = new FinderWrapper("Usuario", "this.CODPARC = ?", new Object[] { vendedorVO.asBigDecimal("CODPARC") });
				finder.setMaxResults(-1);
				Collection<DynamicVO> usuarios = entityFacade.findByDynamicFinderAsVO(finder);
				if (usuarios.isEmpty()) {
					prodExecutanteVO.setProperty("CODUSU", BigDecimal.ZERO);
				}
				else {
					// When several users share the partner, the first one the collection yields is
					// taken.
					DynamicVO usuarioVO = (DynamicVO) usuarios.iterator().next();
					prodExecutanteVO.setProperty("CODUSU", usuarioVO.getProperty("CODUSU"));
				}
			}
			else {
				prodExecutanteVO.setProperty("CODUSU", BigDecimal.ZERO);			}
		}

		// Trunca a data de referência para o primeiro dia do mês.
		if (prodExecutanteVO.asTimestamp("REFERENCIA") != null) {
			GregorianCalendar dataReferencia = new GregorianCalendar();
			dataReferencia.setTimeInMillis(prodExecutanteVO.asTimestamp("REFERENCIA").getTime());
			
			// Only the day of the month changes, so the time of day is kept: 17 March 14:30
			// becomes 1 March 14:30. A date already on day 1 is not rewritten.
			if (dataReferencia.get(Calendar.DAY_OF_MONTH) != 1) {
				dataReferencia.set(Calendar.DAY_OF_MONTH, 1);
				prodExecutanteVO.setProperty("REFERENCIA", new Timestamp(dataReferencia.getTimeInMillis()));
			}
		}
	}
}
