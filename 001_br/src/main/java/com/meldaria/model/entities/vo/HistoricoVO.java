package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Historico. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class HistoricoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codHist = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrHist = new DBColumn<String>(String.class);
}
