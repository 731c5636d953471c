/*
 * Holds one sales-funnel row: an integer value, a description and a service code. It also holds
 * the description and service code of a last stage, and a closing projection.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

public class FunilVenda implements Serializable {
	private Integer valor;
	private String descricao;
	private String descricaoUltimaEtapa;
	private BigDecimal codServ;
	private BigDecimal codServUltimaEtapa;
	/**
	 * Nothing here computes this value; it is only set and read.
	 */
	private BigDecimal projecaoFechamento;

	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public FunilVenda() {
	}

	/**
	 * Fills only the value, description and service code. The last-stage fields and the closing
	 * projection stay null until their setters run.
	 */
	public FunilVenda(Integer valor, String descricao, BigDecimal codServ) {
		this.valor = valor;
		this.descricao = descricao;
		this.codServ = codServ;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Integer getValor() {
		return this.valor;
	}

	public void setValor(Integer valor) {
		this.valor = valor;
	}

	public BigDecimal getCodServ() {
		return this.codServ;
	}

	public void setCodServ(BigDecimal codServ) {
		this.codServ = codServ;
	}

	public BigDecimal getProjecaoFechamento() {
		return this.projecaoFechamento;
	}

	public void setProjecaoFechamento(BigDecimal projecaoFechamento) {
		this.projecaoFechamento = projecaoFechamento;
	}

	public BigDecimal getCodServUltimaEtapa() {
		return codServUltimaEtapa;
	}

	public void setCodServUltimaEtapa(BigDecimal codServUltimaEtapa) {
		this.codServUltimaEtapa = codServUltimaEtapa;
	}

	public String getDescricaoUltimaEtapa() {
		return descricaoUltimaEtapa;
	}

	public void setDescricaoUltimaEtapa(String descricaoUltimaEtapa) {
		this.descricaoUltimaEtapa = descricaoUltimaEtapa;
	}

}
