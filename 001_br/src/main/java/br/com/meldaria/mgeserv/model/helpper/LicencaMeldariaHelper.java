/*
 * Finds contract licences that expire within a configured number of days, records a new contract
 * occurrence extending each one, and queues e-mails carrying a zipped licence file to the support
 * user of the result centre and to the partner's contacts. validaConfigEnvio has to succeed before
 * processarEnvioLicenca runs, because it loads the day and month counts and sets the SKJV select
 * fragment that the licence query needs. processarEnvioLicenca then runs three steps in order.
 * consultarLicencasAvencer fills the per-contract and per-partner maps. gerarNovasOcorrencias
 * marks each partner's debt status, creates the occurrences and records each partner's result
 * centre and earliest new date. gerarEnviarLicencasPorEmail builds and queues one message set per
 * partner recorded in that step. All of this state lives in the instance maps, so a run only sees
 * what the earlier steps stored there.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.model.util.LicencaMeldariaUtil;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ZipUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicencaMeldariaHelper {

	private EntityFacade dwfFacade;
	/**
	 * Written as CODUSU on every created occurrence and passed to the licence generator. Nothing
	 * in this class assigns it, so it stays zero.
	 */
	private BigDecimal codUsuLogado = BigDecimal.ZERO;

	/**
	 * Contract number mapped to every licence row returned for it. Filled by consultarLicencas and
	 * walked by gerarNovasOcorrencias.
	 */
	private Map<BigDecimal, Collection<Licenca>> licencasPorContrato = null;
	/**
	 * Partner mapped to an inner map of result centre to SKJV flag. A partner gets an entry only
	 * when an occurrence was created for it, and the set of keys here is exactly the set of
	 * partners that are e-mailed.
	 */
	private Map<BigDecimal, Map<BigDecimal, String>> centroResultadosPorParceiro = null;
	/**
	 * One entry is created per partner seen in the licence query. The two debt queries only update
	 * partners that already have an entry here.
	 */
	private Map<BigDecimal, SituacaoParceiro> situacaoFinanceiroPorParceiro = null;
	/**
	 * Contract mapped to its nature code. When a contract has several rows, the nature from the
	 * last row read wins.
	 */
	private Map<BigDecimal, BigDecimal> naturezaPorContrato = null;
	private Map<BigDecimal, String> parceiros = null;
	private Map<BigDecimal, String> empresasPorParceiro = null;
	/**
	 * Earliest new occurrence date per partner, shown in the template as dtvencto. It is set in
	 * the same branch that fills centroResultadosPorParceiro, so every e-mailed partner has a
	 * value.
	 */
	private Map<BigDecimal, Timestamp> menorDtVencLicenca = null;
	private String paramModeloMensagemMeldaria = null;
	private String paramModeloMensagemJiva = null;
	private boolean paramAtivaEnvioEmailAuto = false;
	/**
	 * Window in days ahead of today for licences to be picked up.
	 */
	private int paramQtdeDiasFuturoExpiracaoLic = 0;
	/**
	 * How many months back the overdue-history query reaches.
	 */
	private int paramMesesRetroagirAtraso = 0;
	private String paramListaNatInad = null;
	private String paramAgendEnvioLicEmail = null;
	/**
	 * Today's date at midnight, fixed when the instance is built, so a long-lived instance keeps
	 * using the day it was created.
	 */
	private Timestamp dtHoje = null;
	/**
	 * Select-list fragment put in place of ${SKJV} in the licence query. It stays null until
	 * verificaCamposAdicionais finds AD_SKJV or SKJV.
	 */
	private String campoSKJV = null;
	/**
	 * Template environment built in processarEnvioLicenca. Per-partner variables are overwritten
	 * on it for each message.
	 */
	private EnvironmentProcessor environment = null;

	/**
	 * One row of the licence query. SKJV equal to "S" picks the Meldaria template; any other value
	 * picks the Jiva one.
	 */
	public static class Licenca {
		BigDecimal numContrato;
		BigDecimal codProd;
		BigDecimal codParc;
		String descrProd;
		Timestamp dtExpira;
		BigDecimal codOcor;
		BigDecimal codContato;
		String negFutura;
		BigDecimal codCenCus;
		BigDecimal codOcorBonif;
		String SKJV;
	}

	public LicencaMeldariaHelper() {
		dtHoje = new Timestamp(TimeUtils.clearTime(TimeUtils.getToday()));
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		licencasPorContrato = new HashMap<BigDecimal, Collection<Licenca>>();
		centroResultadosPorParceiro = new HashMap<BigDecimal, Map<BigDecimal, String>>();
		situacaoFinanceiroPorParceiro = new HashMap<BigDecimal, SituacaoParceiro>();
		naturezaPorContrato = new HashMap<BigDecimal, BigDecimal>();
		parceiros = new HashMap<BigDecimal, String>();
		empresasPorParceiro = new HashMap<BigDecimal, String>();
		menorDtVencLicenca = new HashMap<BigDecimal, Timestamp>();

	}

	/**
	 * Short-circuits in order. If the parameters fail to load, neither the enabled flag nor the
	 * columns are checked, and verificaCamposAdicionais runs only when sending is enabled.
	 */
	public boolean validaConfigEnvio() throws Exception {
		if (!carregaParametros() || !envioLicencaPorEmailAtivo() || !verificaCamposAdicionais())
			return false;
		else
			return true;
	}

	/**
	 * Expects validaConfigEnvio to have returned true first. Without it campoSKJV is null and the
	 * day and month windows are zero.
	 */
	public void processarEnvioLicenca() throws Exception {
		
		try {
			// The automatic-send session property is true for the whole run. The finally block
			// resets it to false even when a step throws.
			JapeSession.putProperty("processa.envio.email.automatico", Boolean.TRUE);

			// Alimenta as variáveis do modelo
			environment = new EnvironmentProcessor();

			// Makes the static helpers of these classes callable from inside the e-mail templates.
			environment.addStaticFunctions(StringUtils.class);
			environment.addStaticFunctions(TimeUtils.class);
			environment.addStaticFunctions(PrintModelFunctions.class);

			Timestamp agora = new Timestamp(System.currentTimeMillis());
			environment.putVariable("datasis", TimeUtils.formataDDMMYYYY(agora));
			environment.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(agora));
			
			// Both templates are read again here, so a template changed after validaConfigEnvio is
			// still picked up.
			paramModeloMensagemMeldaria = (String) MGECoreParameter.getParameter("os.modelo.email.envio.licenca.meldaria");
			paramModeloMensagemJiva = (String) MGECoreParameter.getParameter("os.modelo.email.envio.licenca.jiva");

			JapeSession.putProperty("processa.envio.email.automatico", Boolean.TRUE);
			// gera ocorrências
			consultarLicencasAvencer();
			gerarNovasOcorrencias();
			gerarEnviarLicencasPorEmail();
		} finally {
			JapeSession.putProperty("processa.envio.email.automatico", Boolean.FALSE);
		}
	}

	/**
	 * Does nothing when the licence query returned no rows, so the debt queries are skipped in
	 * that case.
	 */
	private void gerarNovasOcorrencias() throws Exception {
		if (licencasPorContrato.isEmpty())
			return;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlParceirosInadimplentes = new NativeSql(jdbc);
			sqlParceirosInadimplentes.loadSql(LicencaMeldariaHelper.class, "LicencaMeldariaHelper_queParceiroInadimplente.sql");
			// With the list "10,20", the placeholder becomes a filter that counts debts with no
			// nature or with nature 10 or 20. With an empty parameter the placeholder is removed
			// and debts of every nature count.
			String natLicInad = StringUtils.getEmptyAsNull((String) ParameterAdapter.getParameter("os.lista.naturezas.para.inadimplencia.licencas"));
			if (natLicInad != null) {
				StringUtils.replaceString("${PARAM_NATINADLIC}", " (nullValue(FIN.CODNAT,0) = 0 OR FIN.CODNAT IN (" + natLicInad + ")) AND ", sqlParceirosInadimplentes.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("${PARAM_NATINADLIC}", "", sqlParceirosInadimplentes.getSqlBuf(), true);
			}
			ResultSet rsParceirosInadimplentes = sqlParceirosInadimplentes.executeQuery();
			// Only partners loaded by the licence query are flagged, and only when their DEBITO is
			// above zero.
			while (rsParceirosInadimplentes.next()) {
				SituacaoParceiro sitParceiro = situacaoFinanceiroPorParceiro.get(rsParceirosInadimplentes.getBigDecimal("CODPARC"));
				if (rsParceirosInadimplentes.getDouble("DEBITO") > 0 && sitParceiro != null)
					sitParceiro.inadimplente = true;
			}
			rsParceirosInadimplentes.close();

			NativeSql sqlHistoricoInad = new NativeSql(jdbc);
			sqlHistoricoInad.loadSql(LicencaMeldariaHelper.class, "LicencaMeldariaHelper_queParceiroHistoricoInad.sql");
			// The history bound is today minus the configured months, at midnight. With 3, debts
			// due from three months before today are considered.
			GregorianCalendar dtVencRetroagir = new GregorianCalendar();
			dtVencRetroagir.setTimeInMillis(dtHoje.getTime());
			dtVencRetroagir.add(Calendar.MONTH, paramMesesRetroagirAtraso * -1);

			sqlHistoricoInad.setNamedParameter("DTVENC", new Timestamp(TimeUtils.clearTime(dtVencRetroagir.getTimeInMillis())));
			ResultSet rsHistoricoInadim = sqlHistoricoInad.executeQuery();
			while (rsHistoricoInadim.next()) {
				SituacaoParceiro sitParceiro = situacaoFinanceiroPorParceiro.get(rsHistoricoInadim.getBigDecimal("CODPARC"));
				if (rsHistoricoInadim.getDouble("DEBITO") > 0 && sitParceiro != null)
					sitParceiro.historicoInadimplencia = true;
			}
			rsHistoricoInadim.close();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		Iterator iter = licencasPorContrato.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BigDecimal numContrato = (BigDecimal) entry.getKey();
			Collection<Licenca> colLicencas = (Collection<Licenca>) entry.getValue();
			BigDecimal codNat = naturezaPorContrato.get(numContrato);
			DynamicVO natContratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Natureza", new Object[] { codNat });
			// Looked up only once per contract, from the first licence that has a result centre.
			// Every later licence of the same contract uses that partner's status.
			SituacaoParceiro sitParceiro = null;
			Iterator iterator = colLicencas.iterator();
			while (iterator.hasNext()) {
				Licenca licenca = (Licenca) iterator.next();
				int prazoBasico = 0;
				if(BigDecimalUtil.getValueOrZero(licenca.codCenCus) == null) {
					System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Ocorrência não gerada do contrato '%s' e do produto '%s'.\nCentro de Resultado não cadastrado!", licenca.numContrato, licenca.codProd));
				}else {
					if (sitParceiro == null)
						sitParceiro = situacaoFinanceiroPorParceiro.get(licenca.codParc);

					// The base term is the nature's overdue term when the partner currently owes,
					// otherwise its normal term.
					if (sitParceiro.inadimplente)
						prazoBasico = natContratoVO.asInt("AD_EXPLICINAD");
					else
						prazoBasico = natContratoVO.asInt("AD_EXPLICNORMAL");

					// History and future-negotiation bonus can only lower the term. For example,
					// normal 30 with history term 15 gives 15, and a bonus term of 10 then gives
					// 10. A lower value of 0 gives 0, and then no occurrence is created.
					if (prazoBasico > 0 && sitParceiro.historicoInadimplencia && natContratoVO.asInt("AD_EXPLICHINAD") < prazoBasico)
						prazoBasico = natContratoVO.asInt("AD_EXPLICHINAD");

					if (prazoBasico > 0 && isNegFutura(licenca)) {
						if (natContratoVO.asInt("AD_EXPLICBON") < prazoBasico) {
							prazoBasico = natContratoVO.asInt("AD_EXPLICBON");
						}
					}

					if (prazoBasico > 0) {
						DynamicVO ocorrenciaContratoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("OcorrenciaContrato");
						ocorrenciaContratoVO.setProperty("NUMCONTRATO", licenca.numContrato);
						ocorrenciaContratoVO.setProperty("CODOCOR", licenca.codOcor);

						// Counts from the later of expiry and today. A licence that has already
						// expired with a term of 30 gets today plus 30 days, time cleared.
						GregorianCalendar dtOcorNew = new GregorianCalendar();
						if (licenca.dtExpira.getTime() > dtHoje.getTime())
							dtOcorNew.setTimeInMillis(licenca.dtExpira.getTime());
						else
							dtOcorNew.setTimeInMillis(dtHoje.getTime());

						dtOcorNew.add(Calendar.DATE, prazoBasico);

						Timestamp dtOcor = new Timestamp(TimeUtils.clearTime(dtOcorNew.getTimeInMillis()));
						ocorrenciaContratoVO.setProperty("DTOCOR", dtOcor);
						ocorrenciaContratoVO.setProperty("CODUSU", codUsuLogado);
						ocorrenciaContratoVO.setProperty("DESCRICAO", "Atualização automática da licença");
						ocorrenciaContratoVO.setProperty("CODPROD", licenca.codProd);
						ocorrenciaContratoVO.setProperty("CODPARC", licenca.codParc);
						ocorrenciaContratoVO.setProperty("CODCONTATO", licenca.codContato);

						// The support user is looked up by the licence's result centre. A missing
						// user leaves emailUsu null, which blocks the occurrence further down.
						DynamicVO usuVO = getUsuarioApoioCR(licenca.codCenCus);
						String emailUsu = null;
						if (usuVO != null)
							emailUsu = StringUtils.getEmptyAsNull(usuVO.asString("EMAIL"));

						Collection contatos = getContatosParceiro(licenca.codParc);
						if (contatos != null) {

							// Only the first contact returned is checked for an address here. The
							// finder already excludes null e-mails, so this catches only blank
							// ones.
							DynamicVO contatoVO = (DynamicVO) contatos.iterator().next();
							String emailContato = null;
							if (contatoVO != null)
								emailContato = StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL"));

							if ((emailUsu == null) || (emailContato == null)) {
								System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Ocorrência não gerada do contrato '%s' e do produto '%s'.\nE-mails não configurados dos contatos do parceiro '%s' e/ou do usuário 'APOIO'", licenca.numContrato, licenca.codProd, licenca.codParc));
							} else if (!existeOcorrencia(ocorrenciaContratoVO.asBigDecimalOrZero("NUMCONTRATO"), ocorrenciaContratoVO.asBigDecimalOrZero("CODPROD"), ocorrenciaContratoVO.asTimestamp("DTOCOR"))) {
								dwfFacade.createEntity("OcorrenciaContrato", (EntityVO) ocorrenciaContratoVO);
								// A partner gets an e-mail only if at least one occurrence was
								// created for it in this run. gerarEnviarLicencasPorEmail reads
								// only the first entry of this inner map to pick the result centre
								// and the Meldaria/Jiva choice.
								Map crsParc = (Map) centroResultadosPorParceiro.get(licenca.codParc);
								if (crsParc == null) {
									crsParc = new HashMap<BigDecimal, String>();
									crsParc.put(licenca.codCenCus, licenca.SKJV);
									centroResultadosPorParceiro.put(licenca.codParc, crsParc);
								} else {
									Map<BigDecimal, String> crs = (Map<BigDecimal, String>) crsParc;
									BigDecimal codCenCus = (BigDecimal) crs.entrySet().iterator().next().getKey();

									if (codCenCus.intValue() > licenca.codCenCus.intValue())
										crsParc.put(licenca.codCenCus, licenca.SKJV);
								}

								// Keeps the earliest date per partner. With dates of today+30 and
								// today+10, the e-mail shows today+10.
								Timestamp dtVencto = (Timestamp) menorDtVencLicenca.get(licenca.codParc);
								if (dtVencto == null)
									menorDtVencLicenca.put(licenca.codParc, dtOcor);
								else if (TimeUtils.compareOnlyDates(dtOcor, dtVencto) < 0)
									menorDtVencLicenca.put(licenca.codParc, dtOcor);
							}
						} else {
							System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Ocorrência não gerada do contrato '%s' e do produto '%s'.\nE-mails não configurados dos contatos do parceiro '%s' e/ou do usuário 'APOIO'", licenca.numContrato, licenca.codProd, licenca.codParc));
						}
					}
				}
			}
		}

	}

	/**
	 * Reads and parses the parameter on every call. The result is true when the licence's bonus
	 * occurrence code is in the numeric list.
	 */
	private boolean isNegFutura(Licenca licenca) throws Exception {
		List ocorrenciasNegFutura = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("os.lista.ocorrencias.bonificacao.negociacao.futura"));
		if (ocorrenciasNegFutura.contains(licenca.codOcorBonif))
			return true;

		return false;
	}

	/**
	 * Generates the partner's licence text, zips it as the entry licenca.dat, stores it as a
	 * message attachment and returns its generated NUANEXO. A null licence throws, which ends the
	 * e-mail loop for every remaining partner.
	 */
	private BigDecimal insereLicencaAnexoMensagem(BigDecimal codParc) throws Exception {
		// Gera a licença para anexar na mensagem
		String arqLicenca = LicencaMeldariaUtil.getLicenca(codParc, codUsuLogado);
		if (arqLicenca == null)
			throw new Exception("EnviadorEmailLicencaMeldariaJob - Licença nula e-mail não enviado!");

		String nomeLicencaZip = getNomeArqLicenca(codParc);

		// Inclui o arquivo como anexo na mensagem
		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoVO.setProperty("ANEXO", ZipUtils.zip("licenca.dat", arqLicenca.getBytes()));
		anexoVO.setProperty("NOMEARQUIVO", nomeLicencaZip);
		anexoVO.setProperty("TIPO", "application/x-www-form-urlencoded");
		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();

		return anexoVO.asBigDecimal("NUANEXO");
	}

	/**
	 * Creates one pending e-mail queue row with up to 3 send attempts and returns its generated
	 * CODFILA.
	 */
	private BigDecimal insereFilaMsg(String email, String assunto, String mensagem) throws Exception {
		// Coloca o e-mail na fila de mensagens
		DynamicVO emailVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		emailVO.setProperty("EMAIL", email);
		emailVO.setProperty("ASSUNTO", assunto);
		// Encoding to ISO-8859-1 and back replaces characters outside Latin-1 with '?'.
		emailVO.setProperty("MENSAGEM", new String(mensagem.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
		emailVO.setProperty("TIPOENVIO", "E");
		emailVO.setProperty("CODCON", BigDecimal.ZERO);
		emailVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
		emailVO.setProperty("STATUS", "Pendente");
		PersistentLocalEntity emailEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) emailVO);
		emailVO = (DynamicVO) emailEntity.getValueObject();

		return emailVO.asBigDecimal("CODFILA");
	}

	/**
	 * Runs once per partner that had an occurrence created in this run, and only uses the first
	 * result centre entry of that partner.
	 */
	private void gerarEnviarLicencasPorEmail() throws Exception {

		Iterator iter = centroResultadosPorParceiro.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BigDecimal codParc = (BigDecimal) entry.getKey();
			Map<BigDecimal, String> crs2 = (Map<BigDecimal, String>) entry.getValue();
			Iterator iter2 = crs2.entrySet().iterator();
			Map.Entry entry3 = (Map.Entry) iter2.next();
			BigDecimal cenRes = (BigDecimal) entry3.getKey();
			String skjv = (String) entry3.getValue();

			// "S" selects the Meldaria template. Any other value, null included, selects the Jiva
			// one.
			if ("S".equals(skjv)) {
				// A missing template skips the partner before any attachment is stored.
				if (StringUtils.getEmptyAsNull(paramModeloMensagemMeldaria) == null) {
					System.out.println("Modelo de e-mail da Meldaria está vazio! Favor configurar o parâmetro 'MODEMAILLICSNK'.");
					continue;
				}
			} else {
				if (StringUtils.getEmptyAsNull(paramModeloMensagemJiva) == null) {
					System.out.println("Modelo de e-mail da Jiva está vazio! Favor configurar os parâmetros 'MODEMAILLICJV'.");
					continue;
				}
			}

			// Gera a licença para anexar na mensagem
			Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();

			// The licence attachment is created before the body is checked, and it is the first id
			// in the list linked to every recipient.
			BigDecimal nuAnexo = insereLicencaAnexoMensagem(codParc);
			anexosEmail.add(nuAnexo);

			// processa as variáveis e as imagens do modelo e os anexos
			String mensagem = null;
			String assunto = null;
			// Name and company are padded to 40 characters. A null value becomes an empty padded
			// string.
			environment.putVariable("nomeparc", StringUtils.padr(StringUtils.getNullAsEmpty(parceiros.get(codParc)), 40));
			environment.putVariable("razsoc", StringUtils.padr(StringUtils.getNullAsEmpty(empresasPorParceiro.get(codParc)), 40));
			environment.putVariable("dtvencto", TimeUtils.formataDDMMYYYY(menorDtVencLicenca.get(codParc)));

			EMailProcessor eMailProcessor = new EMailProcessor(environment);
			EMailProcessor.Message msgProcessada = eMailProcessor.process(("S".equals(skjv)) ? paramModeloMensagemMeldaria : paramModeloMensagemJiva);

			// A blank subject from the template falls back to a fixed subject.
			assunto = StringUtils.getEmptyAsNull(msgProcessada.getSubject()) == null ? "Envio de licença automático" : msgProcessada.getSubject();
			mensagem = msgProcessada.getBody();
			if ("S".equals(skjv)) {
				if (StringUtils.getEmptyAsNull(mensagem) == null) {
					System.out.println("EnviadorEmailLicencaMeldariaJob - Arquivo de modelo de e-mail da Meldaria vazio ou corpo do e-mail vazio! Favor configurar o parâmetro 'MODEMAILLICSNK'. E-mail para contato e apoio não enviado.");
					continue;
				}
			} else {
				if (StringUtils.getEmptyAsNull(mensagem) == null) {
					System.out.println("EnviadorEmailLicencaMeldariaJob - Modelo de e-mail da Jiva vazio! Favor configurar o parâmetro 'MODEMAILLICJV'. E-mail para contato e apoio não enviado.");
					continue;
				}
			}

			// insere na Msg os anexos+imagens
			if (msgProcessada.getImages() != null) {
				// Each inline image is stored with its key as CID, so references in the template
				// body match the stored attachments, and it is linked to every copy.
				for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
					DynamicVO anexoMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

					EMailProcessor.Attachment attachment = img.getValue();
					anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
					anexoMsgVO.setProperty("ANEXO", attachment.getData());
					anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
					anexoMsgVO.setProperty("CID", img.getKey());

					PersistentLocalEntity anexoImgEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
					anexoMsgVO = (DynamicVO) anexoImgEntity.getValueObject();

					nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
					anexosEmail.add(nuAnexo);
				}
			}

			// Copia de e-mail para o usuário apoio e para os contatos do parceiro
			// Usuário
			DynamicVO usuVO = getUsuarioApoioCR(cenRes);
			if (usuVO != null) {
				String emailUsuApoio = StringUtils.getEmptyAsNull(usuVO.asString("EMAIL"));
				if (emailUsuApoio != null)
					insereAnexoPorMensagem(emailUsuApoio, assunto, mensagem, anexosEmail);
				else
					System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Usuario '%s' com e-mail vazio. E-mail não enviado!", usuVO.asBigDecimal("CODUSU")));
			}

			// Contatos
			Collection<DynamicVO> contatos = getContatosParceiro(codParc);

			// Every contact flagged to receive licences and having a non-blank address gets its
			// own queue row. Blank addresses are logged and skipped.
			if (contatos != null && !contatos.isEmpty()) {
				Iterator iterator = contatos.iterator();

				while (iterator.hasNext()) {
					DynamicVO contatoVO = (DynamicVO) iterator.next();
					String emailContato = StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL"));
					if (emailContato != null)
						insereAnexoPorMensagem(emailContato, assunto, mensagem, anexosEmail);
					else
						System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Contato '%s' com e-mail vazio. E-mail não enviado!", contatoVO.asBigDecimal("CODCONTATO")));
				}
			}
		}
	}

	/**
	 * Returns the first user found whose default result centre matches and whose cargo is APOIO
	 * with an e-mail set. Returns null and logs when there is none.
	 */
	private DynamicVO getUsuarioApoioCR(BigDecimal cenRes) throws Exception {
		FinderWrapper finderUsuarios = new FinderWrapper("Usuario", "this.CODCENCUSPAD = ? and TSIUSU.AD_CARGO = 'APOIO' AND this.EMAIL IS NOT NULL");
		finderUsuarios.setFinderArguments(new Object[] { cenRes });
		Collection<DynamicVO> usuarios = dwfFacade.findByDynamicFinderAsVO(finderUsuarios);

		if (!usuarios.isEmpty()) {
			return usuarios.iterator().next();
		}

		System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Centro de resultado '%s' sem usuário do tipo apoio ou sem e-mail preenchido.", cenRes));
		return null;
	}

	@SuppressWarnings("rawtypes")
	private Collection getContatosParceiro(BigDecimal codParc) throws Exception {
		FinderWrapper finderContatos = new FinderWrapper("Contato", "this.CODPARC = ? and TGFCTT.AD_ENVIARLICENCA = 'S' and this.EMAIL IS NOT NULL");
		finderContatos.setFinderArguments(new Object[] { codParc });
		Collection<DynamicVO> contatos = dwfFacade.findByDynamicFinderAsVO(finderContatos);

		if (contatos.isEmpty()) {
			System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Parceiro '%s' sem contato com opção de enviar licença ligado ou sem e-mail preenchido. E-mail de licença não enviado para o parceiro.", codParc));
			return null;
		}

		return contatos;
	}

	/**
	 * Creates one queue row for the address, then one link row per attachment id, so every
	 * recipient gets the licence and the images.
	 */
	private void insereAnexoPorMensagem(String email, String assunto, String mensagem, Collection<BigDecimal> anexosEmail) throws Exception {
		// Relaciona o E-mail com a Msg de anexo

		BigDecimal codFila = insereFilaMsg(email, assunto, mensagem);

		Iterator<?> iteAnexosEmail = anexosEmail.iterator();

		while (iteAnexosEmail.hasNext()) {
			BigDecimal anexoEmail = (BigDecimal) iteAnexosEmail.next();

			DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
			dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
		}
	}

	/**
	 * Replaces space, comma and semicolon with '_' and '&' with 'E', then adds a trailing '_'.
	 * "Foo Bar; X&Y" becomes "Foo_Bar__XEY_licenca.zip", and a null name gives "licenca.zip".
	 */
	private String getNomeArqLicenca(BigDecimal codParc) throws Exception {
		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		String nomeParceiro = parceiroVO.asString("NOMEPARC");

		String nomeLicencaZip = "";
		if (nomeParceiro != null) {
			nomeLicencaZip = nomeParceiro.replace(" ", "_").replace(",", "_").replace(";", "_").replace("&", "E") + "_";
		}
		nomeLicencaZip = nomeLicencaZip + "licenca.zip";

		return nomeLicencaZip;
	}

	private void consultarLicencasAvencer() throws Exception {
		consultarLicencas("LicencaMeldariaHelper_queLicencas.sql");
	}

	/**
	 * Loads licences expiring up to today plus the configured days, at midnight. With 15 that is
	 * midnight fifteen days from today. Each row is appended to its contract's list, and partner
	 * name, company and status are recorded per partner.
	 */
	private void consultarLicencas(String sqlLicenca) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlLicencas = new NativeSql(jdbc);
			sqlLicencas.loadSql(LicencaMeldariaHelper.class, sqlLicenca);
			// Needs campoSKJV to be set by verificaCamposAdicionais.
			StringUtils.replaceString("${SKJV}", campoSKJV, sqlLicencas.getSqlBuf(), true);
			GregorianCalendar dtExpiraFim = new GregorianCalendar();
			dtExpiraFim.setTimeInMillis(dtHoje.getTime());
			dtExpiraFim.add(Calendar.DATE, paramQtdeDiasFuturoExpiracaoLic);
			sqlLicencas.setNamedParameter("DTEXPIRAFIM", new Timestamp(TimeUtils.clearTime(dtExpiraFim.getTimeInMillis())));

			ResultSet rsLicencas = sqlLicencas.executeQuery();
			Licenca licenca = null;
			Collection colLicencas = new ArrayList();
			while (rsLicencas.next()) {
				licenca = new Licenca();
				licenca.numContrato = rsLicencas.getBigDecimal("NUMCONTRATO");
				licenca.codProd = rsLicencas.getBigDecimal("CODPROD");
				licenca.codParc = rsLicencas.getBigDecimal("CODPARC");
				licenca.descrProd = rsLicencas.getString("DESCRPROD");
				licenca.dtExpira = rsLicencas.getTimestamp("DTEXPIRA");
				licenca.codOcor = rsLicencas.getBigDecimal("CODOCOR");
				licenca.codContato = rsLicencas.getBigDecimal("CODCONTATO");
				licenca.codCenCus = rsLicencas.getBigDecimal("CODCENCUS");
				licenca.codOcorBonif = rsLicencas.getBigDecimal("CODOCOR_BONIF");
				licenca.SKJV = rsLicencas.getString("SKJV");

				// Rows are grouped per contract. A contract seen again gets the row appended to
				// its existing list.
				colLicencas = (Collection) licencasPorContrato.get(licenca.numContrato);
				if (colLicencas == null)
					colLicencas = new ArrayList();
				colLicencas.add(licenca);
				licencasPorContrato.put(licenca.numContrato, colLicencas);
				naturezaPorContrato.put(licenca.numContrato, rsLicencas.getBigDecimal("CODNAT"));

				parceiros.put(licenca.codParc, rsLicencas.getString("NOMEPARC"));
				empresasPorParceiro.put(licenca.codParc, rsLicencas.getString("RAZAOSOCIAL"));

				// Creates the status only once, so flags already on a partner are never replaced.
				SituacaoParceiro sitParc = (SituacaoParceiro) situacaoFinanceiroPorParceiro.get(licenca.codParc);
				if (sitParc == null) {
					situacaoFinanceiroPorParceiro.put(licenca.codParc, new SituacaoParceiro());
				}
			}

			rsLicencas.close();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Checks every custom column and logs each missing one instead of stopping at the first. It
	 * returns true only when all of them exist.
	 */
	public boolean verificaCamposAdicionais() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO daoContato = dwfFacade.getDAOInstance("Contato");

		boolean existeEnviarLicenca = daoContato.columnExistsAtDatabase("AD_ENVIARLICENCA");
		if (!existeEnviarLicenca) {
			logCampoAdicional("AD_ENVIARLICENCA", "TGFCTT");
		}

		EntityDAO daoCentroResultado = dwfFacade.getDAOInstance("CentroResultado");

		boolean existeSKJV = daoCentroResultado.columnExistsAtDatabase("SKJV");
		boolean existeAD_SKJV = daoCentroResultado.columnExistsAtDatabase("AD_SKJV");
		// When both columns exist, AD_SKJV is preferred over SKJV.
		if (!existeAD_SKJV && !existeSKJV) {
			logCampoAdicional("AD_SKJV", "TSICUS");
		} else if (existeAD_SKJV) {
			campoSKJV = "CUS.AD_SKJV  AS SKJV";
		} else if (existeSKJV) {
			campoSKJV = "CUS.SKJV  AS SKJV";
		}

		EntityDAO daoUsuario = dwfFacade.getDAOInstance("Usuario");

		boolean existeAdCargo = daoUsuario.columnExistsAtDatabase("AD_CARGO");
		if (!existeAdCargo) {
			logCampoAdicional("AD_CARGO", "TSIUSU");
		}

		EntityDAO daoNatureza = dwfFacade.getDAOInstance("Natureza");

		boolean existeAd_ExpLicNormal = daoNatureza.columnExistsAtDatabase("AD_EXPLICNORMAL");
		if (!existeAd_ExpLicNormal) {
			logCampoAdicional("AD_EXPLICNORMAL", "TGFNAT");
		}

		boolean existeAd_ExpLicHInad = daoNatureza.columnExistsAtDatabase("AD_EXPLICHINAD");
		if (!existeAd_ExpLicHInad) {

			logCampoAdicional("AD_EXPLICHINAD", "TGFNAT");
		}

		boolean existeAd_ExpLicBon = daoNatureza.columnExistsAtDatabase("AD_EXPLICBON");
		if (!existeAd_ExpLicBon) {

			logCampoAdicional("AD_EXPLICBON", "TGFNAT");
		}

		boolean existeAd_ExpLicInad = daoNatureza.columnExistsAtDatabase("AD_EXPLICINAD");
		if (!existeAd_ExpLicInad) {

			logCampoAdicional("AD_EXPLICINAD", "TGFNAT");
		}

		if (existeEnviarLicenca && (campoSKJV != null) && existeAdCargo && existeAd_ExpLicNormal && existeAd_ExpLicHInad && existeAd_ExpLicBon && existeAd_ExpLicInad) {
			return true;
		} else {

			return false;
		}

	}

	private void logCampoAdicional(String campo, String tabela) {
		System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Campo adicional '%s' não existente na tabela '%s'.", campo, tabela));
	}

	/**
	 * Any missing parameter or wrong type ends in the catch, logs and returns false. Fields
	 * assigned before the failure keep their new values.
	 */
	public boolean carregaParametros() throws Exception {
		try {
			paramAtivaEnvioEmailAuto = ((Boolean) MGECoreParameter.getParameter("os.ativa.envio.licenca.automatico.email")).booleanValue();
			paramQtdeDiasFuturoExpiracaoLic = ((BigDecimal) MGECoreParameter.getParameter("os.qtde.dias.futuro.expiracao.licencas")).intValue();
			paramModeloMensagemMeldaria = (String) MGECoreParameter.getParameter("os.modelo.email.envio.licenca.meldaria");
			paramModeloMensagemJiva = (String) MGECoreParameter.getParameter("os.modelo.email.envio.licenca.jiva");
			paramMesesRetroagirAtraso = ((BigDecimal) MGECoreParameter.getParameter("os.meses.retroagir.atrasos")).intValue();
			paramAgendEnvioLicEmail = (String) MGECoreParameter.getParameter("os.agendamento.envio.licenca.email");
			paramListaNatInad = (String) MGECoreParameter.getParameter("os.lista.naturezas.para.inadimplencia.licencas");
			return true;
		} catch (Exception e) {
			System.out.println(String.format("EnviadorEmailLicencaMeldariaJob - Alguns parâmetros '%s' estão faltando. Favor verificar.", "ENVLICAUTEMAIL,DIASFUTEXPLIC,MODEMAILLICSNK,MODEMAILLICJV,OCOBONNEGFUT,NATINADLIC,MESESINADLIC,AGEENVLICEMAIL"));
		}
		return false;
	}

	/**
	 * Reports the flag loaded by carregaParametros, which is false until that method succeeds.
	 */
	public boolean envioLicencaPorEmailAtivo() throws Exception {
		return paramAtivaEnvioEmailAuto;
	}

	/**
	 * Debt flags per partner. They start false and are set only by the two debt queries in
	 * gerarNovasOcorrencias.
	 */
	public static class SituacaoParceiro {
		boolean inadimplente = false;
		boolean historicoInadimplencia = false;
	}

	/**
	 * Reports whether an occurrence with this exact key exists. Any exception from the lookup, not
	 * only a missing row, yields false.
	 */
	private boolean existeOcorrencia(BigDecimal numContrato, BigDecimal codProd, Timestamp dtOcor) throws Exception {
		try {
			DynamicVO ocoContVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("OcorrenciaContrato", new Object[] { numContrato, codProd, dtOcor });
			return true;

		} catch (Exception e) {
			return false;
		}
	}
}
