/*
 * Carries one parameter row keyed by chave, with a separate typed slot for each kind of value
 * (texto, inteiro, numDec, data and logico) plus tipo and codUsu. Each slot is its own DBColumn,
 * so a reader has to know which one holds the value.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Parametro. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ParametroVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<String> chave = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> data = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> inteiro = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * logico is a String, not a Boolean.
	 */
	public DBColumn<String> logico = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> numDec = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> texto = new DBColumn<String>(String.class);
	public DBColumn<String> tipo = new DBColumn<String>(String.class);
}
