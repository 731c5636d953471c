package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.util.Collection;

/**
 * Resumo de um produto do pedido: negociado, executado e saldo em minutos.
 */
public class ResumoPedidoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public int codProduto;
	public String descProduto;
	public int totalNegociado;
	public int totalExecutado;
	public int saldo;
	public Collection detalhes;
}
