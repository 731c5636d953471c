package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;

/**
 * Chave e executante de um item da ordem de serviço (TCSITE).
 */
public class ItemVOBasico implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> numos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numitem = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codusu = new DBColumn<BigDecimal>(BigDecimal.class);
}
