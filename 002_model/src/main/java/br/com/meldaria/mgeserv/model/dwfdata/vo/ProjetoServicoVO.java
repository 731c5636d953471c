/*
 * Declares accessors on EntityVO for an entity with BigDecimal codes, String fields and three raw
 * Collection properties that have setters. It also declares read-only accessors that return
 * DynamicVO or EntityVO.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface ProjetoServicoVO extends EntityVO {

	public void setCODMETOD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODMETOD();

	public void setCODPARC(java.math.BigDecimal value);

	public java.math.BigDecimal getCODPARC();

	public void setEquipeProjeto(Collection value);

	public Collection getEquipeProjeto();

	public void setEtapaProjeto(Collection value);

	public Collection getEtapaProjeto();

	public void setNUFAP(java.math.BigDecimal value);

	public java.math.BigDecimal getNUFAP();

	public void setNUNOTA(java.math.BigDecimal value);

	public java.math.BigDecimal getNUNOTA();

	public void setProdutoProjeto(Collection value);

	public Collection getProdutoProjeto();

	public DynamicVO getParceiro();

	public void setQTDHORAS(java.math.BigDecimal value);

	public java.math.BigDecimal getQTDHORAS();

	/**
	 * STATUS and LIMITAPROD are Strings here, while AgendamentoVO declares its STATUS as a
	 * BigDecimal, so a value cannot pass between the two without conversion.
	 */
	public void setSTATUS(String value);

	public String getSTATUS();

	public void setLIMITAPROD(String value);

	public String getLIMITAPROD();

	public void setCODCOORD(java.math.BigDecimal value);

	public java.math.BigDecimal getCODCOORD();

	/**
	 * Returns EntityVO rather than DynamicVO like the other read-only accessors here, so callers
	 * get only the EntityVO type.
	 */
	public EntityVO getUsuario();

	public String getOBSERVACAO();

	public void setOBSERVACAO(String value);

	public DynamicVO getCabecalhoNota();


	public DynamicVO getModeloProjeto();
	
	public java.math.BigDecimal getCODCONTATO();

	public void setCODCONTATO(java.math.BigDecimal codContato);

	public java.math.BigDecimal getCODCENCUS();

	public void setCODCENCUS(java.math.BigDecimal codContato);

}
