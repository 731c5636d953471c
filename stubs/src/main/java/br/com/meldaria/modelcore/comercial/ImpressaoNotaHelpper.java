// Stand-in for the ERP platform's note printing helper (collects the prints asked for).
package br.com.meldaria.modelcore.comercial;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collects the prints of notes requested by an operation. Attribute
 * {@code br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional} of the rules bus
 * marks a print as optional.
 */
public class ImpressaoNotaHelpper {

	private final Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}
}
