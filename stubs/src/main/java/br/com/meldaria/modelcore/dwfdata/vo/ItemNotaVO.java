// Stand-in for the ERP platform's typed view of a note item (TGFITE, entity ItemNota).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over an ItemNota value object; the product comes from the Produto relation.
 */
public interface ItemNotaVO extends DynamicVO {

	BigDecimal getCODPROD();

	BigDecimal getQTDNEG();

	DynamicVO getProduto();
}
