// Stand-in for the ERP platform's value-object property (a name/value pair met when iterating a DynamicVO).
package br.com.meldaria.jape.vo;

public class VOProperty {

	private final String name;
	private final Object value;

	public VOProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
