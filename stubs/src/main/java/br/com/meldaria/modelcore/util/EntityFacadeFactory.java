// Stand-in for the ERP platform's entity facade factory (one facade over the H2 persistence stand-in).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {

	private static final EntityFacade FACADE = new EntityFacade();

	/** The facade over the product's entities. */
	public static EntityFacade getDWFFacade() {
		return FACADE;
	}

	/** The facade over the platform's core entities; the stand-in holds every entity in one facade. */
	public static EntityFacade getCoreFacade() {
		return FACADE;
	}
}
