/*
 * Holds ten operation-type values as plain public fields rather than DBColumn wrappers, so each
 * starts null until assigned. The numeric values are BigDecimal and dhAlter is a Timestamp.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Tipo de operação (TGFTOP) usado pelo pedido.
 */
public class TopVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public BigDecimal codTipOper;
	public String tipMov;
	public Timestamp dhAlter;
	public String atualEst;
	public BigDecimal atualEstMp;
	public BigDecimal codModNf;
	public String baseNumeracao;
	public String tipoNumeracao;
	public String validaData;
	public BigDecimal codModDoc;
}
