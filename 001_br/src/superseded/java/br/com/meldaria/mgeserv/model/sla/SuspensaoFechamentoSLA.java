/*
 * Applies the SLA effect of a service-order status to an OrdemServico header, and answers whether
 * a status or a service suspends or closes the SLA. suspenderOuFecharSLA loads the order through
 * the DWF entity facade and checks the flags of the requested status in ClassificacaoOs. It then
 * either rejects the change or moves CODCOS into CODCOSANT, and writes the VO back.
 * cancelarSuspencaoSLA reverses that move. The lookup methods each open a JDBC session, query
 * TCSCOS for the SUSPENDERSLA and FECHARSLA flags, and close the session in a finally block.
 */
package br.com.meldaria.mgeserv.model.sla;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class SuspensaoFechamentoSLA {
	/**
	 * Suspende ou fecha o SLA caso o statusOS especificado suspenda ou feche o SLA.
	 */
	public static void suspenderOuFecharSLA(BigDecimal numOS, BigDecimal numItem, BigDecimal codCos) throws Exception{
		// Carregando as informações do cabeçalho da ordem de serviço.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The persistent entity is kept, not just its VO, so that the changed VO can be written
		// back through setValueObject at the end.
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[] {numOS});
		DynamicVO voOS = (DynamicVO) entity.getValueObject();
		BigDecimal codCosAtual = (BigDecimal) voOS.getProperty("CODCOS");

		
		// codCos is the status being applied, and its flags pick the branch. When both flags are
		// S, only the suspend branch runs.
		DynamicVO voStatusOS = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ClassificacaoOs", new Object[]{codCos});
		
		if("S".equals(voStatusOS.getProperty("SUSPENDERSLA"))){
			// The check is made on the order's current status, so an order that is already
			// suspended or closed cannot take another suspending or closing status.
			if(statusSuspendeOuFechaSLA(codCosAtual)){
				throw new IllegalArgumentException("O status atual da Ordem de Serviço suspende ou fecha o SLA, não é permitido outro item que suspende ou fecha o SLA.");
			}else{
				// CODCOSANT keeps the status being replaced, which is the value
				// cancelarSuspencaoSLA later copies back into CODCOS.
				voOS.setProperty("CODCOSANT", codCosAtual);
				voOS.setProperty("CODCOS", codCos);
			}
		}else if("S".equals(voStatusOS.getProperty("FECHARSLA"))){
			//Só é possível fechar o SLA caso todos os itens que possuam SLA estejam fechados.
			if(statusSuspendeOuFechaSLA(codCosAtual)){
				throw new IllegalArgumentException("O status atual da Ordem de Serviço suspende ou fecha o SLA, não é permitido outro item que suspende ou fecha o SLA.");
			}else if(!SLAUtil.podeFecharSLA(numOS)){
				throw new IllegalArgumentException("O serviço que está sendo incluido/alterado fecha o SLA, mas o mesmo não pode ser fechado porque existem itens pendentes que possuem SLA");	
			}else{
				voOS.setProperty("CODCOSANT", codCosAtual);
				voOS.setProperty("CODCOS", codCos);
				// Closing also stamps DHFECHAMENTOSLA with the server clock at the moment of the
				// call.
				voOS.setProperty("DHFECHAMENTOSLA", new Timestamp(System.currentTimeMillis()));
			}
		}
		
		// This runs on every path that does not throw, including the case where neither flag is S
		// and the VO is unchanged.
		entity.setValueObject((EntityVO) voOS);
	}
	
	/**
	 * Cancela a suspenção do SLA voltando o status anterior da OS.
	 */
	public static void cancelarSuspencaoSLA(BigDecimal numOS, BigDecimal numItem) throws Exception{	
		// The expected-date calculation runs first, while the order still holds the suspending
		// status.
		SLAHelpper.calcularDhPrevistaOS(numOS, numItem);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[] {numOS});
		DynamicVO osVO = (DynamicVO) entity.getValueObject();
		// If CODCOSANT is null, CODCOS becomes null too. CODCOSANT is then cleared, so a second
		// cancel would null the status.
		osVO.setProperty("CODCOS", osVO.getProperty("CODCOSANT"));
		osVO.setProperty("CODCOSANT", null);
		
		entity.setValueObject((EntityVO) osVO);
	}
	
	/**
	 * Indica se o status da Ordem de Serviço deve suspender o SLA ou não
	 */
	public static boolean statusSuspendeSLA(BigDecimal codCos) throws Exception{
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try {
			// A null code answers false without opening a session.
			if(codCos != null){
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				StringBuffer buf = new StringBuffer();
				buf.append("SELECT 1 ");
				buf.append("FROM TCSCOS COS ");
				buf.append("WHERE SUSPENDERSLA = 'S' AND CODCOS = ?");
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
				ps.setBigDecimal(1, codCos);
				ResultSet rs = ps.executeQuery();
				// Any matching row means the status suspends the SLA. The selected constant itself
				// is never read.
				result = rs.next();
			}
		} finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}	
		}
		return result;
	}
	
	/**
	 * Indica se o status da Ordem de Serviço deve suspender ou a fechar o SLA.
	 */
	public static boolean statusSuspendeOuFechaSLA(BigDecimal codCos) throws Exception{
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try {
			if(codCos != null){
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				StringBuffer buf = new StringBuffer();
				buf.append("SELECT SUSPENDERSLA, FECHARSLA ");
				buf.append("FROM TCSCOS COS ");
				buf.append("WHERE  CODCOS = ?");
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
				ps.setBigDecimal(1, codCos);
				ResultSet rs = ps.executeQuery();
				
				// When no row exists for the code, the result stays false. FECHARSLA is read only
				// when SUSPENDERSLA is not S, so either flag yields true.
				if(rs.next()){
					result = "S".equals(rs.getString("SUSPENDERSLA"));
					if(!result)result = "S".equals(rs.getString("FECHARSLA"));
				}
			}
		} finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}	
		}
		return result;
	}
	
	/**
	 * Indica se o servico deve suspender ou fechar SLA ou não
	 */
	public static boolean servicoSuspendeOuFechaSLA(BigDecimal codServ) throws Exception{
		boolean result = false;
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT COS.SUSPENDERSLA, COS.FECHARSLA ");
			buf.append("FROM TCSCOS COS ");
			// The service's status comes from the product's CODCOS column. A product with no
			// matching TCSCOS row returns no row, and the result is false.
			buf.append("INNER JOIN TGFPRO PRO ON (COS.CODCOS = PRO.CODCOS) ");
			buf.append("WHERE PRO.CODPROD = ? ");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codServ);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				result = "S".equals(rs.getString("SUSPENDERSLA"));
				if(!result)result = "S".equals(rs.getString("FECHARSLA"));
			}
		} finally{
				if(jdbcWrapper != null){
					jdbcWrapper.closeSession();
				}
		}
		return result;
	}
	
	public static void validaSuspensaoEFechamento(BigDecimal codCos, BigDecimal codServ) throws Exception{
		// The && means the service query runs only when the status already affects the SLA. The
		// method throws only when both affect it.
		if(statusSuspendeOuFechaSLA(codCos) && servicoSuspendeOuFechaSLA(codServ)){
			throw new AppException("O Status OS suspende ou fecha o SLA, não é permitido outro item em que o serviço suspenda ou feche o SLA.");
		}
	}
   
}
