package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade FaturamentoServico. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class FaturamentoServicoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> numos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numitem = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> nuNota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> origem = new DBColumn<String>(String.class);
}
