// Stand-in for the ERP platform's data dictionary field view (entity dd.Campo).
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over a data dictionary field (dd.Campo): its number identifies the field in the
 * dataset attribute maps.
 */
public interface CampoVO extends DynamicVO {

	BigDecimal getNumero();
}
