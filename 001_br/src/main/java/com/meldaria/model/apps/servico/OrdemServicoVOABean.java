/*
 * Builds lists of ProdutoVO for a negotiation. Each public method picks one of three SQL queries
 * by the negotiation's kind, binds the negotiation number as its parameters and hands both to the
 * shared helper consultar. The helper opens a JDBC session, runs the query, copies six columns of
 * each row into a value object and then releases its resources. The USOPROD filter in each query
 * decides whether a row counts as a service or as a product.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.model.entities.vo.ProdutoVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Value-object assembler of the service orders: the services and products a negotiation allows
 * on an OS. Negotiation kinds: 1 contract (its products, TCSPSC, and the services of its nature,
 * TCSSER), 2 project/FAP (the services of its stages, TCSESA, and the products of its order), 3
 * sales order (the items of the order). A service is a product with USOPROD 'S'.
 */
public class OrdemServicoVOABean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Column list shared by every query, so it must keep the six names that consultar reads from
	 * each row.
	 */
	private static final String CAMPOS = "PRO.CODPROD, PRO.DESCRPROD, PRO.CODVOL, PRO.USOPROD, PRO.TIPCONTEST, PRO.CODCOS";

	private SessionContext context;

	public void ejbCreate() {
	}

	/**
	 * Any tipo other than 1 or 2 falls into the sales-order branch, and an etapaFap of zero or
	 * less means all stages of the project.
	 */
	public Collection getServicosPrevistos(int numNegociacao, int tipo, int etapaFap) throws Exception {
		List<Object> params = new ArrayList<Object>();
		String sql;
		if (tipo == 1) {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO WHERE PRO.USOPROD = 'S' AND ("
					+ " EXISTS (SELECT 1 FROM TCSPSC PSC WHERE PSC.NUMCONTRATO = ? AND PSC.CODPROD = PRO.CODPROD AND PSC.SITPROD IN ('A','B'))"
					+ " OR EXISTS (SELECT 1 FROM TCSSER SER, TCSCON CON WHERE CON.NUMCONTRATO = ? AND SER.CODNAT = CON.CODNAT AND SER.CODPROD = PRO.CODPROD))";
			// The contract number is bound twice because each EXISTS subquery has its own
			// placeholder, and parameters bind in the order they are added.
			params.add(BigDecimal.valueOf(numNegociacao));
			params.add(BigDecimal.valueOf(numNegociacao));
		} else if (tipo == 2) {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO, TCSESA ESA WHERE ESA.CODPROD = PRO.CODPROD AND ESA.NUFAP = ?";
			params.add(BigDecimal.valueOf(numNegociacao));
			if (etapaFap > 0) {
				sql += " AND ESA.NUMETAPA = ?";
				params.add(BigDecimal.valueOf(etapaFap));
			}
		} else {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO, TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD AND ITE.NUNOTA = ? AND PRO.USOPROD = 'S'";
			params.add(BigDecimal.valueOf(numNegociacao));
		}
		// ORDER BY is appended last so that the optional stage filter of the project branch stays
		// inside the WHERE clause.
		return consultar(sql + " ORDER BY PRO.CODPROD", params);
	}

	public Collection getProdutos(NegociacaoVO negociacao) throws Exception {
		List<Object> params = new ArrayList<Object>();
		// One parameter serves all three branches, since each of their queries has a single
		// placeholder.
		params.add(negociacao.numNegociacao);
		String sql;
		if (negociacao.tipo == 1) {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO, TCSPSC PSC WHERE PSC.CODPROD = PRO.CODPROD AND PSC.NUMCONTRATO = ?"
					+ " AND PSC.SITPROD IN ('A','B')";
		} else if (negociacao.tipo == 2) {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO, TGFITE ITE, TCSFAP FAP WHERE ITE.CODPROD = PRO.CODPROD AND ITE.NUNOTA = FAP.NUNOTA"
					+ " AND FAP.NUFAP = ?";
		} else {
			sql = "SELECT DISTINCT " + CAMPOS + " FROM TGFPRO PRO, TGFITE ITE WHERE ITE.CODPROD = PRO.CODPROD AND ITE.NUNOTA = ?";
		}
		// The suffix starts with AND, so each branch must end inside its WHERE clause; it drops
		// services and keeps rows whose USOPROD is null or anything but 'S'.
		return consultar(sql + " AND (PRO.USOPROD IS NULL OR PRO.USOPROD <> 'S') ORDER BY PRO.CODPROD", params);
	}

	private Collection consultar(String sql, List<Object> params) throws Exception {
		// When no row matches, the result is an empty list, never null.
		Collection<ProdutoVO> result = new ArrayList<ProdutoVO>();
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			for (Object p : params) {
				nativeSql.addParameter(p);
			}
			ResultSet rs = nativeSql.executeQuery(sql);
			while (rs.next()) {
				ProdutoVO vo = new ProdutoVO();
				vo.codprod.setData(rs.getBigDecimal("CODPROD"));
				vo.descrprod.setData(rs.getString("DESCRPROD"));
				vo.codVol.setData(rs.getString("CODVOL"));
				vo.usoProd.setData(rs.getString("USOPROD"));
				vo.tipcontest.setData(rs.getString("TIPCONTEST"));
				vo.codCos.setData(rs.getBigDecimal("CODCOS"));
				result.add(vo);
			}
			rs.close();
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException {
	}

	public void ejbPassivate() throws EJBException {
	}

	public void ejbRemove() throws EJBException {
	}
}
