package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Configuracao. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ConfiguracaoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codusu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> conf = new DBColumn<String>(String.class);
	public DBColumn<String> form = new DBColumn<String>(String.class);
}
