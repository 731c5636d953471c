package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An OS item (order number and item number) whose document signature is requested or revoked.
 */
public class OSSignatureStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BigDecimal numOS;
	private final BigDecimal numItem;

	public OSSignatureStatus(BigDecimal numOS, BigDecimal numItem) {
		this.numOS = numOS;
		this.numItem = numItem;
	}

	public BigDecimal getNumOS() {
		return numOS;
	}

	public BigDecimal getNumItem() {
		return numItem;
	}
}
