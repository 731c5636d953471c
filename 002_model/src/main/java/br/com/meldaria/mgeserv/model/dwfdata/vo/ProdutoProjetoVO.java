/*
 * Declares setter and getter pairs on EntityVO for two BigDecimal fields, CODPROD and NUFAP, with
 * no related-entity accessors.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ProdutoProjetoVO extends EntityVO {

	public java.math.BigDecimal getCODPROD();

	public void setCODPROD(java.math.BigDecimal value);

	public java.math.BigDecimal getNUFAP();

	public void setNUFAP(java.math.BigDecimal value);

}
