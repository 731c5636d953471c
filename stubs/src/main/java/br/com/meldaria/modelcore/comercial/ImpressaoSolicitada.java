// Stand-in for the ERP platform's print request (a document the user is asked to print after an operation).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * A print the platform asks the client to make once an operation ends (e.g. the invoice of a
 * confirmed note).
 */
public class ImpressaoSolicitada {

	private final BigDecimal nuNota;
	private final String tipo;
	private final String descricao;

	public ImpressaoSolicitada(BigDecimal nuNota, String tipo, String descricao) {
		this.nuNota = nuNota;
		this.tipo = tipo;
		this.descricao = descricao;
	}

	/**
	 * @return an {@code <impressoes>} element with one {@code <impressao nuNota tipo descricao>} per
	 *         request.
	 */
	public static Element buildImpressoesElementFromCollection(Collection<ImpressaoSolicitada> impressoes) {
		Element elem = new Element("impressoes");
		if (impressoes != null) {
			for (ImpressaoSolicitada imp : impressoes) {
				Element impElem = new Element("impressao");
				if (imp.nuNota != null) {
					impElem.setAttribute("nuNota", imp.nuNota.toString());
				}
				if (imp.tipo != null) {
					impElem.setAttribute("tipo", imp.tipo);
				}
				if (imp.descricao != null) {
					impElem.setAttribute("descricao", imp.descricao);
				}
				elem.addContent(impElem);
			}
		}
		return elem;
	}
}
