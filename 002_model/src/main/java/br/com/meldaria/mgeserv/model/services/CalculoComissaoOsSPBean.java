/*
 * Implements the service-order commission operations, each reading its parameters from the XML
 * request body: deleting the order's TCSCNV rows, seeding zero-value ComissaoNegociacao rows for
 * every seller linked to the order (optionally one per nature), upserting per-item
 * ValorComissaoVendedor values, and touching order items so their hourly value is recalculated.
 * Every operation opens a JapeSession, works through the DWF entity facade or native SQL, and
 * closes the session in a finally block. Any exception is passed with the container context to
 * SPBeanUtils.throwExceptionRollingBack. The context field is the only state the operations share,
 * so setSessionContext must run before any of them.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

/**
 * Classe com a regra de persistencia das comissoes
 */
public class CalculoComissaoOsSPBean implements SessionBean {
	/**
	 * Container-supplied context, set by setSessionContext and handed to
	 * SPBeanUtils.throwExceptionRollingBack in every operation's catch block so that a failure
	 * rolls the work back.
	 */
	private SessionContext context;

	/**
	 * Deletes every TCSCNV row of the order given by the required numOS attribute of the required
	 * params element. A missing element or attribute throws inside the try, so it takes the same
	 * rollback path as a failed delete.
	 */
	public void excluirComissoesNegociacao(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		
		try {
			// Obtendo facade Jape Session do Pacote Base
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");
							
			NativeSql sqlDelete = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlDelete.appendSql("DELETE FROM TCSCNV");
			sqlDelete.appendSql(" WHERE NUMOS = :NUMOS");		
			
			sqlDelete.setNamedParameter("NUMOS", numOS);
			
			// A false result from executeUpdate is treated as failure: error SVC_E00787 is
			// registered with a localized message and thrown inside the try, so it reaches the
			// catch and rolls back.
			if (!sqlDelete.executeUpdate()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00787", 
						new MGEModelException(
								I18nServerSideBundle.getString("msgNaoRemoveComissao",
										CalculoComissaoOsSPBean.class)));				
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// Runs even when the failure came before open, in which case hnd is still null.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates zero-commission ComissaoNegociacao rows for each seller tied to the order, either
	 * one row per priced nature or a single row without nature, and never duplicates a
	 * seller/nature pair that is already registered.
	 */
	public void importarVendedoresNegociacao(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		

		try {
			// Obtendo facade Jape Session do Pacote Base
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			// importaNatureza is required; only the exact value "S" enables per-nature rows, and
			// any other value means one row per seller.
			Boolean importaNatureza = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "importaNatureza"));
			//Número da ordem de serviço
			BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numOS");
			
			// Obtendo dados da negociacao e vendedores ja cadastrados
			Collection<DynamicVO> colComissaoVendedorNegociacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoNegociacao", "this.NUMOS = " + numOS.toString()));

			// Existing pairs as "CODVEND|CODNAT" keys, with a missing nature written as 0, so
			// seller 12 without nature becomes "12|0". The checks further down build their keys
			// the same way, so both formats must stay identical.
			List<String> vendNatCadastrados = new ArrayList<String>();
			for (Iterator iterator = colComissaoVendedorNegociacao.iterator(); iterator.hasNext();) {

				DynamicVO vendNat = (DynamicVO) iterator.next();
				vendNatCadastrados.add(vendNat.asBigDecimal("CODVEND") + "|" + vendNat.asBigDecimalOrZero("CODNAT"));
			}

			// Procurando vendedores dos usuários dos itens da ordem de serviço
			StringBuffer queryVendedores = new StringBuffer();
			// Sellers of the users on the order's items, UNION the seller on the order header.
			// UNION drops duplicates, so a seller present in both is processed once, and 0 and
			// null sellers are excluded in both halves.
			queryVendedores.append(" SELECT DISTINCT(USU.CODVEND) ");
			queryVendedores.append(" FROM TCSITE ITE ");
			queryVendedores.append("      INNER JOIN TSIUSU USU ON USU.CODUSU = ITE.CODUSU ");
			queryVendedores.append(" WHERE ITE.NUMOS = :NUMOS ");
			queryVendedores.append("       AND USU.CODVEND <> 0 ");
			queryVendedores.append("       AND USU.CODVEND IS NOT NULL ");
			
			queryVendedores.append(" UNION ");
			//Adicionar o vendedor da OS (CODVEND na OS)
			queryVendedores.append(" SELECT OSE.CODVEND ");
			queryVendedores.append(" FROM TCSOSE OSE ");
			queryVendedores.append(" WHERE NUMOS = :NUMOS ");
			queryVendedores.append("       AND OSE.CODVEND <> 0 ");
			queryVendedores.append("       AND OSE.CODVEND IS NOT NULL ");

			NativeSql sqlVendedoresNegociacao = new NativeSql(dwfFacade.getJdbcWrapper());
			sqlVendedoresNegociacao.appendSql(queryVendedores.toString());	
			sqlVendedoresNegociacao.setNamedParameter("NUMOS", numOS);
						
			ResultSet rsVendedoresNegociacao = sqlVendedoresNegociacao.executeQuery();
			try {

			// The inner try guarantees the result set and its statement are closed even when an
			// insert fails.
			Collection<DynamicVO> colNatureza = new ArrayList<DynamicVO>();
			if (importaNatureza) {
				// Loaded once and reused for every seller; stays an empty list when natures are
				// not imported.
				colNatureza = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ResumoPrecoNegociacao", "this.NUMOS = " + numOS.toString()));
			}

			while (rsVendedoresNegociacao.next()) {
			
				BigDecimal codVend = rsVendedoresNegociacao.getBigDecimal("CODVEND");

				if (importaNatureza) {
					
					for (Iterator iterator = colNatureza.iterator(); iterator.hasNext();) {
						DynamicVO regNatVendPreco = (DynamicVO) iterator.next();

						// Inserts only natures whose VALOR is above zero and whose pair is not
						// registered yet. Example: seller 12 and nature 5 with VALOR 100 is
						// skipped when "12|5" is already in the list.
						if (regNatVendPreco.asDouble("VALOR") > 0 && !vendNatCadastrados.contains(rsVendedoresNegociacao.getBigDecimal("CODVEND") + "|" + regNatVendPreco.asBigDecimalOrZero("CODNAT"))) {
							insereComissaoVendedorNegociacao(dwfFacade, numOS, codVend, regNatVendPreco.asBigDecimal("CODNAT"));
						}
					}
				} else if (!vendNatCadastrados.contains(rsVendedoresNegociacao.getBigDecimal("CODVEND") + "|" + 0)) {
					insereComissaoVendedorNegociacao(dwfFacade, numOS, codVend, null);
				}

			}
			} finally {
				// The statement is fetched before the result set is closed, because JDBC does not
				// allow getStatement on a closed result set.
				Statement stVendedoresNegociacao = rsVendedoresNegociacao.getStatement();
				rsVendedoresNegociacao.close();
				if (stVendedoresNegociacao != null) {
					stVendedoresNegociacao.close();
				}
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Insere o comissionado na negociacao
	 * 
	 * @param dwfFacade
	 * @param numOS
	 * @param codVend
	 * @param codNat
	 * @throws Exception
	 */
	protected void insereComissaoVendedorNegociacao(EntityFacade dwfFacade, BigDecimal numOS, BigDecimal codVend, BigDecimal codNat) throws Exception {
		
		// Starts from the entity's default value object, so an omitted nature keeps its default
		// value. The commission always starts at zero, and the real value is set later elsewhere.
		DynamicVO comissaoNegociacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ComissaoNegociacao");
		comissaoNegociacaoVO.setProperty("NUMOS", numOS);
		comissaoNegociacaoVO.setProperty("CODVEND", codVend);
		if (codNat != null) {
			comissaoNegociacaoVO.setProperty("CODNAT", codNat);
		}
		comissaoNegociacaoVO.setProperty("COMISSAO", BigDecimal.ZERO);

		dwfFacade.createEntity("ComissaoNegociacao", (EntityVO) comissaoNegociacaoVO);
	}

	/**
	 * For each item element under itensOrdemServico, upserts a ValorComissaoVendedor row of TIPO
	 * 'S' keyed by source note, seller, source order and source item; a negative VLRCOM removes
	 * the matching rows instead.
	 */
	public void gravarComissao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
				
		try {
			// Obtendo facade Jape Session do Pacote Base
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();

			Element root = ctx.getRequestBody();
			Element itensElem = XMLUtils.getRequiredChild(root, "itensOrdemServico");
			Collection<Element> itensComissao = itensElem.getChildren("item");
			// An empty item list fails with SVC_E00788 before anything is written.
			if (itensComissao.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00788", 
						new IllegalArgumentException("Não há itens de OS para calcular comissão!"));				
			}

			FinderWrapper finder = new FinderWrapper("ValorComissaoVendedor", 
					"this.NUNOTAORIG = ? AND this.CODVEND = ? AND this.NUMOSORIG = ? AND this.NUMITEMORIG = ? AND this.TIPO = 'S'");
			// One array is reused for all items; every slot is reassigned before
			// setFinderArguments, so the finder always carries the current item's keys.
			Object[] params = new Object[4];

			for (Element itemOs : itensComissao) {
				BigDecimal vlrComissao = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "VLRCOM");

				// NUNOTAORIG is optional and becomes 0 when absent; the same 0 is stored on
				// creation, so later calls for that item find the row again.
				params[0] = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(itemOs, "NUNOTAORIG"));
				params[1] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "CODVEND");
				params[2] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "NUMOSORIG");
				params[3] = XMLUtils.getRequiredAttributeAsBigDecimal(itemOs, "NUMITEMORIG");

