/*
 * Maintains step-template rows stored in TCSMOD, identified by method CODMETOD and NUMMODELO, as a
 * parent-child tree in which NUMMODELOPAI 99999 marks a root. Inserts default the parent and
 * sequence, require key fields and a valid description, zero the parent step's VALOR and validate
 * the values. Updates recheck the description and required fields, and rerun validaValores only
 * when a value field changes; its boolean result says whether it altered the VO. validaValores
 * applies percentage and hours rules across all steps of the same method through native SQL, and
 * checks the lending fields switched by SUPLEMENTA and SUPLEMENTADO.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class ModeloEtapaListener extends PersistenceEventAdapter {

	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO modeloEtapaVO = (DynamicVO) event.getVo();
		BigDecimal codMetod =  modeloEtapaVO.asBigDecimal("CODMETOD");
		BigDecimal numModeloPai = modeloEtapaVO.asBigDecimal("NUMMODELOPAI");

		// Non-root inserts reset the parent step's VALOR to zero. NUMMODELOPAI is expected to be
		// set here because beforeInsert defaults it to 99999 when absent.
		if(numModeloPai.intValue() != 99999){
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity modeloEtapaPaiEntity = entityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[] { codMetod, numModeloPai });
			DynamicVO modeloEtapaPaiVO = (DynamicVO) modeloEtapaPaiEntity.getValueObject();

			modeloEtapaPaiVO.setProperty("VALOR", BigDecimal.ZERO);
			modeloEtapaPaiEntity.setValueObject((EntityVO) modeloEtapaPaiVO);
		}
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		// Only database type 1 is adjusted. Values of non-P steps are replaced by their intValue,
		// so 7.5 becomes 7, while percentage steps keep their decimals.
		if(event.getTargetDAO().getDatabaseType() == 1){
			DynamicVO vo = (DynamicVO)event.getVo();
			String tipoValor = (String)vo.getProperty("TIPVALOR");
			if(!"P".equals(tipoValor)){
				java.math.BigDecimal valor = (java.math.BigDecimal)vo.getProperty("VALOR");
				java.math.BigDecimal valorSuplementa = (java.math.BigDecimal)vo.getProperty("VLRSUPLEMENTA");
				java.math.BigDecimal valorSuplementado = (java.math.BigDecimal)vo.getProperty("VLRSUPLEMENTADO");
				if(valor != null)
					vo.setProperty("VALOR", BigDecimalUtil.valueOf(valor.intValue()));
				if(valorSuplementa != null)
					vo.setProperty("VLRSUPLEMENTA", BigDecimalUtil.valueOf(valorSuplementa.intValue()));
				if(valorSuplementado != null)
					vo.setProperty("VLRSUPLEMENTADO", BigDecimalUtil.valueOf(valorSuplementado.intValue()));
			}
		}
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			// The order matters. The parent must be defaulted before validaSequencia, which
			// filters by NUMMODELOPAI. The sequence must be filled before checkNotNull requires
			// NUMSEQ.
			this.validaNumModeloPai(vo);
			validaSequencia(event);       
			br.com.meldaria.jape.util.DynamicVOValidator.checkNotNull(vo, new String[] { "CODMETOD", "NUMMODELO", "CODPROD", "VALOR", "TIPVALOR", "NUMSEQ" });
			ProjetoUtils.validaDescricaoEtapa(vo);
			// The parent's VALOR is zeroed before value validation. A later validation error is
			// still rethrown through PersistenceException.throwMe.
			removerValorEtapaPai(event);
			validaValores(event);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {	
		try{
			DynamicVO vo = (DynamicVO) event.getVo();
			ProjetoUtils.validaDescricaoEtapa(vo);
			// Unlike insert, update does not require VALOR or TIPVALOR.
			br.com.meldaria.jape.util.DynamicVOValidator.checkNotNull(vo, new String[] { "CODMETOD", "NUMMODELO", "CODPROD", "NUMSEQ" });
			ModifingFields modifingFields = event.getModifingFields();
			// validaValores returns true when it cleared VLRSUPLEMENTA or VLRSUPLEMENTADO, so
			// reevaluation is requested only in that case.
			if (modifingFields.isModifingAny("VALOR,VLRSUPLEMENTA,VLRSUPLEMENTADO"))
				modifingFields.setReavaliate((validaValores(event)));
		} catch(Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Sums VALOR over every other percentage step of the same method. The current NUMMODELO is
	 * excluded so its stored value is not counted alongside the VO's value. The VO's own VALOR is
	 * added only if it is a percentage, and the result is rounded to two decimals. For example,
	 * other steps of 40 and 35.5 plus this step's 20 gives 95.50, while an hours step gets 75.50.
	 * SUM over no rows is SQL NULL, which getDouble reads as 0.
	 */
	private BigDecimal getTotalEtapasPercentual(PersistenceEvent event) throws Exception {
		br.com.meldaria.jape.dao.JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
		// The session opened here is closed in the finally block, after the result set and
		// statement.
		jdbcWrapper.openSession();
		java.sql.PreparedStatement pstm = null;
		java.sql.ResultSet rset = null;
		try {
			DynamicVO vo = (DynamicVO) event.getVo();

			boolean ehPercentual = "P".equals(vo.getProperty("TIPVALOR"));
			BigDecimal valor = (BigDecimal) vo.getProperty("VALOR");

			pstm = jdbcWrapper.getPreparedStatement("SELECT SUM(VALOR) FROM TCSMOD WHERE CODMETOD = ? AND NUMMODELO <> ? AND TIPVALOR = 'P'");
			pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODMETOD"));
			pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMMODELO"));
			rset = pstm.executeQuery();
			rset.next();
			double sum = rset.getDouble(1);
			return BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(sum + (ehPercentual && valor != null ? valor.doubleValue() : 0.0D)), 2);
		} finally {
			if (rset != null)
				rset.close();
			if (pstm != null)
				pstm.close();
			jdbcWrapper.closeSession();
		}
	}

	private void removerValorEtapaPai(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal codMetod = vo.asBigDecimal("CODMETOD");
		BigDecimal numModeloPai = vo.asBigDecimal("NUMMODELOPAI");
		BigDecimal numRoot = BigDecimalUtil.valueOf(99999L);

		if (numRoot.equals(numModeloPai))
			return;
		br.com.meldaria.jape.core.JapeSession.SessionHandle hnd = null; 
		
		try {
			PersistentLocalEntity modeloEtapaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ModeloEtapa", new Object[] { codMetod, numModeloPai });
			DynamicVO modeloEtapaVO = (DynamicVO) modeloEtapaEntity.getValueObject();
			modeloEtapaVO.setProperty("VALOR", BigDecimal.ZERO);
			modeloEtapaEntity.setValueObject((EntityVO) modeloEtapaVO);
   
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean validaValores(PersistenceEvent event) throws Exception {
		// The parameter decides what counts as an excess. When it is true, the excess is a total
		// above 100. When it is false, the excess is a total whose integer part is exactly 100
		// (100.00 to 100.99), and a larger integer part throws SVC_E00545.
		boolean calcHorasRestanteProj = MGECoreParameter.getParameterAsBoolean("serv.calcula.percentual.sobre.horas.restantes.projeto");
		DynamicVO vo = (DynamicVO) event.getVo();
		boolean reavaliarUpdate = false;
		String tipo = (String) vo.getProperty("TIPVALOR");
		BigDecimal valor = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VALOR"));
		BigDecimal valorSuplementa = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTA"));
		BigDecimal valorSuplementado = BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("VLRSUPLEMENTADO"));

		BigDecimal percentualTotal = getTotalEtapasPercentual(event);

		if ("P".equals(tipo)) {
			// Each single percentage value is capped at 100 before the totals are looked at.
			if (valor.doubleValue() > 100.0D) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00544",
				new PersistenceException("Valor em percentual não deve exceder 100%: " + valor));
			}

			boolean temPercExcedido = false;

			String msgPercExcedido = "Etapas em percentual não podem totalizar 100%";
			if (calcHorasRestanteProj) {
				temPercExcedido = percentualTotal.doubleValue() > 100.0D;
				msgPercExcedido = "Etapas em percentual não deve exceder 100%";
			} else {
				temPercExcedido = percentualTotal.intValue() == 100;
			}

			// With an excess, the save fails only if another hours step of the method is a leaf,
			// meaning no step names it as its parent. For example, with the parameter off, a total
			// of 100 with one hours leaf throws SVC_E00546.
			if (temPercExcedido) {
				br.com.meldaria.jape.dao.JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
				jdbcWrapper.openSession();
				java.sql.PreparedStatement pstm = null;
				java.sql.ResultSet rset = null;
				try {
					StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSMOD MOD ");
					buf.append("WHERE MOD.CODMETOD = ? AND MOD.TIPVALOR <> 'P' AND MOD.NUMMODELO <> ? ");

					buf.append(" AND NOT EXISTS(SELECT 1 FROM TCSMOD MOD2 WHERE MOD2.CODMETOD = MOD.CODMETOD AND MOD2.NUMMODELOPAI = MOD.NUMMODELO) ");
					pstm = jdbcWrapper.getPreparedStatement(buf.toString());
					pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODMETOD"));
					pstm.setBigDecimal(2, (BigDecimal) vo.getProperty("NUMMODELO"));
					rset = pstm.executeQuery();
					if (rset.next()) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00546",
								new PersistenceException(msgPercExcedido + ", pois existem Etapas em horas."));
					}
				} finally {
					if (rset != null)
						rset.close();
					if (pstm != null)
						pstm.close();
					jdbcWrapper.closeSession();
				}
			} else if (percentualTotal.intValue() > 100) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00545",
						new PersistenceException("Percentual total de Etapas não pode exceder 100%."));
			}
		} else {
			// Every TIPVALOR other than P is treated as hours and must pass TimeUtils.isValidTime.
			// A percentage total whose integer part is 100 also blocks any hours step.
			if (!(com.meldaria.util.TimeUtils.isValidTime(valor))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00542",
				new PersistenceException("Tempo em horas com formato inválido: " + valor));
			}

			if (percentualTotal.intValue() == 100) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00543",
				new PersistenceException("Etapas em Percentual totalizam 100%, não podemos ter Etapas em Horas."));
			}
		}

		// With SUPLEMENTA set to S, VLRSUPLEMENTA must be positive. Percentage steps cap it at
		// 100. Hours steps need a valid time no longer than VALOR, compared in minutes through
		// TimeUtils.time2Minutes.
		if ("S".equals(vo.getProperty("SUPLEMENTA"))) {
			if (valorSuplementa.doubleValue() <= 0.0D) {
				throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
						"SVC_E00547",
						new PersistenceException("Valor disponível para empréstimo não pode ser vazio."));
			}     
			if ("P".equals(tipo)) {
				if (valorSuplementa.doubleValue() > 100.0D) {
					throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
							"SVC_E00550",
							new PersistenceException(
									"Valor disponível para empréstimo não pode exceder 100%: " + valorSuplementa));
				}
			} else if (!(com.meldaria.util.TimeUtils.isValidTime(valorSuplementa))) {
				throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
						"SVC_E00548",
						new PersistenceException("Tempo em horas com formato inválido: " + valorSuplementa));
			} else if (TimeUtils.time2Minutes(valorSuplementa).compareTo(TimeUtils.time2Minutes(valor)) > 0) {
				throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
						"SVC_E00549", new PersistenceException(
								"Tempo disponível para empréstimo não pode ser maior que o tempo total do modelo de etapa."));
			}
		} else if (vo.getProperty("VLRSUPLEMENTA") != null) {
			vo.setProperty("VLRSUPLEMENTA", null);
			reavaliarUpdate = true;
		}

		if ("S".equals(vo.getProperty("SUPLEMENTADO"))) {
			if (valorSuplementado.doubleValue() <= 0.0D) {
				throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
						"SVC_E00551",
						new PersistenceException("Valor máximo à coletar como empréstimo não pode ser vazio."));
			}
			// Only TIPVALOR H gets the time-format check here, unlike the VLRSUPLEMENTA branch,
			// which checks every non-P type. VLRSUPLEMENTADO has no upper bound.
			if ("H".equals(tipo) && !(com.meldaria.util.TimeUtils.isValidTime(valorSuplementado))) {
				throw (PersistenceException) br.com.meldaria.util.troubleshooting.SKError.registry(TSLevel.ERROR,
						"SVC_E00552",
						new PersistenceException("Tempo em horas com formato inválido: " + valorSuplementado));
			}
		} else if (vo.getProperty("VLRSUPLEMENTADO") != null) {
			vo.setProperty("VLRSUPLEMENTADO", null);
			reavaliarUpdate = true;
		}

		return reavaliarUpdate;
	}
 
	/**
	 * Fills NUMSEQ only when it is absent, as MAX(NUMSEQ)+1 among siblings with the same CODMETOD
	 * and NUMMODELOPAI. For example, siblings 1, 2 and 5 give 6. With no siblings, MAX is NULL, so
	 * the query yields null and 1 is used.
	 */
	private void validaSequencia(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.getProperty("NUMSEQ") == null) {
			br.com.meldaria.jape.sql.NativeSql sql = new br.com.meldaria.jape.sql.NativeSql(event.getJdbcWrapper());
			sql.appendSql("SELECT MAX(NUMSEQ) + 1");
			sql.appendSql(" FROM TCSMOD");
			sql.appendSql(" WHERE");
			sql.appendSql(" CODMETOD = ?");
			sql.appendSql(" AND NUMMODELOPAI = ?");
			sql.addParameter(vo.asBigDecimal("CODMETOD"));
			sql.addParameter(vo.asBigDecimal("NUMMODELOPAI"));
			BigDecimal numSeq = null;
			try {
				java.sql.ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					numSeq = rs.getBigDecimal(1);
				}
			} finally {
				br.com.meldaria.jape.sql.NativeSql.releaseResources(sql);
			}
			if (numSeq == null) {
				numSeq = BigDecimal.ONE;
			}
			vo.setProperty("NUMSEQ", numSeq);
		}
	}
	
	// 99999 marca a etapa raiz (sem etapa pai)
	private void validaNumModeloPai(DynamicVO vo) {
		// Runs first in beforeInsert, so the sequence lookup and afterInsert both see a non-null
		// parent.
		if (vo.getProperty("NUMMODELOPAI") == null) {
			vo.setProperty("NUMMODELOPAI", BigDecimalUtil.valueOf(99999L));
		}
	}
}
