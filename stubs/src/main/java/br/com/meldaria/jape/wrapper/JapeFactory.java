// Stand-in for the ERP platform's fluent persistence factory (a JapeWrapper per entity).
package br.com.meldaria.jape.wrapper;

public class JapeFactory {

	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(entityName);
	}
}
