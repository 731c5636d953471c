package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable holder for one month's execution summary. Every field starts null and nothing is
 * computed here, so the percentage fields are whatever the caller last set.
 */
public class ResumoExecucao implements Serializable {
	/**
	 * The month is kept as free text and no format is checked, so callers must agree on one
	 * representation.
	 */
	private String mes;

	private BigDecimal qtdReal;

	private BigDecimal qtdMeta;

	/**
	 * Not derived from qtdReal and qtdMeta here. If either of those changes, the caller must reset
	 * this.
	 */
	private BigDecimal perQtdMeta;

	private BigDecimal vlrReal;

	private BigDecimal vlrMeta;

	/**
	 * Likewise independent of vlrReal and vlrMeta.
	 */
	private BigDecimal perVlrMeta;

	private BigDecimal prazoMedio;

	private BigDecimal codServico;

	/**
	 * @return Returns the mes.
	 */
	public String getMes() {
		return mes;
	}

	/**
	 * @param mes
	 *            The mes to set.
	 */
	public void setMes(String mes) {
		this.mes = mes;
	}

	/**
	 * @return Returns the qtdMeta.
	 */
	public BigDecimal getQtdMeta() {
		return qtdMeta;
	}

	/**
	 * @param qtdMeta
	 *            The qtdMeta to set.
	 */
	public void setQtdMeta(BigDecimal qtdMeta) {
		this.qtdMeta = qtdMeta;
	}

	/**
	 * @return Returns the perQtdMeta.
	 */
	public BigDecimal getPerQtdMeta() {
		return perQtdMeta;
	}

	/**
	 * @param perQtdMeta
	 *            The perQtdMeta to set.
	 */
	public void setPerQtdMeta(BigDecimal perQtdMeta) {
		this.perQtdMeta = perQtdMeta;
	}

	/**
	 * @return Returns the qtdReal.
	 */
	public BigDecimal getQtdReal() {
		return qtdReal;
	}

	/**
	 * @param qtdReal
	 *            The qtdReal to set.
	 */
	public void setQtdReal(BigDecimal qtdReal) {
		this.qtdReal = qtdReal;
	}

	/**
	 * @return Returns the vlrMeta.
	 */
	public BigDecimal getVlrMeta() {
		return vlrMeta;
	}

	/**
	 * @param vlrMeta
	 *            The vlrMeta to set.
	 */
	public void setVlrMeta(BigDecimal vlrMeta) {
		this.vlrMeta = vlrMeta;
	}

	/**
	 * @return Returns the perVlrMeta.
	 */
	public BigDecimal getPerVlrMeta() {
		return perVlrMeta;
	}

	/**
	 * @param perVlrMeta
	 *            The perVlrMeta to set.
	 */
	public void setPerVlrMeta(BigDecimal perVlrMeta) {
		this.perVlrMeta = perVlrMeta;
	}

	/**
	 * @return Returns the vlrReal.
	 */
	public BigDecimal getVlrReal() {
		return vlrReal;
	}

	/**
	 * @param vlrReal
	 *            The vlrReal to set.
	 */
	public void setVlrReal(BigDecimal vlrReal) {
		this.vlrReal = vlrReal;
	}

	/**
	 * @return Returns the prazoMedio.
	 */
	public BigDecimal getPrazoMedio() {
		return prazoMedio;
	}

	/**
	 * @param prazoMedio
	 *            The prazoMedio to set.
	 */
	public void setPrazoMedio(BigDecimal prazoMedio) {
		this.prazoMedio = prazoMedio;
	}

	/**
	 * @return the codServico
	 */
	public BigDecimal getCodServico() {
		return codServico;
	}

	/**
	 * @param codServico
	 *            the codServico to set
	 */
	public void setCodServico(BigDecimal codServico) {
		this.codServico = codServico;
	}

}
