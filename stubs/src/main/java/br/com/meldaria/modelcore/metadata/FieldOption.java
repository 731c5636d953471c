// Stand-in for the ERP platform's data dictionary field option (one allowed value of a field).
package br.com.meldaria.modelcore.metadata;

/**
 * One allowed value of a field with a fixed list of options.
 */
public class FieldOption {

	private final String value;
	private final String description;
	private final boolean padrao;

	public FieldOption(String value, String description, boolean padrao) {
		this.value = value;
		this.description = description;
		this.padrao = padrao;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDefault() {
		return padrao;
	}
}
