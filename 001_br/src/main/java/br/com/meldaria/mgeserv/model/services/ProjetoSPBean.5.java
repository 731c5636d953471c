package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Serviços de projeto: executantes e seus serviços, campos calculados por
 * etapa, colaboradores substitutos e etapas vinculadas a requisitos.
 */
public class ProjetoSPBean implements SessionBean {	
	/**
	 * Input for getInfoExecutantes. codsExecs is read only when tipoLancamento is "E", etapaVO,
	 * when set, takes the place of the nunsEtapas lookup, and somenteAptos drops executants that
	 * are not apt.
	 */
	private class ServExecParam {
		BigDecimal nuFAP;
		BigDecimal codProd;
		String tipoLancamento;
		Collection<BigDecimal> nunsEtapas;
		Collection<BigDecimal> codsExecs;
		DynamicVO etapaVO;
		boolean somenteAptos;
	}	

	/**
	 * Consulta quais executantes estão aptos ou inaptos para o serviço das
	 * etapas informadas.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getInfoServicoExecutante(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element projElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "projeto");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "nuFAP");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(projElem, "codProd");
			String tipoLancamento = XMLUtils.getRequiredAttributeAsString(projElem, "tipoLancamento");
			
			Collection<BigDecimal> nunsEtapas = new ArrayList<BigDecimal>();
			Collection<Element> etapasElemList = XMLUtils.getRequiredChild(projElem, "etapas").getChildren();
			for (Element etapaElem : etapasElemList) {
				nunsEtapas.add(XMLUtils.getRequiredAttributeAsBigDecimal(etapaElem, "numEtapa"));
			}
			
			ServExecParam params = new ServExecParam();
			params.nuFAP = nuFAP;
			params.codProd = codProd;
			params.tipoLancamento = tipoLancamento;
			params.nunsEtapas = nunsEtapas;
			
			// The executantes element is optional and is read only when present.
			Element executantesElem = projElem.getChild("executantes");
			if (executantesElem != null) {
				Collection<Element> execsElemList = executantesElem.getChildren();
				params.codsExecs = new ArrayList<BigDecimal>();
				for (Element execElem : execsElemList) {
					params.codsExecs.add(XMLUtils.getRequiredAttributeAsBigDecimal(execElem, "codExec"));
				}
			}
			
			// Coleta informações de servico por executante
			Collection<ServicoPorExecutante> distinctInfoServsExec = new HashSet<ServicoPorExecutante>();
			// The set collapses entries that ServicoPorExecutante considers equal, such as the
			// same executant and service repeated across several etapas, and it loses order, hence
			// the sort below.
			distinctInfoServsExec.addAll(getInfoExecutantes(params));

			List<ServicoPorExecutante> sortedInfo = new ArrayList<ServicoPorExecutante>(distinctInfoServsExec);
			Collections.sort(sortedInfo, new Comparator<ServicoPorExecutante>() {
				@Override
				public int compare(ServicoPorExecutante o1, ServicoPorExecutante o2) {
					// Ordered by executant name only; entries with the same name keep no defined
					// relative order.
					return o1.nomeExec.compareTo(o2.nomeExec);
				}
			});

			Element servicosExecElem = new Element("servicosExec");
			// Counts the entries that are not apt, after duplicates were removed.
			int totalImpedimento = 0;
			for (ServicoPorExecutante infoServExec : sortedInfo) {
				Element servicoExecElem = new Element("servicoExec");
				if (!infoServExec.apto) {
					totalImpedimento++;
				}
				XMLUtils.addContentElement(servicoExecElem, "APTO", String.valueOf(infoServExec.apto));
				XMLUtils.addContentElement(servicoExecElem, "CODEXEC", infoServExec.codExec);
				XMLUtils.addContentElement(servicoExecElem, "NOMEEXEC", infoServExec.nomeExec);
				XMLUtils.addContentElement(servicoExecElem, "CODSERV", infoServExec.codServ);
				XMLUtils.addContentElement(servicoExecElem, "NOMESERV", infoServExec.nomeServ);
				servicosExecElem.addContent(servicoExecElem);
			}	
			XMLUtils.addAttributeElement(servicosExecElem, "totalImpedimento", String.valueOf(totalImpedimento));
			ctx.getBodyElement().addContent(servicosExecElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds one entry per executant and etapa service, choosing the executants according to
	 * tipoLancamento.
	 */
	private Collection<ServicoPorExecutante> getInfoExecutantes(ServExecParam params) throws Exception {
		JdbcWrapper jdbc = null;
		Collection<ServicoPorExecutante> infoServsExec = new ArrayList<ServicoPorExecutante>();		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Collection<BigDecimal> codExecs = new ArrayList<BigDecimal>();
			// For "E" the executants informed in the request apply to every etapa; any other type
			// rebuilds the list from each etapa's own team inside the loop below.
			if ("E".equals(params.tipoLancamento)) {
				codExecs.addAll(params.codsExecs); 
			}
			
			NativeSql queValidaServExec = new NativeSql(jdbc);
			queValidaServExec.appendSql("SELECT 1 FROM TGFSEU WHERE CODPROD = :CODPROD AND CODUSU = :CODUSU AND CODSERV = :CODSERV");
			// Statement reuse matters because the same query runs once per executant for every
			// etapa.
			queValidaServExec.setReuseStatements(true);
			
			Collection<DynamicVO> etapasVOList = null;
			// When a single etapa VO is given it replaces the lookup by nuFAP and etapa numbers.
			if (params.etapaVO != null) {
				etapasVOList = Arrays.asList(params.etapaVO);
			} else {
				etapasVOList = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaProjeto", 
						"this.NUFAP = ?  and this.NUMETAPA inCollection[]",
						new Object[] {params.nuFAP, params.nunsEtapas}));
			}
			
			for (DynamicVO etapaVO : etapasVOList) {
				BigDecimal codServ = etapaVO.asBigDecimal("CODPROD");
				if (!"E".equals(params.tipoLancamento)) {
					Collection<DynamicVO> equipeEtapaList = etapaVO.asCollection("EquipeEtapa");
					codExecs = new ArrayList<BigDecimal>();
					// Executante principal
					if ("P".equals(params.tipoLancamento)) {
						// For "P" the member flagged PRINCIPAL = "S" is used, falling back to the
						// first member of the team; an etapa with no team yields no executant.
						if (!equipeEtapaList.isEmpty()) {
							DynamicVO membroPrincipalVO = equipeEtapaList.iterator().next();
							for (DynamicVO membroVO : equipeEtapaList) {
								if ("S".equals(membroVO.asString("PRINCIPAL"))) {
									membroPrincipalVO = membroVO;
									break;
								}
							}
							codExecs.add(membroPrincipalVO.asBigDecimal("CODUSU"));
						}
					} 
					// Qualquer executante
					else {
						// Any other type other than "E" or "P" takes every member of the etapa
						// team.
						for (DynamicVO membroVO : equipeEtapaList) {
							codExecs.add(membroVO.asBigDecimal("CODUSU"));
						}
					}
				}
				infoServsExec.addAll(buildInfoExecutante(params.codProd, codServ, codExecs, 
						queValidaServExec, params.somenteAptos));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return infoServsExec;
	}
	
	/**
	 * Checks each executant against the service and fills in user and service names; the
	 * statement's named parameters are reset on every pass.
	 */
	private Collection<ServicoPorExecutante> buildInfoExecutante(BigDecimal codProd, BigDecimal codServ, 
			Collection<BigDecimal> codExecs, NativeSql queValidaServExec, 
			boolean somenteAptos) throws Exception {
		Collection<ServicoPorExecutante> infoServsExec = new ArrayList<ProjetoSPBean.ServicoPorExecutante>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for (BigDecimal codExec : codExecs) {
			queValidaServExec.setNamedParameter("CODPROD", codProd);
			queValidaServExec.setNamedParameter("CODUSU", codExec);
			queValidaServExec.setNamedParameter("CODSERV", codServ);
			ResultSet rsQueValidaServExec = queValidaServExec.executeQuery();
			// An executant is apt when at least one TGFSEU row exists for the product, the user
			// and the service.
			boolean apto = rsQueValidaServExec.next();
			
			// Entries that are not apt are skipped before the user and product lookups when only
			// apt executants are wanted.
			if (somenteAptos && !apto) {
				continue;
			}
				
			DynamicVO usuarioVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codExec });
			DynamicVO servicoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codServ });
			
			ServicoPorExecutante infoServExec = new ServicoPorExecutante();
			infoServExec.apto = apto;
			infoServExec.codExec = codExec;
			infoServExec.nomeExec = usuarioVO.asString("NOMEUSU");
			infoServExec.codServ = codServ;
			infoServExec.nomeServ = servicoVO.asString("DESCRPROD");
			
			infoServsExec.add(infoServExec);
		}
		return infoServsExec;
	}
	
	
	/**
	 * Calcula os campos de tempo da etapa do projeto: tempo gasto, tempos de
	 * conformidade, não conformidade e serviço complementar, e tempo
	 * disponível.
	 * 
	 * @param ctx
	 * @throws Exception 
	 */
	public void getCamposCalculadosPorEtapa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element etapaElement = ctx.getRequestBody().getChild("etapa");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "nuFAP");
			BigDecimal numEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numEtapa");

			Element camposCalculadosEtapa = new Element("camposCalculadosEtapa");
			BigDecimal horasExecutadasMinutos;

			Collection<BigDecimal> etapas = new ArrayList<BigDecimal>();
			etapas.add(numEtapa);

			horasExecutadasMinutos = getHorasExecutadas(nuFAP, etapas);
			// When no executed hours are returned, both tempoGasto and tempoDisponivel are left
			// off the response; the three flag totals are always sent.
			if (horasExecutadasMinutos != null) {
				camposCalculadosEtapa.setAttribute("tempoGasto", TimeUtils.minutes2Time(horasExecutadasMinutos).toString());
			}

			// Each map carries COBRAR, RETRABALHO and TEMPGASTO for an OS item of the etapa.
			Collection<java.util.Map<String, Object>> os = this.findItemsOSEtapas(nuFAP, etapas);
			// Soma os tempos gastos dos itens de OS conforme as flags COBRAR e
			// RETRABALHO
			BigDecimal tempoConformidade = BigDecimal.ZERO;
			BigDecimal tempoNaoConformidade = BigDecimal.ZERO;
			BigDecimal tempoServCompl = BigDecimal.ZERO;

			for (java.util.Map<String, Object> itemOS : os) {
				String cobrar = (String) itemOS.get("COBRAR");
				String retrabalho = (String) itemOS.get("RETRABALHO");
				BigDecimal tempoGastoItem = (BigDecimal) itemOS.get("TEMPGASTO");
				// A null TEMPGASTO counts as zero minutes, so the item still passes through the
				// flag checks.
				if (tempoGastoItem == null) {
					tempoGastoItem = BigDecimal.ZERO;
				}

				// Items are split by the COBRAR and RETRABALHO flags: N/N adds to conformidade,
				// N/S to não conformidade and S/N to serviço complementar, while S/S items count
				// in none of the three. For example, items of 30 (N/N), 45 (N/S) and 20 (S/S)
				// minutes give 30, 45 and 0.
				if (cobrar.equals("N") && retrabalho.equals("N")) {
					tempoConformidade = tempoConformidade.add(tempoGastoItem);
				} else if (cobrar.equals("N") && retrabalho.equals("S")) {
					tempoNaoConformidade = tempoNaoConformidade.add(tempoGastoItem);
				} else if (cobrar.equals("S") && retrabalho.equals("N")) {
					tempoServCompl = tempoServCompl.add(tempoGastoItem);
				}
			}

			// The totals are in minutes and are converted to time before display.
			camposCalculadosEtapa.setAttribute("tempoConformidade", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoConformidade)));
			camposCalculadosEtapa.setAttribute("tempoNaoConformidade", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoNaoConformidade)));
			camposCalculadosEtapa.setAttribute("tempoServCompl", TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(tempoServCompl)));

			if (horasExecutadasMinutos != null) {
				// Calculo de horas disponíveis
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFAP, numEtapa });
				// The available time uses only the conformidade time as time spent, not the
				// executed hours from getHorasExecutadas, against VALOR and the two
				// supplementation values.
				BigDecimal tempoDisponivel = getHorasDisponiveisEtapa(vo.asBigDecimal("VALOR"), vo.asBigDecimal("VLRSUPLEMENTADOREA"),
						vo.asBigDecimal("VLRSUPLEMENTAREA"), TimeUtils.minutes2Time(tempoConformidade));
				camposCalculadosEtapa.setAttribute("tempoDisponivel", TimeUtils.getDisplayableTime(tempoDisponivel));
			}

			ctx.getBodyElement().addContent(camposCalculadosEtapa);
		} finally {
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Lista os colaboradores da equipe do projeto que podem substituir o
	 * colaborador e a função informados.
	 * 
	 * @param ctx
	 * @throws Exception 
	 */
	public void getColaboradoresSubstitutos(ServiceContext ctx) throws Exception {
		// nuFAP e cods passados por parametro:
		Element params = ctx.getRequestBody().getChild("substituicao");
		BigDecimal codProjeto = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProjeto");
		BigDecimal codUsuario = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codUsuario");
		BigDecimal codTipoFuncao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codTipoFuncao");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// A member is excluded only when both user and function match, so the same user under
			// another function is still offered as a substitute. codProjeto is matched against
			// NUFAP.
			FinderWrapper finder = new FinderWrapper("EquipeProjeto",
					"this.NUFAP = ? and (this.CODUSU <> ? or this.CODTIPFUNCAO <> ?)", new Object[] { codProjeto, codUsuario, codTipoFuncao });
			Collection<DynamicVO> substitutos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element substElement = new Element("substitutos");

			DynamicVO equipeProjetoDynVO;
			for (Iterator<DynamicVO> iterator = substitutos.iterator(); iterator.hasNext();) {
				equipeProjetoDynVO = iterator.next();

				Element colabElement = new Element("colaborador");
				DynamicVO usuarioDynVO;
				DynamicVO tipoRecursoDynVO;

				BigDecimal codUsu = (BigDecimal) equipeProjetoDynVO.getProperty("CODUSU");
				usuarioDynVO = (DynamicVO) equipeProjetoDynVO.getProperty("Usuario");
				String nomeUsu = (String) usuarioDynVO.getProperty("NOMEUSU");
				colabElement.setAttribute("codUsu", codUsu.toString());
				// The name attributes are written only when a name exists; the codes are always
				// written.
				if (nomeUsu != null)
					colabElement.setAttribute("nomeUsu", nomeUsu);

				BigDecimal codTipFuncao = (BigDecimal) equipeProjetoDynVO.getProperty("CODTIPFUNCAO");
				tipoRecursoDynVO = (DynamicVO) equipeProjetoDynVO.getProperty("TipoRecurso");
				String nomeFuncao = (String) tipoRecursoDynVO.getProperty("NOMEFUNCAO");
				colabElement.setAttribute("codTipFuncao", codTipFuncao.toString());
				if (nomeFuncao != null)
					colabElement.setAttribute("nomeFuncao", nomeFuncao);

				substElement.addContent(colabElement);
			}
			ctx.getBodyElement().addContent(substElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Lista as etapas do projeto vinculadas ao requisito informado.
	 * 
	 * @param ctx
	 */
	public void getEtapasRequisito(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element etapasReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");
			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapasReqElem, "nuFAP");
			// Only links of this requisito inside this project are returned, with the etapa
			// description read through the EtapaProjeto relation.
			Collection<DynamicVO> etapasReq = (Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RequisitoEtapa",
					"this.CODREQ = ? and this.NUFAP = ?",
					new Object[] {codReq, nuFAP}));

			Element etapasElem = new Element("etapasReq");			
			for (DynamicVO etapaReqVO : etapasReq) {
				Element etapaElem = new Element("etapa");
				
				XMLUtils.addContentElement(etapaElem, "NUFAP", (Object) etapaReqVO.getProperty("NUFAP"));
				XMLUtils.addContentElement(etapaElem, "NUMETAPA", (Object) etapaReqVO.getProperty("NUMETAPA"));
				XMLUtils.addContentElement(etapaElem, "DESCRICAO", (Object) etapaReqVO.getProperty("EtapaProjeto.DESCRICAO"));
				
				etapasElem.addContent(etapaElem);
			}
			ctx.getBodyElement().addContent(etapasElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Lists all etapas of the project, each flagged by whether it is already linked to the
	 * requisito informed.
	 */
	public void getEtapasSemRequisito(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			
			Element etapaReqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapasReq");
			BigDecimal codReq = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "codReq");
			BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(etapaReqElem, "nuFAP");
			
			
			StringBuffer sql = new StringBuffer();
			
			sql.append(" SELECT ");
			sql.append("    FET.NUMETAPA,");
			sql.append(" \tFET.NUMETAPAPAI,");
			sql.append(" \tFET.DESCRICAO,");
			sql.append(" \tFET.NUMSEQ,");
			// USADA is 'S' when the etapa is linked to the requisito in TCSREE and 'N' otherwise;
			// every etapa of the project is returned, not only the unlinked ones.
			sql.append(" \tCASE ( SELECT 1 ");
			sql.append(" \t       FROM TCSREE REE");
			sql.append(" \t\t   WHERE ");
			sql.append("\t\t\t\tREE.NUFAP = FET.NUFAP AND");
			sql.append("\t\t\t\tREE.NUMETAPA = FET.NUMETAPA AND");
			sql.append("\t\t\t\tREE.CODREQ = ? ) WHEN 1 THEN 'S' ELSE 'N' END AS USADA");
			sql.append(" FROM");
			sql.append("     TCSFET FET");
			sql.append(" WHERE ");
			sql.append("     FET.NUFAP = ?");
						
			// The parameters bind by position, so codReq must come first because its placeholder
			// sits in the subquery before the FET.NUFAP filter.
			nativeSql.addParameter(codReq);
			nativeSql.addParameter(nuFAP);
						
			
			ResultSet rs  = nativeSql.executeQuery(sql);
			
			Element etapas = new Element("etapas");
			while (rs.next()) {
				Element etapa = new Element("etapa");
				
				XMLUtils.addContentElement(etapa, "NUMETAPA", rs.getBigDecimal("NUMETAPA"));
				XMLUtils.addContentElement(etapa, "NUMETAPAPAI", rs.getBigDecimal("NUMETAPAPAI"));
				XMLUtils.addContentElement(etapa, "DESCRICAO", rs.getString("DESCRICAO"));
				XMLUtils.addContentElement(etapa, "NUMSEQ", rs.getBigDecimal("NUMSEQ"));
				XMLUtils.addContentElement(etapa, "USADA", rs.getString("USADA"));
				
				etapas.addContent(etapa);
			}
			
			ctx.getBodyElement().addContent(etapas);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
