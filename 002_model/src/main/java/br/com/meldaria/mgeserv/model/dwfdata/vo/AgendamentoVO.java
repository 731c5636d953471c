/*
 * Declares the field accessors of an entity value object built on EntityVO: setter and getter
 * pairs for BigDecimal codes, Timestamp bounds and String fields, plus getters that return
 * DynamicVO and have no matching setter.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface AgendamentoVO extends EntityVO {

	public void setCODCENCUS(java.math.BigDecimal value);

	public java.math.BigDecimal getCODCENCUS();

	public void setCODPARC(java.math.BigDecimal value);

	public java.math.BigDecimal getCODPARC();

	public void setCODSERV(java.math.BigDecimal value);

	public java.math.BigDecimal getCODSERV();

	/**
	 * Read-only, with no setter. It returns a DynamicVO, unlike the BigDecimal code getters around
	 * it.
	 */
	public DynamicVO getCentroResultado();

	public void setDESCRICAO(String value);

	public String getDESCRICAO();

	/**
	 * DHPREVISTA and DHPREVISTA_FIM are separate Timestamp fields, and nothing in this interface
	 * enforces any ordering between them.
	 */
	public void setDHPREVISTA(java.sql.Timestamp value);

	public java.sql.Timestamp getDHPREVISTA();

	public void setDHPREVISTA_FIM(java.sql.Timestamp value);

	public java.sql.Timestamp getDHPREVISTA_FIM();

	public void setEXECUTANTE(java.math.BigDecimal value);

	public java.math.BigDecimal getEXECUTANTE();

	/**
	 * Differs from getEXECUTANTE only by letter case. This one returns a DynamicVO and has no
	 * setter, while the other returns the BigDecimal set through setEXECUTANTE, so check the case
	 * when calling.
	 */
	public DynamicVO getExecutante();

	public void setID_A(java.math.BigDecimal value);

	public java.math.BigDecimal getID_A();

	public void setID_B(java.math.BigDecimal value);

	public java.math.BigDecimal getID_B();

	public void setNUFAP(java.math.BigDecimal value);

	public java.math.BigDecimal getNUFAP();

	public void setNUMETAPA(java.math.BigDecimal value);

	public java.math.BigDecimal getNUMETAPA();

	public DynamicVO getParceiro();

	public DynamicVO getProjetoServico();

	public void setRESPONSAVEL(java.math.BigDecimal value);

	public java.math.BigDecimal getRESPONSAVEL();
	
	public void setATENDENTE(java.math.BigDecimal value);

	public java.math.BigDecimal getATENDENTE();

	public DynamicVO getResponsavel();

	public void setSITUACAO(String value);

	public String getSITUACAO();

	public DynamicVO getServico();

	public void setTIPO(String value);

	public String getTIPO();
	
	public void setTIPOOS(String value);

	public String getTIPOOS();	

	/**
	 * STATUS is a BigDecimal here, while ProjetoServicoVO declares its STATUS as a String.
	 */
	public void setSTATUS(java.math.BigDecimal value);

	public java.math.BigDecimal getSTATUS();

	public java.math.BigDecimal getNUMCONTRATO();

	public void setNUMCONTRATO(java.math.BigDecimal value);

	public String getNOMEPARC();

	public void setNOMEPARC(String value);

	public Timestamp getDTPREVFECHAMENTO();
	
	public void setDTPREVFECHAMENTO(java.sql.Timestamp value);
	
}
