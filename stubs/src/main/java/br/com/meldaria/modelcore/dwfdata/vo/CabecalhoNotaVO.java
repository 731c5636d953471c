// Stand-in for the ERP platform's typed view of a note header (TGFCAB, entity CabecalhoNota).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Typed view over a CabecalhoNota value object (obtained through {@code wrapInterface}); the items
 * come from the ItemNota relation.
 */
public interface CabecalhoNotaVO extends DynamicVO {

	BigDecimal getNUNOTA();

	Timestamp getDTNEG();

	Timestamp getDTVAL();

	String getOBSERVACAO();

	Collection getItemNota();
}
