// Stand-in for the ERP platform's log of the timesheet (apontamento) transfers with the mobile clients.
package com.meldaria.model.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Records each transfer of timesheet data as a row of entity "LogApontamento": user (CODUSU),
 * event (EVENTO), direction (TIPO: R received, E sent), bytes (QTDBYTES) and moment (DHMOV).
 */
public class LogApontamentoHelpper {

	private static final String ENTIDADE = "LogApontamento";

	/**
	 * Records data sent back for the received transfer in the value object.
	 */
	public static void registraLogEnvio(DynamicVO recebido, BigDecimal qtdBytes) throws Exception {
		registra(recebido.asBigDecimal("CODUSU"), recebido.asBigDecimal("EVENTO"), "E", qtdBytes,
				new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Records data received from a user and returns the row recorded.
	 */
	public static DynamicVO registraLogRebebido(BigDecimal codUsuario, BigDecimal evento, BigDecimal qtdBytes, Timestamp dhMov)
			throws Exception {
		return registra(codUsuario, evento, "R", qtdBytes, dhMov);
	}

	private static DynamicVO registra(BigDecimal codUsuario, BigDecimal evento, String tipo, BigDecimal qtdBytes, Timestamp dhMov)
			throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = dwf.getDefaultValueObjectInstance(ENTIDADE);
		vo.setProperty("CODUSU", codUsuario);
		vo.setProperty("EVENTO", evento);
		vo.setProperty("TIPO", tipo);
		vo.setProperty("QTDBYTES", qtdBytes);
		vo.setProperty("DHMOV", dhMov != null ? dhMov : new Timestamp(System.currentTimeMillis()));
		return dwf.createEntity(ENTIDADE, vo).getValueObject();
	}
}
