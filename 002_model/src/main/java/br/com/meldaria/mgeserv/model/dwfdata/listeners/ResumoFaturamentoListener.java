/*
 * Persistence listener for billing summaries that stamps the logged-in user on insert and, after
 * the insert, creates one ItemResumoFaturamento row per contract service. The services come from
 * MGEUtils.getServicosContrato for the summary's NUMCONTRATO and DHMOV, as XML elements. Each
 * element's attributes, plus the retention settings of the matching Projeto, fill the item, which
 * is saved through the DWF entity facade under the new NUFAT.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ResumoFaturamentoListener extends PersistenceEventAdapter {

	private static final String ITEM_FATURAMENTO = "ItemResumoFaturamento";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// This runs before the row is written, so CODUSU is part of the inserted values.
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO resumoVO = (DynamicVO) event.getVo();
		DynamicVO itemVO = null;
		BigDecimal numContrato = (BigDecimal) resumoVO.getProperty("NUMCONTRATO");
		Timestamp dhMov = (Timestamp) resumoVO.getProperty("DHMOV");
		BigDecimal nuFat = (BigDecimal) resumoVO.getProperty("NUFAT");
		Map servicos = MGEUtils.getServicosContrato(numContrato, dhMov);
		Iterator ite = servicos.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Element servicoElem = (Element) entry.getValue();
			// A fresh default instance per service keeps values from one item out of the next.
			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(ITEM_FATURAMENTO);
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(servicoElem, "codProd");
			String codVol = XMLUtils.getAttributeAsString(servicoElem, "codVol");
			BigDecimal qtdServ = XMLUtils.getAttributeAsBigDecimal(servicoElem, "qtdServ");
			BigDecimal vlrUnit = XMLUtils.getAttributeAsBigDecimal(servicoElem, "vlrUnit");

			// Only the first Projeto with this CODPROD is used. When none is found, retention
			// stays active with a default of 100 percent.
			Collection resultProjeto = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROD = ?", new Object[] { codProd }));
			boolean retencaoAtiva = true;
			BigDecimal percRetencao = null;
			if (!resultProjeto.isEmpty()) {
				DynamicVO projetoVO = (DynamicVO) resultProjeto.iterator().next();
				// When a project is found, retention is active only if RETENCAOATIVA is exactly
				// the string "true".
				retencaoAtiva = "true".equals((String) projetoVO.getProperty("RETENCAOATIVA"));
				percRetencao = (BigDecimal) projetoVO.getProperty("PERCRETENCAO");
			}

			itemVO.setProperty("NUFAT", nuFat);
			itemVO.setProperty("CODVOL", codVol);
			itemVO.setProperty("CODSERV", codProd);

			// When retention is off, QTDCOMDESC, QTDDESC and QTDRET are left at the entity
			// defaults.
			if (retencaoAtiva) {
				if (percRetencao == null) {
					percRetencao = BigDecimalUtil.valueOf(100L);
				}
				itemVO.setProperty("QTDCOMDESC", qtdServ);
				// With qtdServ 2 and percentage 100, QTDRET is 2 and QTDDESC is -(2 + 2) =
				// -4.
				itemVO.setProperty("QTDDESC", qtdServ.add(qtdServ.multiply(percRetencao).movePointLeft(2)).negate());
				// movePointLeft(2) divides by 100, so a qtdServ of 4 at 25 percent gives QTDRET 1
				// and QTDDESC -5.
				itemVO.setProperty("QTDRET", qtdServ.multiply(percRetencao).movePointLeft(2));
			}
			itemVO.setProperty("QTDSEMDESC", BigDecimalUtil.valueOf("0"));
			itemVO.setProperty("VLRUNIT", vlrUnit);

			dwfEntityFacade.createEntity(ITEM_FATURAMENTO, (EntityVO) itemVO);
		}
	}

}
