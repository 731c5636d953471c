package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Empresa. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class EmpresaVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codEmp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeFantasia = new DBColumn<String>(String.class);
}
