/*
 * Wraps the ItemOrdemServico entity of the entity facade behind the EJB local and local-home
 * interfaces. A single instance answers finder and create calls, and each call hands back a new
 * ItemAdapter whose japeEntity holds one row. validarItem is the main entry point. It loads the OS
 * header, recomputes tempgasto and termexec on the caller's ItemVO through atualizaTemposItem,
 * then checks the item against an order, a FAP or a contract, depending on which of those
 * identifiers the header carries. Each helper query opens its own JdbcWrapper and closes it in
 * finally. Blocking problems leave as exceptions, most of them passed through
 * AppException.throwMe, and non-blocking notices go to ThreadMessage.
 */
package com.meldaria.model.entities.japeadapters;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.sla.SLAUtil;
import br.com.meldaria.mgeserv.model.sla.SuspensaoFechamentoSLA;
import br.com.meldaria.mgeserv.model.utils.OrdemServicoUtil;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.ConflitoAgendamentoException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ValidadorOSItem;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.util.ThreadMessage;
import com.meldaria.model.apps.servico.ValidacaoBO;
import com.meldaria.model.entities.bmp.CabecalhoLocal;
import com.meldaria.model.entities.bmp.CabecalhoLocalHome;
import com.meldaria.model.entities.bmp.ContratoLocalHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.bmp.ParceiroLocalHome;
import com.meldaria.model.entities.bmp.PedidoLocal;
import com.meldaria.model.entities.bmp.PedidoLocalHome;
import com.meldaria.model.entities.bmp.ProdutoLocalHome;
import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.pk.PedidoPK;
import com.meldaria.model.entities.pk.ProdutoPK;
import com.meldaria.model.entities.vo.CabecalhoInfoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.PedidoVO;
import com.meldaria.model.entities.vo.ProdutoVO;
import com.meldaria.model.exceptions.AtrasoException;
import com.meldaria.model.exceptions.FaturadoException;
import com.meldaria.model.exceptions.FechamentoException;
import com.meldaria.model.exceptions.SemServicoException;
import com.meldaria.model.exceptions.TempoExcedidoException;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Adapter para a entidade ItemOrdemServico
 * @see ItemLocal,ItemVO,ItemPK,ItemLocalHome Entidades relacionadas
 */
public class ItemAdapter extends Adapter implements ItemLocal,ItemLocalHome{

	/** Campos irmão */
	private static Map<String, String> externalFields = new HashMap<String, String>();
	static {
		// Each key is a property name seen by callers, and each value is a path through related
		// entities (OrdemServico, Executante, Produto and so on). The base Adapter gets the whole
		// map from getExternalFields, so a new related column needs one more entry here.
		externalFields.put("dhprevistaOS", "OrdemServico.DTPREVISTA");
		externalFields.put("dhchamada", "OrdemServico.DHCHAMADA");
		externalFields.put("codparc", "OrdemServico.CODPARC");
		externalFields.put("descricao", "OrdemServico.DESCRICAO");
		externalFields.put("codatend", "OrdemServico.CODATEND");
		externalFields.put("situacao", "OrdemServico.SITUACAO");
		externalFields.put("codUsuResp", "OrdemServico.CODUSURESP");
		externalFields.put("nuFap", "OrdemServico.NUFAP");
		externalFields.put("nomeUsu","Executante.NOMEUSU");
		externalFields.put("nomeUsuRem","ExecutanteRemetente.NOMEUSU");
		externalFields.put("grupoExecutante","Executante.CODGRUPO");
		externalFields.put("grupoAtendente","OrdemServico.Atendente.CODGRUPO");
		externalFields.put("grupoResponsavel","OrdemServico.Responsavel.CODGRUPO");
		externalFields.put("nomeParc", "OrdemServico.Parceiro.NOMEPARC");
		externalFields.put("descProd","Produto.DESCRPROD");
		externalFields.put("descOcoros","OcorrenciaOS.DESCROCOROS");
		externalFields.put("descStatus","SituacaoSubOs.DESCRICAO");
	}//static

	/** Callback de deploy */
	public static void bindToJNDI() throws Exception {
		// The bound instance has no japeEntity and works only as the home, because getEJBLocalHome
		// returns the instance itself.
		Context ctx = new InitialContext();
		ItemAdapter inst = new ItemAdapter();
		// The name must match the one removed in unbindToJNDI, or a redeploy would find the old
		// binding still in place.
		ctx.bind("ejb/ItemLocal", inst);
	}//bindToJNDI

	/** Callback de undeploy */
	public static void unbindToJNDI() throws Exception {
		Context ctx = new InitialContext();
		ctx.unbind("ejb/ItemLocal");
	}//unbindToJNDI

	/** Create baseado em ValueObject */
	@Override
	public ItemLocal create(ItemVO vo) throws CreateException {
		// Builds the row from the facade's default value object, overlays the fields from the
		// ItemVO, and returns a fresh adapter around the created entity. The home instance that
		// receives the call is left unchanged.
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO japeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemOrdemServico");
			fillDynamicVO(vo,japeVO);
			// fillDynamicVO may have copied a NUMITEM from the VO, so it is cleared after that
			// copy and not before.
			japeVO.setProperty("NUMITEM", null); //garante o autoincremento
			ItemAdapter adp = new ItemAdapter();
			adp.japeEntity = dwfFacade.createEntity("ItemOrdemServico",(EntityVO) japeVO);
			return adp;
		}catch (Exception e) {
			// The message is copied and initCause keeps the original stack, so callers that catch
			// only CreateException still see the underlying facade error.
			CreateException error = new CreateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}//create

	/** FindAll */
	public Collection findAll() throws FinderException {
		return findAll("ItemOrdemServico");
	}//findAll

	/** Agenda */
	@Override
	public Collection findByAtendente(Date dataInicial, Date dataFinal, int codOcorrencia, BigDecimal codUsuario, int action, BigDecimal codGrupo) throws FinderException {
		// The code 5 makes aplicaFiltroAgenda filter on the OS attendant (CODATEND), 6 on the item
		// executor and 8 on the OS responsible user.
		return aplicaFiltroAgenda(dataInicial,dataFinal,codOcorrencia,codUsuario,action,5,codGrupo);
	}//findByAtendente

	/** FindByCriteria*/
	@Override
	public Collection findByCriteria(String criteria) throws FinderException {
		// The criteria string is used as the whole where clause with an empty parameter array, so
		// it must not contain '?' placeholders.
		return findGeneric(criteria,new Object[] {});
	}//findByCriteria

	/** Agenda */
	@Override
	public Collection findByExecutante(Date dataInicial,Date dataFinal, int codOcorrencia, BigDecimal codUsuario, int action, BigDecimal codGrupo) throws FinderException {
		return aplicaFiltroAgenda(dataInicial,dataFinal,codOcorrencia,codUsuario,action,6,codGrupo);
	}//findByExecutante

	/** FindByOs */
	@Override
	public Collection findByNumOs(int numOs) throws FinderException {
		// The int is turned into BigDecimal because the facade compares NUMOS as a numeric column
		// value.
		return findGeneric("this.NUMOS = ?",new Object[]{BigDecimalUtil.valueOf(numOs)});
	}//findByNumOs

	/** FindByPK */
	@Override
	public ItemLocal findByPrimaryKey(ItemPK pk) throws FinderException {
		try {
			// The key array order is NUMOS then NUMITEM, the same order that getPrimaryKey reads
			// back from the EntityPrimaryKey values.
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ItemOrdemServico",new Object[] {BigDecimalUtil.valueOf(pk.numos),BigDecimalUtil.valueOf(pk.numitem)});
			ItemAdapter adp = new ItemAdapter();
			adp.japeEntity = entity;
			return adp;
		}catch (Exception e) {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}//findByPrimaryKey

	/** Agenda */
	@Override
	public Collection findByResponsavel(Date dataInicial, Date dataFinal, int codOcorrencia, BigDecimal codUsuario, int action, BigDecimal codGrupo) throws FinderException {
		return aplicaFiltroAgenda(dataInicial,dataFinal,codOcorrencia,codUsuario,action,8,codGrupo);
	}//findByResponsavel

	/** Itens executados pelo usuário no período */
	@Override
	public Collection findExecutadas(Date dataInicial, Date dataFinal, int codUsuario) throws FinderException {
		Collection parans = new ArrayList();
		StringBuffer sql = new StringBuffer();
		// Both limits go through TimeUtils.clearTime, and both comparisons on INICEXEC are
		// inclusive.
		Timestamp dtIni = new Timestamp(TimeUtils.clearTime(dataInicial.getTime()));
		Timestamp dtFin = new Timestamp(TimeUtils.clearTime(dataFinal.getTime()));
		sql.append("this.INICEXEC >= ?");
		sql.append(" AND this.INICEXEC <= ?");
		sql.append(" AND this.CODUSU = ?");
		parans.add(dtIni);
		parans.add(dtFin);
		parans.add(BigDecimalUtil.valueOf(codUsuario));
		// The three parameters are added in the same order as the three placeholders above.
		return findGeneric(sql.toString(),parans.toArray());
	}//findExecutadas

	/** FindGeneric */
	@Override
	public Collection findGeneric(String where,Object[] params) throws FinderException {
		// Every generic finder in this class queries the ItemOrdemServico entity and passes null
		// as the last argument.
		return findGeneric("ItemOrdemServico",where,params,null);
	}//findGeneric

	/** GetEJBLocalHome attribute */
	public EJBLocalHome getEJBLocalHome() throws EJBException {
		return this;
	}//getEJBLocalHome

	/** Retorna o NUNOTA da requisição associada */
	@Override
	public BigDecimal getNumeroRequisicao(ItemVO itemVO) throws AppException {
		// Looks up the TCSFAT row of origin 'R' for this OS and item. It returns the NUNOTA of the
		// first row, or null when none exists. numos and numitem must both be filled.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(itemVO.numos.getData());
			nativeSQL.addParameter(itemVO.numitem.getData());
			ResultSet rs = nativeSQL.executeQuery("SELECT NUNOTA FROM TCSFAT WHERE NUMOS = ? AND NUMITEM = ? AND ORIGEM = 'R'");
			if(!rs.next()){
				return null;
			}else{
				return rs.getBigDecimal(1);
			}
		}catch (Exception e) {
			AppException.throwMe(e);
			return null;
		}finally {
			// The session is closed on every path, including the early return with null and the
			// exception path.
			JdbcWrapper.closeSession(jdbc);
		}
	}//getNumeroRequisicao

