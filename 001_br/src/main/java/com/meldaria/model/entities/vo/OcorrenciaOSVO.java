package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade OcorrenciaOS. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class OcorrenciaOSVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codOcoros = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrOcoros = new DBColumn<String>(String.class);
}
