/*
 * Guards and propagates changes to appointment items of a project. Before insert and update it
 * checks that the item's object exists in the project's INS_ table. It also validates quantity and
 * unit against the object's plan (TAPSEO) and the project goal (TGMMET), then moves the item's
 * quantity into the goal's QTDREAL; a delete takes that quantity back out. Updates and deletes are
 * refused for invoiced items. After each change the INS_ table's DAO cache is marked stale, and a
 * delete also refreshes the invoicing forecast unless a session flag turns it off.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
 * Classe que implementa os listeners de item de apontamento.
 */
public class ItemApontamentoListener extends PersistenceEventAdapter {

	/**
	 * Inserting only stamps the cache invalidation time of the DAO for the item's INS_ table; the
	 * goal bookkeeping already happened in beforeInsert.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));		
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// When the session property is unset it defaults to TRUE, so the forecast is refreshed
		// unless a caller explicitly sets it to FALSE.
		boolean atualizaFaturamento = (Boolean) JapeSessionContext.getProperty(
				"ItemApontamentoListener.atualizaPrevisaoFaturamento", Boolean.TRUE);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (atualizaFaturamento) {
			DynamicVO apontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoApontamento",
					new Object[] { vo.getProperty("NUAPONTA") });
			// The helper takes a map from table name to a collection of object ids; here it holds
			// one entry, this item's NOMETAB mapped to its single IDOBJETO.
			Map faturamentoPorTabela = new HashMap();
			Collection objetos = new ArrayList();
			objetos.add(vo.getProperty("IDOBJETO"));
			faturamentoPorTabela.put(vo.getProperty("NOMETAB"), objetos);
			FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, (BigDecimal) apontamentoVO.getProperty("CODPROJ"));
		}
		invalidarCacheObjetoProjeto((String) vo.getProperty("NOMETAB"));
		// The header is read here through the item's MovimentoApontamento reference, while the
		// forecast branch above loads it by primary key; both supply CODPROJ.
		DynamicVO apontamentoVO = (DynamicVO) vo.getProperty("MovimentoApontamento");
		BigDecimal codMeta = (BigDecimal) MGECoreParameter
				.getParameter("os.meta.projeto.apontamento");
		// Passing QTDSERV as the previous quantity and zero as the new one removes the deleted
		// item's quantity from the goal's QTDREAL, floored at zero.
		atualizarQtdRealMeta((BigDecimal) apontamentoVO.getProperty("CODPROJ"),
				(BigDecimal) vo.getProperty("CODSERV"), codMeta,
				(BigDecimal) vo.getProperty("QTDSERV"), BigDecimal.ZERO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Throws before anything is removed when the item has been invoiced.
		checarFaturamento(event);
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The table name comes from the service (Servico.NOMETAB), not from the item's own
		// NOMETAB; a service without one has no attribute rows to remove.
		String nomeTabela = (String) ((DynamicVO) vo.getProperty("Servico")).getProperty("NOMETAB");
		if (nomeTabela != null) {
			FinderWrapper removeFinder = new FinderWrapper("INS_" + nomeTabela,
					"this.NUAPONTA = ? and this.NUMITEM = ?",
					new Object[] { vo.getProperty("NUAPONTA"), vo.getProperty("NUMITEM") });
			// Deletes every INS_ row matching this item's NUAPONTA and NUMITEM.
			dwfEntityFacade.removeByCriteria(removeFinder);
		}
	}



	/**
	 * Checks a new or changed item against its object's plan and the project goal. qtdApontaAnt is
	 * the quantity already counted in the goal for this item (zero on insert or service change),
	 * so an update only adds its difference. The JDBC session opened here is closed in finally
	 * whatever happens.
	 */
	private void validarOrcamento(DynamicVO itemVO, BigDecimal codProj, BigDecimal codMeta,
			BigDecimal qtdApontaAnt, JdbcWrapper jdbc) throws PersistenceException {
		try {
			BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
			BigDecimal qtdAponta = (BigDecimal) itemVO.getProperty("QTDSERV");
			String nomeTab = (String) itemVO.getProperty("NOMETAB");
			String idObjeto = (String) itemVO.getProperty("IDOBJETO");
			jdbc.openSession();
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append("  QTDPLA, ");
			buf.append("  CODVOL ");
			buf.append(" FROM ");
			buf.append("  TAPSEO ");
			buf.append(" WHERE ");
			buf.append("  CODPROJ = ? AND ");
			buf.append("  NOMETAB = ? AND ");
			buf.append("  IDOBJETO = ? AND ");
			// One statement serves two queries: with -1 bound to both slots the condition matches
			// any service; with codServ bound it filters to that service.
			buf.append("  (-1 = ? OR CODSERV = ?)");
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buf.toString());
			pstm.setBigDecimal(1, codProj);
			pstm.setString(2, nomeTab);
			pstm.setString(3, idObjeto);
			pstm.setBigDecimal(4, BigDecimalUtil.valueOf(-1L));
			pstm.setBigDecimal(5, BigDecimalUtil.valueOf(-1L));
			ResultSet rset = pstm.executeQuery();
			// If the object has no planned service at all, nothing is validated and the item
			// passes.
			if (rset.next()) {
				// The object has a plan, so the item's service must appear in it, otherwise
				// SVC_E00259.
				pstm.setBigDecimal(4, codServ);
				pstm.setBigDecimal(5, codServ);
				rset = pstm.executeQuery();
				if (!rset.next()) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00259",
							new PersistenceException(
							"Serviço " + codServ + " não previsto para o objeto '" + idObjeto + "'."));
				}
				// Only the first matching plan row is used.
				double qtdPlaSEO = rset.getDouble(1);
				String codVol = rset.getString(2);
				// The unit is compared only when both the plan and the item name one; an empty
				// unit on either side is accepted.
				if (StringUtils.getEmptyAsNull(codVol) != null) {
					String volUsado = StringUtils.getEmptyAsNull(itemVO.asString("CODVOL"));
					if (volUsado != null && !codVol.equals(volUsado)) {
						throw (PersistenceException) SKError.registry(
								TSLevel.ERROR,
								"SVC_E00260",
								new PersistenceException("Serviço: " + codServ + "\nObjeto: " + idObjeto
										+ "\nUnidade planejada: " + codVol + "\nUnidade usada: " + volUsado));
					}
				}

