package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Bem. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class BemVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<String> codBem = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codProd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrprod = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> numContrato = new DBColumn<BigDecimal>(BigDecimal.class);
}
