package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Bairro. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class BairroVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codBai = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeBai = new DBColumn<String>(String.class);
}