				// A planned quantity of zero or less skips the goal checks.
				if (qtdPlaSEO > 0) {
					pstm = jdbc.getPreparedStatementForSearch("SELECT QTDPREV, QTDREAL, TIPOMSG FROM TGMMET WHERE CODMETA = ? AND CODPROJ = ? AND CODPROD = ?");
					pstm.setBigDecimal(1, codMeta);
					pstm.setBigDecimal(2, codProj);
					pstm.setBigDecimal(3, codServ);
					rset = pstm.executeQuery();
					// With a positive plan, a goal row for goal code, project and service is
					// required.
					if (!rset.next()) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00261",
								new PersistenceException(
								"Não foi encontrada meta para o serviço " + codServ + " no projeto " + codProj));
					}
					double qtdPlaMet = rset.getDouble(1);
					double qtdRealMet = rset.getDouble(2);
					String tipoMsg = rset.getString(3);
					if (!"I".equals(tipoMsg)) {
						// Example: goal QTDREAL 80, item now 30, previously 10 gives a new total
						// of 100; with QTDPREV 90 the message reports an excess of 10.
						double novoTotal = (qtdRealMet + qtdAponta.doubleValue() - qtdApontaAnt.doubleValue());
						String msgErro = null;
						// The per-object plan is checked first, so when both limits are exceeded
						// only this message is produced.
						if (qtdAponta.doubleValue() > qtdPlaSEO) {
							msgErro = "Quantidade do serviço " + codServ + " excedeu o planejado em "
									+ (qtdAponta.doubleValue() - qtdPlaSEO);
						} else if (novoTotal > qtdPlaMet) {
							msgErro = "Quantidade realizada do serviço " + codServ + " excedeu o planejado em "
									+ (novoTotal - qtdPlaMet);
						}
						if (msgErro != null) {
							if ("L".equals(tipoMsg)) {
								throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00262",
										new PersistenceException(msgErro));
							} else if ("A".equals(tipoMsg)) {
								PersistenceTierMessages.Message msg = new PersistenceTierMessages.Message(msgErro,
										this.getClass().getName() + ".meta.servico");
								PersistenceTierMessages.getSingleton().pushMessage(msg);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the block, including the registered errors above, goes through
			// PersistenceException.throwMe.
			PersistenceException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}



	/**
	 * On a service change, blocks the update when the new service is not in the sample-collection
	 * parameter list and ColetaAmostra rows already exist for this item; a change to a service on
	 * the list passes.
	 */
	private void checarServicoParametroColeta(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("CODSERV")) {
			DynamicVO voItem = (DynamicVO) event.getVo();
			BigDecimal codServico = (BigDecimal) voItem.getProperty("CODSERV");
			DynamicVO voItemOld = (DynamicVO) event.getOldVO();
			if (!CentralApontamentoUtil.isServicoNaListaDeParametroColeta(codServico.intValue())) {
				BigDecimal nuAponta = (BigDecimal) voItemOld.getProperty("NUAPONTA");
				BigDecimal numItem = (BigDecimal) voItemOld.getProperty("NUMITEM");
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// traz as amostras p/ o item que está sendo alterado
				Collection result = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ColetaAmostra",
						"this.NUAPONTA = ? AND this.NUMITEM = ?", new Object[] { nuAponta, numItem }));
				if (!result.isEmpty()) {
					throw (Exception) SKError.registry(
							TSLevel.ERROR,
							"SVC_E00263",
							new Exception("Já foi realizado coleta para o serviço que esta sendo alterado:\n"
									+ voItemOld.getProperty("Servico.DESCRPROD") + ".\nRemova as coletas antes de alterar-lo."));
				}
			}	
		}
	}

	/**
	 * Moves an item's quantity within the goal row for goal code, project and service: subtracts
	 * itemQtdAnterior from QTDREAL, floors at zero, then adds itemQtdNova. Example: QTDREAL 50,
	 * previous 20, new 35 gives 65; QTDREAL 10, previous 20 gives 0, then 35. A null QTDREAL
	 * starts from zero without subtracting, and with no goal row nothing changes.
	 */
	private void atualizarQtdRealMeta(BigDecimal codProj, BigDecimal codServ, BigDecimal codMeta, BigDecimal itemQtdAnterior, BigDecimal itemQtdNova)
			throws PersistenceException {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection meta = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MetaAtual",
					"this.CODMETA = ? AND this.CODPROJ = ? AND this.CODPROD =?", new Object[] { codMeta,
							codProj, codServ }));
			if (meta.size() > 0) {
				// Only the first goal found is updated.
				PersistentLocalEntity entityMeta = (PersistentLocalEntity) meta.iterator().next();
				DynamicVO metaVO = (DynamicVO) entityMeta.getValueObject();
				BigDecimal qtdReal = (BigDecimal) metaVO.getProperty("QTDREAL");
				double qtdRealAtual = (qtdReal == null ? 0 : qtdReal.doubleValue() - itemQtdAnterior.doubleValue());
				if (qtdRealAtual < 0) {
					qtdRealAtual = 0;
				}
				qtdRealAtual += itemQtdNova.doubleValue();
				metaVO.setProperty("QTDREAL", BigDecimalUtil.valueOf(qtdRealAtual));
				// Writing the VO back through the entity persists the new QTDREAL.
				entityMeta.setValueObject((EntityVO) metaVO);
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();
		DynamicVO apontamentoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"MovimentoApontamento", new Object[] { itemVO.getProperty("NUAPONTA") });
		BigDecimal codMeta = (BigDecimal) MGECoreParameter
				.getParameter("os.meta.projeto.apontamento");
		BigDecimal codProj = (BigDecimal) apontamentoVO.getProperty("CODPROJ");
		BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
		// Validation runs before the goal changes, so a rejected item throws before QTDREAL moves;
		// the previous quantity is zero because the item is new.
		checarObjetoProjeto(event);
		validarOrcamento(itemVO, codProj, codMeta, BigDecimal.ZERO, event.getJdbcWrapper());
		atualizarQtdRealMeta(codProj, codServ, codMeta, BigDecimal.ZERO, (BigDecimal) itemVO.getProperty("QTDSERV"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Invoiced items are refused first; then the old service's attribute row is cleared, the
		// object is checked and the collection rule applied, and only then are quantities touched.
		checarFaturamento(event);
		limpaAtributosDeServico(event);
		checarObjetoProjeto(event);
		checarServicoParametroColeta(event);
		ModifingFields modFields = event.getModifingFields();
		// Goal bookkeeping runs only when quantity, unit or service changes.
		if (modFields.isModifingAny("QTDSERV,CODVOL,CODSERV")) {
			DynamicVO itemVO = (DynamicVO) event.getVo();
			DynamicVO apontamentoVO = (DynamicVO) itemVO.getProperty("MovimentoApontamento");
			BigDecimal codMeta = (BigDecimal) MGECoreParameter
					.getParameter("os.meta.projeto.apontamento");
			BigDecimal codProj = (BigDecimal) apontamentoVO.getProperty("CODPROJ");
			BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
			DynamicVO oldItemVO = (DynamicVO) event.getOldVO();
			BigDecimal oldServ = (BigDecimal) oldItemVO.getProperty("CODSERV");
			BigDecimal oldQtd = (BigDecimal) oldItemVO.getProperty("QTDSERV");
			// Old and new quantities come from the old and current item, whichever fields change.
			BigDecimal newQtd = (BigDecimal) itemVO.getProperty("QTDSERV");
			boolean mudouServico = modFields.isModifing("CODSERV");
			// With a new service the old quantity belonged to the old service's goal, so
			// validation counts it as zero.
			validarOrcamento(itemVO, codProj, codMeta, mudouServico ? BigDecimal.ZERO : oldQtd, event.getJdbcWrapper());
			if (mudouServico) {
				// Example: moving an item of 10 from service A to B subtracts 10 from A's QTDREAL
				// and adds the new quantity to B's.
				atualizarQtdRealMeta(codProj, oldServ, codMeta, oldQtd, BigDecimal.ZERO);
				atualizarQtdRealMeta(codProj, codServ, codMeta, BigDecimal.ZERO, newQtd);
			} else {
				// Same service, so the goal moves by the difference: 10 changed to 15 raises
				// QTDREAL from 50 to 55.
				atualizarQtdRealMeta(codProj, codServ, codMeta, oldQtd, newQtd);
			}
		}
	}

	/**
	 * Shared by beforeUpdate and beforeDelete: any FaturamentoItemApontamento row for this
	 * NUAPONTA and NUMITEM makes the item unchangeable (SVC_E00264).
	 */
	private void checarFaturamento(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection itemFaturado = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"FaturamentoItemApontamento", "this.NUAPONTA = ? and this.NUMITEM = ?", new Object[] {
						vo.getProperty("NUAPONTA"), vo.getProperty("NUMITEM") }));
		if (!itemFaturado.isEmpty()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00264",
					new PersistenceException("Item de apontamento já faturado. Não pode ser alterado ou excluído."));
		}
	}

	/**
	 * Stamps the current time as the last cache invalidation of the DAO for INS_ plus the table
	 * name.
	 */
	private void invalidarCacheObjetoProjeto(String nomeTabela) throws Exception {
		EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("INS_" + nomeTabela);
		dao.setLastCacheInvalidateTime(System.currentTimeMillis());
	}

	/**
	 * Here the INS_ table is keyed by project and object id. A FinderException means the object
	 * row is missing (SVC_E00265); any other failure is reported as a missing structure for the
	 * table (SVC_E00266). The FinderException catch has to precede the general one for Java to
	 * accept it.
	 */
	private void checarObjetoProjeto(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String nomeTabela = (String) vo.getProperty("NOMETAB");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO apontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoApontamento",
				new Object[] { vo.getProperty("NUAPONTA") });
		try {
			dwfEntityFacade.findEntityByPrimaryKey("INS_" + nomeTabela,
					new Object[] { apontamentoVO.getProperty("CODPROJ"), vo.getProperty("IDOBJETO") });
		} catch (FinderException e) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00265",
					new PersistenceException("O objeto utilizado no item de apontamento não está cadastrado ou seu cadastro foi removido: '"
							+ vo.getProperty("IDOBJETO") + "'"));
		} catch (Exception e) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "SVC_E00266",
					new PersistenceException("Não existe estrutura de Objeto de projeto cadastrada para '" + nomeTabela + "'"));
		}
	}

	/**
	 * On a service change, deletes the old service's attribute row from INS_ plus its upper-cased
	 * NOMETAB, keyed by NUAPONTA and NUMITEM; a missing row is ignored, and a service without
	 * NOMETAB has nothing to clear.
	 */
	private void limpaAtributosDeServico(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("CODSERV")) {
			BigDecimal oldServ = (BigDecimal) modifingFields.getOldValue("CODSERV");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO servico = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
					oldServ);
			String nomeTab = (String) servico.getProperty("NOMETAB");
			if (nomeTab != null) {
				DynamicVO itemVO = (DynamicVO) event.getVo();
				PersistentLocalEntity attServico;
				try {
					attServico = dwfEntityFacade.findEntityByPrimaryKey("INS_" + nomeTab.toUpperCase(),
							new Object[] { itemVO.getProperty("NUAPONTA"), itemVO.getProperty("NUMITEM") });
					attServico.remove();
				} catch (FinderException ignored) {
				}

			}
		}
	}

}
