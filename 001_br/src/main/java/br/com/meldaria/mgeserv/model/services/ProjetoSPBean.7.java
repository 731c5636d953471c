package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloProjetoVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.mgeserv.model.utils.SinteseEtapaProjeto;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean whose public service methods all follow one pattern: open a JapeSession, set up the
 * caller's context, append one result element to the response body, and close the session in
 * finally.
 */
public class ProjetoSPBean implements SessionBean {

	/**
	 * Time span of a project. Either end stays null when no stage gives a value for it.
	 */
	public class PeriodoProjeto {

		private Timestamp dataFim;
		private Timestamp dataInicio;

		public Timestamp getDataFim() {
			return dataFim;
		}

		public Timestamp getDataInicio() {
			return dataInicio;
		}

		public void setDataFim(Timestamp ultimoFimPrevisto) {
			this.dataFim = ultimoFimPrevisto;
		}

		public void setDataInicio(Timestamp primeiroInicioPrevisto) {
			this.dataInicio = primeiroInicioPrevisto;
		}

	}
	/**
	 * Syncs the team of one stage with the "equipe" child. Selected members are created if absent
	 * and unselected ones are removed if present, so replaying the same request changes nothing.
	 * With no "equipe" child, nothing happens.
	 */
	private void incluirMembrosEquipe(Element etapaElem, DynamicVO etapaVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Element equipeElem = etapaElem.getChild("equipe");

        if (equipeElem != null) {

            List<Element> membrosList = equipeElem.getChildren();
            
            for (Element membroElem : membrosList) {
            
                BigDecimal nuFAP = etapaVO.asBigDecimal("NUFAP");
                BigDecimal numEtapa = etapaVO.asBigDecimal("NUMETAPA");

                BigDecimal codUsu = XMLUtils.getRequiredContentChildAsBigDecimal(membroElem, "CODUSU");
                BigDecimal codTipFuncao = XMLUtils.getRequiredContentChildAsBigDecimal(membroElem, "CODTIPFUNCAO");

                boolean selecionado = "true".equalsIgnoreCase(XMLUtils.getRequiredContentChildAsString(membroElem, "SELECIONADO"));

                if (selecionado) {

                    try {

                        // The key has four parts (project, stage, user, role), so one user can
                        // hold several roles in the same stage.
                        dwfEntityFacade.findEntityByPrimaryKey("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });

                    } catch (ObjectNotFoundException ignored) {

                        // Reached only when the member is not there yet. An existing member is
                        // left as it is.
                        DynamicVO equipeEtapaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("EquipeEtapa");
                        equipeEtapaVO.setProperty("NUFAP", nuFAP);
                        equipeEtapaVO.setProperty("NUMETAPA", numEtapa);
                        equipeEtapaVO.setProperty("CODUSU", codUsu);
                        equipeEtapaVO.setProperty("CODTIPFUNCAO", codTipFuncao);

                        dwfEntityFacade.createEntity("EquipeEtapa", (EntityVO)equipeEtapaVO);

                    }

                } else {

                    try {

                        // Removing a member who is not in the stage is not an error.
                        dwfEntityFacade.removeEntity("EquipeEtapa", new Object[] { nuFAP, numEtapa, codUsu, codTipFuncao });

                    } catch (ObjectNotFoundException ignored) {}

                }

            }

        }

    }

	public void getModelosProjetosAtivos(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Only active models are listed, sorted by code.
			FinderWrapper finder = new FinderWrapper("ModeloProjeto", "this.ATIVO = 'S'");
			finder.setOrderBy("this.CODMETOD");

			Collection<ModeloProjetoVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder, ModeloProjetoVO.class);

			Element modelosProjetosElement = new Element("modelosProjetos");

			for (ModeloProjetoVO modeloProjetoVO : result) {

				Element modeloElement = new Element("modelo");

				BigDecimal codMetod = modeloProjetoVO.getCODMETOD();
				// JDOM rejects null attribute values, so empty fields are left out rather than
				// written as empty strings. The same null checks appear in every method below.
				if (codMetod != null) {
					modeloElement.setAttribute("codMetod", codMetod.toString());
				}

				String nomeMetod = modeloProjetoVO.getNOMEMETOD();
				if (nomeMetod != null) {
					modeloElement.setAttribute("nomeMetod", nomeMetod);
				}

				String descrMetod = modeloProjetoVO.getDESCRMETOD();
				if (descrMetod != null) {
					modeloElement.setAttribute("descrMetod", descrMetod);
				}

				String observacoes = modeloProjetoVO.getOBSERVACOES();
				if (observacoes != null) {
					// The notes go out as element content rather than as an attribute.
					EscapedCharsElement observacoesElement = new EscapedCharsElement("observacoes");
					observacoesElement.addContent(observacoes);
					modeloElement.addContent(observacoesElement);
				}

				modelosProjetosElement.addContent(modeloElement);

			}

			ctx.getBodyElement().addContent(modelosProjetosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getMotivosOS(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// A null filter returns every reason, with no ordering set.
			FinderWrapper finder = new FinderWrapper("OcorrenciaOS", null);

			Collection<DynamicVO> motivosOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element motivosElement = new Element("motivosOS");

			for (DynamicVO motivoDynVO : motivosOS) {

				BigDecimal cod = (BigDecimal)motivoDynVO.getProperty("CODOCOROS");
				String desc = (String)motivoDynVO.getProperty("DESCROCOROS");

				Element motivoElement = new Element("motivo");
				if (cod != null) {
					motivoElement.setAttribute("cod", cod.toString());
				}
				if (desc != null) {
					motivoElement.setAttribute("desc", desc);
				}
				motivosElement.addContent(motivoElement);

			}

			ctx.getBodyElement().addContent(motivosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getNegociacoesDisponiveis(ServiceContext ctx) throws Exception {

		Element paramParceiroElement = ctx.getRequestBody().getChild("parceiro");
		// Unlike the other methods, the partner code is read with the non-required getter. The
		// project filter is passed as null.
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramParceiroElement, "codParc");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Collection<DynamicVO> negociacoes = ProjetoUtils.getNegociacoesDisponiveis(codParc, null);

			Element negociacoesElement = new Element("negociacoes");

			for (DynamicVO dynamicVO : negociacoes) {

				Element negociacaoElement = new Element("negociacao");

				BigDecimal nuNota = (BigDecimal)dynamicVO.getProperty("NUNOTA");
				if (nuNota != null) {
					negociacaoElement.setAttribute("nuNota", nuNota.toString());
				}

				Timestamp dtNeg = (Timestamp)dynamicVO.getProperty("DTNEG");
				if (dtNeg != null) {
					negociacaoElement.setAttribute("dtNeg", StringUtils.formatTimestamp(dtNeg, "dd/MM/yyyy"));
				}

				BigDecimal codNat = (BigDecimal)dynamicVO.getProperty("CODNAT");
				if (codNat != null) {
					negociacaoElement.setAttribute("codNat", codNat.toString());
				}

				// The related Natureza, Projeto, CentroResultado and TipoOperacao entities may be
				// missing. Each description is written only when both the entity and the field are
				// present.
				EntityVO naturezaVO = (EntityVO)dynamicVO.getProperty("Natureza");
				if (naturezaVO != null) {
					String descrNat = (String)((DynamicVO)naturezaVO).getProperty("DESCRNAT");
					if (descrNat != null) {
						negociacaoElement.setAttribute("descrNat", descrNat);
					}
				}

				Timestamp dtVal = (Timestamp)dynamicVO.getProperty("DTVAL");
				if (dtVal != null) {
					negociacaoElement.setAttribute("dtVal", StringUtils.formatTimestamp(dtVal, "dd/MM/yyyy"));
				}

				BigDecimal codProj = (BigDecimal)dynamicVO.getProperty("CODPROJ");
				if (codProj != null) {
					negociacaoElement.setAttribute("codProj", codProj.toString());
				}

				EntityVO projetoVO = (EntityVO)dynamicVO.getProperty("Projeto");
				if (projetoVO != null) {
					String descrProj = (String)((DynamicVO)projetoVO).getProperty("IDENTIFICACAO");
					if (descrProj != null) {
						negociacaoElement.setAttribute("descrProj", descrProj);
					}
				}

				BigDecimal codCenCus = (BigDecimal)dynamicVO.getProperty("CODCENCUS");
				if (codCenCus != null) {
					negociacaoElement.setAttribute("codCenCus", codCenCus.toString());
				}

				EntityVO centroResultadoVO = (EntityVO)dynamicVO.getProperty("CentroResultado");
				if (centroResultadoVO != null) {
					String descrCenCus = (String)((DynamicVO)centroResultadoVO).getProperty("DESCRCENCUS");
					if (descrCenCus != null) {
						negociacaoElement.setAttribute("descrCenCus", descrCenCus);
					}
				}

				BigDecimal codTipOper = (BigDecimal)dynamicVO.getProperty("CODTIPOPER");
				if (codTipOper != null) {
					negociacaoElement.setAttribute("codTipOper", codTipOper.toString());
				}

				EntityVO tipoOperacaoVO = (EntityVO)dynamicVO.getProperty("TipoOperacao");
				if (tipoOperacaoVO != null) {
					String descrOper = (String)((DynamicVO)tipoOperacaoVO).getProperty("DESCROPER");
					if (descrOper != null) {
						negociacaoElement.setAttribute("descrOper", descrOper);
					}
				}

				String observacao = (String)dynamicVO.getProperty("OBSERVACAO");
				if (observacao != null) {
					negociacaoElement.setAttribute("observacao", observacao);
				}

				negociacoesElement.addContent(negociacaoElement);

			}

			ctx.getBodyElement().addContent(negociacoesElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getOSPorProjeto(ServiceContext ctx) throws Exception {

		Element projetoElement = ctx.getRequestBody().getChild("projeto");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(projetoElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("OrdemServico", "this.NUFAP = ?", nuFAP);

			Collection<DynamicVO> os = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Element ordensServicoElement = new Element("ordensServico");

			for (DynamicVO ordemServicoVO : os) {

				Element osElement = new Element("os");
				// NUMOS must be non-null, or this line throws.
				osElement.setAttribute("numOS", ordemServicoVO.asBigDecimal("NUMOS").toString());

				ordensServicoElement.addContent(osElement);

			}

			ctx.getBodyElement().addContent(ordensServicoElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getOpcoesFiltroEtapa(ServiceContext ctx) throws Exception {

		Element paramFiltroEtapaElement = ctx.getRequestBody().getChild("paramFiltro");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramFiltroEtapaElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The JDBC session is closed in finally before the JapeSession is closed.
			jdbc.openSession();

			// obtem codigos de usuarios (equipe)
			NativeSql sqlEquipe = new NativeSql(jdbc);
			sqlEquipe.appendSql("SELECT DISTINCT FEQ.CODUSU, USU.NOMEUSU");
			sqlEquipe.appendSql(" FROM TCSFEQ FEQ");
			sqlEquipe.appendSql(" INNER JOIN TSIUSU USU ON (USU.CODUSU = FEQ.CODUSU)");
			sqlEquipe.appendSql(" WHERE NUFAP = ?");
			sqlEquipe.appendSql(" ORDER BY USU.NOMEUSU");
			sqlEquipe.addParameter(nuFAP);

			ResultSet rsetEquipe = sqlEquipe.executeQuery();

			Element equipeElement = new Element("equipe");
			while (rsetEquipe.next()) {
				Element membroElement = new Element("membro");
				membroElement.setAttribute("codUsu", rsetEquipe.getBigDecimal(1).toString());
				membroElement.setAttribute("nomeUsu", rsetEquipe.getString(2));
				equipeElement.addContent(membroElement);
			}

			// obtem codigos de servicos (de TCSFET e de TCSESA)
			NativeSql sqlServicos = new NativeSql(jdbc);
			// UNION joins services from both tables and drops rows that appear in both. The ORDER
			// BY applies to the combined result.
			sqlServicos.appendSql("(SELECT DISTINCT FET.CODPROD, PRO.DESCRPROD");
			sqlServicos.appendSql(" FROM TCSFET FET");
			sqlServicos.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = FET.CODPROD)");
			sqlServicos.appendSql(" WHERE FET.NUFAP = :nuFAP");
			sqlServicos.appendSql(" UNION");
			sqlServicos.appendSql(" SELECT DISTINCT ESA.CODPROD, PRO.DESCRPROD");
			sqlServicos.appendSql(" FROM TCSESA ESA");
			sqlServicos.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ESA.CODPROD)");
			sqlServicos.appendSql(" WHERE ESA.NUFAP = :nuFAP)");
			sqlServicos.appendSql(" ORDER BY DESCRPROD");
			// One named parameter is bound to both places that use :nuFAP.
			sqlServicos.setNamedParameter("nuFAP", nuFAP);

			ResultSet rsetServicos = sqlServicos.executeQuery();

			Element servicosElement = new Element("servicos");
			while (rsetServicos.next()) {
				Element servicoElement = new Element("servico");
				servicoElement.setAttribute("codServ", rsetServicos.getBigDecimal(1).toString());
				servicoElement.setAttribute("descrServ", rsetServicos.getString(2));
				servicosElement.addContent(servicoElement);
			}

			// The team element is added before the services element.
			ctx.getBodyElement().addContent(equipeElement);
			ctx.getBodyElement().addContent(servicosElement);

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}

	}

	public void getPedidosDisponiveis(ServiceContext ctx) throws Exception {

		Element paramPedidosElement = ctx.getRequestBody().getChild("paramPedidos");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("PedidoProjeto", "this.NUFAP = ? AND this.ATIVO = 'S'", nuFAP);

			Collection<DynamicVO> pedidos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// A new formatter is created for each call, so it is never shared between threads.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

			Element pedidosElement = new Element("pedidos");

			for (DynamicVO pedidoDynVO : pedidos) {

				// inclui apenas pedidos cujo tempo executado ainda e menor que o tempo do pedido
				BigDecimal tempoExec = calcularTempoExecutado(nuFAP, (BigDecimal)pedidoDynVO.getProperty("NUNOTA"));
				// Hours are truncated to a whole number before the conversion to minutes: 1.5
				// hours becomes 1 * 60 = 60 minutes, not 90. QTDHORAS must be non-null.
				BigDecimal tempoPedido = BigDecimalUtil.valueOf(((BigDecimal)pedidoDynVO.getProperty("QTDHORAS")).intValue() * 60); //converte formato horas do pedido para minutos (para comparar com tempo de execucao dos fisicos) 
				// The comparison is strict, so an order whose executed time equals its ordered
				// time is left out.
				if (tempoExec.compareTo(tempoPedido) < 0) {

					BigDecimal nuNota = (BigDecimal)pedidoDynVO.getProperty("NUNOTA");
					// Every active order is expected to have a header; a null here throws.
					DynamicVO cabecalhoNotaDynVO = (DynamicVO)pedidoDynVO.getProperty("CabecalhoNota");
					Timestamp dtNeg = (Timestamp)cabecalhoNotaDynVO.getProperty("DTNEG");
					Timestamp dtVal = (Timestamp)cabecalhoNotaDynVO.getProperty("DTVAL");
					String observacao = (String)cabecalhoNotaDynVO.getProperty("OBSERVACAO");

					Element pedidoElement = new Element("pedido");
					if (nuNota != null) {
						pedidoElement.setAttribute("nuNota", nuNota.toString());
					}
					if (dtNeg != null) {
						pedidoElement.setAttribute("dtNeg", dateFormatter.format(dtNeg));
					}
					if (dtVal != null) {
						pedidoElement.setAttribute("dtVal", dateFormatter.format(dtVal));
					}
					if (observacao != null) {
						pedidoElement.setAttribute("observacao", observacao);
					}

					pedidosElement.addContent(pedidoElement);

				}

			}

			ctx.getBodyElement().addContent(pedidosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getPedidosDisponiveisPorParceiro(ServiceContext ctx) throws Exception {

		Element paramPedidosElement = ctx.getRequestBody().getChild("paramPedidos");
		// Both codParc and nuFAP are required here. They are passed to the same lookup that
		// getNegociacoesDisponiveis calls with a null project.
		BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "codParc");
		BigDecimal nuFAP = XMLUtils.getRequiredAttributeAsBigDecimal(paramPedidosElement, "nuFAP");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext((AuthenticationInfo) ctx.getAutentication());

			Collection<CabecalhoNotaVO> nogociacoes = ProjetoUtils.getNegociacoesDisponiveis(codParc, nuFAP);

			Element pedidosElement = new Element("pedidos");

			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

			for (CabecalhoNotaVO cabecalhoNotaVO : nogociacoes) {

				BigDecimal nuNota = cabecalhoNotaVO.getNUNOTA();

				Timestamp dtNeg = cabecalhoNotaVO.getDTNEG();
				Timestamp dtVal = cabecalhoNotaVO.getDTVAL();
				String observacao = cabecalhoNotaVO.getOBSERVACAO();
				// TOTALHORASDISP is read as a dynamic property of the header.
				BigDecimal qtdHoras = (BigDecimal)((DynamicVO)cabecalhoNotaVO).getProperty("TOTALHORASDISP");

				Element pedidoElement = new Element("pedido");
				if (nuNota != null) {
					pedidoElement.setAttribute("nuNota", nuNota.toString());
				}
				if (dtNeg != null) {
					pedidoElement.setAttribute("dtNeg", dateFormatter.format(dtNeg));
				}
				if (dtVal != null) {
					pedidoElement.setAttribute("dtVal", dateFormatter.format(dtVal));
				}
				if (observacao != null) {
					pedidoElement.setAttribute("observacao", observacao);
				}
				if (qtdHoras != null) {
					pedidoElement.setAttribute("qtdHoras", qtdHoras.toString());
				}

				pedidosElement.addContent(pedidoElement);

			}

			ctx.getBodyElement().addContent(pedidosElement);

		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns the earliest planned start and the latest planned end across the stages. For stages
	 * spanning days 10 to 20 and days 5 to 15, the result spans days 5 to 20. An empty collection
	 * leaves both ends null.
	 */
	public PeriodoProjeto getPeriodoProjeto(Collection<SinteseEtapaProjeto> sinteseEtapas) {

		PeriodoProjeto periodo = new PeriodoProjeto();

		for (SinteseEtapaProjeto etapa : sinteseEtapas) {

			// While the start is still null, the stage's value is taken even if it is null. The
			// first non-null start therefore becomes the baseline, and stages without a start
			// never replace it.
			if (periodo.getDataInicio() == null) {
				periodo.setDataInicio(etapa.getInicioPrevisto());
			} else if ((etapa.getInicioPrevisto() != null) && etapa.getInicioPrevisto().before(periodo.getDataInicio())) {
				periodo.setDataInicio(etapa.getInicioPrevisto());
			}

			// The end follows the same rule as the start: the first non-null end becomes the
			// baseline, and only later ends replace it.
			if (periodo.getDataFim() == null) {
				periodo.setDataFim(etapa.getFimPrevisto());
			} else if ((etapa.getFimPrevisto() != null) && etapa.getFimPrevisto().after(periodo.getDataFim())) {
				periodo.setDataFim(etapa.getFimPrevisto());
			}

		}

		return periodo;

	}

}
