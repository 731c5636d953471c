// Stand-in for the ERP platform's typed view of a system parameter (TSIPAR, entity ParametroSistema).
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Typed view over a ParametroSistema value object.
 */
public interface ParametroSistemaVO extends DynamicVO {

	void setCHAVE(String value);

	void setCODUSU(BigDecimal value);

	String getDESCRICAO();

	void setDESCRICAO(String value);

	String getTIPO();

	void setTIPO(String value);

	String getLOGICO();

	void setLOGICO(String value);

	void setINTEIRO(BigDecimal value);

	String getABA();

	void setABA(String value);

	String getMODULO();

	void setMODULO(String value);

	String getCLASSE();

	void setCLASSE(String value);
}
