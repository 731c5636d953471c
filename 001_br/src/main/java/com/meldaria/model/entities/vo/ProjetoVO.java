package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Projeto. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ProjetoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<String> abreviatura = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codProj = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> identificacao = new DBColumn<String>(String.class);
}
