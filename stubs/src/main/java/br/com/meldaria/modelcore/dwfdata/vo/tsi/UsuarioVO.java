// Stand-in for the ERP platform's typed view of a user (TSIUSU, entity Usuario).
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over a Usuario value object.
 */
public interface UsuarioVO extends DynamicVO {

	BigDecimal getCODUSU();

	String getNOMEUSU();

	BigDecimal getCODGRUPO();

	BigDecimal getCODEMP();

	BigDecimal getCODPARC();

	BigDecimal getCODCENCUSPAD();
}
