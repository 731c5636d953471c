/*
 * Carries a full service order header. Most fields are DBColumn wrappers created at construction,
 * so the wrappers are never null and their values come from getData(). tempgasto, nomeContato,
 * nomeAtend, nomeParc and nomeUsuResp are plain fields instead: they start null and must be
 * null-checked directly. Every field of CabecalhoInfoVO appears here with the same name and type.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Cabecalho. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class CabecalhoVO implements GenericVO {

	/**
	 * Fixed serialization id: when instances are serialized, adding or removing fields keeps this
	 * id instead of letting Java compute a new one from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> nuFap = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numEtapa = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numcontrato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codcontato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codatend = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> situacao = new DBColumn<String>(String.class);
	public DBColumn<Timestamp> dhchamada = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * Typed BigDecimal here, while ItemVO.tempprevisto is a Timestamp, so the two fields cannot be
	 * assigned to one another.
	 */
	public DBColumn<BigDecimal> tempprevisto = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> nunota = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codusuresp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codususolicitante = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtprevista = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> descricao = new DBColumn<String>(String.class);
	/**
	 * Plain BigDecimal, unlike ItemVO.tempgasto, which is a DBColumn, so moving the value between
	 * header and item needs unwrapping or wrapping.
	 */
	public BigDecimal tempgasto;
	public DBColumn<Timestamp> dtfechamento = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> codusufech = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> bairro = new DBColumn<String>(String.class);
	public DBColumn<String> codBem = new DBColumn<String>(String.class);
	public DBColumn<String> endereco = new DBColumn<String>(String.class);
	public DBColumn<String> complemento = new DBColumn<String>(String.class);
	public DBColumn<String> cidade = new DBColumn<String>(String.class);
	/**
	 * Plain String, while telContato beside it is a DBColumn, so the two are read in different
	 * ways.
	 */
	public String nomeContato;
	public DBColumn<String> telContato = new DBColumn<String>(String.class);
	public DBColumn<String> serie = new DBColumn<String>(String.class);
	public DBColumn<String> numOsCliente = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codCos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codCosAnt = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> tipo = new DBColumn<String>(String.class);
	public DBColumn<String> identificador = new DBColumn<String>(String.class);
	public DBColumn<String> possuiSla = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> numOSRelacionada = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codServFluxo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> variacaoFluxo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dhFechamentoSLA = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> codPla = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * nomeAtend, nomeParc and nomeUsuResp are plain Strings beside the coded columns codatend,
	 * codparc and codusuresp, and they stay null until set.
	 */
	public String nomeAtend;
	public String nomeParc;
	public String nomeUsuResp;
	public DBColumn<String> nomemodelo = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> temposla = new DBColumn<BigDecimal>(BigDecimal.class);
}
