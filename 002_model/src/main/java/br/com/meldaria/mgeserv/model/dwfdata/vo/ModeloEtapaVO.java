/*
 * Declares the accessors of an EntityVO-based entity with BigDecimal keys CODMETOD, NUMMODELO and
 * NUMMODELOPAI, amount and flag fields with the same names and types as in EtapaProjetoVO, and
 * four raw Collection properties. Unlike EtapaProjetoVO, it adds OBRIGATORIA and has no
 * VLRSUPLEMENTADOREA or VLRSUPLEMENTAREA.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface ModeloEtapaVO extends EntityVO {

	public void setCODMETOD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODMETOD();

	public void setNUMMODELO(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMMODELO();

	public void setNUMMODELOPAI(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMMODELOPAI();

	public void setNUMSEQ(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMSEQ();

	public void setCODPROD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODPROD();

	public void setTIPVALOR(String value);

	public String getTIPVALOR();

	public void setSUPLEMENTA(String value);

	public String getSUPLEMENTA();

	public void setSUPLEMENTADO(String value);

	/**
	 * getOBRIGATORIA and setOBRIGATORIA sit between setSUPLEMENTADO and its getter, which follows
	 * them.
	 */
	public String getOBRIGATORIA();

	public void setOBRIGATORIA(String value);

	public String getSUPLEMENTADO();

	public void setVALOR(java.math.BigDecimal value);

	public java.math.BigDecimal getVALOR();

	public void setVLRSUPLEMENTA(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTA();

	public void setVLRSUPLEMENTADO(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTADO();

	/**
	 * These four Collection properties are raw, so element types are not checked at compile time,
	 * and each getter is paired with a setter.
	 */
	public Collection getServicoModEtapa();

	public void setServicoModEtapa(Collection value);

	public Collection getRecursoModEtapa();

	public void setRecursoModEtapa(Collection value);

	public Collection getInsumoModeloEtapa();

	public void setInsumoModeloEtapa(Collection value);

	public Collection getModeloEtapaPredecessora();

	public void setModeloEtapaPredecessora(Collection value);

	public void setDESCRICAO(String value);

	public String getDESCRICAO();

}
