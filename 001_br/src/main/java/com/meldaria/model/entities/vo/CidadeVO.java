/*
 * Carries one city row as DBColumn wrappers, each built with its value's class so getData()
 * returns that type. The city code codCid has the same BigDecimal type as the codCid columns of
 * ContatoVO and ParceiroVO.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Cidade. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class CidadeVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codCid = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codReg = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> ddd = new DBColumn<String>(String.class);
	public DBColumn<String> descricaoCorreio = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> distancia = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtAlter = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> nomeCid = new DBColumn<String>(String.class);
	public DBColumn<String> nomeReg = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> seqEntrega = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * The state appears twice, as siglaUF (a String) and as uf (a BigDecimal), so a comparison
	 * must use the field of the matching type.
	 */
	public DBColumn<String> siglaUF = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> uf = new DBColumn<BigDecimal>(BigDecimal.class);
}
