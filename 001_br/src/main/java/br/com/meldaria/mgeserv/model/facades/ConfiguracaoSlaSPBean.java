/*
 * Serves SLA exception-rule configuration requests as a session bean, writing each result into the
 * ServiceContext response body inside a JapeSession that is closed in finally. Each user's column
 * configuration is stored through UserConfigXMLDocumentBuilder under FORM_ID; a built-in default
 * list is used when nothing is stored. getExtruturaExcecoes turns the visible columns into
 * DefinicaoCampo entries and builds a grouped SQL query over TCSRSL from them. It folds the rows
 * into nested LinkedHashMaps keyed by DefinicaoNo, which MontadorXMLExcecoes renders as a tree of
 * "no" elements with cumulative filter criteria. The writing methods mark the transaction
 * rollback-only before rethrowing a failure.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UserConfigXMLDocumentBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

public abstract class ConfiguracaoSlaSPBean implements SessionBean
{
	/**
	 * Key under which each user's configuration document is stored, cleared and read back.
	 */
	private static final String FORM_ID = "config.exececao";
	/**
	 * Container context, kept so throwMGEModelExceptionRollingBack can call setRollbackOnly; the
	 * public methods' ServiceContext parameters named ctx shadow this field.
	 */
	private SessionContext ctx;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Appends the user's stored "configs" element, or the default one when the user has none
	 * stored.
	 */
	public void getConfiguracoesExcecoes(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			ctx.getBodyElement().addContent(getConfiguracao(authInfo.getUserID()));
		}
		catch (Throwable e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	public void getConfiguracoesPadrao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			ctx.getBodyElement().addContent(getConfiguracaoPadrao());
		}
		catch (Throwable e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * The order of the visible columns sets the nesting levels of the returned tree: the first
	 * column is the top level and each following column is one level deeper.
	 */
	public void getExtruturaExcecoes(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			// A missing "nusla" child gives null here, and the request fails before any query
			// runs.
			BigDecimal nuSla = XMLUtils.getContentAsBigDecimal(ctx.getRequestBody().getChild("nusla"));
			if (nuSla == null)
			{
				throw new IllegalArgumentException("Número do SLA deve ser informado!");
			}

			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			Collection<DefinicaoCampo> campos = buildListaCampos(authInfo.getUserID());

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// The built query has exactly one placeholder, the SLA number.
			String query = montaQuery(campos);
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(query);
			ps.setBigDecimal(1, nuSla);
			ResultSet rs = ps.executeQuery();

			// Each level maps a DefinicaoNo to the map of its children; LinkedHashMap keeps the
			// SQL ORDER BY order in the output.
			Map base = new LinkedHashMap();
			while (rs.next())
			{
				// Each row walks down from the root one level per column, so a row with keys (A,
				// B) ends at base[A][B], creating any missing maps on the way.
				Map origem = base;
				for (DefinicaoCampo campo : campos)
				{
					// When the key column was renamed with AS in the SELECT, it must be read by
					// that alias instead of its column name.
					String nomeCampoChave = (campo.aliaseCampoChave == null ? campo.nome : campo.aliaseCampoChave);
					String chave = rs.getString(nomeCampoChave);
					String nome = null;
					// A null key leaves nome null, so every null-key row at one level lands on the
					// same node, which is later labelled with descricaoNo.
					if (chave != null)
					{
						if (campo.campoDescricao != null)
						{
							// For example, key "10" with description "Consulta" gives "10 -
							// Consulta".
							nome = chave + " - " + rs.getString(campo.aliaseCampoDescricao == null ? campo.campoDescricao : campo.aliaseCampoDescricao);
						}
						else
						{
							// With no description column, such as Prioridade with key "2", the
							// label is "Prioridade 2".
							nome = campo.descricao + " " + chave;
						}
					}

					DefinicaoNo definicaoNo = new DefinicaoNo();
					definicaoNo.nome = nome;
					definicaoNo.chave = chave;
					definicaoNo.descricaoNo = campo.descricao + " (Não definido)";
					definicaoNo.nomeCampoChave = nomeCampoChave;

					// The lookup depends on DefinicaoNo equality on chave and nome, so rows that
					// share a key prefix share one path.
					Map filhos = (Map) origem.get(definicaoNo);
					if (filhos == null)
					{
						filhos = new LinkedHashMap();
						origem.put(definicaoNo, filhos);
					}
					origem = filhos;
				}
			}

			Element root = new Element("root");
			root.setAttribute("nome", "Todas as Exceções");
			root.setAttribute("criterio", "");
			// A fresh builder is needed per request because it keeps the criteria of the current
			// path as state.
			MontadorXMLExcecoes montaXML = new MontadorXMLExcecoes();
			montaXML.montaXMLEstrutura(base, root);
			ctx.getBodyElement().addContent(root);
		}
		catch (Throwable e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// The wrapper is null when the failure happened before it was obtained, so it is
			// closed only if it exists.
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces the user's stored configuration with the posted "configs" element. It is rejected
	 * when no "config" child has visible true, and any failure marks rollback.
	 */
	public void saveConfiguracao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsu = auth.getUserID();
			// The element is detached so it can become the root of the new Document.
			Element configs = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "configs").detach();

			boolean temVisible = false;
			for (Object obj : configs.getChildren("config"))
			{
				Element config = (Element) obj;
				if (XMLUtils.getAttributeAsBoolean(config, "visible"))
				{
					temVisible = true;
					break;
				}

			}
			if (!temVisible)
			{
				throw new IllegalArgumentException("Pelo Menos um item deve ser marcado!");
			}
			// The previous document is cleared before the new one is saved.
			UserConfigXMLDocumentBuilder.clearFromStorage(FORM_ID, codUsu);

			UserConfigXMLDocumentBuilder.saveDocument(new Document(configs), FORM_ID, codUsu);
		}
		catch (Throwable e)
		{
			throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies every non-default rule (PADRAO 'N') of the origin SLA into the destination SLA and
	 * numbers the copies after the destination's highest ORDEM.
	 */
	public void copiarExcecoes(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();

			Element sla = XMLUtils.getRequiredChild(ctx.getRequestBody(), "sla");
			BigDecimal nuSlaDestino = XMLUtils.getRequiredAttributeAsBigDecimal(sla, "destino");
			BigDecimal nuSlaOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(sla, "origem");
			System.out.println(nuSlaOrigem);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finderOrigem = new FinderWrapper("RegraSLA", "this." + "PADRAO" + " = " + "'N'" + " AND this." + "NUSLA" + " = ?", new Object[] { nuSlaOrigem });
			Collection<DynamicVO> excecoesOrigem = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finderOrigem);

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// When the destination has no rules, MAX yields one NULL row and getInt returns 0, so
			// the copies start at 1. For example, with a maximum of 4, three copied rules get 5, 6
			// and 7.
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT MAX(ORDEM) AS ORDEM FROM TCSRSL WHERE PADRAO = 'N' AND NUSLA = ?");
			ps.setBigDecimal(1, nuSlaDestino);
			ResultSet rs = ps.executeQuery();
			int ordem = 0;
			if (rs.next())
			{
				ordem = rs.getInt(1);
			}
			for (DynamicVO excecaoOrig : excecoesOrigem)
			{
				excecaoOrig.setProperty("NUSLA", nuSlaDestino);
				// NUMREG is cleared so that the copy does not carry the source rule's NUMREG.
				excecaoOrig.setProperty("NUMREG", null);
				ordem++;
				excecaoOrig.setProperty("ORDEM", BigDecimalUtil.valueOf(ordem));
				dwfEntityFacade.createEntity("RegraSLA", (EntityVO) excecaoOrig);
			}
		}
		catch (Throwable e)
		{
			throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Selects each column's key and, when present, its description, with the table alias prefixed
	 * and AS renames added. It groups by the same expressions, orders by the description or else
	 * the key, and appends every join after FROM TCSRSL RSL. For example, Prioridade then Motivo
	 * give "SELECT PRIORIDADE,OOS.CODOCOROS,OOS.DESCROCOROS ... GROUP BY
	 * PRIORIDADE,OOS.CODOCOROS,OOS.DESCROCOROS ORDER BY PRIORIDADE,OOS.DESCROCOROS".
	 */
	private String montaQuery(Collection<DefinicaoCampo> campos)
	{

		StringBuilder listCampos = new StringBuilder();
		StringBuilder listCamposOrderBy = new StringBuilder();
		StringBuilder listCamposGroupBy = new StringBuilder();
		StringBuilder listJoin = new StringBuilder();
		// Empty for the first column and "," afterwards, so no list starts with a separator.
		String virgula = "";
		for (DefinicaoCampo campo : campos)
		{
			String descrCampo = campo.campoDescricao;
			// The AS renames go only into the SELECT list; GROUP BY and ORDER BY repeat the
			// underlying expressions.
			String aliaseCampoChave = campo.aliaseCampoChave != null ? " AS " + campo.aliaseCampoChave : "";
			String aliaseCampoDescricao = campo.aliaseCampoDescricao != null ? " AS " + campo.aliaseCampoDescricao : "";
			String aliase = campo.aliase;
			if (aliase != null)
			{
				aliase = aliase + ".";

				listCampos.append(virgula).append(aliase).append(campo.nome).append(aliaseCampoChave);
				listCamposGroupBy.append(virgula).append(aliase).append(campo.nome);
				if (descrCampo != null)
				{
					listCampos.append(",").append(aliase).append(descrCampo).append(aliaseCampoDescricao);
					listCamposGroupBy.append(",").append(aliase).append(descrCampo);
				}
				listCamposOrderBy.append(virgula).append(aliase).append((descrCampo == null ? campo.nome : descrCampo));
			}
			else
			{
				listCampos.append(virgula).append(campo.nome).append(aliaseCampoChave);
				listCamposGroupBy.append(virgula).append(campo.nome);
				if (descrCampo != null)
				{
					listCampos.append(",").append(descrCampo).append(aliaseCampoDescricao);
					listCamposGroupBy.append(",").append(descrCampo);
				}
				listCamposOrderBy.append(virgula).append((descrCampo != null ? descrCampo : campo.nome));
			}
			String join = campo.join;
			if (join != null)
			{
				listJoin.append(join).append(" ");
			}
			virgula = ",";
		}
		StringBuilder query = new StringBuilder();

		query.append("SELECT ").append(listCampos).append(" FROM TCSRSL RSL ");
		query.append(listJoin);
		query.append(" WHERE RSL.PADRAO = 'N' AND RSL.NUSLA = ? ");
		query.append(" GROUP BY ").append(listCamposGroupBy);
		query.append(" ORDER BY ").append(listCamposOrderBy);

		return query.toString();
	}

	/**
	 * Only the name, aliase and descricao of the user's entries take part here; the key,
	 * description, join and alias attributes all come from the matching default entry. Visible
	 * entries with no default match are skipped.
	 */
	private Collection<DefinicaoCampo> buildListaCampos(BigDecimal codUsu) throws Exception
	{
		Element configs = getConfiguracao(codUsu);
		Collection<DefinicaoCampo> result = new ArrayList();
		for (Object obj : configs.getChildren("config"))
		{
			Element config = (Element) obj;
			if (XMLUtils.getAttributeAsBoolean(config, "visible"))
			{
				Element padrao = findConfigPadrao(config);
				if (padrao == null)
				{
					continue;
				}
				DefinicaoCampo campo = new DefinicaoCampo();
				campo.nome = XMLUtils.getAttributeAsString(padrao, "name");
				campo.descricao = XMLUtils.getAttributeAsString(config, "descricao");
				campo.campoDescricao = XMLUtils.getAttributeAsString(padrao, "campoDescricao");
				campo.aliase = XMLUtils.getAttributeAsString(padrao, "aliase");
				campo.join = XMLUtils.getAttributeAsString(padrao, "join");
				campo.aliaseCampoChave = XMLUtils.getAttributeAsString(padrao, "aliaseCampoChave");
				campo.aliaseCampoDescricao = XMLUtils.getAttributeAsString(padrao, "aliaseCampoDescricao");
				result.add(campo);
			}
		}
		return result;
	}

	/**
	 * Matching needs both name and aliase because CODPROD appears twice in the defaults, once
	 * under SER and once under PRO. A null name never matches, and the default list is rebuilt on
	 * each call.
	 */
	private Element findConfigPadrao(Element config) throws Exception
	{
		String nome = XMLUtils.getAttributeAsString(config, "name");
		String aliase = XMLUtils.getAttributeAsString(config, "aliase");
		for (Object obj : getConfiguracaoPadrao().getChildren("config"))
		{
			Element padrao = (Element) obj;
			String nomePadrao = XMLUtils.getAttributeAsString(padrao, "name");
			String aliasePadrao = XMLUtils.getAttributeAsString(padrao, "aliase");
			if (nome != null && nome.equals(nomePadrao) && (aliase == null ? aliasePadrao == null : aliase.equals(aliasePadrao)))
			{
				return padrao;
			}
		}
		return null;
	}

	private Element getConfiguracao(BigDecimal codUsu) throws Exception
	{
		Document doc = UserConfigXMLDocumentBuilder.buildDocument(FORM_ID, codUsu);
		Element result = null;
		if (doc != null)
		{
			// The root is detached from its document so the caller can attach it elsewhere.
			result = (Element) doc.getRootElement().detach();
		}
		else
		{
			result = getConfiguracaoPadrao();
		}
		return result;
	}

	/**
	 * The Serviço entry renames its columns to CODSERV and DESCRSERV because the Produto entry
	 * selects the same CODPROD and DESCRPROD column names through another join.
	 */
	private Element getConfiguracaoPadrao()
	{
		Element configs = new Element("configs");
		configs.addContent(buildConfig("CODPROD", "Serviço", "DESCRPROD", "SER", "LEFT JOIN TGFPRO SER ON (SER.CODPROD = RSL.CODSERV)", "CODSERV", "DESCRSERV"));
		configs.addContent(buildConfig("PRIORIDADE", "Prioridade", null, null, null));
		configs.addContent(buildConfig("CODOCOROS", "Motivo", "DESCROCOROS", "OOS", "LEFT JOIN TCSOOS OOS ON (OOS.CODOCOROS = RSL.CODOCOROS)"));
		configs.addContent(buildConfig("CODPROD", "Produto", "DESCRPROD", "PRO", "LEFT JOIN TGFPRO PRO ON (PRO.CODPROD = RSL.CODPROD)"));
		configs.addContent(buildConfig("CODGRUPOPROD", "Grupo de Produtos", "DESCRGRUPOPROD", "GRU", "LEFT JOIN TGFGRU GRU ON (GRU.CODGRUPOPROD  = RSL.CODGRUPOPROD )"));
		return configs;
	}

	private Element buildConfig(String name, String descricao, String campoDescricao, String aliase, String join)
	{
		return buildConfig(name, descricao, campoDescricao, aliase, join, null, null);
	}

	/**
	 * Every entry is marked visible, and each optional attribute is set only when its value is
	 * non-null.
	 */
	private Element buildConfig(String name, String descricao, String campoDescricao, String aliase, String join, String aliaseCampoChave, String aliaseCampoDescricao)
	{
		Element config = new Element("config");
		config.setAttribute("name", name);
		config.setAttribute("descricao", descricao);
		config.setAttribute("visible", "true");
		if (campoDescricao != null)
		{
			config.setAttribute("campoDescricao", campoDescricao);
		}
		if (aliase != null)
		{
			config.setAttribute("aliase", aliase);
		}
		if (join != null)
		{
			config.setAttribute("join", join);
		}
		if (aliaseCampoChave != null)
		{
			config.setAttribute("aliaseCampoChave", aliaseCampoChave);
		}
		if (aliaseCampoDescricao != null)
		{
			config.setAttribute("aliaseCampoDescricao", aliaseCampoDescricao);
		}
		return config;
	}

	/**
	 * Rollback is marked first, then the error is rethrown as MGEModelException.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException
	{
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * The lifecycle callbacks are empty; the bean keeps no state that needs handling here.
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{

	}

	public void ejbPassivate() throws EJBException, RemoteException
	{

	}

	public void ejbRemove() throws EJBException, RemoteException
	{

	}

	/**
	 * Holds one tree level's SQL definition: nome is the key column, aliase is the table alias and
	 * join is the fragment appended after FROM.
	 */
	private class DefinicaoCampo
	{
		private String nome;
		private String descricao;
		private String campoDescricao;
		private String aliaseCampoDescricao;
		private String aliaseCampoChave;
		private String aliase;
		private String join;

		private DefinicaoCampo()
		{
		}
	}

	/**
	 * A tree node identified only by chave and nome; nomeCampoChave and descricaoNo do not affect
	 * equality.
	 */
	private class DefinicaoNo
	{
		private String nome;
		private String chave;
		private String nomeCampoChave;
		private String descricaoNo;

		private DefinicaoNo()
		{
		}

		/**
		 * Uses the same two fields as equals, so equal nodes share a hash.
		 */
		public int hashCode()
		{
			int prime = 31;
			int result = 1;
			result = 31 * result + (this.chave == null ? 0 : this.chave.hashCode());
			result = 31 * result + (this.nome == null ? 0 : this.nome.hashCode());
			return result;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			DefinicaoNo other = (DefinicaoNo) obj;
			if (this.chave == null)
			{
				if (other.chave != null)
				{
					return false;
				}
			}
			else if (!this.chave.equals(other.chave))
			{
				return false;
			}
			if (this.nome == null)
			{
				if (other.nome != null)
				{
					return false;
				}
			}
			else if (!this.nome.equals(other.nome))
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Walks the nested maps depth-first, keeping in criterios one condition per ancestor level.
	 */
	private class MontadorXMLExcecoes
	{
		private Collection<String> criterios;

		public MontadorXMLExcecoes()
		{
			this.criterios = new ArrayList();
		}

		private void montaXMLEstrutura(Map mapEstrutura, Element root)
		{
			Iterator ite = mapEstrutura.entrySet().iterator();
			while (ite.hasNext())
			{
				Map.Entry entry = (Map.Entry) ite.next();

				ConfiguracaoSlaSPBean.DefinicaoNo definicaoNo = (DefinicaoNo) entry.getKey();

				Element no = new Element("no");
				no.setAttribute("nome", definicaoNo.nome == null ? definicaoNo.descricaoNo : definicaoNo.nome);
				String chave = definicaoNo.chave;
				// For example, key 2 on PRIORIDADE gives "this.PRIORIDADE = 2" and a null key
				// gives "this.PRIORIDADE IS NULL ". A child node's attribute then joins the
				// ancestors' conditions, such as "this.CODSERV = 5 AND this.PRIORIDADE = 2".
				String criterio = "this." + definicaoNo.nomeCampoChave + (chave != null ? " = " + chave : " IS NULL ");
				this.criterios.add(criterio);
				String and = "";
				StringBuilder buf = new StringBuilder();
				for (String s : this.criterios)
				{
					buf.append(and).append(s);
					and = " AND ";
				}
				no.setAttribute("criterio", buf.toString());
				root.addContent(no);
				Map map = (Map) entry.getValue();
				montaXMLEstrutura(map, no);
				// Removing the condition after the recursion keeps it out of the sibling nodes'
				// criteria.
				this.criterios.remove(criterio);
			}
		}
	}
}
