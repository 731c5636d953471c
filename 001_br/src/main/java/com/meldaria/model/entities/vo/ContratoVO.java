/*
 * Carries one contract row as DBColumn wrappers. numcontrato matches CabecalhoVO.numcontrato and
 * CabecalhoInfoVO.numcontrato in name and type. codNat, descrNat, codProj, codCenCus and ambiente
 * have the same types as NegociacaoVO's codNatureza, dscNatureza, codProjeto, codCenCus and
 * ambiente, which are plain values rather than wrappers.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Contrato. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ContratoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> numcontrato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtContrato = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> codEmp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codparc = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * codparcsec is a second BigDecimal code beside codparc.
	 */
	public DBColumn<BigDecimal> codparcsec = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codContato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codImplant = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codUsu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codNat = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descrNat = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codMonMeldaria = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> observacoes = new DBColumn<String>(String.class);
	public DBColumn<String> tipoContrato = new DBColumn<String>(String.class);
	/**
	 * ativo is a String, not a Boolean.
	 */
	public DBColumn<String> ativo = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codProj = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtBaseReaj = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> freqVisitas = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> ambiente = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codCenCus = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * duracao and freqVisitas are BigDecimal, with no unit fixed by their type. dtTermino is held
	 * as its own Timestamp and is not derived here from dtContrato and duracao.
	 */
	public DBColumn<BigDecimal> duracao = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> dtTermino = new DBColumn<Timestamp>(Timestamp.class);
}
