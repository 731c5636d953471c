/*
 * Service operations on commission data tied to a service order (NUMOS).
 * excluirComissoesNegociacao deletes the order's TCSCNV rows. importarVendedoresNegociacao adds
 * zero-commission ComissaoNegociacao entries for the sellers it finds. gravarComissao creates,
 * updates or removes ValorComissaoVendedor rows for each item. recalcularValorHora runs a
 * same-value update on TCSITE items that have no TGFCOM commission, after a permission check. Each
 * method opens a JapeSession and closes it in finally. Failures go through
 * SPBeanUtils.throwExceptionRollingBack with the stored session context, so setSessionContext must
 * have run before any call.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CalculoComissaoOsSPBean implements SessionBean {
	private SessionContext context;

	public void excluirComissoesNegociacao(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");

			final NativeSql sqlDelete = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlDelete.appendSql("DELETE FROM TCSCNV");
			sqlDelete.appendSql(" WHERE NUMOS = :NUMOS");
			sqlDelete.setNamedParameter("NUMOS", numOS);

			// A false result from the delete raises the localized error, which then goes through
			// the rolling-back exception path.
			if (!sqlDelete.executeUpdate()) {
				throw new MGEModelException(
						I18nServerSideBundle.getString("msgNaoRemoveComissao", CalculoComissaoOsSPBean.class));
			}
		} catch (final Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void importarVendedoresNegociacao(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ResultSet rsVendedoresNegociacao = null;
		try {
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			final Boolean importaNatureza = "S"
					.equals(XMLUtils.getRequiredAttributeAsString(params, "importaNatureza"));
			final BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");

			final Collection<DynamicVO> colComissaoVendedorNegociacao = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ComissaoNegociacao", "this.NUMOS = " + numOS.toString()));

			// Existing seller/nature pairs are kept as "CODVEND|CODNAT" keys, with a null CODNAT
			// written as 0. For example, seller 15 with no nature becomes "15|0". These keys stop
			// duplicates from being inserted.
			final List<String> vendNatCadastrados = new ArrayList<String>();

			for (final Iterator iterator = colComissaoVendedorNegociacao.iterator(); iterator.hasNext();) {
				final DynamicVO vendNat = (DynamicVO) iterator.next();
				vendNatCadastrados.add(vendNat.asBigDecimal("CODVEND") + "|" + vendNat.asBigDecimalOrZero("CODNAT"));
			}

			final StringBuffer queryVendedores = new StringBuffer();

			// Sellers come from two sources: the users linked to the order's items, filtered to
			// non-null, non-zero CODVEND, and the order's own CODVEND. UNION merges sellers that
			// appear in both.
			queryVendedores.append(" SELECT DISTINCT(USU.CODVEND) ");
			queryVendedores.append(" FROM TCSITE ITE ");
			queryVendedores.append("      INNER JOIN TSIUSU USU ON USU.CODUSU = ITE.CODUSU ");
			queryVendedores.append(" WHERE ITE.NUMOS = :NUMOS ");
			queryVendedores.append("       AND USU.CODVEND <> 0 ");
			queryVendedores.append("       AND USU.CODVEND IS NOT NULL ");
			queryVendedores.append(" UNION ");
			queryVendedores.append(" SELECT OSE.CODVEND ");
			queryVendedores.append(" FROM TCSOSE OSE ");
			queryVendedores.append(" WHERE NUMOS = :NUMOS ");

			final NativeSql sqlVendedoresNegociacao = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlVendedoresNegociacao.appendSql(queryVendedores.toString());
			sqlVendedoresNegociacao.setNamedParameter("NUMOS", numOS);
			rsVendedoresNegociacao = sqlVendedoresNegociacao.executeQuery();

			Collection<DynamicVO> colNatureza = new ArrayList<DynamicVO>();

			// The natures and their prices are loaded only when importaNatureza is "S".
			if (importaNatureza) {
				colNatureza = dwfFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = " + numOS.toString()));
			}

			while (rsVendedoresNegociacao.next()) {
				final BigDecimal codVend = rsVendedoresNegociacao.getBigDecimal("CODVEND");

				// With natures enabled, each seller gets one entry per nature whose VALOR is
				// positive and whose pair is not yet registered. For example, seller 15 with
				// nature 100 at VALOR 50 and nature 200 at VALOR 0, and nothing registered, gets
				// only the 15/100 entry. Otherwise the seller gets a single entry with no nature,
				// unless "CODVEND|0" already exists.
				if (importaNatureza) {
					for (final Iterator iterator = colNatureza.iterator(); iterator.hasNext();) {
						final DynamicVO regNatVendPreco = (DynamicVO) iterator.next();
						if ((regNatVendPreco.asDouble("VALOR") > 0)
								&& !vendNatCadastrados.contains(rsVendedoresNegociacao.getBigDecimal("CODVEND") + "|"
										+ regNatVendPreco.asBigDecimalOrZero("CODNAT"))) {
							this.insereComissaoVendedorNegociacao(dwfFacade, numOS, codVend,
									regNatVendPreco.asBigDecimal("CODNAT"));
						}
					}
				} else if (!vendNatCadastrados
						.contains(rsVendedoresNegociacao.getBigDecimal("CODVEND") + "|" + BigDecimal.ZERO)) {
					this.insereComissaoVendedorNegociacao(dwfFacade, numOS, codVend, null);
				}
			}
		} catch (final Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			// Closes the result set and then its statement. Errors while closing are swallowed so
			// they cannot replace an exception from the try block.
			if (rsVendedoresNegociacao != null) {
				try {
					final Statement stVendedores = rsVendedoresNegociacao.getStatement();
					rsVendedoresNegociacao.close();
					if (stVendedores != null) {
						stVendedores.close();
					}
				} catch (final Exception ignored) {
				}
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a ComissaoNegociacao from the entity's default values with a commission of zero.
	 * CODNAT is set only when one is given, so a null leaves its default.
	 */
	protected void insereComissaoVendedorNegociacao(final EntityFacade dwfFacade, final BigDecimal numOS,
			final BigDecimal codVend, final BigDecimal codNat) throws Exception {
		final DynamicVO comissaoNegociacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ComissaoNegociacao");
		comissaoNegociacaoVO.setProperty("NUMOS", numOS);
		comissaoNegociacaoVO.setProperty("CODVEND", codVend);

		if (codNat != null) {
			comissaoNegociacaoVO.setProperty("CODNAT", codNat);
		}

		comissaoNegociacaoVO.setProperty("COMISSAO", BigDecimal.ZERO);

		dwfFacade.createEntity("ComissaoNegociacao", (EntityVO) comissaoNegociacaoVO);
	}

	@SuppressWarnings("unchecked")
	public void gravarComissao(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();

			// An empty item list is rejected; the IllegalArgumentException goes through the
			// rolling-back path.
			final Collection<Element> itensComissao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itensOrdemServico")
					.getChildren("item");

			if (itensComissao.isEmpty()) {
				throw new IllegalArgumentException("Não há itens de OS para calcular comissão!");
			}

			// One finder, restricted to TIPO 'S', serves every item. Its four positional arguments
			// are refilled from the shared params array on each pass.
			final FinderWrapper finder = new FinderWrapper("ValorComissaoVendedor",
					"this.NUNOTAORIG = ? AND this.CODVEND = ? AND this.NUMOSORIG = ? AND this.NUMITEMORIG = ? AND this.TIPO = 'S'");

			final Object[] params = new Object[4];

			for (final Element itemOs : itensComissao) {

				final BigDecimal vlrComissao = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "VLRCOM");

				// A missing NUNOTAORIG counts as zero, both in the search and in any new row.
				params[0] = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(itemOs, "NUNOTAORIG"));
				params[1] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "CODVEND");
				params[2] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "NUMOSORIG");
				params[3] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "NUMITEMORIG");

				finder.setFinderArguments(params);

				// A negative VLRCOM deletes the item's matching rows and writes nothing, so -1
				// removes them. Zero is not negative and is stored as a value.
				if (vlrComissao.compareTo(BigDecimal.ZERO) < 0) {
					dwfFacade.removeByCriteria(finder);
					continue;
				}

				final Collection<PersistentLocalEntity> comissoesItem = dwfFacade.findByDynamicFinder(finder);

				// When rows already match, each gets the new VLRCOM and no new row is created.
				if (!comissoesItem.isEmpty()) {
					for (final PersistentLocalEntity comissaoEntity : comissoesItem) {
						final DynamicVO comissaoVO = (DynamicVO) comissaoEntity.getValueObject();
						comissaoVO.setProperty("VLRCOM", vlrComissao);

						comissaoEntity.setValueObject((EntityVO) comissaoVO);
					}

					continue;
				}

				// With no match, a new row is built from the same four keys and TIPO "S", so a
				// later call finds it and updates it.
				final DynamicVO comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoVO.setProperty("NUNOTAORIG", params[0]);
				comissaoVO.setProperty("CODVEND", params[1]);
				comissaoVO.setProperty("NUMOSORIG", params[2]);
				comissaoVO.setProperty("NUMITEMORIG", params[3]);
				comissaoVO.setProperty("VLRCOM", vlrComissao);
				comissaoVO.setProperty("TIPO", "S");

				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO);
			}
		} catch (final Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The user must have access to "RcalcVlrHr" under the commission-calculation resource. A JDBC
	 * session is opened beside the JapeSession and closed first in finally.
	 */
	public void recalcularValorHora(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();
			final AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			final BigDecimal codigoUsuario = auth.getUserID();
			final MGEAuthorizationManager authManager = new MGEAuthorizationManager();
			if (!authManager.possuiAcesso("br.com.meldaria.os.rotinas.calculo.comissao", "RcalcVlrHr",
					codigoUsuario)) {
				throw new IllegalArgumentException("Usuário não possui acesso para esta operação!");
			}

			@SuppressWarnings("unchecked")
			final Collection<Element> itensOrdemServico = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "itensOrdemServico").getChildren("item");
			if (itensOrdemServico.isEmpty()) {
				throw new IllegalArgumentException("Não há itens de OS para recalcular valor-hora!");
			}
			BigDecimal numOS;
			BigDecimal numItem;
			final NativeSql sql = new NativeSql(jdbc);
			// The same statement runs once per item, so reuse is enabled.
			sql.setReuseStatements(true);
			// TEMPGASTO is set to its own value. The NOT EXISTS clause limits the statement to
			// items that have no TGFCOM row for the same order and item.
			sql.appendSql(" UPDATE TCSITE SET TEMPGASTO = TEMPGASTO");
			sql.appendSql("	WHERE NUMOS = :NUMOS AND");
			sql.appendSql("		NUMITEM = :NUMITEM AND");
			sql.appendSql("		NOT EXISTS (");
			sql.appendSql("			SELECT 1 FROM TGFCOM COM  ");
			sql.appendSql("			WHERE COM.NUMOSORIG = :NUMOS AND");
			sql.appendSql("			COM.NUMITEMORIG = :NUMITEM)");

			boolean calculouTodas = true;
			for (final Element itemElement : itensOrdemServico) {
				numOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "NUMOS");
				numItem = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "NUMITEM");
				sql.setNamedParameter("NUMOS", numOS);
				sql.setNamedParameter("NUMITEM", numItem);

				// calculouTodas turns false once any update reports false, and stays false, while
				// the remaining items are still processed. For example, with three items where
				// only the second has a TGFCOM row, the result is false.
				if (!sql.executeUpdate() && calculouTodas) {
					calculouTodas = false;
				}
			}

			// The caller reads this flag to learn whether every item was updated.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "calculouTodas", calculouTodas);
		} catch (final Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * This context is what throwExceptionRollingBack uses to roll back.
	 */
	@Override
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
