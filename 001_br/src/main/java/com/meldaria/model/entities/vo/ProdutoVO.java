package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Produto. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ProdutoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codprod = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> codVol = new DBColumn<String>(String.class);
	public DBColumn<String> descrprod = new DBColumn<String>(String.class);
	public DBColumn<String> tipcontest = new DBColumn<String>(String.class);
	public DBColumn<String> usoProd = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codCos = new DBColumn<BigDecimal>(BigDecimal.class);
}
