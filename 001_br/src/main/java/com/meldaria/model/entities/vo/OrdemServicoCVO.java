package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;

import java.util.Map;

/**
 * A service order: its header and its items keyed by item number.
 */
public class OrdemServicoCVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	private final CabecalhoVO cabecalho;
	private final Map item;

	/**
	 * @param cabecalho the header
	 * @param item the items ({@link ItemVO}) keyed by item number
	 */
	public OrdemServicoCVO(CabecalhoVO cabecalho, Map item) {
		this.cabecalho = cabecalho;
		this.item = item;
	}

	public CabecalhoVO getCabecalho() {
		return cabecalho;
	}

	public Map getItem() {
		return item;
	}
}
