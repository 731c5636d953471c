// Stand-in for the ERP platform's typed view of a financial entry (TGFFIN, entity Financeiro).
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Typed view over a Financeiro value object.
 */
public interface FinanceiroVO extends DynamicVO {

	void setNUFIN(BigDecimal value);

	BigDecimal getCODNAT();

	BigDecimal getNUMNOTA();

	void setNUMNOTA(BigDecimal value);

	String getPROVISAO();

	void setPROVISAO(String value);

	void setCODEMP(BigDecimal value);

	void setCODPARC(BigDecimal value);

	void setCODPROJ(BigDecimal value);

	void setCODUSU(BigDecimal value);

	void setCODCENCUS(BigDecimal value);

	void setCODCTABCOINT(BigDecimal value);

	void setRECDESP(BigDecimal value);

	void setDHMOV(Timestamp value);

	void setDTNEG(Timestamp value);

	void setDTVENC(Timestamp value);
}
