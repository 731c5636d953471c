// Stand-in for the ERP platform's data dictionary screen view (entity dd.ControleTela).
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over a registered screen (dd.ControleTela): its number identifies the screen's
 * dataset entries.
 */
public interface ControleTelaVO extends DynamicVO {

	BigDecimal getNumero();
}
