/*
 * Carries one Anexo row as typed columns. Every field is a DBColumn built with its value's class,
 * so each instance starts with its own non-null wrapper, and the value inside, which may be null,
 * is read with getData().
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Anexo. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class AnexoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codAta = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descricao = new DBColumn<String>(String.class);
	public DBColumn<String> tipo = new DBColumn<String>(String.class);
	public DBColumn<String> tipoConteudo = new DBColumn<String>(String.class);
	public DBColumn<String> arquivo = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtAlter = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * edita is a String column, not a Boolean, so it is read and compared as text.
	 */
	public DBColumn<String> edita = new DBColumn<String>(String.class);
	public DBColumn<Timestamp> dtExpira = new DBColumn<Timestamp>(Timestamp.class);
}
