/*
 * Declares String and BigDecimal setter and getter pairs on EntityVO, plus getModeloEtapa, a raw
 * Collection getter.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface ModeloProjetoVO extends EntityVO {

	public void setCODMETOD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODMETOD();

	public void setNOMEMETOD(String value);

	public String getNOMEMETOD();

	public void setDESCRMETOD(String value);

	public String getDESCRMETOD();

	public void setOBSERVACOES(String value);

	public String getOBSERVACOES();

	/**
	 * No setter is declared for this Collection, so this interface offers no way to replace it.
	 */
	public Collection getModeloEtapa();

}
