// Stand-in for the ERP platform's functions of print/message models.
package br.com.meldaria.modelcore.comercial.processors;

/**
 * Functions offered to print and message models.
 */
public class PrintModelFunctions {

	/** @return the text in upper case (null as empty). */
	public static String maiusculo(String texto) {
		return texto == null ? "" : texto.toUpperCase();
	}

	/** @return the text without surrounding spaces (null as empty). */
	public static String semEspacos(String texto) {
		return texto == null ? "" : texto.trim();
	}
}
