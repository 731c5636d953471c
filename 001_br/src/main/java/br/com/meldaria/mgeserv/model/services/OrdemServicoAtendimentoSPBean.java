/*
 * Serves a service-order attendance screen through XML requests and responses: contract search by
 * partner, environment, equipment, contract number or serial; product and serial lists of a
 * contract; partner lookup by phone; the configured attendance defaults with the first workflow
 * activity; an overdue check for a partner; and creation of the service order. Each public handler
 * reads its input from the ServiceContext request body, runs Jape finders or NativeSql, appends
 * one result element to the response body and routes any exception through
 * MGEModelException.throwMe. Handlers open a JapeSession, most also a JDBC session, and close them
 * in finally. No data passes between calls apart from the static field lists that shape contract
 * and product elements.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FluxoOSHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParceiroHellper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.jdom.Element;

public class OrdemServicoAtendimentoSPBean implements SessionBean {
    /**
     * Container-supplied session context, assigned in setSessionContext.
     */
    private SessionContext context;
    /**
     * Field names passed to buildElementFromFieldList for the "contrato" elements in
     * buscaNegociacoes and the "contratoGenerico" element in getParametros; dotted entries are
     * passed as they stand.
     */
    private static Collection CAMPOS_CONTRATO = new ArrayList();
    /**
     * Field names used to build the "produtoPadrao" element in getParametros.
     */
    private static Collection CAMPOS_PRODUTO = new ArrayList();

    static {
        //contrato
        CAMPOS_CONTRATO.add("NUMCONTRATO");
        CAMPOS_CONTRATO.add("CODPARC");
        CAMPOS_CONTRATO.add("DTTERMINO");
        CAMPOS_CONTRATO.add("EQUIPAMENTO");
        CAMPOS_CONTRATO.add("AMBIENTE");
        CAMPOS_CONTRATO.add("NUMCONTRATOORIGEM");
        CAMPOS_CONTRATO.add("Parceiro.RAZAOSOCIAL");
        CAMPOS_CONTRATO.add("Natureza.DESCRNAT");

        //produto
        CAMPOS_PRODUTO.add("CODPROD");
        CAMPOS_PRODUTO.add("DESCRPROD");
        CAMPOS_PRODUTO.add("COMPLDESC");
    }

	/**
	 * Busca os contratos conforme os critérios informados
	 */
	public void buscaNegociacoes(ServiceContext ctx) throws Exception {
		// Declared outside the try so the finally block can reach them even when opening fails
		// midway.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			Element bodyElement = ctx.getRequestBody();
			Element criteria = bodyElement.getChild("criteria");

			// The IllegalArgumentException is caught by the method's own catch and rethrown
			// through MGEModelException.throwMe, like any other failure here.
			if (criteria == null) {
				throw new IllegalArgumentException(
						"Servi\u00e7o com argumentos inv\u00e1lidos! Element CRITERIA obrigat\u00f3rio para este servi\u00e7o");
			}

			Element codParcEl = criteria.getChild("CODPARC");
			Element plChaveEl = criteria.getChild("PLCHAVE");
			Element nuIntContratoEl = criteria.getChild("NUINTCONTRATO");
			Element equipamentoEl = criteria.getChild("EQUIPAMENTO");
			Element nuSerieEl = criteria.getChild("NUSERIE");

			Element contratosElem = new Element("contratos");

			// Two response modes: without NUSERIE a dynamic finder on the Contrato entity answers
			// with tiporesposta 1; with NUSERIE a native query by serial answers with tiporesposta
			// 2 and a different attribute set.
			if (nuSerieEl == null) {
				FinderWrapper finder = null;

				StringBuffer where = new StringBuffer();
				ArrayList params = new ArrayList();

				// Only the first criterion present is used, checked in the order CODPARC, PLCHAVE,
				// EQUIPAMENTO, NUINTCONTRATO; a request with both CODPARC and PLCHAVE filters by
				// partner only.
				if (codParcEl != null) {
					BigDecimal codParc = XMLUtils.getContentAsBigDecimal(codParcEl);

					// With the secondary-partner parameter on, the same code is bound once per
					// placeholder, e.g. CODPARC 15 gives params [15, 15].
					if (((Boolean) MGECoreParameter.getParameter("os.usa.parceiro.secundario"))
							.booleanValue()) {
						where.append(" (this.CODPARC = ? OR this.CODPARCSEC = ?)");

						params.add(codParc);
						params.add(codParc);
					} else {
						where.append(" this.CODPARC = ? ");

						params.add(codParc);
					}
				} else if (plChaveEl != null) {
					String plChave = plChaveEl.getTextTrim();

					where.append(" this.AMBIENTE LIKE ? ");

					// Contains-match on the upper-cased term, e.g. "sala" becomes "%SALA%"; the
					// AMBIENTE column itself is not upper-cased in this clause.
					params.add("%" + plChave.toUpperCase() + "%");
				} else if (equipamentoEl != null) {
					String equipamento = equipamentoEl.getTextTrim();

					where.append(" UPPER(this.EQUIPAMENTO) = ? ");

					// Exact match with both sides upper-cased, so case differences are ignored.
					params.add(equipamento.toUpperCase());
				} else if (nuIntContratoEl != null) {
					BigDecimal numContrato = XMLUtils.getContentAsBigDecimal(nuIntContratoEl);

					where.append(" this.NUMCONTRATO = ? ");

					params.add(numContrato);
				}
				// AND is added only after a criterion; with no criterion the contracts are
				// filtered by the EXISTS clause alone.
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(" (EXISTS( ");
				where.append("    SELECT 1 FROM TCSPSC P WHERE P.NUMCONTRATO = this.NUMCONTRATO AND P.SITPROD IN ('A','B') ");
				where.append(" ) OR EXISTS( ");
				where.append("    SELECT 1 ");
				where.append("    FROM TCSOCC OCC  ");
				where.append("    INNER JOIN TCSOCO OCO ON (OCO.CODOCOR = OCC.CODOCOR)  ");
				where.append("    WHERE  ");
				where.append("    OCC.NUMCONTRATO = this.NUMCONTRATO AND  ");
				where.append("    OCO.SITPROD = 'L' AND  ");
				where.append("    OCC.DTOCOR = ?)) ");

				// Bound last because its placeholder is the last one in the WHERE text; the
				// criterion values were added first in the same order as their placeholders.
				params.add(new Timestamp(TimeUtils.getToday()));

				finder = new FinderWrapper("Contrato", where.toString(), params.toArray());

				// Each returned VO becomes one "contrato" element limited to the CAMPOS_CONTRATO
				// fields.
				Collection contratoVOs = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				for (Iterator ite = contratoVOs.iterator(); ite.hasNext();) {
					DynamicVO contratoVO = (DynamicVO) ite.next();
					contratosElem.addContent(ValueObjectManager.getSingleton()
							.buildElementFromFieldList(contratoVO, false, "contrato", CAMPOS_CONTRATO));
				}
				contratosElem.setAttribute("nucontratos", String.valueOf(contratoVOs.size()));
				contratosElem.setAttribute("tiporesposta", "1");

			} else {
				NativeSql sql = new NativeSql(jdbc);

				// The parameter picks the source: TCIBEM rows matched by CODBEM, or active TCSPSS
				// rows matched by SERIE; both layouts share the same eight columns so the loop
				// below reads either.
				boolean usaImobilizado = ((Boolean) MGECoreParameter
						.getParameter("usa.modulo.imobilizado")).booleanValue();

				if (usaImobilizado) {

					sql.appendSql(" SELECT PRO.CODPROD, PRO.DESCRPROD, PRO.COMPLDESC, BEM.CODBEM, BEM.NUMCONTRATO, NAT.DESCRNAT, PAR.CODPARC, PAR.NOMEPARC ");
					sql.appendSql(" FROM TCIBEM BEM ");
					sql.appendSql(" INNER JOIN TCSCON CON ON (CON.NUMCONTRATO = BEM.NUMCONTRATO) ");
					sql.appendSql(" LEFT  JOIN TGFNAT NAT ON (CON.CODNAT = NAT.CODNAT) ");
					sql.appendSql(" INNER JOIN TGFPAR PAR ON (PAR.CODPARC = CON.CODPARC) ");
					sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = BEM.CODPROD) ");
					// The stored code is right-trimmed and both sides upper-cased, so " ab12" sent
					// as "AB12 " after trimming matches a stored "ab12  "; rows without a positive
					// contract number are excluded.
					sql.appendSql(" WHERE RTRIM(UPPER(BEM.CODBEM)) = UPPER(?) AND BEM.NUMCONTRATO > 0 ");
					sql.appendSql(" ORDER BY PAR.NOMEPARC ");

				} else {

					sql.appendSql(" SELECT PRO.CODPROD, PRO.DESCRPROD, PRO.COMPLDESC, PSS.SERIE, PSS.NUMCONTRATO, NAT.DESCRNAT, PAR.CODPARC, PAR.NOMEPARC ");
					sql.appendSql(" FROM TCSPSS PSS ");
					sql.appendSql(" INNER JOIN TCSCON CON ON (CON.NUMCONTRATO = PSS.NUMCONTRATO) ");
					sql.appendSql(" LEFT  JOIN TGFNAT NAT ON (CON.CODNAT = NAT.CODNAT) ");
					sql.appendSql(" INNER JOIN TGFPAR PAR ON (PAR.CODPARC = CON.CODPARC) ");
					sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = PSS.CODPROD) ");
					sql.appendSql(" WHERE RTRIM(UPPER(PSS.SERIE)) = UPPER(?) AND PSS.NUMCONTRATO > 0 AND PSS.ATIVO = 'S'");
					sql.appendSql(" ORDER BY PAR.NOMEPARC ");
				}
				// Binds the trimmed serial, or the empty string when getEmptyAsNull reports the
				// raw text as empty.
				sql.addParameter((StringUtils.getEmptyAsNull(nuSerieEl.getText()) != null) ? nuSerieEl.getText().trim() : "");

				ResultSet rset = sql.executeQuery();
				int nuContratos = 0;
				while (rset.next()) {
					Element contratoXml = new Element("contrato");

					contratoXml.setAttribute("CODPROD", rset.getString(1));
					contratoXml.setAttribute("DESCRPROD", rset.getString(2));
					// COMPLDESC is left out of the element when the column is null or empty,
					// unlike buscaProdutos which sends an empty value.
					if (StringUtils.getEmptyAsNull(rset.getString(3)) != null)
						contratoXml.setAttribute("COMPLDESC", rset.getString(3));
					// Column 4 is CODBEM or SERIE depending on the branch above; both are exposed
					// as NUSERIE.
					contratoXml.setAttribute("NUSERIE", rset.getString(4));
					contratoXml.setAttribute("NUMCONTRATO", rset.getString(5));
					contratoXml.setAttribute("Natureza_DESCRNAT", rset.getString(6));
					contratoXml.setAttribute("CODPARC", rset.getString(7));
					contratoXml.setAttribute("NOMEPARC", rset.getString(8));

					contratosElem.addContent(contratoXml);
					nuContratos++;
				}
				contratosElem.setAttribute("nucontratos", String.valueOf(nuContratos));
				contratosElem.setAttribute("tiporesposta", "2");
			}
			// Set in both modes, current time as HHmm, e.g. 14:05 gives "1405".
			contratosElem.setAttribute("horainicial", TimeUtils.getNow("HHmm"));
			ctx.getBodyElement().addContent(contratosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session that was opened around it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca os produtos do contrato
	 */
	public void buscaProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			// Same parameter as in buscaNegociacoes, so products come from the same table family
			// that the serial search used.
			boolean usaImobilizado = ((Boolean) MGECoreParameter.getParameter("usa.modulo.imobilizado")).booleanValue();

			if (usaImobilizado) {
				sql.appendSql(" SELECT PROD.CODPROD, PROD.DESCRPROD , PROD.COMPLDESC");
				sql.appendSql(" FROM TCIBEM  BEM INNER JOIN TGFPRO PROD ON (BEM.CODPROD = PROD.CODPROD) ");
				// GROUP BY collapses several assets of one product into a single row.
				sql.appendSql(" WHERE BEM.NUMCONTRATO = :NUMCONTRATO AND BEM.NUMCONTRATO > 0 ");
				sql.appendSql(" GROUP BY PROD.CODPROD, PROD.DESCRPROD,PROD.COMPLDESC");
				sql.appendSql(" ORDER BY PROD.DESCRPROD");
			} else {
				sql.appendSql(" SELECT PROD.CODPROD, PROD.DESCRPROD, PROD.COMPLDESC ");
				sql.appendSql(" FROM TCSPSC  PSC INNER JOIN TGFPRO PROD ON (PSC.CODPROD = PROD.CODPROD) ");
				// Products with SITPROD A or B, or with an occurrence dated today of a type whose
				// SITPROD is 'L' on the same contract and product.
				sql.appendSql(" WHERE PSC.NUMCONTRATO = :NUMCONTRATO AND (");
				sql.appendSql(" PSC.SITPROD IN ('A','B')  OR ");
				sql.appendSql(" EXISTS (SELECT 1 FROM TCSOCC OCC, TCSOCO OCO ");
				sql.appendSql("        WHERE OCC.NUMCONTRATO = PSC.NUMCONTRATO AND ");
				sql.appendSql("              OCC.CODPROD = PSC.CODPROD         AND ");
				sql.appendSql("              OCC.CODOCOR = OCO.CODOCOR         AND ");
				sql.appendSql("              OCC.DTOCOR = :DTOCOR AND ");
				sql.appendSql("              OCO.SITPROD = 'L'))");
				sql.appendSql(" ORDER BY PROD.DESCRPROD");
			}
			// numcontrato is read directly under the request body, not under a criteria element as
			// in buscaSeries.
			sql.setNamedParameter("NUMCONTRATO", XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(),
					"numcontrato"));

			// Today's date for the occurrence subquery of the TCSPSC branch.
			sql.setNamedParameter("DTOCOR", new Timestamp(TimeUtils.getToday()));

			ResultSet rset = sql.executeQuery();

			Element produtosEl = new Element("produtos");
			int nuProdutos = 0;
			while (rset.next()) {
				Element produto = new Element("produto");
				produto.setAttribute("CODPROD", rset.getString(1));
				produto.setAttribute("DESCRPROD", rset.getString(2));
				String compl = rset.getString(3);
				// COMPLDESC is always present, with "" standing for a null column.
				produto.setAttribute("COMPLDESC", ((compl == null) ? "" : compl));
				produtosEl.addContent(produto);
				nuProdutos++;
			}
			produtosEl.setAttribute("numprodutos", String.valueOf(nuProdutos));
			ctx.getBodyElement().addContent(produtosEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the serials, or asset codes when the asset parameter is on, of one product within one
	 * contract, both read from the criteria element.
	 */
	public void buscaSeries(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			boolean usaImobilizado = ((Boolean) MGECoreParameter.getParameter("usa.modulo.imobilizado")).booleanValue();

			NativeSql sql = new NativeSql(jdbc);
			if (usaImobilizado) {
				// Parameter order is contract first, product second, matching addParameter below.
				sql.appendSql("SELECT CODBEM FROM TCIBEM WHERE NUMCONTRATO = ? AND CODPROD = ? ");
			} else {
				sql.appendSql("SELECT SERIE FROM TCSPSS WHERE NUMCONTRATO = ? AND CODPROD = ? AND ATIVO = 'S'");
			}
			Element criteria = ctx.getRequestBody().getChild("criteria");
			sql.addParameter(XMLUtils.getContentChildAsBigDecimal(criteria, "numcontrato"));
			sql.addParameter(XMLUtils.getContentChildAsBigDecimal(criteria, "codproduto"));

			ResultSet rset = sql.executeQuery();
			Element seriesProdEl = new Element("series");
			int qtdSeries = 0;
			while (rset.next()) {
				Element serie = new Element("serieproduto");
				// Whatever the source column, the value is exposed as NUSERIE, as in the serial
				// search of buscaNegociacoes.
				serie.setAttribute("NUSERIE", rset.getString(1));
				seriesProdEl.addContent(serie);
				qtdSeries++;
			}
			seriesProdEl.setAttribute("qtdseries", String.valueOf(qtdSeries));
			ctx.getBodyElement().addContent(seriesProdEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up partners by phone, first among contact phones (TGFCTT) and, only if none match,
	 * among the partners' own phone field.
	 */
	public void consultaParceirosPorTelefone(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			String telefone = XMLUtils.getContentChildAsString(ctx.getRequestBody(), "telefone");

			NativeSql contSql = new NativeSql(jdbc);
			// DISTINCT drops identical rows produced by the joins; the sixth column carries the
			// matching contact phone.
			contSql.appendSql(" SELECT DISTINCT CTT.CODPARC, PAR.NOMEPARC, PAR.TELEFONE, CID.NOMECID, UFS.UF, CTT.TELEFONE ");
			contSql.appendSql(" FROM TGFCTT CTT ");
			contSql.appendSql(" INNER JOIN TGFPAR PAR ON CTT.CODPARC = PAR.CODPARC");
			contSql.appendSql(" LEFT  JOIN TSICID CID ON PAR.CODCID = CID.CODCID");
			contSql.appendSql(" LEFT  JOIN TSIUFS UFS ON CID.UF = UFS.CODUF");
			// Spaces are stripped from the stored phone but not from the parameter, and the
			// leading % makes it a suffix match, e.g. "34567" matches a stored "12 34567".
			contSql.appendSql(" WHERE CTT.TELEFONE IS NOT NULL AND REPLACE(CTT.TELEFONE,' ','') LIKE ?");
			contSql.appendSql(" ORDER BY PAR.NOMEPARC ");
			contSql.addParameter("%" + telefone);
			ResultSet rset = contSql.executeQuery();
			// next() here both tests for rows and positions on the first one, which the do-while
			// below reads before advancing, so no row is skipped.
			boolean found = rset.next();
			if (!found) {
				NativeSql parcSql = new NativeSql(jdbc);
				// The constant empty sixth column keeps the same column layout, so the loop below
				// reads either result set the same way.
				parcSql.appendSql(" SELECT PAR.CODPARC, PAR.NOMEPARC, PAR.TELEFONE , CID.NOMECID, UFS.UF, '' ");
				parcSql.appendSql(" FROM TGFPAR PAR ");
				parcSql.appendSql(" LEFT JOIN TSICID CID ON  PAR.CODCID = CID.CODCID");
				parcSql.appendSql(" LEFT JOIN TSIUFS UFS ON CID.UF = UFS.CODUF");
				parcSql.appendSql(" WHERE TELEFONE IS NOT NULL AND REPLACE(TELEFONE,' ','') LIKE ?");
				parcSql.appendSql(" ORDER BY PAR.NOMEPARC ");
				parcSql.addParameter("%" + telefone);
				rset = parcSql.executeQuery();
				found = rset.next();
			}
			// When neither query matches, no listaParceiros element is appended to the response.
			if (found) {
				Element listaParc = new Element("listaParceiros");
				listaParc.setAttribute("telefone", telefone);
				int nuParc = 0;
				String tel;
				do {
					Element e = new Element("parceiro");
					e.setAttribute("codparc", rset.getString(1));
					e.setAttribute("nomeparc", rset.getString(2));
					// Partner phone is sent trimmed, and only when non-empty.
					tel = StringUtils.getEmptyAsNull(rset.getString(3));
					if (tel != null) {
						e.setAttribute("telefoneparc", rset.getString(3).trim());
					}
					// City and state are joined as "NOMECID - UF".
					e.setAttribute("cidparc", rset.getString(4) + " - " + rset.getString(5));
					tel = StringUtils.getEmptyAsNull(rset.getString(6));
					if (tel != null) {
						e.setAttribute("telefonecont", rset.getString(6).trim());
					}
					listaParc.addContent(e);
					nuParc++;
				} while (rset.next());
				// nuParceiros counts the rows emitted, including the first one fetched before the
				// loop.
				listaParc.setAttribute("nuParceiros", String.valueOf(nuParc));
				ctx.getBodyElement().addContent(listaParc);
			}
			rset.close();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lifecycle callbacks do nothing; each handler opens and closes its own sessions within the
	 * call.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Recupera os parametros relativos ao atendimento
	 */
	public void getParametros(ServiceContext ctx) throws Exception {
		// Only a Jape session is opened; every lookup here goes through the entity facade or
		// configuration parameters.
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			ValueObjectManager voManager = ValueObjectManager.getSingleton();

			Element elem = new Element("parametros");

			// Required parameters are checked in order: contract, product, executing user,
			// responsible user, contract service, service; the first one missing aborts the whole
			// response with its message.
			BigDecimal codContrato = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.contrato");
			if (codContrato == null) {
				throw new Exception(
						"Não foi possível obter o parâmetro contrato padrão.\nPor favor verifique o campo \"Contrato Genérico\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}

			// A FinderException for the configured contract is turned into a readable message that
			// keeps the original as cause.
			try {
				DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", codContrato);

				Element contratoXml = voManager.buildElementFromFieldList(contratoVO, false, "contratoGenerico", CAMPOS_CONTRATO);
				elem.addContent(contratoXml);
			} catch (FinderException e) {

				throw new Exception(
						"O contrato genérico informado nas configurações não existe.\nContate o administrador do seu sistema para configurar um novo contrato.",
						e);
			}

			// Sent as the text "true" or "false" from the Boolean's toString.
			Boolean selecionaProduto = (Boolean) MGECoreParameter.getParameter("seleciona.produto.os.atendimento");
			Element selecionaProdutoXml = new Element("selecionaProduto");
			selecionaProdutoXml.setText(selecionaProduto.toString());
			elem.addContent(selecionaProdutoXml);

			BigDecimal codProduto = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.produto");
			if (codProduto == null) {
				throw new Exception(
						"Não foi possível obter o parâmetro produto padrão.\nPor favor verifique o campo \"Produto do Atendimento\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}
			try {
				DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProduto);

				Element produtoXml = voManager.buildElementFromFieldList(produtoVO, false, "produtoPadrao",
						CAMPOS_PRODUTO);
				elem.addContent(produtoXml);
			} catch (FinderException e) {
				throw new Exception("O produto padrão informado nas configurações não existe", e);
			}
			// Environment and equipment captions are added as the parameters return them, with no
			// presence check.
			XMLUtils.addContentElement(elem, "descrAmbiente", MGECoreParameter
					.getParameter("serv.os.atendimento.descrambiente"));
			XMLUtils.addContentElement(elem, "descrEquipamento", MGECoreParameter
					.getParameter("serv.os.atendimento.descrequipamento"));

			// Executing user, responsible user and contract service are only checked for presence
			// and not written to the response; resolveCriteria reads the executing and responsible
			// users again when the order is created.
			BigDecimal codExecutante = (BigDecimal) MGECoreParameter
					.getParameter("serv.os.atendimento.executante");
			if (codExecutante == null) {
				throw new Exception(
						"Não foi possível obter o parâmetro executante padrão.\nPor favor verifique o campo \"Executante para encaminhar\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}
			
			BigDecimal codResponsavel = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.responsavel");
			if (codResponsavel == null) {
				throw new Exception(
						"Não foi possível obter o usuário padrão responsável pela OS.\nPor favor verifique o campo \"Responsável pela OS\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}

			BigDecimal codServicoContrato = (BigDecimal) MGECoreParameter
					.getParameter("serv.os.atendimento.oscontrato");
			if (codServicoContrato == null) {
				throw new Exception(
						"Não foi possível obter o parâmetro serviço padrão.\nPor favor verifique o campo \"Serviço do Atendimento\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}

			BigDecimal codServ = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.servico");
			if (codServ == null) {
				throw new Exception(
						"Não foi possível obter o parâmetro Serviço Padrão.\nPor favor verifique o campo \"Serviço do Atendimento\" na tela \"Contratos e Serviços » Configurações » Configuração OS Atendimento\".");
			}

			// The first activity of the service's workflow; null means the service has no process,
			// and none of the process elements below are sent.
			FluxoOSHelper.Atividade atividade = FluxoOSHelper.getPrimeiraAtividade(codServ);

			if (atividade != null) {

				XMLUtils.addContentElement(elem, "ehServProcesso", "S");

				// Transitions are listed only when the activity lets the user choose the next
				// step.
				if (atividade.isSelecionaProx()) {

					Collection<FluxoOSHelper.Transicao> transicoes = atividade.getTransicoes();

					List<ServicoAtividade> servicos = new ArrayList<ServicoAtividade>();
					for (FluxoOSHelper.Transicao transicao : transicoes) {
						ServicoAtividade servicoAtividade = new ServicoAtividade();

						servicoAtividade.codServ = transicao.getCodServDest();
						servicoAtividade.sequencia = transicao.getCodSeqDest();

						// The destination service is looked up as a Produto entity by its code.
						DynamicVO servicoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
								new Object[] { transicao.getCodServDest() });

						// Description is "(sequence) DESCRPROD", e.g. sequence 2 and "VISITA" give
						// "(2) VISITA".
						StringBuffer descricao = new StringBuffer();

						descricao.append("(");
						descricao.append(transicao.getCodSeqDest());
						descricao.append(") ");
						descricao.append(servicoVO.getProperty("DESCRPROD"));
						servicoAtividade.descricao = descricao.toString();
						servicos.add(servicoAtividade);
					}

					// Sorting compares the whole description as text, so "(10) X" comes before
					// "(2) Y".
					Collections.sort(servicos, new Comparator<ServicoAtividade>() {

						public int compare(OrdemServicoAtendimentoSPBean.ServicoAtividade o1,
								OrdemServicoAtendimentoSPBean.ServicoAtividade o2) {
							return o1.descricao.compareTo(o2.descricao);
						}

					});

					Element transicoesElem = new Element("transicoes");
					for (OrdemServicoAtendimentoSPBean.ServicoAtividade servicoAtividade : servicos) {
						Element transicaoElem = new Element("transicao");

						XMLUtils.addContentElement(transicaoElem, "CODSERV", servicoAtividade.codServ);
						XMLUtils.addContentElement(transicaoElem, "SEQUENCIA", servicoAtividade.sequencia);
						XMLUtils.addContentElement(transicaoElem, "DESCRICAO", servicoAtividade.descricao);

						transicoesElem.addContent(transicaoElem);
					}
					elem.addContent(transicoesElem);

					// One transition pre-fills codServDest and sequenciaDest; more than one sets
					// selecionaProximo; with none the transicoes element is sent empty and neither
					// is added.
					if (transicoes.size() == 1) {
						FluxoOSHelper.Transicao transicao = transicoes.iterator().next();

						XMLUtils.addContentElement(elem, "codServDest", transicao.getCodServDest());
						XMLUtils.addContentElement(elem, "sequenciaDest", transicao.getCodSeqDest());
					}

					if (transicoes.size() > 1) {
						XMLUtils.addContentElement(elem, "selecionaProximo", "S");
					}

				}

				// Checked independently of isSelecionaProx, for any activity found.
				if (FluxoOSHelper.atividadeFinalizaProcesso(atividade)) {
					XMLUtils.addContentElement(elem, "atividadeFinalizaProcesso", "S");
				}
			}
			
			ctx.getBodyElement().addContent(elem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inclui a ordem de serviço
	 */
	public void incluirOrdemServico(ServiceContext ctx) throws MGEModelException {
		OrdemServicoSF osFacade = null;
		try {
			// The order is created through the remote OrdemServicoSF facade found by JNDI and
			// bound to the caller's authentication.
			InitialContext jndi = new InitialContext();
			OrdemServicoSFHome home = (OrdemServicoSFHome) jndi.lookup("ejb/OrdemServicoSFRemote");

			osFacade = home.create((AuthenticationInfo) ctx.getAutentication());

			if (osFacade == null)
				throw new Exception("Não foi possível obter o OSFacade!");

			// CRITERIA is required; the map from resolveCriteria is completed with the caller's
			// user id and the current date before the inclusion call.
			Map criteria = resolveCriteria(XMLUtils.getRequiredChild(ctx.getRequestBody(), "CRITERIA"));
			criteria.put("USERID", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			criteria.put("DATA_ATUAL", new Timestamp(TimeUtils.getToday(new int[] { 13, 14 })));

			osFacade.incluirOrdemDeServicoAtendimento(criteria);

			Element result = new Element("ordemservico");
			// Numbers are read from the facade's current header and item, which are available only
			// after incluirOrdemDeServicoAtendimento has run.
			XMLUtils.setAttibuteValue(result, "numeroOS", osFacade.getCabecalhoCorrente().numos
					.getData().toString());
			XMLUtils.setAttibuteValue(result, "numeroItem", osFacade.getItemCorrente().numitem
					.getData().toString());

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The facade is removed whether or not the inclusion succeeded; an error from remove
			// is swallowed so it cannot replace the exception already rethrown from the catch.
			try {
				if (osFacade != null)
					osFacade.remove();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reports whether a partner has overdue amounts, optionally scoped to a contract, as an
	 * "atraso" element.
	 */
	public void verificaAtrasoParceiro(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codParc");
			BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(params,
					"numContrato");

			Element atrasoElem = new Element("atraso");
			// Defaults to false, so the response says no overdue amounts unless the helper returns
			// data.
			atrasoElem.setAttribute("contemAtraso", "false");

			Object validacao = MGECoreParameter.getParameter("validar.atraso");

			if (codParc != null) {
				ParceiroHellper parcHellper = new ParceiroHellper();
				// A missing contract is passed as 0 to the helper.
				Map dadosAtraso = parcHellper.validarAtrasoParceiro(
						codParc.intValue(),
						(numContrato == null) ? 0 : numContrato.intValue());

				DecimalFormat dfValor = new DecimalFormat("###,##0.00");

				// An empty map means nothing overdue; otherwise value, date and the validation
				// parameter are added.
				if (!dadosAtraso.isEmpty()) {
					Double valorAtrasado = (Double) dadosAtraso.get("valor");
					String dataAtraso = (String) dadosAtraso.get("data");

					atrasoElem.setAttribute("contemAtraso", "true");
					atrasoElem
							.setAttribute("vlrAtraso", dfValor.format(valorAtrasado.doubleValue()));
					atrasoElem.setAttribute("dtAtraso", dataAtraso);
					atrasoElem.setAttribute("validacao", validacao.toString());

				}

			}

			ctx.getBodyElement().addContent(atrasoElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Builds the argument map for incluirOrdemDeServicoAtendimento from four attendance parameters
	 * and the request's CRITERIA children.
	 */
	private Map resolveCriteria(Element criteria) throws Exception {
		Map result = new HashMap();

		result.put("CODUSU", MGECoreParameter.getParameter("serv.os.atendimento.executante"));
		result.put("CODUSURESP", MGECoreParameter.getParameter("serv.os.atendimento.responsavel"));
		result.put("CODSERV", MGECoreParameter.getParameter("serv.os.atendimento.servico"));
		result.put("CODOCOROS", MGECoreParameter.getParameter("serv.os.atendimento.ocorrenciaos"));

		BigDecimal codProd = XMLUtils.getContentAsBigDecimal(criteria.getChild("CODPROD"));

		// CODPROD is the only child checked here; its absence stops the inclusion before the
		// facade is called.
		if (codProd == null) {
			throw new IllegalArgumentException("Código do produto deve ser informado");
		}
		result.put("CODPROD", codProd);

		result.put("NUMCONTRATO", XMLUtils.getContentAsBigDecimal(criteria.getChild("NUMCONTRATO")));
		result.put("CODCONTATO", XMLUtils.getContentAsBigDecimal(criteria.getChild("CODCONTATO")));
		result.put("TELCONTATO", XMLUtils.getContentAsString(criteria.getChild("TELCONTATO")));
		result.put("NOMECONTATO", XMLUtils.getContentAsString(criteria.getChild("NOMECONTATO")));
		result.put("CIDADE", XMLUtils.getContentAsString(criteria.getChild("CIDADE")));
		// The PROBLEMA child is stored under the DESCRICAO key.
		result.put("DESCRICAO", XMLUtils.getContentAsString(criteria.getChild("PROBLEMA")));
		result.put("PRIORIDADE", XMLUtils.getContentAsBigDecimal(criteria.getChild("PRIORIDADE")));

		// HRINICIAL is required; a value of 0 is replaced by the current time in HHmm, e.g. 09:30
		// gives "0930".
		BigDecimal hrInicial = XMLUtils.getRequiredContentAsBigDecimal(criteria.getChild("HRINICIAL"));

		// Captured once so both planned timestamps below carry the same instant.
		long hrCorrenteInMillis = System.currentTimeMillis();

		if (hrInicial.intValue() == 0) {
			//Convertendo a hora atual para o formato HHmm
			hrInicial = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmm"));
		}

		result.put("HRINICIAL", hrInicial);

		result.put("NUSERIE", XMLUtils.getContentAsString(criteria.getChild("NUSERIE")));
		result.put("CODPARC", XMLUtils.getContentAsBigDecimal(criteria.getChild("CODPARC")));
		result.put("EHSERVPROCESSO", XMLUtils.getContentAsString(criteria.getChild("EHSERVPROCESSO")));
		result.put("CODSERVDEST", XMLUtils.getContentAsBigDecimal(criteria.getChild("CODSERVDEST")));
		result.put("SEQUENCIADEST", XMLUtils.getContentAsBigDecimal(criteria.getChild("SEQUENCIADEST")));
		result.put("FINALIZARPROCESSO", XMLUtils.getContentAsString(criteria
				.getChild("FINALIZARPROCESSO")));

		result.put("DHPREVISTAITEM", new Timestamp(hrCorrenteInMillis));
		result.put("DHPREVISTACAB", new Timestamp(hrCorrenteInMillis));

		return result;
	}

	/**
	 * Holder for one workflow transition, used in getParametros to sort transitions by description
	 * and render them as XML.
	 */
	class ServicoAtividade {
		BigDecimal codServ;
		BigDecimal sequencia;
		String descricao;
	}

}
