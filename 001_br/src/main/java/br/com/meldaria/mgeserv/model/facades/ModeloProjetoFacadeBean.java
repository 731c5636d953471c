/*
 * Manages project-model steps (ModeloEtapa) kept as a tree per project, and their attached
 * services and resources. It creates, updates, reorders and removes steps, and builds the step
 * tree together with a displayable total of hours. Two virtual datasources, opened in ejbCreate,
 * hold the service and resource rows of the step being edited. Their observers persist row changes
 * at once while an EdicaoModeloEtapa in the model session names an existing step. Otherwise
 * incluiModeloEtapa collects the rows and saves them with the new step. Each public method opens
 * its own JapeSession and closes it in finally.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.EdicaoModeloEtapa;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.ModelSessionManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class ModeloProjetoFacadeBean extends AbstractMGEFacade implements SessionBean
{

	/**
	 * Virtual datasource of service rows for the step being edited, opened per authentication ID
	 * in ejbCreate and read and reloaded by incluiModeloEtapa.
	 */
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvOutrosServicos;

	/**
	 * Virtual datasource of resource rows, used the same way as dsvOutrosServicos.
	 */
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle dsvRecursos;

	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Recursive total for a subtree. valorTotal carries the running sum from sibling to sibling:
	 * each child call receives the integer part of the value returned by the previous child. A
	 * leaf converts the incoming sum to minutes, adds its own VALOR and returns the result
	 * converted back to time. A null valorTotal starts the sum at zero.
	 */
	public BigDecimal calculaValorTotalNodePai(final DefaultTreeNode noEtapa, int horasDisponivel, BigDecimal valorTotal) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			final Collection nodesFilhos = noEtapa.getChildren();
			final DynamicVO nodeVO = noEtapa.getNodeVO();
			int result = (valorTotal != null) ? valorTotal.intValue() : 0;

			int minutosDisponivel = horasDisponivel;
			if (horasDisponivel > 0)
			{
				// The converted value is used only by this node; the children receive the
				// original hours.
				minutosDisponivel = (TimeUtils.time2Minutes(horasDisponivel)).intValue();
			}

			if (nodesFilhos.isEmpty())
			{
				// A zero or null sum is not converted, so the first leaf of a tree starts from 0
				// minutes.
				if (result > 0)
				{
					result = (TimeUtils.time2Minutes(valorTotal)).intValue();
				}

				int valorSoma = (TimeUtils.time2Minutes((BigDecimal) nodeVO.getProperty("VALOR"))).intValue();
				// Percent steps take a share of the available minutes. For example,
				// minutosDisponivel 600 and valorSoma 25 give 150. Integer division drops any
				// remainder.
				if ("P".equals(nodeVO.getProperty("TIPVALOR").toString()))
				{
					valorSoma = (minutosDisponivel * valorSoma) / 100;
				}
				result += valorSoma;
				return TimeUtils.minutes2Time(result);

			}
			else
			{
				final Iterator iter = nodesFilhos.iterator();
				while (iter.hasNext())
				{
					final DefaultTreeNode nodeAtual = (DefaultTreeNode) iter.next();
					// Each child's result replaces result, so children are summed in iteration
					// order rather than added to an independent total.
					result = calculaValorTotalNodePai(nodeAtual, horasDisponivel, BigDecimalUtil.valueOf(result)).intValue();
				}

				return BigDecimalUtil.valueOf(result);
			}
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sums every TCSMOD row of the project, in minutes, and returns the sum as a displayable time
	 * string. Percent rows are scaled by the project's QTDHORAS before conversion. If QTDHORAS is
	 * null, those rows count as zero.
	 */
	public String calculateTotalHorasEtapa(final BigDecimal codProjeto) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			final DynamicVO metodoLogiaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloProjeto",
					new Object[]{codProjeto});
			final int horasDisponivel = (metodoLogiaVo.getProperty("QTDHORAS") != null) ? ((BigDecimal) metodoLogiaVo.getProperty("QTDHORAS"))
					.intValue() : 0;

			int totalHorasEtapa = 0;

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			final NativeSql nativeSql = new NativeSql(jdbcWrapper);

			final StringBuffer sqlBuf = new StringBuffer();

			sqlBuf.append("SELECT");
			sqlBuf.append(" VALOR, TIPVALOR");
			sqlBuf.append(" FROM");
			sqlBuf.append(" TCSMOD ");
			sqlBuf.append(" WHERE CODMETOD = ? ");
			nativeSql.addParameter(codProjeto);
			final ResultSet rset = nativeSql.executeQuery(sqlBuf.toString());

			while (rset.next())
			{
				final String tipo = rset.getString(2);
				int valor = rset.getBigDecimal(1).intValue();

				if ("P".equals(tipo))
				{
					// Unlike calculaValorTotalNodePai, the percentage is applied to whole hours
					// before conversion to minutes. Valor 50 with 8 hours gives 4, and integer
					// division truncates any fraction.
					valor = (valor * horasDisponivel) / 100;
				}

				valor = (TimeUtils.time2Minutes(valor)).intValue();

				totalHorasEtapa += valor;
			}

			final BigDecimal horasTotal = TimeUtils.minutes2Time(totalHorasEtapa);

			return TimeUtils.getDisplayableTime(horasTotal);

		}
		finally
		{
			// The JDBC session is closed before the Jape session, and only when it was obtained,
			// since the lookup above may fail first.
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Initializes the facade for the caller, then opens both virtual datasources under the same
	 * authentication ID and attaches the observers that persist row edits. Any failure is rethrown
	 * as a CreateException through throwCreationException.
	 */
	public void ejbCreate(final AuthenticationInfo authInfo) throws CreateException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			initialize(authInfo);
			final DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
			dsvOutrosServicos = dsv.open("dsvModeloEtapaOutrosServicos", authInfo.getAuthenticationID());
			dsvRecursos = dsv.open("dsvModeloEtapaRecursos", authInfo.getAuthenticationID());
			// The observers look up the model session for authInfo when they are constructed, so
			// that session is fixed at this point.
			dsv.setDatasourceObserver(dsvOutrosServicos, new ModeloProjetoFacadeBean.ModeloOutrosServicosVDSObserver());
			dsv.setDatasourceObserver(dsvRecursos, new ModeloProjetoFacadeBean.ModeloRecursosVDSObserver());
		}
		catch (final Exception e)
		{
			throwCreationException(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves a set of sibling steps in their display order. Collection order becomes NUMSEQ,
	 * starting at 1. Nodes without an id are inserted, nodes with node info are updated, and nodes
	 * without info only get their new sequence. An empty collection does nothing. Any failure
	 * rolls back.
	 */
	public void incluirAlterarModeloEtapa(final Collection nos) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();

			int sequencia = 1;
			BigDecimal numEtapaPai = null;
			final Iterator ite = nos.iterator();
			while (ite.hasNext())
			{
				final DefaultTreeNode noEtapa = (DefaultTreeNode) ite.next();

				// The first node fixes the parent that all later nodes must share.
				if (numEtapaPai == null)
				{
					numEtapaPai = noEtapa.getParentNodeId();
				}

				if (numEtapaPai.intValue() != noEtapa.getParentNodeId().intValue())
				{
					throw new MGEModelException("Erro interno: Nem todos os nós de Modelo de Etapa são do mesmo domínio.");
				}

				final Map dadosEtapa = (Map) noEtapa.getNodeInfo();
				if (dadosEtapa != null)
				{
					if (noEtapa.getNodeId() == null)
					{
						incluiModeloEtapa(noEtapa, sequencia);
					}
					else
					{
						alterarModeloEtapa(noEtapa, sequencia);
					}
				}
				else
				{
					alterarSequenciaModeloEtapa(noEtapa, sequencia);
				}
				sequencia++;
			}
		}
		catch (final Exception e)
		{
			throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns a map with the step tree under "tree" and the total-hours string under "horasTotal".
	 * calculateTotalHorasEtapa opens its own session inside this one.
	 */
	@SuppressWarnings(
	{"rawtypes", "unchecked"})
	public Map montaArvoreModeloEtapa(final BigDecimal codProjeto) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		final Map treeMap = new HashMap<>();

		try
		{
			hnd = JapeSession.open();
			setupContext();

			final DefaultTreeNode nodeRoot = ArvoreEtapa.montaArvore(codProjeto, ArvoreEtapa.ARVORE_MODELO);
			final String horasTotalEtapa = calculateTotalHorasEtapa(codProjeto);

			treeMap.put("tree", nodeRoot);
			treeMap.put("horasTotal", horasTotalEtapa);
			return treeMap;

		}
		catch (final Exception e)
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
	 * Não faz nada.
	 */
	public void pingModule()
	{
	}

	/**
	 * Deletes a step after first deleting the rows whose NUMMODELOPAI is that step. The criteria
	 * match direct children only. Children go first because the step itself is removed afterwards.
	 * Failures roll back.
	 */
	public void removerModeloEtapa(final BigDecimal codProjeto, final BigDecimal numeroEtapa) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			setupContext();

			// Primeiro remover as etapas filhas
			final FinderWrapper findFilhos = new FinderWrapper("ModeloEtapa", "this.CODMETOD = ? and this.NUMMODELOPAI = ?", new Object[]{
					codProjeto, numeroEtapa});
			dwfEntityFacade.removeByCriteria(findFilhos);

			dwfEntityFacade.removeEntity("ModeloEtapa", new Object[]{codProjeto, numeroEtapa});
		}
		catch (final Exception e)
		{
			throwMGEModelExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the step by tree id and node id, overlays the edited fields from the node's info map,
	 * sets the new NUMSEQ and writes the value object back to the entity.
	 */
	private void alterarModeloEtapa(final DefaultTreeNode noEtapa, final int sequencia) throws Exception
	{
		/* Alterar propriedades da etapa */
		final PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{noEtapa.getTreeId(),
				noEtapa.getNodeId()});

		final ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);

		ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());

		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));

		modeloEtapa.setValueObject(vo);
	}

	/**
	 * O nó da arvore não possui alterações. Somente está sendo movida para outra posição.
	 */
	private void alterarSequenciaModeloEtapa(final DefaultTreeNode noEtapa, final int sequencia) throws Exception
	{
		/* Alterar sequência da etapa */
		final PersistentLocalEntity modeloEtapa = dwfEntityFacade.findEntityByPrimaryKey("ModeloEtapa", new Object[]{noEtapa.getTreeId(),
				noEtapa.getNodeId()});

		// Only NUMSEQ changes; every other stored field is kept.
		final ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapa.getValueObject()).wrapInterface(ModeloEtapaVO.class);

		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));

		modeloEtapa.setValueObject(vo);
	}

	/**
	 * Creates a new step under the node's parent from a default value object plus the node's
	 * edited fields. The parent's own value is zeroed first. The service and resource rows pending
	 * in the virtual datasources are saved as children of the new step. Afterwards both
	 * datasources are reloaded from the persisted collections, so they hold the stored rows.
	 */
	private void incluiModeloEtapa(final DefaultTreeNode noEtapa, final int sequencia) throws Exception
	{
		/*
		 * Se uma nova etapa foi adicionada à etapa destino então a etapa pai não tem mais o valor próprio, o valor dela será
		 * calculado com o valor das etapas filhas.
		 */
		zerarValorModeloEtapaPai(noEtapa.getTreeId(), noEtapa.getParentNodeId());

		/* Adicionar etapa */
		final DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();

		ModeloEtapaVO vo = (ModeloEtapaVO) dwfEntityFacade.getDefaultValueObjectInstance("ModeloEtapa", ModeloEtapaVO.class);

		ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, (Map) noEtapa.getNodeInfo());

		vo.setNUMMODELOPAI(noEtapa.getParentNodeId());
		vo.setCODMETOD(noEtapa.getTreeId());
		vo.setNUMSEQ(BigDecimalUtil.valueOf(sequencia));

		// Services are read as a copy of the datasource rows, while resources below are the rows
		// returned by getRows. In both, NUMMODELO and the primary key are cleared so the rows are
		// created under the new step.
		final Collection servicos = dsv.getRowsCopy(dsvOutrosServicos);
		Iterator ite = servicos.iterator();
		while (ite.hasNext())
		{
			final DynamicVO servVO = (DynamicVO) ite.next();
			servVO.setProperty("NUMMODELO", null);
			servVO.setPrimaryKey(null);
		}
		vo.setServicoModEtapa(servicos);

		final Collection recursos = dsv.getRows(dsvRecursos);
		ite = recursos.iterator();
		while (ite.hasNext())
		{
			final DynamicVO recVO = (DynamicVO) ite.next();
			recVO.setProperty("NUMMODELO", null);
			recVO.setPrimaryKey(null);
		}
		vo.setRecursoModEtapa(recursos);

		vo = (ModeloEtapaVO) ((DynamicVO) dwfEntityFacade.createEntity("ModeloEtapa", vo).getValueObject()).wrapInterface(ModeloEtapaVO.class);

		// Reloading keeps the datasources aligned with the keys assigned by createEntity.
		dsv.initialize(dsvOutrosServicos, vo.getServicoModEtapa());
		dsv.initialize(dsvRecursos, vo.getRecursoModEtapa());
	}

	/**
	 * Sets VALOR to zero on the step whose NUMMODELO equals numEtapaPai in the given project. If
	 * no such step exists, nothing changes. If several match, only the first is updated.
	 */
	private void zerarValorModeloEtapaPai(final BigDecimal codMetod, final BigDecimal numEtapaPai) throws Exception
	{
		final Collection c = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ModeloEtapa", "this.CODMETOD = ? AND this.NUMMODELO = ?",
				new Object[]{codMetod, numEtapaPai}));

		if (!c.isEmpty())
		{
			final PersistentLocalEntity modeloEtapaPai = (PersistentLocalEntity) c.iterator().next();
			final ModeloEtapaVO vo = (ModeloEtapaVO) ((DynamicVO) modeloEtapaPai.getValueObject()).wrapInterface(ModeloEtapaVO.class);
			vo.setVALOR(BigDecimalUtil.ZERO_VALUE);
			modeloEtapaPai.setValueObject(vo);
		}
	}

	/**
	 * Persists service rows directly only while an existing step is being edited, that is, while
	 * the session holds an EdicaoModeloEtapa with a step number. Otherwise changes stay in the
	 * datasource until incluiModeloEtapa saves them.
	 */
	private class ModeloOutrosServicosVDSObserver implements DWFVirtualDatasource.DatasourceObserver
	{

		ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());

		public void beforeInsert(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			final EdicaoModeloEtapa edicaoModeloEtapa = (EdicaoModeloEtapa) this.session.getAttribute(EdicaoModeloEtapa.class.getName());

			// The row is bound to the edited step's project and step number, and its key is
			// cleared before being created as a ServicoModEtapa.
			if (edicaoModeloEtapa != null && edicaoModeloEtapa.getNumeroEtapa() != null)
			{
				final DynamicVO vo = event.getVo();
				vo.setProperty("CODMETOD", edicaoModeloEtapa.getCodProjeto());
				vo.setProperty("NUMMODELO", edicaoModeloEtapa.getNumeroEtapa());
				vo.setPrimaryKey(null);
				dwfEntityFacade.createEntity("ServicoModEtapa", (EntityVO) vo);
			}
		}

		public void beforeRemove(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			final EdicaoModeloEtapa edicaoModeloEtapa = (EdicaoModeloEtapa) this.session.getAttribute(EdicaoModeloEtapa.class.getName());

			if (edicaoModeloEtapa != null && edicaoModeloEtapa.getNumeroEtapa() != null)
			{
				final DynamicVO vo = event.getVo();
				final BigDecimal codMetod = (BigDecimal) vo.getProperty("CODMETOD");
				final BigDecimal numModelo = (BigDecimal) vo.getProperty("NUMMODELO");

				// Rows lacking CODMETOD or NUMMODELO have never been stored, so they are dropped
				// from the datasource without touching the database.
				if (codMetod != null && numModelo != null)
				{
					// A stored row must belong to the step in edition. Otherwise the removal is
					// refused. The entity key is project, step and CODPROD.
					if (codMetod.intValue() != edicaoModeloEtapa.getCodProjeto().intValue()
							|| numModelo.intValue() != edicaoModeloEtapa.getNumeroEtapa().intValue())
					{
						throw new IllegalStateException(
								"Erro interno: O serviço adicional para deleção não é do Modelo de Etapa em edição.");
					}
					else
					{
						final BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
						dwfEntityFacade.removeEntity("ServicoModEtapa", new Object[]{codMetod, numModelo, codProd});
					}
				}
			}
		}

		/**
		 * Editing a row in place is always rejected; callers must remove it and insert a new one.
		 */
		public void beforeUpdate(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
		}

	}

	/**
	 * Same rules as the services observer, applied to RecursoModEtapa rows.
	 */
	private class ModeloRecursosVDSObserver implements DWFVirtualDatasource.DatasourceObserver
	{

		ModelSessionManager.ModelSession session = ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());

		public void beforeInsert(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			final EdicaoModeloEtapa edicaoModeloEtapa = (EdicaoModeloEtapa) this.session.getAttribute(EdicaoModeloEtapa.class.getName());

			if (edicaoModeloEtapa != null && edicaoModeloEtapa.getNumeroEtapa() != null)
			{
				final DynamicVO vo = event.getVo();
				vo.setProperty("CODMETOD", edicaoModeloEtapa.getCodProjeto());
				vo.setProperty("NUMMODELO", edicaoModeloEtapa.getNumeroEtapa());
				vo.setPrimaryKey(null);
				dwfEntityFacade.createEntity("RecursoModEtapa", (EntityVO) vo);
			}
		}

		public void beforeRemove(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			final EdicaoModeloEtapa edicaoModeloEtapa = (EdicaoModeloEtapa) this.session.getAttribute(EdicaoModeloEtapa.class.getName());

			if (edicaoModeloEtapa != null && edicaoModeloEtapa.getNumeroEtapa() != null)
			{
				final DynamicVO vo = event.getVo();
				final BigDecimal codProjeto = (BigDecimal) vo.getProperty("CODMETOD");
				final BigDecimal numModelo = (BigDecimal) vo.getProperty("NUMMODELO");

				if (codProjeto != null && numModelo != null)
				{
					// Stored resource rows are keyed by project, step and CODTIPFUNCAO, and must
					// belong to the step in edition.
					if (codProjeto.intValue() != edicaoModeloEtapa.getCodProjeto().intValue()
							|| numModelo.intValue() != edicaoModeloEtapa.getNumeroEtapa().intValue())
					{
						throw new IllegalStateException(
								"Erro interno: O membro de equipe para deleção não é do Projeto/Etapa em edição.");
					}
					else
					{
						final BigDecimal codTipoFuncao = (BigDecimal) vo.getProperty("CODTIPFUNCAO");
						dwfEntityFacade.removeEntity("RecursoModEtapa", new Object[]{codProjeto, numModelo, codTipoFuncao});
					}
				}
			}
		}

		/**
		 * In-place edits are always rejected here too.
		 */
		public void beforeUpdate(final DWFVirtualDatasource.DatasourceEvent event) throws Exception
		{
			throw new IllegalStateException("Linha não é editável. Para alterar remova e inclua uma nova.");
		}

	}
}
