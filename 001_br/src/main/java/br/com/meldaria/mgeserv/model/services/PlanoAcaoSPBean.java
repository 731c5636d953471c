/*
 * Services for the PlanoAcao entity: creating a service order from a model order, cancelling a
 * plan, and reopening one. Each public method opens a JapeSession, reads its input from the
 * request XML, and works through the DWF entity facade and an OrdemServicoSF remote session. The
 * session is closed in finally, and any exception is passed to MGEModelException.throwMe. Results
 * go back as attributes or child elements of the response body.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.model.entities.bmp.CabecalhoLocal;
import com.meldaria.model.entities.bmp.CabecalhoLocalHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.OrdemServicoCVO;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PlanoAcaoSPBean implements SessionBean {

	private SessionContext context;

	/**
	 * Builds a new service order by loading the model order named by a parameter. It overwrites
	 * the model's header and item values with data from the plan and the request, then submits
	 * them through OrdemServicoSF. Finally it writes the new order number back into the plan with
	 * STATUS "I" and into the response.
	 */
	public void incluirOS(ServiceContext pCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElement = XMLUtils.getRequiredChild(pCtx.getRequestBody(), "params");

			// A missing value or zero both count as not configured, so the method stops before any
			// lookup.
			BigDecimal numOS = (BigDecimal) MGECoreParameter.getParameter("mgegi.modelo.os.plano.acao");

			if (numOS == null || numOS.longValue() == 0) {
				throw new Exception("É necessário informar o parâmetro 'MODPLANOACAO' com um número de OS modelo para o plano de ação");
			}

			BigDecimal codPla = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codPla");
			String esforco = XMLUtils.getAttributeAsString(paramsElement, "esforco");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codProd");
			BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codServ");
			// If the request has no "problema" child, this throws a NullPointerException, which
			// the outer catch passes to throwMe.
			String problema = paramsElement.getChild("problema").getText();

			PersistentLocalEntity entityPlano = entityFacade.findEntityByPrimaryKey("PlanoAcao", codPla);
			DynamicVO planoAcaoVO = (DynamicVO) entityPlano.getValueObject();
			DynamicVO unidadeGerencialVO = planoAcaoVO.asDymamicVO("UnidadeGerencial");

            CabecalhoLocalHome osLH = (CabecalhoLocalHome) ServiceLocator.getHome(
                    "ejb/CabecalhoLocal", CabecalhoLocalHome.class);
            // Only the model's header and its item 1 are read, so a model order with several items
            // contributes just the first.
            CabecalhoLocal osL = osLH.findByPrimaryKey(CabecalhoPK
                    .getInstance(numOS.intValue()));			
            CabecalhoVO newCabVO = (CabecalhoVO) osL.getValueObject();
            
			ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome(
					"ejb/ItemLocal", ItemLocalHome.class);
			ItemLocal itemL = itemLH
					.findByPrimaryKey(ItemPK.getInstance(numOS.intValue(), 1));
			ItemVO newItemVO = (ItemVO) itemL.getValueObject();						

			newCabVO.descricao.setData(problema);
			newCabVO.codatend.setData(((AuthenticationInfo)pCtx.getAutentication()).getUserID());
			newCabVO.codusuresp.setData(unidadeGerencialVO.asBigDecimal("CODUSURESP"));
			newCabVO.codususolicitante.setData(planoAcaoVO.asBigDecimal("CODUSU"));
			newCabVO.dtprevista.setData(planoAcaoVO.asTimestamp("DTFIMPREVISTO"));
			newCabVO.dhchamada.setData(new Timestamp(System.currentTimeMillis()));
			// The number and the closing and SLA fields are cleared so the copy does not carry the
			// model's identity or closed state. The number used later is read back from
			// getCabecalhoCorrente, not from this VO.
			newCabVO.numos.setData(null);
			newCabVO.dtfechamento.setData(null);
			newCabVO.dhFechamentoSLA.setData(null);
			newCabVO.temposla.setData(null);
			
			newCabVO.possuiSla.setData("N");

			newCabVO.situacao.setData("P");
			newCabVO.codusufech.setData(null);
			newCabVO.nomemodelo.setData(null);
			newCabVO.tipo.setData("A");

			newCabVO.codPla.setData(codPla);				

			// esforco is read as hours:minutes and stored as total minutes. For example, "2:30"
			// gives 150, "3" gives 180, and ":45" gives 45 because the empty hour part is skipped.
			// For "2:", split drops the trailing empty piece, giving 120. Non-numeric parts throw
			// NumberFormatException. An empty esforco leaves the model's tempprevisto unchanged.
			if (StringUtils.getEmptyAsNull(esforco) != null) {
				String[] d = esforco.split(":");

				int minutes = 0;
				if (!StringUtils.isEmpty(d[0])) {
					minutes += Integer.parseInt(d[0])	* 60;
				}

				if ((d.length > 1) && (!StringUtils.isEmpty(d[1]))) {
					minutes += Integer.parseInt(d[1]);
				}
				newCabVO.tempprevisto.setData(BigDecimal.valueOf(minutes));
			}

			newItemVO.codusu.setData(planoAcaoVO
					.asBigDecimal("CODUSUEXEC"));
			newItemVO.dhprevista.setData(planoAcaoVO.asTimestamp("DTINIPREVISTO"));
			newItemVO.inicexec.setData(null);
			newItemVO.hrinicial.setData(null);
			newItemVO.hrfinal.setData(null);
			newItemVO.intervalo.setData(null);
			newItemVO.tempgasto.setData(null);
			newItemVO.dhentrada.setData(null);
			newItemVO.codUsuRem.setData(null);
			newItemVO.numos.setData(null);
			newItemVO.numitem.setData(null);
			newItemVO.termexec.setData(null);

			// Product and service are overwritten only when the request sends them; otherwise the
			// model item's values are kept.
			if (codProd != null) {
				newItemVO.codprod.setData(codProd);
			}

			if (codServ != null) {
				newItemVO.codserv.setData(codServ);
			}

			// Criando sessao remota
			javax.naming.InitialContext inicialCtx = new javax.naming.InitialContext();
			// This is the same JNDI name that initOrdemServicoSF resolves through ServiceLocator.
			OrdemServicoSFHome osHome = (OrdemServicoSFHome)inicialCtx.lookup("ejb/OrdemServicoSFRemote");
			OrdemServicoSF osFacade   = osHome.create(AuthenticationInfo.getCurrent());
			CabecalhoVO newOSvo;
			// remove runs even if the insert fails, so the session is released. newOSvo is only
			// read after both calls succeed.
			try {
				osFacade.incluirOrdemDeServico(newCabVO, newItemVO);
				newOSvo = osFacade.getCabecalhoCorrente();
			} finally {
				// Removendo o objeto
				osFacade.remove();
			}

			// The plan is updated only after the order exists, so a failed insert leaves the
			// plan's NUMOS and STATUS as they were.
			planoAcaoVO.setProperty("NUMOS", newOSvo.numos.getData());
			planoAcaoVO.setProperty("STATUS", "I");
			entityPlano.setValueObject((EntityVO) planoAcaoVO);

			pCtx.getBodyElement().setAttribute("numOS", newOSvo.numos.getData().toString());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Cancels a plan in one of three ways, depending on whether orders point to it through CODPLA
	 * and whether the request is confirmed. With no orders, the plan itself is marked "C". When
	 * confirmed, the open items of the first order found are closed. Otherwise nothing is changed,
	 * and the open items are listed so the client can ask for confirmation.
	 */
	public void cancelarPlanoAcao(ServiceContext pCtx) throws MGEModelException {
		OrdemServicoSF ordemServicoSF = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ordemServicoSF = initOrdemServicoSF(AuthenticationInfo.getCurrent());
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element requestBody = pCtx.getRequestBody();
			Element planoAcao = requestBody.getChild("planoAcao");
			BigDecimal codPla = XMLUtils.getRequiredAttributeAsBigDecimal(planoAcao, "codPla");
			boolean confirmado = XMLUtils.getAttributeAsBoolean(planoAcao, "confirmado");

			Collection<DynamicVO> ordensServicosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemServico", "this.CODPLA = ?", codPla));
			if (ordensServicosVO.isEmpty()) {
				// With no linked orders there is nothing to close, so the plan is set to "C"
				// directly and its realized dates are cleared.
				PersistentLocalEntity planoEntity = entityFacade.findEntityByPrimaryKey("PlanoAcao", codPla);
				DynamicVO planoAcaoVO = (DynamicVO) planoEntity.getValueObject();
				planoAcaoVO.setProperty("STATUS", "C");
				planoAcaoVO.setProperty("DTINIREALIZADO", null);
				planoAcaoVO.setProperty("DTFIMREALIZADO", null);
				planoEntity.setValueObject((EntityVO) planoAcaoVO);
			} else if (confirmado) {
				// Only the first order returned by the finder is processed, even if several orders
				// carry this CODPLA.
				DynamicVO cabVO = ordensServicosVO.iterator().next();
				OrdemServicoCVO ordemServico = ordemServicoSF.getOrdemServico(cabVO.asInt("NUMOS"));

				// The flag is put into the JapeSession before any alteration, so it is present
				// during every alterarOrdemDeServico call below.
				JapeSession.putProperty("mgegi.plano.acao.cancelamento", true);

                for (Iterator ite = ordemServico.getItem().entrySet().iterator(); ite.hasNext();) {
                    Map.Entry entry = (Map.Entry)ite.next();
                    ItemVO iteVO = (ItemVO)entry.getValue();
                    // An item counts as open when it has no execution start or no final hour.
                    // Items already finished are left untouched.
                    if ((iteVO.inicexec.getData() == null) || (iteVO.hrfinal.getData() == null)) {
                        // Start and end hour get the same current minute, so the recorded
                        // execution interval is zero. inicexec receives today's date with the time
                        // cleared.
                        iteVO.hrinicial.setData(TimeUtils.minutes2Time(TimeUtils.getTimeInMinutes(new Timestamp(System.currentTimeMillis()))));
                        iteVO.hrfinal.setData(TimeUtils.minutes2Time(TimeUtils.getTimeInMinutes(new Timestamp(System.currentTimeMillis()))));
                        iteVO.inicexec.setData(new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
                    
                        AuthenticationInfo authInfo = (AuthenticationInfo) pCtx.getAutentication();
                        iteVO.solucao.setData("Plano de ação cancelado por: "+authInfo.getName());
                        // Closing status 5 is set on the session before each alteration, so every
                        // item closed here goes through with that status.
                        ordemServicoSF.setStatusFechamento(5);
                        ordemServicoSF.alterarOrdemDeServico(ordemServico.getCabecalho(), iteVO);
                    }
                }
			} else {
				// Without confirmation, the open items of all orders linked to the plan are
				// reported back under "OSAbertas" with order, item, user and executor name. No
				// data is written in this branch.
				Collection<DynamicVO> itensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", "OrdemServico->CODPLA = ? AND (this.INICEXEC IS NULL OR this.HRFINAL IS NULL)", codPla));

                Element osAbertaEl = new Element("OSAbertas");
                for (DynamicVO iteVO : itensVO) {
                    Element itemOsEl = new Element("item");
                    XMLUtils.addAttributeElement(itemOsEl, "numOS", iteVO.asBigDecimal("NUMOS"));
                    XMLUtils.addAttributeElement(itemOsEl, "numItem", iteVO.asBigDecimal("NUMITEM"));
                    XMLUtils.addAttributeElement(itemOsEl, "codUsu",  iteVO.asBigDecimal("CODUSU"));
                    XMLUtils.addAttributeElement(itemOsEl, "nomeUsu", iteVO.asString("Executante.NOMEUSU"));
                    osAbertaEl.addContent(itemOsEl);
                }
                
                pCtx.getBodyElement().addContent(osAbertaEl);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// The session bean is removed after the JapeSession closes, and failures are swallowed
			// so cleanup cannot hide the exception already rethrown.
			if (ordemServicoSF != null) {
				try {
					ordemServicoSF.remove();
				} catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Reopens a plan. If any order item is linked to the plan, it loads that order and reopens
	 * through OrdemServicoSF. Otherwise it sets the plan's STATUS to "E" and clears DTFIMREALIZADO
	 * directly.
	 */
	public void reabrirPlanoAcao(ServiceContext pCtx) throws MGEModelException {
		OrdemServicoSF ordemServicoSF = null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			ordemServicoSF = initOrdemServicoSF(AuthenticationInfo.getCurrent());
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element requestBody = pCtx.getRequestBody();
			Element planoAcao = requestBody.getChild("planoAcao");
			BigDecimal codPla = XMLUtils.getRequiredAttributeAsBigDecimal(planoAcao, "codPla");

			NativeSql sql = new NativeSql(jdbc);
			// The highest order number and the highest item number are taken as two separate
			// aggregates over all items of the plan's orders.
			sql.appendSql(" SELECT MAX(ITE.NUMOS), MAX(NUMITEM) FROM TCSITE ITE, TCSOSE OSE WHERE OSE.NUMOS = ITE.NUMOS AND OSE.CODPLA = :CODPLA  ");
			sql.setNamedParameter("CODPLA", codPla);

			ResultSet rset = sql.executeQuery();
			// MAX over no rows yields NULL, which getInt reads as 0. A plan without linked items
			// therefore falls through to the direct status update.
			if (rset.next() && (rset.getInt(1) != 0)) {
				// The order is loaded with the selected item before reopenirOrdemDeServico is
				// called, so the reopen acts on the session's current order.
				ordemServicoSF.getOrdemServico(rset.getInt(1), rset.getInt(2), true);
				ordemServicoSF.reabrirOrdemDeServico(rset.getInt(2));
			} else {
				PersistentLocalEntity planoAcaoEntity = EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKey("PlanoAcao", codPla);
				DynamicVO planoAcaoVO = (DynamicVO) planoAcaoEntity.getValueObject();
				planoAcaoVO.setProperty("STATUS", "E");
				planoAcaoVO.setProperty("DTFIMREALIZADO", null);
				planoAcaoEntity.setValueObject((EntityVO) planoAcaoVO);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (ordemServicoSF != null) {
				try {
					ordemServicoSF.remove();
				} catch (Exception ignored) {
				}
			}
			// The JDBC wrapper is closed last, after the JapeSession and the remote session.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Creates a new OrdemServicoSF session for the given user. Callers own the returned bean and
	 * must call remove on it, as both callers do in finally.
	 */
	private OrdemServicoSF initOrdemServicoSF(AuthenticationInfo authInfo) throws Exception {
		OrdemServicoSFHome home = (OrdemServicoSFHome) ServiceLocator.getHome("ejb/OrdemServicoSFRemote", OrdemServicoSFHome.class);
		return home.create(authInfo);
	}

    /**
     * No per-instance state exists to save or restore, so the lifecycle callbacks are empty.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * The container supplies the context here; it is stored in the field.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
            RemoteException {
        this.context = ctx;        
    }

}
