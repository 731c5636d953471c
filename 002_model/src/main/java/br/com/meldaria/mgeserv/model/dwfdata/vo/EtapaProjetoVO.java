/*
 * Declares the accessors of an entity value object built on EntityVO. It combines BigDecimal keys
 * and amounts, String fields, four Timestamp fields, and six raw Collection properties that each
 * have a setter and a getter. Nine of its fields (CODPROD, NUMSEQ, TIPVALOR, SUPLEMENTA,
 * SUPLEMENTADO, VALOR, VLRSUPLEMENTA, VLRSUPLEMENTADO, DESCRICAO) have the same names and types as
 * in ModeloEtapaVO.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public interface EtapaProjetoVO extends EntityVO {

	public void setCODPROD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODPROD();

	/**
	 * CONCLUIDA and CONCLUSAOAUTOMATICA are typed as String, not boolean, so callers compare text
	 * values; the allowed values are not fixed by this interface.
	 */
	public void setCONCLUIDA(String value);

	public String getCONCLUIDA();

	public void setCONCLUSAOAUTOMATICA(String value);

	public String getCONCLUSAOAUTOMATICA();

	public void setDESCRICAO(String value);

	public String getDESCRICAO();

	public void setDTCEDOFIMPREV(java.sql.Timestamp value);

	public java.sql.Timestamp getDTCEDOFIMPREV();

	public void setDTCEDOINIPREV(java.sql.Timestamp value);

	public java.sql.Timestamp getDTCEDOINIPREV();

	public void setDTTARDEFIMPREV(java.sql.Timestamp value);

	public java.sql.Timestamp getDTTARDEFIMPREV();

	public void setDTTARDEINIPREV(java.sql.Timestamp value);

	public java.sql.Timestamp getDTTARDEINIPREV();

	/**
	 * The Collection properties are raw types with no element type, so callers cast each element
	 * themselves, and a wrong cast fails only at runtime.
	 */
	public void setEquipeEtapa(Collection value);

	public Collection getEquipeEtapa();

	public void setEtapaProjeto(Collection value);

	public Collection getEtapaProjeto();

	public void setHistoricoEtapa(Collection value);

	public Collection getHistoricoEtapa();

	public void setNUFAP(java.math.BigDecimal value);

	public java.math.BigDecimal getNUFAP();

	public void setNUMETAPA(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMETAPA();

	public void setNUMETAPAPAI(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMETAPAPAI();

	public void setNUMSEQ(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMSEQ();

	public void setSUPLEMENTA(String value);

	public String getSUPLEMENTA();

	public void setSUPLEMENTADO(String value);

	public String getSUPLEMENTADO();

	public void setServicoEtapa(Collection value);

	public Collection getServicoEtapa();

	public void setEtapaPredecessora(Collection value);

	public Collection getEtapaPredecessora();

	public void setInsumoEtapa(Collection value);

	public Collection getInsumoEtapa();

	public void setTIPVALOR(String value);

	public String getTIPVALOR();

	public void setVALOR(java.math.BigDecimal value);

	public java.math.BigDecimal getVALOR();

	public void setVLRSUPLEMENTA(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTA();

	public void setVLRSUPLEMENTADO(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTADO();

	public void setVLRSUPLEMENTADOREA(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTADOREA();

	/**
	 * The setter for VLRSUPLEMENTAREA is separated from its getter by the CHAVEIMP pair; the
	 * matching getter is declared further down.
	 */
	public void setVLRSUPLEMENTAREA(java.math.BigDecimal value);

	public java.math.BigDecimal getCHAVEIMP();

	public void setCHAVEIMP(java.math.BigDecimal value);

	public java.math.BigDecimal getVLRSUPLEMENTAREA();

	/**
	 * java.lang.String written out in full is the same type as the plain String used elsewhere in
	 * this interface.
	 */
	public void setOBSERVACAO(java.lang.String value);

	public java.lang.String getOBSERVACAO();
}
