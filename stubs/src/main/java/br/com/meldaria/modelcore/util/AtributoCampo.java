// Stand-in for the ERP platform's screen attribute of a field (e.g. "visivel" = "S") in a dataset definition.
package br.com.meldaria.modelcore.util;

/**
 * One attribute of a field in a screen's dataset definition, such as its visibility.
 */
public class AtributoCampo {

	private final String nome;
	private String valor;

	public AtributoCampo(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
