package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean whose service methods read their parameters from the request body and append the
 * response XML to the service context body.
 */
public class ProjetoSPBean implements SessionBean {

	/**
	 * O formato do XML de retorno:
	 * 
	 * <etapa valor="" vlrSuplementa="" vlrSuplementado="" vlrSuplementaRea="" vlrSuplementadoRea=""
	 * dtCedoIniPrev="" dtCedoFimPrev="" dtTardeIniPrev="" dtTardeFimPrev="" tempoGasto="" tempoDisponivel="">
	 * 
	 * 	<servicos>
	 * 		<servico codServ="" descrServ="" complementar=""/>
	 * 	</servicos>
	 * 	<equipe>
	 * 		<membro codUsu="" nomeUsu="" codFunc="" nomeFunc="" />
	 * 	</equipe>
	 * 	<insumos>
	 * 		<insumo numEtapa="" descricao="" codProd="" descrProd="" qtdNeg="" codVol="" codLocal="" descrLocal=""/>
	 * 	</insumos>
	 * 	<os tempoConformidade="" tempoNaoConformidade="" tempoServCompl="">
	 * 		<item nuOS="" nuItem="" codUsu="" nomeUsu="" dtExec="" hrInicial="" hrFinal="" tempo="" classificacao=""
	 * 				 cobrar="" retrabalho="" codServ="" descrServ="" codOcoros="" descrOcoros="" codSit="" descrSit="">
	 * 	</os>
	 * 
	 * </etapa>
	 */
	public void getSinteseEtapa(ServiceContext ctx) throws Exception {
		// The request must carry an "etapa" element with both "nuFAP" and "numEtapa". A missing
		// attribute fails before any session is opened.
		Element etapaElement = ctx.getRequestBody().getChild("etapa");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
		BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			// The Jape session and the JDBC session opened here are always released in the finally
			// block, even when the stage is not found or is not synthetic.
			hnd = JapeSession.open();

			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// The whole stage tree of the project is built, then searched for the requested stage.
			// An unknown stage number ends the call with an exception.
			DefaultTreeNode node = ArvoreEtapa.montaArvore(nuFAP, 1);
			node = recFindNode(node, numEtapa);
			if (node == null)
				throw new Exception("Não foi possível encontrar a etapa " + numEtapa + " no projeto " + nuFAP);

			Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			// Collects the analytic stages under the requested one. Every query below aggregates
			// over these stages only. An empty result means the requested stage has no analytic
			// descendants, so it is rejected as not synthetic.
			recEncontraEtapasFilhasAnaliticas(node, etapas);
			if (etapas.isEmpty())
				throw new Exception("A etapa " + numEtapa + " do projeto " + nuFAP + " não é sintética");

			Element etapaSinteticaElement = new Element("etapa");

			// Valores
			Map<String, Object> valores = findValoresEtapaSintetica(nuFAP, etapas);

			BigDecimal valor = (BigDecimal) valores.get("VALOR");
			// "valor" goes through the time formatter, while the supplement values below are
			// written as raw numbers.
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "valor", TimeUtils.getDisplayableTime(valor));
			BigDecimal vlrSuplementa = (BigDecimal) valores.get("VLRSUPLEMENTA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementa", vlrSuplementa);
			BigDecimal vlrSuplementado = (BigDecimal) valores.get("VLRSUPLEMENTADO");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementado", vlrSuplementado);
			BigDecimal vlrSuplementaRea = (BigDecimal) valores.get("VLRSUPLEMENTAREA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementaRea", vlrSuplementaRea);
			BigDecimal vlrSuplementadoRea = (BigDecimal) valores.get("VLRSUPLEMENTADOREA");
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "vlrSuplementadoRea", vlrSuplementadoRea);

			// One formatter is shared by the stage dates and the OS item execution dates. It is
			// local to this call.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			Timestamp dtCedoIniPrev = (Timestamp) valores.get("DTCEDOINIPREV");
			if (dtCedoIniPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtCedoIniPrev", dateFormat.format(dtCedoIniPrev));
			Timestamp dtCedoFimPrev = (Timestamp) valores.get("DTCEDOFIMPREV");
			if (dtCedoFimPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtCedoFimPrev", dateFormat.format(dtCedoFimPrev));
			Timestamp dtTardeIniPrev = (Timestamp) valores.get("DTTARDEINIPREV");
			if (dtTardeIniPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtTardeIniPrev", dateFormat.format(dtTardeIniPrev));
			Timestamp dtTardeFimPrev = (Timestamp) valores.get("DTTARDEFIMPREV");
			if (dtTardeFimPrev != null)
				XMLUtils.setAttibuteValue(etapaSinteticaElement, "dtTardeFimPrev", dateFormat.format(dtTardeFimPrev));

			// Horas gastas
			BigDecimal tempoGastoMinutos = getHorasExecutadas(nuFAP, etapas);
			// The executed hours come back in minutes and are converted to a time value before
			// formatting.
			XMLUtils.setAttibuteValue(etapaSinteticaElement, "tempoGasto",
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGastoMinutos)));

			// Serviços
			Collection<Map<String, Object>> servicos = findServicosEtapaSintetica(nuFAP, etapas);

			Element servicosElement = new Element("servicos");
			for (Map<String, Object> servico : servicos) {
				Element servicoElement = new Element("servico");
				XMLUtils.setAttibuteValue(servicoElement, "codServ", (BigDecimal) servico.get("CODPROD"));
				XMLUtils.setAttibuteValue(servicoElement, "descrServ", (String) servico.get("DESCRPROD"));
				XMLUtils.setAttibuteValue(servicoElement, "complementar", (String) servico.get("COMPLEMENTAR"));
				servicosElement.addContent(servicoElement);
			}
			etapaSinteticaElement.addContent(servicosElement);

			// Equipe
			Collection<Map<String, Object>> equipe = findEquipeEtapaSintetica(nuFAP, etapas);

			Element equipeElement = new Element("equipe");
			for (Map<String, Object> membro : equipe) {
				Element membroElement = new Element("membro");
				XMLUtils.setAttibuteValue(membroElement, "codUsu", (BigDecimal) membro.get("CODUSU"));
				XMLUtils.setAttibuteValue(membroElement, "nomeUsu", (String) membro.get("NOMEUSU"));
				XMLUtils.setAttibuteValue(membroElement, "codFunc", (BigDecimal) membro.get("CODTIPFUNCAO"));
				XMLUtils.setAttibuteValue(membroElement, "nomeFunc", (String) membro.get("NOMEFUNCAO"));
				equipeElement.addContent(membroElement);
			}
			etapaSinteticaElement.addContent(equipeElement);

			// Insumos
			Collection<Map<String, Object>> insumos = findInsumosEtapaSintetica(nuFAP, etapas);

			Element insumosElement = new Element("insumos");
			for (Map<String, Object> insumo : insumos) {
				Element insumoElement = new Element("insumo");
				XMLUtils.setAttibuteValue(insumoElement, "numEtapa", (BigDecimal) insumo.get("NUMETAPA"));
				XMLUtils.setAttibuteValue(insumoElement, "descricao", (String) insumo.get("DESCRICAO"));
				XMLUtils.setAttibuteValue(insumoElement, "codProd", (BigDecimal) insumo.get("CODPROD"));
				XMLUtils.setAttibuteValue(insumoElement, "descrProd", (String) insumo.get("DESCRPROD"));
				XMLUtils.setAttibuteValue(insumoElement, "qtdNeg", (BigDecimal) insumo.get("QTDNEG"));
				XMLUtils.setAttibuteValue(insumoElement, "codVol", (String) insumo.get("CODVOL"));
				XMLUtils.setAttibuteValue(insumoElement, "codLocal", (BigDecimal) insumo.get("CODLOCAL"));
				XMLUtils.setAttibuteValue(insumoElement, "descrLocal", (String) insumo.get("DESCRLOCAL"));
				insumosElement.addContent(insumoElement);
			}
			etapaSinteticaElement.addContent(insumosElement);

			// OS
			Collection<Map<String, Object>> os = findItemsOSEtapas(nuFAP, etapas);

			Element osElement = new Element("os");

			BigDecimal tempoConformidade = BigDecimal.ZERO;
			BigDecimal tempoNaoConformidade = BigDecimal.ZERO;
			BigDecimal tempoServCompl = BigDecimal.ZERO;

			for (Map<String, Object> itemOS : os) {
				Element itemOSElement = new Element("item");
				// NUMOS and NUMITEM are converted without a null check, so every OS row must carry
				// them. The other columns are optional and are simply left out when null.
				itemOSElement.setAttribute("nuOS", itemOS.get("NUMOS").toString());
				itemOSElement.setAttribute("nuItem", itemOS.get("NUMITEM").toString());
				BigDecimal codUsu = (BigDecimal) itemOS.get("CODUSU");
				if (codUsu != null)
					itemOSElement.setAttribute("codUsu", codUsu.toString());
				String nomeUsu = (String) itemOS.get("NOMEUSU");
				if (nomeUsu != null)
					itemOSElement.setAttribute("nomeUsu", nomeUsu);
				Timestamp iniExec = (Timestamp) itemOS.get("INICEXEC");
				if (iniExec != null)
					itemOSElement.setAttribute("dtExec", dateFormat.format(iniExec));

				BigDecimal hrInicial = (BigDecimal) itemOS.get("HRINICIAL");
				if (hrInicial != null)
					itemOSElement.setAttribute("hrInicial", 
							TimeUtils.getDisplayableTime(hrInicial));
					
				BigDecimal hrFinal = (BigDecimal) itemOS.get("HRFINAL");
				if (hrFinal != null)
					itemOSElement.setAttribute("hrFinal", 
							TimeUtils.getDisplayableTime(hrFinal));
				BigDecimal tempoGasto = (BigDecimal) itemOS.get("TEMPGASTO");
				if (tempoGasto != null)
					itemOSElement.setAttribute("tempo", 
							TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoGasto)));
				else {
					// A null spent time counts as zero, so the totals below still add up and the
					// item shows "00:00".
					tempoGasto = BigDecimal.ZERO;
					itemOSElement.setAttribute("tempo", "00:00");
				}
				String cobrar = (String) itemOS.get("COBRAR");
				itemOSElement.setAttribute("cobrar", cobrar);
				String retrabalho = (String) itemOS.get("RETRABALHO");
				itemOSElement.setAttribute("retrabalho", retrabalho);
				String classificacao = null;
				// The class comes from the two flags. cobrar "N" with retrabalho "N" gives "C",
				// and cobrar "N" with any other retrabalho gives "N". cobrar other than "N" with
				// retrabalho "N" gives "S", and anything else gives "I".
				if ("N".equals(cobrar)) {
					classificacao = "N".equals(retrabalho) ? "C" : "N";
				} else if ("N".equals(retrabalho)) {
					classificacao = "S";
				} else {
					classificacao = "I";
				}
				itemOSElement.setAttribute("classificacao", classificacao);
				
				// Only three flag pairs feed a total. For example, cobrar "S" with retrabalho "S"
				// is shown with class "I" but is added to none of the three times. These
				// comparisons require both flags to be non-null.
				if (cobrar.equals("N") && retrabalho.equals("N"))
					tempoConformidade = tempoConformidade.add(tempoGasto);
				else if (cobrar.equals("N") && retrabalho.equals("S")) 
					tempoNaoConformidade = tempoNaoConformidade.add(tempoGasto);
				else if (cobrar.equals("S") && retrabalho.equals("N"))
					tempoServCompl = tempoServCompl.add(tempoGasto);
				
				BigDecimal codServ = (BigDecimal) itemOS.get("CODSERV");
				// The service description is written only when the service code is present. The
				// same rule applies to the occurrence and the situation below.
				if (codServ != null) {
					itemOSElement.setAttribute("codServ", codServ.toString());
					String descrServ = (String) itemOS.get("DESCRPROD");
					if (descrServ != null)
						itemOSElement.setAttribute("descrServ", descrServ);
				}
				BigDecimal codOcoros = (BigDecimal) itemOS.get("CODOCOROS");
				if (codOcoros != null) {
					itemOSElement.setAttribute("codOcoros", codOcoros.toString());
					String descrOcoros = (String) itemOS.get("DESCROCOROS");
					if (descrOcoros != null)
						itemOSElement.setAttribute("descrOcoros", descrOcoros);
				}
				BigDecimal codSit = (BigDecimal) itemOS.get("CODSIT");
				if (codSit != null) {
					itemOSElement.setAttribute("codSit", codSit.toString());
					String descrSit = (String) itemOS.get("DESCRSIT");
					if (descrSit != null)
						itemOSElement.setAttribute("descrSit", descrSit);
				}
				osElement.addContent(itemOSElement);
			}

			// Tempo Disponivel
			BigDecimal tempoDisponivel = getHorasDisponiveisEtapa(valor, vlrSuplementadoRea, vlrSuplementaRea,
					TimeUtils.minutes2Time(tempoConformidade));

			XMLUtils.setAttibuteValue(etapaSinteticaElement, "tempoDisponivel", 
					TimeUtils.getDisplayableTime(tempoDisponivel));
			
			// The totals are known only after the loop, so they are set on the "os" element after
			// all its items have been added.
			XMLUtils.setAttibuteValue(osElement, "tempoConformidade", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoConformidade)));
			XMLUtils.setAttibuteValue(osElement, "tempoNaoConformidade", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoNaoConformidade)));
			XMLUtils.setAttibuteValue(osElement, "tempoServCompl", 
					TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoServCompl)));

			etapaSinteticaElement.addContent(osElement);
			
			ctx.getBodyElement().addContent(etapaSinteticaElement);

		} finally {
			// The JDBC session is closed only if the wrapper was obtained. A failure before that
			// point skips this close.
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}
	}

}
