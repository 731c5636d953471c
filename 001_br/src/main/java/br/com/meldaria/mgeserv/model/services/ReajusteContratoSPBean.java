/*
 * Adjusts contract product prices by a currency index and records each adjustment.
 * reajustarContratos reads the request parameters and validates the occurrence codes. It then
 * loads the products whose contracts are due and computes an index from quotations through
 * getIndiceReajuste, optionally prorating it by getMaxDtOcor. For each product it writes a new
 * PrecoContrato and an OcorrenciaContrato on a free date from getProximaDataLivre, and may rescale
 * later prices from getPrecosFuturos. Last, it moves each contract's DTBASEREAJ forward. Any
 * failure goes through throwMGEExceptionRollingBack, which needs the context stored by
 * setSessionContext.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.helpper.ReajusteContratoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ReajusteContratoSPBean implements SessionBean {
	/**
	 * Values of the "uso.moeda.reajuste.contrato" parameter: 1 keeps the larger of the main and
	 * alternative indexes, 0 uses the alternative only when the main index is below 1, and any
	 * other value keeps the smaller one.
	 */
	private final int USAR_MAIOR_INDICE = 1;
	private final int USAR_ALTERNATIVA_QUANDO_MOEDA_PRINCIPAL_NEGATIVA = 0;
	/**
	 * Stored by the container in setSessionContext; throwMGEExceptionRollingBack uses it to mark
	 * the transaction rollback-only.
	 */
	private SessionContext context;

	/**
	 * A code of zero or less skips the check, so occurrence codes left at zero pass. Otherwise the
	 * occurrence's SITPROD must equal sitProd, and the message for each situation names the
	 * preference parameter to fix; only "A", "B", "C" and "S" are passed here.
	 */
	private void validaOcorrencia(BigDecimal codOcorrencia, String sitProd, EntityFacade dwfFacade) throws Exception {
		if (codOcorrencia.intValue() > 0) {
			DynamicVO ocorrenciaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Ocorrencia", codOcorrencia);

			if (sitProd.equals(ocorrenciaVO.asString("SITPROD")) == false) {
				if ("A".equals(sitProd)) {
					throw new Exception("A Ocorrência \"" + ocorrenciaVO.getProperty("DESCRICAO") + "\" está inativa.");
				}
				if ("B".equals(sitProd)) {
					throw new Exception("A Ocorrência \"" + ocorrenciaVO.getProperty("DESCRICAO") + "\" não serve para produtos bonificados. Informe no parâmetro \"CODOCORBON\" da tela de preferências, uma ocorrência do tipo \"BONIFICADO\".");
				}
				if ("S".equals(sitProd)) {
					throw new Exception("A Ocorrência \"" + ocorrenciaVO.getProperty("DESCRICAO") + "\" não serve para produtos suspensos. Informe no parâmetro \"CODOCORSUS\" da tela de preferências, uma ocorrência do tipo \"SUSPENSO\".");
				}
				if ("C".equals(sitProd)) {
					throw new Exception("A Ocorrência \"" + ocorrenciaVO.getProperty("DESCRICAO") + "\" não serve para produtos cancelados. Informe no parâmetro \"CODOCORCAN\" da tela de preferências, uma ocorrência do tipo \"CANCELADO\".");
				}
			}
		}
	}

	/**
	 * Probes primary keys one day at a time from dtBaseNew and returns the first day with no
	 * record, so inserts never collide with an existing key; e.g. if rows exist on the start day
	 * and the next, the day after those is returned. The loop only exits through FinderException.
	 */
	private Timestamp getProximaDataLivre(DynamicVO pscVO, String entidade, Timestamp dtBaseNew, EntityFacade dwfFacade) throws Exception {
		Calendar dtBase = new GregorianCalendar();
		dtBase.setTime(dtBaseNew);
		while (true) {
			try {
				Object[] pk = null;
				// The two entities order their keys differently: OcorrenciaContrato is (CODPROD,
				// NUMCONTRATO, date), the others (NUMCONTRATO, CODPROD, date).
				if ("OcorrenciaContrato".equals(entidade)) {
					pk = new Object[] { pscVO.asBigDecimal("CODPROD"), pscVO.asBigDecimal("NUMCONTRATO"), new Timestamp(dtBase.getTime().getTime()) };
				} else {
					pk = new Object[] { pscVO.asBigDecimal("NUMCONTRATO"), pscVO.asBigDecimal("CODPROD"), new Timestamp(dtBase.getTime().getTime()) };
				}
				dwfFacade.findEntityByPrimaryKey(entidade, pk);
				dtBase.add(Calendar.DAY_OF_MONTH, 1);
			} catch (FinderException e) {
				return new Timestamp(dtBase.getTime().getTime());
			}
		}
	}

	/**
	 * Request attributes: ajusteValor "A" rounds the new values and anything else truncates;
	 * decimal is the number of decimal places; codOcor is the occurrence used for active products.
	 * The response gets a reajuste element whose num is the count of distinct contracts adjusted.
	 */
	public void reajustarContratos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			Element parametrosElement = ctx.getRequestBody().getChild("parametros");

			String ajusteValor = XMLUtils.getRequiredAttributeAsString(parametrosElement, "ajusteValor");
			int decimal = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElement, "decimal").intValue();
			BigDecimal codOcorAtivo = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElement, "codOcor");

			// The session is opened before setupContext fills its context properties, and it is
			// closed in finally whether or not the adjustment succeeds.
			hnd = JapeSession.open();
			
			setupContext(ctx);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			validaOcorrencia(codOcorAtivo, "A", dwfEntityFacade);
			BigDecimal codOcorBonificado = BigDecimal.ZERO;
			BigDecimal codOcorCancelado = BigDecimal.ZERO;
			BigDecimal codOcorSuspenso = BigDecimal.ZERO;

			// When this flag is off, the three codes stay zero, and the "? > 0" guards in the
			// query then leave bonified, cancelled and suspended products out.
			if (MGECoreParameter.getParameterAsBoolean("reajuste.prod.inativo.contrato")) {
				codOcorBonificado = new BigDecimal(MGECoreParameter.getParameterAsInt("ocorrencia.reajuste.prod.bonificado"));
				codOcorCancelado = new BigDecimal(MGECoreParameter.getParameterAsInt("ocorrencia.reajuste.prod.cancelado"));
				codOcorSuspenso = new BigDecimal(MGECoreParameter.getParameterAsInt("ocorrencia.reajuste.prod.suspensos"));
				
				validaOcorrencia(codOcorBonificado, "B", dwfEntityFacade);				
				validaOcorrencia(codOcorCancelado, "C", dwfEntityFacade);				
				validaOcorrencia(codOcorSuspenso, "S", dwfEntityFacade);
			}

			Timestamp dtReajuste = ReajusteContratoHelper.getDataReajuste();
			
			Boolean paramNovoReajusteContrato = MGECoreParameter.getParameterAsBoolean("serv.permite.reajuste.contrato");
			int qtdSomaMesesReaj = 1;
			// A contract is due once DTBASEREAJ plus (FREQREAJ - qtdSomaMesesReaj) months,
			// month-truncated, is not after dtReajuste; e.g. FREQREAJ 12 looks 11 months ahead
			// with the flag on and 10 with it off.
			if(!paramNovoReajusteContrato) {
				qtdSomaMesesReaj = 2;
			}

			StringBuffer criteriaBuff = new StringBuffer();
			criteriaBuff.append("this.NUMCONTRATO <> 0");
			criteriaBuff.append(" and Contrato->CODMOEDA <> 0");
			criteriaBuff.append(" and Contrato->FREQREAJ <> 0");
			criteriaBuff.append(" and truncMonth(addMonths(Contrato->DTBASEREAJ, Contrato->FREQREAJ - " + String.valueOf(qtdSomaMesesReaj) + ")) <= ?");
			// The product's latest price up to dtReajuste must be non-zero, since that price is
			// the one multiplied below.
			criteriaBuff.append(" and EXISTS(SELECT 1 FROM TCSPRE P1 WHERE P1.NUMCONTRATO = this.NUMCONTRATO AND P1.CODPROD = this.CODPROD AND P1.VALOR <> 0 AND P1.REFERENCIA = (SELECT MAX(P2.REFERENCIA) FROM TCSPRE P2 WHERE P2.NUMCONTRATO = this.NUMCONTRATO AND P2.CODPROD = this.CODPROD AND P2.REFERENCIA <= ?))");
			criteriaBuff.append(" and ( ");
			criteriaBuff.append("       this.SITPROD ='A' OR ");
			criteriaBuff.append("       (? > 0 AND this.SITPROD = 'B') OR ");
			criteriaBuff.append("       (? > 0 AND this.SITPROD = 'C') OR ");
			criteriaBuff.append("       (? > 0 AND this.SITPROD = 'S')");
			criteriaBuff.append(" )");

			// Parameters bind in order: dtReajuste twice for the two date conditions, then the
			// bonified, cancelled and suspended codes for the three situation guards.
			FinderWrapper finder = new FinderWrapper("ProdutoServicoContrato", criteriaBuff.toString(), new Object[] {dtReajuste, dtReajuste, codOcorBonificado, codOcorCancelado, codOcorSuspenso });
			finder.setMaxResults(-1);
			finder.setOrderBy("DTBASEREAJ, NUMCONTRATO, CODPROD");
			Collection<DynamicVO> produtos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			double multip = 1d;
			// Holds the first dtBaseNew per contract. It drives the DTBASEREAJ update after the
			// loop, and its size is the count returned.
			Map<BigDecimal, Timestamp> contratosReajustados = new HashMap<BigDecimal, Timestamp>();

			GregorianCalendar calendar = new GregorianCalendar();
			GregorianCalendar calendarDtOcor = new GregorianCalendar();
			int moedaRajusteContrato = ((BigDecimal) MGECoreParameter.getParameter("uso.moeda.reajuste.contrato")).intValue();
			boolean reajContPorProd = ((Boolean) MGECoreParameter.getParameter("reajustar.contrato.por.produto")).booleanValue();
			boolean reajAPartirDtBase = ((Boolean) MGECoreParameter.getParameter("serv.reajustar.contrato.apartir.data.base.reajuste")).booleanValue();
			boolean reajustarPrecosFuturos = ((Boolean) MGECoreParameter.getParameter("os.contrato.reajustar.precos.futuros")).booleanValue();

			for (DynamicVO produtoServicoContratoVO : produtos) {
				DynamicVO contratoVO = produtoServicoContratoVO.asDymamicVO("Contrato");
				// Builds the index window. Example with the base on day 15 of month M, FREQREAJ 12
				// and reajAPartirDtBase false: dtInicial is day 1 of M-1, dtFinal day 1 of M+11,
				// dtBaseNew day 1 of M+12. With the flag true: dtInicial day 1 of M, and dtFinal
				// and dtBaseNew both day 1 of M+12.
				calendar.setTimeInMillis(TimeUtils.clearTime(contratoVO.asTimestamp("DTBASEREAJ").getTime()));
				if (!reajAPartirDtBase) {
					calendar.add(Calendar.MONTH, -1);
				}
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				Timestamp dtInicial = new Timestamp(calendar.getTimeInMillis());
				calendar.add(Calendar.MONTH, contratoVO.asInt("FREQREAJ"));
				Timestamp dtFinal = new Timestamp(calendar.getTimeInMillis());
				if (!reajAPartirDtBase) {
					calendar.add(Calendar.MONTH, 1);
				}
				Timestamp dtBaseNew = new Timestamp(calendar.getTimeInMillis());
				BigDecimal codMoeda = contratoVO.asBigDecimalOrZero("CODMOEDA");
				BigDecimal codMoedaAlternativa = contratoVO.asBigDecimal("CODMOEALTREAJ");

				double valorIndice = 0d;
				DynamicVO ultimoPrecoVO = produtoServicoContratoVO.asDymamicVO("UltimoPrecoContrato");
				boolean ultimoReajusteAnteriorContrato = ultimoPrecoVO.asTimestamp("REFERENCIA").compareTo(dtInicial) < 0;
				int freq = 0;
				// A non-active product whose last price predates the window is indexed from that
				// price's reference instead, and freq -1 makes getIndiceReajuste skip its
				// quotation-count check for the longer span.
				if (ultimoReajusteAnteriorContrato && "A".equals(produtoServicoContratoVO.asString("SITPROD")) == false) {
					freq = -1;
					dtInicial = ultimoPrecoVO.asTimestamp("REFERENCIA");
				} else {
					freq = contratoVO.asInt("FREQREAJ");
				}

				valorIndice = getIndiceReajuste(dtInicial, dtFinal, codMoeda, freq, (BigDecimal) contratoVO.asBigDecimal("NUMCONTRATO"));

				// Both indexes cover the same window and frequency; moedaRajusteContrato decides
				// which one is kept, as described at the constants.
				if (codMoedaAlternativa != null) {
					double valorIndiceAlternativo = getIndiceReajuste(dtInicial, dtFinal, codMoedaAlternativa, freq, (BigDecimal) contratoVO.asBigDecimal("NUMCONTRATO"));
					if (moedaRajusteContrato == USAR_ALTERNATIVA_QUANDO_MOEDA_PRINCIPAL_NEGATIVA) {
						if (valorIndice < 1) {
							valorIndice = valorIndiceAlternativo;
						}
					} else if (moedaRajusteContrato == USAR_MAIOR_INDICE) {
						if (valorIndiceAlternativo > valorIndice) {
							valorIndice = valorIndiceAlternativo;
						}
					} else {
						if (valorIndiceAlternativo < valorIndice) {
							valorIndice = valorIndiceAlternativo;
						}
					}
				}

				// Não aplica reajuste negativo.
				if (valorIndice < 1) {
					// This also turns the 0 that getIndiceReajuste returns for a zero quotation
					// into no adjustment.
					valorIndice = 1;
				}
				long meses = freq;
				Timestamp dtOCor = null;
				// Per-product proration: the latest occurrence date is moved to day 1 of the
				// previous month, and the index's rate is scaled by meses over the frequency. E.g.
				// index 1.12, freq 12, meses 6: 0.12 / 12 * 6 = 0.06, giving 1.06. A product with
				// no occurrence aborts the whole run.
				if (reajContPorProd) {
					dtOCor = getMaxDtOcor(dwfEntityFacade, contratoVO.asBigDecimal("NUMCONTRATO"), contratoVO.asBigDecimal("CODPARC"), produtoServicoContratoVO.asBigDecimal("CODPROD"));
					if (dtOCor == null) {
						StringBuffer msg = new StringBuffer("O produto/serviço ");
						msg.append(produtoServicoContratoVO.asBigDecimal("CODPROD"));
						msg.append(" do contrato ");
						msg.append(contratoVO.asBigDecimal("NUMCONTRATO"));
						msg.append(" não possui ocorrência.");
						msg.append("\nPara que seja possível realizar o reajuste é necessário que seja incluída uma ocorrência para o produto/serviço informado.");
						throw new Exception(msg.toString());
					}
					calendarDtOcor.setTimeInMillis(TimeUtils.clearTime(dtOCor.getTime()));
					calendarDtOcor.add(Calendar.MONTH, -1);
					calendarDtOcor.set(Calendar.DAY_OF_MONTH, 1);
					dtOCor = new Timestamp(calendarDtOcor.getTimeInMillis());

					// When adjusting from the base date, an occurrence on or before dtInicial is
					// clamped to dtInicial, so meses never exceeds the window.
					if (reajAPartirDtBase && TimeUtils.compareOnlyDates(dtOCor, dtInicial) <= 0) {
						dtOCor = dtInicial;
					}

					meses = TimeUtils.getDifferenceInMonths(dtOCor, dtFinal);
					valorIndice -= 1;
					// With freq -1 the divisor is the month count between dtInicial and dtFinal,
					// not the frequency.
					valorIndice = (valorIndice / (freq > 0 ? freq : TimeUtils.getDifferenceInMonths(dtInicial, dtFinal))) * meses;
					valorIndice += 1;
				}

				// This five-decimal factor is applied to the new price and to any future prices,
				// and it is shown in the description.
				multip = BigDecimalUtil.getRoundedDouble(valorIndice, 5);

				// ############## PRECO #####################
				DynamicVO precoContratoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrecoContrato");
				precoContratoVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
				precoContratoVO.setProperty("CODPROD", produtoServicoContratoVO.asBigDecimal("CODPROD"));
				precoContratoVO.setProperty("REFERENCIA", getProximaDataLivre(produtoServicoContratoVO, "PrecoContrato", dtBaseNew, dwfEntityFacade));

				// E.g. last price 100.00 with multip 1.06 gives 106.0, which is rounded or
				// truncated to decimal places depending on ajusteValor.
				double valor = ultimoPrecoVO.asDouble("VALOR") * multip;

				BigDecimal valorReajustado;
				if ("A".equals(ajusteValor)) {
					valorReajustado = BigDecimalUtil.getRounded(valor, decimal);
				} else {
					valorReajustado = BigDecimalUtil.truncate(valor, decimal);
				}
				
				precoContratoVO.setProperty("VALOR", valorReajustado);
				dwfEntityFacade.createEntity("PrecoContrato", (EntityVO) precoContratoVO);

				// ############### DESCRICAO / OCORRENCIA ################
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
				StringBuffer descricaoBuff = new StringBuffer();
				descricaoBuff.append("Índice: ");
				// The percentage is (multip - 1) * 100 rounded to 4 places; e.g. multip 1.06 shows
				// 6.0.
				descricaoBuff.append(BigDecimalUtil.getRoundedDouble(((multip - 1) * 100), 4));
				if (reajContPorProd) {
					descricaoBuff.append(" Referente à: ");
					descricaoBuff.append(meses + " meses ");
				}
				descricaoBuff.append(" Período: ");
				// Day one past the month end of dtInicial, i.e. the first day of the following
				// month; with prorating on and an occurrence found, the prorated start month is
				// shown instead.
				Timestamp dtIniDescricao = new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(dtInicial.getTime()), 1, Calendar.DAY_OF_MONTH));
				descricaoBuff.append(dateFormat.format(reajContPorProd && dtOCor != null ? dtOCor : dtIniDescricao));
				descricaoBuff.append(" - ");
				descricaoBuff.append(dateFormat.format(dtFinal));

				// Every price of this contract and product referenced after the new price is
				// multiplied by the same factor and persisted through its entity, and each one is
				// listed in the description.
				if (reajustarPrecosFuturos) {
					Collection<PersistentLocalEntity> precosFuturos = getPrecosFuturos((BigDecimal) precoContratoVO.asBigDecimal("NUMCONTRATO"), (BigDecimal) precoContratoVO.asBigDecimal("CODPROD"),
							(Timestamp) precoContratoVO.asTimestamp("REFERENCIA"));

					for (PersistentLocalEntity precoContratoFuturoLocalEntity : precosFuturos) {
						DynamicVO precoContratoFuturoVO = (DynamicVO) precoContratoFuturoLocalEntity.getValueObject();

						double valorFuturo = precoContratoFuturoVO.asDouble("VALOR") * multip;

						BigDecimal valorFuturoReajustado;
						if ("A".equals(ajusteValor)) {
							valorFuturoReajustado = BigDecimalUtil.getRounded(valorFuturo, decimal);
						} else {
							valorFuturoReajustado = BigDecimalUtil.truncate(valorFuturo, decimal);
						}

						precoContratoFuturoVO.setProperty("VALOR", valorFuturoReajustado);
						precoContratoFuturoLocalEntity.setValueObject((EntityVO) precoContratoFuturoVO);
						descricaoBuff.append("\nReajuste de preço futuro: ");
						descricaoBuff.append(TimeUtils.formataDDMMYYYY(precoContratoFuturoVO.asTimestamp("REFERENCIA")));
					}
				}

				DynamicVO ocorrenciaContratoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OcorrenciaContrato");
				ocorrenciaContratoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
				ocorrenciaContratoVO.setProperty("DESCRICAO", descricaoBuff.toString());
				ocorrenciaContratoVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
				ocorrenciaContratoVO.setProperty("CODPROD", produtoServicoContratoVO.asBigDecimal("CODPROD"));
				// Probed separately from the price date because OcorrenciaContrato has its own key
				// order and existing rows.
				ocorrenciaContratoVO.setProperty("DTOCOR", getProximaDataLivre(produtoServicoContratoVO, "OcorrenciaContrato", dtBaseNew, dwfEntityFacade));
				ocorrenciaContratoVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
				ocorrenciaContratoVO.setProperty("CODCONTATO", contratoVO.asBigDecimal("CODCONTATO"));
				// Only these four situations reach here, and B, C and S only when their code is
				// above zero, so CODOCOR is never left at its default for rows the query returns.
				if ("A".equals(produtoServicoContratoVO.asString("SITPROD"))) {
					ocorrenciaContratoVO.setProperty("CODOCOR", codOcorAtivo);
				} else if ("B".equals(produtoServicoContratoVO.asString("SITPROD"))) {
					ocorrenciaContratoVO.setProperty("CODOCOR", codOcorBonificado);
				} else if ("C".equals(produtoServicoContratoVO.asString("SITPROD"))) {
					ocorrenciaContratoVO.setProperty("CODOCOR", codOcorCancelado);
				} else if ("S".equals(produtoServicoContratoVO.asString("SITPROD"))) {
					ocorrenciaContratoVO.setProperty("CODOCOR", codOcorSuspenso);
				}
				dwfEntityFacade.createEntity("OcorrenciaContrato", (EntityVO) ocorrenciaContratoVO);

				if (!contratosReajustados.containsKey(contratoVO.asBigDecimal("NUMCONTRATO"))) {
					contratosReajustados.put((BigDecimal) contratoVO.asBigDecimal("NUMCONTRATO"), dtBaseNew);
				}
			}

			// Runs once per contract after all of its products were priced, setting DTBASEREAJ to
			// the dtBaseNew computed from its old base.
			for (Map.Entry<BigDecimal, Timestamp> entry : contratosReajustados.entrySet()) {
				PersistentLocalEntity contratoEntity = dwfEntityFacade.findEntityByPrimaryKey("Contrato", entry.getKey());
				DynamicVO contratoVO = (DynamicVO) contratoEntity.getValueObject();
				contratoVO.setProperty("DTBASEREAJ", entry.getValue());
				contratoEntity.setValueObject((EntityVO) contratoVO);
			}

			Element reajusteElement = new Element("reajuste");
			reajusteElement.setAttribute("num", String.valueOf(contratosReajustados.size()));
			ctx.getBodyElement().addContent(reajusteElement);

		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the latest DTOCOR among the contract product's occurrences whose code exists in
	 * TCSOCO. MAX without GROUP BY yields one row, null when none match, which the caller reports
	 * as an error. The statement and JDBC session are released in finally.
	 */
	private Timestamp getMaxDtOcor(EntityFacade dwfEntityFacade, BigDecimal numContrato, BigDecimal codParc, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT ");
			sql.appendSql("MAX(OCC.DTOCOR) AS DTOCOR ");
			sql.appendSql("FROM TCSOCC OCC ");
			sql.appendSql("INNER JOIN TCSOCO OCO ON(OCO.CODOCOR = OCC.CODOCOR) ");
			sql.appendSql("WHERE ");
			sql.appendSql("OCC.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("AND OCC.CODPROD = :CODPROD ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("CODPROD", codProd);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				return rs.getTimestamp("DTOCOR");
			}
		} finally {
			NativeSql.releaseResources(sql);
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return null;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Requires setSessionContext to have run; otherwise context is null here.
	 */
	private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/*
	 * Retorna o indice de reajuste. Exemplo: Se for informado 2 meses e o
	 * índice for 1.02 significa 1% ao mês.
	 */
	private double getIndiceReajuste(Timestamp dtInicial, Timestamp dtFinal, BigDecimal codMoeda, int periodos, BigDecimal nuContrato) throws Exception {
		// Quotations are taken with DTMOV in [dtInicial, dtFinal), ordered by date; none found
		// yields 1, meaning no adjustment.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CotacaoMoeda", "this.CODMOEDA = ? and this.DTMOV >= ? and this.DTMOV < ?", new Object[] { codMoeda, dtInicial, dtFinal });
		finder.setOrderBy("this.DTMOV");
		Collection<DynamicVO> cotacoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if (cotacoes.isEmpty()) {
			return 1d;
		}

		DynamicVO moedaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Moeda", codMoeda);

		// Valorizada, pega primeiro e último índice.
		if ("V".equals(moedaVO.asString("TIPMOEDA"))) {
			Iterator<DynamicVO> iterator = cotacoes.iterator();
			DynamicVO cotacaoVO = (DynamicVO) iterator.next();
			double valorCotacao = cotacaoVO.asDouble("COTACAO");
			while (iterator.hasNext()) {
				cotacaoVO = (DynamicVO) iterator.next();
			}

			// Para evitar divisão por zero, caso tenha índice zerado.
			if ((cotacaoVO.asDouble("COTACAO") == 0d) || (valorCotacao == 0d)) {
				return 0d;
			}

			return cotacaoVO.asDouble("COTACAO") / valorCotacao;
		} else {
			// Each quotation is read as a percentage and compounded, and unless periodos is -1
			// there must be exactly one per period. E.g. quotations 1 and 2 give 1.01 * 1.02 =
			// 1.0302.
			if (periodos > -1) {
				if (periodos != cotacoes.size()) {
					StringBuffer msg = new StringBuffer();
					msg.append("Frequência de reajuste (");
					msg.append(periodos);
					msg.append(") diferente do número de índices (");
					msg.append(cotacoes.size());
					msg.append(") encontrados.\nContrato: ");
					msg.append(nuContrato);
					msg.append("\nCód. Moeda: ");
					msg.append(codMoeda);
					msg.append("\nPeríodo: ");
					msg.append(TimeUtils.formataDDMMYYYY(dtInicial));
					msg.append(" - ");
					msg.append(TimeUtils.formataDDMMYYYY(dtFinal));
					throw new Exception(msg.toString());
				}
			}

			double valorCotacao = 1d;

			for (DynamicVO cotacaoVO : cotacoes) {
				valorCotacao *= (1 + cotacaoVO.asDouble("COTACAO") / 100);
			}

			return valorCotacao;
		}
	}

	/**
	 * Publishes the logged user, the user's company, the current timestamp, today's date, the user
	 * VO, the auth info and the model session into JapeSessionContext; it must run after
	 * JapeSession.open.
	 */
	private void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}

	/**
	 * Returns entities rather than VOs, so the caller's setValueObject writes the rescaled values
	 * back; the reference date itself is excluded.
	 */
	private Collection<PersistentLocalEntity> getPrecosFuturos(BigDecimal nuContrato,BigDecimal codProd,  Timestamp dtBase) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("PrecoContrato", "this.NUMCONTRATO = ? and this.CODPROD = ? and this.REFERENCIA > ?", new Object[] {nuContrato, codProd, dtBase });
		Collection<PersistentLocalEntity> precos = dwfEntityFacade.findByDynamicFinder(finder);
		
		return precos;
	}
}
