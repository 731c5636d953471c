/*
 * Serializable holder for three BigDecimal totals, read and written only through plain getters and
 * setters.
 */
package br.com.meldaria.mgeserv.model.helpper;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

public class TempoMedio implements Serializable{

	/**
	 * All three totals start at the shared ZERO_VALUE constant, so getters return zero instead of
	 * null until a setter runs.
	 */
	BigDecimal totalFechamento = BigDecimalUtil.ZERO_VALUE;
	BigDecimal totalGeral = BigDecimalUtil.ZERO_VALUE;
	BigDecimal totalPerdidas = BigDecimalUtil.ZERO_VALUE;
	
	public TempoMedio() {
		super();
	}

	public BigDecimal getTotalFechamento() {
		return totalFechamento;
	}

	public BigDecimal getTotalGeral() {
		return totalGeral;
	}

	public BigDecimal getTotalPerdidas() {
		return totalPerdidas;
	}

	/**
	 * The setters store whatever they are given, including null.
	 */
	public void setTotalFechamento(BigDecimal totalFechamento) {
		this.totalFechamento = totalFechamento;
	}

	public void setTotalGeral(BigDecimal totalGeral) {
		this.totalGeral = totalGeral;
	}

	public void setTotalPerdidas(BigDecimal totalPerdidas) {
		this.totalPerdidas = totalPerdidas;
	}
}
