// Stand-in for the ERP platform's tax data of one note item (a row of TGFDIN, entity ImpostoItemNota).
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

/**
 * One tax of one note item: tax code (CODIMP, e.g. 4 ISS, 8 IRF), incidence (CODINC), tax situation
 * (CST), accounting value, base, reduced base, rate and value.
 */
public class DadosImpostoItemNota {

	public BigDecimal nuNota;
	public BigDecimal sequencia;
	public int tipoImposto;
	public int tipoIncidencia;
	public int CST;
	/** Kind of the entry (-1 withheld). */
	public int tipo;

	private BigDecimal vlrContabil;
	private BigDecimal base;
	private BigDecimal baseReduzida;
	private BigDecimal aliquota;
	private BigDecimal valor;

	public BigDecimal getVlrContabil() {
		return vlrContabil;
	}

	public void setVlrContabil(BigDecimal vlrContabil) {
		this.vlrContabil = vlrContabil;
	}

	public BigDecimal getBase() {
		return base;
	}

	public void setBase(BigDecimal base) {
		this.base = base;
	}

	public BigDecimal getBaseReduzida() {
		return baseReduzida;
	}

	public void setBaseReduzida(BigDecimal baseReduzida) {
		this.baseReduzida = baseReduzida;
	}

	public BigDecimal getAliquota() {
		return aliquota;
	}

	public void setAliquota(BigDecimal aliquota) {
		this.aliquota = aliquota;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}
}
