// Stand-in for the ERP platform's typed view of a partner (TGFPAR, entity Parceiro).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Typed view over a Parceiro value object.
 */
public interface ParceiroVO extends DynamicVO {

	String getNOMEPARC();
}
