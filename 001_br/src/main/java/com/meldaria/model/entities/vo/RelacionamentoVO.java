/*
 * Holds one relationship row as fourteen public DBColumn fields, nine BigDecimal, three String and
 * two Timestamp, each created non-null with its Class token at construction.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Relacionamento. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class RelacionamentoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codAtendente = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codContato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codHist = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codParc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codusu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> comentarios = new DBColumn<String>(String.class);
	/**
	 * dhChamada and dhProxcham are the only Timestamp fields here, and nothing in this class keeps
	 * one before the other.
	 */
	public DBColumn<Timestamp> dhChamada = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dhProxcham = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * grupoAtendente and grupoExecutante are BigDecimal, like codAtendente, so any of them can be
	 * swapped by mistake without a compile error.
	 */
	public DBColumn<BigDecimal> grupoAtendente = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> grupoExecutante = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> nuRel = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numOs = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> pendente = new DBColumn<String>(String.class);
	public DBColumn<String> tipCham = new DBColumn<String>(String.class);
}
