/*
 * Records work entries ("apontamentos") as service orders with up to four shift items, together
 * with provisional expense titles, a vehicle-use record and employee time-clock entries. A session
 * bean whose handles to two virtual datasources are opened in ejbCreate, so every later method
 * depends on that call having run. The expense datasource is filled by getApontamento or
 * populateDSVApontamento, edited by the client under ApontamentoDespesasVDSObserver's rules, and
 * then written back as Financeiro titles by incluirAlterarApontamento. The expense configuration
 * lives in TSIPAR as comma-separated "CODTIPOPER:CODTIPTIT:CODNAT" triples, written by
 * confirmConfigApontamentos and read by ParseParamApontamento. Each public method opens its own
 * JapeSession, calls setupContext, and closes the session in finally.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.helpper.ApontamentoHelper;
import br.com.meldaria.mgeserv.model.utils.Apontamento;
import br.com.meldaria.mgeserv.model.vo.ApontamentoExecutanteVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFDataSet;
import br.com.meldaria.modelcore.util.DWFDataSet.DataSetEntry;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DWFVirtualDatasourceHandle;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DatasourceEvent;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource.DatasourceObserver;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ApontamentoFacadeBean extends AbstractMGEFacade implements SessionBean
{
	/**
	 * Guards the expense datasource: rows can only be edited, never added or removed, and an edit
	 * is refused once the row's AUTORIZADO is "S". That flag arrives on a row when
	 * carregaDSVDespesas copies an existing title into it.
	 */
	private class ApontamentoDespesasVDSObserver implements DatasourceObserver
	{
		@Override
		public void beforeInsert(DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Inclusão não disponível.");
		}

		@Override
		public void beforeRemove(DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Exclusão não disponível.");
		}

		@Override
		public void beforeUpdate(DatasourceEvent event) throws Exception
		{
			// A null row, or any AUTORIZADO other than exactly "S" (null, "N"), lets the update
			// through.
			DynamicVO vo = event.getVo();
			if (vo != null && "S".equals(vo.getProperty("AUTORIZADO")))
				throw new IllegalArgumentException("Título já liberado. Não pode ser alterado.");
		}
	}
	
	/**
	 * Observer for the configuration datasource: inserts and removals pass unchanged, and each
	 * update is post-processed before it is stored.
	 */
	private class ConfigApontamentoDespesasVDSObserver implements DatasourceObserver
	{
		@Override
		public void beforeInsert(DatasourceEvent event) throws Exception
		{
			// faz nada
		}
		
		@Override
		public void beforeRemove(DatasourceEvent event) throws Exception
		{
			// faz nada
		}
		
		@Override
		public void beforeUpdate(DatasourceEvent event) throws Exception
		{
			// DHTIPOPER is cleared before the row goes to the Financeiro DAO's
			// populateDeattachedValueObject, so the earlier value is not carried into that call.
			DynamicVO vo = event.getVo();
			vo.setProperty("DHTIPOPER", null);
			dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(vo, null, true);
		}
	}
	
	/**
	 * Turns the TSIPAR row with key SERVCONFGAPONTA into one Financeiro value object per
	 * configured expense, in the same text format that confirmConfigApontamentos writes.
	 */
	private class ParseParamApontamento {

		/**
		 * Both collaborators are passed in by the outer bean rather than read from its fields, and
		 * the JDBC session on jdbcWrapper is opened and closed here.
		 */
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbcWrapper;

		public ParseParamApontamento(EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper){
			this.dwfEntityFacade = dwfEntityFacade;
			this.jdbcWrapper = jdbcWrapper;
		}

		/**
		 * Example: TEXTO "10:2:300,11:2:301" yields two rows, CODTIPOPER 10 / CODTIPTIT 2 / CODNAT
		 * 300 and 11 / 2 / 301, in that order. If there is no SERVCONFGAPONTA row the result is an
		 * empty collection, while a row whose TEXTO is null raises an error.
		 */
		public Collection getDynamicVOFin() throws Exception {
			Collection dados = new ArrayList();
			try {
				jdbcWrapper.openSession();
				PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT CHAVE, TEXTO FROM TSIPAR WHERE CHAVE = ?");
				ps.setString(1, "SERVCONFGAPONTA");
				ResultSet rs = ps.executeQuery();
				if(rs.next()){
					String parametro = rs.getString("TEXTO");
					if(parametro == null){
						throw new IllegalArgumentException("Erro nas configurações de Apontamento, o valor do parâmetro de chave igual a 'SERVCONFGAPONTA' é obrigatório");
					}
					String[] configs = parametro.split(",");
					for(int i = 0; i < configs.length; i++){
						String[] values = configs[i].split(":");
						// Each entry starts from the entity's default instance, so fields the
						// triple does not set keep their defaults.
						DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
						financeiroVO.setProperty("CODTIPOPER", parseValue(values, 0));
						financeiroVO.setProperty("CODTIPTIT", parseValue(values, 1));
						financeiroVO.setProperty("CODNAT", parseValue(values, 2));
						dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(financeiroVO, null, false);
						dados.add(financeiroVO);
					}
				}
			} catch(Exception e){
				throw e;
			} finally {
				if(jdbcWrapper != null) jdbcWrapper.closeSession();
			}	
			return dados;
		}

		/**
		 * Returns null when the position is past the end of the split, or when the piece is blank.
		 * For example, "10:2" leaves CODNAT null, and "10::300" leaves CODTIPTIT null.
		 */
		private Object parseValue(String[] values, int pos) {
			Object result = null;
			if(pos < values.length){
				String value = StringUtils.getEmptyAsNull(values[pos]);
				result = (value != null) ? BigDecimalUtil.valueOf(value) : null;
			}
			return result;
		}
	}
	
	/**
	 * One name used twice: to open the expense datasource in ejbCreate and to find the matching
	 * ControleTela screen in addDataDSVApontamento.
	 */
	private static String NOME_DSV_DESPESAS = "dsvApontamentoDespesas";
	/**
	 * Per-bean handle keyed by the caller's authentication ID. It is set in ejbCreate and read by
	 * getApontamento, populateDSVApontamento and incluirAlterarFinanceiroApontamento.
	 */
	private DWFVirtualDatasourceHandle dsvApontamentoDespesas;
	private DWFVirtualDatasourceHandle dsvConfigApontamento;
	
	/**
	 * Keys of apontamentos are ItemOrdemServico primary keys mapped to the new LIBERADO value.
	 * Keys of financeiros are Financeiro primary keys mapped to the new AUTORIZADO value. Items
	 * are processed first, each one rebuilding its time-clock entry, then the titles; any failure
	 * rolls the whole call back.
	 */
	public void alterarLiberacoes(Map apontamentos, Map financeiros) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			// Marks the session as an apontamento operation, the same flag
			// incluirAlterarApontamento sets.
			JapeSession.putProperty("os.apontamento", Boolean.TRUE);
			setupContext();
			// Occurrence codes (CODOCOROS) listed in this parameter never get a time-clock entry,
			// even when released.
			Collection listaMotivosSemPonto = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("os.lista.motivos.nao.ponto"));
			//Altera os apontamentos.
			Iterator iter = apontamentos.entrySet().iterator();
			while (iter.hasNext())
			{
				Entry entry = (Entry) iter.next();
				EntityPrimaryKey key = (EntityPrimaryKey) entry.getKey();
				String status = (String) entry.getValue();
				//Busca o apontamento.
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", key);
				DynamicVO vo = (DynamicVO) entity.getValueObject();
				BigDecimal codMotivo = (BigDecimal) vo.getProperty("CODOCOROS");
				 
				DynamicVO voOs = (DynamicVO) vo.getProperty("OrdemServico");
				
				//Exclui o ponto
				excluirPonto(voOs, (BigDecimal) vo.getProperty("NUMITEM"));
				
				if ("S".equals(status) && !listaMotivosSemPonto.contains(codMotivo)){
					//Grava o ponto.
					//Pega os horários.
					if (jdbc == null)
					{
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
					}
					
					BigDecimal turno = (BigDecimal) vo.getProperty("TURNO");
					BigDecimal hrInicial = (BigDecimal) vo.getProperty("HRINICIAL");
					BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL");
					//Pega o código da empresa.
					DynamicVO atendenteVO = (DynamicVO) voOs.getProperty("Atendente");
					// getCodEmpFuncionario reads the JDBC session opened just above.
					BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) atendenteVO.getProperty("CODUSU"), jdbc);
					if (codEmp == null){
						throw new Exception("Não foi possível buscar a empresa do usuário " + atendenteVO.getProperty("NOMEUSU"));
					}
					//Pega o código do funcionário.
					BigDecimal codFunc = (BigDecimal) atendenteVO.getProperty("CODFUNC");
					if (codFunc == null){
						throw new Exception("O usuário " + atendenteVO.getProperty("NOMEUSU") + " não possui código de funcionário em seu cadastro.");
					}
					
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					// The format/parse round trip drops the time of day. A call at 14:30 becomes
					// midnight of the same day, which is how DTMOV is matched here and in
					// excluirPonto.
					Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp)voOs.getProperty("DHCHAMADA"))).getTime());
					// The clock key is company, employee, day, shift, and a final part that is
					// always zero here.
					EntityPrimaryKey keyPonto = new EntityPrimaryKey(new Object[]{codEmp, codFunc, dtMov, turno, BigDecimal.ZERO});
					DynamicVO pontoVO = null;
					try
					{
						//Tenta buscar o ponto.
						PersistentLocalEntity pontoEntity = dwfEntityFacade.findEntityByPrimaryKey("ControlePonto", keyPonto);
						pontoVO = (DynamicVO) pontoEntity.getValueObject();
						pontoVO.setProperty("ENTRADA", hrInicial);
						pontoVO.setProperty("SAIDA", hrFinal);
						pontoVO.setProperty("FALTA", "N");
						pontoEntity.setValueObject((EntityVO) pontoVO);
					}
					catch (FinderException e)
					{
						//Cria um lançamento de ponto novo.
						pontoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControlePonto");
						pontoVO.setProperty("CODEMP", codEmp);
						pontoVO.setProperty("CODFUNC", codFunc);
						pontoVO.setProperty("DTMOV", dtMov);
						pontoVO.setProperty("TURNO", turno);
						pontoVO.setProperty("ENTRADA", hrInicial);
						pontoVO.setProperty("SAIDA", hrFinal);
						dwfEntityFacade.createEntity("ControlePonto", (EntityVO) pontoVO);
					}
				}
				
				// LIBERADO is written only after the clock work succeeds, so an item whose
				// employee lookup fails keeps its old status when the call rolls back.
				vo.setProperty("LIBERADO", status);
				entity.setValueObject((EntityVO) vo);
			}
			//Altera os financeiros.
			Iterator iter2 = financeiros.entrySet().iterator();
			while (iter2.hasNext())
			{
				Entry entry = (Entry) iter2.next();
				EntityPrimaryKey key = (EntityPrimaryKey) entry.getKey();
				String status = (String) entry.getValue();
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", key);
				DynamicVO vo = (DynamicVO) entity.getValueObject();
				vo.setProperty("AUTORIZADO", status);
				entity.setValueObject((EntityVO) vo);
			}
		}
		catch (Exception x)
		{
			throwMGEModelExceptionRollingBack(x);
		}
		finally
		{
			// The JDBC session is closed before the JapeSession, and only when it was actually
			// opened.
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Saves the three integer parameters from data, then checks the configuration rows. Each row
	 * needs all three codes, and no CODTIPOPER/CODTIPTIT/CODNAT triple may repeat. The rows are
	 * then joined into the text read by ParseParamApontamento. Example: rows (10,2,300) and
	 * (11,2,301) become "10:2:300,11:2:301".
	 */
	public void confirmConfigApontamentos(Map data) throws MGEModelException
	{
		SessionHandle hnd = null;
		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
		ApontamentoHelper helper = new ApontamentoHelper();
		//Map compara os construtores de CODTIPOPER, CODTIPTIT e CODNAT, 
		//utilizado para validar se existe uma configuração duplicada.
		Map dados = new LinkedHashMap();
		try
		{
			hnd = JapeSession.open();
			setupContext();
			Collection vos = dsv.getRows(dsvConfigApontamento);
			//Salva parâmetro CODPROD
			saveParamInterio("SERVCODPRDAPT", (BigDecimal) data.get("codProd_apto"), "Produto para apontamento");
			saveParamInterio("SERVCODSERAPT", (BigDecimal) data.get("codServico_apto"), "Serviço para apontamentos");
			saveParamInterio("SERVCODMOTAPT", (BigDecimal) data.get("codMotivo"), "Motivo para apontamento");
 
			Iterator ite = vos.iterator();
			while(ite.hasNext()){
				DynamicVO vo = (DynamicVO) ite.next();
				
				BigDecimal codTipOperacao = (BigDecimal) vo.getProperty("CODTIPOPER");
				if(codTipOperacao == null){
					throw new MGEModelException("Código do Tipo de Operação inválido.");
				}
				BigDecimal codTipTitulo = (BigDecimal) vo.getProperty("CODTIPTIT");
				if(codTipTitulo == null){
					throw new MGEModelException("Código do Tipo de Título inválido.");
				}
				BigDecimal codNatureza = (BigDecimal) vo.getProperty("CODNAT");
				if(codNatureza == null){
					throw new MGEModelException("Código da Natureza inválido.");
				}
				String texto = codTipOperacao.toString();
				texto += ":" + codTipTitulo.toString();
				texto += ":" + codNatureza.toString();
				
				// A second row with the same triple, for example 10/2/300 again, stops the whole
				// save with a message naming its codes.
				if(!dados.containsKey(texto)){
					dados.put(texto, null);
				} else {
					StringBuffer buf = new StringBuffer("A configuração:\n");
					buf.append("TOP: ").append(vo.getProperty("CODTIPOPER")).append("\n");
					buf.append(" Natureza: ").append(vo.getProperty("CODNAT")).append("\n");
					buf.append(" Tipo de Título: ").append(vo.getProperty("CODTIPTIT"));
					buf.append(" está duplicada!");
					throw new MGEModelException(buf.toString());
				}
			}
			// With no configuration rows, linha stays null, and null is what the helper receives.
			String linha = null;
			Iterator ite1 = dados.entrySet().iterator();
			while(ite1.hasNext()){
				Entry entry = (Entry) ite1.next();
				if(linha == null){
					linha = (String) entry.getKey();
				} else {
					linha += "," + entry.getKey();
				}
			}
			helper.updateConfiguracaoApontamento(hnd, linha);
		}
		catch (Exception x)
		{
			// Errors are wrapped in a plain MGEModelException, without the rolling-back variant
			// used by the write methods.
			MGEModelException me = new MGEModelException(x);
			throw me;
		}
		finally
		{			
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		//Faz nada.
	}

	/**
	 * Needs an open JapeSession for initialize and for opening the datasources. Both handles are
	 * keyed by the caller's authentication ID and get their observers here, so the edit rules
	 * apply from the start.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			initialize(authInfo);
			DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			dsvConfigApontamento = dsv.open("dsvConfigApontamento", authInfo.getAuthenticationID());
			dsvApontamentoDespesas = dsv.open(NOME_DSV_DESPESAS, authInfo.getAuthenticationID());
			dsv.setDatasourceObserver(dsvApontamentoDespesas, new ApontamentoDespesasVDSObserver());
			dsv.setDatasourceObserver(dsvConfigApontamento, new ConfigApontamentoDespesasVDSObserver());
		}
		catch (Exception x)
		{
			throwCreationException(x);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		//Faz nada.
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		//Faz nada.
	}

	/**
	 * Deletes a whole apontamento: the financial titles, the time-clock entries of all shifts, the
	 * vehicle records, and the service order itself. All checks that can refuse come before any
	 * deletion in this method, and a refusal from excluirFinanceiroApontamento is rolled back.
	 */
	public void excluirApontamento(Map dados) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			
			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			// A NUMOS whose integer part is zero (for example 0.5) is also rejected.
			if (numOs == null || numOs.intValue() == 0)
				throw new IllegalArgumentException("Número da O.S. Não Informado");
			
			//Pega a ordem de serviço.
			PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOs);
			DynamicVO voOs = (DynamicVO) entity.getValueObject();
			Iterator ite = ((Collection) voOs.getProperty("ItemOrdemServico")).iterator();
			while (ite.hasNext())
			{
				DynamicVO voItem = (DynamicVO) ite.next();
				// A single released shift blocks deleting the whole order, and the message names
				// that shift's TURNO.
				if ("S".equals(voItem.getProperty("LIBERADO")))
					throw new IllegalStateException("Ordem de Serviço já liberada! Não pode ser excluida. Turno liberado " + voItem.getProperty("TURNO"));
			}
			
			excluirFinanceiroApontamento((BigDecimal) voOs.getProperty("NUMOS"));

			// A null item number makes excluirPonto cover every shift of the order.
			excluirPonto(voOs, null);

			// Removes the vehicle map from the caller's map before passing it on.
			Map dadosVeiculo = (Map) dados.remove("veiculo");
			excluirControleVeiculo(voOs, dadosVeiculo);
		
			// The order is removed last, after its dependent records.
			entity.remove();
		}
		catch (Exception x)
		{
			throwMGEModelExceptionRollingBack(x);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Besides building the Apontamento from the order, its shift items and the first vehicle
	 * record, this call reloads the expense datasource. The configured expenses are filled with
	 * the order's existing titles, which is the state incluirAlterarFinanceiroApontamento later
	 * writes back.
	 */
	public Apontamento getApontamento(BigDecimal numOs, BigDecimal numItem) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{

			hnd = JapeSession.open();
			setupContext();
			// The session property is set before the finders below run.
			JapeSession.putProperty("os.ignora.finderlisterner.subos", Boolean.TRUE);
			
			DynamicVO voOs = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[] { numOs }).getValueObject();
			
			FinderWrapper finderItens = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", new Object[] { numOs });
			Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
			//Buscar financeiros.
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUMOS = ? ", new Object[] { numOs });
			Collection listaFin = dwfEntityFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);

			carregaDSVDespesas(listaFin);

			
			// incluirAlterarControleVeiculo always saves NUMITEM zero, so a numItem of zero is
			// what finds the record it writes. Only the first match is used.
			finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? and this.NUMITEM = ?", new Object[] { numOs, numItem });
			Collection controleVeiculo = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			DynamicVO voControleVeiculo = null;
			if (controleVeiculo.size() > 0)
			{
				voControleVeiculo = (DynamicVO) controleVeiculo.iterator().next();
			}
			
			Apontamento apontamento = new Apontamento(voOs, voControleVeiculo, itens);

			return apontamento;
		}
		catch(Exception e){
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{

			JapeSession.close(hnd);

		}
	}

	/**
	 * A status of "L" keeps released items only, "N" keeps the rest, and any other value
	 * (including null) applies no release filter. Items with TEMPGASTO zero or below are always
	 * left out.
	 */
	public Collection getApontamentosPorExecutante(BigDecimal codExecutante, BigDecimal numeroContrato, Timestamp dtInicio, Timestamp dtFinal, String status) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			// Placeholders are bound in order: executant, contract, start date, end date.
			StringBuffer buf = new StringBuffer("this.CODUSU = ? and OrdemServico->NUMCONTRATO = ? and this.INICEXEC between ? and ? and this.TEMPGASTO > 0 ");
			if ("L".equals(status))
			{
				buf.append(" and this.LIBERADO = 'S'");
			}
			else if ("N".equals(status))
			{
				buf.append(" and this.LIBERADO <> 'S'");
			}

			FinderWrapper finder = new FinderWrapper("ItemOrdemServico", buf.toString(), new Object[] { codExecutante, numeroContrato, dtInicio, dtFinal });

			return dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}
		catch(Exception e){
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists project titles between the two dates, using the same RECDESP -1 and PROVISAO 'S' that
	 * incluirAlterarFinanceiroApontamento writes. status filters AUTORIZADO the same way
	 * getApontamentosPorExecutante filters LIBERADO.
	 */
	public Collection getFinanceiroPorProjeto(BigDecimal numeroProjeto, Timestamp dtInicio, Timestamp dtFinal, String status, Collection ordensServico) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			
			StringBuffer buf = new StringBuffer("this.RECDESP = -1 and this.PROVISAO = 'S' and this.CODPROJ = ? and this.DTNEG between ? and ?");

			
			// Arguments are collected in placeholder order, so the optional order list must be
			// appended last, after the status clause, which adds no argument.
			Collection args = new ArrayList();
			args.add(numeroProjeto);
			args.add(dtInicio);
			args.add(dtFinal);
			
			if ("L".equals(status))
			{
				buf.append(" and this.AUTORIZADO = 'S'");
			}
			else if ("N".equals(status))
			{
				buf.append(" and this.AUTORIZADO <> 'S'");
			}
			
			// A null or empty order collection adds no NUMOS filter at all, rather than matching
			// nothing.
			if (ordensServico != null && !ordensServico.isEmpty()){
				buf.append(" and this.NUMOS inCollection[]");
				args.add(ordensServico);
			}

			FinderWrapper finder = new FinderWrapper("Financeiro", buf.toString(), args.toArray());
			return dwfEntityFacade.findByDynamicFinderAsVO(finder);
		}
		catch(Exception e){
			MGEModelException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Uses the project's lowest NUMCONTRATO, then totals TEMPGASTO and counts items per executant
	 * for that contract between the dates. An optional filter restricts the totals to one
	 * executant.
	 */
	public Collection getResumoExecutantesPorProjeto(BigDecimal codProjeto, Timestamp dtInicio, Timestamp dtFinal, BigDecimal codExecutante) throws MGEModelException
	{
		Collection result = null;
		
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(codProjeto);
		
			ResultSet rset;
			rset = sql.executeQuery("SELECT NUMCONTRATO FROM TCSCON WHERE CODPROJ = ? ORDER BY NUMCONTRATO");
			
			// A project with no contract fails with a message instead of returning an empty list.
			if (!rset.next()){
				throw new MGEModelException("Não foi encontrado Contrato para o Projeto '" + codProjeto + "'.");
			}
				
			BigDecimal numeroContrato = rset.getBigDecimal(1);
			
			result = new ArrayList();

			//Totaliza o tempo gasto e a quantidade de apontamentos por executante.
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" ITE.CODUSU,");
			buf.append(" USU.NOMEUSU,");
			buf.append(" SUM(ITE.TEMPGASTO),");
			buf.append(" COUNT(ITE.NUMITEM)");
			buf.append(" FROM TCSITE ITE");
			buf.append(" INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU)");
			buf.append(" INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
			buf.append(" WHERE");
			buf.append(" OSE.NUMCONTRATO = ? AND");
			buf.append(" ITE.INICEXEC BETWEEN ? AND ? AND");
			buf.append(" ITE.TEMPGASTO > 0");
			if (codExecutante != null){
				buf.append(" AND ITE.CODUSU = ?");
			}
			buf.append(" GROUP BY ITE.CODUSU,USU.NOMEUSU");
			
			// The project code from the first query is still bound, so it must be cleared before
			// binding contract, dates and the optional executant in that order.
			sql.cleanParameters();
			sql.addParameter(numeroContrato);
			sql.addParameter(dtInicio);
			sql.addParameter(dtFinal);
			if (codExecutante != null){
				sql.addParameter(codExecutante);
			}
			
			rset = sql.executeQuery(buf);
			
			Class voClass = ApontamentoExecutanteVO.class;
			ValueObjectManager voManager = ValueObjectManager.getSingleton();
			while (rset.next())
			{	
				ApontamentoExecutanteVO vo = (ApontamentoExecutanteVO) voManager.getValueObjectProxy(voClass);
				vo.setCodExecutante(rset.getBigDecimal(1));
				vo.setNomeExecutante(rset.getString(2));
				// TEMPGASTO holds minutes (see buildItemVO), so the sum is turned back into the
				// hour format used by HRINICIAL and HRFINAL.
				vo.setTotalHoras(TimeUtils.minutes2Time(rset.getBigDecimal(3)));
				vo.setNumeroContrato(numeroContrato);
				vo.setQtdApontamentos(rset.getBigDecimal(4));
				
				result.add(vo);
			}
		}
		catch(Exception e){
			MGEModelException me = new MGEModelException(e);
			throw me;
		}
		finally
		{
			JapeSession.close(hnd);
			// The JapeSession is closed first here, then the JDBC session.
			if(jdbcWrapper != null) jdbcWrapper.closeSession();			
		}	
		
		return result;

	}

	/**
	 * A NUMOS above zero means edit, otherwise a new order is created. The order is saved first
	 * because the titles and the vehicle record need its NUMOS. The titles come from the expense
	 * datasource rows, and the final NUMOS is written back into dados for the caller.
	 */
	public void incluirAlterarApontamento(Map dados) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			
			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			boolean ehAlteracao = numOs != null && numOs.intValue() > 0;
			
			//Pega o parceiro do usuário logado.
			BigDecimal codParcUsuario = getUsuarioVO().getCODPARC();
			// The logged user's partner becomes CODPARC of every title, so a missing one stops the
			// call before anything is written.
			if (codParcUsuario == null || codParcUsuario.intValue() == 0){
				throw new MGEModelException("O código do parceiro e obrigatório no cadastro do usuário.");
			}
			// Removed before the remaining entries of dados are copied onto the order value
			// object.
			Map dadosVeiculo = (Map) dados.remove("veiculo");
			
			//Diz que é um apontamento.
			JapeSession.putProperty("os.apontamento", Boolean.TRUE);
			
			//Carrega a ordem de serviço ou cria uma nova.
			DynamicVO voOs = incluirAlterarOsApontamento(dados);
			
			//Carrega/Alt/Cria os financeiros.
			BigDecimal numContrato = (BigDecimal) voOs.getProperty("NUMCONTRATO");
			// The contract supplies CODEMP and CODPROJ for the titles.
			DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", numContrato);
			
			incluirAlterarFinanceiroApontamento(voOs, contratoVO, codParcUsuario); 
				
			//Inclui/altera o controle de veículo.
			incluirAlterarControleVeiculo(voOs, dadosVeiculo, ehAlteracao);
			
			//Devolve o número da ordem de serviço.
			dados.put("NUMOS", voOs.getProperty("NUMOS"));
		}
		catch (Exception x)
		{
			throwMGEModelExceptionRollingBack(x);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the configuration rows from ApontamentoHelper into the configuration datasource and
	 * returns them under the key "dsvConfigApontamento". Later edits pass through
	 * ConfigApontamentoDespesasVDSObserver and are saved by confirmConfigApontamentos.
	 */
	public Map initializeConfigApontamentos() throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		Map result = new HashMap();
		
		ApontamentoHelper helper = new ApontamentoHelper();
		try
		{
			hnd = JapeSession.open();
			setupContext();
			DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			dsv.initialize(dsvConfigApontamento, helper.getConfiguracaoApontamento(hnd));
			result.put("dsvConfigApontamento", dsv.getRows(dsvConfigApontamento));
			return result;
		}
		catch (Exception x)
		{
			MGEModelException me = new MGEModelException(x);
			throw me;
		}
		finally
		{
			JapeSession.close(hnd);
			if(jdbcWrapper != null) jdbcWrapper.closeSession();			
		}
	}
	
	public void pingModule()
	{
		return;
	}

	
	/**
	 * Fills the expense datasource with the configured expenses only, with no existing titles
	 * merged in. Compare carregaDSVDespesas, used by getApontamento.
	 */
	public void populateDSVApontamento() throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();
			ParseParamApontamento parseParamApontamento = new ParseParamApontamento(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
			Collection despesasParam = parseParamApontamento.getDynamicVOFin();
			addDataDSVApontamento(despesasParam);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException
	{
		ctx = sessionContext;
	}

	/**
	 * Replaces the expense datasource rows. When a ControleTela named like the datasource exists,
	 * the data set entry for this user and screen number is also cleared and refilled with the
	 * same rows; with no such screen, only the datasource changes.
	 */
	private void addDataDSVApontamento(Collection data) throws Exception
	{
		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
		dsv.initialize(dsvApontamentoDespesas, data);
		FinderWrapper finder = new FinderWrapper("dd.ControleTela", "controleTela.nome = ?", new Object[] { NOME_DSV_DESPESAS });
		Collection telas = coreEntityFacade.findByDynamicFinderAsVO(finder);
		
		if (telas != null && !telas.isEmpty()){
			ControleTelaVO telaVO = (ControleTelaVO) telas.iterator().next();
			DataSetEntry entry = DWFDataSet.getSingleton().getEntry(authInfo.getAuthenticationID(), telaVO.getNumero());
			entry.clear();
			entry.addRows(data);
		}
	}

	/**
	 * Handles one shift map. A null map on an edit deletes that shift's existing item, while a
	 * null map on a new order does nothing. Otherwise the map is completed with derived fields and
	 * applied to the existing item for the shift, or to a new default item, which is then added to
	 * listItens.
	 */
	private void buildItemVO(Collection listItens, Map item, Map dados, int turno, BigDecimal codProd, BigDecimal codServ, BigDecimal codUsu) throws Exception
	{
		// Recomputed from dados instead of passed in, with the same rule as
		// incluirAlterarOsApontamento: NUMOS present and above zero.
		boolean ehAlteracao = dados.get("NUMOS") != null && ((BigDecimal) dados.get("NUMOS")).intValue() > 0;
		if (item == null)
		{
			if (ehAlteracao)
			{
				FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND TURNO = ?", new Object[] { dados.get("NUMOS"), BigDecimalUtil.valueOf(turno) });
				dwfEntityFacade.removeByCriteria(finder);
			}
		}
		else
		{
			//Converte todos os tempos para minutos.
			long minInicial = TimeUtils.time2Minutes((BigDecimal) item.get("HRINICIAL")).longValue();
			long minFinal = TimeUtils.time2Minutes((BigDecimal) item.get("HRFINAL")).longValue();
			// Example: if time2Minutes gives 480 for HRINICIAL and 720 for HRFINAL, TEMPGASTO is
			// 240 minutes.
			long total = minFinal - minInicial;
			item.put("TEMPGASTO", BigDecimalUtil.valueOf(total));
			
			item.put("CODPROD", codProd);
			item.put("CODSERV", codServ);
			item.put("CODUSU", codUsu);
			item.put("TURNO", BigDecimalUtil.valueOf(turno));
			
			//Converte a hora final para Timestamp.
			Timestamp dataApontamento = (Timestamp) item.get("DHPREVISTA");
			// INICEXEC is DHPREVISTA unchanged. TERMEXEC is built from DHPREVISTA's day plus
			// HRFINAL's displayable time, so both fall on the same day.
			item.put("INICEXEC", dataApontamento);
			String strTermExec = new SimpleDateFormat("dd/MM/yyyy").format(dataApontamento) + " " + TimeUtils.getDisplayableTime((BigDecimal) item.get("HRFINAL"));
			item.put("TERMEXEC", TimeUtils.buildTimestamp(strTermExec));
			
			//Status concluida.
			item.put("CODSIT", BigDecimalUtil.ZERO_VALUE);
				
			//Procura o item se existir.
			DynamicVO voItem = null;
			// On an edit, the existing item for this order and shift is reused so its key
			// persists, and only the first match is taken. New orders get COBRAR and RETRABALHO
			// "N"; edited ones keep their stored values unless the map carries them.
			if (ehAlteracao)
			{
				FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND TURNO = ?", new Object[] { dados.get("NUMOS"), BigDecimalUtil.valueOf(turno) });
				Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!itens.isEmpty()){
					voItem = (DynamicVO) itens.iterator().next();
				}
			}
			else
			{
				item.put("COBRAR", "N");
				item.put("RETRABALHO", "N");
			}
				
			if (voItem == null){
				voItem = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemOrdemServico");
			}
	
			ValueObjectManager.getSingleton().updateValueObject(voItem, item);
			
			//Adiciona o item na lista de itens.
			listItens.add(voItem);
		}
	}

	/**
	 * Builds the expense rows shown for an order. Each configured expense receives the values of
	 * the order's title with the same CODNAT, and configured expenses without a title stay
	 * unfilled. Titles whose CODNAT is not configured are left out, and the row order follows the
	 * parameter.
	 */
	private void carregaDSVDespesas(Collection litaFinancieroVOs) throws Exception
	{					
		
		//Carrega os financeiros em um mapa pela natureza.
		Map financeirosPorNat = new HashMap();
		Iterator iter = litaFinancieroVOs.iterator();
		while (iter.hasNext())
		{
			FinanceiroVO vo = (FinanceiroVO)iter.next();
			// If two titles share a CODNAT, the later one in the collection replaces the earlier
			// one in the map.
			financeirosPorNat.put(vo.getCODNAT(), vo);
		}
		
		//Pega as despesas da configuração.
		ParseParamApontamento parseParamApontamento = new ParseParamApontamento(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
		Collection despesasParam = parseParamApontamento.getDynamicVOFin();
		
		Collection despesasComValor = new ArrayList(); 
		Iterator iter1 = despesasParam.iterator();
		while (iter1.hasNext())
		{
			DynamicVO vo = (DynamicVO) iter1.next();
			
			BigDecimal codNatureza = (BigDecimal) vo.getProperty("CODNAT");
			FinanceiroVO voComValor = (FinanceiroVO) financeirosPorNat.get(codNatureza);
			if (voComValor != null)
			{
				////Joga o valor atrelado ao dynamicvo (parâmetro).
				ValueObjectManager.getSingleton().copyValueObject(voComValor, vo);
			}
			
			//Adiciona despesa no virtual datasource.
			despesasComValor.add(vo);
		}
		
		//Adiciona a despesa e os financeiros no virtual datasource.
		addDataDSVApontamento(despesasComValor);
	}

	/**
	 * Deletes every ControleVeiculo row of the order, whatever its NUMITEM.
	 */
	private void excluirControleVeiculo(DynamicVO voOs, Map dados) throws Exception
	{
		FinderWrapper finder = null;
		finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? ", new Object[] {voOs.getProperty("NUMOS")}) ;
		dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Removes the order's titles one by one and stops at the first authorized one. Titles removed
	 * before it are undone only by the caller's rollback.
	 */
	private void excluirFinanceiroApontamento(BigDecimal numOS) throws Exception
	{
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUMOS = ?", new Object[] { numOS });
		Collection fins = dwfEntityFacade.findByDynamicFinder(finder);
		Iterator iter = fins.iterator();
		while (iter.hasNext())
		{
			PersistentLocalEntity entity = (PersistentLocalEntity) iter.next();
			DynamicVO voFin = (DynamicVO) entity.getValueObject();
			if ("S".equals(voFin.getProperty("AUTORIZADO")))
				throw new IllegalStateException("Não é possível excluir este apontamento, pois o mesmo possui financeiros liberados.");
			entity.remove();
		}
	}

	/**
	 * Finds the clock entries of the order's attendant for the call day whose TURNO matches one of
	 * the order's items, or only item numItem when it is given. Each entry is removed, unless the
	 * employee has a later clock entry; in that case it is kept but zeroed and marked as an
	 * absence.
	 */
	private void excluirPonto(DynamicVO cabVO, BigDecimal numItem) throws MGEModelException
	{
		JdbcWrapper jdbcWrapper = null;
		try
		{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer();
			buf.append(" this.CODEMP = ? AND");
			buf.append(" this.CODFUNC = ? AND");
			buf.append(" this.DTMOV = ? AND");
			// The EXISTS clause ties a clock entry to the order through the shift number: only
			// turns used by the order's items (or by the given item) are matched.
			buf.append(" EXISTS(SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = ? AND ");
			if (numItem != null)
				buf.append(" ITE.NUMITEM = ? AND ");
			buf.append(" ITE.TURNO = this.TURNO)");
			
			//Pega código da empresa.
			DynamicVO executanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { cabVO.getProperty("CODATEND") });
			BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) executanteVO.getProperty("CODUSU"), jdbcWrapper);
			if (codEmp == null)
				throw new MGEModelException("Não foi possível identificar a empresa do usuário " + executanteVO.getProperty("NOMEUSU"));
			
			//Pega código do funcionário.
			BigDecimal codFun = (BigDecimal) executanteVO.getProperty("CODFUNC");
			if (codFun == null)
				throw new MGEModelException("O código do funcionário deve ser informado no cadastro do usuário " + executanteVO.getProperty("NOMEUSU"));
	
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// The time of day is dropped as in alterarLiberacoes, so DTMOV compares against
			// midnight of the call day.
			Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp) cabVO.getProperty("DHCHAMADA"))).getTime());
	
			// The arguments must follow the placeholders: company, employee, day, order number,
			// and then the item only when the item clause was added.
			Object[] params = null;
			if (numItem != null)
			{
				params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS"), numItem };
			}
			else
			{
				params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS") };
			}
			
			FinderWrapper pontoFinder = new FinderWrapper("ControlePonto", buf.toString(), params);
			// Highest shift first. With shifts 1 and 2 and nothing on later days, shift 2 is
			// checked first, and if its removal is visible to the query, shift 1 can be removed
			// too instead of only being zeroed.
			pontoFinder.setOrderBy("this.TURNO DESC");
			
			// Prepared once per call: company and employee are bound here, while the day and shift
			// are bound again for each entry inside the loop.
			PreparedStatement pstmPosterior = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TFPPON WHERE CODEMP = ? AND CODFUNC = ? AND ( (DTMOV > ?) OR (DTMOV = ? AND TURNO > ?) )");
			pstmPosterior.setBigDecimal(1, codEmp);
			pstmPosterior.setBigDecimal(2, codFun);
			
			//Tenta buscar o ponto.
			try
			{
				Collection c = dwfEntityFacade.findByDynamicFinder(pontoFinder);
				Iterator ite = c.iterator();
				while (ite.hasNext())
				{
					PersistentLocalEntity pontoEntity = (PersistentLocalEntity) ite.next();
					DynamicVO pontoVO = (DynamicVO) pontoEntity.getValueObject();
					
					//Verifica se existe lançamentos posteriores.
					pstmPosterior.setTimestamp(3, dtMov);
					pstmPosterior.setTimestamp(4, dtMov);
					pstmPosterior.setBigDecimal(5, (BigDecimal) pontoVO.getProperty("TURNO"));
					// "Later" means a later day, or the same day with a higher shift.
					if (pstmPosterior.executeQuery().next())
					{
						pontoVO.setProperty("ENTRADA", BigDecimalUtil.ZERO_VALUE);
						pontoVO.setProperty("SAIDA", BigDecimalUtil.ZERO_VALUE);
						pontoVO.setProperty("FALTA", "S");
						pontoEntity.setValueObject((EntityVO) pontoVO);
					}
					else
					{
						pontoEntity.remove();
					}
				}
			}
			catch (ObjectNotFoundException ignored)
			{
				//Não tem nada a ser feito.
			}
		}
		catch(Exception e){
			MGEModelException.throwMe(e);
		}
		finally
		{
			if(jdbcWrapper != null) jdbcWrapper.closeSession();			
		}
		
	}

	/**
	 * Uses the first contact found for the partner. A partner with no contact stops the save.
	 */
	private BigDecimal getCodContato(BigDecimal codParceiro) throws Exception
	{
		FinderWrapper finderWrapper = new FinderWrapper("Contato", "this.CODPARC = ?", new Object[] { codParceiro });
		Collection contatos = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		if (contatos.size() == 0)
			throw new MGEModelException("Não foi encontrado contato para esse parceiro");
		DynamicVO contatoVO = (DynamicVO) contatos.iterator().next();
		return (BigDecimal) contatoVO.getProperty("CODCONTATO");
	}
	
	/**
	 * First it takes the user's own CODEMP, provided an employee row with the user's CODFUNC
	 * exists in that company. Otherwise it takes the lowest company where that CODFUNC has
	 * SITUACAO 1. Example: a user in company 1 whose active employee rows are in companies 3 and 5
	 * gets 3. With no match either way, null is returned and the callers report it. The caller
	 * owns the JDBC session, which must already be open.
	 */
	private BigDecimal getCodEmpFuncionario(BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws MGEModelException
	{
		BigDecimal codEmp = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT USU.CODEMP");
			sql.append(" FROM TSIUSU USU ");
			sql.append(" INNER JOIN TFPFUN FUN ");
			sql.append(" ON (FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP)");
			sql.append(" WHERE");
			sql.append(" USU.CODUSU = ?");
	
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(sql.toString());
			ps.setBigDecimal(1, codUsu);
			
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				codEmp = rs.getBigDecimal(1);
			}
			else
			{
				//Limpa o sql e buscar pela menor empresa.
				sql.delete(0, sql.length());
				sql.append(" SELECT MIN(FUN.CODEMP)");
				sql.append(" FROM TSIUSU USU INNER JOIN TFPFUN FUN ON (FUN.CODFUNC = USU.CODFUNC)");
				sql.append(" WHERE");
				sql.append(" USU.CODUSU = ? AND");
				sql.append(" FUN.SITUACAO = 1");
				
				//Recriando o preparer statment.
				ps = jdbcWrapper.getPreparedStatement(sql.toString());
				ps.setBigDecimal(1, codUsu);
				rs = ps.executeQuery();
				// MIN always yields one row, so when nothing matches getBigDecimal reads null and
				// null is returned.
				if (rs.next()){
					codEmp = rs.getBigDecimal(1);
				}
			}
		}
		catch(Exception e){
			MGEModelException.throwMe(e);
		}
		
		return codEmp;
	}

	/**
	 * The bank account of the title comes from the partner record.
	 */
	private BigDecimal getContaUsuApontamento(BigDecimal codParceiro) throws Exception
	{
		DynamicVO voParceiro = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParceiro }).getValueObject();
		return (BigDecimal) voParceiro.getProperty("CODCTABCOINT");
	}

	/**
	 * Does nothing unless CODVEICULO is given. On an edit, all earlier vehicle rows of the order
	 * are deleted first, so each save leaves exactly one record, always with NUMITEM zero.
	 */
	private void incluirAlterarControleVeiculo(DynamicVO voOs, Map dados, boolean ehAlteracao) throws Exception
	{
		BigDecimal codVeiculo = (BigDecimal) dados.get("CODVEICULO");

		if (codVeiculo == null)
			return;
		
		if (ehAlteracao)
		{
			FinderWrapper finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? ", new Object[] {voOs.getProperty("NUMOS")}) ;
			dwfEntityFacade.removeByCriteria(finder);
		}
		
		DynamicVO voVeiculo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Veiculo", new Object[] { codVeiculo }).getValueObject();
		BigDecimal kmSaida = (BigDecimal) dados.get("KMSAIDA");
		BigDecimal kmChegada = (BigDecimal) dados.get("KMCHEGADA");
		// Checked only when both kilometre values are present.
		if (kmChegada != null && kmSaida != null && kmChegada.compareTo(kmSaida) < 0)
		{
			throw new MGEModelException("KM final não pode ser menor que KM inicial.");
		}
		
		DynamicVO voControleVeiculo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleVeiculo");
		// The times come from the first item that the order's item collection yields.
		DynamicVO voItem = (DynamicVO) ((Collection) voOs.getProperty("ItemOrdemServico")).iterator().next();

		ValueObjectManager.getSingleton().updateValueObject(voControleVeiculo, dados);
		//As minutos da hora inicial.
		Timestamp data = (Timestamp) voOs.getProperty("DHCHAMADA");
		long dataSaida = TimeUtils.clearTime(data.getTime());
		BigDecimal minSaida = TimeUtils.time2Minutes((BigDecimal) voItem.getProperty("HRINICIAL"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dataSaida);
		// Example: if time2Minutes gives 480 for HRINICIAL, DHSAIDA is the call day at midnight
		// plus 480 minutes, computed in the default time zone.
		calendar.add(Calendar.MINUTE, minSaida.intValue());
		dataSaida = calendar.getTimeInMillis();
		
		long dataChegada = TimeUtils.clearTime(data.getTime());
		BigDecimal minChegada = TimeUtils.time2Minutes((BigDecimal) voItem.getProperty("HRFINAL"));
		calendar.setTimeInMillis(dataChegada);
		calendar.add(Calendar.MINUTE, minChegada.intValue());
		dataChegada = calendar.getTimeInMillis();
		
		voControleVeiculo.setProperty("DHSAIDA", new Timestamp(dataSaida));
		voControleVeiculo.setProperty("DHCHEGADA", new Timestamp(dataChegada));
		voControleVeiculo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		
		String proprio = (String) voVeiculo.getProperty("PROPRIO");
		// Only a vehicle whose PROPRIO is exactly "S" gets OBSERVACAO cleared.
		if ("S".equals(proprio))
		{
			//Limpar se o veículo for proprio.
			voControleVeiculo.setProperty("OBSERVACAO", "");
		}
		
		voControleVeiculo.setProperty("NUMOS", voOs.getProperty("NUMOS"));
		voControleVeiculo.setProperty("NUMITEM", BigDecimalUtil.ZERO_VALUE);
		
		//Salva o controle de veículo.
		dwfEntityFacade.createEntity("ControleVeiculo", (EntityVO) voControleVeiculo);
	}

	/**
	 * Writes one Financeiro title per expense datasource row. A row with NUFIN is an existing
	 * title: it is refused if already authorized, or if it is no longer a provision. A positive
	 * VLRDESDOB creates or updates the title, while zero or null removes an existing provision,
	 * and a new row with zero is simply skipped.
	 */
	private void incluirAlterarFinanceiroApontamento(DynamicVO voOs, DynamicVO contratoVO, BigDecimal codParcUsuario) throws Exception
	{
		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
		Collection dados = dsv.getRows(dsvApontamentoDespesas);
		Timestamp dataHora = (Timestamp) voOs.getProperty("DHCHAMADA");
		//Limpa sem nenhuma informação(sem horário; minutos e segundos).
		Timestamp data = new Timestamp(TimeUtils.clearTime( dataHora.getTime()));
		Iterator iter = dados.iterator();
		while (iter.hasNext())
		{
			DynamicVO voFinDsv = (DynamicVO) iter.next();
	
			boolean ehAlteracao = voFinDsv.getProperty("NUFIN") != null;
			
			if (ehAlteracao && "S".equals(voFinDsv.getProperty("AUTORIZADO")))
				throw new Exception("Título já autorizado, não pode ser modificado: " + voFinDsv.getProperty("NUFIN"));
			
			BigDecimal vlrDesdob = BigDecimalUtil.getValueOrZero((BigDecimal) voFinDsv.getProperty("VLRDESDOB"));
				
			PersistentLocalEntity finEntity = null;
			
			FinanceiroVO voFin = null;
			// Null counts as zero. Any positive amount, even 0.01, is saved.
			if (vlrDesdob.floatValue() > 0)
			{
				//Grava o título financeiro.
				if (ehAlteracao)
				{
					finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { voFinDsv.getProperty("NUFIN") });
					voFin = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
					
					//Verificando se o financeiro é provisão.
					if ("N".equals(voFin.getPROVISAO()))
					{
						throw new Exception("Título não é mais provisão, não pode ser modificado: " + voFinDsv.getProperty("NUFIN"));
					}
					//Joga as alterações.
					ValueObjectManager.getSingleton().copyValueObject(voFinDsv, (DynamicVO) voFin);
				}
				else
				{
					//Cria uma nova instância do financeiro.
					voFin = (FinanceiroVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
					//Joga as alterações.
					ValueObjectManager.getSingleton().copyValueObject(voFinDsv, (DynamicVO) voFin);
					//Entidade nova.
					voFin.setNUFIN(null);
					((DynamicVO) voFin).setPrimaryKey(null);
				}
				
				// Fields below are set whatever the row holds, so company, project, partner,
				// dates, provision flag, user, cost centre and account always come from the
				// contract, the logged user and the order.
				voFin.setCODEMP((BigDecimal) contratoVO.getProperty("CODEMP"));
				voFin.setCODPARC(codParcUsuario);
				voFin.setDHMOV(dataHora);
				voFin.setDTNEG(data);
				voFin.setDTVENC(data);
				voFin.setPROVISAO("S");
				voFin.setRECDESP(BigDecimalUtil.valueOf(-1L));
				((DynamicVO)voFin).setProperty("NUMOS",voOs.getProperty("NUMOS"));
				voFin.setCODUSU(getUsuarioVO().getCODUSU());
				voFin.setCODCENCUS(getUsuarioVO().getCODCENCUSPAD());
				voFin.setCODPROJ((BigDecimal) contratoVO.getProperty("CODPROJ"));
				//Conta do usuário.
				voFin.setCODCTABCOINT(getContaUsuApontamento(getUsuarioVO().getCODPARC()));
				
				// Only a missing NUMNOTA is defaulted to zero; an existing one is kept.
				if (voFin.getNUMNOTA() == null){
					voFin.setNUMNOTA(BigDecimalUtil.ZERO_VALUE);
				}
				
				if (ehAlteracao)
				{
					finEntity.setValueObject(voFin);
				}
				else
				{
					dwfEntityFacade.createEntity("Financeiro", voFin);
				}
			}
			else
			{
				//Alteração, remove a provisão.
				if (ehAlteracao)
				{
					finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { voFinDsv.getProperty("NUFIN") });
					voFin = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
					//Verificando se o financeiro é provisão.
					if ("N".equals(voFin.getPROVISAO()))
					{
						throw new Exception("Título não é mais provisão, não pode ser removido: " + voFinDsv.getProperty("NUFIN"));
					}
					finEntity.remove();
				}
			}
		}
	}

	/**
	 * Validates the header, builds up to four shift items, and saves the order, either creating it
	 * or updating the one with the given NUMOS. After saving, the employee's vacation is checked
	 * for the call day; a vacation hit throws after the save, and the caller's rollback undoes it.
	 * The JDBC session opened here serves the employee and vacation queries.
	 */
	private DynamicVO incluirAlterarOsApontamento(Map dados) throws Exception
	{		
		//Variáveis/Constantes
		JdbcWrapper jdbc = null;
		ApontamentoHelper helper = new ApontamentoHelper();
		try{
			//Valida o Data.
			
			if (dados.get("DHCHAMADA") == null){
				throw new MGEModelException("Data do apontamento deve ser informada.");
			}
			//Valida Contrato
			if (dados.get("NUMCONTRATO") == null){
				throw new MGEModelException("Número do contrato deve ser informada.");
			}
				
			//Valida Localidade
			String localidade = StringUtils.getEmptyAsNull((String) dados.get("CIDADE"));
			if (localidade == null){
				throw new MGEModelException("Localidade deve ser informada.");
			}
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
					
			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			boolean ehAlteracao = numOs != null && numOs.intValue() > 0;
			
			DynamicVO voOs = null;
			PersistentLocalEntity osEntity = null;
			if (ehAlteracao)
			{
				osEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[] { numOs });
				voOs = (DynamicVO) osEntity.getValueObject();
			}
					
			//Verifica se existe o parâmetro CODPROD.
			BigDecimal codProd = helper.getParamInterio("SERVCODPRDAPT");
			//Verifica o código do serviço.
			BigDecimal codServ = helper.getParamInterio("SERVCODSERAPT");
			
			if (codProd == null){
				throw new Exception("O parâmetro \"SERVCODPRDAPT\" deve ser informado!");
			}
				
			if (codServ == null){
				throw new Exception("O parâmetro \"SERVCODSERAPT\" deve ser informado!");
			}
					
			// An edit keeps the order's original attendant, while a new order uses the logged
			// user, and the shift items take this user too.
			BigDecimal codUsu = ehAlteracao ? (BigDecimal) voOs.getProperty("CODATEND") : getUsuarioVO().getCODUSU();
			
			//Carrega os itens da ordem de serviço.
			Map turno1 = (Map) dados.remove("turno1");
			Map turno2 = (Map) dados.remove("turno2");
			Map turno3 = (Map) dados.remove("turno3");
			Map turno4 = (Map) dados.remove("turno4");
			//SubOS -> Sub Ordem de Serviços para cada turno. 
			Collection subOSs = new ArrayList();
			
			buildItemVO(subOSs, turno1, dados, 1, codProd, codServ, codUsu);
			buildItemVO(subOSs, turno2, dados, 2, codProd, codServ, codUsu);
			buildItemVO(subOSs, turno3, dados, 3, codProd, codServ, codUsu);
			buildItemVO(subOSs, turno4, dados, 4, codProd, codServ, codUsu);
			
			// Turns removed on an edit are already deleted by buildItemVO at this point, but the
			// check still requires at least one turn to remain.
			if (subOSs.isEmpty())
				throw new IllegalArgumentException("Pelo menos um turno deve ser informado no apontamento!");
			
			dados.put("CODATEND", codUsu);
			dados.put("CODUSURESP", codUsu);
			// The contact is looked up for the order's CODPARC from dados, not for the user's
			// partner.
			dados.put("CODCONTATO", getCodContato((BigDecimal) dados.get("CODPARC")));
			dados.put("SITUACAO", "F");
			dados.put("DESCRICAO", "Apontamento");
			dados.put("CODCOS", BigDecimalUtil.ZERO_VALUE);
			dados.put("CIDADE", localidade);
			
			if (voOs == null){
				voOs = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemServico");
			}

			dados.put("ItemOrdemServico", subOSs);
			ValueObjectManager.getSingleton().updateValueObject(voOs, dados);

			if (ehAlteracao)
			{
				osEntity.setValueObject((EntityVO) voOs);
			}
			else
			{
				osEntity = dwfEntityFacade.createEntity("OrdemServico", (EntityVO) voOs);
			}

			// Read back from the entity so the saved NUMOS and related values such as Atendente
			// are available to the caller.
			voOs = (DynamicVO) osEntity.getValueObject();

			//Não deixa incluir caso funcionário esteja em férias.
			//Pega o código da empresa.
			DynamicVO atendenteVO = (DynamicVO) voOs.getProperty("Atendente");
			BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) atendenteVO.getProperty("CODUSU"), jdbc);
			if (codEmp == null){
				throw new Exception("Não foi possível buscar a empresa do usuário " + atendenteVO.getProperty("NOMEUSU"));
			}
			//Pega o código do funcionário.
			BigDecimal codFunc = (BigDecimal) atendenteVO.getProperty("CODFUNC");
			if (codFunc == null){
				throw new Exception("O usuário " + atendenteVO.getProperty("NOMEUSU") + " não possui código de funcionário em seu cadastro.");
			}
							
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp) voOs.getProperty("DHCHAMADA"))).getTime());
			verificaFuncionarioEmFerias(codEmp, codFunc, dtMov, jdbc);
			
			return voOs;
		}finally{
			if(jdbc != null){
				jdbc.closeSession();
			}
		}
			
	}
	
	/**
	 * Updates INTEIRO when the key already exists and otherwise inserts through the helper. A null
	 * valor is written as given. Each call opens and closes its own JDBC session.
	 */
	private void saveParamInterio(String chave, BigDecimal valor, String descricao) throws Exception{
		JdbcWrapper jdbcWrapper = null;
		ApontamentoHelper helper = new ApontamentoHelper();
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = null;
			if(helper.existeParametro(chave, jdbcWrapper)){
				ps = jdbcWrapper.getPreparedStatement("UPDATE TSIPAR SET INTEIRO = ? WHERE CHAVE = ?");
				ps.setBigDecimal(1, valor);
				ps.setString(2, chave);
				ps.executeUpdate();
			} else {
				helper.incluirParametro(chave, valor, descricao, jdbcWrapper);		
			}
		}
		catch (Exception e){
			MGEModelException.throwMe(e);
		}
		finally{
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Refuses the date when it falls in a vacation period, from DTSAIDA inclusive to DTSAIDA +
	 * NUMDIASFER exclusive, so the day the sum gives is already allowed. The caller's JDBC session
	 * must be open.
	 */
	private void verificaFuncionarioEmFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, JdbcWrapper jdbcWrapper) throws Exception
	{
		//Verifica se a data cai dentro de um período de férias do funcionário.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT 1 FROM TFPFER");
		sql.append("  WHERE CODEMP = ? AND CODFUNC = ?");
		sql.append("  AND   ? >= DTSAIDA AND  ? < (DTSAIDA + NUMDIASFER)");
		
		PreparedStatement ps = jdbcWrapper.getPreparedStatement(sql.toString());
		ps.setBigDecimal(1, codEmp);
		ps.setBigDecimal(2, codFunc);
		ps.setTimestamp(3, dtMov);
		ps.setTimestamp(4, dtMov);
		
		ResultSet rs = ps.executeQuery();
		
		if(rs.next()){
			// The employee name is looked up only to word the error message.
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { codEmp, codFunc });
			String nomeFuncionario = (String) vo.getProperty("NOMEFUNC");
			
			throw new Exception("Funcionário: " + nomeFuncionario +" em férias, lançamento não permitido.");
		}
	}

}
