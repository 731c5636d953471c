/*
 * Declares abstract accessors on EntityVO for a BigDecimal note number, two Timestamps, an
 * observation string and an hours quantity.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface NegociacaoFapVO extends EntityVO {

	/**
	 * The explicit abstract modifiers are redundant on interface methods and change nothing.
	 */
	public abstract BigDecimal getNuNota();

	public abstract void setNuNota(BigDecimal nuNota);

	public abstract Timestamp getDtNeg();

	public abstract void setDtNeg(Timestamp dtNeg);

	public abstract Timestamp getDtVal();

	public abstract void setDtVal(Timestamp dtVal);

	public abstract String getObservacao();

	public abstract void setObservacao(String obs);

	public abstract BigDecimal setQtdHoras();

	public abstract BigDecimal getQtdHoras();

	public abstract void setQtdHoras(BigDecimal qtd);
}
