/*
 * Carries the criteria for an agenda query: a time window, flags, a participation code, a free
 * expression with its parameters, and fixed criteria grouped by type code. Fixed criteria are
 * appended per type through addCriteriosFixos and read back as that type's collection. The type
 * constants and the participation constants are separate code sets, so the same letter can mean
 * different things in each.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FiltroAgendamento implements Serializable {
	private Collection expParams;
	/**
	 * Maps a type code to an ArrayList that is created on the first add for that type.
	 */
	private Map criteriosFixos = new HashMap();
	private String expFiltro;
	private String participacao;
	private Timestamp fim;
	private Timestamp inicio;
	private boolean minhaAgenda;
	private boolean ordemServico;
	private boolean relacionamento;
	private boolean somentePendentes;
	/**
	 * Stays 0 until setIdFiltro is called.
	 */
	private int idFiltro;
	public static final String EXECUTANTE = "E";
	public static final String PARCEIRO = "P";
	public static final String PROJETO = "R";
	public static final String CENTRO_RESULTADO = "C";
	public static final String SERVICO = "S";
	public static final String PARTICIPACAO_EXECUTANTE = "E";
	public static final String PARTICIPACAO_RESPONSAVEL = "R";
	public static final String PARTICIPACAO_TODOS = "T";
	public static final String PARTICIPACAO_ATENDENTE = "A";

	/**
	 * Returns the stored list itself. For a type that was never added it returns null, not an
	 * empty collection.
	 */
	public Collection getCriteriosFixos(String tipo) {
		return (Collection) this.criteriosFixos.get(tipo);
	}

	public void setExpFiltro(String expFiltro) {
		this.expFiltro = expFiltro;
	}

	public String getExpFiltro() {
		return this.expFiltro;
	}

	public void setExpParams(Collection expParams) {
		this.expParams = expParams;
	}

	public Collection getExpParams() {
		return this.expParams;
	}

	public void setFim(Timestamp fim) {
		this.fim = fim;
	}

	public Timestamp getFim() {
		return this.fim;
	}

	public void setIdFiltro(int idFiltro) {
		this.idFiltro = idFiltro;
	}

	public int getIdFiltro() {
		return this.idFiltro;
	}

	public void setInicio(Timestamp inicio) {
		this.inicio = inicio;
	}

	public Timestamp getInicio() {
		return this.inicio;
	}

	public void setMinhaAgenda(boolean minhaAgenda) {
		this.minhaAgenda = minhaAgenda;
	}

	public boolean isMinhaAgenda() {
		return this.minhaAgenda;
	}

	public void setOrdemServico(boolean ordemServico) {
		this.ordemServico = ordemServico;
	}

	public boolean isOrdemServico() {
		return this.ordemServico;
	}

	public void setRelacionamento(boolean relacionamento) {
		this.relacionamento = relacionamento;
	}

	public boolean isRelacionamento() {
		return this.relacionamento;
	}

	public void setSomentePendentes(boolean somentePendentes) {
		this.somentePendentes = somentePendentes;
	}

	public boolean isSomentePendentes() {
		return this.somentePendentes;
	}

	public void addCriteriosFixos(String tipo, Object valor) {
		Collection c = (Collection) this.criteriosFixos.get(tipo);
		// The first value for a type creates its list. Later values are appended, with duplicates
		// kept in call order.
		if (c == null) {
			this.criteriosFixos.put(tipo, c = new ArrayList());
		}

		c.add(valor);
	}

	public String getParticipacao() {
		return participacao;
	}

	public void setParticipacao(String participacao) {
		this.participacao = participacao;
	}
}