	@Override
	public Object getPrimaryKey() throws EJBException {
		EntityPrimaryKey japeKey = (EntityPrimaryKey) japeEntity.getPrimaryKey();
		// Converts the facade key back into an ItemPK, with position 0 as numos and position 1 as
		// numitem, the same layout findByPrimaryKey uses.
		return ItemPK.getInstance(((BigDecimal)japeKey.getValues()[0]).intValue(),((BigDecimal)japeKey.getValues()[1]).intValue());
	}//getPrimaryKey

	/** GetValueVO method */
	@Override
	public GenericVO getValueObject() {
		return fillGenericVO(ItemVO.class);
	}//getValueObject

	/** Retorna o total de tempo gasto em serviços */
	@Override
	public int totalServicoRealizado(int nuNota,int grupoDeServicos, int tipoConformidade) throws AppException {
		// Returns the total TEMPGASTO, in minutes as stored, of the service items of every OS tied
		// to nuNota. The service group and the conformity type filter which items count. An empty
		// result gives 0.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			Collection params = new ArrayList();
			// montaQuerySomaServicoRealizado fills params while it builds the text, so the SQL
			// must be appended before the collection is bound on the next line.
			nativeSQL.appendSql(montaQuerySomaServicoRealizado(params,grupoDeServicos,tipoConformidade,String.valueOf(nuNota)));
			nativeSQL.addParameter(params);
			ResultSet rs = nativeSQL.executeQuery();
			if(!rs.next()){
				return 0;
			}else{
				return rs.getInt(1);
			}
		}catch (Exception e) {
			AppException.throwMe(e);
			return 0;
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}//totalServicoRealizado

	/** Monta a query de soma do tempo gasto em serviços */
	public static String montaQuerySomaServicoRealizado(Collection params,int grupoDeServicos, int tipoConformidade,String filtroNota) throws Exception {
		// Builds the SQL text and appends the bind values to params, in placeholder order.
		// filtroNota goes into the text as written, not as a parameter, so it must already be a
		// valid SQL number.
		StringBuffer sql = new StringBuffer();
		BigDecimal codGrupoServ = new BigDecimal(grupoDeServicos);
		// If the GrupoProduto row is analytic, the service group must equal the code. Otherwise
		// every group from the code up to, but not including, the next level from
		// MGEUtils.getProximoNivel matches, so all subgroups under the mask are included.
		DynamicVO grupoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("GrupoProduto",new Object[] {codGrupoServ});
		sql.append("SELECT nullValue(SUM(TCSITE.TEMPGASTO),0) FROM TCSOSE , TCSITE , TGFPRO ");
		sql.append(" WHERE TCSOSE.NUNOTA = "+filtroNota+" AND TCSITE.NUMOS = TCSOSE.NUMOS AND ");
		sql.append(" TCSITE.CODSERV = TGFPRO.CODPROD ");
		sql.append(" AND ");
		if(grupoVO.asBoolean("ANALITICO")){
			sql.append(" TGFPRO.CODGRUPOPROD = ? ");
			params.add(codGrupoServ);
		}else{
			BigDecimal proximoNivel = MGEUtils.getProximoNivel(MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto"),codGrupoServ);
			sql.append(" (TGFPRO.CODGRUPOPROD >= ? AND TGFPRO.CODGRUPOPROD < ?)");
			params.add(codGrupoServ);
			params.add(proximoNivel);
		}
		// The two placeholders are COBRAR and RETRABALHO, in that order, and the switch below
		// supplies their values.
		sql.append(" AND TCSITE.TEMPGASTO IS NOT NULL AND TCSITE.COBRAR = ? ");
		sql.append(" AND   TCSITE.RETRABALHO = ? ");
		// Case 0 binds N,N, case 1 binds N,S and case 2 binds S,N. Any other value throws, and by
		// then params already holds the group values.
		switch (tipoConformidade) {
			case 0:
				params.add("N");
				params.add("N");
				break;
			case 1:
				params.add("N");
				params.add("S");
				break;
			case 2:
				params.add("S");
				params.add("N");
				break;
			default:
				throw new AppException("Tipo de conformidade inválido :"+tipoConformidade);
		}//case
		return sql.toString();
	}//montaQuerySomaServicoRealizado

	/** Método de validação de inclusão ou atualização */
	@Override
	public void validarItem(ItemVO itemVO) throws FaturadoException, TempoExcedidoException, AppException {
		// Each step depends on the ones before it. The header must be loaded first because the
		// date, block, negotiation and contract checks read it. atualizaTemposItem must run before
		// validarPorPedido, validarPorFap and validarPorContrato, because they read the tempgasto
		// it writes into itemVO.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The JDBC session opened here wraps the whole validation and is closed after the Jape
			// handle is released in finally.
			jdbc.openSession();
			// numos must be present, because its intValue is taken here.
			CabecalhoInfoVO cabecalhoVO = getCabecalho(itemVO.numos.getData().intValue());
			//ValidaCodServ
			BigDecimal codServ = itemVO.codserv.getData();
			//ValidaMetodologiaPreVenda
			ValidadorOSItem.validarServicoMetodologiaPreVenda(codServ);
			//ValidaDataPrevistaItem
			checarDataPrevista(itemVO,cabecalhoVO);
			//ValidacaoBO.verificarBloqueio
			BigDecimal numContrato = cabecalhoVO.numcontrato.getData();
			// The partner and contract block check runs before any time checks, so a blocked
			// partner fails even if the item's times are correct.
			new ValidacaoBO().verificarBloqueio(cabecalhoVO.codparc.getData(),numContrato);
			BigDecimal nuNota = cabecalhoVO.nunota.getData();
			BigDecimal nuFap = cabecalhoVO.nuFap.getData();
			// Null identifiers become 0, so one comparison covers both a missing and a zero note,
			// contract or FAP.
			int intNuNota = nuNota == null ? 0 : nuNota.intValue();
			int intNumContrato = numContrato == null ? 0 : numContrato.intValue();
			int intNuFap = nuFap == null ? 0 : nuFap.intValue();
			//ValidaNegociacao
			if(intNuNota == 0 && intNumContrato == 0 && intNuFap == 0) {
				 // An OS with no note, no contract and no FAP cannot be checked against any
				 // planned time, so it is rejected here.
				 throw new AppException("Ordem de Servico sem negociação.");
			}
			//AtualizarTemposItem
			atualizaTemposItem(itemVO);
			//validarFilaAtraso
			validarFilaAtraso(itemVO, cabecalhoVO, intNumContrato);
			//ValidaOCOROSIncExc
			Map motivoStatus = getMotivoEStatusDB(itemVO);
			// The stored values come from the database, not from itemVO. A new item has no stored
			// row, so both stored codes read as null.
			BigDecimal codMotivoDB = (BigDecimal) motivoStatus.get("codMotivo");
			BigDecimal codMotivoNovo = itemVO.codocoros.getData();
			// Counts as changed when exactly one side is null, or when both are present with
			// different int values. For example, stored 3 and new 3 gives false and skips the
			// check, while stored null and new 3 gives true.
			boolean motivoAlterado = (codMotivoDB == null && codMotivoNovo != null) || (codMotivoDB != null && codMotivoNovo == null) || (codMotivoDB != null && codMotivoNovo != null && codMotivoDB.intValue() != codMotivoNovo.intValue());
			if(motivoAlterado){
				validaMotivosServico(itemVO.codserv.getData(), itemVO.codocoros.getData());
			}//if motivoAlterado
			//ValidaSituacaoIncExc
			BigDecimal codStatusDB = (BigDecimal) motivoStatus.get("codStatus");
			// Same change test as for the motive, applied to CODSIT. Only a changed status is
			// checked against the service's include or exclude list.
			BigDecimal codStatusNovo = itemVO.codSit.getData();
			boolean statusAlterado = (codStatusDB == null && codStatusNovo != null) || (codStatusDB != null && codStatusNovo == null) || (codStatusDB != null && codStatusNovo != null && codStatusDB.intValue() != codStatusNovo.intValue());
			if(statusAlterado){
				validaStatusServico(itemVO.codserv.getData(), itemVO.codSit.getData());
			}	
			//ValidaNegociacao
			if(intNuNota > 0 && intNuFap == 0) {
				// Reached only when a note exists and no FAP does. When both exist, the FAP branch
				// below wins.
				validarPorPedido(intNuNota,itemVO);
			}else if(intNuFap > 0){
				// When the item has no step of its own, the header's numEtapa is used, which must
				// then be filled.
				validarPorFap(intNuFap,itemVO.numEtapa.getData() != null ? itemVO.numEtapa.getData().intValue() : cabecalhoVO.numEtapa.getData().intValue(),itemVO,cabecalhoVO.nunota.getData());
			}else {
				// This contract-only branch checks monitoring first, then the product against the
				// contract, then the service's planned time, which may mark the item as charged.
				validarMonitoria(cabecalhoVO,itemVO);
				validarProdutoContrato(cabecalhoVO,itemVO);
				validarPorContrato(intNumContrato,itemVO);
			}//if
		}catch (Exception e) {
			// Checked and unchecked failures alike go through AppException.throwMe before the
			// finally block closes both sessions.
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}//finally
	}//validarItem
	
	/**
	 * Valida se a solicitação de atendimento está sendo encaminhada para a fila de atrasados.
	 */
	protected void validarFilaAtraso(ItemVO vo, CabecalhoInfoVO cabecalhoVO, int numContrato) throws Exception {

		// Looks up the two homes and hands them to the overload below, which receives them
		// ready-made.
		ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal", ContratoLocalHome.class);
		ParceiroLocalHome parceiroLH = (ParceiroLocalHome) ServiceLocator.getHome("ejb/ParceiroLocal", ParceiroLocalHome.class);

		this.validarFilaAtraso(vo, cabecalhoVO, numContrato, contratoLH, parceiroLH);
	}//validarFilaAtraso


