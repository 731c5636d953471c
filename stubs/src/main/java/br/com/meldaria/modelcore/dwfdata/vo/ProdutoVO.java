// Stand-in for the ERP platform's typed view of a product (TGFPRO, entity Produto).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over a Produto value object.
 */
public interface ProdutoVO extends DynamicVO {

	BigDecimal getCODPROD();

	String getDESCRPROD();
}
