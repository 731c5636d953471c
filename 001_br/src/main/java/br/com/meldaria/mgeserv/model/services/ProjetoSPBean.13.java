package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {
	private SessionContext context;
	public void vincularEtapasAoRequisito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo)ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapasReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");

			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "nuFAP");

			List<Element> etapas = etapasReqElem.getChildren();

			// Every child element is read as a stage and must carry numEtapa; one missing
			// attribute fails the request and rolls back the links created before it.
			for(Element etapaElem : etapas) {
				BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa");
				try {
					// The key order is nuFAP, numEtapa, codReq; the link is created only when this
					// lookup fails, so repeated calls and duplicate numEtapa children add no
					// second row.
					dwfEntityFacade.findEntityByPrimaryKey("RequisitoEtapa", new Object[] {nuFAP, numEtapa, codReq});
				}
				catch(FinderException e) {
					DynamicVO novoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RequisitoEtapa");
					novoVO.setProperty("NUFAP", nuFAP);
					novoVO.setProperty("NUMETAPA", numEtapa);
					novoVO.setProperty("CODREQ", codReq);

					dwfEntityFacade.createEntity("RequisitoEtapa", (EntityVO)novoVO);
				}
			}

			// Runs only after every link exists.
			getEtapasRequisito(ctx);
		}
		catch(Exception e) {
			// Any failure marks the transaction for rollback, so a partly applied list is not
			// kept.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	private void acumulaEtapas(SinteseEtapaProjeto sinteseAcumlar, SinteseEtapaProjeto sinteseBase, EtapaProjetoVO etapaVo) {
		// Values are converted to minutes before any adding, so hour carries happen in minutes and
		// the result is converted back only once; for example 90 + 45 minutes gives 135 minutes,
		// written back through minutes2Time.
		int minutosAcumular = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(sinteseAcumlar.getValor())).intValue();
		minutosAcumular += TimeUtils.time2Minutes(etapaVo.getVALOR()).intValue();

		if("S".equals(etapaVo.getSUPLEMENTA())) {
			// A stage that lent time to others has the lent amount taken off, so the same minutes
			// are not counted both here and where they were lent.
			int minutosJaEmprestados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue();
			minutosAcumular -= minutosJaEmprestados;
		}

		if("S".equals(etapaVo.getSUPLEMENTADO())) {
			// A stage that received time has the received amount added back.
			int minutosJaColetados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue();
			minutosAcumular += minutosJaColetados;
		}

		sinteseAcumlar.setValor(TimeUtils.minutes2Time(minutosAcumular));

		// Keeps the earliest planned start; a null start on the accumulator is replaced even by a
		// null from the stage.
		if(sinteseAcumlar.getInicioPrevisto() == null ||
			(etapaVo.getDTCEDOINIPREV() != null &&
			etapaVo.getDTCEDOINIPREV().before(sinteseAcumlar.getInicioPrevisto()))) {

			sinteseAcumlar.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());
		}

		// Keeps the latest planned end, with the same null handling as the start.
		if(sinteseAcumlar.getFimPrevisto() == null ||
			(etapaVo.getDTTARDEFIMPREV() != null &&
			etapaVo.getDTTARDEFIMPREV().after(sinteseAcumlar.getFimPrevisto()))) {

			sinteseAcumlar.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());
		}

		// Concluida follows each stage only while it is still null or "S", so the first stage not
		// concluded fixes the value for the rest of the accumulation.
		if(sinteseAcumlar.getConcluida() == null ||
			"S".equals(sinteseAcumlar.getConcluida())) {
			sinteseAcumlar.setConcluida(etapaVo.getCONCLUIDA());
		}

		// Real start is the earliest of the base syntheses seen so far.
		if(sinteseAcumlar.getInicioRealizado() == null ||
			(sinteseBase.getInicioRealizado() != null &&
			sinteseAcumlar.getInicioRealizado().after(sinteseBase.getInicioRealizado()))) {

			sinteseAcumlar.setInicioRealizado(sinteseBase.getInicioRealizado());
		}

		// Real end is taken only from concluded bases and keeps the latest of them.
		if("S".equals(sinteseBase.getConcluida())) {
			if(sinteseAcumlar.getFimRealizado() == null ||
				(sinteseBase.getFimRealizado() != null &&
				sinteseAcumlar.getFimRealizado().before(sinteseBase.getFimRealizado()))) {
				sinteseAcumlar.setFimRealizado(sinteseBase.getFimRealizado());
			}
		}

		// The accumulator's totals must already be non-null, since add is called on them directly.
		sinteseAcumlar.setTotalConformidade(sinteseAcumlar.getTotalConformidade().
			add(sinteseBase.getTotalConformidade()));

		sinteseAcumlar.setTotalComplementar(sinteseAcumlar.getTotalComplementar().
			add(sinteseBase.getTotalComplementar()));

		sinteseAcumlar.setSaldoEtapa(sinteseAcumlar.getSaldoEtapa().
			add(sinteseBase.getSaldoEtapa()));
	}

	private String aptoParaExecucao(BigDecimal codProd, BigDecimal codServ, BigDecimal codUsu) throws Exception {
		// The parameter is unboxed directly, so it must be set. When the web interface is off,
		// everyone is apt; otherwise the user must be registered as executor for the product and
		// service.
		boolean usaInterfaceWeb = (Boolean)MGECoreParameter.getParameter("os.usa.interface.web");
		if(usaInterfaceWeb) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[] {codProd, codServ, codUsu});
				return "S";
			}
			catch(FinderException e) {
				return "N";
			}
		}
		else {
			return "S";
		}
	}

	private Element buildCampoElement(String nomeCampo, Object valorLinhaBase, Object valorProjeto) {
		Element campoElement = new Element("campo");

		campoElement.setAttribute("nome", nomeCampo);

		// A null value leaves out the attribute instead of writing an empty one.
		if(valorLinhaBase != null) {
			campoElement.setAttribute("vlrLB", objectToString(valorLinhaBase));
		}
		if(valorProjeto != null) {
			campoElement.setAttribute("vlrProj", objectToString(valorProjeto));
		}

		return campoElement;
	}

	/**
	 * Criteria are joined with AND and no parentheses, so each criterion must stand alone; an
	 * empty collection gives an empty string.
	 */
	private String buildCriteriaExpression(Collection<String> criteria) {
		StringBuffer sb = new StringBuffer();

		boolean isFirst = true;
		for(String criterion : criteria) {
			if(isFirst) {
				isFirst = false;
			}
			else {
				sb.append(" AND ");
			}

			sb.append(criterion);
		}

		return sb.toString();
	}
	/**
	 * Builds one placeholder per value, e.g. 3 gives "(?, ?, ?)"; the count must match the stage
	 * values bound after codProjeto.
	 */
	private String buildInList(int numberOfArgs) {
		StringBuffer inListBuff = new StringBuffer();

		inListBuff.append("(");
		for(int i = 0;i< numberOfArgs;i++) {
			if(i > 0) {
				inListBuff.append(", ");
			}

			inListBuff.append("?");
		}

		inListBuff.append(")");

		return inListBuff.toString();
	}
	private BigDecimal calcularTempoExecutado(BigDecimal nuFAP, BigDecimal nuNota) throws Exception {
		BigDecimal result = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer();

			buf.append("SELECT SUM(ITE.TEMPGASTO)");
			buf.append(" FROM TCSITE ITE, TCSOSE OSE");
			buf.append(" WHERE ITE.NUMOS = OSE.NUMOS");
			// Counts only positive time on items that are neither billed nor rework.
			buf.append(" AND ITE.TEMPGASTO > 0");
			buf.append(" AND ITE.COBRAR = 'N'");
			buf.append(" AND ITE.RETRABALHO = 'N'");
			buf.append(" AND OSE.NUFAP = ?");
			buf.append(" AND OSE.NUNOTA = ?");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, nuFAP);
			ps.setBigDecimal(2, nuNota);

			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				result = rs.getBigDecimal(1);
			}
			// SUM over no matching rows returns NULL, which is turned into zero here.
			if(result == null) {
				result = BigDecimalUtil.ZERO_VALUE;
			}
		}
		finally {
			if (jdbcWrapper != null) {
	            jdbcWrapper.closeSession();
	        }
		}

		return result;
	}

	private Collection<Map<String, Object>> findEquipeEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			// DISTINCT merges a user who appears in several stages with the same function; the
			// same user with two functions still gives two rows.
			sql.append("SELECT DISTINCT ");
			sql.append("FEE.CODUSU, ");
			sql.append("USU.NOMEUSU, ");
			sql.append("FEE.CODTIPFUNCAO, ");
			sql.append("TFU.NOMEFUNCAO ");
			sql.append("FROM TCSFEE FEE ");
			sql.append("INNER JOIN TSIUSU USU ON (USU.CODUSU = FEE.CODUSU) ");
			sql.append("INNER JOIN TCSTFU TFU ON (TFU.CODTIPFUNCAO = FEE.CODTIPFUNCAO) ");
			sql.append("WHERE NUFAP = ? ");
			sql.append("AND NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> equipe = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> membro = new HashMap<String, Object>();

				membro.put("CODUSU", rset.getBigDecimal(1));
				membro.put("NOMEUSU", rset.getString(2));
				membro.put("CODTIPFUNCAO", rset.getBigDecimal(3));
				membro.put("NOMEFUNCAO", rset.getString(4));

				equipe.add(membro);
			}

			return equipe;
		}
		finally {
			// The JDBC session is closed before the Jape session that was opened around it.
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	private Collection<Map<String, Object>> findInsumosEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("FET.NUMETAPA, ");
			sql.append("FET.DESCRICAO, ");
			sql.append("FPE.CODPROD, ");
			sql.append("PRO.DESCRPROD, ");
			sql.append("FPE.QTDNEG, ");
			sql.append("FPE.CODVOL, ");
			sql.append("FPE.CODLOCAL, ");
			sql.append("LOC.DESCRLOCAL ");
			sql.append("FROM TCSFET FET ");
			sql.append("INNER JOIN TCSFPE FPE ON (FPE.NUFAP = FET.NUFAP AND FPE.NUMETAPA = FET.NUMETAPA) ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = FPE.CODPROD) ");
			// Inner joins drop inputs whose product or location has no matching row.
			sql.append("INNER JOIN TGFLOC LOC ON (LOC.CODLOCAL = FPE.CODLOCAL) ");
			sql.append("WHERE FET.NUFAP = ? ");
			sql.append("AND FET.NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> insumos = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> insumo = new HashMap<String, Object>();

				insumo.put("NUMETAPA", rset.getBigDecimal(1));
				insumo.put("DESCRICAO", rset.getString(2));
				insumo.put("CODPROD", rset.getBigDecimal(3));
				insumo.put("DESCRPROD", rset.getString(4));
				insumo.put("QTDNEG", rset.getBigDecimal(5));
				insumo.put("CODVOL", rset.getString(6));
				insumo.put("CODLOCAL", rset.getBigDecimal(7));
				insumo.put("DESCRLOCAL", rset.getString(8));

				insumos.add(insumo);
			}

			return insumos;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	private Collection<Map<String, Object>> findItemsOSEtapas(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			sql.append("ITE.NUMOS, ");
			sql.append("ITE.NUMITEM, ");
			sql.append("ITE.CODUSU, ");
			sql.append("USU.NOMEUSU, ");
			sql.append("ITE.INICEXEC, ");
			sql.append("ITE.HRINICIAL, ");
			sql.append("ITE.HRFINAL, ");
			sql.append("ITE.TEMPGASTO, ");
			sql.append("ITE.COBRAR, ");
			sql.append("ITE.RETRABALHO, ");
			sql.append("ITE.CODSERV, ");
			sql.append("PRO.DESCRPROD, ");
			sql.append("ITE.CODOCOROS, ");
			sql.append("OOS.DESCROCOROS, ");
			sql.append("ITE.CODSIT, ");
			sql.append("ITS.DESCRICAO ");
			sql.append("FROM TCSITE ITE ");
			sql.append("INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
			sql.append("INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU) ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODSERV) ");
			sql.append("INNER JOIN TCSOOS OOS ON (OOS.CODOCOROS = ITE.CODOCOROS) ");
			sql.append("INNER JOIN TCSITS ITS ON (ITS.CODSIT = ITE.CODSIT) ");
			sql.append("WHERE OSE.NUFAP = ? ");
			// With one stage the filter uses equality instead of IN; either way the stages are
			// bound after codProjeto in the same order as the placeholders.
			if(etapasAnaliticas.size() == 1) {
				sql.append("AND ITE.NUMETAPA = ? ");
			}
			else {
				sql.append("AND ITE.NUMETAPA IN ");
				sql.append(buildInList(etapasAnaliticas.size()));
			}

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> itemOS = new HashMap<String, Object>();

				itemOS.put("NUMOS", rset.getBigDecimal(1));
				itemOS.put("NUMITEM", rset.getBigDecimal(2));
				itemOS.put("CODUSU", rset.getBigDecimal(3));
				itemOS.put("NOMEUSU", rset.getString(4));
				itemOS.put("INICEXEC", rset.getTimestamp(5));
				itemOS.put("HRINICIAL", rset.getBigDecimal(6));
				itemOS.put("HRFINAL", rset.getBigDecimal(7));
				itemOS.put("TEMPGASTO", rset.getBigDecimal(8));
				itemOS.put("COBRAR", rset.getString(9));
				itemOS.put("RETRABALHO", rset.getString(10));
				itemOS.put("CODSERV", rset.getBigDecimal(11));
				itemOS.put("DESCRPROD", rset.getString(12));
				itemOS.put("CODOCOROS", rset.getBigDecimal(13));
				itemOS.put("DESCROCOROS", rset.getString(14));
				itemOS.put("CODSIT", rset.getBigDecimal(15));
				// Stored under DESCRSIT, not DESCRICAO, so callers read the situation description
				// by that key.
				itemOS.put("DESCRSIT", rset.getString(16));

				items.add(itemOS);
			}

			return items;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	private Collection<Map<String, Object>> findServicosEtapaSintetica(BigDecimal codProjeto, Collection<BigDecimal> etapasAnaliticas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT ");
			// DISTINCT covers COMPLEMENTAR too, so one product can appear twice if its flag
			// differs between stages.
			sql.append("ESA.CODPROD, PRO.DESCRPROD, ESA.COMPLEMENTAR ");
			sql.append("FROM TCSESA ESA ");
			sql.append("INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ESA.CODPROD) ");
			sql.append("WHERE ESA.NUFAP = ? ");
			sql.append("AND ESA.NUMETAPA IN ");
			sql.append(buildInList(etapasAnaliticas.size()));

			Collection<Object> params = new ArrayList<Object>();
			params.add(codProjeto);
			params.addAll(etapasAnaliticas);

			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			Collection<Map<String, Object>> servicos = new ArrayList<Map<String, Object>>();
			while(rset.next()) {
				Map<String, Object> etapaServico = new HashMap<String, Object>();

				etapaServico.put("CODPROD", rset.getBigDecimal(1));
				etapaServico.put("DESCRPROD", rset.getString(2));
				etapaServico.put("COMPLEMENTAR", rset.getString(3));

				servicos.add(etapaServico);
			}

			return servicos;
		}
		finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
		}
	}
}
