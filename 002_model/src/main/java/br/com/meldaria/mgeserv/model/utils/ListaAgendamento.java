/*
 * Bundles the result of an agenda query. It holds the schedulings in the period, unavailabilities,
 * workload maps overall and per user, a map of stage paths per value object, and counts of pending
 * items before and after the period. It only stores what callers set and derives nothing.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class ListaAgendamento implements Serializable {
	private Collection agendamentosPeriodo;
	private Collection indisponibilidades;
	private Map cargaHoraria;
	private Map cargaHorariaPorUsuario;
	private Map pathEtapasPorVO;
	/**
	 * Both counts default to 0, and the collections and maps stay null until they are set.
	 */
	private int totalAnterioresPendentes;
	private int totalFuturasPendentes;

	/**
	 * Accessor names differ from the field names agendamentosPeriodo, totalAnterioresPendentes and
	 * totalFuturasPendentes, so bean-style access goes by the method names.
	 */
	public void setAgendamentosNoPeriodo(Collection agendamentosPeriodo) {
		this.agendamentosPeriodo = agendamentosPeriodo;
	}

	public Collection getAgendamentosNoPeriodo() {
		return this.agendamentosPeriodo;
	}

	public void setAnterioresPendentes(int totalAnterioresPendentes) {
		this.totalAnterioresPendentes = totalAnterioresPendentes;
	}

	public int getAnterioresPendentes() {
		return this.totalAnterioresPendentes;
	}

	public void setCargaHoraria(Map cargaHoraria) {
		this.cargaHoraria = cargaHoraria;
	}

	public Map getCargaHoraria() {
		return this.cargaHoraria;
	}

	public void setCargaHorariaPorUsuario(Map cargaHorariaPorUsuario) {
		this.cargaHorariaPorUsuario = cargaHorariaPorUsuario;
	}

	public Map getCargaHorariaPorUsuario() {
		return this.cargaHorariaPorUsuario;
	}

	public void setFuturasPendentes(int totalFuturasPendentes) {
		this.totalFuturasPendentes = totalFuturasPendentes;
	}

	public int getFuturasPendentes() {
		return this.totalFuturasPendentes;
	}

	public void setIndisponibilidades(Collection indisponibilidades) {
		this.indisponibilidades = indisponibilidades;
	}

	public Collection getIndisponibilidades() {
		return this.indisponibilidades;
	}

	public Map getPathEtapasPorVO() {
		return this.pathEtapasPorVO;
	}

	public void setPathEtapasPorVO(Map pathEtapasPorVO) {
		this.pathEtapasPorVO = pathEtapasPorVO;
	}
}
