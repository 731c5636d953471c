/*
 * Carries one partner row as DBColumn wrappers read through getData(). The address is held both as
 * BigDecimal codes (codEnd, codBai, codCid, codUf) and as text (nomeend, numend, complemento,
 * nomecid, estado). Attributes such as ativo, cliente, fornecedor and bloquear are typed String
 * rather than Boolean.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Valores de uma linha da entidade Parceiro. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class ParceiroVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<String> ativo = new DBColumn<String>(String.class);
	public DBColumn<String> bloquear = new DBColumn<String>(String.class);
	/**
	 * cgc_Cpf keeps its underscore, and field names here mix casing styles (nomecid, nomeParc,
	 * numend), so refer to each exactly as written.
	 */
	public DBColumn<String> cgc_Cpf = new DBColumn<String>(String.class);
	public DBColumn<String> cliente = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> codBai = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codCid = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codEnd = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * codParc has the same name and type as ContatoVO.codParc, while CabecalhoVO, ContratoVO and
	 * FapVO spell their BigDecimal field codparc in lowercase.
	 */
	public DBColumn<BigDecimal> codParc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codTipParc = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codUf = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codVend = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> complemento = new DBColumn<String>(String.class);
	public DBColumn<String> email = new DBColumn<String>(String.class);
	public DBColumn<String> estado = new DBColumn<String>(String.class);
	public DBColumn<String> exigePedido = new DBColumn<String>(String.class);
	public DBColumn<String> fax = new DBColumn<String>(String.class);
	public DBColumn<String> fornecedor = new DBColumn<String>(String.class);
	public DBColumn<String> identInscEstad = new DBColumn<String>(String.class);
	/**
	 * motBloq is a free-text String kept beside the String bloquear.
	 */
	public DBColumn<String> motBloq = new DBColumn<String>(String.class);
	public DBColumn<String> nomecid = new DBColumn<String>(String.class);
	public DBColumn<String> nomeend = new DBColumn<String>(String.class);
	public DBColumn<String> nomeParc = new DBColumn<String>(String.class);
	public DBColumn<String> numend = new DBColumn<String>(String.class);
	/**
	 * prazoPag and tolerInadimp are BigDecimal, with no unit fixed by their type.
	 */
	public DBColumn<BigDecimal> prazoPag = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> razaoSocial = new DBColumn<String>(String.class);
	public DBColumn<String> retemIss = new DBColumn<String>(String.class);
	public DBColumn<String> situacao = new DBColumn<String>(String.class);
	public DBColumn<String> telefone = new DBColumn<String>(String.class);
	public DBColumn<String> tipPessoa = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> tolerInadimp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> transportadora = new DBColumn<String>(String.class);
	public DBColumn<String> vendedor = new DBColumn<String>(String.class);
}
