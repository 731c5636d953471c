/*
 * Supports the project (FAP) listing with three hooks. afterResult fills a missing cost centre on
 * each row from the CabecalhoNota record identified by its NUNOTA. beforeLoadRecord sets QTDHORAS
 * to the sum of TCSFPD hours for the record's NUFAP. beforeFind reads the "FAP.filtro.*" session
 * properties and turns each one that is set into a criterion with its parameters. It then joins
 * all criteria with AND into the finder, after any condition already on it. Placeholders and
 * parameters are appended in the same order, so their positions always line up.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ProjetoServicoCDRUDListener extends CRUDServiceListenerAdapter
{
	public void afterResult(Collection result) throws Exception
	{
		if( result != null && !result.isEmpty() ) {
			Iterator ite = result.iterator();
			while( ite.hasNext() ) {
				DynamicVO vo = (DynamicVO) ite.next();
				// Only rows without a CODCENCUS are looked up, one primary-key find per such row.
				if( vo.asBigDecimal("CODCENCUS") == null ) {
					try {
						DynamicVO pedidoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA") );
						vo.setProperty("CODCENCUS", pedidoVO.asBigDecimal("CODCENCUS") );
						vo.setProperty("CentroResultado", pedidoVO.getProperty("CentroResultado") );
					} catch(FinderException ignore) {}
				}
			}
		}
	}

    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        NativeSql sql = null;
        ResultSet rset = null;
        BigDecimal qtdHoras = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(QTDHORAS)");
            sql.appendSql(" FROM TCSFPD");
            sql.appendSql(" WHERE NUFAP = ?");
            sql.addParameter(vo.asBigDecimal("NUFAP"));
            rset = sql.executeQuery();
            if ( rset.next() ) {
                // SUM over no matching rows returns SQL NULL, so QTDHORAS becomes null rather than
                // zero when the project has no hours.
                qtdHoras = rset.getBigDecimal(1);
            }
        } finally {
            if ( rset != null ) {
                rset.close();
            }
            // The result set, statement and session are released before the property is set, even
            // if the query fails.
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        vo.setProperty("QTDHORAS", qtdHoras);
    }

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		// Blank properties become null, so a filter left empty on screen adds no criterion.
		String propCodCR = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.codCR"));
		String propCodParc = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.codParc"));
		String propCodCoord = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.codCoord"));
		String propEtapasAtraso = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.etapasAtraso"));
		String propNuMin = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.nuMin"));
		String propNuMax = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.nuMax"));
		String propCodColab = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.codColab"));
		String propCodFunc = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.codFunc"));

		String propStatus = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.status"));
		String propTipo = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.tipo"));
		String propDtInicial = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.dtInicial"));
		String propDtFinal = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("FAP.filtro.dtFinal"));

		Collection<String> criteria = new ArrayList<String>();
		Collection<Object> param = new ArrayList<Object>();

		// The cost-centre filter is applied to the finder first, so whatever it places in the
		// finder's where and values is picked up below ahead of every other criterion.
		if (propCodCR != null) {
			BigDecimal codCR = BigDecimalUtil.valueOf(propCodCR);
			CentroResultadoUtils.montaFiltro(finder, codCR);
		}

		String where = StringUtils.getEmptyAsNull(finder.getWhere());
		if (where != null) {
			criteria.add(where);
		}

		// Existing finder values go first so that they stay aligned with the placeholders of the
		// original where clause.
		Object[] values = finder.getValues();
		if( values != null ) {
			for( Object value : values ) {
				param.add(value);
			}
		}

		if (propCodParc != null) {
			BigDecimal codParc = BigDecimalUtil.valueOf(propCodParc);
			criteria.add("this.CODPARC = ?");
			param.add(codParc);
		}

		if (propCodCoord != null) {
			BigDecimal codCoord = BigDecimalUtil.valueOf(propCodCoord);
			criteria.add("this.CODCOORD = ?");
			param.add(codCoord);
		}

		// Matches pending projects (STATUS 'P') that have an unfinished leaf stage (one with no
		// child stages) whose planned end date is before today. The single parameter is the
		// current time with the clock cleared.
		if ("S".equals(propEtapasAtraso)) {
			StringBuffer sb = new StringBuffer();
			sb.append("(this.STATUS = 'P'");
			sb.append(" AND EXISTS(");
			sb.append("   SELECT 1 FROM TCSFET FET");
			sb.append("   WHERE FET.NUFAP = this.NUFAP");
			sb.append("   AND (FET.CONCLUIDA IS NULL OR FET.CONCLUIDA = 'N')");
			sb.append("   AND onlydate(FET.DTCEDOFIMPREV) < ?");
			sb.append("   AND NOT EXISTS (SELECT 1 FROM TCSFET WHERE NUFAP = this.NUFAP AND NUMETAPAPAI = FET.NUMETAPA)))");
			criteria.add(sb.toString());
			param.add(TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
		}

		if (propNuMin != null) {
			BigDecimal nuMin = BigDecimalUtil.valueOf(propNuMin);
			criteria.add("this.NUFAP >= ?");
			param.add(nuMin);
		}

		if (propNuMax != null) {
			BigDecimal nuMax = BigDecimalUtil.valueOf(propNuMax);
			criteria.add("this.NUFAP <= ?");
			param.add(nuMax);
		}

		// Collaborator and function share one EXISTS over the team table, so both must hold for
		// the same team member. Each parameter is added right after its placeholder is appended.
		if (propCodColab != null || propCodFunc != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("exists(select 1 from TCSFEQ equipe where equipe.NUFAP = this.NUFAP");

			if (propCodColab != null) {
				BigDecimal codColab = BigDecimalUtil.valueOf(propCodColab);
				sb.append(" and equipe.CODUSU = ?");
				param.add(codColab);
			}

			if (propCodFunc != null) {
				BigDecimal codFunc = BigDecimalUtil.valueOf(propCodFunc);
				sb.append(" and equipe.CODTIPFUNCAO = ?");
				param.add(codFunc);
			}

			sb.append(")");

			criteria.add(sb.toString());
		}

		// "T" is treated as no status filter.
		if (propStatus != null && !"T".equals(propStatus)) {
			criteria.add("this.STATUS = ?");
			param.add(propStatus);
		}

		// A period requires both dates. The type picks which project date is compared: IP is the
		// earliest planned stage start, FP the latest planned stage end, IR the first execution
		// start, and FR the latest execution start, which applies only to status 'C'. A null or
		// unknown type throws.
		if (propDtInicial != null || propDtFinal != null) {
			if (propDtInicial == null || propDtFinal == null)
				throw new Exception("As datas inicial e final do Período devem ser informadas");

			if ("IP".equals(propTipo))
			{
				criteria.add("((select min(fet.DTCEDOINIPREV) from tcsfet fet where fet.NUFAP = this.NUFAP) between ? and ?)");
			}
			else if( "FP".equals(propTipo) )
			{
				criteria.add("((select max(fet.DTCEDOFIMPREV) from tcsfet fet where fet.NUFAP = this.NUFAP) between ? and ?)");
			}
			else if( "IR".equals(propTipo) )
			{
				criteria.add("((SELECT MIN(SUB.INICEXEC) PRIEXEC FROM TCSITE SUB INNER JOIN TCSOSE O ON (O.NUMOS = SUB.NUMOS) WHERE O.NUFAP = this.NUFAP AND SUB.INICEXEC IS NOT NULL GROUP BY O.NUFAP) BETWEEN ? AND ?)");
			}
			else if( "FR".equals(propTipo) )
			{
				criteria.add("((select max(osi.INICEXEC) from tcsose ose,tcsite osi where this.STATUS = 'C' and ose.NUMOS = osi.NUMOS and ose.NUFAP = this.NUFAP) between ? and ?)");
			}
			else
			{
				throw new Exception( "Tipo de período inválido: " + propTipo );
			}

			// Both dates are added after the criterion's two BETWEEN placeholders, start then end,
			// and are parsed by TimeUtils.buildTimestamp.
			param.add(TimeUtils.buildTimestamp(propDtInicial));
			param.add(TimeUtils.buildTimestamp(propDtFinal));
		}

		// Example: an existing where "X = ?" plus a partner filter becomes "X = ? AND this.CODPARC
		// = ?", with the parameters listed in that same order.
		if (!criteria.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			boolean isFirst = true;
			for (String criterion : criteria) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(" AND ");
				}
				sb.append(criterion);
			}
			finder.setWhere(sb.toString());
		}

		// The finder's arguments are replaced only when at least one parameter exists; otherwise
		// they are left as they were.
		if (!param.isEmpty()) {
			finder.setFinderArguments(param.toArray());
		}
	}
}
