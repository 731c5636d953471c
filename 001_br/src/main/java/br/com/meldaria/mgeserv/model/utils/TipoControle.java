package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.util.List;

/**
 * The additional control of a product (TIPCONTEST): its type, the label of the control field and,
 * for a list control, the options offered.
 */
public class TipoControle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tipo;
	private String descricao;
	private List<String> lista;

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public List<String> getLista() {
		return lista;
	}

	public void setLista(List<String> lista) {
		this.lista = lista;
	}
}
