/*
 * Holds one partner row as two public DBColumn fields, a BigDecimal code and a String name, each
 * created with its value's Class token.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Código e nome do parceiro (TGFPAR).
 */
public class ParceiroVOBasico implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeparc = new DBColumn<String>(String.class);
}
