// Stand-in for the ERP platform's template environment (variables and function classes of message models).
package br.com.meldaria.modelcore.comercial.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables and static function classes a message model is processed with.
 */
public class EnvironmentProcessor {

	private final Map<String, String> variaveis = new LinkedHashMap<String, String>();
	private final Collection<Class<?>> funcoes = new ArrayList<Class<?>>();

	/** Makes the public static methods of the class available to models. */
	public void addStaticFunctions(Class<?> classe) {
		funcoes.add(classe);
	}

	public void putVariable(String nome, String valor) {
		variaveis.put(nome, valor);
	}

	/** @return the variable's value, or null when not set. */
	public String getVariable(String nome) {
		return variaveis.get(nome);
	}
}
