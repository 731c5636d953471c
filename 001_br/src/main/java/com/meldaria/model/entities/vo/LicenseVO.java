/*
 * Carries one module licence as plain fields. codProduto and licensas read 0 until set, and the
 * Strings and expires read null.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.sql.Timestamp;

/**
 * Licença de um módulo contratado pelo parceiro.
 */
public class LicenseVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public int codProduto;
	public String descProduto;
	public String situacao;
	public int licensas;
	public Timestamp expires;
	public String group;
}
