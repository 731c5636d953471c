/*
 * Session-bean facade for projects (FAP, entity ProjetoServico) and their stage tree
 * (EtapaProjeto). It builds and rolls up the tree, creates, edits, resequences, removes and closes
 * stages, moves minutes between stages, replaces team members, and lists orders, products,
 * services and summaries. Every public method except pingModule and setSessionContext opens a
 * JapeSession and closes it in finally. ejbCreate opens five per-user virtual datasources, and
 * observers on three of them write rows to the database only while the model session holds an
 * EdicaoEtapa with a stage number. sintetizaEtapa reloads those datasources from a subtree, and
 * incluiEtapa saves their rows as a new stage's children.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DynamicVOSorterBuilder;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.listeners.ControleAcessoProjetoUtils;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ServicoExecutanteVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.EdicaoEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjectBuilder;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.ResumoProjeto;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DWFVirtualDatasourceHandle;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DatasourceEvent;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DatasourceObserver;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.ModelSessionManager.ModelSession;
import br.com.meldaria.modelcore.util.TreeBuilder;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.modelcore.util.TreeNavigator.NodeVisitor;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ListSorter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;

public abstract class ProjetoFacadeBean extends AbstractMGEFacade implements SessionBean
{
	/**
	 * Handles to per-user virtual datasources opened in ejbCreate. The team, other-services and
	 * predecessor handles get observers that write through to EquipeEtapa, ServicoEtapa and
	 * EtapaPredecessora. The history and service-order handles have no observer; this class only
	 * clears or reloads them. Any method that touches these handles needs ejbCreate to have run
	 * first.
	 */
	private DWFVirtualDatasourceHandle dsvEquipe;
	private DWFVirtualDatasourceHandle dsvEtapasPrecessoras;
	private DWFVirtualDatasourceHandle dsvHistorico;
	private DWFVirtualDatasourceHandle dsvOrdensServico;
	private DWFVirtualDatasourceHandle dsvOutrosServicos;
	
	
	
	/**
	 * Marks each still-open item (HRFINAL null) of this FAP's service orders at the given stage as
	 * done today with zero time spent. It then closes each touched order that has no open item
	 * left.
	 */
	public void concluirEtapa(BigDecimal nuFap, BigDecimal numEtapa) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			// The dotted OrdemServico->NUFAP reaches the parent order's project number from each
			// item. Only items of this FAP at numEtapa with no final hour are loaded, as entities,
			// so they can be updated in place.
			FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "OrdemServico->NUFAP = ? AND this.NUMETAPA = ? AND this.HRFINAL IS NULL", new Object[]{nuFap, numEtapa});
			Collection itensEtapaPendentes = this.dwfEntityFacade.findByDynamicFinder(finder);
			Map numeroOs = new HashMap();
						
			Timestamp hoje = new Timestamp(TimeUtils.getToday());
			
			for(Iterator ite = itensEtapaPendentes.iterator(); ite.hasNext();)
			{
				PersistentLocalEntity entity = (PersistentLocalEntity)ite.next();
				DynamicVO vo = (DynamicVO)entity.getValueObject();
				// Read once per item, so items handled across a minute boundary get different HHmm
				// values. Start and end hour are set equal, which, together with TEMPGASTO zero,
				// records no elapsed time.
				String timeNow = TimeUtils.getNow("HHmm");
				
				vo.setProperty("INICEXEC",  hoje);
				vo.setProperty("TERMEXEC",  hoje);
				vo.setProperty("HRINICIAL", BigDecimalUtil.valueOf(timeNow));
				vo.setProperty("HRFINAL",   BigDecimalUtil.valueOf(timeNow));
				vo.setProperty("TEMPGASTO", BigDecimalUtil.valueOf(0L));
				vo.setProperty("CLASSIFICACAO", "N");
				
				entity.setValueObject((EntityVO)vo);
				// Keyed by NUMOS itself, so several pending items of one order yield one entry.
				// For example, items of orders 10, 10 and 12 leave the values {10, 12} for the
				// next query.
				numeroOs.put(vo.getProperty("NUMOS"), vo.getProperty("NUMOS"));
			}
			
			// Runs after the item loop. An order qualifies only when it is not already 'F' and no
			// item of it still has HRFINAL null, so orders that also have open items at other
			// stages stay open.
			finder = new FinderWrapper("OrdemServico", "this.NUMOS inCollection[] and this.SITUACAO <> 'F' and not exists(select 1 from tcsite ite where ite.NUMOS = this.NUMOS and ite.HRFINAL IS NULL)", new Object[]{numeroOs.values()});
			Collection ordensServico = this.dwfEntityFacade.findByDynamicFinder(finder);
			
			for (Iterator ite = ordensServico.iterator(); ite.hasNext();)
			{
				PersistentLocalEntity entity = (PersistentLocalEntity)ite.next();
				DynamicVO osVO = (DynamicVO)entity.getValueObject();

				// Closing stamps SITUACAO 'F', the current user as closer and today's date.
				osVO.setProperty("SITUACAO", "F");
				osVO.setProperty("CODUSUFECH", this.authInfo.getUserID());
				osVO.setProperty("DTFECHAMENTO", hoje);
				
				entity.setValueObject((EntityVO)osVO);
			}
			
		}
		catch(Exception e)
		{
			// Failures in either loop are rethrown through throwMGEModelExceptionRollingBack, the
			// path this class's write methods use; read methods use MGEModelException.throwMe
			// instead.
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			// Clears the properties put into JapeSessionContext during the call before the session
			// handle is released.
			JapeSessionContext.clear();		
			JapeSession.close(hnd);
		}								
	}



	/**
	 * Container creation hook. It calls initialize(authInfo), then opens the five datasource
	 * handles under the user's authentication ID. The observers are built afterwards; their field
	 * initializers read the inherited authInfo to fetch the user's model session.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException
	{
		JapeSession.SessionHandle hnd = null;
		
		try 
		{
			hnd = JapeSession.open();
			this.initialize(authInfo);
			
			DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			this.dsvOutrosServicos 		 = dsv.open("dsvEtapaOutrosServicos", authInfo.getAuthenticationID());
			this.dsvEquipe 		   		 = dsv.open("dsvEtapaEquipe", authInfo.getAuthenticationID());
			this.dsvHistorico 			 = dsv.open("dsvEtapaHistorico", authInfo.getAuthenticationID());
			this.dsvOrdensServico 	     = dsv.open("dsvEtapaOrdensServico", authInfo.getAuthenticationID());
			this.dsvEtapasPrecessoras 	 = dsv.open("br.com.meldaria.mgeos.dsvPredecessoras", authInfo.getAuthenticationID());
			
			// Only these three handles get observers. Any failure while opening or registering
			// goes to throwCreationException.
			dsv.setDatasourceObserver(this.dsvEquipe, new EquipeVDSObserver());
			dsv.setDatasourceObserver(this.dsvOutrosServicos, new OutrosServicosVDSObserver());
			dsv.setDatasourceObserver(this.dsvEtapasPrecessoras, new EtapasPredecessorasVDSObserver());
			
		}		
		catch(Exception e)
		{
			throwCreationException(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}


	/**
	 * Builds the rolled-up stage tree through montaArvoreEtapa, which opens its own nested
	 * session. It hands the tree to ProjectBuilder.process and returns the String that builder
	 * produces.
	 */
	public String exportFAPToProject(BigDecimal codProjeto) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{ 
			hnd = JapeSession.open();
		
			DefaultTreeNode node = montaArvoreEtapa(codProjeto);
			ProjectBuilder builder = new ProjectBuilder(this.dwfEntityFacade);
			
			return builder.process(node);
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * True when at least one RequisitoFap row has this NUFAP. It queries through
	 * EntityFacadeFactory.getDWFFacade() and does not call setupContext.
	 */
	public boolean fapPossuiRequisito(BigDecimal nuFap) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();

            Collection<?> result = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinder(new FinderWrapper("RequisitoFap", "this.NUFAP = ?", new Object[]{nuFap}));

            if(result.isEmpty()) return false;
            else return true;

        }catch (Exception e)
        {
            MGEModelException.throwMe(e);
            return false;
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Team members of the project other than the given pairing; a row is excluded only when both
	 * its CODUSU and CODTIPFUNCAO match. With user 5 and function 2, rows (5,3) and (7,2) are
	 * returned and (5,2) is not.
	 */
	public Collection getColaboradoresSubstitutos(BigDecimal codProjeto, BigDecimal codUsuario, BigDecimal codTipoFuncao) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try 
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			FinderWrapper finder = new FinderWrapper("EquipeProjeto", "this.NUFAP = ? and (this.CODUSU <> ? or this.CODTIPFUNCAO <> ?)", new Object[]{codProjeto, codUsuario, codTipoFuncao});
			
			return this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{					 
			JapeSession.close(hnd);			
		}
	}	
	
	
	/**
	 * Looks up the requirement by the composite key (nuFap, codReq) and returns display strings.
	 * NOME joins code and name, e.g. "3 - Login". A null DESCRICAO or CASOUSO becomes an empty
	 * string, so those two entries are never null.
	 */
	public Map<String, String> getDetalhesRequisitoFAP(BigDecimal nuFap, BigDecimal codReq) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            DynamicVO requisitoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RequisitoFap", new Object[]{nuFap, codReq});

            Map<String, String> result = new HashMap<String, String>();

            result.put("NOME", requisitoVO.getProperty("CODREQ") + " - " + requisitoVO.getProperty("NOME"));

            String descricao = (String) requisitoVO.getProperty("DESCRICAO");
            result.put("DESCRICAO", (descricao != null ? descricao : ""));

            String casouso = (String) requisitoVO.getProperty("CASOUSO");
            result.put("CASOUSO", (casouso != null ? casouso : ""));

            return result;

        }catch (Exception e)
        {
            MGEModelException.throwMe(e);
            return null;
        }
        finally
        {
            JapeSession.close(hnd);
        }


    }

    /**
     * Lists the other stages of the project that can lend minutes to etapaDestino, each with a
     * transient DISPONIVEL_EMPRESTIMO. The destination is validated with zero minutes to collect.
     * It therefore fails when the destination is not SUPLEMENTADO or its collected minutes already
     * exceed its limit.
     */
    public Collection getEtapasSuplementaveis(BigDecimal codProjeto, BigDecimal etapaDestino) throws MGEModelException
	{
		Collection result = new ArrayList();
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[]{codProjeto, etapaDestino}, EtapaProjetoVO.class);
			this.validaEtapaSuplementavel(etapaDestinoVO, 0);
			
			FinderWrapper finderEtapas = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.SUPLEMENTA = 'S' and this.NUMETAPA <> ?", new Object[]{codProjeto, etapaDestino}); 
			// Candidates are stages flagged SUPLEMENTA 'S', excluding the destination itself.
			Collection etapasVO = this.dwfEntityFacade.findByDynamicFinderAsVO(finderEtapas, EtapaProjetoVO.class);
			
			// The JDBC session is opened only when there are candidates; finally closes it only if
			// it was obtained.
			if(!etapasVO.isEmpty())
			{
				jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
				jdbcWrapper.openSession();
				
				// Executed minutes per stage number, looked up for each candidate; a stage with no
				// entry counts as zero executed.
				Map executadoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);
				
				for(Iterator ite = etapasVO.iterator(); ite.hasNext();)
				{
					EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO)ite.next();
					int tempoJaExecutado = BigDecimalUtil.getValueOrZero((BigDecimal)executadoPorEtapa.get(etapaProjetoVO.getNUMETAPA())).intValue();
					
					int tempoDisponivelEmprestimo = this.getTempoDisponivelParaEmprestimo(etapaProjetoVO, tempoJaExecutado);
					
					// A stage whose loan limit is used up, or whose executed time has consumed its
					// budget, yields zero or less and is left out.
					if(tempoDisponivelEmprestimo > 0)
					{
						((DynamicVO)etapaProjetoVO).setAceptTransientProperties(true);
						((DynamicVO)etapaProjetoVO).setProperty("DISPONIVEL_EMPRESTIMO", TimeUtils.minutes2Time(tempoDisponivelEmprestimo));
						
						result.add(etapaProjetoVO);
					}
				}
			}
			
			// The sort runs even on an empty result and orders the lenders by NUMSEQ.
			ListSorter sorter = DynamicVOSorterBuilder.buildSorter("NUMSEQ", 1);
			sorter.sort((List)result);
			
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();			
			JapeSession.close(hnd);			
		}
		
		return result;
	}
	
	/**
	 * Delegates with null as the FAP to exclude.
	 */
	public Collection getNegociacoesDisponiveis(BigDecimal codParceiro) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			return ProjetoUtils.getNegociacoesDisponiveis(codParceiro, null);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}
	}



	/**
	 * Same lookup, passing nuFapExcessao on to ProjetoUtils as the FAP to exclude.
	 */
	public Collection getNegociacoesDisponiveis(BigDecimal codParceiro, BigDecimal nuFapExcessao) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			return ProjetoUtils.getNegociacoesDisponiveis(codParceiro, nuFapExcessao);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}
	}



	/**
	 * The argument checks run before the session opens but inside the try. A missing number
	 * therefore reaches the caller through MGEModelException.throwMe, like any lookup failure.
	 */
	public String getNomeRequisito(BigDecimal nuFap, BigDecimal codReq) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			if(nuFap == null) throw new IllegalArgumentException("É necessário informar o número da FAP.");
			if(codReq == null) throw new IllegalArgumentException("É necessário informar o código do requisito.");
			
			hnd = JapeSession.open();
			this.setupContext();
			
			DynamicVO requisitoFapVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("RequisitoFap", new Object[]{nuFap, codReq});
			return (String)requisitoFapVO.getProperty("NOME");
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}
	}


	/**
	 * Lists the order headers linked to this FAP through active PedidoProjeto rows whose executed
	 * time is still below the hours bought. Each header gets a transient SALDO_DISP in whole
	 * hours.
	 */
	public Collection getPedidosDisponiveis(BigDecimal nuFap) throws AppException
	{
		JapeSession.SessionHandle hnd = null;
		Collection result = new ArrayList();
		
		try
		{
			hnd = JapeSession.open();
			
			FinderWrapper finder = new FinderWrapper("PedidoProjeto", "this.NUFAP = ? AND this.ATIVO = 'S'", nuFap);
			Collection pedidos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			for(Iterator ite = pedidos.iterator(); ite.hasNext();)
			{
				DynamicVO pedidoProjetoVO = (DynamicVO)ite.next();
				
				// calcularTempoExecutado opens and closes its own JDBC session on each call, so
				// this runs once per order.
				BigDecimal tempExec = calcularTempoExecutado(nuFap, (BigDecimal)pedidoProjetoVO.getProperty("NUNOTA"));
				// Hours bought become minutes to match the executed sum. intValue drops fractions,
				// so 10.5 hours count as 600 minutes.
				BigDecimal tempoPedido = BigDecimalUtil.valueOf(((BigDecimal)pedidoProjetoVO.getProperty("QTDHORAS")).intValue()*60);
				
				if(tempExec.compareTo(tempoPedido) < 0)
				{
					DynamicVO cabNotaVO = (DynamicVO)pedidoProjetoVO.getProperty("CabecalhoNota");
					cabNotaVO.setAceptTransientProperties(true);					
					// Remaining minutes are divided by 60 with integer truncation: 600 bought and
					// 450 executed leave 150, shown as 2.
					cabNotaVO.setProperty("SALDO_DISP", BigDecimalUtil.valueOf(tempoPedido.subtract(tempExec).intValue()/60));
					
					result.add(cabNotaVO);
				}					
			}
		}
		catch(Exception e)
		{
			AppException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);			
		}
		
		
		return result;
	}	
	
	/**
	 * Collects the distinct products of the items on the partner's valid usage-right orders,
	 * sorted by DESCRPROD.
	 */
	public Collection getProdutosDisponiveis(BigDecimal codParceiro) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			// The nature codes come from the parameter natureza.direito.de.uso and are placed as
			// given inside the IN list. The parameter fap.direito.uso.parceiro.destino decides
			// whether the partner may also match as destination partner.
			String natDireitoUso = (String)MGECoreParameter.getParameter("natureza.direito.de.uso");
			boolean buscaParceiroDestino = ((Boolean)MGECoreParameter.getParameter("fap.direito.uso.parceiro.destino")).booleanValue();
			
			// An order is valid while DTVAL is null or not before today.
			StringBuffer sqlWhere = new StringBuffer("this.CODNAT IN(" + natDireitoUso +") AND (this.DTVAL is null or this.DTVAL >= ?)");
			Object[] args = null;

			if(buscaParceiroDestino)
			{
				sqlWhere.append(" and (this.CODPARC = ? or this.CODPARCDEST = ?)");
				// Arguments follow placeholder order: today's timestamp first, then the partner
				// once per partner condition.
				args = new Object[]{new Timestamp(TimeUtils.getToday()), codParceiro, codParceiro};
			}
			else
			{
				sqlWhere.append(" and this.CODPARC = ? ");
				args = new Object[]{new Timestamp(TimeUtils.getToday()), codParceiro};
			}
			
			FinderWrapper pedidosFinder = new FinderWrapper("CabecalhoNota", sqlWhere.toString(), args);
			Collection pedidos =  this.dwfEntityFacade.findByDynamicFinderAsVO(pedidosFinder, CabecalhoNotaVO.class);
	
			Map produtosDisponiveis = new HashMap();

			for(Iterator pedidosIte = pedidos.iterator(); pedidosIte.hasNext();)
			{
				CabecalhoNotaVO pedidoVO = (CabecalhoNotaVO)pedidosIte.next();
				Collection itens = pedidoVO.getItemNota();

				for(Iterator itensIte = itens.iterator(); itensIte.hasNext();)
				{
					ItemNotaVO itemPedidoVO = (ItemNotaVO)((DynamicVO)itensIte.next()).wrapInterface(ItemNotaVO.class);
					ProdutoVO produtoVO = (ProdutoVO)((DynamicVO)itemPedidoVO.getProduto()).wrapInterface(ProdutoVO.class);

					// Keyed by CODPROD, so a product ordered on several items or orders appears
					// once; the last VO seen wins.
					produtosDisponiveis.put(produtoVO.getCODPROD(), produtoVO);
				}
			}

			Collection result = new ArrayList(produtosDisponiveis.values());

			ListSorter produtosSorter = DynamicVOSorterBuilder.buildSorter("DESCRPROD", 1);
			produtosSorter.sort((List)result);

			return result;
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}
	}
	
	
	/**
	 * Delegates to ProjetoUtils.getRequisitosFAP; the empty LinkedHashMap set up front is replaced
	 * by its result.
	 */
	public Map<BigDecimal, String> getRequisitosFAP(BigDecimal nuFap, BigDecimal numEtapa) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        Map<BigDecimal, String> requisitosFap = new LinkedHashMap<BigDecimal, String>();
        try {
            hnd = JapeSession.open();
            requisitosFap = ProjetoUtils.getRequisitosFAP(nuFap,numEtapa);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return requisitosFap;
    }
	
	
	/**
	 * Requirements referenced by the items of service order numOS, restricted to the requirements
	 * of nuFap and ordered by NOME. The LinkedHashMap keeps that order, and several items pointing
	 * to one CODREQ collapse into one entry.
	 */
	public  Map<BigDecimal, String> getRequisitosOS(BigDecimal numOS, BigDecimal nuFap) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		Map<BigDecimal, String> requisitosOS = new LinkedHashMap<BigDecimal, String>();
		
		try {
			
			hnd = JapeSession.open();
			
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            
            StringBuffer sql = new StringBuffer();
            
            sql.append(" SELECT");
            sql.append("	REQ.CODREQ,");
            sql.append(" 	REQ.NOME");
            sql.append(" FROM");
            sql.append("	TCSITE ITE,");
            sql.append("	TCSREQ REQ");
            sql.append(" WHERE");
            sql.append("	ITE.NUMOS = ? AND");
            sql.append("	REQ.NUFAP = ? AND");
            sql.append("	REQ.CODREQ = ITE.CODREQ");
            
            // Parameters bind by position, numOS then nuFap, matching the two placeholders;
            // appending ORDER BY afterwards does not shift them.
            nativeSql.addParameter(numOS);
            nativeSql.addParameter(nuFap);
            
            sql.append(" ORDER BY REQ.NOME");
            
            ResultSet rs = nativeSql.executeQuery(sql);

            while (rs.next()) {
            	requisitosOS.put(rs.getBigDecimal(1), rs.getString(2));
            }
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally  {
			// The JDBC wrapper is released through the static JdbcWrapper.closeSession after the
			// Jape session closes.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return requisitosOS;
	}
	
	
	/**
	 * Builds one ResumoProjeto per FAP that matches the optional filters in params (codParc,
	 * codCenRes, nuProjIni, nuProjFim, and dtInicio together with dtFim). Results are ordered by
	 * NUFAP, with hour totals formatted for display.
	 */
	public Collection getResumoProjetos(Map params) throws AppException
	{
		JapeSession.SessionHandle hnd = null;
		Collection result = new ArrayList();

		try
		{
			hnd = JapeSession.open();

			BigDecimal codParc = (BigDecimal)params.get("codParc");
			
			// Each filter appends its clause, prefixed with " and " only when something precedes
			// it. It pushes its values onto par in the same order as its placeholders.
			StringBuffer where = new StringBuffer();
			Collection par = new ArrayList();
					
			if(codParc != null)
			{
				where.append("this.CODPARC = ? ");
				par.add(codParc);
			}

			BigDecimal codCenRes = (BigDecimal)params.get("codCenRes");
			
			// Cost-center filter: some order linked to the FAP through TCSFPD must carry this
			// CODCENCUS.
			if(codCenRes != null)
			{
				where.append(where.length() > 0 ? " and " : "").append(" EXISTS(SELECT 1 FROM TCSFPD FPD, TGFCAB CAB WHERE FPD.NUFAP = this.NUFAP AND FPD.NUNOTA = CAB.NUNOTA AND CAB.CODCENCUS = ?) ");
				par.add(codCenRes);
			}
			
			BigDecimal nuProjIni = (BigDecimal)params.get("nuProjIni");
			
			if(nuProjIni != null)
			{
				where.append(where.length() > 0 ? " and " : "").append(" this.NUFAP >= ? ");
				par.add(nuProjIni);
			}
	
			BigDecimal nuProjFim = (BigDecimal)params.get("nuProjFim");
			
			if(nuProjFim != null)
			{
				where.append(where.length() > 0 ? " and " : "").append(" this.NUFAP <= ? ");
				par.add(nuProjFim);
			}
			
			Timestamp dtInico = (Timestamp)params.get("dtInicio");
			Timestamp dtFim = (Timestamp)params.get("dtFim");
			
			// Applied only when both dates are given. A stage of the FAP matches when its early
			// planned start lies in the window, its early planned finish lies in it, or it starts
			// before and ends after the window. The two dates are therefore pushed three times,
			// six values in all.
			if((dtInico != null) && (dtFim != null))
			{		
				where.append(where.length() > 0 ? " and " : "")
					 .append(" EXISTS(SELECT 1 FROM TCSFET FET WHERE FET.NUFAP = this.NUFAP AND ")
					 .append("((FET.DTCEDOINIPREV >= ? AND FET.DTCEDOINIPREV <= ?)");
					 
				par.add(dtInico);
				par.add(dtFim);
				
				where.append("OR (FET.DTCEDOFIMPREV >= ? AND FET.DTCEDOFIMPREV <= ?)");
				
				par.add(dtInico);
				par.add(dtFim);
				
				where.append("OR (FET.DTCEDOINIPREV < ? AND FET.DTCEDOFIMPREV > ?)))");
				
				par.add(dtInico);
				par.add(dtFim);
					 
			}
			
			FinderWrapper finder = new FinderWrapper("ProjetoServico", where.toString(), par.toArray());
			finder.setOrderBy("this.NUFAP");
		
			Collection faps = this.dwfEntityFacade.findByDynamicFinderAsVO(finder, ProjetoServicoVO.class);
			
			for(Iterator ite = faps.iterator(); ite.hasNext();)
			{
				ProjetoServicoVO fapVO = (ProjetoServicoVO)ite.next();
				
				ResumoProjeto res = new ResumoProjeto(fapVO.getNUFAP(), fapVO.getCODPARC(), (String)((DynamicVO)fapVO.getParceiro()).getProperty("NOMEPARC"));
				
				// Each total is shown only when the integer part of its converted value is above
				// zero; otherwise the field stays null.
				BigDecimal totalHoraProjeto = TimeUtils.minutes2Time(ProjetoUtils.getTotalMinutosProjeto(fapVO.getNUFAP()));
				res.setTotHoraProjeto(totalHoraProjeto.intValue() > 0 ? TimeUtils.getDisplayableTime(totalHoraProjeto) : null);
				
				int totalEtapas = ProjetoUtils.getTotalMinutosAlocadosEtapas(fapVO.getNUFAP());
				BigDecimal totalHoraEtapasInTime = TimeUtils.minutes2Time(totalEtapas);
				res.setTotHoraEtapas(totalHoraEtapasInTime.intValue() > 0 ? TimeUtils.getDisplayableTime(totalHoraEtapasInTime) : null);
								
				int totalMinPlanejado = 0;
				// With a date window, the planned minutes come from
				// ProjetoUtils.totalMinutosPlanejado. Without both dates, the minutes allocated to
				// stages are used as the planned figure.
				if((dtInico != null) && (dtFim != null))
				{
					totalMinPlanejado = ProjetoUtils.totalMinutosPlanejado(fapVO.getNUFAP(), dtInico, dtFim);
				}
				else
				{					
					totalMinPlanejado = totalEtapas;
				}
				
				BigDecimal totalPlanejado = TimeUtils.minutes2Time(totalMinPlanejado);
				res.setPlanejado(totalPlanejado.intValue() > 0 ? TimeUtils.getDisplayableTime(totalPlanejado) : null);
				
				// The scheduled and executed totals receive the dates even when they are null,
				// leaving the open-window case to ProjetoUtils.
				int totalAgendado = ProjetoUtils.getTotalMinutosAgendado(fapVO.getNUFAP(), dtInico, dtFim);
				BigDecimal totalAgendadoInTime = TimeUtils.minutes2Time(totalAgendado);
				res.setAgendado(totalAgendadoInTime.intValue() > 0 ? TimeUtils.getDisplayableTime(totalAgendadoInTime) : null);
				
				int totalMinExecutado = ProjetoUtils.totalExecutado(fapVO.getNUFAP(), dtInico, dtFim);
				BigDecimal totalRealizado = TimeUtils.minutes2Time(totalMinExecutado);
				res.setRealizado(totalRealizado.intValue() >  0 ? TimeUtils.getDisplayableTime(totalRealizado) : null);

				// Effectiveness is executed over planned as a percentage, rounded to two decimals;
				// it stays null when nothing is planned. For example, 450 executed of 600 planned
				// gives 75.00.
				double totalEfetividade = 0D;
				if(totalMinPlanejado > 0 ) totalEfetividade = ((double)totalMinExecutado * 100)/(double)totalMinPlanejado; 
				
				res.setPerEfetividade(totalEfetividade > 0 ? BigDecimalUtil.getRounded(totalEfetividade, 2) : null);

				// Saldo is planned minus executed minutes, e.g. 600 − 450 = 150, converted and
				// filtered like the other totals.
				BigDecimal totalSaldo = TimeUtils.minutes2Time(totalMinPlanejado - totalMinExecutado);
				res.setSaldo(totalSaldo.intValue() > 0 ? TimeUtils.getDisplayableTime(totalSaldo) : null);
				
				result.add(res);
			}
		}
		catch(Exception e)
		{
			AppException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);			
		}

		return result;
	}	
	

	/**
	 * Lists the services of a stage, each marked apto 'S' or 'N' for user codUsu on product
	 * codProd. When the stage's main product is present with CODPROD above zero, it comes first
	 * and is excluded from the ServicoEtapa query so it is not listed twice.
	 */
	public Collection getServicoDisponiveis(BigDecimal nuFap, BigDecimal numEtapa, BigDecimal codUsu, BigDecimal codProd) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		Collection result = new ArrayList();
		
		try
		{ 
			hnd = JapeSession.open();
			this.setupContext(); 
			
			Object[] args = new Object[]{nuFap, numEtapa};
			
			DynamicVO voEtapa = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", args);
			DynamicVO produtoEtapa = (DynamicVO)voEtapa.getProperty("Produto");
			
			StringBuffer bufServicoEtapa = new StringBuffer("this.NUFAP = ? AND this.NUMETAPA = ? ");
						
			BigDecimal codServEtapa = null;
			// codServEtapa is assigned inside the condition. When the stage has no Produto it
			// stays null and the finder keeps its two arguments.
			if(produtoEtapa != null && (codServEtapa = produtoEtapa.asBigDecimalOrZero("CODPROD")).longValue() > 0)
			{
				ServicoExecutanteVO servicoAptoVO = (ServicoExecutanteVO)ValueObjectManager.getSingleton().getValueObjectProxy(ServicoExecutanteVO.class);

				servicoAptoVO.setCodServ(codServEtapa);
				servicoAptoVO.setDescrProd((String)produtoEtapa.getProperty("DESCRPROD"));
				servicoAptoVO.setApto(aptoParaExecucao(codProd, codServEtapa, codUsu));
				
				result.add(servicoAptoVO);				
	
				bufServicoEtapa.append(" and this.CODPROD <> ?");
				// args is replaced so its three values match the extra placeholder.
				args = new Object[]{nuFap, numEtapa, codServEtapa};
			}
			
			FinderWrapper finderServEtapa = new FinderWrapper("ServicoEtapa", bufServicoEtapa.toString(), args);
			Collection servicos = this.dwfEntityFacade.findByDynamicFinderAsVO(finderServEtapa);
			
			for(Iterator ite2 = servicos.iterator(); ite2.hasNext();)
			{
				DynamicVO servicoVO = (DynamicVO)ite2.next();
				
				BigDecimal codServ = (BigDecimal)servicoVO.getProperty("CODPROD");
				
				ServicoExecutanteVO servicoAptoVO = (ServicoExecutanteVO)ValueObjectManager.getSingleton().getValueObjectProxy(ServicoExecutanteVO.class);

				servicoAptoVO.setCodServ(codServ);
				servicoAptoVO.setDescrProd((String)((DynamicVO)servicoVO.getProperty("Produto")).getProperty("DESCRPROD"));
				servicoAptoVO.setApto(aptoParaExecucao(codProd, codServ, codUsu));
				
				result.add(servicoAptoVO);
			}
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);			
		}				
		
		return result;
	}
	
	
	/**
	 * Returns one SinteseEtapaProjeto per stage of the tree, with planned and executed figures,
	 * each non-leaf also carrying the sums of the leaves below it. The list is sorted by the
	 * elements' natural order.
	 */
	public Collection getSinteseEtapas(BigDecimal codProjeto) throws MGEModelException 
	{
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		
		try 
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("ItemOrdemServico");		
			jdbcWrapper.setTranslateMacros(true);
			
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			StringBuffer sql = new StringBuffer();
			// One aggregate row per stage: earliest INICEXEC as real start, latest INICEXEC as
			// real end, and TEMPGASTO split by flags. Items with COBRAR 'N' count as conformity
			// and items with COBRAR 'S' as complementary; RETRABALHO 'S' items fall into neither
			// sum. setTranslateMacros(true) is set before this query, which uses the
			// nullValue(...) form.
			sql.append("SELECT ITE.NUMETAPA, ");
			sql.append("MIN(ITE.INICEXEC) AS INICIO_REAL,");
			sql.append("MAX(ITE.INICEXEC) AS FIM_REAL,");
			
			sql.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_CONFORMIDADE,");
			sql.append("SUM( CASE WHEN ITE.COBRAR = 'S' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_COMPLEMENTAR");
			
			sql.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
			sql.append(" WHERE ");
			sql.append(" OSE.NUFAP = ? ");
			sql.append(" GROUP BY ITE.NUMETAPA ");
			
			nativeSql.addParameter(codProjeto);
			ResultSet rset = nativeSql.executeQuery(sql);
			
			// Keyed by NUMETAPA. Stages with no items have no entry and keep zero totals in the
			// visitor.
			Map realizadoPorEtapa = new HashMap();
			
			while(rset.next())
			{
				RealizadoEtapa realizadoEtapa 	= new RealizadoEtapa();
				
				realizadoEtapa.setInicioRealizado(rset.getTimestamp("INICIO_REAL"));
				realizadoEtapa.setFimRealizado(rset.getTimestamp("FIM_REAL"));
				realizadoEtapa.setTotalConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_CONFORMIDADE")));
				realizadoEtapa.setTotalComplementar(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_COMPLEMENTAR")));
				BigDecimal numEtapa = rset.getBigDecimal("NUMETAPA");
				
				realizadoEtapa.setNumEtapa(numEtapa);
				
				realizadoPorEtapa.put(numEtapa, realizadoEtapa);
			}
			
			final DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
			final List listaEtapas = new ArrayList();
			TreeNavigator treeNavigator = new TreeNavigator(new NodeVisitor()
			{
				// sinteseCorrente is overwritten on every visit. pais maps each non-leaf node id
				// to its summary so that leaves can reach their ancestors.
				SinteseEtapaProjeto sinteseCorrente;
				Map pais = new HashMap();
				
				
				public void visitNode(DefaultTreeNode node, List path, int nivel)
				{
					// Nodes whose id is 99999 produce no summary.
					if(node.getNodeId().intValue() == 99999) return;
					
					final EtapaProjetoVO etapaVo = (EtapaProjetoVO)node.getNodeVO();
					
					boolean isLeaf = node.getChildren().isEmpty();
					sinteseCorrente = new SinteseEtapaProjeto();
					sinteseCorrente.setNumeroEtapa(etapaVo.getNUMETAPA());
					sinteseCorrente.setDescricao(etapaVo.getDESCRICAO());
					sinteseCorrente.setSequencia(etapaVo.getNUMSEQ());
					sinteseCorrente.setNumeroEtapaPai(node.getParentNodeId());
					sinteseCorrente.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
					sinteseCorrente.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);

					// Stage minutes are VALOR, plus collected minutes when SUPLEMENTADO, minus
					// lent minutes when SUPLEMENTA: 600 with 60 collected and 120 lent gives 540.
					int minutosEtapa = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVALOR())).intValue();
					
					if("S".equals(etapaVo.getSUPLEMENTADO())) 
					{
						minutosEtapa += (TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue());
					}				

					if("S".equals(etapaVo.getSUPLEMENTA())) 
					{
						minutosEtapa -= (TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue());
					}
					
					sinteseCorrente.setValor(TimeUtils.minutes2Time(minutosEtapa));
					// Saldo starts at the stage minutes and is reduced by conformity time below
					// when the stage has executed items.
					sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa));
					sinteseCorrente.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());					
					sinteseCorrente.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());
					sinteseCorrente.setConcluida(etapaVo.getCONCLUIDA());
					
					listaEtapas.add(sinteseCorrente);
					
					// The path joins, with dots, the NUMSEQ of those path nodes that have a VO,
					// e.g. "1.3.2"; nivel is the depth passed in by TreeNavigator.
					StringBuffer pathBuf = new StringBuffer();
					for(Iterator ite = path.iterator(); ite.hasNext();)
					{
						DefaultTreeNode element = (DefaultTreeNode)ite.next();
						EtapaProjetoVO vo = (EtapaProjetoVO)element.getNodeVO();
						
						if(vo != null)
						{
							if(pathBuf.length() > 0) pathBuf.append(".");
							pathBuf.append(vo.getNUMSEQ().toString());
						}
					}
					
					sinteseCorrente.setPath(pathBuf.toString());
					sinteseCorrente.setNivel(new Integer(nivel));
					
					BigDecimal numEtapa = etapaVo.getNUMETAPA();
					RealizadoEtapa realizadoEtapa = (RealizadoEtapa)realizadoPorEtapa.get(numEtapa);
					
					if(realizadoEtapa != null)
					{
						sinteseCorrente.setInicioRealizado(realizadoEtapa.getInicioRealizado());
						
						// Real end is copied only for concluded stages; real start is copied
						// whenever items exist.
						if("S".equals(sinteseCorrente.getConcluida()))
						{
							sinteseCorrente.setFimRealizado(realizadoEtapa.getFimRealizado());
						}
						
						sinteseCorrente.setTotalConformidade(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalConformidade()));
						sinteseCorrente.setTotalComplementar(BigDecimalUtil.getValueOrZero(realizadoEtapa.getTotalComplementar()));
						// Saldo example: 540 stage minutes with 200 conformity minutes leaves 340.
						// Complementary time does not reduce it.
						sinteseCorrente.setSaldoEtapa(BigDecimalUtil.valueOf(minutosEtapa - sinteseCorrente.getTotalConformidade().intValue()));
					}

					// A leaf climbs through NumeroEtapaPai, folding itself into each ancestor
					// found in pais, and stops at the first parent id not stored there. Only
					// ancestors visited before the leaf therefore receive its figures.
					if(!isLeaf)
					{
						pais.put(node.getNodeId(), sinteseCorrente);
					}
					else			
					{
						SinteseEtapaProjeto sintesePai = sinteseCorrente;
						
						while((sintesePai = (SinteseEtapaProjeto)pais.get(sintesePai.getNumeroEtapaPai())) != null)
						{
							acumulaEtapas(sintesePai, sinteseCorrente, etapaVo);
						}
					}					
				}				
			});
			
			treeNavigator.navigate(noRaiz);
			// Collections.sort on this raw list uses SinteseEtapaProjeto's own ordering, so its
			// elements must be Comparable.
			Collections.sort(listaEtapas);
			
			return listaEtapas;			
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;						
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}
	}		
	
	/*
	 * As etapas sintéticas de primeiro nível acumulam as horas das sub-etapas.
	 */
	public Collection getSinteseEtapasAnt(BigDecimal codProjeto) throws MGEModelException 
	{
		// Summaries exist here only for first-level stages (parent id 99999). Executed figures are
		// queried once per summary over all node ids grouped under it.
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		
		try 
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			final DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
			final Map etapasSinteticas = new HashMap();
			final Map nodesBySintese = new HashMap();
			
			TreeNavigator treeNavigator = new TreeNavigator(new NodeVisitor()
			{
				// sinteseCorrente survives between visits, so every node visited after a
				// first-level stage is attributed to it until the next first-level stage is
				// visited.
				SinteseEtapaProjeto sinteseCorrente;
				
				public void visitNode(DefaultTreeNode node, List path, int nivel)
				{
					if(node.getNodeId().intValue() == 99999) return;
			
					EtapaProjetoVO etapaVo = (EtapaProjetoVO)node.getNodeVO();
					boolean isLeaf = node.getChildren().isEmpty();
					
					if(node.getParentNodeId().intValue() == 99999)
					{
						sinteseCorrente = new SinteseEtapaProjeto();						
						sinteseCorrente.setNumeroEtapa(etapaVo.getNUMETAPA());
						sinteseCorrente.setDescricao(etapaVo.getDESCRICAO());
						sinteseCorrente.setSequencia(etapaVo.getNUMSEQ());
						
						sinteseCorrente.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
						sinteseCorrente.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);
						sinteseCorrente.setSaldoEtapa(BigDecimalUtil.ZERO_VALUE);
						
						etapasSinteticas.put(node.getNodeId(), sinteseCorrente);
					}
					
					// A leaf is folded into the current first-level summary against a base of
					// zeros. This adds only its planned minutes, planned dates and concluded flag;
					// executed figures are filled in later by the queries.
					if(isLeaf)
					{
						SinteseEtapaProjeto sinteseBase = new SinteseEtapaProjeto();
						sinteseBase.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
						sinteseBase.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);
						sinteseBase.setSaldoEtapa(BigDecimalUtil.ZERO_VALUE);
						acumulaEtapas(sinteseCorrente, sinteseBase, etapaVo);
					}
					// Every visited node id, including the first-level node itself, is listed
					// under its summary's stage number to build that summary's IN list.
					Collection nodes = (Collection)nodesBySintese.get(sinteseCorrente.getNumeroEtapa());
					
					if(nodes == null)
					{
						nodes = new ArrayList();
						nodesBySintese.put(sinteseCorrente.getNumeroEtapa(), nodes);
					}
					
					nodes.add(node.getNodeId());
				}
			});
			
			treeNavigator.navigate(noRaiz);
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("ItemOrdemServico");		
			jdbcWrapper.setTranslateMacros(true);
			jdbcWrapper.openSession();
			
			StringBuffer sqlTemplate = new StringBuffer();
			sqlTemplate.append("SELECT ");
			sqlTemplate.append("MIN(ITE.INICEXEC) AS INICIO_REAL,");
			sqlTemplate.append("MAX(ITE.INICEXEC) AS FIM_REAL,");
			sqlTemplate.append("SUM( CASE WHEN ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_CONFORMIDADE,");
			sqlTemplate.append("SUM( CASE WHEN ITE.COBRAR = 'S' AND ITE.RETRABALHO = 'N' THEN nullValue(ITE.TEMPGASTO,0) ELSE 0 END) AS TEMPO_COMPLEMENTAR");
			
			sqlTemplate.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
			sqlTemplate.append(" WHERE ");
			sqlTemplate.append(" OSE.NUFAP = ? AND");
			sqlTemplate.append(" ITE.NUMETAPA IN ({place.holders})");
			
			for(Iterator ite = etapasSinteticas.entrySet().iterator(); ite.hasNext();)
			{
				Map.Entry entry = (Map.Entry)ite.next();
				SinteseEtapaProjeto sinteseEtapaProjeto = (SinteseEtapaProjeto)entry.getValue();
				
				Collection nodes = (Collection)nodesBySintese.get(entry.getKey());
				StringBuffer placeHoldersBuf = new StringBuffer();
				
				// One placeholder per node id: three ids give "?,?,?" in place of {place.holders}.
				for(int i = 0, size = nodes.size(); i < size; i++)
				{
					if(placeHoldersBuf.length() > 0) placeHoldersBuf.append(",");
					placeHoldersBuf.append('?');
				}
				
				StringBuffer sql = new StringBuffer(sqlTemplate.toString());
				StringUtils.replaceString("{place.holders}", placeHoldersBuf.toString(), sql, true);
				
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
				// Parameter 1 is the project; node ids bind from 2 onward in list order, matching
				// the placeholders.
				pstm.setBigDecimal(1, codProjeto);
				
				int jdbcParam = 2;
				for(Iterator ite2 = nodes.iterator(); ite2.hasNext();)
				{
					pstm.setBigDecimal(jdbcParam++, (BigDecimal)ite2.next());
				}

				ResultSet rset = pstm.executeQuery();
				
				// An aggregate query without GROUP BY returns one row. When no items match, its
				// columns are null and become zero.
				if(rset.next())
				{
					sinteseEtapaProjeto.setInicioRealizado(rset.getTimestamp("INICIO_REAL"));
					
					if("S".equals(sinteseEtapaProjeto.getConcluida()))
					{
						sinteseEtapaProjeto.setFimRealizado(rset.getTimestamp("FIM_REAL"));
					}
					
					sinteseEtapaProjeto.setTotalConformidade(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_CONFORMIDADE")));
					sinteseEtapaProjeto.setTotalComplementar(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPO_COMPLEMENTAR")));
					
					// Saldo is the summary's planned minutes less its conformity minutes.
					int totalMinutosEtapa = TimeUtils.time2Minutes(sinteseEtapaProjeto.getValor()).intValue();
					sinteseEtapaProjeto.setSaldoEtapa(BigDecimalUtil.valueOf(totalMinutosEtapa - sinteseEtapaProjeto.getTotalConformidade().intValue()));
				}
				else
				{
					sinteseEtapaProjeto.setTotalConformidade(BigDecimalUtil.ZERO_VALUE);
					sinteseEtapaProjeto.setTotalComplementar(BigDecimalUtil.ZERO_VALUE);
					sinteseEtapaProjeto.setSaldoEtapa(sinteseEtapaProjeto.getValor());
				}				
			}
			
			ArrayList result = new ArrayList(etapasSinteticas.values());
			
			// Sorted by the sequencia of the first-level stages.
			Collections.sort(result, new Comparator()
			{
				public int compare(Object arg0, Object arg1)
				{
					return ((SinteseEtapaProjeto)arg0).getSequencia().compareTo(((SinteseEtapaProjeto)arg1).getSequencia());
				}				
			});
			
			return result;
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;						
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}
	}	
	
	
	/**
	 * Wraps the int result of ProjetoUtils.getTempoDisponivelPedido in a BigDecimal.
	 */
	public BigDecimal getTempoDisponivelPedido(BigDecimal nuNota) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			return BigDecimalUtil.valueOf(ProjetoUtils.getTempoDisponivelPedido(nuNota));
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		} 
	}	
	
	/**
	 * Persists one level of sibling nodes in the given order, with position setting NUMSEQ from 1.
	 * A node with nodeInfo is inserted when it has no id and updated otherwise; a node without
	 * nodeInfo only has its sequence rewritten. Returns the number of the last inserted stage, or
	 * null when none was inserted. Example: [existing A without info, new B] gives A NUMSEQ 1 and
	 * creates B with NUMSEQ 2, returning B's number.
	 */
	public BigDecimal incluirAlterarEtapa(Collection nos) throws MGEModelException
	{		
		JapeSession.SessionHandle hnd = null;
		BigDecimal numEtapa = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			int sequencia = 1;
			BigDecimal numEtapaPai = null;
			
			for(Iterator ite = nos.iterator(); ite.hasNext();)
			{
				DefaultTreeNode noEtapa = (DefaultTreeNode)ite.next();
				
				// The first node fixes the parent; any sibling with another parent id aborts the
				// whole call.
				if(numEtapaPai == null) numEtapaPai = noEtapa.getParentNodeId(); 

				if(numEtapaPai.intValue() != noEtapa.getParentNodeId().intValue())
				{
					throw new MGEModelException("Erro interno: Nem todos os nós de Etapa são do mesmo domínio.");
				}
				
				
				Map dadosEtapa = (Map)noEtapa.getNodeInfo();
				
				if(dadosEtapa != null)
				{
					if(noEtapa.getNodeId() == null)
					{
						numEtapa = this.incluiEtapa(noEtapa, sequencia);						
					} 		
					else
					{
						this.alterarEtapa(noEtapa, sequencia);						
					} 						
				}
				else
				{
					this.alterarSequenciaEtapa(noEtapa, sequencia);
				}
				
				sequencia++;
			}
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			// Clearing the context also drops the etapa.projeto.salvar.historico flag that
			// alterarEtapa puts there.
			JapeSessionContext.clear();		
			JapeSession.close(hnd);
		}
		
		return numEtapa;
	}		

	/**
	 * Creates a ProjetoServico from the dados map, plus ProdutoProjeto children for the codes
	 * under PRODUTOS, and returns the first value of the new primary key.
	 */
	public BigDecimal  incluirFap(Map dados) throws MGEModelException 
	{		
		JapeSession.SessionHandle hnd = null;
		
		try
		{ 
			hnd = JapeSession.open();
			this.setupContext();
			
			// Sets validar.etapas.projeto to FALSE in the session context for this creation;
			// finally clears it.
			JapeSessionContext.putProperty("validar.etapas.projeto", Boolean.FALSE);
			
			ProjetoServicoVO vo = (ProjetoServicoVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ProjetoServico", ProjetoServicoVO.class);
			
			// PRODUTOS is removed from the caller's map before updateValueObject copies the map
			// into the VO. The coordinator is forced to the current user, overriding any CODCOORD
			// that was sent.
			Collection codProdutos = (Collection)dados.remove("PRODUTOS");
			
			dados.put("CODCOORD", this.authInfo.getUserID());
			
			((DynamicVO)vo).setAceptTransientProperties(true);
			((DynamicVO)vo).setProperty("defaultTreeNode", dados.get("defaultTreeNode"));
			
			ValueObjectManager.getSingleton().updateValueObject((DynamicVO)vo, dados);

			Collection produtos = new ArrayList();
						
			if(codProdutos != null)
			{
				for(Iterator ite = codProdutos.iterator(); ite.hasNext();)
				{		
					DynamicVO prodVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ProdutoProjeto");
							
					prodVO.setProperty("CODPROD", ite.next());					
					produtos.add(prodVO);
				}
			}
			
			vo.setProdutoProjeto(produtos);
			
			PersistentLocalEntity novoProjeto = this.dwfEntityFacade.createEntity("ProjetoServico", vo);

			return (BigDecimal)((EntityPrimaryKey)novoProjeto.getPrimaryKey()).getValues()[0];
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
			return null;
		}
		finally
		{
			JapeSessionContext.clear();
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Builds the project stage tree and, through SintetizadorEtapas, rolls leaf figures up into
	 * the parent nodes before returning the root.
	 */
	public DefaultTreeNode montaArvoreEtapa(BigDecimal codProjeto) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
		
			DefaultTreeNode noRaiz = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
			SintetizadorEtapas sintetizadorEtapas = new SintetizadorEtapas();					
			sintetizadorEtapas.processar(noRaiz);
		
			return noRaiz;		
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}	
	}


	
	/**
	 * Builds a tree from the XML document, linking nodes by NUMMODELO and NUMMODELOPAI and
	 * wrapping each node VO as ModeloEtapaVO.
	 */
	public DefaultTreeNode montaArvoreEtapaProjeto(Document doc) throws AppException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
		
			TreeBuilder builder = new TreeBuilder("NUMMODELO", "NUMMODELOPAI", BigDecimalUtil.valueOf(0L));
				
			builder.setVoWrapperClass(ModeloEtapaVO.class);

			return builder.build(doc);
		}
		catch(Exception e)
		{
			AppException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);			
		}	
	}	
	
	public void pingModule()
	{
	}
	
	
	/**
	 * Deletes the stage's direct children (rows whose NUMETAPAPAI is this stage) before the stage
	 * itself, both in one session.
	 */
	public void removerEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			
			FinderWrapper findFilhos = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.NUMETAPAPAI = ?", new Object[]{codProjeto, numeroEtapa});			
			this.dwfEntityFacade.removeByCriteria(findFilhos);
			this.dwfEntityFacade.removeEntity("EtapaProjeto", new Object[]{codProjeto, numeroEtapa});
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Keeps the container context in the inherited ctx field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException
	{
		this.ctx = ctx;
	}	
	
	
	/**
	 * Hands the project number and a root node to ProjectBuilder.sincronizarComProject.
	 */
	public void sincronizarComProject(BigDecimal codProjeto, DefaultTreeNode nodeRootProject) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			ProjectBuilder builder = new ProjectBuilder(this.dwfEntityFacade);
			builder.sincronizarComProject(codProjeto, nodeRootProject);
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
		
	}
		
	/**
	 * Reloads the team, service-order item and other-service datasources with the union of data
	 * over the subtree rooted at codEtapa. The session's EdicaoEtapa is removed while this runs
	 * and put back in the inner finally, even on failure. Any observer callbacks raised by the
	 * reload therefore find no stage in edition and persist nothing.
	 */
	public void sintetizaEtapa(
		BigDecimal codProjeto, 
		BigDecimal codEtapa) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			ModelSession modelSession = ModelSessionManager.getSingleton().getSession(this.authInfo.getAuthenticationID());
						
			EdicaoEtapa curEdicaoEtapa = (EdicaoEtapa)modelSession.getAttribute(EdicaoEtapa.class.getName());
			
			try
			{
				this.setupContext();
				modelSession.removeAttribute(EdicaoEtapa.class.getName());
				// A null builder, or an id missing from the tree, aborts with an error.
				TreeBuilder builder = ArvoreEtapa.getTreeBuilder(codProjeto, ArvoreEtapa.ARVORE_PROJETO);
				
				if(builder == null) throw new IllegalStateException("Não foi possível montar a árvore de etapas");
				builder.build();
				
				DefaultTreeNode etapaPai = builder.getNodeById(codEtapa);
				
				if(etapaPai == null) throw new MGEModelException("Etapa não pertence ao projeto."); 
  
				SintetizaEtapaVisitor visitor = new SintetizaEtapaVisitor(codEtapa);
				TreeNavigator treeNavigator = new TreeNavigator(visitor);
				// The navigator must be set before navigate is called, because visitNode calls
				// treeNavigator.isOnPath.
				visitor.setTreeNavigator(treeNavigator);
				
				treeNavigator.navigate(etapaPai);
				
				DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
				
				// Team rows are sorted by Usuario.NOMEUSU, order items by INICEXEC and other
				// services by Produto.DESCRPROD.
				addDataDsv(dsv, this.dsvEquipe,         visitor.getEquipe().values(), 		   "Usuario.NOMEUSU");
				
				Collection ordensServico = getOrdensServico(visitor.getNumEtapas(), codProjeto);
				addDataDsv(dsv, this.dsvOrdensServico, 	ordensServico, 		   				   "INICEXEC"		);				
				addDataDsv(dsv, this.dsvOutrosServicos, visitor.getOutrosServicos().values(),  "Produto.DESCRPROD");
			}
			catch(Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{
				modelSession.putAttribute(EdicaoEtapa.class.getName(), curEdicaoEtapa);
			}
			
		}
		finally
		{
			JapeSession.close(hnd);			
		}		
	}
	
	
	/**
	 * Moves a member's stage participation in a project from (codUsuario, codTipoFuncao) to
	 * (novoUsuario, novoCodTipoFuncao).
	 */
	public void substituirMembroEquipeProjeto(BigDecimal codProjeto, BigDecimal codUsuario, BigDecimal codTipoFuncao, BigDecimal novoUsuario, BigDecimal novoCodTipoFuncao) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			ProjetoServicoVO projetoVO = (ProjetoServicoVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", codProjeto, ProjetoServicoVO.class);
			// The access check against the project coordinator comes before any change.
			ControleAcessoProjetoUtils.validarAcaoProjeto(projetoVO.getCODCOORD(), "Somente o Coordenador ou seu Gerente de Serviços podem substituir um mebro da Equipe do Projeto.");			
			
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("EquipeProjeto") ;
			jdbcWrapper.openSession();
			
			// Refuses while the member has any item on this project's orders without HRFINAL.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT COUNT(1) FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS) WHERE OSE.NUFAP = ? AND ITE.CODUSU = ? AND ITE.HRFINAL IS NULL");
			pstm.setBigDecimal(1, codProjeto);
			pstm.setBigDecimal(2, codUsuario);
			
			ResultSet rset = pstm.executeQuery();
						
			if(rset.next())
			{
				int qtdOs = rset.getInt(1);
				
				if(qtdOs > 0)
				{
					throw new MGEModelException("Existem Ordens de Serviço deste Projeto com pendências para este membro da aquipe, verifique a agenda.");
				}
			}
		
			FinderWrapper finder = new FinderWrapper("EquipeEtapa", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO = ?", new Object[]{codProjeto, codUsuario, codTipoFuncao});
			Collection c = this.dwfEntityFacade.findByDynamicFinder(finder);
			
			if(c.isEmpty())
			{
				throw new MGEModelException("Este membro da equipe não está participando de etapas.");
			}
			
			// For each stage row, the VO is read before remove() and the row is then removed. A
			// row for the new pair is created only when findEntityByPrimaryKey raises
			// FinderException. If the new pair is already on that stage, the old row is simply
			// dropped: stage 4 with (5,2) and (7,2) ends with one (7,2) row when 5 is replaced by
			// 7.
			for(Iterator ite = c.iterator(); ite.hasNext();)
			{
				PersistentLocalEntity equipeEtapa = (PersistentLocalEntity)ite.next();				
				
				DynamicVO equipeEtapaVO = (DynamicVO)equipeEtapa.getValueObject();
				
				equipeEtapa.remove();
				
				try
				{
					this.dwfEntityFacade.findEntityByPrimaryKey("EquipeEtapa", new Object[]{codProjeto, equipeEtapaVO.getProperty("NUMETAPA"), novoUsuario, novoCodTipoFuncao});
				}
				catch(FinderException e)
				{
					equipeEtapaVO.setProperty("CODUSU", novoUsuario);
					equipeEtapaVO.setProperty("CODTIPFUNCAO", novoCodTipoFuncao);
					
					// The old key is cleared before createEntity so the VO does not carry the
					// removed row's key.
					equipeEtapaVO.setPrimaryKey(null);
					this.dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)equipeEtapaVO);
				}
			}
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}		
	}	
	
	
	/**
	 * Moves minutes from origin stages (a map of stage number to an amount in time format) into
	 * stage destino.
	 */
	public void suplementarEtapa(BigDecimal codProjeto, Map origens, BigDecimal destino) throws MGEModelException
	{
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			this.setupContext();
			
			PersistentLocalEntity etapaDestino = this.dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{codProjeto, destino});
			EtapaProjetoVO etapaDestinoVO = (EtapaProjetoVO)((DynamicVO)etapaDestino.getValueObject()).wrapInterface(EtapaProjetoVO.class);
			
			int tempoAColetar = 0;			
			
			// All requested amounts are summed first so the destination's limit is checked once
			// against the total. For example, 60 and 30 minutes give 90, which is allowed when 30
			// are already collected and the limit is 120.
			for(Iterator ite = origens.entrySet().iterator(); ite.hasNext();)
			{				
				BigDecimal horasComMinutos = (BigDecimal)((Map.Entry)ite.next()).getValue();
				tempoAColetar += TimeUtils.time2Minutes(horasComMinutos).intValue();
			}
			
			this.validaEtapaSuplementavel(etapaDestinoVO, tempoAColetar);
			
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("EtapaProjeto") ;
			jdbcWrapper.openSession();
			
			Map tempoGastoPorEtapa = ProjetoUtils.getTempoGastoProjetoPorEtapa(codProjeto, jdbcWrapper);
			
			
			for(Iterator ite = origens.entrySet().iterator(); ite.hasNext();)
			{
				Map.Entry entry = (Map.Entry)ite.next(); 
				
				int tempoAColetarNaOrigem = TimeUtils.time2Minutes((BigDecimal)entry.getValue()).intValue();
				PersistentLocalEntity etapaOrigem = this.dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{codProjeto, entry.getKey()});
				EtapaProjetoVO etapaOrigemVO = (EtapaProjetoVO)((DynamicVO)etapaOrigem.getValueObject()).wrapInterface(EtapaProjetoVO.class);
				
				
				int tempoJaExecutadoOrigem = BigDecimalUtil.getValueOrZero((BigDecimal)tempoGastoPorEtapa.get(etapaOrigemVO.getNUMETAPA())).intValue();				

				int tempoDisponivelEmprestimo = this.getTempoDisponivelParaEmprestimo(etapaOrigemVO, tempoJaExecutadoOrigem);
				
				// Each origin must cover its own amount with the figure from
				// getTempoDisponivelParaEmprestimo. A failing origin aborts the call after earlier
				// origins have already been updated in this session.
				if(tempoAColetarNaOrigem > tempoDisponivelEmprestimo)
				{
					throw new MGEModelException("Etapa '" + etapaOrigemVO.getDESCRICAO() + "' não dispôe de tempo suficiente para esta suplementação");
				}
				
				int tempoJaEmprestadoOrigem = TimeUtils.time2Minutes(etapaOrigemVO.getVLRSUPLEMENTAREA()).intValue();
				
				// The origin keeps its VALOR and records the loan in VLRSUPLEMENTAREA; afterwards
				// the destination adds the total to VLRSUPLEMENTADOREA.
				etapaOrigemVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaEmprestadoOrigem + tempoAColetarNaOrigem)));
				
				etapaOrigem.setValueObject(etapaOrigemVO);
			}

			int tempoJaColetadoDestino = TimeUtils.time2Minutes(etapaDestinoVO.getVLRSUPLEMENTADOREA()).intValue();
			etapaDestinoVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(BigDecimalUtil.valueOf(tempoJaColetadoDestino + tempoAColetar)));
			etapaDestino.setValueObject(etapaDestinoVO);
		}
		catch(Exception e)
		{
			this.throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}		
	}
	
	
	/**
	 * Folds one leaf stage into an accumulating summary. Planned minutes are added net of loans,
	 * planned dates are widened, and real dates and totals are merged from sinteseBase.
	 */
	private void acumulaEtapas(SinteseEtapaProjeto sinteseAcumlar, SinteseEtapaProjeto sinteseBase, EtapaProjetoVO etapaVo)
	{
		int minutosAcumular = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(sinteseAcumlar.getValor())).intValue();
		// Leaf minutes are VALOR, minus lent minutes when SUPLEMENTA, plus collected minutes when
		// SUPLEMENTADO. A summary holding 300 gains 540 from a 600-minute leaf that lent 120 and
		// collected 60, ending at 840.
		minutosAcumular += TimeUtils.time2Minutes(etapaVo.getVALOR()).intValue();
		
		if("S".equals(etapaVo.getSUPLEMENTA()))
		{
			int minutosJaEmprestados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTAREA())).intValue();			
			minutosAcumular -= minutosJaEmprestados;
		}

		if("S".equals(etapaVo.getSUPLEMENTADO()))
		{
			int minutosJaColetados = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVo.getVLRSUPLEMENTADOREA())).intValue();			
			minutosAcumular += minutosJaColetados;
		}
		
		sinteseAcumlar.setValor(TimeUtils.minutes2Time(minutosAcumular));	
			
		// The planned start keeps the earliest non-null DTCEDOINIPREV and the planned finish the
		// latest non-null DTTARDEFIMPREV.
		if((sinteseAcumlar.getInicioPrevisto() == null) || 
		   (etapaVo.getDTCEDOINIPREV() != null && etapaVo.getDTCEDOINIPREV().before(sinteseAcumlar.getInicioPrevisto())))
		{				    		
			sinteseAcumlar.setInicioPrevisto(etapaVo.getDTCEDOINIPREV());	
		}

		if((sinteseAcumlar.getFimPrevisto() == null) || 
		   (etapaVo.getDTTARDEFIMPREV() != null && etapaVo.getDTTARDEFIMPREV().after(sinteseAcumlar.getFimPrevisto())))
		{		    	
			sinteseAcumlar.setFimPrevisto(etapaVo.getDTTARDEFIMPREV());	
		}

		// Concluded stays 'S' only while every folded leaf is 'S'. Once a leaf gives 'N', later
		// leaves no longer overwrite it, so leaves S, N, S end as N.
		if((sinteseAcumlar.getConcluida() == null) || 
		   ("S".equals(sinteseAcumlar.getConcluida())))
		{		    	
			sinteseAcumlar.setConcluida(etapaVo.getCONCLUIDA());
		}

		// Real start keeps the earliest of the bases' starts. Real end is taken only from
		// concluded bases and keeps the latest.
		if((sinteseAcumlar.getInicioRealizado() == null) || 
		   (sinteseBase.getInicioRealizado() != null && sinteseAcumlar.getInicioRealizado().after(sinteseBase.getInicioRealizado())))
		{
			sinteseAcumlar.setInicioRealizado(sinteseBase.getInicioRealizado());
		}

		if(("S".equals(sinteseBase.getConcluida())) &&
		   ((sinteseAcumlar.getFimRealizado() == null) || 
			(sinteseBase.getFimRealizado() != null && sinteseAcumlar.getFimRealizado().before(sinteseBase.getFimRealizado()))) )
		{
			sinteseAcumlar.setFimRealizado(sinteseBase.getFimRealizado());
		}	
		
		// Totals are summed with add, so the accumulator's totals must be non-null before the
		// first call.
		sinteseAcumlar.setTotalConformidade(sinteseAcumlar.getTotalConformidade().add(sinteseBase.getTotalConformidade()));
		sinteseAcumlar.setTotalComplementar(sinteseAcumlar.getTotalComplementar().add(sinteseBase.getTotalComplementar()));
		sinteseAcumlar.setSaldoEtapa(sinteseAcumlar.getSaldoEtapa().add(sinteseBase.getSaldoEtapa()));
	}
	
	
	/**
	 * Clears the datasource first, so null data leaves it empty. Data is copied into an ArrayList
	 * because callers pass map values, which are not a List; sorting the copy also leaves their
	 * collection untouched. Sorting is skipped when the criteria string is empty.
	 */
	private void addDataDsv(DWFVirtualDatasource dsv, DWFVirtualDatasourceHandle dsvHandle, Collection data, String sorterCriteria) throws Exception
	{
		dsv.clear(dsvHandle);		
		ListSorter sorter = null;
		
		if(data != null)
		{
			Collection list = new ArrayList(data);
			
			if(StringUtils.getEmptyAsNull(sorterCriteria) != null) 
			{
				sorter = DynamicVOSorterBuilder.buildSorter(sorterCriteria, 1);
				sorter.sort((List)list);
			}
			
			dsv.initialize(dsvHandle, list);
		}				
	}
	
	
	/**
	 * Loads the stage by (tree id, node id), applies the node's info map, then overrides NUMSEQ
	 * with the caller's position. The etapa.projeto.salvar.historico flag is set before
	 * setValueObject so it is present during the save; it stays until incluirAlterarEtapa clears
	 * the context.
	 */
	private void alterarEtapa(DefaultTreeNode noEtapa, int sequencia) throws Exception
	{
        PersistentLocalEntity etapaProjeto = this.dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{noEtapa.getTreeId(), noEtapa.getNodeId()});
        EtapaProjetoVO vo = (EtapaProjetoVO)((DynamicVO)etapaProjeto.getValueObject()).wrapInterface(EtapaProjetoVO.class);

        ValueObjectManager.getSingleton().updateValueObject((DynamicVO)vo, (Map)noEtapa.getNodeInfo());
        
        vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
        JapeSessionContext.putProperty("etapa.projeto.salvar.historico", Boolean.TRUE);
        
    	etapaProjeto.setValueObject(vo);		
	}
	
	
	/**
	 * Only NUMSEQ changes; used for nodes that carry no info map.
	 */
	private void alterarSequenciaEtapa(DefaultTreeNode noEtapa, int sequencia) throws Exception
	{
        PersistentLocalEntity etapaProjeto = this.dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{noEtapa.getTreeId(), noEtapa.getNodeId()});
        EtapaProjetoVO vo = (EtapaProjetoVO)((DynamicVO)etapaProjeto.getValueObject()).wrapInterface(EtapaProjetoVO.class);

        vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));		
    	etapaProjeto.setValueObject(vo);		
	}	

	
	/**
	 * Returns 'S' when a ServicoProdutoExecutante row exists for (codProd, codServ, codUsu). Any
	 * exception from the lookup, not only a missing row, yields 'N'.
	 */
	private String aptoParaExecucao(BigDecimal codProd, BigDecimal codServ, BigDecimal codUsu)
	{
		String result = "N";
		
		try
		{		
			this.dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[]{codProd, codServ, codUsu});
			result = "S";
		}
		catch(Exception e)
		{
			result = "N";
		}			
		
		return result;
	}
	
	
	/**
	 * Sum of positive TEMPGASTO over the items of this FAP's orders tied to order nuNota, counting
	 * only COBRAR 'N' and RETRABALHO 'N'. A sum over no rows is null and becomes zero.
	 */
	private BigDecimal calcularTempoExecutado(BigDecimal nuFap, BigDecimal nuNota) throws Exception
	{
		BigDecimal result = null;
		
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
						
			StringBuffer buf = new StringBuffer("SELECT SUM(ITE.TEMPGASTO) FROM TCSITE ITE, TCSOSE OSE ");
			buf.append(" WHERE ITE.NUMOS = OSE.NUMOS AND ITE.TEMPGASTO >0 AND ");			
			buf.append("ITE.COBRAR = 'N' AND ITE.RETRABALHO = 'N' AND OSE.NUFAP = ? AND OSE.NUNOTA = ?");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());	

			ps.setBigDecimal(1, nuFap);
			ps.setBigDecimal(2, nuNota);
			
			ResultSet rs = ps.executeQuery();
			
			if(rs.next())
			{
				result = rs.getBigDecimal(1);				
			}
			
			if(result == null) result = BigDecimalUtil.ZERO_VALUE;
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();			
		}
		
		return result;		
	}	
	
	
	/**
	 * Item VOs of the project at the given stage numbers, ordered by INICEXEC. A null or empty
	 * collection returns a new empty list without querying.
	 */
	private Collection getOrdensServico(Collection numEtapas, BigDecimal nuFap) throws Exception
	{
		if(numEtapas != null && (numEtapas.size() > 0))
		{
			String sqlWhere = "OrdemServico->NUFAP = ? and this.NUMETAPA inCollection[1]";
			
			Object[] args = new Object[]{nuFap, numEtapas};
			FinderWrapper osFinder = new FinderWrapper("ItemOrdemServico", sqlWhere, args);			
			osFinder.setOrderBy("INICEXEC");
			
			Collection os =  this.dwfEntityFacade.findByDynamicFinderAsVO(osFinder);		
			return os;
		}
		else 
		{
			return new ArrayList();
		}
	}
	
	
	/**
	 * The result is the smaller of the remaining loan allowance and the unused budget. VALOR 600,
	 * lent 60, limit 200, collected 0 and executed 450 give min(140, 90) = 90. It is zero when the
	 * allowance is used up and negative when execution exceeds the budget; callers treat both as
	 * nothing to lend.
	 */
	private int getTempoDisponivelParaEmprestimo(EtapaProjetoVO etapaProjetoVO, int tempoJaExecutado) throws Exception
	{
		/*
		 * Ve quanto tempo já foi emprestado e qual limite máximo e calcula saldo disponível para empréstimo.
		 */
		int tempoEtapa = TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
		int tempoJaEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTAREA())).intValue();
		int tempoMaximoEmprestar = TimeUtils.time2Minutes(etapaProjetoVO.getVLRSUPLEMENTA()).intValue();
		
		int tempoDisponivelEmprestimo = 0;
		if(tempoJaEmprestado < tempoMaximoEmprestar) // Ainda há limite para emprestar?
		{
			int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaProjetoVO.getVLRSUPLEMENTADOREA())).intValue();
			int tempoDisponivelEtapa =  tempoEtapa + tempoJaColetado - (tempoJaEmprestado + tempoJaExecutado);
			tempoDisponivelEmprestimo = Math.min(tempoMaximoEmprestar-tempoJaEmprestado, tempoDisponivelEtapa);			
		}
		
		return tempoDisponivelEmprestimo;
	}
	
	
	/**
	 * Creates a stage under the node's parent with NUMSEQ sequencia, attaching as children the
	 * rows accumulated in the other-services, team and predecessor datasources. Observers persist
	 * nothing while no stage number is in edition, so those rows are saved here. Returns the new
	 * NUMETAPA.
	 */
	private BigDecimal incluiEtapa(DefaultTreeNode noEtapa, int sequencia) throws Exception
	{
		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
		ProjetoUtils.validarEtapaPai(noEtapa.getTreeId(), noEtapa.getParentNodeId());		
		EtapaProjetoVO vo = (EtapaProjetoVO)this.dwfEntityFacade.getDefaultValueObjectInstance("EtapaProjeto", EtapaProjetoVO.class);

		ValueObjectManager.getSingleton().updateValueObject((DynamicVO)vo, (Map)noEtapa.getNodeInfo());
		vo.setNUMETAPAPAI(noEtapa.getParentNodeId());
		vo.setNUFAP(noEtapa.getTreeId());
		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));
		
		Collection servicos = dsv.getRowsCopy(this.dsvOutrosServicos);
		
		// NUMETAPA and the primary key are cleared on every child so each is created under the new
		// stage rather than under an existing one.
		for(Iterator ite = servicos.iterator(); ite.hasNext();)
		{
			DynamicVO servVO = (DynamicVO)ite.next();
			servVO.setProperty("NUMETAPA", null);
			servVO.setPrimaryKey(null);
		}
		
		vo.setServicoEtapa(servicos);
		
		Collection equipe = dsv.getRows(this.dsvEquipe);
		
		for(Iterator ite = equipe.iterator(); ite.hasNext();)
		{
			DynamicVO equipeVO = (DynamicVO)ite.next();
			equipeVO.setProperty("NUMETAPA", null);
			equipeVO.setPrimaryKey(null);
		}
		
		vo.setEquipeEtapa(equipe);

		Collection predecessoras = dsv.getRows(this.dsvEtapasPrecessoras);
		
		for(Iterator ite = predecessoras.iterator(); ite.hasNext();)
		{
			DynamicVO predecessoraVO = (DynamicVO)ite.next();
			predecessoraVO.setProperty("NUMETAPA", null);
			predecessoraVO.setPrimaryKey(null);
		}

		vo.setEtapaPredecessora(predecessoras);		
		vo = (EtapaProjetoVO)((DynamicVO)this.dwfEntityFacade.createEntity("EtapaProjeto", vo).getValueObject()).wrapInterface(EtapaProjetoVO.class);
		
		// After creation, the services and team datasources are reloaded with the persisted
		// children, and the history and order datasources are emptied.
		dsv.initialize(this.dsvOutrosServicos, vo.getServicoEtapa());
		dsv.initialize(this.dsvEquipe, vo.getEquipeEtapa());
		
		dsv.clear(this.dsvHistorico);
		dsv.clear(this.dsvOrdensServico);
		
		return vo.getNUMETAPA();
	}


	/**
	 * Throws unless the stage accepts supplements and collected plus requested minutes stays
	 * within VLRSUPLEMENTADO. Collected 90, limit 120 and a request of 60 give 150, which fails.
	 */
	private void validaEtapaSuplementavel(EtapaProjetoVO vo, int tempoAColetar) throws Exception
	{
		if(!"S".equals(vo.getSUPLEMENTADO()))
		{
			throw new MGEModelException("Etapa não pode ser suplementada.");
		}
		
		int tempoJaColetado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(vo.getVLRSUPLEMENTADOREA())).intValue();
		int tempoMaximoColetar = TimeUtils.time2Minutes(vo.getVLRSUPLEMENTADO()).intValue();
		
		if((tempoJaColetado + tempoAColetar) > tempoMaximoColetar)
		{
			throw new MGEModelException("Limite de horas a coletar atingido.");
		}
	}
	
	
	/**
	 * For a parent other than id 99999, refuses a parent that already has service orders.
	 * Otherwise it resets the parent's VALOR and all supplement values to zero and both supplement
	 * flags to 'N'.
	 */
	private void validarEtapaPai(DefaultTreeNode noEtapa) throws Exception
	{
		if(noEtapa.getParentNodeId().intValue() != 99999)
		{
			JdbcWrapper jdbcWrapper = null;
			
			try
			{
				jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper("EtapaProjeto");
		
				if(ProjetoUtils.etapaPossuiOrdemServico(noEtapa.getTreeId(), noEtapa.getParentNodeId(), jdbcWrapper))
				{
					throw new MGEModelException("A Etapa pai escolhida não é válida pois já possui Ordens de Serviço lançadas.");
				}
				
				PersistentLocalEntity parent = this.dwfEntityFacade.findEntityByPrimaryKey("EtapaProjeto", new Object[]{noEtapa.getTreeId(), noEtapa.getParentNodeId()});				
				EtapaProjetoVO parentVO = (EtapaProjetoVO)((DynamicVO)parent.getValueObject()).wrapInterface(EtapaProjetoVO.class);
	
				parentVO.setSUPLEMENTA("N");
				parentVO.setSUPLEMENTADO("N");
				
				parentVO.setVALOR(BigDecimalUtil.ZERO_VALUE);
				
				parentVO.setVLRSUPLEMENTA(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTADO(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTAREA(BigDecimalUtil.ZERO_VALUE);
				parentVO.setVLRSUPLEMENTADOREA(BigDecimalUtil.ZERO_VALUE);
				
				parent.setValueObject(parentVO);
			}
			finally
			{
				if(jdbcWrapper != null) jdbcWrapper.closeSession();			
			}
		}
	}
	
	
	/**
	 * Spreads each stage's allocated time evenly across its days into esforcoDia, one slot per day
	 * from inicio to fim. addEtapa calls must precede setDatas, which builds the array; stages
	 * added later are not counted until setDatas runs again.
	 */
	private class CronogramaFap
	{
		Collection etapas = new ArrayList();
		Timestamp fim;
		Timestamp inicio;
		double[] esforcoDia;
		int tempoDeCronograma;
		
		public CronogramaFap()
		{			
		}
		
		/**
		 * Stored as [minutes as Double, start, end].
		 */
		public void addEtapa(int tempoAlocado, Timestamp inicioEtapa, Timestamp fimEtapa)
		{
			etapas.add(new Object[]{new Double(tempoAlocado), inicioEtapa, fimEtapa});
		}
		
		/**
		 * Number of slots consumed until the running sum reaches esforco, capped at the array
		 * length: slots [100,100,100] with esforco 150 return 2.
		 */
		public int getDiaRelativoEsforco(int esforco)
		{
			int dia = 0;
			int max = this.esforcoDia.length;
			
			double somaEsforco = 0;
			
			while( (somaEsforco < esforco) && (dia < max))
			{
				somaEsforco += this.esforcoDia[dia++];
			}
			
			return dia;
		}

		/**
		 * Effort summed over the first dia slots and truncated to int: with [100,100,100], dia 2
		 * gives 200.
		 */
		public int getEsforcoRelativoDia(int dia)
		{
			double somaEsforco = 0;
			int max = this.esforcoDia.length;
			
						
			for(int i = 0; (i < dia) && (i < max); i++)
			{
				somaEsforco += this.esforcoDia[i];
			}			
			
			return (int)somaEsforco;
		}
		
		
		public void setDatas(Timestamp inicio, Timestamp fim)
		{
			this.inicio = inicio;
			this.fim = fim;
			
			this.montaCronograma();
		}

		private void montaCronograma()
		{
			this.tempoDeCronograma = TimeUtils.getDifference(this.inicio, this.fim) + 1;
			this.esforcoDia = new double[tempoDeCronograma];
						
			for(Iterator ite = etapas.iterator(); ite.hasNext();)
			{
				Object[] etapa = (Object[])ite.next();
								
				Timestamp inicioEtapa = (Timestamp)etapa[1];
				// Each stage spans getDifference + 1 slots, starting at its offset from inicio;
				// 300 minutes over 3 slots put 100 in each.
				int tempoEtapa = TimeUtils.getDifference(inicioEtapa, (Timestamp)etapa[2]) + 1;						 
				double mediaDia = ((Double)etapa[0]).doubleValue()/tempoEtapa;
				int dia = TimeUtils.getDifference(this.inicio, inicioEtapa);
				
				for(int i = 0; i < tempoEtapa; i++)
				{
					this.esforcoDia[dia++] += mediaDia; 
				}
			}
		}		
	}


	/**
	 * Writes team rows straight to EquipeEtapa while a stage is in edition; otherwise the rows
	 * stay only in the datasource until incluiEtapa saves them. The model session is fetched once,
	 * when ejbCreate builds the observer.
	 */
	private class EquipeVDSObserver implements DatasourceObserver
	{
		ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());
		
		public void beforeInsert(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());

			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				// The row is bound to the edited project and stage, and its key is cleared before
				// createEntity.
				DynamicVO vo = event.getVo();
				vo.setProperty("NUFAP", edicaoEtapa.getCodProjeto());
				vo.setProperty("NUMETAPA", edicaoEtapa.getNumeroEtapa());
				
				vo.setPrimaryKey(null);				
				dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)vo);
			}			
		}

		public void beforeRemove(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());
			
			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				DynamicVO vo = event.getVo();
				BigDecimal codProjeto = (BigDecimal)vo.getProperty("NUFAP");
				BigDecimal numEtapa = (BigDecimal)vo.getProperty("NUMETAPA");
				
				// Rows without a project or stage were never persisted, so their removal stays
				// inside the datasource.
				if(codProjeto == null || numEtapa == null) return;
				
				// A row from another project or stage aborts the removal.
				if( (codProjeto.intValue() != edicaoEtapa.getCodProjeto().intValue()) ||
					(numEtapa.intValue() != edicaoEtapa.getNumeroEtapa().intValue()) )
				{
					throw new IllegalStateException("Erro interno: O membro de equipe para deleção não é do Projeto/Etapa em edição."); 
				}
				
				BigDecimal codUsuario = (BigDecimal)vo.getProperty("CODUSU");
				BigDecimal codTipoFuncao = (BigDecimal)vo.getProperty("CODTIPFUNCAO");
								
				// Deletes by the four-part key: project, stage, user, function.
				dwfEntityFacade.removeEntity("EquipeEtapa", new Object[]{codProjeto, numEtapa, codUsuario, codTipoFuncao});
			}
		}

		public void beforeUpdate(DatasourceEvent event) throws Exception
		{
			// Rows cannot be edited; every update is rejected, so changes go through remove then
			// insert.
			throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
		}
	}
	
	
	/**
	 * Same write-through rule for predecessor rows, stored as EtapaPredecessora and deleted by
	 * (project, stage, NUMETAPAPRED).
	 */
	private class EtapasPredecessorasVDSObserver implements DatasourceObserver
	{
		ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());
		
		public void beforeInsert(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());

			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				DynamicVO vo = event.getVo();
				vo.setProperty("NUFAP", edicaoEtapa.getCodProjeto());
				vo.setProperty("NUMETAPA", edicaoEtapa.getNumeroEtapa());
				
				vo.setPrimaryKey(null);				
				dwfEntityFacade.createEntity("EtapaPredecessora", (EntityVO)vo);
			}			
		}

		public void beforeRemove(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());
			
			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				DynamicVO vo = event.getVo();
				BigDecimal codProjeto = (BigDecimal)vo.getProperty("NUFAP");
				BigDecimal numEtapa = (BigDecimal)vo.getProperty("NUMETAPA");
				
				if(codProjeto == null || numEtapa == null) return;
				
				if( (codProjeto.intValue() != edicaoEtapa.getCodProjeto().intValue()) ||
					(numEtapa.intValue() != edicaoEtapa.getNumeroEtapa().intValue()) )
				{
					throw new IllegalStateException("Erro interno: A Etapa predecessora para deleção não é do Projeto/Etapa em edição."); 
				}
								
				dwfEntityFacade.removeEntity("EtapaPredecessora", new Object[]{codProjeto, numEtapa, vo.getProperty("NUMETAPAPRED")});
			}
		}

		public void beforeUpdate(DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
		}
	}
	

	/**
	 * Same write-through rule for additional services, stored as ServicoEtapa and deleted by
	 * (project, stage, CODPROD).
	 */
	private class OutrosServicosVDSObserver implements DatasourceObserver
	{
		ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());
		
		public void beforeInsert(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());

			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				DynamicVO vo = event.getVo();
				vo.setProperty("NUFAP", edicaoEtapa.getCodProjeto());
				vo.setProperty("NUMETAPA", edicaoEtapa.getNumeroEtapa());
				
				vo.setPrimaryKey(null);				
				dwfEntityFacade.createEntity("ServicoEtapa", (EntityVO)vo);
			}			
		}

		public void beforeRemove(DatasourceEvent event) throws Exception
		{
			EdicaoEtapa edicaoEtapa = (EdicaoEtapa)this.session.getAttribute(EdicaoEtapa.class.getName());
			
			if(edicaoEtapa != null && edicaoEtapa.getNumeroEtapa() != null)
			{			
				DynamicVO vo = event.getVo();
				BigDecimal codProjeto = (BigDecimal)vo.getProperty("NUFAP");
				BigDecimal numEtapa = (BigDecimal)vo.getProperty("NUMETAPA");
				
				if(codProjeto == null || numEtapa == null) return;
				
				if( (codProjeto.intValue() != edicaoEtapa.getCodProjeto().intValue()) ||
					(numEtapa.intValue() != edicaoEtapa.getNumeroEtapa().intValue()) )
				{
					throw new IllegalStateException("Erro interno: O serviço adicional para deleção não é do Projeto/Etapa em edição."); 
				}
				
				BigDecimal codProd = (BigDecimal)vo.getProperty("CODPROD");
								
				dwfEntityFacade.removeEntity("ServicoEtapa", new Object[]{codProjeto, numEtapa, codProd});
			}
		}

		public void beforeUpdate(DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
		}
	}
    
    
    /**
     * Per-stage aggregates that getSinteseEtapas reads from its native query and looks up by stage
     * number while walking the tree.
     */
    private class RealizadoEtapa
    {
        private BigDecimal numEtapa;
        private BigDecimal totalComplementar;
        private BigDecimal totalConformidade;
        private Timestamp fimRealizado;
        private Timestamp inicioRealizado;
        
        
        public Timestamp getFimRealizado()
        {
            return fimRealizado;
        }
        
        
        public Timestamp getInicioRealizado()
        {
            return inicioRealizado;
        }
        
        
        public BigDecimal getNumEtapa()
        {
            return numEtapa;
        }
        
        
        public BigDecimal getTotalComplementar()
        {
            return totalComplementar;
        }
        
        
        public BigDecimal getTotalConformidade()
        {
            return totalConformidade;
        }
        
        
        public void setFimRealizado(Timestamp fimRealizado)
        {
            this.fimRealizado = fimRealizado;
        }
        
        
        public void setInicioRealizado(Timestamp inicioRealizado)
        {
            this.inicioRealizado = inicioRealizado;
        }
        
        
        public void setNumEtapa(BigDecimal numEtapa)
        {
            this.numEtapa = numEtapa;
        }
        
        
        public void setTotalComplementar(BigDecimal totalComplementar)
        {
            this.totalComplementar = totalComplementar;
        }
        
        
        public void setTotalConformidade(BigDecimal totalConformidade)
        {
            this.totalConformidade = totalConformidade;
        }        
    }
	
	
	/**
	 * For each visited node where treeNavigator.isOnPath(subTreeNodeId) holds, collects the stage
	 * number, its team rows and its extra services. Team rows are deduplicated by (user, function)
	 * and services by CODPROD, a later row replacing an earlier one.
	 */
	private class SintetizaEtapaVisitor implements NodeVisitor
	{
		private BigDecimal subTreeNodeId;
		private Collection numEtapas = new ArrayList();
		private Map equipe = new HashMap();
		private Map outrosServicos = new HashMap();
		private TreeNavigator treeNavigator;
	

		public SintetizaEtapaVisitor(BigDecimal subTreeNodeId)
		{
			this.subTreeNodeId = subTreeNodeId;			
		}
		
		public Map getEquipe()
		{
			return this.equipe;
		}


		public Collection getNumEtapas()
		{
			return this.numEtapas;
		}


		public Map getOutrosServicos()
		{
			return this.outrosServicos;
		}
		

		public void setTreeNavigator(TreeNavigator treeNavigator)
		{
			this.treeNavigator = treeNavigator;
		}		
		

		public void visitNode(DefaultTreeNode node, List path, int nivel)
		{
			// Wraps the node VO before the path check, so every visited node must carry a VO.
			EtapaProjetoVO etapaProjetoVO = (EtapaProjetoVO)node.getNodeVO().wrapInterface(EtapaProjetoVO.class);
			
			if(this.subTreeNodeId != null && treeNavigator.isOnPath(this.subTreeNodeId))
			{
				this.addEquipe(etapaProjetoVO.getEquipeEtapa());
				this.numEtapas.add(etapaProjetoVO.getNUMETAPA());
				this.addOutrosServico(etapaProjetoVO.getServicoEtapa());
			}			
		}
		    
        
        private void addEquipe(Collection equipeEtapa)
        {
            for(Iterator iter = equipeEtapa.iterator(); iter.hasNext();)
			{
				DynamicVO vo = (DynamicVO)iter.next();
				BigDecimal codUsu = (BigDecimal)vo.getProperty("CODUSU");
				BigDecimal codFuncao = (BigDecimal)vo.getProperty("CODTIPFUNCAO");
				
				// The key is built from the int values of CODUSU and CODTIPFUNCAO.
				EquipeKey equipeKey = new EquipeKey(codUsu.intValue(), codFuncao.intValue());
				
				this.equipe.put(equipeKey, vo);
			}
        }
        
        
        private void addOutrosServico(Collection outrosServicoEtapa)
        {
            for(Iterator iter = outrosServicoEtapa.iterator(); iter.hasNext();)
			{
				DynamicVO vo = (DynamicVO)iter.next();
				this.outrosServicos.put(vo.getProperty("CODPROD"), vo);
			}
		}
		
		
		/**
		 * Value key for the team map; two keys are equal when both ints match. hashCode hashes the
		 * text "codUsu:codFuncao", so equal keys hash alike.
		 */
		private class EquipeKey
		{
			private int codFuncao;
			private int codUsu; 
						
			public EquipeKey(int codUsu, int codFuncao)
			{
				this.codUsu = codUsu;
				this.codFuncao = codFuncao;				
			}
			
			public boolean equals(Object obj)
			{
				if(this == obj) return true;
				
				if(obj == null) return false;
				
				if(this.getClass() != obj.getClass()) return false;
				
				EquipeKey other = (EquipeKey)obj;
				
				if( (other.getCodUsu() != this.getCodUsu()) ||
				    (other.getCodFuncao() != this.getCodFuncao()) ) return false;
				    
				return true;
			}
	
			
			public int getCodFuncao()
			{
				return this.codFuncao;
			}
			
			
			public int getCodUsu()
			{
				return this.codUsu;
			}
			
			
			public int hashCode()
			{
				return new StringBuffer().append(this.codUsu).append(':').append(this.codFuncao).toString().hashCode();
			}
			
			
			public String toString()
			{
				return "" + this.codUsu + " - " + this.codFuncao;
			}			
		}
	}
	
	
	/**
	 * Rolls leaf figures up the stage tree in place. It loads executed minutes per stage and
	 * zeroes the parents' VALOR. It then adds each leaf's planned and executed minutes, dates and
	 * supplement values to every registered ancestor.
	 */
	private class SintetizadorEtapas
	{
		private Map processos = new HashMap();
		private Map tempoExecucaoPorEtapa = new HashMap();
		
		
		public SintetizadorEtapas()
		{
		}
		
		
		public void processar(DefaultTreeNode noRaizEtapa) throws Exception
		{
			// Executed minutes must be loaded before navigation, because each leaf reads them in
			// acumulaHorasProcesso.
			this.preparaTempoExecutado((BigDecimal)noRaizEtapa.getTreeId());
			
			TreeNavigator treeNavigator = new TreeNavigator(new NodeVisitor()
			{
				public void visitNode(DefaultTreeNode node, List path, int nivel)
				{
					DynamicVO vo = (DynamicVO)node.getNodeVO();
					
					if(vo != null)
					{						
						// Each VO gets a transient TEMPOGASTO of zero and TEMPODISPONIVEL null, so
						// a parent's TEMPOGASTO is already a number before leaves add to it.
						vo.setAceptTransientProperties(true);
						vo.setProperty("TEMPOGASTO", BigDecimalUtil.ZERO_VALUE);
						vo.setProperty("TEMPODISPONIVEL", null);
					}	
					
					if(node.getChildren().isEmpty())
					{
						acumulaHorasProcesso(node);
					}
					else
					{
						// Parents drop their own VALOR and are registered in processos. A leaf
						// updates only ancestors already registered, so the parents' sums come
						// from leaves alone.
						DynamicVO procVO = (DynamicVO)node.getNodeVO();
						
						if(procVO != null)
						{
							procVO.setProperty("VALOR", BigDecimalUtil.ZERO_VALUE);
						}
						
						processos.put(node.getNodeId(), node);
					}
					
				}
			});
			
			treeNavigator.navigate(noRaizEtapa);
		}
		
		
		/**
		 * Sets the leaf's TEMPOGASTO and TEMPODISPONIVEL, then climbs through processos updating
		 * each ancestor.
		 */
		private void acumulaHorasProcesso(DefaultTreeNode noEtapa)
		{
			BigDecimal curParentNodeId = noEtapa.getParentNodeId();
			DefaultTreeNode parentNode = null;
			
			EtapaProjetoVO parentVO = null;
			EtapaProjetoVO etapaVO = (EtapaProjetoVO)noEtapa.getNodeVO();
			
			if(etapaVO == null) return;
			int tempoEtapa = TimeUtils.time2Minutes(etapaVO.getVALOR()).intValue();
			Timestamp inicioCedo = etapaVO.getDTCEDOINIPREV();
			Timestamp fimCedo = etapaVO.getDTCEDOFIMPREV();
			Timestamp inicioTarde = etapaVO.getDTTARDEINIPREV();
			Timestamp fimTarde = etapaVO.getDTTARDEFIMPREV();
			
			boolean empresta = "S".equals(etapaVO.getSUPLEMENTA());
			boolean pegaEmprestado = "S".equals(etapaVO.getSUPLEMENTADO());
			int limiteEmpresta = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTA())).intValue();
			int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTAREA())).intValue();
			int limiteEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADO())).intValue();
			int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADOREA())).intValue();
			
			// Available time is VALOR plus collected minutes, minus lent and executed minutes; 600
			// + 60 − (120 + 300) = 240 for a leaf.
			int tempoExecEtapa = BigDecimalUtil.getValueOrZero((BigDecimal)this.tempoExecucaoPorEtapa.get(noEtapa.getNodeId())).intValue();
			
			((DynamicVO)etapaVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoExecEtapa));
			((DynamicVO)etapaVO).setProperty("TEMPODISPONIVEL", TimeUtils.minutes2Time(tempoEtapa + jaPegouEmprestado - (jaEmprestou + tempoExecEtapa)));
			
			while( (curParentNodeId != null) && ((parentNode = (DefaultTreeNode)processos.get(curParentNodeId)) != null) )
			{
				parentVO = (EtapaProjetoVO)parentNode.getNodeVO();
				
				if(parentVO != null)
				{
					// Ancestors keep the earliest starts and the latest finishes of both the early
					// and the late schedules among their leaves.
					if(inicioCedo != null && (parentVO.getDTCEDOINIPREV() == null || inicioCedo.before(parentVO.getDTCEDOINIPREV())))
					{
						parentVO.setDTCEDOINIPREV(inicioCedo);
					}

					if(inicioTarde != null && (parentVO.getDTTARDEINIPREV() == null || inicioTarde.before(parentVO.getDTTARDEINIPREV())))
					{
						parentVO.setDTTARDEINIPREV(inicioTarde);
					}

					if(fimCedo != null && (parentVO.getDTCEDOFIMPREV() == null || fimCedo.after(parentVO.getDTCEDOFIMPREV())))
					{
						parentVO.setDTCEDOFIMPREV(fimCedo);
					}
					
					if(fimTarde != null && (parentVO.getDTTARDEFIMPREV() == null || fimTarde.after(parentVO.getDTTARDEFIMPREV())))
					{
						parentVO.setDTTARDEFIMPREV(fimTarde);
					}
					
					// A lending leaf marks the ancestor as lending and adds its limit and lent
					// minutes; a borrowing leaf does the same for the collected values.
					if(empresta)
					{
						parentVO.setSUPLEMENTA("S");
						parentVO.setVLRSUPLEMENTA(TimeUtils.minutes2Time(TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTA())).intValue() + limiteEmpresta));
						parentVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue() + jaEmprestou));
					}
					
					if(pegaEmprestado)
					{
						parentVO.setSUPLEMENTADO("S");
						parentVO.setVLRSUPLEMENTADO(TimeUtils.minutes2Time(TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADO())).intValue() + limiteEmprestado));
						parentVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue() + jaPegouEmprestado));
					}
					
					// Planned and executed minutes add up, and the ancestor's TEMPODISPONIVEL is
					// recomputed from its running totals after each leaf.
					int tempoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVALOR())).intValue();
					tempoParent += tempoEtapa;
					
					int tempoGastoParent = TimeUtils.time2Minutes((BigDecimal)((DynamicVO)parentVO).getProperty("TEMPOGASTO")).intValue();
					tempoGastoParent += tempoExecEtapa;
					
					parentVO.setVALOR(TimeUtils.minutes2Time(tempoParent));
					((DynamicVO)parentVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoGastoParent));
					
					int jaEmprestouParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue();
					int jaPegouEmprestadoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue();
					
					((DynamicVO)parentVO).setProperty("TEMPODISPONIVEL", TimeUtils.minutes2Time(tempoParent + jaPegouEmprestadoParent - (jaEmprestouParent + tempoGastoParent)));
				}
				
				// The climb stops when the parent id is null or not registered.
				curParentNodeId = parentNode.getParentNodeId();
			}			
		}


		/**
		 * Executed minutes per stage for the project, counting only items with RETRABALHO 'N' and
		 * COBRAR 'N'. Stages without such items are absent from the map and read as zero.
		 */
		private void preparaTempoExecutado(BigDecimal codProjeto) throws Exception
		{
			JdbcWrapper conn = null;
			
			try
			{
				conn = dwfEntityFacade.getJdbcWrapper("ProjetoServico");
				NativeSql sql = new NativeSql(conn);
				StringBuffer buf = new StringBuffer();
				
				buf.append(" SELECT");
				buf.append(" ITE.NUMETAPA ,");
				buf.append(" SUM(ITE.TEMPGASTO)");
				buf.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
				buf.append(" WHERE ");
				buf.append(" OSE.NUFAP = ? AND");
				buf.append(" ITE.RETRABALHO = 'N' AND");
				buf.append(" ITE.COBRAR = 'N'");
				buf.append(" GROUP BY ITE.NUMETAPA");
				
				sql.addParameter(codProjeto);	
				ResultSet rset = sql.executeQuery(buf);
				
				// Cleared first so repeated processar calls do not keep figures from a previous
				// project.
				this.tempoExecucaoPorEtapa.clear();
				
				while(rset.next())
				{
					BigDecimal idEtapa = rset.getBigDecimal(1);
					BigDecimal tempoExecutadoMinutos = rset.getBigDecimal(2);
					
					this.tempoExecucaoPorEtapa.put(idEtapa, tempoExecutadoMinutos);
				}				
			}
			finally
			{
				if(conn != null) conn.closeSession();
			}
		}
	}
}
