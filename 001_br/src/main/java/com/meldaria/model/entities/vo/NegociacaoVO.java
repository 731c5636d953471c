/*
 * Holds only plain fields, so values start null and tipo starts at 0. numNegociacao is a
 * BigDecimal, while OrdemServicoVOALocal.getServicosPrevistos takes it as an int, so callers must
 * convert it.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Negociação (contrato, FAP ou pedido) de um parceiro.
 */
public class NegociacaoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public int tipo;
	public BigDecimal numNegociacao;
	public BigDecimal numContrato;
	public BigDecimal codNatureza;
	public String dscNatureza;
	public BigDecimal codProjeto;
	public BigDecimal codCenCus;
	public BigDecimal totalNegociado;
	public String ambiente;
	public String memObservacao;
	public Timestamp datNegociacao;
	public Timestamp datValidade;
}
