package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Builds one requisition note per etapa of a FAP for the part of each insumo that earlier
 * requisitions linked to that etapa have not covered yet.
 */
public class ProjetoSPBean implements SessionBean {
	// Identifies an insumo by product and control; the volume is carried along but not part of equality
	private class InsumoKey {
		private BigDecimal codProd;
		private String codVol;
		private String controle;

		public InsumoKey(BigDecimal codProd, String controle) {
			super();

			// A null product becomes zero, so equals and hashCode never see null.
			this.codProd = BigDecimalUtil.getValueOrZero(codProd);
			// Null or empty controle is stored as a single space, so items with no controle and
			// with an empty one fall under the same key.
			this.controle = (StringUtils.getEmptyAsNull(controle) == null ? " " : controle);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof InsumoKey)) {
				return false;
			}

			InsumoKey ik = (InsumoKey) o;

			// compareTo ignores BigDecimal scale in the product comparison.
			if (codProd.compareTo(ik.codProd) == 0 && controle.equals(ik.controle)) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return (controle + codProd).hashCode();
		}
	}

	/**
	 * Expects etapas with NUFAP and child elements carrying NUMETAPA. Replies with REQUISICOES
	 * holding how many notes were created. Etapas without insumos or without a positive balance
	 * create nothing and are not counted.
	 */
	public void geraRequisicoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element etapasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasElement, "NUFAP");
			List<?> etapas = etapasElement.getChildren();

			BigDecimal nuNotaReq = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("nota.modelo.requisicao.fap"));
			// A missing or zero parameter aborts before any etapa is read.
			if (nuNotaReq.intValue() == 0) {
				throw new Exception("O parâmetro 'NOTAMODREQFAP' não possui o número do modelo de requisição para a FAP.");
			}

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper cacHelper = new CACHelper();
			DynamicVO requisicaoVO = null;
			DynamicVO etapaVO;
			BigDecimal nuNota; 
			BigDecimal numEtapa; 
			int totalRequisicoes = 0;
			Collection<?> insumos;
			Collection<?> etapasPorRequisicao;
			Iterator<?> etapasIt = etapas.iterator();

			while (etapasIt.hasNext()) {
				Element etapaElement = (Element) etapasIt.next();
				numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "NUMETAPA");
				etapaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object [] {nuFAP, numEtapa});
				insumos = etapaVO.asCollection("InsumoEtapa");

				if (insumos.isEmpty()) {
					continue;
				}

				// Sums QTDNEG of every item already on requisitions linked to this FAP and etapa,
				// keyed by product and controle.
				Map<InsumoKey, BigDecimal> qtdeLancadaPorInsumo = new HashMap<InsumoKey, BigDecimal>();
				etapasPorRequisicao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaPorRequisicao", "this.NUFAP = ? AND this.NUMETAPA = ?", new Object [] {nuFAP, numEtapa}));
				Iterator<?> etapasPorRequisicaoIt = etapasPorRequisicao.iterator();

				while (etapasPorRequisicaoIt.hasNext()) {
					DynamicVO etapaPorRequisicaoVO = (DynamicVO) etapasPorRequisicaoIt.next();

					try {
						DynamicVO reqVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object [] {etapaPorRequisicaoVO.asBigDecimal("NUNOTA")});
						Collection<?> itensNota = reqVO.asCollection("ItemNota");
						Iterator<?> itensNotaIt = itensNota.iterator();

						while (itensNotaIt.hasNext()) {
							DynamicVO itemVO = (DynamicVO) itensNotaIt.next();
							InsumoKey insumoKey = new InsumoKey(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"));
							BigDecimal qtd = BigDecimal.ZERO;

							if (qtdeLancadaPorInsumo.containsKey(insumoKey)) {
								qtd = qtdeLancadaPorInsumo.get(insumoKey);
							}

							qtdeLancadaPorInsumo.put(insumoKey, qtd.add(itemVO.asBigDecimalOrZero("QTDNEG")));
						}
					} catch (FinderException e) {
					}
				}

				Map<InsumoKey, BigDecimal> qtdeSolicitadaPorInsumo = new HashMap<InsumoKey, BigDecimal>();
				Iterator<?> insumosIt = insumos.iterator();

				while (insumosIt.hasNext()) {
					DynamicVO insumoVO = (DynamicVO) insumosIt.next();
					InsumoKey insumoKey = new InsumoKey(insumoVO.asBigDecimal("CODPROD"), insumoVO.asString("CONTROLE"));
					// A HashMap keeps the first key put for equal entries, so when insumos share
					// product and controle, their quantities are summed and the first one's volume
					// is used for conversion.
					insumoKey.codVol = insumoVO.asString("CODVOL");
					BigDecimal qtd = BigDecimal.ZERO;

					if (qtdeSolicitadaPorInsumo.containsKey(insumoKey)) {
						qtd = qtdeSolicitadaPorInsumo.get(insumoKey);
					}

					qtdeSolicitadaPorInsumo.put(insumoKey, qtd.add(insumoVO.asBigDecimalOrZero("QTDNEG")));
				}

				Map<InsumoKey, BigDecimal> saldoPorInsumo = new HashMap<InsumoKey, BigDecimal>();

				for (Map.Entry<InsumoKey, BigDecimal> entry : qtdeSolicitadaPorInsumo.entrySet()) {
					InsumoKey insumoKey = entry.getKey();
					BigDecimal qtdeSolicitada = entry.getValue();
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object [] {insumoKey.codProd});
					BigDecimal qtdeSolicitadaVolPadrao = qtdeSolicitada;

					// Conversion happens only when the insumo's volume differs from the product's
					// standard volume.
					if (!produtoVO.asString("CODVOL").equals(insumoKey.codVol)) {
						qtdeSolicitadaVolPadrao =
								UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, qtdeSolicitada, insumoKey.controle, insumoKey.codVol,
										produtoVO.asString("CODVOL"));
					}

					BigDecimal qtdeLancada = BigDecimalUtil.getValueOrZero(qtdeLancadaPorInsumo.get(insumoKey));
					// For example, 120 requested in the standard volume with 50 already launched
					// gives a balance of 70. Zero or negative balances leave the insumo out.
					BigDecimal saldo = qtdeSolicitadaVolPadrao.subtract(qtdeLancada);

					// Verifica se tem saldo para requisitar o insumo
					if (saldo.doubleValue() > 0) {
						saldoPorInsumo.put(insumoKey, saldo);
					}
				}

				if (saldoPorInsumo.isEmpty()) {
					continue;
				}

				DynamicVO reqModeloVO = null;

				// The model note is looked up only once an etapa has something to request.
				try {
					reqModeloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object [] {nuNotaReq});
				} catch (FinderException e) {
					throw new Exception("O modelo de requisição definido no parâmetro 'NOTAMODREQFAP' não existe no banco de dados: " + nuNotaReq);
				}

				Timestamp hoje = new Timestamp(TimeUtils.getToday());
				requisicaoVO = reqModeloVO.buildClone();
				DynamicVO topVO = reqModeloVO.asDymamicVO("TipoOperacao");
				DynamicVO fapVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] {nuFAP});
				// Both the NUNOTA property and the primary key are cleared so the clone is
				// inserted as a new note instead of addressing the model note.
				requisicaoVO.setProperty("NUNOTA", null);
				requisicaoVO.setPrimaryKey(null);
				requisicaoVO.setProperty("CODPARC", fapVO.asBigDecimal("CODPARC"));
				requisicaoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				requisicaoVO.setProperty("DTNEG", hoje);
				requisicaoVO.setProperty("DTMOV", hoje);
				requisicaoVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
				requisicaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				requisicaoVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
				requisicaoVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
				StringBuffer obs = new StringBuffer();
				obs	.append("FAP ")
					.append(nuFAP)
					.append(": ")
					.append(etapaVO.asString("DESCRICAO"));
				// Accented characters are replaced in the buffer before it becomes OBSERVACAO.
				StringUtils.replaceAccentuatedChars(obs);
				requisicaoVO.setProperty("OBSERVACAO", obs.toString());
				BigDecimal codEmp = fapVO.asBigDecimal("CabecalhoNota.CODEMP");
				requisicaoVO.setProperty("CODEMP", codEmp);
				requisicaoVO.setProperty("CODEMPNEGOC", codEmp);
				BarramentoRegra bregras = cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", requisicaoVO, null, null));
				PersistentLocalEntity cabEntity = bregras.getState().getEntity();
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				// Uses the NUNOTA assigned on insert, which all items and the link record must
				// reference.
				nuNota = cabVO.asBigDecimal("NUNOTA");
				DynamicVO itemVO;
				Collection<PrePersistEntityState> itens = new ArrayList<PrePersistEntityState>();
				Iterator<?> insumosItensIt = insumos.iterator();

				while (insumosItensIt.hasNext()) {
					DynamicVO insumoVO = (DynamicVO) insumosItensIt.next();
					InsumoKey insumoKey = new InsumoKey(insumoVO.asBigDecimal("CODPROD"), insumoVO.asString("CONTROLE"));

					// Only insumos whose key has a positive balance get an item, with the balance
					// as QTDNEG.
					if (BigDecimalUtil.getValueOrZero(saldoPorInsumo.get(insumoKey)).doubleValue() > 0) {
						itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
						itemVO.setProperty("NUNOTA", nuNota);
						itemVO.setProperty("CODPROD", insumoKey.codProd);
						itemVO.setProperty("QTDNEG", saldoPorInsumo.get(insumoKey));
						itemVO.setProperty("CODVOL", insumoVO.asString("CODVOL"));
						itemVO.setProperty("CODLOCALORIG", insumoVO.asBigDecimal("CODLOCAL"));
						itemVO.setProperty("CONTROLE", insumoVO.asString("CONTROLE"));
						itens.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
					}
				}

				cacHelper.incluirAlterarItem(nuNota, ctx, itens, true);
				// This link makes the new note count as launched on the next call, so repeating
				// the call for the same etapa requests only what is still open.
				DynamicVO etapaPorRequisicaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EtapaPorRequisicao");
				etapaPorRequisicaoVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				etapaPorRequisicaoVO.setProperty("NUMETAPA", numEtapa);
				etapaPorRequisicaoVO.setProperty("NUFAP", nuFAP);
				dwfEntityFacade.createEntity("EtapaPorRequisicao", (EntityVO) etapaPorRequisicaoVO);
				totalRequisicoes++;
			}

			EntityDAO daoInsumoEtapa = dwfEntityFacade.getDAOInstance("InsumoEtapa");
			// Marks the InsumoEtapa cache as stale as of now.
			daoInsumoEtapa.setLastCacheInvalidateTime(System.currentTimeMillis());
			Element requisicoes = new Element("REQUISICOES");
			XMLUtils.setText(requisicoes, totalRequisicoes);
			ctx.getBodyElement().addContent(requisicoes);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns allocated, undefined, spent and available hours for the FAP given in the projeto
	 * element.
	 */
	public void getCamposCalculados(ServiceContext ctx) throws Exception {

		Element projElement = ctx.getRequestBody().getChild("projeto");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElement, "nuFAP");
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			this.setupContext((AuthenticationInfo)ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element fields = new Element("fields");

			int totalMinutes = ProjetoUtils.getTotalMinutosProjeto(nuFAP);
			fields.setAttribute("horasAlocadas", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(totalMinutes)));

			FinderWrapper finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.VALOR is not null", new Object[] {nuFAP});
			Collection<EtapaProjetoVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder, EtapaProjetoVO.class);
			// Undefined hours are the allocated minutes minus the VALOR of every etapa that has
			// one. For example, 600 allocated minus etapas worth 420 gives 180.
			int minutes = totalMinutes;

			for (EtapaProjetoVO etapaProjetoVO : result) {
				minutes -= TimeUtils.time2Minutes(etapaProjetoVO.getVALOR()).intValue();
			}

			BigDecimal time = TimeUtils.minutes2Time(minutes);
			String displayTime = TimeUtils.getDisplayableTime(time);
			fields.setAttribute("horasADefinir", displayTime);

			StringBuffer sql = new StringBuffer();
			// Spent time counts only positive TEMPGASTO on OS items that are neither charged nor
			// rework.
			sql
				.append("SELECT SUM(ITE.TEMPGASTO) ")
				.append("FROM TCSITE ITE, TCSOSE OSE ")
				.append("WHERE ")
				.append("ITE.NUMOS = OSE.NUMOS ")
				.append("AND ITE.TEMPGASTO > 0 ")
				.append("AND ITE.COBRAR = 'N' ")
				.append("AND ITE.RETRABALHO = 'N' ")
				.append("AND OSE.NUFAP = ?");

			Collection<Object> params = new ArrayList<Object>();
			params.add(nuFAP);
			NativeSql nativeSql = new NativeSql(jdbc);
			ResultSet rset = nativeSql.executeQuery(sql, params);

			BigDecimal sum = null;

			if (rset.next()) {
				sum = rset.getBigDecimal(1);
				BigDecimal sumTime = TimeUtils.minutes2Time(sum);
				displayTime = TimeUtils.getDisplayableTime(sumTime);
				fields.setAttribute("horasGastas", displayTime);
			} else {
				fields.setAttribute("horasGastas", "00:00");
			}

			if (sum != null) {
				// Available time is allocated minus spent, truncated to whole minutes. For
				// example, 600 - 150 gives 450.
				totalMinutes -= BigDecimalUtil.getValueOrZero(sum).intValue();
				time = TimeUtils.minutes2Time(totalMinutes);
				displayTime = TimeUtils.getDisplayableTime(time);
				fields.setAttribute("horasDisponiveis", displayTime);
			} else {
				fields.setAttribute("horasDisponiveis", "00:00");
			}

			ctx.getBodyElement().addContent(fields);
		} finally {
			// The JDBC session is closed before the Jape session that was opened first.
			if (jdbc != null) {
				jdbc.closeSession();
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

}