				finder.setFinderArguments(params);

				// Only a strictly negative value deletes: -1 removes the rows, while 0 creates or
				// keeps a row with value 0.
				if (vlrComissao.compareTo(BigDecimal.ZERO) < 0) {
					dwfFacade.removeByCriteria(finder);
					continue;
				}

				Collection<PersistentLocalEntity> comissoesItem = dwfFacade.findByDynamicFinder(finder);
				// No match creates a new row. Otherwise every matching row gets the new VLRCOM, so
				// duplicate rows all stay equal.
				if (comissoesItem.isEmpty()) {
					DynamicVO comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
					comissaoVO.setProperty("NUNOTAORIG", params[0]);
					comissaoVO.setProperty("CODVEND", params[1]);
					comissaoVO.setProperty("NUMOSORIG", params[2]);
					comissaoVO.setProperty("NUMITEMORIG", params[3]);
					comissaoVO.setProperty("VLRCOM", vlrComissao);
					comissaoVO.setProperty("TIPO", "S");
					dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO);
				} else {
					for (PersistentLocalEntity comissaoEntity : comissoesItem) {
						DynamicVO comissaoVO = (DynamicVO) comissaoEntity.getValueObject();
						comissaoVO.setProperty("VLRCOM", vlrComissao);

						comissaoEntity.setValueObject((EntityVO) comissaoVO);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Recalcula o valor-hora para os itens de ordem de servico informados
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void recalcularValorHora(ServiceContext ctx) throws MGEModelException {
		// Checks the caller's permission, then runs a no-op UPDATE on each listed item and reports
		// in the response whether every item update succeeded.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			// Obtendo facade Jape Session do Pacote Base
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// Obtendo conexão JDBC
			jdbc = dwfFacade.getJdbcWrapper();
			
			hnd = JapeSession.open();
			// The JDBC session is opened explicitly here and closed in the finally block before
			// the JapeSession.
			jdbc.openSession();

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codigoUsuario = auth.getUserID();
			MGEAuthorizationManager authMan = new MGEAuthorizationManager();

			// Permission RcalcVlrHr on the commission-calculation resource is checked before any
			// update; without it the call fails with SVC_E00789.
			if (!authMan.possuiAcesso("br.com.meldaria.os.rotinas.calculo.comissao", "RcalcVlrHr", codigoUsuario)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00789", 
						new IllegalArgumentException("Usuário não possui acesso para esta operação!"));				
			}

			Element root = ctx.getRequestBody();
			Element itensElem = XMLUtils.getRequiredChild(root, "itensOrdemServico");
			Collection<Element> itensOrdemServico = itensElem.getChildren("item");
			if (itensOrdemServico.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00790", 
						new IllegalArgumentException("Não há itens de OS para recalcular valor-hora!"));				
			}

			NativeSql sql = new NativeSql(jdbc);
			// The same statement runs once per item with new parameters, so reusing it avoids
			// preparing it again.
			sql.setReuseStatements(true);

			/*
			 * UPDATE que mantem o valor de TEMPGASTO em TCSITE, apenas para provocar a atualizacao do item.
			 * Itens que ja possuem comissao (TGFCOM) sao desconsiderados.
			 */
			sql.appendSql(" UPDATE TCSITE SET TEMPGASTO = TEMPGASTO");
			sql.appendSql("\tWHERE NUMOS = :NUMOS AND");
			sql.appendSql("\t\tNUMITEM = :NUMITEM AND");
			sql.appendSql("\t\tNOT EXISTS (");
			sql.appendSql("\t\t\tSELECT 1 FROM TGFCOM COM  ");
			sql.appendSql("\t\t\tWHERE COM.NUMOSORIG = :NUMOS AND");
			sql.appendSql("\t\t\tCOM.NUMITEMORIG = :NUMITEM)");			

			// Becomes false at the first item whose executeUpdate returns false and never turns
			// back to true; the loop still processes the remaining items.
			boolean calculouTodas = true;
			for (Element itemElement : itensOrdemServico) {
				BigDecimal numOS = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "NUMOS");
				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "NUMITEM");

				sql.setNamedParameter("NUMOS", numOS);
				sql.setNamedParameter("NUMITEM", numItem);

				if (!sql.executeUpdate() && calculouTodas) {
					calculouTodas = false;
				}
			}

			// Written only after all items succeed; if an exception occurs, no attribute is added
			// and the work is rolled back.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "calculouTodas", calculouTodas);
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Must be stored before any operation runs, since each catch block depends on it for the
		// rollback.
		context = ctx;
	}

	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
}
