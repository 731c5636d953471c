package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacadeHome;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.apps.servico.OrdemServicoSFHome;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.naming.InitialContext;
import org.jdom.Element;

public class ProjetoSPBean implements SessionBean {

	public void lancarOSEtapas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		OrdemServicoSF osFacade = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			InitialContext jndi = new InitialContext();
			OrdemServicoSFHome home = (OrdemServicoSFHome) jndi.lookup("ejb/OrdemServicoSFRemote");
			osFacade = home.create((AuthenticationInfo) ctx.getAutentication());
			if (osFacade == null)
				throw new Exception("Não foi possível obter o OSFacade!");

			Element dadosLancElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosLanc");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "nuFAP");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codProd");
			BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codMotivo");
			BigDecimal codStatus = XMLUtils.getRequiredAttributeAsBigDecimal(dadosLancElem, "codStatus");
			String tipoLancamento = XMLUtils.getRequiredAttributeAsString(dadosLancElem, "tipoLancamento");
			boolean lancOSSeparada = XMLUtils.getAttributeAsBoolean(dadosLancElem, "lancOSSeparada");//@formatter:off
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			final Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			final Collection<Element> etapasElemList = XMLUtils.getRequiredChild(dadosLancElem, "etapas").getChildren();
			for(Element etapaElem:etapasElemList)nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem,"numEtapa"));
			
			final ServExecParam servExecParams = new ServExecParam();
			servExecParams.nuFAP = nuFAP;
			servExecParams.codProd = codProd;
			servExecParams.tipoLancamento = tipoLancamento;
			servExecParams.nunsEtapas = nunsEtapas;
			servExecParams.somenteAptos = true;

			Element executantesElem = dadosLancElem.getChild("executantes");
			if(executantesElem!=null) {
				Collection<Element> execsElemList = executantesElem.getChildren();
				servExecParams.codsExecs = new ArrayList<BigDecimal>();
				for(Element execElem:execsElemList) {
					servExecParams.codsExecs.add(XMLUtils.getRequiredAttributeAsBigDecimal(execElem,"codExec"));
				}
			}
			
			//@formatter:on
			final DynamicVO projetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", new Object[] { nuFAP });
			Collection<BigDecimal> numOSsLancadas = new ArrayList<BigDecimal>();

			Collection<DynamicVO> etapasVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", "this.NUFAP = ?  and this.NUMETAPA inCollection[]", new Object[] { nuFAP, nunsEtapas }));

			NativeSql quePodeLancar = new NativeSql(jdbc);
			quePodeLancar.setReuseStatements(true);//@formatter:off
			quePodeLancar.appendSql(" SELECT 1");
			quePodeLancar.appendSql(" FROM ");
			quePodeLancar.appendSql(" 	TCSFEE FEE");//Que pode ser do executante
			quePodeLancar.appendSql(" WHERE ");
			quePodeLancar.appendSql(" 	FEE.NUFAP = :NUFAP AND");
			quePodeLancar.appendSql(" 	FEE.NUMETAPA = :NUMETAPA AND");
			quePodeLancar.appendSql(" 	FEE.CODUSU = :CODUSU AND");
			quePodeLancar.appendSql(" 	NOT EXISTS(	SELECT 1 ");//Ainda não teve alguma OS lançada.
			quePodeLancar.appendSql(" 				FROM ");
			quePodeLancar.appendSql(" 					TCSITE ITE");
			quePodeLancar.appendSql(" 					INNER JOIN TCSOSE OSE ON (ITE.NUMOS = OSE.NUMOS)");
			quePodeLancar.appendSql(" 				WHERE ");
			quePodeLancar.appendSql(" 					OSE.NUFAP = FEE.NUFAP AND");
			quePodeLancar.appendSql(" 					ITE.NUMETAPA = FEE.NUMETAPA AND");
			quePodeLancar.appendSql(" 					ITE.CODUSU = FEE.CODUSU)");
			//@formatter:on
			for (DynamicVO etapaVO : etapasVOList) {
				servExecParams.etapaVO = etapaVO;
				Collection<ServicoPorExecutante> infoExecsAptos = this.getInfoExecutantes(servExecParams);
				int count = 0;
				BigDecimal numOS = null;
				for (ServicoPorExecutante infoExec : infoExecsAptos) {
					Timestamp dtLimite = etapaVO.asTimestamp("DTCEDOFIMPREV");
					Timestamp dhPrevista = etapaVO.asTimestamp("DTCEDOINIPREV");
					if (dhPrevista == null)
						throw new IllegalStateException("Não é possível realizar o lançamento pois a etapa \"" + etapaVO.asString("DESCRICAO") + "\" não possui a data \"Início\" definida.");
					if (dtLimite == null)
						throw new IllegalStateException("Não é possível realizar o lançamento pois a etapa \"" + etapaVO.asString("DESCRICAO") + "\" não possui a data \"Fim\" definida.");

					quePodeLancar.setNamedParameter("NUFAP", nuFAP);
					quePodeLancar.setNamedParameter("NUMETAPA", etapaVO.asBigDecimal("NUMETAPA"));
					quePodeLancar.setNamedParameter("CODUSU", infoExec.codExec);
					ResultSet rsQuePodeLancar = quePodeLancar.executeQuery();
					if (!rsQuePodeLancar.next())
						continue;// já tem OS lançada

					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("codParc", projetoVO.asBigDecimal("CODPARC"));
					params.put("codContato", projetoVO.asBigDecimal("CODCONTATO"));
					params.put("codAtendente", codUsuLogado);

					params.put("codMotivo", codMotivo);
					params.put("codProd", codProd);
					params.put("codResponsavel", projetoVO.asBigDecimal("CODCOORD"));
					params.put("codServ", infoExec.codServ);
					params.put("codSit", codStatus);
					params.put("codUsuario", infoExec.codExec);
					params.put("nuEtapa", etapaVO.asBigDecimal("NUMETAPA"));
					params.put("nuFap", projetoVO.asBigDecimal("NUFAP"));
					params.put("nuNota", projetoVO.asBigDecimal("NUNOTA"));
					params.put("classificacao", "C");
					if (projetoVO.asBigDecimal("CODCENCUS") != null) {
						params.put("codCenCus", projetoVO.asBigDecimal("CODCENCUS"));
					} else {
						params.put("codCenCus", this.getCodCenCusByPedido(projetoVO.asBigDecimal("NUFAP"), projetoVO.asBigDecimal("NUNOTA")));
					}
					String descricao = "Execução da etapa " + etapaVO.asString("DESCRICAO");
					params.put("descricao", descricao);
					params.put("dtLimite", dtLimite);
					params.put("dhPrevista", dhPrevista);
					params.put("temPrevisto", dhPrevista);

					if (count == 0 || lancOSSeparada) {
						osFacade.incluirOrdemDeServico(params);
						numOS = osFacade.getCabecalhoCorrente().numos.getData();
						numOSsLancadas.add(numOS);
					} else {
						params.put("numOS", numOS);
						osFacade.incluirItem(params);
					}
					count++;
				}
			}
			if (!numOSsLancadas.isEmpty()) {
				NativeSql sql15 = new NativeSql(jdbc);//@formatter:off
				sql15.appendSql(" SELECT");
				sql15.appendSql("		OSE.NUMOS,");
				sql15.appendSql("		ITE.NUMITEM,");
				sql15.appendSql("		OSE.DESCRICAO,");
				sql15.appendSql("		USU.NOMEUSU");
				sql15.appendSql(" FROM ");
				sql15.appendSql("		TCSITE ITE");
				sql15.appendSql("		INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
				sql15.appendSql("		INNER JOIN TSIUSU USU ON (ITE.CODUSU = USU.CODUSU) ");
				sql15.appendSql(" WHERE ");
				sql15.appendSql("		ITE.NUMOS IN (");
				//@formatter:on
				int count = 0;
				for (BigDecimal numOS : numOSsLancadas) {
					sql15.appendSql(count == 0 ? "?" : ",?");
					sql15.addParameter(numOS);
					++count;
				}
				sql15.appendSql(" ) ");
				sql15.appendSql(" ORDER BY 1,2");

				ResultSet rs = sql15.executeQuery();
				Element lancadasElem = new Element("lancadas");
				while (rs.next()) {
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUMOS", rs.getBigDecimal("NUMOS"));
					XMLUtils.addContentElement(itemElem, "NUMITEM", rs.getBigDecimal("NUMITEM"));
					XMLUtils.addContentElement(itemElem, "DESCRICAO", rs.getString("DESCRICAO"));
					XMLUtils.addContentElement(itemElem, "EXECUTANTE", rs.getString("NOMEUSU"));
					lancadasElem.addContent(itemElem);
				}
				ctx.getBodyElement().addContent(lancadasElem);
			}
		} catch (Exception e) {
			this.throwMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (osFacade != null)
				try {
					osFacade.remove();
				} catch (Exception e2) {
				}
		}
	}

	public void autorizarServicoExecutante(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codProd");
			BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codServ");
			BigDecimal codExec = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codExec");

			try {
				dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[] { codProd, codServ, codExec });//se já tem autorização não cria novamente
			} catch(ObjectNotFoundException e) {
				DynamicVO servProdExecVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ServicoProdutoExecutante");
				servProdExecVO.setProperty("CODPROD", codProd);
				servProdExecVO.setProperty("CODSERV", codServ);
				servProdExecVO.setProperty("CODUSU", codExec);
				dwfEntityFacade.createEntity("ServicoProdutoExecutante", (EntityVO) servProdExecVO);
			}
		} catch (Exception e) {
			this.throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getInfoStatusMotivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		OrdemServicoFacade osFacade = null; 

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			InitialContext jndi = new InitialContext();
			OrdemServicoFacadeHome home = (OrdemServicoFacadeHome) jndi.lookup("mge/serv/ejb/session/OrdemServicoFacadeBean");
			osFacade = home.create((AuthenticationInfo) ctx.getAutentication());
			if (osFacade == null)
				throw new Exception("Não foi possível obter o OSFacade!");

			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");

			Collection<BigDecimal> numEtapas = new ArrayList<BigDecimal>();
			Collection<Element> etapasElemList = projElem.getChildren("etapa");
			for (Element etapaElem : etapasElemList)
				numEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));

			Map<String, String> motivos = new LinkedHashMap<String, String>();
			Map<String, String> status = new LinkedHashMap<String, String>();

			Collection<DynamicVO> etapasVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", "this.NUFAP = ?  and this.NUMETAPA inCollection[]", new Object[] { nuFAP, numEtapas }));
			for (DynamicVO etapaVO : etapasVOList) {
				BigDecimal codServ = etapaVO.asBigDecimal("CODPROD");

				motivos.putAll(osFacade.getMotivosServicoAsMap(codServ));
				status.putAll(osFacade.getStatusServicoAsMap(codServ));
			}

			Element infoStatusMotivo = new Element("info");
			Element statusListElem = new Element("status");
			for(Map.Entry<String,String> entry: status.entrySet()) {
				Element statusElem = new Element("status");
				XMLUtils.addContentElement(statusElem,"valor",entry.getKey());
				XMLUtils.addContentElement(statusElem,"label",entry.getValue());
				statusListElem.addContent(statusElem);
			}
			infoStatusMotivo.addContent(statusListElem);
			
			Element motivosElem = new Element("motivos");
			for(Map.Entry<String,String> entry: motivos.entrySet()) {
				Element motivoElem = new Element("motivo");
				XMLUtils.addContentElement(motivoElem,"valor",entry.getKey());
				XMLUtils.addContentElement(motivoElem,"label",entry.getValue());
				motivosElem.addContent(motivoElem);
			}
			infoStatusMotivo.addContent(motivosElem);
			
			ctx.getBodyElement().addContent(infoStatusMotivo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if(osFacade!=null) try{osFacade.remove();}catch(Exception e){/*no-op*/}
		}
	}

	public void getInfoLancamentoOS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");

			Element infoElem = new Element("info");

			Element produtosProjetoElem = new Element("produtos");
			Collection<DynamicVO> produtosProjeto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoProjeto", "this.NUFAP = ?", new Object[] { nuFAP }));
			for (DynamicVO produtoProjetoVO : produtosProjeto) {
				Element produtoProjetoElem = new Element("produto");
				XMLUtils.addContentElement(produtoProjetoElem, "CODPROD", produtoProjetoVO.asBigDecimal("CODPROD"));
				XMLUtils.addContentElement(produtoProjetoElem, "DESCRPROD", produtoProjetoVO.asString("Produto.DESCRPROD"));
				produtosProjetoElem.addContent(produtoProjetoElem);
			}
			infoElem.addContent(produtosProjetoElem);

			MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.os.cad.servicosExecutante", ((AuthenticationInfo) ctx.getAutentication()).getUserID());

			boolean podeAutorizarServExec = resourceAuthorization.hasAuthorization("A") || resourceAuthorization.hasAuthorization("I");
			XMLUtils.addAttributeElement(infoElem, "podeAutorizarServExec", String.valueOf(podeAutorizarServExec));

			ctx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private class ServExecParam{
		BigDecimal nuFAP;
    	BigDecimal codProd;
    	String tipoLancamento;
		Collection<BigDecimal> nunsEtapas;
		Collection<BigDecimal> codsExecs;
		DynamicVO etapaVO;
		boolean somenteAptos;
	}
	
}
