package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.sql.Timestamp;

/**
 * Ordem de serviço que consumiu um produto do pedido.
 */
public class DetalhePedidoVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public int numeroOs;
	public int totalExecutado;
	public Timestamp dataChamada;
	public int codResponsavel;
	public String nomeResponsavel;
}
