/*
 * Gathers one employee's absence periods from two tables and checks a service code against a
 * configured list. getAfastamentoMembro opens a Jape session and a JDBC session and runs one
 * native UNION ALL query over vacation and occurrence rows. It returns each row as a map holding
 * DTINICIAL and DTFINAL, and both sessions are closed in finally, the JDBC one first.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CentralApontamentoUtil {

  public static Collection getAfastamentoMembro(BigDecimal codFunc, BigDecimal codEmp,
      Timestamp dtInicio, Timestamp dtFim) throws MGEModelException {
    JdbcWrapper jdbc = null;
    JapeSession.SessionHandle hnd = null;
    Collection afastamentos = new ArrayList();
    try {
      hnd = JapeSession.open();

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();

      sqlBuf.append(" ((SELECT");
      sqlBuf.append(" \tFER.DTPREVISTA AS DTINICIAL,");
      sqlBuf.append(" \t(FER.DTPREVISTA + FER.NUMDIASFER) AS DTFINAL");
      sqlBuf.append(" FROM");
      sqlBuf.append(" \tTFPFER FER");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" \tFER.CODFUNC = ? AND");
      sqlBuf.append(" \tFER.CODEMP = ? AND");
      // Parameters are appended in the same order as their placeholders appear, so any new
      // condition must add its values at the matching point.
      params.add(codFunc);
      params.add(codEmp);

      // With dtFim, the alternatives keep periods that overlap the range: for dtInicio day 10 and
      // dtFim day 20, a vacation from day 5 to 12 passes by its end, and one from day 5 to 25
      // passes by spanning the range.
      if (dtFim != null) {
        sqlBuf.append(" ((FER.DTPREVISTA >= ? AND FER.DTPREVISTA <= ?) OR");
        sqlBuf
            .append(" ((FER.DTPREVISTA + FER.NUMDIASFER) >= ? AND (FER.DTPREVISTA + FER.NUMDIASFER) <= ?) OR");
        sqlBuf
            .append(" (FER.DTPREVISTA <= ? AND (FER.DTPREVISTA + FER.NUMDIASFER) >= ?) OR");
        sqlBuf
            .append(" (FER.DTPREVISTA > ? AND (FER.DTPREVISTA + FER.NUMDIASFER) < ?)))");
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
      } else {
        sqlBuf.append(" (FER.DTPREVISTA > ? OR");
        sqlBuf
            .append(" (FER.DTPREVISTA <= ? AND (FER.DTPREVISTA + FER.NUMDIASFER) >= ?)))");
        params.add(dtInicio);
        params.add(dtInicio);
        params.add(dtInicio);
      }

      sqlBuf.append(" UNION ALL ");

      sqlBuf.append(" (SELECT");
      // The aliases here differ, but a union takes its column names from the first select, so
      // these values are still read as DTINICIAL and DTFINAL.
      sqlBuf.append(" \tOCO.DTINICOCOR AS DTINI,");
      sqlBuf.append(" \tOCO.DTFINALOCOR AS DTFIN");
      sqlBuf.append(" FROM");
      sqlBuf.append(" \tTFPOCO OCO ");
      sqlBuf.append(" \tINNER JOIN TFPHIS HIS ON (HIS.CODHISTOCOR = OCO.CODHISTOCOR)");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" \tOCO.CODFUNC = ? AND");
      sqlBuf.append(" \tOCO.CODEMP = ? AND");
      sqlBuf.append(" \tHIS.AFASTAMENTO IN ('S','A','M','G','P','D') AND");
      params.add(codFunc);
      params.add(codEmp);

      if (dtFim != null) {
        sqlBuf.append(" ((OCO.DTINICOCOR >= ? AND OCO.DTINICOCOR <= ?) OR");
        sqlBuf.append(" (OCO.DTFINALOCOR >= ? AND OCO.DTFINALOCOR <= ?) OR");
        sqlBuf.append(" (OCO.DTINICOCOR <= ? AND OCO.DTFINALOCOR >= ?) OR");
        // The extra closing parentheses end the WHERE group, this select and the outer group
        // opened before the first SELECT.
        sqlBuf.append(" (OCO.DTINICOCOR > ? AND OCO.DTFINALOCOR < ?))))");
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
        params.add(dtInicio);
        params.add(dtFim);
      } else {
        sqlBuf.append(" (OCO.DTINICOCOR > ? OR");
        sqlBuf
            .append(" (OCO.DTINICOCOR <= ? AND OCO.DTFINALOCOR >= ?))))");
        params.add(dtInicio);
        params.add(dtInicio);
        params.add(dtInicio);
      }

      jdbc.setTranslateMacros(true);
      jdbc.setMaxRows(-1);

      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(sqlBuf, params);
      while (rset.next()) {
        Map data = new HashMap();
        data.put("DTINICIAL", rset.getTimestamp("DTINICIAL"));
        data.put("DTFINAL", rset.getTimestamp("DTFINAL"));
        afastamentos.add(data);
      }

    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      // jdbc is still null if JapeSession.open or the facade lookup failed, so only an opened
      // wrapper is closed.
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
    return afastamentos;
  }
  
	/**
	 * Reads os.servicos.coletas and returns false when it is empty; otherwise it walks the
	 * comma-separated codes and returns true at the first match, for example with "10,25" and
	 * codServico 25. Tokens go straight to Integer.parseInt, so a space or non-numeric entry
	 * throws NumberFormatException.
	 */
	public static boolean isServicoNaListaDeParametroColeta(int codServico)
			throws Exception {
		String servicosColeta = StringUtils.getEmptyAsNull((String) MGECoreParameter
				.getParameter("os.servicos.coletas"));
		if (servicosColeta != null) {
			StringTokenizer token = new StringTokenizer(servicosColeta, ",");
			while (token.hasMoreElements()) {
				int codServParam = Integer.parseInt(token.nextToken());
				if (codServico == codServParam) {
					return true;
				}
			}
		}
		return false;
	}

}
