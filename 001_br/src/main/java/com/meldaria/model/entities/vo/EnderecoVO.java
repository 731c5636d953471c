package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Endereco. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class EnderecoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codEnd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeEnd = new DBColumn<String>(String.class);
}
