/*
 * Validates and maintains hierarchical stage templates (ModeloEtapa rows in TCSMOD) grouped by
 * CODMETOD, each valued either as a percentage (TIPVALOR 'P') or as a time. Insert defaults a
 * missing parent to 99999, numbers NUMSEQ after its siblings, checks required fields and the
 * description, zeroes the parent's VALOR and runs the value rules. Update reruns the value rules
 * only when a value field changes. The value rules bound the method's percentage total, restrict
 * mixing a full 100% with time stages, and clear supplement amounts whose flags are off.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOValidator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ModeloEtapaListener extends PersistenceEventAdapter {
	
	/**
	 * A stage with a real parent (anything but 99999) zeroes the parent's VALOR and writes it back
	 * through the entity, as removerValorEtapaPai already did before insert. NUMMODELOPAI is
	 * non-null here because validaNumModeloPai filled it.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {		
		
		DynamicVO modeloEtapaVO = (DynamicVO) event.getVo();
		
		BigDecimal codMetod = modeloEtapaVO.asBigDecimal("CODMETOD");
		BigDecimal numModeloPai = modeloEtapaVO.asBigDecimal("NUMMODELOPAI");
		
		if (numModeloPai.intValue() != 99999) {
		
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity modeloEtapaPaiEntity = entityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{codMetod, numModeloPai});
			DynamicVO modeloEtapaPaiVO = (DynamicVO) modeloEtapaPaiEntity.getValueObject();
			
			modeloEtapaPaiVO.setProperty("VALOR", BigDecimal.ZERO);
			
			modeloEtapaPaiEntity.setValueObject((EntityVO) modeloEtapaPaiVO);
			
		}
		
	}
	
	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		
		// Applies only when the target DAO reports database type 1, and percentage rows keep their
		// fractions. Each non-null amount is replaced by its integer part, so 12.75 becomes 12.
		if (event.getTargetDAO().getDatabaseType() == 1) {
			
			DynamicVO vo = (DynamicVO) event.getVo();
            
            if (!"P".equals(vo.getProperty("TIPVALOR"))) {
                BigDecimal valor = (BigDecimal) vo.getProperty("VALOR");
                BigDecimal valorSuplementa = (BigDecimal) vo.getProperty("VLRSUPLEMENTA");
                BigDecimal valorSuplementado = (BigDecimal) vo.getProperty("VLRSUPLEMENTADO");
                
                if (valor != null)
                    vo.setProperty("VALOR", BigDecimalUtil.valueOf(valor.intValue()));
                
                if (valorSuplementa != null)
                    vo.setProperty("VLRSUPLEMENTA", BigDecimalUtil.valueOf(valorSuplementa.intValue()));
                
                if (valorSuplementado != null)
                    vo.setProperty("VLRSUPLEMENTADO", BigDecimalUtil.valueOf(valorSuplementado.intValue()));
            }
			
		}
		
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		try {

			DynamicVO vo = (DynamicVO) event.getVo();
			
			// Order matters. The parent default must be set before validaSequencia, whose query
			// binds NUMMODELOPAI, and NUMSEQ must be filled before checkNotNull requires it.
			validaNumModeloPai(vo);
			
			validaSequencia(event);
			
            DynamicVOValidator.checkNotNull(vo, new String[] { "CODMETOD", "NUMMODELO", "CODPROD", "VALOR", "TIPVALOR", "NUMSEQ" });

			ProjetoUtils.validaDescricaoEtapa(vo);
			
			// The parent's VALOR is zeroed before the value checks run. On insert, the boolean
			// returned by validaValores is ignored.
			removerValorEtapaPai(event);
			validaValores(event);
			
		} catch(Exception e) {
			PersistenceException.throwMe(e);
		}

	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		try {
			
			DynamicVO vo = (DynamicVO) event.getVo();
			
			ProjetoUtils.validaDescricaoEtapa(vo);
			
			DynamicVOValidator.checkNotNull(vo, new String[] { "CODMETOD", "NUMMODELO", "CODPROD", "NUMSEQ" });
			
			ModifingFields modifingFields = event.getModifingFields();
			
			if (modifingFields.isModifingAny("VALOR,VLRSUPLEMENTA,VLRSUPLEMENTADO")) {
				// validaValores returns true only when it cleared a supplement amount, so
				// re-evaluation is requested just in that case.
				modifingFields.setReavaliate(validaValores(event));
			}
			
		} catch(Exception e) {
			PersistenceException.throwMe(e);
		}

	}
	
	/**
	 * Sums VALOR over the method's other percentage stages, leaving out this NUMMODELO so an
	 * updated row's stored value is not counted. It then adds this stage's own VALOR when it is a
	 * percentage and rounds to two places: others 60 and 30 plus own 15 give 105.00. With no
	 * matching rows, SUM is SQL NULL and getDouble returns 0.
	 */
	private BigDecimal getTotalEtapasPercentual(PersistenceEvent event) throws Exception {

		JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
		jdbcWrapper.openSession();
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		final boolean ehPercentual = "P".equals(vo.getProperty("TIPVALOR"));
		BigDecimal valor = (BigDecimal) vo.getProperty("VALOR");
		
		pstm = jdbcWrapper.getPreparedStatement("SELECT SUM(VALOR) FROM TCSMOD WHERE CODMETOD = ? AND NUMMODELO <> ? AND TIPVALOR = 'P'");
		pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODMETOD"));
		pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMMODELO"));
		
		rset = pstm.executeQuery();
		
		rset.next();
		
		double sum = rset.getDouble(1);
		
		return BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(sum + (ehPercentual ? valor.doubleValue() : 0)), 2);
		} finally {
			if (rset != null) rset.close();
			if (pstm != null) pstm.close();
			jdbcWrapper.closeSession();
		}
		
	}
	
	
	/**
	 * Returns without touching the database for a root stage. Otherwise it loads the parent by
	 * (CODMETOD, NUMMODELOPAI) and stores a VALOR of zero on it.
	 */
	private void removerValorEtapaPai(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		BigDecimal codMetod = vo.asBigDecimal("CODMETOD");
		BigDecimal numModeloPai = vo.asBigDecimal("NUMMODELOPAI");
		BigDecimal numRoot = BigDecimalUtil.valueOf(99999L);
		
		if(numRoot.equals(numModeloPai)){
			return;
		}
		
		JapeSession.SessionHandle hnd = null;

		try {
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity modeloEtapaEntity = entityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{codMetod, numModeloPai});
			DynamicVO modeloEtapaVO = (DynamicVO) modeloEtapaEntity.getValueObject();
			modeloEtapaVO.setProperty("VALOR", BigDecimal.ZERO);
			modeloEtapaEntity.setValueObject((EntityVO) modeloEtapaVO);
		} finally {
			JapeSession.close(hnd);
			
		}
	}
	
	/**
	 * Missing amounts count as zero. The return value reports whether VLRSUPLEMENTA or
	 * VLRSUPLEMENTADO was blanked.
	 */
	private boolean validaValores(PersistenceEvent event) throws Exception {
		
		final boolean calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
		
		DynamicVO vo = (DynamicVO) event.getVo();
		boolean reavaliarUpdate = false;
		
		final String tipo = (String) vo.getProperty("TIPVALOR");
		BigDecimal valor = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VALOR"));
		BigDecimal valorSuplementa = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTA"));
		BigDecimal valorSuplementado = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADO"));
		BigDecimal percentualTotal = getTotalEtapasPercentual(event);
		
		if ("P".equals(tipo)) {
			
			if (valor.doubleValue() > 100)
				throw new PersistenceException("Valor em percentual não deve exceder 100%: " + valor);			
			
			boolean temPercExcedido = false;
			String msgPercExcedido = "Etapas em percentual não podem totalizar 100%";
			// With the parameter on, only a total above 100 counts as excess. With it off, a total
			// whose integer part is exactly 100 counts, so 100.40 qualifies. Either way, the
			// excess is rejected only if the method has another non-percentage stage that is a
			// leaf, meaning no row names it as parent.
			if (calcHorasRestanteProj) {
				temPercExcedido = percentualTotal.doubleValue() > 100;
				msgPercExcedido = "Etapas em percentual não deve exceder 100%";
			} else {
				temPercExcedido = percentualTotal.intValue() == 100;
			}
			if (temPercExcedido) {

				JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
				jdbcWrapper.openSession();
				PreparedStatement pstm = null;
				ResultSet rset = null;
				try {
				
				StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSMOD MOD ");
				buf.append("WHERE MOD.CODMETOD = ? AND MOD.TIPVALOR <> 'P' AND MOD.NUMMODELO <> ? ");
				buf.append(" AND NOT EXISTS(SELECT 1 FROM TCSMOD MOD2 WHERE MOD2.CODMETOD = MOD.CODMETOD AND MOD2.NUMMODELOPAI = MOD.NUMMODELO) ");
				
				pstm = jdbcWrapper.getPreparedStatement(buf.toString());
				pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODMETOD"));
				pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMMODELO"));
				
				rset = pstm.executeQuery();
				
				if (rset.next()) {
					throw new PersistenceException(msgPercExcedido + ", pois existem Etapas em horas.");
				}
				} finally {
					if (rset != null) rset.close();
					if (pstm != null) pstm.close();
					jdbcWrapper.closeSession();
				}
				
			} else if (percentualTotal.intValue() > 100) {
				throw new PersistenceException("Percentual total de Etapas não pode exceder 100%.");
			}
			
		} else {
			
			// For a time stage, the percentage total covers only the other stages, so other stages
			// summing to 100 block any time stage.
			if (! TimeUtils.isValidTime(valor))
				throw new PersistenceException("Tempo em horas com formato inválido: " + valor);
			
			if (percentualTotal.intValue() == 100)
				throw new PersistenceException("Etapas em Percentual totalizam 100%, não podemos ter Etapas em Horas.");
			
		}
		
		// When its flag is 'S', a supplement amount must be positive; when the flag is off, any
		// leftover value is cleared. For time stages, VLRSUPLEMENTA may not exceed the stage's own
		// time, compared in minutes.
		if ("S".equals(vo.getProperty("SUPLEMENTA"))) {

			if (valorSuplementa.doubleValue() <= 0)
				throw new PersistenceException("Valor disponível para empréstimo não pode ser vazio.");
			
			if ("P".equals(tipo)) {
				
				if (valorSuplementa.doubleValue() > 100)
					throw new PersistenceException("Valor disponível para empréstimo não pode exceder 100%: " + valorSuplementa);
				
			} else {
				
				if (!TimeUtils.isValidTime(valorSuplementa))
					throw new PersistenceException("Tempo em horas com formato inválido: " + valorSuplementa);
				
				if (TimeUtils.time2Minutes(valorSuplementa).compareTo(TimeUtils.time2Minutes(valor)) > 0)
					throw new PersistenceException("Tempo disponível para empréstimo não pode ser maior que o tempo total do modelo de etapa.");
				
			}
			
		} else if (vo.getProperty("VLRSUPLEMENTA") != null) {
			
			vo.setProperty("VLRSUPLEMENTA", null);
			reavaliarUpdate = true;
		}
		
		if ("S".equals(vo.getProperty("SUPLEMENTADO"))) {
			
			if (valorSuplementado.doubleValue() <= 0) {
				throw new PersistenceException("Valor máximo à coletar como empréstimo não pode ser vazio.");
			}
			
			// Here the time-format check applies only when TIPVALOR is exactly 'H', whereas the
			// VLRSUPLEMENTA branch treats every non-'P' type as a time.
			if ("H".equals(tipo) && !TimeUtils.isValidTime(valorSuplementado)) {
				throw new PersistenceException("Tempo em horas com formato inválido: " + valorSuplementado);
			}
			
		} else if (vo.getProperty("VLRSUPLEMENTADO") != null) {
			
			vo.setProperty("VLRSUPLEMENTADO", null);
			reavaliarUpdate = true;
		}
		
		return reavaliarUpdate;
	}
	
	
	/**
	 * Fills a missing NUMSEQ with one more than the largest among siblings sharing CODMETOD and
	 * NUMMODELOPAI, so siblings at 1, 2 and 5 give 6. With no siblings, MAX is NULL and the first
	 * child gets 1. A supplied NUMSEQ is kept.
	 */
	private void validaSequencia(PersistenceEvent event)
	throws Exception{
		DynamicVO vo = (DynamicVO) event.getVo();
		if(vo.getProperty("NUMSEQ") == null){
			NativeSql sql = new NativeSql(event.getJdbcWrapper());
			try {
			sql.appendSql("SELECT MAX(NUMSEQ) + 1");
			sql.appendSql(" FROM TCSMOD");
			sql.appendSql(" WHERE");
			sql.appendSql(" CODMETOD = ?");
			sql.appendSql(" AND NUMMODELOPAI = ?");
			sql.addParameter(vo.asBigDecimal("CODMETOD"));
			sql.addParameter(vo.asBigDecimal("NUMMODELOPAI"));
			ResultSet rs = sql.executeQuery();
			BigDecimal numSeq = null;
			if(rs.next()){
				numSeq = rs.getBigDecimal(1);
			}
			if(numSeq == null){
				numSeq = BigDecimal.ONE;
			}
			vo.setProperty("NUMSEQ", numSeq);
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
	}
	
	/**
	 * A missing parent defaults to 99999, the value the other methods treat as having no parent to
	 * update.
	 */
	private void validaNumModeloPai(DynamicVO vo){
		if(vo.getProperty("NUMMODELOPAI") == null){
			vo.setProperty("NUMMODELOPAI", BigDecimalUtil.valueOf(99999L));
		}
	}
	
}
