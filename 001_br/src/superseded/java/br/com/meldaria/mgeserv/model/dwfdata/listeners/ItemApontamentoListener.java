/*
 * Validates apontamento items and keeps the project data that depends on them in step. Before an
 * insert or update, the item's project object must exist in its INS_ table, and the item's
 * quantity and unit are checked against the planned services (TAPSEO) and the project meta
 * (TGMMET). Only then is the quantity difference applied to the meta's QTDREAL, so a failed
 * validation leaves the meta untouched. Billed items are blocked from update and delete. A delete
 * removes the item's service-attribute row and gives its quantity back to the meta. After any
 * insert, update or delete, the cache of the object's INS_ table is invalidated.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.utils.CentralApontamentoUtil;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Responsabiliza-se por validar manter integridade dos dados de item de apontamento e demais dependências. <br>
 * <br>
 */
public class ItemApontamentoListener extends PersistenceEventAdapter
{
	/**
	 * Stamps the current time as the last cache invalidation of the INS_ table named by the item's
	 * NOMETAB, so cached project objects are reloaded; afterUpdate does the same.
	 */
	public void afterInsert(final PersistenceEvent event) throws Exception
	{
		final DynamicVO vo = (DynamicVO) event.getVo();
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));
	}
	
	public void afterUpdate(final PersistenceEvent event) throws Exception
	{
		final DynamicVO vo = (DynamicVO) event.getVo();
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));
	}
	
	/**
	 * Runs after the row is gone, so the billing forecast is recomputed without this item and the
	 * meta total loses its quantity.
	 */
	public void afterDelete(final PersistenceEvent event) throws Exception
	{
		final DynamicVO vo = (DynamicVO) event.getVo();
		// A caller can set this session property to false to skip the per-item forecast refresh;
		// when it is unset, the default is true.
		final boolean atualizaFaturamento = (Boolean) JapeSessionContext.getProperty("ItemApontamentoListener.atualizaPrevisaoFaturamento", Boolean.TRUE);
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (atualizaFaturamento)
		{
			final DynamicVO apontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoApontamento", new Object[] { vo.getProperty("NUAPONTA") });
			// The helper takes a map from table name to a collection of object ids; here it holds
			// one table with the deleted item's single object id.
			final Map faturamentoPorTabela = new HashMap();
			final Collection objetos = new ArrayList();
			objetos.add(vo.getProperty("IDOBJETO"));
			faturamentoPorTabela.put(vo.getProperty("NOMETAB"), objetos);
			FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, (BigDecimal) apontamentoVO.getProperty("CODPROJ"));
		}
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));
		
		// Read through the item's MovimentoApontamento reference, so the project code is available
		// whether or not the forecast branch ran.
		final DynamicVO apontamentoVO = (DynamicVO) vo.getProperty("MovimentoApontamento");
		final BigDecimal codMeta = (BigDecimal) MGECoreParameter.getParameter("os.meta.projeto.apontamento");
		// Passing QTDSERV as the previous quantity and zero as the new one subtracts the deleted
		// item's quantity from the meta's QTDREAL.
		atualizarQtdRealMeta((BigDecimal) apontamentoVO.getProperty("CODPROJ"), (BigDecimal) vo.getProperty("CODSERV"), codMeta, (BigDecimal) vo.getProperty("QTDSERV"), BigDecimal.ZERO);
	}
	
	public void beforeDelete(final PersistenceEvent event) throws Exception
	{
		// Billed items are rejected before anything is removed.
		checarFaturamento(event);
		
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The attribute table comes from the item's service (Servico.NOMETAB); a service without
		// one has no attribute row to remove.
		final String nomeTabela = (String) ((DynamicVO) vo.getProperty("Servico")).getProperty("NOMETAB");
		
		if (nomeTabela != null)
		{
			final FinderWrapper removeFinder = new FinderWrapper("INS_" + nomeTabela, "this.NUAPONTA = ? and this.NUMITEM = ?", new Object[] { vo.getProperty("NUAPONTA"), vo.getProperty("NUMITEM") });
			dwfEntityFacade.removeByCriteria(removeFinder);
		}
	}
	
	/**
	 * Checks the item against the project plan, using qtdApontaAnt as the quantity the item
	 * already contributed to the meta (zero on insert). It throws, or pushes a warning, according
	 * to the meta's TIPOMSG, and it closes the JDBC session in every case.
	 */
	private void validarOrcamento(final DynamicVO itemVO, final BigDecimal codProj, final BigDecimal codMeta, final BigDecimal qtdApontaAnt, final JdbcWrapper jdbc) throws PersistenceException
	{
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try
		{
			final BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
			final BigDecimal qtdAponta = (BigDecimal) itemVO.getProperty("QTDSERV");
			final String nomeTab = (String) itemVO.getProperty("NOMETAB");
			final String idObjeto = (String) itemVO.getProperty("IDOBJETO");
			
			jdbc.openSession();
			
			StringBuffer buf;
			
			buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append("  QTDPLA, ");
			buf.append("  CODVOL ");
			buf.append(" FROM ");
			buf.append("  TAPSEO ");
			buf.append(" WHERE ");
			buf.append("  CODPROJ = ? AND ");
			buf.append("  NOMETAB = ? AND ");
			buf.append("  IDOBJETO = ? AND ");
			// One statement serves two searches: binding -1 to both markers matches any service
			// planned for the object, and binding codServ restricts the match to that service.
			buf.append("  (-1 = ? OR CODSERV = ?)");
			pstm = jdbc.getPreparedStatementForSearch(buf.toString());
			pstm.setBigDecimal(1, codProj);
			pstm.setString(2, nomeTab);
			pstm.setString(3, idObjeto);
			pstm.setBigDecimal(4, BigDecimalUtil.valueOf(-1L));
			pstm.setBigDecimal(5, BigDecimalUtil.valueOf(-1L));
			rset = pstm.executeQuery();
			
			// If the object has no planned service at all for the project, nothing is checked and
			// the item is accepted.
			if (rset.next())
			{
				pstm.setBigDecimal(4, codServ);
				pstm.setBigDecimal(5, codServ);
				rset.close();
				rset = pstm.executeQuery();
				if (!rset.next())
				{
					throw new PersistenceException("Serviço " + codServ + " não previsto para o objeto '" + idObjeto + "'.");
				}
				
				final double qtdPlaSEO = rset.getDouble(1);
				final String codVol = rset.getString(2);
				// The unit is compared only when the plan names one and the item also has one; an
				// empty unit on either side skips the check.
				if (StringUtils.getEmptyAsNull(codVol) != null)
				{
					final String volUsado = StringUtils.getEmptyAsNull(itemVO.asString("CODVOL"));
					if (volUsado != null && !codVol.equals(volUsado))
					{
						throw new PersistenceException("Serviço: " + codServ + "\nObjeto: " + idObjeto + "\nUnidade planejada: " + codVol + "\nUnidade usada: " + volUsado);
					}
				}
				
				// A planned quantity of zero or less turns off the quantity checks, so no meta
				// lookup is needed.
				if (qtdPlaSEO > 0.0)
				{
					rset.close();
					pstm.close();
					pstm = jdbc.getPreparedStatementForSearch("SELECT QTDPREV, QTDREAL, TIPOMSG FROM TGMMET WHERE CODMETA = ? AND CODPROJ = ? AND CODPROD = ?");
					pstm.setBigDecimal(1, codMeta);
					pstm.setBigDecimal(2, codProj);
					pstm.setBigDecimal(3, codServ);
					rset = pstm.executeQuery();
					if (!rset.next()) throw new PersistenceException("Não foi encontrada meta para o serviço " + codServ + " no projeto " + codProj);
					
					final double qtdPlaMet = rset.getDouble(1);
					final double qtdRealMet = rset.getDouble(2);
					final String tipoMsg = rset.getString(3);
					
					// TIPOMSG "I" turns off both quantity checks.
					if (!"I".equals(tipoMsg))
					{
						// Soma quantidade realizada da meta + quantidade do item - quantidade anterior do item
						final double novoTotal = qtdRealMet + qtdAponta.doubleValue() - qtdApontaAnt.doubleValue();
						String msgErro = null;
						// The item's own quantity is checked first, then the meta total. For
						// example, QTDREAL 80, new item 15 and old item 5 give a new total of 90;
						// with QTDPREV 85, the message reports an excess of 5.
						if (qtdAponta.doubleValue() > qtdPlaSEO)
							msgErro = "Quantidade do serviço " + codServ + " excedeu o planejado em " + (qtdAponta.doubleValue() - qtdPlaSEO);
						else if (novoTotal > qtdPlaMet) msgErro = "Quantidade realizada do serviço " + codServ + " excedeu o planejado em " + (novoTotal - qtdPlaMet);
						if (msgErro != null)
						{
							// "L" blocks the save, "A" only queues a warning for the client, and
							// any other value lets the excess through silently.
							if ("L".equals(tipoMsg))
								throw new PersistenceException(msgErro);
							else if ("A".equals(tipoMsg))
							{
								final PersistenceTierMessages.Message msg = new PersistenceTierMessages.Message(msgErro, this.getClass().getName() + ".meta.servico");
								PersistenceTierMessages.getSingleton().pushMessage(msg);
							}
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			// Every failure, including the validation errors thrown above, leaves through throwMe
			// as a PersistenceException.
			PersistenceException.throwMe(e);
		}
		finally
		{
			try
			{
				if (rset != null) rset.close();
			}
			catch (final Exception ignored)
			{
			}
			try
			{
				if (pstm != null) pstm.close();
			}
			catch (final Exception ignored)
			{
			}
			// Closes the session opened before the first query, even when validation failed.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * When CODSERV changes to a service that is not in the collection-parameter list, the change
	 * is refused if samples (ColetaAmostra) were already recorded for this item.
	 */
	private void checarServicoParametroColeta(PersistenceEvent event) throws Exception
	{
		if(event.getModifingFields().isModifing("CODSERV"))
		{
			DynamicVO voItem = (DynamicVO) event.getVo();
			BigDecimal codServico = (BigDecimal) voItem.getProperty("CODSERV");
			DynamicVO voItemOld = (DynamicVO) event.getOldVO();
			if(!CentralApontamentoUtil.isServicoNaListaDeParametroColeta(codServico.intValue()))
			{
				BigDecimal nuAponta = (BigDecimal) voItemOld.getProperty("NUAPONTA");
				BigDecimal numItem = (BigDecimal) voItemOld.getProperty("NUMITEM");
				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				Collection result = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ColetaAmostra", "this.NUAPONTA = ? AND this.NUMITEM = ?" , new Object[] {nuAponta,numItem}));
				if(!result.isEmpty())
				{
					throw new Exception("Já foi realizado coleta para o serviço que esta sendo alterado:\n" + voItemOld.getProperty("Servico.DESCRPROD") + ".\nRemova as coletas antes de alterar-lo.");
				}
			}
		}
	}

	/**
	 * Replaces the item's old contribution with its new one in the QTDREAL of the matching
	 * MetaAtual; if there is no matching meta, nothing changes.
	 */
	private void atualizarQtdRealMeta(final BigDecimal codProj, final BigDecimal codServ, final BigDecimal codMeta, final BigDecimal itemQtdAnterior, final BigDecimal itemQtdNova) throws PersistenceException
	{
		try
		{
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final Collection meta = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MetaAtual", "this.CODMETA = ? AND this.CODPROJ = ? AND this.CODPROD =?", new Object[] { codMeta, codProj, codServ }));
			if (meta.size() > 0)
			{
				final PersistentLocalEntity entityMeta = (PersistentLocalEntity) meta.iterator().next();
				final DynamicVO metaVO = (DynamicVO) entityMeta.getValueObject();
				final BigDecimal qtdReal = (BigDecimal) metaVO.getProperty("QTDREAL");
				// For example, QTDREAL 10 with previous 4 and new 6 gives 10 - 4 = 6, then 6 + 6 =
				// 12. A null QTDREAL counts as 0, and a negative intermediate value is clamped to
				// 0 before the new quantity is added.
				double qtdRealAtual = qtdReal == null ? 0.0 : qtdReal.doubleValue() - itemQtdAnterior.doubleValue();
				if (qtdRealAtual < 0)
					qtdRealAtual = 0.0;
				qtdRealAtual += itemQtdNova.doubleValue();
				metaVO.setProperty("QTDREAL", BigDecimalUtil.valueOf(qtdRealAtual));
				entityMeta.setValueObject((EntityVO) metaVO);
			}
		}
		catch (final Exception e)
		{
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Validation runs before the meta update, so a rejected item never changes QTDREAL; previous
	 * quantity is zero because the item is new.
	 */
	public void beforeInsert(final PersistenceEvent event) throws Exception
	{
		final DynamicVO itemVO = (DynamicVO) event.getVo();
		
		final DynamicVO apontamentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("MovimentoApontamento", new Object[] { itemVO.getProperty("NUAPONTA") });
		final BigDecimal codMeta = (BigDecimal) MGECoreParameter.getParameter("os.meta.projeto.apontamento");
		final BigDecimal codProj = (BigDecimal) apontamentoVO.getProperty("CODPROJ");
		final BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
		
		checarObjetoProjeto(event);
		
		validarOrcamento(itemVO, codProj, codMeta, BigDecimal.ZERO, event.getJdbcWrapper());
		
		atualizarQtdRealMeta(codProj, codServ, codMeta, BigDecimal.ZERO, (BigDecimal) itemVO.getProperty("QTDSERV"));
	}
	
	/**
	 * The billing, attribute, object and sample checks run on every update; the plan and meta work
	 * runs only when QTDSERV or CODVOL changes.
	 */
	public void beforeUpdate(final PersistenceEvent event) throws Exception
	{
		checarFaturamento(event);
		limpaAtributosDeServico(event);
		checarObjetoProjeto(event);
		checarServicoParametroColeta(event);
		final ModifingFields modFields = event.getModifingFields();
		
		if (!modFields.isModifingAny("QTDSERV,CODVOL"))
		{
			return;
		}
		
		final DynamicVO itemVO = (DynamicVO) event.getVo();
		final DynamicVO apontamentoVO = (DynamicVO) itemVO.getProperty("MovimentoApontamento");
		final BigDecimal codMeta = (BigDecimal) MGECoreParameter.getParameter("os.meta.projeto.apontamento");
		final BigDecimal codProj = (BigDecimal) apontamentoVO.getProperty("CODPROJ");
		final BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
		// When only CODVOL changed, old and new quantities are both the current QTDSERV, so the
		// meta delta is zero and only the unit is revalidated.
		final BigDecimal oldQtd = modFields.isModifing("QTDSERV") ? (BigDecimal) modFields.getOldValue("QTDSERV") : (BigDecimal) itemVO.getProperty("QTDSERV");
		final BigDecimal newQtd = modFields.isModifing("QTDSERV") ? (BigDecimal) modFields.getNewValue("QTDSERV") : (BigDecimal) itemVO.getProperty("QTDSERV");
		
		validarOrcamento(itemVO, codProj, codMeta, oldQtd, event.getJdbcWrapper());
		
		atualizarQtdRealMeta(codProj, codServ, codMeta, oldQtd, newQtd);
	}
	
	/**
	 * Any FaturamentoItemApontamento row for the item's NUAPONTA and NUMITEM marks it as billed
	 * and blocks the change.
	 */
	private void checarFaturamento(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection itemFaturado = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FaturamentoItemApontamento", "this.NUAPONTA = ? and this.NUMITEM = ?", new Object[] { vo.getProperty("NUAPONTA"), vo.getProperty("NUMITEM") }));
		
		if (!itemFaturado.isEmpty())
		{
			throw new PersistenceException("Item de apontamento já faturado. Não pode ser alterado ou excluído.");
		}
	}
	
	private void invalidarCacheObjetoProjeto(final String nomeTabela) throws Exception
	{
		final EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("INS_" + nomeTabela);
		dao.setLastCacheInvalidateTime(System.currentTimeMillis());
	}
	
	/**
	 * Looks up the item's object in INS_<NOMETAB> by project code and IDOBJETO, and turns a
	 * missing row or a missing table entity into a readable error.
	 */
	private void checarObjetoProjeto(final PersistenceEvent event) throws Exception
	{
		final DynamicVO vo = (DynamicVO) event.getVo();
		final String nomeTabela = (String) vo.getProperty("NOMETAB");
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		final DynamicVO apontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoApontamento", new Object[] { vo.getProperty("NUAPONTA") });
		try
		{
			dwfEntityFacade.findEntityByPrimaryKey("INS_" + nomeTabela, new Object[] { apontamentoVO.getProperty("CODPROJ"), vo.getProperty("IDOBJETO") });
		}
		catch (final FinderException e)
		{
			throw new PersistenceException("O objeto utilizado no item de apontamento não está cadastrado ou seu cadastro foi removido: '" + vo.getProperty("IDOBJETO") + "'");
		}
		catch (final Exception e)
		{
			throw new PersistenceException("Não existe estrutura de Objeto de projeto cadastrada para '" + nomeTabela + "'");
		}
	}
	
	/**
	 * When CODSERV changes, the attribute row stored under the previous service's table is
	 * removed; having no row is not an error.
	 */
	private void limpaAtributosDeServico(final PersistenceEvent event) throws Exception
	{
		final ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("CODSERV"))
		{
			final BigDecimal oldServ = (BigDecimal) modifingFields.getOldValue("CODSERV");
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The old value is used because the existing attribute row belongs to the previous
			// service's table, not the new one's.
			final DynamicVO servico = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", oldServ);
			final String nomeTab = (String) servico.getProperty("NOMETAB");
			if (nomeTab != null)
			{
				final DynamicVO itemVO = (DynamicVO) event.getVo();
				try
				{
					final PersistentLocalEntity attServico = dwfEntityFacade.findEntityByPrimaryKey("INS_" + nomeTab.toUpperCase(), new Object[] { itemVO.getProperty("NUAPONTA"), itemVO.getProperty("NUMITEM") });
					attServico.remove();
				}
				catch (final FinderException ignored)
				{
					// Item sem atributos de serviço cadastrados
				}
			}
		}
	}
}
