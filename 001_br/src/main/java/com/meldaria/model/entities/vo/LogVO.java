package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Log. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class LogVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> computador = new DBColumn<String>(String.class);
	public DBColumn<Timestamp> dHEvento = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> descricao = new DBColumn<String>(String.class);
}
