/*
 * Holds one order row as thirty public DBColumn fields. Each field is created with the Class token
 * matching its generic parameter: BigDecimal for the numeric columns, Timestamp for the date
 * columns and String for the rest. Every field is initialized at construction, so a new PedidoVO
 * never holds a null field reference.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Pedido. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class PedidoVO implements GenericVO {

	/**
	 * With Java serialization, a fixed serialVersionUID keeps old streams readable when fields are
	 * added, but changing a field's declared type breaks them.
	 */
	private static final long serialVersionUID = 1L;

	public DBColumn<String> issRetido = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> nuNota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtNeg = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dtVal = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dtMov = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * hrMov is a BigDecimal kept apart from the dtMov Timestamp, and neither value is derived from
	 * the other here.
	 */
	public DBColumn<BigDecimal> hrMov = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> observacao = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codProj = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codProd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codNat = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrNat = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * codTipOper and codTipVenda each have a separate Timestamp field beside them, dhTipOper and
	 * dhTipVenda.
	 */
	public DBColumn<BigDecimal> codTipOper = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> pendente = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codEmp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtAlter = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codEmpNegoc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> tipMov = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codTipVenda = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codVend = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dhTipOper = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dhTipVenda = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> statusNota = new DBColumn<String>(String.class);
	public DBColumn<String> serieNota = new DBColumn<String>(String.class);
	/**
	 * numNota and nuNota are different fields of the same BigDecimal type, so mixing them up still
	 * compiles.
	 */
	public DBColumn<BigDecimal> numNota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codCenCus = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> vlrNota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numContrato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> grupoTop = new DBColumn<String>(String.class);
}
