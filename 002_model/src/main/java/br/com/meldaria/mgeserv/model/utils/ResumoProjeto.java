package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable summary of one project for one partner, filled in step by step through setters.
 */
public class ResumoProjeto implements Serializable {

	private BigDecimal nuFap;
	private BigDecimal codParc;
	private String     nomeParc;
	
	/**
	 * Hour totals are held as already formatted Strings, so no arithmetic can be done on them
	 * here. Any sum or comparison needs the numeric source values.
	 */
	private String     totHoraProjeto;
	private String     totHoraEtapas;
	/**
	 * planejado, agendado, realizado and saldo are Strings as well. saldo is not computed from the
	 * others in this class.
	 */
	private String     planejado;
	private String     agendado;
	private String     realizado;
	private String     saldo;
	private BigDecimal perEfetividade;		// Percentual de efetividade
	
	
	/**
	 * Only the identifiers are set here. Hour totals, balances and perEfetividade stay null until
	 * their setters run, so readers must handle null.
	 */
	public ResumoProjeto(BigDecimal nuFap, BigDecimal codParc,
			String nomeParc) {
		super();
		this.nuFap = nuFap;
		this.codParc = codParc;
		this.nomeParc = nomeParc;
	}

	
	/**
	 * @param agendado The agendado to set.
	 */
	public void setAgendado(String agendado) {
		this.agendado = agendado;
	}
	
	/**
	 * @return Returns the agendado.
	 */
	public String getAgendado() {
		return agendado;
	}
	
	
	/**
	 * @param codParc The codParc to set.
	 */
	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}
	
	/**
	 * @return Returns the codParc.
	 */
	public BigDecimal getCodParc() {
		return codParc;
	}
	
	
	/**
	 * @param nomeParc The nomeParc to set.
	 */
	public void setNomeParc(String nomeParc) {
		this.nomeParc = nomeParc;
	}
	
	/**
	 * @return Returns the nomeParc.
	 */
	public String getNomeParc() {
		return nomeParc;
	}
	
	
	/**
	 * @param nuFap The nuFap to set.
	 */
	public void setNuFap(BigDecimal nuFap) {
		this.nuFap = nuFap;
	}
	
	/**
	 * @return Returns the nuFap.
	 */
	public BigDecimal getNuFap() {
		return nuFap;
	}
	
	
	/**
	 * @param perEfetividade The perEfetividade to set.
	 */
	public void setPerEfetividade(BigDecimal perEfetividade) {
		this.perEfetividade = perEfetividade;
	}
	
	/**
	 * @return Returns the perEfetividade.
	 */
	public BigDecimal getPerEfetividade() {
		return perEfetividade;
	}
	
	
	/**
	 * @param planejado The planejado to set.
	 */
	public void setPlanejado(String planejado) {
		this.planejado = planejado;
	}
	
	/**
	 * @return Returns the planejado.
	 */
	public String getPlanejado() {
		return planejado;
	}
	
	
	/**
	 * @param realizado The realizado to set.
	 */
	public void setRealizado(String realizado) {
		this.realizado = realizado;
	}
	
	/**
	 * @return Returns the realizado.
	 */
	public String getRealizado() {
		return realizado;
	}
	
	
	/**
	 * @param saldo The saldo to set.
	 */
	public void setSaldo(String saldo) {
		this.saldo = saldo;
	}
	
	/**
	 * @return Returns the saldo.
	 */
	public String getSaldo() {
		return saldo;
	}
	
	
	/**
	 * @param totHoraEtapas The totHoraEtapas to set.
	 */
	public void setTotHoraEtapas(String totHoraEtapas) {
		this.totHoraEtapas = totHoraEtapas;
	}
	
	/**
	 * @return Returns the totHoraEtapas.
	 */
	public String getTotHoraEtapas() {
		return totHoraEtapas;
	}
	
	
	/**
	 * @param totHoraProjeto The totHoraProjeto to set.
	 */
	public void setTotHoraProjeto(String totHoraProjeto) {
		this.totHoraProjeto = totHoraProjeto;
	}
	
	/**
	 * @return Returns the totHoraProjeto.
	 */
	public String getTotHoraProjeto() {
		return totHoraProjeto;
	}
	
	
}
