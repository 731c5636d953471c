/*
 * Carries one FAP row as DBColumn wrappers. nuFap has the same name and BigDecimal type as the
 * nuFap columns of CabecalhoVO, ItemVO and EtapaFapVO, and the codNat and descrNat pair matches
 * the one in ContratoVO.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Fap. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class FapVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> nuFap = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codMetod = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> nunota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * dtNeg and dtVal are Timestamps, the same type as NegociacaoVO.datNegociacao and datValidade,
	 * which are plain fields rather than wrappers.
	 */
	public DBColumn<Timestamp> dtNeg = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dtVal = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> observacao = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codProj = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codNat = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrNat = new DBColumn<String>(String.class);
}
