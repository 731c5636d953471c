/*
 * Transfers every pending service-order item from one executor to another, and also reports
 * whether an executor code is a queue. substituirExecutante reads both codes from the request,
 * creates the remote service-order facade and then runs one transaction per pending item. Each
 * transaction gives the substitute the item's product/service link, copies project and stage team
 * rows when the item has both, and then hands the sub-order swap to the facade. A failed item
 * rolls back only its own transaction and adds an "aviso" element to the response. The private
 * helpers each take a JDBC wrapper from the DWF facade and close it in finally.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.jdom.Element;

public class ExecutanteOrdemServicoSPBean extends BaseSPBean implements SessionBean {
	

	/**
	 * JNDI name of the remote OrdemServicoSF home, looked up again on every substitution call.
	 */
	private static String JNDI_OrdemServicoSFBean = "ejb/OrdemServicoSFRemote";
		
	/**
	 * The request body needs a "param" child with codExecutanteAtual and codExecutanteSubst. The
	 * response gets nroSubOS plus the avisos element; for example, 5 pending items with 2 failures
	 * gives nroSubOS="3" and two aviso children.
	 */
	public void substituirExecutante(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		OrdemServicoSF osFacade = null;
		try {
			hnd = JapeSession.open();
			// The session is kept from timing out while the loop below runs one transaction per
			// item.
			hnd.setCanTimeout(false);

			Element executantes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			final BigDecimal codExecutanteAtual = XMLUtils.getRequiredAttributeAsBigDecimal(executantes, "codExecutanteAtual");
			final BigDecimal codExecutanteSubst = XMLUtils.getRequiredAttributeAsBigDecimal(executantes, "codExecutanteSubst");

			InitialContext inicialCtx = new InitialContext();
			OrdemServicoSFHome osHome = (OrdemServicoSFHome)inicialCtx.lookup(JNDI_OrdemServicoSFBean);
			// The facade is bound to the current authentication and is removed in the finally
			// block.
			osFacade = osHome.create(AuthenticationInfo.getCurrent());
			 
			// The anonymous TXBlock can only capture final locals, and osFacade is assigned after
			// its declaration, so a final copy is taken.
			final OrdemServicoSF osFacadeFinal = osFacade;

			final ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
						
			// A null or empty result raises the registered error SVC_E00347 before anything is
			// changed.
			Collection<UsuarioUtil.ItemOS> itensPendentes = UsuarioUtil.getItensOSPendentes(codExecutanteAtual);
			if (itensPendentes == null || itensPendentes.isEmpty()) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, 
						"SVC_E00347",
						new IllegalStateException("Não existem itens pendentes para este executante"));			
			}

			// The property is set before any item transaction starts, so it is already present
			// while every item runs.
			JapeSession.putProperty("mgeos.inativar.usuario.substituir.executante", true);
			final Element avisos = new Element("avisos");
			for (final UsuarioUtil.ItemOS item: itensPendentes) {
				// Each item gets its own transaction, so a later failure does not undo items that
				// were already transferred.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// These stay zero in the warning text if the item lookup fails before they
						// are read.
						BigDecimal numOS = BigDecimal.ZERO;
						BigDecimal numItem = BigDecimal.ZERO;
						try {
							ItemLocal itemL = 
									itemLH.findByPrimaryKey(ItemPK.getInstance(item.getNumOS().intValue(), item.getNumItem().intValue()));
							ItemVO itemVO = (ItemVO) itemL.getValueObject();
							numOS = itemVO.numos.getData();
							numItem = itemVO.numitem.getData();

							// The substitute first gets permission for the item's product and
							// service, then the team rows, and only then does the facade swap the
							// executor.
							incluirProdutoServicoExecutante(itemVO, codExecutanteSubst);

							// Project and stage rows are copied only when the item has both nuFap
							// and numEtapa; otherwise the step is skipped.
							if (itemVO.nuFap.getData() != null && itemVO.numEtapa.getData() != null) {
								incluirExecutanteProjeto(itemVO, codExecutanteSubst);
								incluirExecutanteEtapa(itemVO, codExecutanteSubst);
							}
							osFacadeFinal.substituirExecutanteSubOS(itemVO, codExecutanteSubst);
						} catch (Exception e) {
							StringBuffer err = new StringBuffer();
							err.append("Não foi possível transferir a Ordem de Serviço: ").append(numOS);
							err.append("\nSub-OS: ").append(numItem);
							err.append("\nMotivo: ").append(ExceptionNavigator.getLastNotEmptyMessage(e));
							avisos.addContent(new Element("aviso").addContent(err.toString()));
							// desfaz apenas a transação deste item; o aviso fica registrado
							throw new JapeSession.CanceledTransactionException();
						}
					}

				});
			}
			
			// Successful items are counted as the pending total minus the warnings collected.
			ctx.getBodyElement()
				.setAttribute("nroSubOS",
					String.valueOf(itensPendentes.size() - avisos.getChildren().size()));
			ctx.getBodyElement().addContent(avisos);
		} catch (Exception e) {
			// Any failure, including one from the facade lookup or from XML parsing, is rethrown
			// through MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// Errors from removing the facade are ignored, so they cannot hide the result or the
			// original exception.
			if (osFacade != null) {
				try {
					osFacade.remove();
				} catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Reads codExecutanteAtual as an int, which drops any fractional part, and writes "true" or
	 * "false" to the isFila attribute.
	 */
	public void isFila(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element executante = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			final int codExecutanteAtual = XMLUtils.getRequiredAttributeAsBigDecimal(executante, "codExecutanteAtual").intValue();

			Boolean isFila = RelacionamentoUsuarioUtils.ehUmaFila(codExecutanteAtual);

			ctx.getBodyElement().setAttribute("isFila", isFila.toString());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Makes sure a ServicoProdutoExecutante row exists for codUsu and the item's product and
	 * service. The check query is loaded from a resource next to this class.
	 */
	private void incluirProdutoServicoExecutante(ItemVO itemVO, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql quePodeExecutar = new NativeSql(jdbc);
			quePodeExecutar.loadSql(this.getClass(), "ExecutanteOrdemServicoSPBean_quePodeExecutar.sql");
			quePodeExecutar.setNamedParameter("CODPROD", itemVO.codprod.getData());
			quePodeExecutar.setNamedParameter("CODSERV", itemVO.codserv.getData());
			quePodeExecutar.setNamedParameter("CODEXECUTANTE", codUsu);
			ResultSet rs = quePodeExecutar.executeQuery();
						
			// Any row means the link already exists, so nothing is created; the finally block
			// still closes the wrapper.
			if (rs.next()) {
				return;
			}

			DynamicVO servProdExecVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
			servProdExecVO.setProperty("CODUSU", codUsu);
			servProdExecVO.setProperty("CODSERV", itemVO.codserv.getData());
			servProdExecVO.setProperty("CODPROD", itemVO.codprod.getData());
			dwfEntityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) servProdExecVO);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}		
	}

	/**
	 * Copies the replaced executor's EquipeProjeto rows for the item's project to the substitute.
	 * The replaced executor is itemVO.codusu, and must be in TCSFEQ for that project, otherwise
	 * SVC_E00349 makes this item fail.
	 */
	private void incluirExecutanteProjeto(ItemVO itemVO, BigDecimal codExecSubst) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queValidaExec = new NativeSql(jdbc);
			queValidaExec.setNamedParameter("CODUSU", itemVO.codusu.getData());
			queValidaExec.setNamedParameter("NUFAP", itemVO.nuFap.getData());
			boolean estaNoProjeto = queValidaExec.executeQuery("SELECT 1 FROM TCSFEQ WHERE CODUSU = :CODUSU AND NUFAP = :NUFAP").next();
			if (!estaNoProjeto) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, 
						"SVC_E00349",
						new IllegalArgumentException("Executante a ser substituído (" + itemVO.codusu.getData() + ") não está vinculado ao projeto "
								+ itemVO.nuFap.getData() + ".\nNão foi possível copiar as informações para o novo executante"));
				
			}

			// Selects the old user's rows in the project for functions the substitute does not
			// already hold there. For example, if the old user has functions 1 and 2 and the
			// substitute already has 2, only the row for function 1 is copied.
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append("this.NUFAP = ? AND ");
			whereBuf.append("this.CODUSU = ? AND ");
			whereBuf.append("NOT EXISTS ( SELECT 1 ");
			whereBuf.append("\t\t\t  FROM TCSFEQ E2 ");
			whereBuf.append("\t\t\t  WHERE E2.NUFAP = this.NUFAP AND ");
			whereBuf.append("\t\t\t  E2.CODTIPFUNCAO = this.CODTIPFUNCAO AND ");
			whereBuf.append("\t\t\t  E2.CODUSU = ? ");
			whereBuf.append("\t\t\t)");
			FinderWrapper finder = new FinderWrapper("EquipeProjeto", whereBuf.toString(), new Object[] { itemVO.nuFap.getData(), itemVO.codusu.getData(), codExecSubst });
			finder.setMaxResults(-1);
			Collection<DynamicVO> projetos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO execProjeto : projetos) {
				// The row that was found serves as the template for the new one: references are
				// cleared and only CODUSU changes before createEntity.
				execProjeto.clearReferences();
				execProjeto.setProperty("CODUSU", codExecSubst);
				dwfEntityFacade.createEntity("EquipeProjeto", (EntityVO) execProjeto);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Does the same as the project copy, but for EquipeEtapa rows. The replaced executor must be
	 * in TCSFEE for the project and stage, otherwise SVC_E00350 is raised.
	 */
	private void incluirExecutanteEtapa(ItemVO itemVO, BigDecimal codExecSubst) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queValidaExec = new NativeSql(jdbc);
			queValidaExec.setNamedParameter("CODUSU", itemVO.codusu.getData());
			queValidaExec.setNamedParameter("NUFAP", itemVO.nuFap.getData());
			queValidaExec.setNamedParameter("NUMETAPA", itemVO.numEtapa.getData());

			boolean estaNaEtapa = queValidaExec.executeQuery("SELECT 1 FROM TCSFEE WHERE CODUSU = :CODUSU AND NUFAP = :NUFAP AND NUMETAPA = :NUMETAPA").next();
			if (!estaNaEtapa) {

				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "SVC_E00350", 
						new IllegalStateException("Executante a ser substituído (" + itemVO.codusu.getData() + ") não está vinculado a etapa "
								+ itemVO.numEtapa.getData() + " do projeto " + itemVO.nuFap.getData()
								+ ".\nNão foi possível copiar as informações para o novo executante"));				
			}

			// A stage row is skipped when the substitute already holds the same function in the
			// same project stage.
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append("this.NUFAP = ? AND ");
			whereBuf.append("this.CODUSU = ? AND ");
			whereBuf.append("this.NUMETAPA = ? AND ");
			whereBuf.append("NOT EXISTS( SELECT 1 ");
			whereBuf.append("\t\t\t FROM TCSFEE E2 ");
			whereBuf.append(" \t\t\t WHERE E2.NUFAP = this.NUFAP AND  ");
			whereBuf.append("\t\t\t\t   E2.CODUSU = ? AND ");
			whereBuf.append("\t\t\t\t   E2.CODTIPFUNCAO = this.CODTIPFUNCAO AND ");
			whereBuf.append("\t\t\t\t   E2.NUMETAPA = this.NUMETAPA ");
			whereBuf.append("\t\t\t)");
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", whereBuf.toString(), new Object[] { itemVO.nuFap.getData(), itemVO.codusu.getData(), itemVO.numEtapa.getData(),
					codExecSubst });
			finder.setMaxResults(-1);
			Collection<DynamicVO> etapas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO etapaProjeto : etapas) {
				etapaProjeto.clearReferences();
				etapaProjeto.setProperty("CODUSU", codExecSubst);
				dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO) etapaProjeto);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Stores the container's context in the inherited field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
