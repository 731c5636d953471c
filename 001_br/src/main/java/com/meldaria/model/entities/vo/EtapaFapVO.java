package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade EtapaFap. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class EtapaFapVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> nuFap = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numEtapa = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numSeq = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codProd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrProd = new DBColumn<String>(String.class);
}
