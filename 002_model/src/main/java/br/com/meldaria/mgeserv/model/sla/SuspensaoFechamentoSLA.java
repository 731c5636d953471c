/*
 * Handles SLA suspension and closing when a work order's status changes, as read from the
 * OrdemServico entity and the TCSCOS flags SUSPENDERSLA and FECHARSLA. suspenderOuFecharSLA saves
 * the current status in CODCOSANT before setting the new one, and cancelarSuspencaoSLA later
 * restores it from there, so the two calls work as a pair over that shared column. The three query
 * helpers each open their own JDBC session, check the 'S' flags for a status code or for a
 * service's status, and close the session in finally. validaSuspensaoEFechamento chains two of
 * them to reject a second suspending or closing item.
 */
package br.com.meldaria.mgeserv.model.sla;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class SuspensaoFechamentoSLA {
	
	
	/**
	 * Only the SUSPENDERSLA branch is tried first, so a status with both flags set to 'S' is
	 * handled as a suspension and never stamps DHFECHAMENTOSLA. If neither flag is 'S', the order
	 * is written back unchanged.
	 */
	public static void suspenderOuFecharSLA(BigDecimal numOS, BigDecimal numItem, BigDecimal codCos) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico",
				new Object[] { numOS });
		DynamicVO voOS = (DynamicVO) entity.getValueObject();
		BigDecimal codCosAtual = (BigDecimal) voOS.getProperty("CODCOS");
		DynamicVO voStatusOS = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ClassificacaoOs", new Object[] {codCos});
		// A new status that suspends is refused when the current one already suspends or closes,
		// so CODCOSANT always holds a status that does neither and can be restored.
		if ("S".equals(voStatusOS.getProperty("SUSPENDERSLA"))) {
			if (statusSuspendeOuFechaSLA(codCosAtual)) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00402", new IllegalArgumentException("O status atual da Ordem de Serviço suspende ou fecha o SLA, não é permitido outro item que suspende ou fecha o SLA."));
			}
			voOS.setProperty("CODCOSANT", codCosAtual);
			voOS.setProperty("CODCOS", codCos);
		} else if ("S".equals(voStatusOS.getProperty("FECHARSLA"))) {
			if (statusSuspendeOuFechaSLA(codCosAtual)) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00402", new IllegalArgumentException("O status atual da Ordem de Serviço suspende ou fecha o SLA, não é permitido outro item que suspende ou fecha o SLA."));
			}
			
			// Closing also needs SLAUtil.podeFecharSLA to approve the order; its error code is
			// SVC_E00403, which separates this case from the shared SVC_E00402 check above.
			if(!SLAUtil.podeFecharSLA(numOS)) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "SVC_E00403", new IllegalArgumentException("O serviço que está sendo incluido/alterado fecha o SLA, mas o mesmo não pode ser fechado porque existem itens pendentes que possuem SLA"));
			}
			voOS.setProperty("CODCOSANT", codCosAtual);			
			voOS.setProperty("CODCOS", codCos);
			voOS.setProperty("DHFECHAMENTOSLA", new Timestamp(System.currentTimeMillis()));
		}
		// Property changes on the VO are only persisted through this setValueObject call, after
		// whichever branch ran.
		entity.setValueObject((EntityVO) voOS);
	}

	public static void cancelarSuspencaoSLA(BigDecimal numOS, BigDecimal numItem) throws Exception {
		// The forecast date is recalculated before the status is restored, so it runs while the
		// order still has the suspending status.
		SLAHelpper.calcularDhPrevistaOS(numOS, numItem);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico",
				new Object[] { numOS });
		DynamicVO osVO = (DynamicVO) entity.getValueObject();
		// Restores the status saved by suspenderOuFecharSLA; if CODCOSANT is null, CODCOS becomes
		// null as well. Clearing CODCOSANT afterwards lets a later suspension pass the check
		// again.
		osVO.setProperty("CODCOS", osVO.getProperty("CODCOSANT"));
		osVO.setProperty("CODCOSANT", null);
		entity.setValueObject((EntityVO) osVO);
	}

	/**
	 * Returns true when TCSCOS has a row with this code and SUSPENDERSLA = 'S'. A null code
	 * returns false without opening a session.
	 */
	public static boolean statusSuspendeSLA(BigDecimal codCos) throws Exception {
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try {
			if (codCos != null) {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		        jdbcWrapper.openSession();
		        StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSCOS COS WHERE SUSPENDERSLA = 'S' AND CODCOS = ?");
		        PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
		        ps.setBigDecimal(1, codCos);
		        ResultSet rs = ps.executeQuery();
				result = rs.next();
			}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		return result;
	}
	
	
	/**
	 * Returns true when the status row has SUSPENDERSLA or FECHARSLA equal to 'S'. Example: 'N'
	 * and 'S' gives false on the first check, then true on the second. An unknown or null code
	 * gives false.
	 */
	public static boolean statusSuspendeOuFechaSLA(BigDecimal codCos) throws Exception {
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try {
			if (codCos != null) {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		        jdbcWrapper.openSession();
		        StringBuffer buf = new StringBuffer("SELECT SUSPENDERSLA, FECHARSLA FROM TCSCOS COS WHERE  CODCOS = ?");
		        PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
		        ps.setBigDecimal(1, codCos);
		        ResultSet rs = ps.executeQuery();
		        if (rs.next()) {
		        	result = "S".equals(rs.getString("SUSPENDERSLA"));
		        	if (!result) {
		        		result = "S".equals(rs.getString("FECHARSLA"));
		        	}
		        }				
			}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		return result;
	}	
	
	/**
	 * Follows the service's product record (TGFPRO.CODPROD) to its status and applies the same
	 * two-flag test. Unlike the status helpers, there is no null check, so a session is always
	 * opened.
	 */
	static public boolean servicoSuspendeOuFechaSLA(BigDecimal codServ) throws Exception {
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        jdbcWrapper.openSession();
	        StringBuffer buf = new StringBuffer("SELECT COS.SUSPENDERSLA, COS.FECHARSLA FROM TCSCOS COS INNER JOIN TGFPRO PRO ON (COS.CODCOS = PRO.CODCOS) ");
	        buf.append("WHERE PRO.CODPROD = ? ");
	        PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
	        ps.setBigDecimal(1, codServ);
	        ResultSet rs = ps.executeQuery();
	        if (rs.next()) {
	        	result = "S".equals(rs.getString("SUSPENDERSLA"));
	        	if (!result) {
	        		result = "S".equals(rs.getString("FECHARSLA"));
	        	}
	        }
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		return result;
	}	
	
	static public void validaSuspensaoEFechamento(BigDecimal codCos, BigDecimal codServ) throws Exception {
		// With &&, the service query runs only when the status already suspends or closes. The
		// error is registered as SVC_E00404 and thrown as an AppException.
		if (statusSuspendeOuFechaSLA(codCos) && servicoSuspendeOuFechaSLA(codServ)) {
			throw (AppException)SKError.registry(TSLevel.ERROR, "SVC_E00404", new AppException("O Status OS suspende ou fecha o SLA, não é permitido outro item em que o serviço suspenda ou feche o SLA."));
		}
		
	}	
	
}
