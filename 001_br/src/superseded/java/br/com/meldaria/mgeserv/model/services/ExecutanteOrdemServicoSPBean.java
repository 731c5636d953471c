/*
 * Moves the pending service-order items of one executor to a substitute, and reports whether an
 * executor is a queue. substituirExecutante reads both codes from the request's param element and
 * loads the current executor's pending items. It handles each item in its own transaction: it
 * links the substitute to the item's product and service, copies project and stage team rows when
 * the item has both a project and a stage, then passes the item to the remote order facade. A
 * failing item becomes an aviso and cancels only its own transaction, so the reply carries the
 * count of moved items plus the warnings. The helpers share no state; each takes its own JDBC
 * wrapper from the DWF facade and closes it.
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
     * JNDI name of the remote order-service home; it is looked up again on every
     * substituirExecutante call.
     */
    private static String JNDI_OrdemServicoSFBean  = "ejb/OrdemServicoSFRemote";

	public void substituirExecutante(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
        OrdemServicoSF osFacade = null;
		
		try {
			hnd = JapeSession.open();
			// One transaction runs per pending item, so the session is kept from timing out while
			// the loop runs.
			hnd.setCanTimeout(false);

			Element executantes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codExecutanteAtual = XMLUtils.getRequiredAttributeAsBigDecimal(executantes, "codExecutanteAtual");
			final BigDecimal codExecutanteSubst = XMLUtils.getRequiredAttributeAsBigDecimal(executantes, "codExecutanteSubst");

            InitialContext inicialCtx = new InitialContext();
            OrdemServicoSFHome osHome = (OrdemServicoSFHome) inicialCtx.lookup(JNDI_OrdemServicoSFBean);
            osFacade = osHome.create(AuthenticationInfo.getCurrent());
            // The anonymous TXBlock can only capture final locals, and osFacade cannot be final
            // because the finally block also reads it.
            final OrdemServicoSF osFacadeFinal = osFacade;
			
			final ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
			
			// An empty or null result ends the call at once through the outer catch, before any
			// transaction runs.
			final Collection<UsuarioUtil.ItemOS> itensPendentes = UsuarioUtil.getItensOSPendentes(codExecutanteAtual);
			if (itensPendentes == null || itensPendentes.isEmpty()) {
				throw new IllegalStateException("Não existem itens pendentes para este executante");
			}
			// Set once before the loop so that code running in each item's transaction can read
			// it.
			JapeSession.putProperty("mgeos.inativar.usuario.substituir.executante", Boolean.TRUE);
			// Built outside the transactions, so warnings added by a cancelled item survive that
			// item's cancellation.
			final Element avisos = new Element("avisos");
			
			for (final UsuarioUtil.ItemOS item : itensPendentes) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						// Start at zero so the error message still has values if the item lookup
						// fails before they are read.
						BigDecimal numOS = BigDecimal.ZERO;
						BigDecimal numItem = BigDecimal.ZERO;
						try {
							// The item key is built from int values, so the BigDecimal numbers are
							// narrowed with intValue.
							ItemLocal itemL = itemLH.findByPrimaryKey(ItemPK.getInstance(item.getNumOS().intValue(), item.getNumItem().intValue()));
							ItemVO itemVO = (ItemVO) itemL.getValueObject();
							numOS = itemVO.numos.getData();
							numItem = itemVO.numitem.getData();
							// Runs for every item; it inserts nothing if the substitute is already
							// linked to this product and service.
							incluirProdutoServicoExecutante(itemVO, codExecutanteSubst);
							// Project rows are copied before stage rows, and only when the item
							// carries both a project and a stage number.
							if (itemVO.nuFap.getData() != null && itemVO.numEtapa.getData() != null) {
								incluirExecutanteProjeto(itemVO, codExecutanteSubst);
								incluirExecutanteEtapa(itemVO, codExecutanteSubst);
							}
							// The facade call comes last, so it runs only after every copy step
							// has succeeded.
							osFacadeFinal.substituirExecutanteSubOS(itemVO, codExecutanteSubst);
						} catch (Exception e) {
							// Any failure in the steps above, including the helpers' membership
							// checks, is turned into one aviso naming the order, the sub-order and
							// the last non-empty exception message.
							StringBuffer err = new StringBuffer();
							err.append("Não foi possível transferir a Ordem de Serviço: ").append(numOS);
							err.append("\nSub-OS: ").append(numItem);
							err.append("\nMotivo: ").append(ExceptionNavigator.getLastNotEmptyMessage(e));
							avisos.addContent(new Element("aviso").addContent(err.toString()));
							// Throwing this makes the block cancel this item's transaction. Each
							// failing item adds exactly one aviso.
							throw new JapeSession.CanceledTransactionException();
						}
					}
				});
			}
			
			// Moved items are the pending count minus the warnings. For example, 5 pending items
			// with 2 avisos give nroSubOS = "3".
			ctx.getBodyElement().setAttribute("nroSubOS", String.valueOf(itensPendentes.size() - avisos.getChildren().size()));
			ctx.getBodyElement().addContent(avisos);
			
		} catch (Exception e) {
			// Every failure ends here, including the IllegalStateException raised when there are
			// no pending items.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
            // Failures while removing the facade are ignored so they cannot replace the result or
            // the exception already raised.
            if (osFacade != null) {
                try {
                    osFacade.remove();
                } catch (Exception ignored) {

                }
            }
		}
	}
	
	public void isFila(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element executante = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			int codExecutanteAtual = XMLUtils.getRequiredAttributeAsBigDecimal(executante, "codExecutanteAtual").intValue();
			
			// The boolean is returned as the string attribute isFila on the response body.
			Boolean isFila = RelacionamentoUsuarioUtils.ehUmaFila(codExecutanteAtual);
			ctx.getBodyElement().setAttribute("isFila", isFila.toString());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private void incluirProdutoServicoExecutante(ItemVO itemVO, BigDecimal codUsu) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql quePodeExecutar = new NativeSql(jdbc);
			// The query is loaded from a SQL resource found through this class. Any row means the
			// substitute is already linked, and the early return still closes jdbc in finally.
			quePodeExecutar.loadSql(getClass(), "ExecutanteOrdemServicoSPBean_quePodeExecutar.sql");
			quePodeExecutar.setNamedParameter("CODPROD", itemVO.codprod.getData());
			quePodeExecutar.setNamedParameter("CODSERV", itemVO.codserv.getData());
			quePodeExecutar.setNamedParameter("CODEXECUTANTE", codUsu);
			ResultSet rs = quePodeExecutar.executeQuery();
			if (rs.next()) {
				// Já tem executante relacionado então apenas retorna
				return;
			}

			// Creates a new ServicoProdutoExecutante row that links the substitute to the item's
			// product and service.
			DynamicVO servProdExecVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
			servProdExecVO.setProperty("CODUSU", codUsu);
			servProdExecVO.setProperty("CODSERV", itemVO.codserv.getData());
			servProdExecVO.setProperty("CODPROD", itemVO.codprod.getData());
			dwfEntityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) servProdExecVO);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	private void incluirExecutanteProjeto(ItemVO itemVO, BigDecimal codExecSubst) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queValidaExec = new NativeSql(jdbc);
			queValidaExec.setNamedParameter("CODUSU", itemVO.codusu.getData());
			queValidaExec.setNamedParameter("NUFAP", itemVO.nuFap.getData());
			// itemVO.codusu is the executor being replaced. If that executor is not a member of
			// the project, an IllegalArgumentException is thrown, and the caller turns it into a
			// warning.
			boolean estaNoProjeto = queValidaExec.executeQuery("SELECT 1 FROM TCSFEQ WHERE CODUSU = :CODUSU AND NUFAP = :NUFAP").next();
			if (!estaNoProjeto) {
				throw new IllegalArgumentException("Executante a ser substituído (" + itemVO.codusu.getData() + ") não está vinculado ao projeto " + itemVO.nuFap.getData() + ".\nNão foi possível copiar as informações para o novo executante");
			}
			// The three ? values are bound in order: project, current executor, substitute. Rows
			// are skipped where the substitute already has the same function type. For example, if
			// the current executor has types A and B and the substitute already has A, only B is
			// copied.
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append("this.NUFAP = ? AND ");
			whereBuf.append("this.CODUSU = ? AND ");
			whereBuf.append("NOT EXISTS ( SELECT 1 ");
			whereBuf.append("			  FROM TCSFEQ E2 ");
			whereBuf.append("			  WHERE E2.NUFAP = this.NUFAP AND ");
			whereBuf.append("			  E2.CODTIPFUNCAO = this.CODTIPFUNCAO AND ");
			whereBuf.append("			  E2.CODUSU = ? ");
			whereBuf.append("			)");
			FinderWrapper finder = new FinderWrapper("EquipeProjeto", whereBuf.toString(), new Object[] { itemVO.nuFap.getData(), itemVO.codusu.getData(), codExecSubst });
			finder.setMaxResults(-1);
			Collection<DynamicVO> projetos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO execProjeto : projetos) {

				// References are cleared and CODUSU is changed before createEntity, so a new row
				// is inserted for the substitute and the current executor's row is kept.
				execProjeto.clearReferences();
				// Altera o código do executante
				execProjeto.setProperty("CODUSU", codExecSubst);
				dwfEntityFacade.createEntity("EquipeProjeto", (EntityVO) execProjeto);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	private void incluirExecutanteEtapa(ItemVO itemVO, BigDecimal codExecSubst) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queValidaExec = new NativeSql(jdbc);
			queValidaExec.setNamedParameter("CODUSU", itemVO.codusu.getData());
			queValidaExec.setNamedParameter("NUFAP", itemVO.nuFap.getData());
			queValidaExec.setNamedParameter("NUMETAPA", itemVO.numEtapa.getData());
			// This is the same membership check as for projects, limited to the item's stage. A
			// failure here raises IllegalStateException.
			boolean estaNaEtapa = queValidaExec.executeQuery("SELECT 1 FROM TCSFEE WHERE CODUSU = :CODUSU AND NUFAP = :NUFAP AND NUMETAPA = :NUMETAPA").next();
			if (!estaNaEtapa) {
				throw new IllegalStateException("Executante a ser substituído (" + itemVO.codusu.getData() + ") não está vinculado a etapa " + itemVO.numEtapa.getData() + " do projeto " + itemVO.nuFap.getData() + ".\nNão foi possível copiar as informações para o novo executante");
			}
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append("this.NUFAP = ? AND ");
			whereBuf.append("this.CODUSU = ? AND ");
			whereBuf.append("this.NUMETAPA = ? AND ");
			whereBuf.append("NOT EXISTS( SELECT 1 ");
			whereBuf.append("			 FROM TCSFEE E2 ");
			whereBuf.append(" 			 WHERE E2.NUFAP = this.NUFAP AND  ");
			whereBuf.append("				   E2.CODUSU = ? AND ");
			whereBuf.append("				   E2.CODTIPFUNCAO = this.CODTIPFUNCAO AND ");
			whereBuf.append("				   E2.NUMETAPA = this.NUMETAPA ");
			whereBuf.append("			)");
			// The bind order follows the ? marks: project, current executor, stage, then the
			// substitute checked in the NOT EXISTS part.
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", whereBuf.toString(), new Object[] { itemVO.nuFap.getData(), itemVO.codusu.getData(), itemVO.numEtapa.getData(), codExecSubst });
			finder.setMaxResults(-1);
			Collection<DynamicVO> etapas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO etapaProjeto : etapas) {

				// Each matched stage row is copied as a new EquipeEtapa entity for the substitute,
				// and the original stays in place.
				etapaProjeto.clearReferences();
				// Altera o código do executante
				etapaProjeto.setProperty("CODUSU", codExecSubst);
				dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO) etapaProjeto);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Stores the container's session context in the inherited context field.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
