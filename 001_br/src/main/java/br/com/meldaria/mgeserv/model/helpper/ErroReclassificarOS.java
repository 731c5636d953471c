package br.com.meldaria.mgeserv.model.helpper;

import java.io.Serializable;

/**
 * An OS item that could not be reclassified: why (the type) and the message shown to the user.
 */
public class ErroReclassificarOS implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The operation type of the order's note is not on the complementary-services list, or saving failed. */
	public static final int TOP = 1;

	/** The reason is not allowed with the item's service. */
	public static final int MOTIVO_SERVICO = 2;

	private int type;
	private String msg;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return msg;
	}
}