	/**
	 * Valida se a solicitação de atendimento está sendo encaminhada para a fila de atrasados.
	 */
	protected void validarFilaAtraso(ItemVO vo, CabecalhoInfoVO cabecalhoVO, int numContrato, ContratoLocalHome contratoLH,
			ParceiroLocalHome parceiroLH) throws Exception {
		// Stays false unless validarAtraso failed with an AtrasoException somewhere in its cause
		// chain. The second check below depends on it.
		boolean temAtrasoException = false;

		// This parameter holds the user code of the late-client queue. A value of 0 or less turns
		// off all queue handling.
		int filaAtrasoCliente = ((BigDecimal) MGECoreParameter.getParameter("mgeos.fila.atraso.cliente")).intValue();

		try {
			this.validarAtraso(numContrato, cabecalhoVO.codparc.getData().intValue(), contratoLH, parceiroLH);

		} catch (Exception e) {
			// Se o parâmetro não estiver preenchido não precisa tratar o retorno.
			if (filaAtrasoCliente <= 0) {
				throw e;
			}

			// isCausedBy searches the cause chain, so an AtrasoException wrapped by a lower layer
			// still counts.
			temAtrasoException = ExceptionIterator.isCausedBy(e, AtrasoException.class);

			if (!temAtrasoException) {
				throw e;
			}

			// A delayed client is tolerated only when the item is really being sent to the queue
			// user. Otherwise the original exception is rethrown unchanged.
			if (!this.encaminhaOSFilaAtrasoCliente(vo, filaAtrasoCliente)) {
				throw e;
			}
		}

		// Covers the reverse case. When delay must block (ATRASO_VALIDA_E_NAO_ACEITA) and the
		// queue exists, a client with no delay may not be routed to the queue user.
		int validaAtraso = ((BigDecimal) MGECoreParameter.getParameter("validar.atraso")).intValue();
		if (validaAtraso == ValidacaoBO.ATRASO_VALIDA_E_NAO_ACEITA //
				&& filaAtrasoCliente > 0 //
				&& !temAtrasoException) {

			BigDecimal codUsu = vo.codusu.getData();
			if (!BigDecimalUtil.isEmpty(codUsu)) {
				if (codUsu.intValue() == filaAtrasoCliente) {
					throw new Exception("Cliente não está em atraso.\n" + "Ordem de Serviço não pode ser encaminhada para a fila de cliente em atraso.");
				}
			}
		}

	}//validarFilaAtraso


	/**
	 * Verifica se a ordem de serviço deve ser encaminhada para a fila de cliente em atraso.
	 */
	private boolean encaminhaOSFilaAtrasoCliente(ItemVO vo, int filaAtrasoCliente) throws Exception {

		// Returns true only when codusu equals the queue code and either the OS is not an SLA OS
		// or its service suspends or closes an SLA. An empty codusu always gives false.
		BigDecimal codUsu = vo.codusu.getData();

		if (!BigDecimalUtil.isEmpty(codUsu)) {
			if (codUsu.intValue() == filaAtrasoCliente) {

				boolean ehOsDeSLA = this.getEhOsDeSLA(vo);
				if (!ehOsDeSLA) {
					return true;
				}

				if (this.getSuspendeOuFechaSLA(vo)) {
					return true;
				}
			}
		}

		return false;
	}//encaminhaOSFilaAtrasoCliente


	/**
	 * Retorna se é Ordem de Serviço de SLA da solicitação.
	 */
	protected boolean getEhOsDeSLA(ItemVO vo) throws Exception {
		// Asks SLAUtil about the item's numos. The SLA lookups are kept as separate protected
		// methods, which a subclass can override.
		return SLAUtil.ehOsDeSLA(vo.numos.getData());
	}//getEhOsDeSLA


	/**
	 * Retorna se o servico da solicitação é um serviço que suspende ou fecha SLAs.
	 */
	protected boolean getSuspendeOuFechaSLA(ItemVO vo) throws Exception {
		// Asks SuspensaoFechamentoSLA about the item's service code.
		return SuspensaoFechamentoSLA.servicoSuspendeOuFechaSLA(vo.codserv.getData());
	}//getSuspendeOuFechaSLA


