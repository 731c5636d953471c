// Stand-in for the ERP platform's approval (alçada) processing (no approvers here: requests stay pending).
package br.com.meldaria.modelcore.comercial;

import java.util.Collection;
import java.util.Collections;

import org.jdom.Element;

/**
 * Processes approval requests. This installation has no approval workflow (no approvers nor
 * limits), so a request that is asked for cannot be granted and stays pending.
 */
public class LiberacaoAlcadaHelper {

	/**
	 * Registers the request; it stays pending, since nobody can release it here.
	 */
	public static void processarLiberacao(LiberacaoSolicitada liberacao) {
		liberacao.setPendente(true);
	}

	/** @return the pending-approvals element for one request. */
	public static Element buildXMLLiberacoesPendentes(LiberacaoSolicitada liberacao) {
		return buildXMLLiberacoesPendentes(Collections.singletonList(liberacao));
	}

	/**
	 * @return a {@code <liberacoesPendentes>} element with one {@code <liberacao>} per pending request
	 *         (chave, tabela, evento, valor, observacao).
	 */
	public static Element buildXMLLiberacoesPendentes(Collection<LiberacaoSolicitada> liberacoes) {
		Element elem = new Element("liberacoesPendentes");
		if (liberacoes != null) {
			for (LiberacaoSolicitada lib : liberacoes) {
				if (lib == null || !lib.isPendente()) {
					continue;
				}
				Element libElem = new Element("liberacao");
				libElem.setAttribute("chave", String.valueOf(lib.getNuChave()));
				libElem.setAttribute("tabela", String.valueOf(lib.getTabela()));
				libElem.setAttribute("evento", String.valueOf(lib.getEvento()));
				libElem.setAttribute("valor", String.valueOf(lib.getVlrAtual()));
				libElem.setAttribute("observacao", lib.getObservacao() == null ? "" : lib.getObservacao());
				elem.addContent(libElem);
			}
		}
		return elem;
	}
}
