package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Permissao. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class PermissaoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codGrupo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> permissao = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> tipoAcesso = new DBColumn<BigDecimal>(BigDecimal.class);
}
