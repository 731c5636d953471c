/*
 * Holds seven columns of a service order header. Each has the same name and value type as its
 * counterpart in CabecalhoVO, so values can be copied field by field between the two.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Resumo do cabeçalho da ordem de serviço (TCSOSE) lido pelo item.
 */
public class CabecalhoInfoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	/**
	 * numos has the same name and BigDecimal type as ItemVO.numos and ItemVOBasico.numos, and is
	 * read through getData() like every field here.
	 */
	public DBColumn<BigDecimal> numos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtprevista = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> nuFap = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numEtapa = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numcontrato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> nunota = new DBColumn<BigDecimal>(BigDecimal.class);
}
