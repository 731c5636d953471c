/*
 * Builds JDOM XML fragments for a service-call registration screen. They cover a partner's
 * contacts and contracts, a contract's products, the services for a contract's nature, an order's
 * problem text and a default problem text. Each public method opens its own JDBC session from the
 * facade, runs a named-parameter native query and closes the session in finally. The contact,
 * product and contract list methods add one child per row and a Total element. They then call a
 * private "most frequent" query, which opens a second session and returns the top code among
 * service orders called in the last perioConsulOS days, or 0. All members are static, so calls
 * share no state.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.jdom.Element;

public class RegistroAtendimentoHelper {

	/**
	 * Counts the partner's service orders per contact inside the date window. The join to VGFCOS
	 * keeps only contacts present in that view. Ordering by count descending puts the most used
	 * contact in the first row; SQL leaves the order of tied counts open.
	 */
	private static final String queryContatoMaisFrequente = "SELECT OSE.CODCONTATO, COUNT(OSE.CODCONTATO) AS FREQUENCIA"
			+ " FROM TCSOSE OSE" + " INNER JOIN VGFCOS ON (OSE.CODPARC = VGFCOS.CODPARC AND OSE.CODCONTATO = VGFCOS.CODCONTATO)"
			+ " WHERE VGFCOS.CODPARC = :CODPARC" + " AND OSE.DHCHAMADA >= :DTINICIAL" + " AND OSE.DHCHAMADA <= :DTFINAL"
			+ " GROUP BY OSE.CODCONTATO" + " ORDER BY COUNT(OSE.CODCONTATO) DESC ";

	private static final String queryContatos = "SELECT NOMECONTATO, CODCONTATO FROM VGFCOS WHERE CODPARC = :CODPARC ";

	/**
	 * Counts products on the partner's orders for one contract inside the window. Only products
	 * that VGFPROS lists for that same contract are counted, so NUMCONTRATO appears both in the
	 * join and in the filter.
	 */
	private static final String queryProdutoMaisFrequente = "SELECT ITE.CODPROD, COUNT(ITE.CODPROD) AS FREQUENCIA"
			+ " FROM TCSOSE OSE" + " INNER JOIN TCSITE ITE ON OSE.NUMOS = ITE.NUMOS"
			+ " INNER JOIN VGFPROS ON (ITE.CODPROD = VGFPROS.CODPROD AND VGFPROS.NUMCONTRATO = :NUMCONTRATO)"
			+ " WHERE OSE.NUMCONTRATO = :NUMCONTRATO" + " AND OSE.CODPARC = :CODPARC" + " AND OSE.DHCHAMADA >= :DTINICIAL"
			+ " AND OSE.DHCHAMADA <= :DTFINAL" + " GROUP BY ITE.CODPROD" + " ORDER BY COUNT(ITE.CODPROD) DESC ";

	private static final String queryProdutos = "SELECT DESCRPROD, CODPROD FROM VGFPROS WHERE NUMCONTRATO = :NUMCONTRATO ORDER BY DESCRPROD";

	/**
	 * Counts the partner's orders per contract inside the window. The join only requires the
	 * contract to exist in VCSCOS; the partner filter applies to the order, not to the view row.
	 */
	private static final String queryContratoMaisFrequente = "SELECT OSE.NUMCONTRATO, COUNT(OSE.NUMCONTRATO) AS FREQUENCIA"
			+ " FROM TCSOSE OSE" + " INNER JOIN VCSCOS ON OSE.NUMCONTRATO = VCSCOS.NUMCONTRATO"
			+ " WHERE OSE.CODPARC = :CODPARC" + " AND OSE.DHCHAMADA >= :DTINICIAL" + " AND OSE.DHCHAMADA <= :DTFINAL"
			+ " GROUP BY OSE.NUMCONTRATO" + " ORDER BY COUNT(OSE.NUMCONTRATO) DESC ";

	/**
	 * Lists only the partner's contracts that have at least one product in VGFPROS. The EXISTS
	 * select list has no effect on the result.
	 */
	private static final String queryContratos = "SELECT CO.NUMCONTRATO, CO.DESCRNAT, CO.CODCENCUS" + " FROM VCSCOS CO"
			+ " WHERE CO.CODPARC = :CODPARC"
			+ " AND EXISTS (SELECT P.DESCRPROD, P.CODPROD FROM VGFPROS P WHERE P.NUMCONTRATO = CO.NUMCONTRATO)";

	private static final String queryProblemaOS = "SELECT DESCRICAO FROM TCSOSE OSE WHERE OSE.NUMOS = :NUMOS ";

	private static final String queryNaturezaContrato = "SELECT CODNAT FROM TCSCON WHERE NUMCONTRATO=:NUMCONTRATO";

	private static final String queryServicos = "SELECT PRO.CODPROD, DESCRPROD FROM TCSSER SER "
			+ "INNER JOIN TGFPRO PRO ON SER.CODPROD = PRO.CODPROD WHERE SER.CODNAT = :CODNAT /*GRUPO_SERVICO*/ AND EXISTS (SELECT 1 FROM TGFSEU SEU "
			+ "WHERE SEU.CODSERV = SER.CODPROD) ORDER BY DESCRPROD";

	/**
	 * Returns Contatos holding one Contato per row, then Total with the row count, then
	 * ContatoMaisFrequente. That last element is 0 when the partner has no orders in the window.
	 */
	public static Element getContatos(BigDecimal codParc, BigDecimal perioConsulOS) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		Element root = new Element("Contatos");
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryContatos);
			sql.setNamedParameter("CODPARC", codParc);

			ResultSet resultSet = sql.executeQuery();

			int totalRegistros = 0;

			while (resultSet.next())
			{
				Element contato = new Element("Contato");
				XMLUtils.addContentElement(contato, "NOMECONTATO", resultSet.getString("NOMECONTATO"));
				XMLUtils.addContentElement(contato, "CODCONTATO", resultSet.getString("CODCONTATO"));
				root.addContent(contato);
				++totalRegistros;
			}
			Element total = new Element("Total");
			XMLUtils.addContentElement(total, "total", totalRegistros);
			root.addContent(total);

			// Runs while this method's session is still open; the helper opens and closes its own
			// separate session.
			int codContatoMaisFrequente = getContatoMaisFrequente(codParc, perioConsulOS);
			Element contatoMaisFrequente = new Element("ContatoMaisFrequente");
			XMLUtils.addContentElement(contatoMaisFrequente, "CONTATOMAISFREQUENTE", codContatoMaisFrequente);
			root.addContent(contatoMaisFrequente);
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return root;
	}

	private static int getContatoMaisFrequente(BigDecimal codParc, BigDecimal perioConsulOS) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryContatoMaisFrequente);
			// The window runs from today shifted back perioConsulOS days up to the end of today.
			// For example, 30 gives the day 30 days ago through today's day end. intValueExact
			// throws ArithmeticException for a fractional or out-of-int-range period, and a null
			// period fails here.
			Timestamp dtFinal = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));
			Timestamp dtInicial = new Timestamp(
					TimeUtils.add(TimeUtils.getToday(), -perioConsulOS.intValueExact(), Calendar.DATE));
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("DTINICIAL", dtInicial);
			sql.setNamedParameter("DTFINAL", dtFinal);
			ResultSet resultSet = sql.executeQuery();
			// With no orders in the window, 0 is returned as the "none" value and written into the
			// XML as is.
			if (!resultSet.next())
				return 0;
			return resultSet.getInt("CODCONTATO");
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Same shape as getContatos, for the products of one contract. The most frequent product is
	 * limited to the given partner's orders on that contract.
	 */
	public static Element getProdutos(BigDecimal numContrato, BigDecimal codParc, BigDecimal perioConsulOS)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		Element root = new Element("Produtos");
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryProdutos);
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			ResultSet resultSet = sql.executeQuery();

			int totalRegistros = 0;

			while (resultSet.next())
			{
				Element produto = new Element("Produto");
				XMLUtils.addContentElement(produto, "DESCRPROD", resultSet.getString("DESCRPROD"));
				XMLUtils.addContentElement(produto, "CODPROD", resultSet.getString("CODPROD"));
				root.addContent(produto);
				++totalRegistros;
			}
			Element total = new Element("Total");
			XMLUtils.addContentElement(total, "total", totalRegistros);
			root.addContent(total);

			int codProdutoMaisFrequente = getProdutoMaisFrequente(numContrato, codParc, perioConsulOS);
			Element produtoMaisFrequente = new Element("ProdutoMaisFrequente");
			XMLUtils.addContentElement(produtoMaisFrequente, "PRODUTOMAISFREQUENTE", codProdutoMaisFrequente);
			root.addContent(produtoMaisFrequente);
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return root;
	}

	private static int getProdutoMaisFrequente(BigDecimal numContrato, BigDecimal codParc, BigDecimal perioConsulOS)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryProdutoMaisFrequente);
			Timestamp dtFinal = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));
			Timestamp dtInicial = new Timestamp(
					TimeUtils.add(TimeUtils.getToday(), -perioConsulOS.intValueExact(), Calendar.DATE));
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("DTINICIAL", dtInicial);
			sql.setNamedParameter("DTFINAL", dtFinal);
			sql.setNamedParameter("CODPARC", codParc);
			ResultSet resultSet = sql.executeQuery();

			if (!resultSet.next())
				return 0;
			return resultSet.getInt("CODPROD");
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Same shape as getContatos, with three columns per contract. The most frequent contract comes
	 * from the partner's orders in the window and may not appear in the listed contracts, because
	 * the list requires products in VGFPROS.
	 */
	public static Element getContratos(BigDecimal codParc, BigDecimal perioConsulOS) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		Element root = new Element("Contratos");
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryContratos);
			sql.setNamedParameter("CODPARC", codParc);

			ResultSet resultSet = sql.executeQuery();

			int totalRegistros = 0;

			while (resultSet.next())
			{
				Element contrato = new Element("Contrato");
				XMLUtils.addContentElement(contrato, "NUMCONTRATO", resultSet.getString("NUMCONTRATO"));
				XMLUtils.addContentElement(contrato, "DESCRNAT", resultSet.getString("DESCRNAT"));
				XMLUtils.addContentElement(contrato, "CODCENCUS", resultSet.getString("CODCENCUS"));
				root.addContent(contrato);
				++totalRegistros;
			}
			Element total = new Element("Total");
			XMLUtils.addContentElement(total, "total", totalRegistros);
			root.addContent(total);

			int codContratoMaisFrequente = getContratoMaisFrequente(codParc, perioConsulOS);
			Element contratoMaisFrequente = new Element("ContratoMaisFrequente");
			XMLUtils.addContentElement(contratoMaisFrequente, "CONTRATOMAISFREQUENTE", codContratoMaisFrequente);
			root.addContent(contratoMaisFrequente);
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return root;
	}

	/**
	 * With no process code, the value is the configured default problem text alone. Otherwise the
	 * text from montaTextoProblemaPadrao is used, which puts the process path in front of that
	 * text.
	 */
	public static Element getProblemaPadrao(BigDecimal codProcesso) throws Exception {

		Element root = new Element("problemaPadrao");
		JdbcWrapper jdbcWrapper = null;
		String parametroProblemaPadrao = null;

		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			parametroProblemaPadrao = (String) MGECoreParameter.getParameter("os.texto.padrao.problema");
			// A fresh NativeSql is passed down because montaTextoProblemaPadrao appends its SQL to
			// it and binds CODPROC itself.
			NativeSql nativeSql = new NativeSql(jdbcWrapper);

			if (codProcesso == null) {
				XMLUtils.addContentElement(root, "value", parametroProblemaPadrao);
			} else {
				String textoProblemaPadrao = montaTextoProblemaPadrao(codProcesso, parametroProblemaPadrao, nativeSql);
				XMLUtils.addContentElement(root, "value", textoProblemaPadrao);
			}

		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return root;
	}

	private static String montaTextoProblemaPadrao(BigDecimal codProcesso, String parametroProblemaPadrao,
			NativeSql nativeSql) throws Exception {
		// The hierarchy mask parameter is required; without it an IllegalArgumentException stops
		// the build before any query runs.
		String paramMaskProcessos = (String) MGECoreParameter.getParameter("mge.mascara.processoprocedimento");

		if (paramMaskProcessos == null) {
			throw new IllegalArgumentException("O parâmetro mge.mascara.processoprocedimento não foi configurado.");
		}

		int[] mask = BuilderHierarqUtil.buildMascara(paramMaskProcessos);
		// Derives the codes of the ancestor levels of codProcesso from the mask. These let the
		// query return the whole path in one pass.
		ArrayList<String> codigosPaternos = BuilderHierarqUtil.getListaCodigosPaternos(mask, codProcesso.toString());

		StringBuffer sbSelectProcessos = new StringBuffer(
				"SELECT CODPROC, CODPROCPAI, DESCRPROC FROM TCSPEP WHERE CODPROC = :CODPROC");

		// Ancestor codes are written into the SQL as literal OR terms rather than bound
		// parameters. ORDER BY is added only in this branch; without ancestors the query matches
		// on CODPROC alone.
		if (codigosPaternos.size() > 0) {
			sbSelectProcessos.append(" OR CODPROC = ")
					.append(StringUtils.joinArray(codigosPaternos.toArray(), " OR CODPROC = "))
					.append(" ORDER BY CODPROC ");
		}

		StringBuffer textoProblemaPadrao = new StringBuffer("Processos/Procedimentos: ");
		nativeSql.setNamedParameter("CODPROC", codProcesso);
		nativeSql.appendSql(sbSelectProcessos.toString());
		ResultSet resultSet = nativeSql.executeQuery();
		BigDecimal codProcessoPai = null;
		String descricaoProcesso = "";

		// Rows arrive in CODPROC order when ancestors exist, and the path text follows that order.
		while (resultSet.next()) {
			codProcessoPai = StringUtils.toNumber(resultSet.getString("CODPROCPAI"));
			descricaoProcesso = resultSet.getString("DESCRPROC");
			// A negative CODPROCPAI marks a top-level process and is appended with no separator;
			// every other row gets " » " first. For example, rows A (parent -1) then B (parent A)
			// give "Processos/Procedimentos: A » B".
			if (codProcessoPai.intValue() < 0) {
				textoProblemaPadrao.append(descricaoProcesso);
			} else {
				textoProblemaPadrao.append(" \u00bb ").append(descricaoProcesso);
			}
		}

		// The configured default text always follows the path on a new line, even when no process
		// rows matched.
		textoProblemaPadrao.append("\n").append(parametroProblemaPadrao);
		return textoProblemaPadrao.toString();
	}

	/**
	 * Same window and ranking as getContatoMaisFrequente, but grouped by contract number.
	 */
	private static int getContratoMaisFrequente(BigDecimal codParc, BigDecimal perioConsulOS) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryContratoMaisFrequente);
			Timestamp dtFinal = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));
			Timestamp dtInicial = new Timestamp(
					TimeUtils.add(TimeUtils.getToday(), -perioConsulOS.intValueExact(), Calendar.DATE));
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("DTINICIAL", dtInicial);
			sql.setNamedParameter("DTFINAL", dtFinal);
			ResultSet resultSet = sql.executeQuery();

			if (!resultSet.next())
				return 0;
			return resultSet.getInt("NUMCONTRATO");
		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Returns an empty Problemas element when the order does not exist. Otherwise it holds a
	 * single Problema element with the order's DESCRICAO.
	 */
	public static Element getProblemaOS(int numOS) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		Element root = new Element("Problemas");
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryProblemaOS);
			sql.setNamedParameter("NUMOS", numOS);
			ResultSet resultSet = sql.executeQuery();
			if (resultSet.next())
			{
				Element contrato = new Element("Problema");
				XMLUtils.addContentElement(contrato, "PROBLEMA", resultSet.getString("DESCRICAO"));
				root.addContent(contrato);
			}

		} finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return root;
	}

	/**
	 * Works in two steps on one session: first it reads the contract's nature, then it lists that
	 * nature's services. When the contract is not found, only a Total of 0 is returned.
	 */
	public static Element getServicos(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		Element root = new Element("Servicos");
		ResultSet resultSet = null;
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(queryNaturezaContrato);
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			resultSet = sql.executeQuery();
			if (resultSet.next())
			{
				int codNat = resultSet.getInt("CODNAT");
                // A new NativeSql is needed so the nature query's SQL buffer is not appended to.
                // The first result set stays open until the finally block.
                sql = new NativeSql(jdbcWrapper);
				sql.appendSql(queryServicos);
				sql.setNamedParameter("CODNAT", codNat);

                String paramLisGrupProd = (String) MGECoreParameter
                        .getParameter("serv.os.grupo.servico.lanc.registro.atend");

                // Restringe os serviços aos grupos de produto do parâmetro, quando configurado
                if (StringUtils.isNotEmpty(paramLisGrupProd)) {
                    // Edits the query buffer in place, so this must happen before executeQuery.
                    // The parameter text goes into the IN list as is, so it must already be a
                    // comma-separated list of group codes.
                    StringUtils.replaceString("/*GRUPO_SERVICO*/", " AND PRO.CODGRUPOPROD IN ( " + paramLisGrupProd + " )", sql.getSqlBuf());
                } else {
                    // Strips the marker so the unfiltered query holds only the nature and TGFSEU
                    // conditions.
                    StringUtils.replaceString("/*GRUPO_SERVICO*/", "", sql.getSqlBuf());
                }

				ResultSet rSet = sql.executeQuery();
				int totalRegistros = 0;
				while (rSet.next())
				{
					Element servico = new Element("Servico");
					XMLUtils.addContentElement(servico, "CODPROD", rSet.getString("CODPROD"));
					XMLUtils.addContentElement(servico, "DESCRPROD", rSet.getString("DESCRPROD"));
					root.addContent(servico);
					++totalRegistros;
				}
				Element total = new Element("Total");
				XMLUtils.addContentElement(total, "total", totalRegistros);
				root.addContent(total);
				// rSet is closed only on this normal path; the finally block closes just the first
				// result set and the session.
				JdbcUtils.closeResultSet(rSet);
			} else
			{
				Element total = new Element("Total");
				XMLUtils.addContentElement(total, "total", 0);
				root.addContent(total);
			}

		} finally
		{
			JdbcUtils.closeResultSet(resultSet);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return root;
	}
}