	/** Valida a situação ao fechar o item */
	@Override
	public void verificarFechamento(ItemVO itemVO) throws AppException {
		// Runs only when the item is being closed, that is, when hrfinal is filled. It throws
		// FechamentoException when the query finds no other item of the same OS with INICEXEC or
		// HRFINAL still empty.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			BigDecimal horaFinal = itemVO.hrfinal.getData();
			if(horaFinal == null){
				//não é fechamento , não deve validar
				return;
			}
			// A new item has no number yet. 99999 is then used in the NUMITEM <> ? comparison, so
			// no saved item of the OS is left out.
			BigDecimal numItem = itemVO.numitem.getData();
			if(numItem == null) {
				//é uma inclusão
				numItem = BigDecimalUtil.valueOf(99999L);
			}
			nativeSQL.addParameter(itemVO.numos.getData());
			nativeSQL.addParameter(numItem);
			ResultSet rs = nativeSQL.executeQuery("SELECT DISTINCT 1 FROM TCSITE WHERE NUMOS = ? AND NUMITEM <> ? AND (INICEXEC IS NULL OR HRFINAL IS NULL)");
			if(!rs.next()){
				throw new FechamentoException("Esta OS será fechada de forma incorreta.");
			}
		}catch (Exception e) {
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//verificarFechamento

	/** DefaultFilter
	 */
	@Override
	protected String getDefaultFilter() {
		// Returns null, so no default filter is supplied for this entity.
		return null;
	}//getDefaultFilter

	@Override
	protected Map<String, String> getExternalFields() {
		// Returns the shared static map filled in the static block.
		return externalFields;
	}//getExternalFields

	/** Método que encapsula aplica filtro na agenda */
	private Collection aplicaFiltroAgenda(Date dataInicial, Date dataFinal,int codOcorrencia, BigDecimal codUsuario, int action, int tipoDeUsuario, BigDecimal codGrupo) throws FinderException {
		// Builds the agenda where clause. DHPREVISTA must lie from the start of dataInicial's day
		// up to, but not including, the start of dataFinal's day, after TimeUtils.clearTime. Only
		// the dates are bound. codOcorrencia, codUsuario and codGrupo are added as literal text.
		Collection parans = new ArrayList();
		StringBuffer sql = new StringBuffer();
		Timestamp dtInicial = new Timestamp(TimeUtils.clearTime(dataInicial.getTime()));
		Timestamp dtFinal = new Timestamp(TimeUtils.clearTime(dataFinal.getTime()));
		// At least one of user or group is needed. Without either, the query would return every
		// user's agenda.
		if(codUsuario == null && codGrupo == null){
			throw new FinderException("Informe Usuário ou Grupo de Usuários.");
		}
		sql.append("this.DHPREVISTA >= ? AND this.DHPREVISTA < ? ");
		parans.add(dtInicial);
		parans.add(dtFinal);
		// Action 1 keeps items with this occurrence code, and any other action keeps items without
		// it.
		if(action == 1){
			sql.append(" AND this.CODOCOROS = ");
		}else{
			sql.append(" AND this.CODOCOROS <> ");
		}//if
		sql.append(codOcorrencia);
		// For example, findByExecutante with action 2, occurrence 4, user 7 and no group gives
		// "... AND this.CODOCOROS <> 4 AND this.CODUSU = 7 AND this.HRFINAL IS NULL".
		switch (tipoDeUsuario) {
			case 5:
			case 8:
				if(codUsuario != null) {
					if(tipoDeUsuario == 5){
						sql.append(" AND OrdemServico.CODATEND = ");
					}else{
						sql.append(" AND OrdemServico.CODUSURESP = ");
					}//if
					sql.append(codUsuario);
				}//if
				if(codGrupo != null) {
					if(tipoDeUsuario == 5){
						sql.append(" AND OrdemServico.Atendente.CODGRUPO = ");
					}else{
						sql.append(" AND OrdemServico.Responsavel.CODGRUPO = ");
					}//if
					sql.append(codGrupo);
				}//if
				// The attendant and responsible views list each OS once, through its item 1, and
				// only while the OS situation is not 'F'.
				sql.append(" AND OrdemServico.SITUACAO <> 'F'");
				sql.append(" AND this.NUMITEM = 1");
			break;
			case 6:
				if(codUsuario != null) {
					sql.append(" AND this.CODUSU = ");
					sql.append(codUsuario);
				}//if
				if(codGrupo != null) {
					sql.append(" AND Executante.CODGRUPO = ");
					sql.append(codGrupo);
				}//if
				// The executor view lists the executor's own items that have no final hour yet.
				sql.append(" AND this.HRFINAL IS NULL");
			break;
			default:
				throw new FinderException("Tipo de usuário inválido na pesquisa de agenda.");
		}//case
		return findGeneric(sql.toString(),parans.toArray());
	}//aplicaFiltroAgenda

	/** Método mestre de atualização de tempos gastos */
	private void atualizaTemposItem(ItemVO vo) throws AppException{
		// Times are HHMM numbers, so 830 means 08:30. When hrfinal is filled, tempgasto becomes
		// (end - start) - interval in minutes, and termexec becomes inicexec plus the start
		// minutes plus tempgasto. Otherwise both are cleared. For example, 0830 to 1200 with
		// interval 0030 gives 720 - 510 - 30 = 180 minutes.
		try {
			final BigDecimal hrInicio = vo.hrinicial.getData();
			final BigDecimal hrFinal = vo.hrfinal.getData();
			BigDecimal interv = vo.intervalo.getData();
			final BigDecimal oldTempoGasto = vo.tempgasto.getData();
			final Timestamp inicioExec = vo.inicexec.getData();
			int inicioMinutos = 0;
			int finalMinutos = 0;
			int intervMinutos = 0;
			BigDecimal newTempoGasto = null;
			boolean temTempoGasto = false;
			if(interv == null){
				interv = BigDecimalUtil.valueOf("0");
			}//if
			// The planned-time conflict is checked for every item, before and regardless of
			// whether execution times exist.
			verificaConflitoTempoPrevisao(vo);
			if(hrFinal != null){
				if(hrInicio == null) {
					throw new AppException("Hora inicial deve ser informada.");
				}
				if(inicioExec == null) {
					throw new AppException("Data da execução deve ser informada.");
				}
				// When this parameter is true, an end earlier than the start means the work ran
				// past midnight, which the else branch below handles.
				boolean aceitaHoraFinalMenorInicial = (Boolean) MGECoreParameter.getParameter("os.permitir.hora.final.menor.inicial");
				if(hrFinal.intValue() < hrInicio.intValue() && !aceitaHoraFinalMenorInicial) {
					throw new AppException("hora inicial deve ser menor que a final.");
				}//if
				int diferencaFinalComInicial = 0;
				// All three values go through paraMinutos, so an interval of 0030 counts as 30
				// minutes, not 30 hours.
				intervMinutos = paraMinutos(interv);
				inicioMinutos = paraMinutos(hrInicio);
				finalMinutos = paraMinutos(hrFinal);
				// When the end is not before the start, the elapsed minutes are a plain
				// difference.
				if(hrFinal.intValue() >= hrInicio.intValue()){
					//execução normal
					diferencaFinalComInicial = finalMinutos - inicioMinutos;
				}else{
					// The start is placed on inicexec's day and the end on the next day, so the
					// timestamp difference covers midnight. For example, 2200 to 0130 gives 22:00
					// on day D and 01:30 on day D+1, which is 210 minutes.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(TimeUtils.clearTime(vo.inicexec.getData().getTime()));
					calendar.add(Calendar.MINUTE,inicioMinutos);
					Timestamp dataIni = new Timestamp(calendar.getTimeInMillis());
					calendar.add(Calendar.DAY_OF_MONTH,1);
					calendar.set(Calendar.HOUR_OF_DAY,0);
					calendar.set(Calendar.MINUTE,0);
					calendar.set(Calendar.SECOND,0);
					calendar.set(Calendar.MILLISECOND,0);
					calendar.add(Calendar.MINUTE,finalMinutos);
					int horaFinal = hrFinal.intValue();
					// A final hour of 12 or above (1400 gives 14) forces PM. Anything else, including
					// 0000, forces AM.
					if(horaFinal != 0 && (horaFinal / 100) >= 12) {
						calendar.set(Calendar.AM_PM,Calendar.PM);
					}else {
						calendar.set(Calendar.AM_PM,Calendar.AM);
					}//if
					Timestamp dataFim = new Timestamp(calendar.getTimeInMillis());
					// The difference is turned into seconds, then the int cast applies before the
					// division by 60, giving whole minutes.
					final long dif = (dataFim.getTime() - dataIni.getTime()) / 1000L;
					diferencaFinalComInicial = (int) dif / 60;
				}//if
				// The interval cannot be larger than the elapsed time, or tempgasto would come out
				// negative.
				if(diferencaFinalComInicial < intervMinutos) {
					throw new AppException("Intervalo maior que tempo gasto.");
				}//if
				// cobrar and retrabalho are unboxed here, so both must be filled when hrfinal is
				// set.
				if(vo.cobrar.getData() && !vo.retrabalho.getData()){
					ThreadMessage.addMessage("Serviço não previsto, será cobrado do cliente");
				}//if
				// The OS header is read only to choose the back-dating limit. TIPO "A" uses the
				// plano.acao parameter, and every other type uses the general one.
				DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico",vo.numos.getData());
				int diasRetroativo = 0;
				if(!"A".equals(cabVO.asString("TIPO"))){
					diasRetroativo = ((BigDecimal)MGECoreParameter.getParameter("os.dias.lcto.retroativo")).intValue();
				}else{
					diasRetroativo = ((BigDecimal)MGECoreParameter.getParameter("os.dias.lcto.retroativo.plano.acao")).intValue();
				}//if
				// A limit of 0 or less allows any past date. With 3, an execution that starts
				// earlier than three days before today is rejected.
				if(diasRetroativo > 0){
					Timestamp dataMinima = new Timestamp(TimeUtils.add(TimeUtils.getToday(),-diasRetroativo,Calendar.DAY_OF_MONTH));
					if (inicioExec.before(dataMinima)) {
						throw new IllegalArgumentException("A data mínima para lançamentos é " + new SimpleDateFormat("dd/MM/yyyy").format(dataMinima));
					}//if
				}//if
				// The execution conflict check runs only when the computed time is positive.
				newTempoGasto = BigDecimalUtil.valueOf(diferencaFinalComInicial - intervMinutos);
				if(newTempoGasto.intValue() > 0){
					verificaConflitoTempoExecucao(vo);
				}//if
				// tempgasto is written only when it differs from the current value, and termexec
				// below follows the same rule.
				if (!newTempoGasto.equals(oldTempoGasto)){
					vo.tempgasto.setData(newTempoGasto);
				}//if
				// termexec is the start of inicexec's day plus the start time plus the time spent.
				// In the 0830 to 1200 example that is 510 + 180 = 690 minutes, which is 11:30.
				int tempoTotal = TimeUtils.time2Minutes(hrInicio).intValue() + newTempoGasto.intValue();
				Timestamp termExec = new Timestamp(TimeUtils.add(vo.inicexec.getData().getTime() , tempoTotal,Calendar.MINUTE));
				if(!termExec.equals(vo.termexec.getData())){
					vo.termexec.setData(termExec);
				}//if
				temTempoGasto = true;
			}//if
			// Without a final hour there is no time spent, so any earlier tempgasto and termexec
			// are cleared.
			if(!temTempoGasto){
				if(vo.tempgasto.getData() != null){
					vo.tempgasto.setData(null);
				}//if
				if(vo.termexec.getData() != null){
					vo.termexec.setData(null);
				}//if
			}
		}catch (Exception e) {
			AppException.throwMe(e);
		}//try
	}//atualizaTemposItem

	/** Método que valida se a data prevista do item é menor que a data prevista da OS */
	private void checarDataPrevista(ItemVO itemVO,CabecalhoInfoVO cabecalhoVO) throws AppException{
		// Both predicted dates are required. An item date later than the OS date is only a warning
		// and does not block saving.
		Timestamp dtPrevIte = itemVO.dhprevista.getData();
		Timestamp dtPrevCab = cabecalhoVO.dtprevista.getData();
		if(dtPrevIte != null && dtPrevCab != null){
			if(dtPrevIte.after(dtPrevCab)){
				SimpleDateFormat dtForm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				ThreadMessage.addMessage("Data Prevista do item ("+dtForm.format(dtPrevIte)+") maior que Data Prevista da OS ("+dtForm.format(dtPrevCab)+").");
			}//if
		}else{
			throw new AppException("Data Prevista deve ser informada.");
		}//if
	}//checarDataPrevista

	/** Método que obtem o cabeçalho pelo numero de OS */
	private CabecalhoInfoVO getCabecalho(int numOS) throws Exception {
		// Goes through the CabecalhoLocal home and asks for the CabecalhoInfoVO view of the
		// header.
		CabecalhoLocalHome cabecalhoLH = (CabecalhoLocalHome) ServiceLocator.getHome("ejb/CabecalhoLocal",CabecalhoLocalHome.class);
		CabecalhoLocal local = cabecalhoLH.findByPrimaryKey(CabecalhoPK.getInstance(numOS));
		return (CabecalhoInfoVO) local.getValueObjectByType(CabecalhoInfoVO.class);
	}//getCabecalho

	/** Método que obtem a descritivo do motivo */
	private String getDescricaoMotivo(BigDecimal codMotivo,NativeSql nativeSQL)throws Exception {
		// Reuses the caller's NativeSql and clears its parameters first. It returns "" when the
		// motive does not exist, so the error message is still built.
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT");
			buf.append(" \tOOS.DESCROCOROS");
		buf.append(" FROM TCSOOS OOS");
		buf.append(" WHERE");
			buf.append(" \tOOS.CODOCOROS = ?");
		nativeSQL.cleanParameters();
		nativeSQL.addParameter(codMotivo);
		ResultSet rs = nativeSQL.executeQuery(buf);
		if(rs.next()){
			return rs.getString(1);
		}else{
			return "";
		}//if
	}//getDescricaoMotivo

	/** Método que obtem a descritivo de status */
	private String getDescricaoStatus(BigDecimal codStatus,NativeSql nativeSQL)throws Exception {
		// Same reuse and empty-string rule as getDescricaoMotivo, applied to the TCSITS status
		// description.
		nativeSQL.cleanParameters();
		nativeSQL.addParameter(codStatus);
		ResultSet rs = nativeSQL.executeQuery("SELECT ITS.DESCRICAO FROM TCSITS ITS WHERE ITS.CODSIT = ?");
		if(rs.next()){
			return rs.getString(1);
		}else{
			return "";
		}//if
	}//getDescricaoStatus

	/** Le do banco de dados o motivo e status */
	private Map getMotivoEStatusDB(ItemVO itemVO) throws AppException {
		// Returns a map with the keys codMotivo and codStatus when the stored row exists. The map
		// is empty for an unsaved item or a missing row, so both lookups in validarItem give null.
		Map motivoStatus = null;
		JdbcWrapper jdbc = null;
		try {
			motivoStatus = new HashMap();
			if(itemVO.numos.getData() != null && itemVO.numitem.getData() != null ) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql nativeSQL = new NativeSql(jdbc);
				//Obtem os dados salvos no banco caso nao seja a primeira inclusao
				nativeSQL.addParameter(itemVO.numos.getData());
				nativeSQL.addParameter(itemVO.numitem.getData());
				ResultSet rs = nativeSQL.executeQuery("SELECT ITE.CODOCOROS, ITE.CODSIT FROM TCSITE ITE WHERE  ITE.NUMOS = ? AND ITE.NUMITEM = ?");
				if(rs.next()){
					motivoStatus.put("codMotivo",rs.getBigDecimal(1));
					motivoStatus.put("codStatus",rs.getBigDecimal(2));
				}//if
			}//if
			return motivoStatus;
		}catch (Exception e) {
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
		return null;
	}//getMotivoEStatusDB

	/** Método que converte uma hora em minutos */
	private int paraMinutos(BigDecimal horaMinuto) {
		// Left-pads to four digits, then reads the first two as hours and the rest as minutes. For
		// example, 830 becomes "0830", which gives 8*60 + 30 = 510. A null value gives 0.
		int hora = 0;
		int minuto = 0;
		if(horaMinuto == null){
			return 0;
		}//if
		String strHoraMinuto = StringUtils.padl(horaMinuto,4,'0');
		try {
			hora = Integer.parseInt(strHoraMinuto.substring(0,2).trim());
			minuto = Integer.parseInt(strHoraMinuto.substring(2).trim());
		}catch (Exception e) {
			// A value that cannot be parsed becomes a RuntimeException that shows the padded text,
			// with the parse error as its cause.
			RuntimeException error = new RuntimeException("Erro ao converter horas em minutos: "+strHoraMinuto);
			error.initCause(e);
			throw error;
		}//try
		return (hora * 60) + minuto;
	}//paraMinutos

	/** Método que valida os motivos em relação aos serviços */
	private void validaMotivosServico(BigDecimal codServico,BigDecimal codMotivo)throws AppException {
		// MOTIVOINCEXC on the service decides the rule. Empty means no restriction. "I" means the
		// motive must be listed in TCSSEM for the service. "E" means it must not be listed. An
		// unknown service is rejected.
		JdbcWrapper jdbc = null;
		try {
			if(codServico == null || codMotivo == null) {
				throw new IllegalArgumentException("Erro interno: Código do serviço e do motivo devem ser informados.");
			}//if
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(codServico);
			ResultSet rs = nativeSQL.executeQuery("SELECT PRO.MOTIVOINCEXC, PRO.DESCRPROD FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
			if(rs.next()){
				String incExc = StringUtils.getEmptyAsNull(rs.getString(1));
				String descrServ = StringUtils.getEmptyAsNull(rs.getString(2));
				if(incExc != null){
					// The same NativeSql is reused, so the old parameters are cleared before
					// binding the service and the motive.
					nativeSQL.cleanParameters();
					nativeSQL.addParameter(codServico);
					nativeSQL.addParameter(codMotivo);
					ResultSet rs2 = nativeSQL.executeQuery("SELECT 1 FROM TCSSEM WHERE CODPROD = ? AND CODOCOROS = ?");
					if(rs2.next()){
						//é uma relação existente
						if("E".equals(incExc)){
							String descrOcoros = getDescricaoMotivo(codMotivo,nativeSQL);
							throw new IllegalStateException("Relação motivo '"+codMotivo+" - "+descrOcoros+"' x serviço '"+codServico+" - "+descrServ+"' inválida.");
						}//if
					}else if("I".equals(incExc)){
						//não é uma relação existente
						String descrOcoros = getDescricaoMotivo(codMotivo,nativeSQL);
						throw new IllegalStateException("Relação motivo '"+codMotivo+" - "+descrOcoros+"' x serviço '"+codServico+" - "+descrServ+"' inválida.");
					}//if
				}//if
			}else{
				throw new IllegalArgumentException("Serviço não encontrado: "+codServico);
			}//if
		}catch (Exception e) {
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validaMotivosServico

	/** Método que valida o status em relação aos serviços */
	private void validaStatusServico(BigDecimal codServico,BigDecimal codSit)throws AppException {
		// Same include/exclude rule as validaMotivosServico, driven by STATUSINCEXC on the service
		// and checked against TCSSES.
		JdbcWrapper jdbc = null;
		try {
			if(codServico == null || codSit == null) {
				throw new IllegalArgumentException("Erro interno: Código do serviço e do motivo devem ser informados.");
			}//if
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(codServico);
			ResultSet rs = nativeSQL.executeQuery("SELECT PRO.STATUSINCEXC, PRO.DESCRPROD FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
			if(rs.next()){
				String incExc = StringUtils.getEmptyAsNull(rs.getString(1));
				String descrServ = rs.getString(2);
				// The description is looked up only to build the error text, through the same
				// NativeSql.
				if(incExc != null){
					//apenas para (I)nclusão/(E)xclusão
					nativeSQL.cleanParameters();
					nativeSQL.addParameter(codServico);
					nativeSQL.addParameter(codSit);
					ResultSet rs2 = nativeSQL.executeQuery("SELECT 1 FROM TCSSES WHERE CODPROD = ? AND CODSIT = ?");
					if(rs2.next()){
						//é uma relação existente
						if("E".equals(incExc)){
							String descrStatus = getDescricaoStatus(codSit,nativeSQL);
							throw new IllegalStateException("Relação Status Sub-Os '"+codSit+"-"+descrStatus+"' x Serviço '"+codServico+"-"+descrServ+"' inválida.");
						}//if
					}else if("I".equals(incExc)){
						//não é uma relação existente
						String descrStatus = getDescricaoStatus(codSit,nativeSQL);
						throw new IllegalStateException("Relação Status Sub-Os '"+codSit+"-"+descrStatus+"' x Serviço '"+codServico+"-"+descrServ+"' inválida.");
					}//if
				}//if
			}else{
				throw new IllegalArgumentException("Serviço não encontrado: "+codServico);
			}//if
		}catch (Exception e) {
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validaStatusServico

	/** Atraso */
	private void validarAtraso(int numContrato,int codParc) throws Exception {
		// Looks up both homes and delegates to the overload below.
		ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal",ContratoLocalHome.class);
		ParceiroLocalHome parceiroLH = (ParceiroLocalHome) ServiceLocator.getHome("ejb/ParceiroLocal",ParceiroLocalHome.class);
		validarAtraso(numContrato, codParc, contratoLH, parceiroLH);
	}//validarAtraso

	/** Atraso */
	private void validarAtraso(int numContrato,int codParc,ContratoLocalHome contratoLH,ParceiroLocalHome parceiroLH) throws Exception {
		// In mode ATRASO_NAO_VALIDA nothing is checked. For a contract that is not the standard
		// one or the generic attendance one, a product released at the current time skips the
		// partner check. A standard contract is checked as contract 0.
		int validaAtraso = ((BigDecimal) MGECoreParameter.getParameter("validar.atraso")).intValue();
		boolean ehContratoPadrao = false;
		if(validaAtraso == ValidacaoBO.ATRASO_NAO_VALIDA ) {
			return;
		}//if
		try {
			if(numContrato > 0) {
				final int paramContratoPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) ParameterAdapter.getParameter("contrato.padrao")).intValue();
				final int codContratoGenericoAtend = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.contrato")).intValue();
				// The numContrato > 0 test repeats the enclosing condition, so ehContratoPadrao is
				// true only when the contract equals one of the two parameter values.
				ehContratoPadrao = numContrato > 0 && (numContrato == paramContratoPadrao || numContrato == codContratoGenericoAtend);
				if(!ehContratoPadrao) {
					if(contratoLH.produtoLiberado(numContrato, new Timestamp(System.currentTimeMillis()))){
						return;
					}//if
				}//if
			}//if
			parceiroLH.validarAtraso(codParc,ehContratoPadrao ? 0 :numContrato);
		}catch (AtrasoException e) {
			// A delay becomes only a message when the mode accepts it or the contract is a
			// standard one. Otherwise it is rethrown, which validarFilaAtraso may then absorb.
			if(validaAtraso == ValidacaoBO.ATRASO_VALIDA_E_ACEITA || ehContratoPadrao){
				ThreadMessage.addMessage(e.getMessage());
			}else{
				throw e;
			}//if
		}//try
	}//validarAtraso

	/** Valida a data de referência da monitoria */
	private void validarMonitoria(CabecalhoInfoVO cabVO,ItemVO itemVO) throws Exception {
		// Applies only to the service code in the servico.monitoria parameter. It finds the latest
		// execution of that service in other OS of the same contract and requires this item's date
		// to fall near that visit plus the contract's visit frequency.
		JdbcWrapper jdbc = null;
		try {
			final int codServMonitoria = ((BigDecimal) MGECoreParameter.getParameter("servico.monitoria")).intValue();
			if(codServMonitoria != itemVO.codserv.getData().intValue()){
				return;
			}//if
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			Timestamp dhPrevistaItem = itemVO.dhprevista.getData();
			Timestamp dhExecucao = itemVO.inicexec.getData();
			nativeSQL.addParameter(itemVO.numos.getData());
			nativeSQL.addParameter(itemVO.codserv.getData());
			nativeSQL.addParameter(cabVO.numcontrato.getData());
			// The current OS is left out, so the item's own earlier execution does not act as the
			// last visit.
			ResultSet rs = nativeSQL.executeQuery("SELECT MAX(ITE.INICEXEC) FROM TCSITE ITE WHERE ITE.NUMOS <> ? AND ITE.CODSERV = ? AND ITE.INICEXEC IS NOT NULL AND EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = ITE.NUMOS AND OSE.NUMCONTRATO = ?)");
			Timestamp ultVisita = null;
			if(rs.next()) {
				ultVisita = rs.getTimestamp(1);
			}//if
			// With no earlier visit there is nothing to measure against, so the first monitoring
			// visit is always accepted.
			if(ultVisita == null) {
				return;
			}//if
			nativeSQL.cleanParameters();
			nativeSQL.addParameter(cabVO.numcontrato.getData());
			rs = nativeSQL.executeQuery("SELECT FREQVISITAS FROM TCSCON WHERE NUMCONTRATO = ?");
			if(!rs.next()){
				throw new AppException("Contrato não encontrado: "+cabVO.numcontrato.getData());
			}//if
			int freqVisitas = rs.getInt(1);
			// A frequency of 0 or less cannot define a window, so the contract is rejected instead
			// of skipping the check.
			if(freqVisitas <= 0){
				throw new AppException("Frequência de monitoria não definida para o contrato: "+cabVO.numcontrato.getData());
			}//if
			int toleranciaMonitoria = ((BigDecimal) MGECoreParameter.getParameter("os.tolerancia.monitoria")).intValue();
			// The window is last visit + frequency - tolerance up to last visit + frequency +
			// tolerance, in days, with each edge then adjusted by the TimeUtils weekend helpers. A
			// visit on day D with frequency 30 and tolerance 5 gives D+25 to D+35 before that
			// adjustment.
			ultVisita = new Timestamp(TimeUtils.clearTime(ultVisita.getTime()));
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(ultVisita.getTime());
			cal.add(Calendar.DAY_OF_MONTH,freqVisitas);
			cal.add(Calendar.DAY_OF_MONTH,-toleranciaMonitoria);
			Timestamp limiteAdiantado = new Timestamp(TimeUtils.weekendReward(cal.getTimeInMillis()));
			cal.setTimeInMillis(ultVisita.getTime());
			cal.add(Calendar.DAY_OF_MONTH,freqVisitas);
			cal.add(Calendar.DAY_OF_MONTH,toleranciaMonitoria);
			final Timestamp limiteAtrasado = new Timestamp(TimeUtils.weekendFoward(cal.getTimeInMillis()));
			ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal",ContratoLocalHome.class);
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			StringBuffer buf = new StringBuffer("Frequência de monitoria do contrato violada.");
			buf.append("\nÚltima visita: "); buf.append(df.format(ultVisita));
			buf.append("\nfrequência: "); buf.append(freqVisitas);
			buf.append("\nLimite adiantado: "); buf.append(df.format(limiteAdiantado));
			buf.append("\nLimite atrasado: "); buf.append(df.format(limiteAtrasado));
			buf.append("\nVerifique data de execução/previsão ou solicite liberação.");
			// The execution date is checked when present, and only otherwise the predicted date. A
			// date outside the window passes only if the contract product is released for that
			// date.
			if(dhExecucao != null && (dhExecucao.before(limiteAdiantado) || dhExecucao.after(limiteAtrasado))) {
				if(!contratoLH.produtoLiberado(cabVO.numcontrato.getData().intValue(),dhExecucao)) {
					throw new AppException(buf.toString());
				}//if
			}else if(dhPrevistaItem != null && (dhPrevistaItem.before(limiteAdiantado) || dhPrevistaItem.after(limiteAtrasado))
					&& !contratoLH.produtoLiberado(cabVO.numcontrato.getData().intValue(),dhPrevistaItem)) {
				throw new AppException(buf.toString());
			}//if
		}catch (Exception e) {
			AppException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//try
	}//validarMonitoria

	/** Método que valida por contrato */
	private void validarPorContrato(int numContrato,ItemVO itemVO,boolean aceitaNaoPrevisto) throws Exception{
		// Looks first at the services of the contract's nature (TCSSER), then at the contract's
		// own service list (TCSPSC), and uses the first row found. The two bound parameters stay
		// in place for both queries.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.addParameter(BigDecimalUtil.valueOf(numContrato));
			nativeSQL.addParameter(itemVO.codserv.getData());
			String[] sqlCommand = {"SELECT SER.QTDEPREVISTA AS TEMPPREVISTO,SER.LIMITANTE FROM TCSSER SER , TCSCON CON WHERE CON.NUMCONTRATO = ? AND SER.CODPROD = ? AND SER.CODNAT = CON.CODNAT",
								   "SELECT PSC.QTDEPREVISTA AS TEMPPREVISTO,PSC.LIMITANTE FROM TCSPSC PSC WHERE PSC.NUMCONTRATO = ? AND PSC.CODPROD = ?"};
			ResultSet rs = null;
			for(int i = 0 ; i < sqlCommand.length ; i++){
				rs = nativeSQL.executeQuery(sqlCommand[i]);
				if(rs.next()){
					//servico previsto
					break;
				}//if
				// Reached only when neither query found the service. When unplanned services are
				// accepted, any service but the attendance one is marked charged and not rework on
				// the caller's itemVO, and the planned-time check is skipped.
				if(i == 1){
					if(aceitaNaoPrevisto) {
						BigDecimal codServAtend = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.servico");
						if(!itemVO.codserv.getData().equals(codServAtend)) {
							itemVO.cobrar.setData(true); itemVO.retrabalho.setData(false);
							ThreadMessage.addMessage("Serviço não cadastrado para este contrato. Será cobrado.");
						}//if
						return;
					}else {
						//servico nao previsto
						throw new SemServicoException("Serviço não cadastrado para este contrato");
					}//if
				}//if
			}//for
			// rs still points at the row that ended the loop, with column 1 as the planned minutes
			// and column 2 as the LIMITANTE flag.
			int tempPrevisto = rs.getInt(1);
			int tempGasto = itemVO.tempgasto.getData() == null ? 0 :itemVO.tempgasto.getData().intValue();
			String limitante = rs.getString(2);
			// Time over plan blocks only when LIMITANTE is "S". Otherwise the excess is allowed
			// without a message.
			if(tempGasto > tempPrevisto && limitante.equalsIgnoreCase("S")){
				throw new TempoExcedidoException("Tempo previsto :"+tempPrevisto+" , tempo gasto :"+tempGasto);
			}//if
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validarPorContrato

	/** Overload */
	private void validarPorContrato(int numContrato, ItemVO itemVO) throws Exception {
		// The contract branch of validarItem accepts unplanned services. validarPorPedido calls
		// the three-argument form with false, so there an unplanned service raises
		// SemServicoException.
		validarPorContrato(numContrato,itemVO,true);
	}//validarPorContrato

	/** Método que valida se o número de horas esta estourado em algum pedido */
	private void validarPorFap(int nuFap,int numeroEtapa, ItemVO itemVO,BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
	    // A new item has no number, so 99999 keeps the NOT (NUMOS, NUMITEM) filters from leaving
	    // out any saved item.
	    BigDecimal numItem = itemVO.numitem.getData();
	    if(numItem == null) {
			//é uma inclusão
	    	numItem = BigDecimalUtil.valueOf(99999L);
		}//if
		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql nativeSQL = new NativeSql(jdbc);
		//Verifica primeiro a etapa , depois o pedido.
		int tempGastoDestaSubOS = itemVO.tempgasto.getData() == null ? 0 :itemVO.tempgasto.getData().intValue();
		// Nothing is checked when this item has no time spent.
		if(tempGastoDestaSubOS > 0) {
			nativeSQL.addParameter(BigDecimalUtil.valueOf(nuFap));
			nativeSQL.addParameter(BigDecimalUtil.valueOf(numeroEtapa));
			nativeSQL.addParameter(itemVO.numos.getData());
			nativeSQL.addParameter(numItem);
			// Sums the time of the other non-charged, non-rework items in this FAP step. This item
			// is left out so that its new tempgasto is added only once, below, when it is
			// conforming.
			ResultSet rs = nativeSQL.executeQuery("SELECT SUM(OSI.TEMPGASTO) FROM TCSOSE OSE,TCSITE OSI WHERE OSE.NUFAP = ? AND OSI.NUMETAPA = ? AND OSI.NUMOS = OSE.NUMOS AND NOT (OSI.NUMOS = ? AND OSI.NUMITEM = ? ) AND OSI.TEMPGASTO IS NOT NULL AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N')");
			//Total de tempo gasto na etapa
			int tempoGastoEtapa = 0;
			if(rs.next()){
				tempoGastoEtapa = rs.getInt(1);
			}//if
			//se este item nao for não previsto ele contabiliza aqui também.
			if(itemVO.tipConformidade == 0) {
				// Only a conforming item (tipConformidade 0) adds its own time, so charged or
				// rework items never use up the planned hours.
				tempoGastoEtapa += tempGastoDestaSubOS;
			}//if
			int tempoPrevistoEtapa = 0;
			nativeSQL.cleanParameters();
			nativeSQL.addParameter(BigDecimalUtil.valueOf(nuFap));
			nativeSQL.addParameter(BigDecimalUtil.valueOf(numeroEtapa));
			// Column 1 is the step value and column 2 its type. Column 3 is the FAP hours, and
			// columns 4 and 5 are the amounts moved out of and into the step.
			rs = nativeSQL.executeQuery("SELECT ETAPA.VALOR,ETAPA.TIPVALOR,FAP.QTDHORAS,ETAPA.VLRSUPLEMENTAREA,ETAPA.VLRSUPLEMENTADOREA FROM TCSFET ETAPA,TCSFAP FAP WHERE ETAPA.NUFAP = ? AND ETAPA.NUMETAPA = ? AND ETAPA.NUFAP = FAP.NUFAP");
			if(rs.next()){
				final BigDecimal ZERO = BigDecimalUtil.valueOf(0L);
				int minutosEtapa = 0;
				// The step allowance grows by the minutes moved in (column 5) and shrinks by the
				// minutes moved out (column 4). Both default to 0 when null.
				int minutosJaColetados = TimeUtils.time2Minutes(BigDecimalUtil.getValue(rs.getBigDecimal(5),ZERO)).intValue();
				int minutosJaEmprestados = TimeUtils.time2Minutes(BigDecimalUtil.getValue(rs.getBigDecimal(4),ZERO)).intValue();
				if(rs.getString(2).equals("P")){
					//porcentagem
					int totalMinutosFap = rs.getInt(3) * 60;
					// A "P" step is a percentage of the FAP hours. For example, 100 hours with
					// VALOR 25 gives 6000 * 25 / 100 = 1500 minutes.
					minutosEtapa = (int) ((totalMinutosFap * rs.getDouble(1) ) / 100.0);
				}else{
					//horas
					minutosEtapa = TimeUtils.time2Minutes(rs.getBigDecimal(1)).intValue();
				}//if
				// If the step row is missing, the step allowance stays 0.
				tempoPrevistoEtapa = minutosEtapa + minutosJaColetados - minutosJaEmprestados;
			}//if
			nativeSQL.cleanParameters();
			nativeSQL.addParameter(BigDecimalUtil.valueOf(nuFap));
			nativeSQL.addParameter(nuNota);
			rs = nativeSQL.executeQuery("SELECT QTDHORAS FROM TCSFPD WHERE NUFAP = ? AND NUNOTA = ?");
			int tempoPrevistoPedido = 0;
			int tempoGastoPedido = 0;
			if(rs.next()){
				// QTDHORAS is whole hours here and is turned straight into minutes. A missing row
				// leaves the order allowance at 0.
				tempoPrevistoPedido = rs.getInt(1) * 60;
			}//if
			nativeSQL.cleanParameters();
			nativeSQL.addParameter(BigDecimalUtil.valueOf(nuFap));
			nativeSQL.addParameter(nuNota);
			nativeSQL.addParameter(itemVO.numos.getData());
			nativeSQL.addParameter(numItem);
			// Same exclusion and filters as the step query, scoped to the FAP and note instead of
			// the step.
			rs = nativeSQL.executeQuery("SELECT SUM(OSI.TEMPGASTO) FROM TCSOSE OSE,TCSITE OSI WHERE OSE.NUFAP = ? AND OSE.NUNOTA = ? AND OSI.NUMOS = OSE.NUMOS AND NOT (OSI.NUMOS = ? AND OSI.NUMITEM = ? ) AND OSI.TEMPGASTO IS NOT NULL AND (OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N')");
			if(rs.next()){
				tempoGastoPedido = rs.getInt(1);
			}//if
			//se este item nao for não previsto ele contabiliza aqui também.
			if(itemVO.tipConformidade == 0) {
				tempoGastoPedido += tempGastoDestaSubOS;
			}//if
			int saldoEtapa = tempoPrevistoEtapa - tempoGastoEtapa;
			int saldoPedido = tempoPrevistoPedido - tempoGastoPedido;
			// Only the scope with the smaller remaining balance is checked, and the order wins a
			// tie. For example, a step balance of 120 and an order balance of 60 checks only the
			// order.
			if(saldoPedido <= saldoEtapa){
				//valida o pedido primeiro
				if(tempoGastoPedido > tempoPrevistoPedido){
					// Only conforming items raise the error. Non-conforming ones instead get a
					// message with the minutes left in the else branch.
					if(itemVO.tipConformidade == 0){
						int excedidoEmMinutos = tempoGastoPedido - tempoPrevistoPedido;
						int excedidoEmHoras = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(excedidoEmMinutos)).intValue();
						StringBuffer buf = new StringBuffer("O tempo disponível para o pedido '");
						buf.append(nuNota);
						buf.append("' foi excedido em ").append(TimeUtils.getDisplayableTime(excedidoEmHoras)).append(" - (").append(excedidoEmMinutos).append("min).");
						TempoExcedidoException erro = new TempoExcedidoException(buf.toString(),excedidoEmMinutos);
						// Set to true when the excess is smaller than this item's own time, for
						// example 30 minutes over on a 90-minute item.
						erro.setTempoRestante(excedidoEmMinutos < itemVO.tempgasto.getData().intValue());
						throw erro;
					}//if
				}else{
					if(itemVO.tipConformidade != 0) {
						int tempoRestante = tempoPrevistoPedido - tempoGastoPedido;
						ThreadMessage.addMessage("Restam "+tempoRestante+" min. de tempo de conformidade para este pedido.");
					}//if
				}//if
			}else{
				if(tempoGastoEtapa > tempoPrevistoEtapa){
					if(itemVO.tipConformidade == 0){
						int excedidoEmMinutos = tempoGastoEtapa - tempoPrevistoEtapa;
						int excedidoEmHoras = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(excedidoEmMinutos)).intValue();
						StringBuffer buf = new StringBuffer("O tempo disponível para esta etapa foi excedido em ");
						buf.append(TimeUtils.getDisplayableTime(excedidoEmHoras));
						buf.append(" - (").append(excedidoEmMinutos).append("min).");
						TempoExcedidoException erro = new TempoExcedidoException(buf.toString(),excedidoEmMinutos);
						// Marks the error as coming from the step, which tells callers which of
						// the two checks failed.
						erro.setTempoEtapaFalhou(true);
						throw erro;
					}//if
				}else{
					if(itemVO.tipConformidade != 0) {
						int tempoRestante = tempoPrevistoEtapa - tempoGastoEtapa;
						ThreadMessage.addMessage("Restam "+tempoRestante+" min. de tempo de conformidade para esta etapa.");
					}//if
				}//if
			}//if
		}//if
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validarPorFap

	/** Método que valida por pedido */
	private void validarPorPedido(int nuNota,ItemVO itemVO) throws Exception {
		// Sums the ordered quantity of the service on the note, in minutes (QTDNEG * 60), counting
		// only rows whose volume matches volume.referencial.servico. It then compares that sum
		// with the time of all non-charged, non-rework items of the note for the same service.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			String paramVolumeServico = (String) MGECoreParameter.getParameter("volume.referencial.servico");
			BigDecimal numItem = itemVO.numitem.getData();
			if(numItem == null) {
				//é uma inclusão
				numItem = BigDecimalUtil.valueOf(99999L);
			}//if
			nativeSQL.addParameter(BigDecimalUtil.valueOf(nuNota));
			nativeSQL.addParameter(itemVO.codserv.getData());
			ResultSet rs = nativeSQL.executeQuery("SELECT ITE.CODVOL ,ITE.QTDNEG * 60 FROM TGFITE ITE WHERE ITE.NUNOTA = ? AND ITE.CODPROD = ?");
			if(!rs.next()){
				Boolean importaServicosContrato = (Boolean) MGECoreParameter.getParameter("os.pedido.importa.servicos.contrato");
				// When the service is not on the order, this parameter decides whether the order's
				// contract is checked instead. That path does not accept unplanned services, and
				// it returns without any order time check.
				if(importaServicosContrato){
					//significa que o servico não existe no pedido, entao importa servicos do contrato, se houver
					PedidoLocalHome pedidoLH = (PedidoLocalHome) ServiceLocator.getHome("ejb/PedidoLocal",PedidoLocalHome.class);
					PedidoLocal pedido = pedidoLH.findByPrimaryKey(PedidoPK.getInstance(nuNota));
					PedidoVO pedidoVO = (PedidoVO) pedido.getValueObject();
					if(pedidoVO.numContrato.getData() != null){
						try{
							validarPorContrato(pedidoVO.numContrato.getData().intValue(),itemVO,false);
							return;
						}catch (SemServicoException e) {
							// The contract's "not planned" error is replaced with one that names
							// both the order and the contract.
							throw new SemServicoException("Serviço não previsto no Pedido/Contrato");
						}//try
					}else{
						throw new AppException("Serviço não previsto no pedido.");
					}//if
				}else{
					throw new AppException("Serviço não previsto no pedido.");
				}//if
			}//if
			//podem existir varias linhas com a mesma combinacao produto/nota
			int tempPrevisto = 0;
			// Stays false when no row has the reference volume. The time check is then skipped
			// even though the service is on the order.
			boolean existeItemComVolumeCorreto = false;
			do{
				String volumePedido = rs.getString(1);
				// For example, two matching rows with QTDNEG 2 and 1.5 add up to 120 + 90 = 210
				// planned minutes. A row with any other volume adds nothing.
				if(volumePedido.equals(paramVolumeServico)){
					tempPrevisto += rs.getInt(2);
					existeItemComVolumeCorreto = true;
				}//if
			}while( rs.next() );
			int tempGasto = itemVO.tempgasto.getData() == null ? 0 :itemVO.tempgasto.getData().intValue();
			if((existeItemComVolumeCorreto & tempGasto >0) ){
				nativeSQL.cleanParameters();
				nativeSQL.addParameter(BigDecimalUtil.valueOf(nuNota));
				nativeSQL.addParameter(itemVO.codserv.getData());
				nativeSQL.addParameter(itemVO.numos.getData());
				nativeSQL.addParameter(numItem);
				// The OR form leaves out only this exact item, so other items of the same OS still
				// count.
				rs = nativeSQL.executeQuery("SELECT SUM(OSI.TEMPGASTO) FROM TCSOSE OSE,TCSITE OSI WHERE OSE.NUNOTA = ? AND OSI.NUMOS = OSE.NUMOS AND OSI.CODSERV = ? AND (OSI.NUMOS <> ? OR OSI.NUMITEM <> ? ) AND OSI.TEMPGASTO IS NOT NULL AND OSI.COBRAR = 'N' AND OSI.RETRABALHO = 'N'");
				int tempoTotal = 0;
				if(rs.next()){
					tempoTotal = rs.getInt(1);
				}//if
				//se este item nao for não previsto ele contabiliza aqui também.
				if(itemVO.tipConformidade == 0) {
					tempoTotal += tempGasto;
				}//if
				// Excess blocks only conforming items. Non-conforming items are told how many
				// minutes remain, and only when some remain.
				if(tempoTotal > tempPrevisto){
					if(itemVO.tipConformidade == 0){
						int excedidoEmMinutos = tempoTotal - tempPrevisto ;
						int excedidoEmHoras = TimeUtils.minutes2Time(BigDecimalUtil.valueOf(excedidoEmMinutos)).intValue();
						throw new TempoExcedidoException("O tempo previsto para o serviço '"+itemVO.codserv.getData()+"' foi excedido em "+TimeUtils.getDisplayableTime(excedidoEmHoras)+" - ("+excedidoEmMinutos+") min.",excedidoEmMinutos);
					}//if
				}else{
					if(itemVO.tipConformidade != 0) {
						int tempoRestante = tempPrevisto - tempoTotal ;
						if(tempoRestante > 0){
							ThreadMessage.addMessage("Restam "+tempoRestante+" min. de tempo de conformidade para este item ("+itemVO.codserv.getData()+").");
						}//if
					}//if
				}//if
			}//if
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validarPorPedido

	/** Método que valida o produto em relação ao contrato */
	private void validarProdutoContrato(CabecalhoInfoVO cabecalhoVO, ItemVO itemVO) throws Exception {
		// The attendance product and any product listed in the extra-contract parameter skip every
		// product and series check.
		final BigDecimal codProdutoAtendimento = (BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.produto");
		if(codProdutoAtendimento != null){
			//lancamento de atendimento
			if(codProdutoAtendimento.equals(itemVO.codprod.getData())){
				return;
			}//if
		}//if
		String strProdutosExtraContrato = (String) MGECoreParameter.getParameter("serv.os.lancamento.produto.extra.contrato");
		try {
			if(StringUtils.getEmptyAsNull(strProdutosExtraContrato) != null){
				List<BigDecimal> lista = ListBuilder.buildNumericListFromParameter(strProdutosExtraContrato);
				if(lista.contains(itemVO.codprod.getData())){
					return;
				}//if
			}//if
		}catch (NumberFormatException e) {
			// The list parameter is parsed as numbers. A parse failure is reported with the
			// parameter's raw text.
			throw new IllegalArgumentException("O parâmetro \"PRODEXTRACONTR\" foi definido com valores não numéricos: \""+ strProdutosExtraContrato + "\"");
		}//try
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);
			String serie = StringUtils.getEmptyAsNull(itemVO.serie.getData());
			ProdutoLocalHome produtoLH = (ProdutoLocalHome) ServiceLocator.getHome("ejb/ProdutoLocal",ProdutoLocalHome.class);
			ProdutoVO produtoVO = (ProdutoVO)produtoLH.findByPrimaryKey(ProdutoPK.getInstance(itemVO.codprod.getData().intValue())).getValueObject();
			boolean controlaPorSerie = "E".equals(produtoVO.tipcontest.getData());
			boolean serieObrigatoria = (Boolean) MGECoreParameter.getParameter("os.serie.produto.obrigatorio");
			boolean usaImobilizado   = (Boolean) MGECoreParameter.getParameter("usa.modulo.imobilizado");
			boolean aceitaMultiplosProdutos  = (Boolean) MGECoreParameter.getParameter("os.aceita.multiplos.produtos");
			// With a series, the check depends on whether the asset module is in use. Without one,
			// the series may be required, and the product must then belong to the contract through
			// OrdemServicoUtil.
			if(serie != null){
				//possui uma serie
				if(usaImobilizado){
					//Há controle de imobilizado por contrato
					// 1) validar Bem/Prod
					nativeSQL.addParameter(serie);
					nativeSQL.addParameter(itemVO.codprod.getData());
					nativeSQL.addParameter(cabecalhoVO.numcontrato.getData());
					// Series and CODBEM are compared case-insensitively, with trailing spaces
					// removed from the stored value.
					ResultSet rs = nativeSQL.executeQuery("SELECT 1 FROM TCIBEM WHERE UPPER(RTRIM(CODBEM)) = UPPER(?) AND CODPROD = ? AND NUMCONTRATO = ?");
					if(!rs.next()) {
						// Caso não tenha encontrado registro desta série e produto na TCIBEM, dependendo do paramametro checa
						// a existência de bloqueios de imobilizado por contrato caso haja o controle já existente.
						if(!(Boolean) MGECoreParameter.getParameter("mgeos.permite.imobilizado.fora.contrato")) 
							throw new AppException("Produto não encontrato na relação Contrato/Produto/Bem");
						else 		{	
							// 1) Check Bloqueios por contrato .
							nativeSQL.cleanParameters();
							// From here the query uses named parameters, so the earlier positional
							// ones are cleared first.
							nativeSQL.setNamedParameter("NUMCONTRATO", cabecalhoVO.numcontrato.getData());
							nativeSQL.setNamedParameter("CODPROD", itemVO.codprod.getData());
							nativeSQL.setNamedParameter("CODBEM", itemVO.serie.getData());
							// 1.1) Obtem bloqueio
							StringBuffer sql = new StringBuffer();
							sql.append("SELECT COUNT(1) FROM TCSBLO");
							sql.append(" WHERE NUMCONTRATO = :NUMCONTRATO");
							sql.append("   AND CODPROD = :CODPROD");
							sql.append("   AND CODBEM = :CODBEM");
							// valida pela data de execução da O.S.
							boolean validandoPeriodo = false;
							// When an execution date exists, only blocks whose period covers that
							// date count, and the error text says so.
							if(StringUtils.isNotEmpty(itemVO.inicexec.getData())) {
								sql.append("   AND DTINICIO <= :DHEXEC");
								sql.append("   AND (DTFIM IS NULL OR DTFIM >= :DHEXEC)");
								nativeSQL.setNamedParameter("DHEXEC", itemVO.inicexec.getData());
								validandoPeriodo = true;
							}
							
							rs = nativeSQL.executeQuery(sql);
							// 1) Não encontrado o imobilizado nem bloqueio correspondente para o contrato
							if (!rs.next() || rs.getInt(1) < 1){ 
								// A count below 1 means no block links this product and series to
								// the contract.
								if(validandoPeriodo) 
									throw new AppException(String.format("O produto '%s - %s' série '%s' não possui vinculação a este contrato na data de execução informada.", itemVO.codprod.getData(), itemVO.descProd.getData(), itemVO.serie.getData()));
								else		
									throw new AppException(String.format("A série '%s' não possui movimentações com este contrato.",serie));
							}
						}	
					}
				}else{
					//Não utiliza imobilizado
					//1) validar Contrato/Prod/Serie
					nativeSQL.addParameter(cabecalhoVO.numcontrato.getData());
					nativeSQL.addParameter(itemVO.codprod.getData());
					nativeSQL.addParameter(serie);
					// Without the asset module, the series must be listed for the contract and
					// product in TCSPSS.
					ResultSet rs = nativeSQL.executeQuery("SELECT 1 FROM TCSPSS WHERE NUMCONTRATO = ? AND CODPROD = ? AND UPPER(RTRIM(SERIE)) = UPPER(?)");
					if(!rs.next()){
						throw new AppException("Relação Contrato/Produto/Série não existe.["+cabecalhoVO.numcontrato.getData()+"/"+itemVO.codprod.getData()+"/"+serie+"]");
					}else{
						if(!aceitaMultiplosProdutos){
							nativeSQL.cleanParameters();
							nativeSQL.addParameter(itemVO.numos.getData());
							nativeSQL.addParameter(serie);
							// Unless several products are allowed, another item of the same OS
							// with a different non-empty series blocks this one.
							rs = nativeSQL.executeQuery("SELECT 1 FROM TCSITE WHERE NUMOS = ? AND SERIE IS NOT NULL AND UPPER(RTRIM(SERIE)) <> UPPER(?)");
							if(rs.next()){
								throw new AppException("Ordem de Serviço já possui produto com série diferente.");
							}//if
						}//if
					}//if
				}//if
			}else{
				//Não possui uma serie.
				if(controlaPorSerie){
					// The series is required only when the product is controlled by series ("E")
					// and the parameter makes it mandatory.
					if(serieObrigatoria){
						throw new AppException("Série do produto deve ser informada.");
					}//if
				}//if
				// The header contract must be filled here, because its intValue is taken.
				int numContrato = cabecalhoVO.numcontrato.getData().intValue();
				int codProd = itemVO.codprod.getData().intValue();
				OrdemServicoUtil.validarProdutoContrato(numContrato,codProd);
			}//if
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}//finally
	}//validarProdutoContrato

	/** Método que valida o conflito de horario de execução */
	private void verificaConflitoTempoExecucao(ItemVO vo) throws AppException {
		// Copies the item's execution fields into the validator's request object. Any failure
		// comes back as an AppException that keeps the message and the cause.
		try {
			ValidadorOSItem.OSAnalisarConflito os = new ValidadorOSItem.OSAnalisarConflito();
			os.setNumOS(vo.numos.getData());
			os.setNumItem(vo.numitem.getData());
			os.setHrInicial(vo.hrinicial.getData());
			os.setHrFinal(vo.hrfinal.getData());
			os.setCodUsuExec(vo.codusu.getData());
			os.setInicExec(vo.inicexec.getData());
			ValidadorOSItem.validarConflitoTempoExecucao(os);
		}catch (Exception e) {
			AppException error = new AppException(e.getMessage());
			error.initCause(e);
			throw error;
		}//try
	}//verificaConflitoTempoExecucao

	/** Método que valida o conflito de horario de previsão */
	private void verificaConflitoTempoPrevisao(ItemVO vo) throws AppException {
		// Items with no predicted date are skipped. Otherwise the parameter mode decides: 0 skips
		// the check, 1 turns a scheduling conflict into a message, and any other value lets the
		// conflict stop the save.
		try {
			Timestamp dhPrevista = vo.dhprevista.getData();
			Timestamp tempoPrevisto = vo.tempprevisto.getData();
			final int NAO_VALIDA = 0;
			final int VALIDA_E_ACEITA = 1;
			final int VALIDA_E_NAO_ACEITA = 2;
			int validaConflitoAgendamento = VALIDA_E_ACEITA;
			if(dhPrevista == null){
				return;
			}//if
			try {
				validaConflitoAgendamento = ((BigDecimal) ParameterAdapter.getParameter("validar.conflito.tempo.agendamento")).intValue();
				if(validaConflitoAgendamento != NAO_VALIDA){
					ValidadorOSItem.OSAnalisarConflito os = new ValidadorOSItem.OSAnalisarConflito();
					os.setNumOS(vo.numos.getData());
					os.setNumItem(vo.numitem.getData());
					os.setDhPrevista(dhPrevista);
					os.setTempoPrevisto(tempoPrevisto);
					os.setCodUsuExec(vo.codusu.getData());
					ValidadorOSItem.validarConflitoTempoPrevisto(os);
				}//if
			}catch (ConflitoAgendamentoException conflito) {
				// Only ConflitoAgendamentoException is downgraded. Any other failure reaches the
				// outer catch and becomes an AppException.
				if(validaConflitoAgendamento == VALIDA_E_ACEITA){
					ThreadMessage.addMessage(conflito.getMessage());
				}else {
					throw conflito;
				}//if
			}//try
		}catch (Exception e) {
			AppException error = new AppException(e.getMessage());
			error.initCause(e);
			throw error;
		}//try
	}//verificaConflitoTempoPrevisao
}//ItemAdapter
