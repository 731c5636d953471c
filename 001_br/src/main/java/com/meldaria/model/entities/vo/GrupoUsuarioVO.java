package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade GrupoUsuario. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class GrupoUsuarioVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codGrupo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeGrupo = new DBColumn<String>(String.class);
	public DBColumn<String> ativo = new DBColumn<String>(String.class);
}
