package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Summary of one project stage. Its natural ordering follows the numeric elements of path, so a
 * list sorted with this class is in tree order.
 */
public class SinteseEtapaProjeto implements Serializable, Comparable {

	private BigDecimal numeroEtapa;

	private BigDecimal sequencia;

	private String descricao;

	private String concluida;

	private BigDecimal numeroEtapaPai;

	private BigDecimal totalComplementar;

	private BigDecimal totalConformidade;

	private BigDecimal totalNaoConformidade;

	private Timestamp inicioPrevisto;

	private Timestamp fimPrevisto;

	private Timestamp inicioRealizado;

	private Timestamp fimRealizado;

	private Integer nivel;

	/*
	 * Path da etapa, representado por um conjunto de elementos numéricos separados por ponto.
	 */
	private String path;

	private BigDecimal valor;

	private BigDecimal saldoEtapa;

	/**
	 * Cache of path parsed into numbers, filled only by setPath. compareTo reads it directly, so
	 * sorting an object whose setPath was never called throws NullPointerException.
	 */
	private Integer[] pathItens;

	/**
	 * @param concluida The concluida to set.
	 */
	public void setConcluida(String concluida) {
		this.concluida = concluida;
	}

	/**
	 * @return Returns the concluida.
	 */
	public String getConcluida() {
		return concluida;
	}

	/**
	 * @param descricao The descricao to set.
	 */
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * @return Returns the descricao.
	 */
	public String getDescricao() {
		return descricao;
	}

	/**
	 * @param fimPrevisto The fimPrevisto to set.
	 */
	public void setFimPrevisto(Timestamp fimPrevisto) {
		this.fimPrevisto = fimPrevisto;
	}

	/**
	 * @return Returns the fimPrevisto.
	 */
	public Timestamp getFimPrevisto() {
		return fimPrevisto;
	}

	/**
	 * @param fimRealizado The fimRealizado to set.
	 */
	public void setFimRealizado(Timestamp fimRealizado) {
		this.fimRealizado = fimRealizado;
	}

	/**
	 * @return Returns the fimRealizado.
	 */
	public Timestamp getFimRealizado() {
		return fimRealizado;
	}

	/**
	 * @param inicioPrevisto The inicioPrevisto to set.
	 */
	public void setInicioPrevisto(Timestamp inicioPrevisto) {
		this.inicioPrevisto = inicioPrevisto;
	}

	/**
	 * @return Returns the inicioPrevisto.
	 */
	public Timestamp getInicioPrevisto() {
		return inicioPrevisto;
	}

	/**
	 * @param inicioRealizado The inicioRealizado to set.
	 */
	public void setInicioRealizado(Timestamp inicioRealizado) {
		this.inicioRealizado = inicioRealizado;
	}

	/**
	 * @return Returns the inicioRealizado.
	 */
	public Timestamp getInicioRealizado() {
		return inicioRealizado;
	}

	/**
	 * @param nivel The nivel to set.
	 */
	public void setNivel(Integer nivel) {
		this.nivel = nivel;
	}

	/**
	 * @return Returns the nivel.
	 */
	public Integer getNivel() {
		return nivel;
	}

	/**
	 * @param numeroEtapa The numeroEtapa to set.
	 */
	public void setNumeroEtapa(BigDecimal numeroEtapa) {
		this.numeroEtapa = numeroEtapa;
	}

	/**
	 * @return Returns the numeroEtapa.
	 */
	public BigDecimal getNumeroEtapa() {
		return numeroEtapa;
	}

	/**
	 * @param numeroEtapaPai The numeroEtapaPai to set.
	 */
	public void setNumeroEtapaPai(BigDecimal numeroEtapaPai) {
		this.numeroEtapaPai = numeroEtapaPai;
	}

	/**
	 * @return Returns the numeroEtapaPai.
	 */
	public BigDecimal getNumeroEtapaPai() {
		return numeroEtapaPai;
	}

	/**
	 * @param path The path to set.
	 */
	public void setPath(String path) {
		this.path = path;

		// A null path throws NullPointerException here, after this.path has already been assigned.
		// StringTokenizer skips empty tokens, so "1..2" gives [1, 2].
		StringTokenizer tok = new StringTokenizer(path, ".");
		Collection c = new ArrayList();

		while (tok.hasMoreTokens()) {
			// Each token must be an integer. A token such as "a" throws NumberFormatException,
			// leaving path updated while pathItens keeps its old value. Parsing also drops leading
			// zeros, so "01.2" orders the same as "1.2".
			Integer i = new Integer(tok.nextToken());
			c.add(i);
		}
		pathItens = (Integer[]) c.toArray(new Integer[0]);
	}

	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param saldoEtapa The saldoEtapa to set.
	 */
	public void setSaldoEtapa(BigDecimal saldoEtapa) {
		this.saldoEtapa = saldoEtapa;
	}

	/**
	 * @return Returns the saldoEtapa.
	 */
	public BigDecimal getSaldoEtapa() {
		return saldoEtapa;
	}

	/**
	 * @param sequencia The sequencia to set.
	 */
	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	/**
	 * @return Returns the sequencia.
	 */
	public BigDecimal getSequencia() {
		return sequencia;
	}

	/**
	 * @param totalComplementar The totalComplementar to set.
	 */
	public void setTotalComplementar(BigDecimal totalComplementar) {
		this.totalComplementar = totalComplementar;
	}

	/**
	 * @return Returns the totalComplementar.
	 */
	public BigDecimal getTotalComplementar() {
		return totalComplementar;
	}

	/**
	 * @param totalConformidade The totalConformidade to set.
	 */
	public void setTotalConformidade(BigDecimal totalConformidade) {
		this.totalConformidade = totalConformidade;
	}

	/**
	 * @return Returns the totalConformidade.
	 */
	public BigDecimal getTotalConformidade() {
		return totalConformidade;
	}

	public BigDecimal getTotalNaoConformidade() {
		return totalNaoConformidade;
	}

	public void setTotalNaoConformidade(BigDecimal totalNaoConformidade) {
		this.totalNaoConformidade = totalNaoConformidade;
	}

	/**
	 * @param valor The valor to set.
	 */
	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	/**
	 * @return Returns the valor.
	 */
	public BigDecimal getValor() {
		return valor;
	}

	/**
	 * Ordena as etapas do projeto pelos elementos do path.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Comparing with any other type throws ClassCastException.
		SinteseEtapaProjeto other = (SinteseEtapaProjeto) o;
		int result = 0;

		int min = Math.min(pathItens.length, other.pathItens.length);

		int i = 0;
		// Elements are compared as numbers, not text. "1.2.10" against "1.2.9" stops at the third
		// element and returns positive, so 1.2.9 sorts first.
		while ((i < min) && (result = pathItens[i].compareTo(other.pathItens[i])) == 0) {
			i++;
		}

		// When one path is a prefix of the other, the shorter one comes first, so "1.2" precedes
		// "1.2.1". Identical paths return 0, which means a sorted set keeps only one of them.
		if ((result == 0) && (pathItens.length != other.pathItens.length)) {
			if (pathItens.length < other.pathItens.length) {
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}

}
