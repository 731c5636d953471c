/*
 * Carries one contact row as DBColumn wrappers read with getData(). codParc matches
 * ParceiroVO.codParc in name and type. The address is held as BigDecimal codes (codEnd, codBai,
 * codCid) typed like the keys of EnderecoVO, BairroVO and CidadeVO, plus the text fields numEnd,
 * complemento and cep.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Contato. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ContatoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<String> apelido = new DBColumn<String>(String.class);
	/**
	 * ativo is a String, not a Boolean.
	 */
	public DBColumn<String> ativo = new DBColumn<String>(String.class);
	public DBColumn<String> cargo = new DBColumn<String>(String.class);
	public DBColumn<String> celular = new DBColumn<String>(String.class);
	public DBColumn<String> cep = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codBai = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codCid = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codContato = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codEnd = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codParc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> complemento = new DBColumn<String>(String.class);
	/**
	 * cpf is a String, so any leading zeros and punctuation are kept as given.
	 */
	public DBColumn<String> cpf = new DBColumn<String>(String.class);
	public DBColumn<Timestamp> dtCad = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dtNasc = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> email = new DBColumn<String>(String.class);
	public DBColumn<String> fax = new DBColumn<String>(String.class);
	public DBColumn<String> nomeContato = new DBColumn<String>(String.class);
	public DBColumn<String> numEnd = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> prioridade = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * ramal is a BigDecimal while telefone, celular and fax are Strings, so only ramal cannot keep
	 * leading zeros.
	 */
	public DBColumn<BigDecimal> ramal = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> telefone = new DBColumn<String>(String.class);
}
