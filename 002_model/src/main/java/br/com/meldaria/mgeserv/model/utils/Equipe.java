/*
 * Groups a team's name and number with its members, held in a map keyed by each member's sequence,
 * plus a link counter that only grows. Members are added one at a time, and each carries its own
 * link flag, set apart from the team counter.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class Equipe implements Serializable {
	
	private BigDecimal nuEquipe;
	/**
	 * This is a LinkedHashMap keyed by seqEquipe, so iteration follows first-insertion order.
	 */
	private Map membrosPorSequencia;
	private String nome;
	private int qtdVinculo;
	
	public Equipe(String nome, BigDecimal nuEquipe) {
		this.nome = nome;
		this.nuEquipe = nuEquipe;
		this.membrosPorSequencia = new LinkedHashMap();
	}
	
	/**
	 * Returns the internal map itself, so changes made by callers alter this team.
	 */
	public Map getMembros() {
		return this.membrosPorSequencia;
	}
	
	public void addMembroEquipe(MembroEquipe membroEquipe) {
		// If a member's seqEquipe is already present, the new member replaces the old one but
		// keeps its original position.
		this.membrosPorSequencia.put(membroEquipe.getSeqEquipe(), membroEquipe);
	}
	
	public String getNome() {
		return this.nome;
	}
	
	public BigDecimal getNuEquipe() {
		return this.nuEquipe;
	}
	
	public int getQtdVinculo() {
		return this.qtdVinculo;
	}
	
	public void addQtdVinculo() {
		this.qtdVinculo++;
	}
	
	public static class MembroEquipe implements Serializable {
		
		private BigDecimal nuEquipe;
		private BigDecimal seqEquipe;
		private String nome;
		private boolean vinculado;
		
		public MembroEquipe(String nome, BigDecimal nuEquipe, BigDecimal seqEquipe) {
			this.nome = nome;
			this.nuEquipe = nuEquipe;
			this.seqEquipe = seqEquipe;
		}
		
		public String getNome() {
			return this.nome;
		}
		
		public BigDecimal getNuEquipe() {
			return this.nuEquipe;
		}
		
		public BigDecimal getSeqEquipe() {
			return this.seqEquipe;
		}
		
		public void setVinculado(boolean vinculado) {
			this.vinculado = vinculado;
		}
		
		public boolean isVinculado() {
			return this.vinculado;
		}
	}
}
