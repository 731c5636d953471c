package com.meldaria.model.entities.vo;

import java.util.Collection;

import javax.ejb.EJBLocalObject;

/**
 * Lists what a negotiation (contract, FAP or sales order) allows on a service order.
 */
public interface OrdemServicoVOALocal extends EJBLocalObject {

	/**
	 * Services planned for the negotiation, as {@link ProdutoVO}s.
	 *
	 * @param numNegociacao number of the negotiation
	 * @param tipo kind of negotiation
	 * @param etapaFap stage of the FAP (when the negotiation is a FAP)
	 */
	Collection getServicosPrevistos(int numNegociacao, int tipo, int etapaFap) throws Exception;

	/**
	 * Products of the negotiation, as {@link ProdutoVO}s.
	 */
	Collection getProdutos(NegociacaoVO negociacao) throws Exception;
}
