/*
 * Declares mixed-case getter and setter pairs on EntityVO for a BigDecimal service code and two
 * String fields, Apto and DescrProd.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ServicoExecutanteVO extends EntityVO {

	public java.math.BigDecimal getCodServ();

	public void setCodServ(java.math.BigDecimal value);

	public String getApto();

	public void setApto(String value);

	public String getDescrProd();

	public void setDescrProd(String value);

}
