/*
 * Serves client requests for work logs recorded against service orders. The public methods list
 * occurrence reasons, load or pre-fill a log, save or delete one, and read or write the expense
 * configuration. Each public method opens a JapeSession, reads parameters from the request body,
 * appends a JDOM element to the response body, wraps any failure with MGEModelException.throwMe
 * and closes the session in finally. A save parses the header, vehicle, expenses and shifts into
 * one map, writes the service order with one item per shift, then its financial titles, then the
 * vehicle control row; failures mark the container transaction for rollback. A delete checks that
 * no item is released, then removes the financial titles, timekeeping entries, vehicle control
 * rows and finally the order.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.helpper.ApontamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

	public class ApontamentoSPBean implements SessionBean
	{	
	    /**
	     * Matches a run of digits; the reason comparator uses it only to detect a number at the
	     * very start of a description.
	     */
	    private static final Pattern regexNro = Pattern.compile("[0-9]+");
		/**
		 * Set by the container through setSessionContext and read only by
		 * throwMGEModelExceptionRollingBack; the public service methods take a parameter of the
		 * same name, which hides this field inside them.
		 */
		private SessionContext ctx = null;

		/**
		 * The shift numbers 1 to 4 serve three purposes: the IDENTIFICADOR sent to the client, the
		 * TURNO value stored on each order item, and, minus one, the index into the per-shift
		 * element array of getElementApontamento.
		 */
		private enum Turno
		{
			MANHA(1),
			TARDE(2),
			NOITE(3),
			MADRUGADA(4);
			
			private Integer number;
			
			private Turno (Integer tipo){
				this.number = tipo;
			}
		}
		
		/**
		 * The lifecycle callbacks hold no resources, so they do nothing; every service method
		 * opens and closes its own sessions.
		 */
		public void ejbActivate() throws EJBException, RemoteException
		{
		}

		public void ejbCreate() throws CreateException
		{
		}

		public void ejbPassivate() throws EJBException, RemoteException
		{
		}

		public void ejbRemove() throws EJBException, RemoteException
		{
		}

		/**
		 * Returns every occurrence reason with a positive code, ordered so that descriptions
		 * starting with a number come first in numeric order and the rest follow alphabetically.
		 */
		public void getMotivosOS(ServiceContext ctx) throws MGEModelException
		{
			SessionHandle hnd = null;
	
			try
			{
				hnd = JapeSession.open();
	
				FinderWrapper finder = new FinderWrapper("OcorrenciaOS", "CODOCOROS > 0");
	
				List<DynamicVO> motivosVO = (List<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	
				// Descriptions starting with digits compare by that leading number: "10 X" against
				// "2 Y" gives 10 > 2, so "2 Y" sorts first. A description whose first digits are
				// not at position 0, such as "Falta 3", counts as text. A null description leaves
				// value 0 and no text, so it sorts as the number 0.
				Collections.sort(motivosVO, new Comparator<DynamicVO>() 
		        {
			          public int compare(DynamicVO vo1, DynamicVO vo2) 
			          {
			              String strValue1 = null;
			              String strValue2 = null;	
			              int value1 = 0;
			              int value2 = 0;
			              
				          if (vo1.asString("DESCROCOROS") != null)
				            {
					              Matcher m1 = regexNro.matcher(vo1.asString("DESCROCOROS"));
								  // find() locates the first digit run anywhere, and start() == 0
								  // keeps it only when the description begins with it; a leading
								  // run too large for an int makes parseInt throw, which ends the
								  // request through the catch below.
								  if (m1.find() && m1.start() == 0) 
								  {
									  value1 = Integer.parseInt(m1.group());
						          }
	            			      else
						          {
									  strValue1 = vo1.asString("DESCROCOROS");
	            			      }
				            }
				
	           			  if (vo2.asString("DESCROCOROS") != null)
	           			  {
	           				  Matcher m2 = regexNro.matcher(vo2.asString("DESCROCOROS"));
	    				  	  if (m2.find() && m2.start() == 0) 
	    					  {
	    				    	  value2 = Integer.parseInt(m2.group());
	        				  }
	                		  else
	            			  {
	                			  strValue2 = vo2.asString("DESCROCOROS");
	            			  }
	           			  }
	           			  
	           			  // Both sides numeric (or null): compare the parsed numbers.
	           			  if (strValue1 == null && strValue2 == null) 
	           			  {
							  if (value1 > value2)
							  {
								  return 1;
							  }
							  else if (value1 < value2)
							  {
								  return -1;
							  }
							  else
							  {
								return 0;
							  }
	           			  }
	           			  else if (strValue1 == null && strValue2 != null)
	           			  {
	           				return -1;
	           			  }
	           			  else if (strValue1 != null && strValue2 == null)
	           			  {
	           				return 1;
	           			  }

						  // Reached only when both descriptions are text, so this is a plain
						  // case-sensitive String ordering.
						  return strValue1.compareTo(strValue2);	           			  
	           		  }
	           		});

				
				Element motivos = new Element("motivos");
	
				for (DynamicVO motivoVO : motivosVO)
				{
					Element motivo = new Element("motivo");
	
					XMLUtils.addContentElement(motivo, "CODOCOROS", motivoVO.asBigDecimal("CODOCOROS"));
					XMLUtils.addContentElement(motivo, "DESCROCOROS", motivoVO.asString("DESCROCOROS"));
	
					motivos.addContent(motivo);
				}
	
				// The response carries the sorted list in one <motivos> element with one <motivo>
				// per reason.
				ctx.getBodyElement().addContent(motivos);
			}
			catch (Exception e)
			{
				// Any failure, including the one from the comparator, is rethrown as
				// MGEModelException; nothing was written, so no rollback is requested here.
				MGEModelException.throwMe(e);
			}
			finally
			{
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * Loads one service order by the required NUMOS attribute, with its items and its vehicle
		 * control row, and returns them as the same <apontamento> structure that salvarApontamento
		 * accepts.
		 */
		public void getApontamento(ServiceContext ctx) throws MGEModelException
		{
			SessionHandle hnd = null;
	
			try
			{
				hnd = JapeSession.open();
	
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
				Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
				BigDecimal numOs = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUMOS");
	
				// The flag is put on the open session before the order and its items are read, so
				// it is in force for that lookup.
				JapeSession.putProperty("os.ignora.finderlisterner.subos",Boolean.TRUE);
				// A missing order makes the lookup fail, which surfaces through the catch as
				// MGEModelException.
				DynamicVO voOs = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { numOs });
				Collection itensOs = voOs.asCollection("ItemOrdemServico");
	
				// NUMITEM = 0 is the item number incluirAlterarControleVeiculo writes on the
				// control row it creates, so this finds the row saved with the log.
				FinderWrapper finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? and this.NUMITEM = 0", new Object[] { numOs });
				Collection controleVeiculo = dwfEntityFacade.findByDynamicFinderAsVO(finder);
	
				// Only the first control row is used; with none, the vehicle element of the
				// response stays empty.
				DynamicVO voControleVeiculo = (controleVeiculo.size() > 0 ? (DynamicVO) controleVeiculo.iterator().next() : null);
	
				ctx.getBodyElement().addContent(getElementApontamento(voOs, voControleVeiculo, itensOs));
			}
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{
				JapeSession.close(hnd);
			}
		}

		/**
		 * Pre-fills a new log from the logged-in user's most recent item that has both a shift and
		 * a project. The header gets that project's first contract and partner, and the vehicle
		 * part gets the user's company and employee codes. With no such item, both parts are
		 * returned empty.
		 */
		public void novoApontamento(ServiceContext ctx) throws MGEModelException
		{
			SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;
			
			try
			{
				hnd = JapeSession.open();
	
				BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

				// A separate JDBC session backs the native query; the finally block closes it
				// before the Jape session.
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            jdbcWrapper.openSession();
																		
	            NativeSql nativeSql = new NativeSql(jdbcWrapper);
	            nativeSql.appendSql(" SELECT ITE.CODPROJ ");
	            nativeSql.appendSql(" FROM TCSITE ITE LEFT JOIN TCSPRJ PRJ ON (ITE.CODPROJ = PRJ.CODPROJ) ");
	            nativeSql.appendSql(" WHERE ITE.CODUSU = :CODUSU ");
	            nativeSql.appendSql(" AND ITE.TURNO IS NOT NULL ");
	            nativeSql.appendSql(" AND ITE.CODPROJ IS NOT NULL ");
	            // Newest entry first, so the single result.next() below picks the project the user
	            // logged most recently.
	            nativeSql.appendSql(" ORDER BY ITE.DHENTRADA DESC");
	            
	            nativeSql.setNamedParameter("CODUSU", codUsuLogado);

	            ResultSet result = nativeSql.executeQuery();
				
				Element apontamentoElem = new Element("apontamento");
				Element cabecalhoElem = new Element("cabecalho");
				Element veiculoElem = new Element("veiculo");

				if (result.next()) 
				{
					BigDecimal codProjeto = result.getBigDecimal("CODPROJ");		
					
					// The query already excludes null projects, so this check only guards the
					// column read.
					if (codProjeto != null) 
					{
						FinderWrapper finderWrapper = new FinderWrapper("Contrato", "this.CODPROJ = ?", new Object[] { codProjeto });
						// Ordering by NUMCONTRATO makes "first contract" mean the lowest contract
						// number of the project.
						finderWrapper.setOrderBy("this.NUMCONTRATO");
						
						Collection<DynamicVO> contratoVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderWrapper);
						
						// A project without a contract is an error registered with its own code,
						// turned into MGEModelException by the catch.
						if (contratoVOs.size() == 0)
						{
							throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00791", new Exception("Não foi encontrado nenhum contrato para este projeto: " + codProjeto));
						}

						DynamicVO contratoVO = contratoVOs.iterator().next();
						
						XMLUtils.addContentElement(cabecalhoElem, "NUMCONTRATO", 	contratoVO.getProperty("NUMCONTRATO"));
						// The partner code is read through the contract's Parceiro relation.
						XMLUtils.addContentElement(cabecalhoElem, "CODPARC",		contratoVO.getProperty("Parceiro.CODPARC"));
						XMLUtils.addContentElement(cabecalhoElem, "CODPROJ",		(BigDecimal) codProjeto);						

						DynamicVO usuVO = (DynamicVO) getUsuarioVO();
						
						XMLUtils.addContentElement(veiculoElem, "CODEMP",			(BigDecimal) usuVO.asBigDecimal("CODEMP"));
						XMLUtils.addContentElement(veiculoElem, "CODFUNC",			(BigDecimal) usuVO.asBigDecimal("CODFUNC"));								
					}
				}
				
				// The apontamento element is always returned with both children, even when they
				// are empty, so the client can rely on its shape.
				ctx.getBodyElement().addContent(apontamentoElem.addContent(cabecalhoElem).addContent(veiculoElem));
			}
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.close(hnd);
			}
		}

		/**
		 * Returns the company and employee codes stored on the logged-in user's record, as read by
		 * getUsuarioVO.
		 */
		public void getUsuarioLogado(ServiceContext ctx) throws MGEModelException 
		{	
			SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;
			
			try 
			{
				hnd = JapeSession.open();
				
				DynamicVO usuVO = (DynamicVO) getUsuarioVO();			
		
				Element usuario = new Element("usuario");

				XMLUtils.addContentElement(usuario, "CODEMP", 	(BigDecimal) usuVO.asBigDecimal("CODEMP"));
				XMLUtils.addContentElement(usuario, "CODFUNC",	(BigDecimal) usuVO.asBigDecimal("CODFUNC"));

				ctx.getBodyElement().addContent(usuario);
			} 
			catch (Exception e) 
			{
				MGEModelException.throwMe(e);
			} 
			finally 
			{
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.close(hnd);
			}
		}

		/**
		 * Returns the first contract, by lowest NUMCONTRATO, of the project given in the optional
		 * CODPROJ attribute, with its contract number and partner code.
		 */
		public void getInformacoesProjeto(ServiceContext ctx) throws MGEModelException
		{
			SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;

			try 
			{
				hnd = JapeSession.open();
				
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            jdbcWrapper.openSession();
	        
	            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	            // Unlike NUMOS elsewhere, CODPROJ is read with the non-required accessor, so an
	            // absent attribute reaches the finder as its parameter.
	            BigDecimal codProjeto = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROJ");	
	            																	
                FinderWrapper finderWrapper = new FinderWrapper("Contrato", null, "this.CODPROJ = ?", new Object[] { codProjeto });
                finderWrapper.setOrderBy("this.NUMCONTRATO");

                Collection<DynamicVO> contratos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderWrapper);
        
                // No contract for the project raises an error carrying the project code in its
                // message.
                if (contratos.size() == 0)
                {
                	throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00792", new Exception("Não foi encontrado nenhum contrato para este projeto: " + codProjeto));
                }
                
                DynamicVO dynamicVO = (DynamicVO) contratos.iterator().next();

                BigDecimal numContrato = (BigDecimal) dynamicVO.getProperty("NUMCONTRATO");
                // Here the partner comes from the contract's own CODPARC column, while
                // novoApontamento reads it through the Parceiro relation.
                BigDecimal codParc = (BigDecimal) dynamicVO.getProperty("CODPARC");
                
				Element projeto = new Element("projeto");

				XMLUtils.addContentElement(projeto, "NUMCONTRATO", 	(BigDecimal) numContrato);
				XMLUtils.addContentElement(projeto, "CODPARC",		(BigDecimal) codParc);

				ctx.getBodyElement().addContent(projeto);
			} 
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			} 
			finally 
			{
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * Kept so that a failed save or delete can call setRollbackOnly on the container
		 * transaction.
		 */
		public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
		{
			this.ctx = ctx;
		}
		
		/**
		 * Builds the <apontamento> response from an order, its optional vehicle control row and
		 * its items. It has a cabecalho with the order header and the first item's project data, a
		 * turnos element listing only the shifts that have an item, and a veiculo element, empty
		 * without a control row.
		 */
		@SuppressWarnings("unchecked")
		private Element getElementApontamento(DynamicVO voOs, DynamicVO voControleVeiculo, Collection<DynamicVO> itensVos) throws Exception 
		{
			Element apontamento = new Element("apontamento");
			
			Element cabecalho = new Element("cabecalho"); //capa
			Element veiculo = new Element("veiculo");
			
			Element turnos = new Element("turnos");
			// All four shift elements are created with their identifier up front, but each is
			// attached to turnos only when an item for that shift is found below.
			Element turnoManha 		= new Element("turno");
			Element turnoTarde 		= new Element("turno");
			Element turnoNoite 		= new Element("turno");
			Element turnoMadrugada 	= new Element("turno");
			
			XMLUtils.addContentElement(turnoManha,		"IDENTIFICADOR", 	Turno.MANHA.number);
			XMLUtils.addContentElement(turnoTarde, 		"IDENTIFICADOR", 	Turno.TARDE.number);
			XMLUtils.addContentElement(turnoNoite, 		"IDENTIFICADOR", 	Turno.NOITE.number);
			XMLUtils.addContentElement(turnoMadrugada, 	"IDENTIFICADOR", 	Turno.MADRUGADA.number);

			XMLUtils.addContentElement(cabecalho, "NUMOS", 			voOs.getProperty("NUMOS"));
			XMLUtils.addContentElement(cabecalho, "NUMCONTRATO", 	voOs.getProperty("NUMCONTRATO"));
			XMLUtils.addContentElement(cabecalho, "CODPARC",		voOs.getProperty("CODPARC"));					
			// The call date goes out as yyyy-MM-dd text; DateFormat.format needs a date value
			// here, so DHCHAMADA must be filled on the order.
			XMLUtils.addContentElement(cabecalho, "DHCHAMADA",  	(new SimpleDateFormat("yyyy-MM-dd")).format(voOs.getProperty("DHCHAMADA")));
			XMLUtils.addContentElement(cabecalho, "CIDADE", 		voOs.getProperty("CIDADE"));
			
			// Project, identification and solution are taken from the first item in the
			// collection's order only; with no items the header carries none of them.
			DynamicVO primItemVO = (itensVos.iterator().hasNext() ? (DynamicVO) itensVos.iterator().next() : null);
			
			if (primItemVO != null)
			{
				XMLUtils.addContentElement(cabecalho, "CODPROJ", 		primItemVO.getProperty("CODPROJ"));
				XMLUtils.addContentElement(cabecalho, "IDENTIFICACAO",	primItemVO.getProperty("Projeto.IDENTIFICACAO"));
				XMLUtils.addContentElement(cabecalho, "SOLUCAO", 		primItemVO.getProperty("SOLUCAO"));
			}
			
			// Indexed by shift number minus one, e.g. an item with TURNO 3 fills vTurnos[2], the
			// night element.
			Element vTurnos[] = { turnoManha, turnoTarde, turnoNoite, turnoMadrugada };

			Iterator<DynamicVO> ite = itensVos.iterator();
			
			while (ite.hasNext())
			{
				DynamicVO itemVO = (DynamicVO) ite.next();

				int numeroTurno = itemVO.asInt("TURNO");
				// Values outside 1 to 4 are only printed to standard output and skipped, so such
				// an item never reaches the response.
				if (numeroTurno < Turno.MANHA.number || numeroTurno > Turno.MADRUGADA.number)
				{
					System.out.println("OS de apontamento com turno inesperado: " + numeroTurno);
				}
				else
				{
					Element turno = vTurnos[numeroTurno - 1];

					XMLUtils.addContentElement(turno, "HRINICIAL", 	itemVO.getProperty("HRINICIAL"));
					XMLUtils.addContentElement(turno, "HRFINAL", 	itemVO.getProperty("HRFINAL"));
					XMLUtils.addContentElement(turno, "INTERVALO", 	itemVO.getProperty("INTERVALO"));
					XMLUtils.addContentElement(turno, "CODOCOROS", 	itemVO.getProperty("CODOCOROS"));
		
					// Shifts appear in turnos in the order their items come from the collection,
					// not in shift-number order.
					turnos.addContent(turno);
				}
			}
			
			if (voControleVeiculo != null)
			{
				// For an own vehicle the plate comes from the vehicle record; otherwise the plate
				// typed on the control row is used.
				boolean veiculoProprio = "S".equals(voControleVeiculo.getProperty("Veiculo.PROPRIO"));

				XMLUtils.addContentElement(veiculo, "CODVEICULO", 	voControleVeiculo.getProperty("CODVEICULO"));
				XMLUtils.addContentElement(veiculo, "CODEMP", 		voControleVeiculo.getProperty("CODEMP"));
				XMLUtils.addContentElement(veiculo, "CODFUNC", 		voControleVeiculo.getProperty("CODFUNC"));
				XMLUtils.addContentElement(veiculo, "PLACA", 		(veiculoProprio ? voControleVeiculo.getProperty("Veiculo.PLACA") : voControleVeiculo.getProperty("PLACA")));
				XMLUtils.addContentElement(veiculo, "KMSAIDA", 		voControleVeiculo.getProperty("KMSAIDA"));
				XMLUtils.addContentElement(veiculo, "KMCHEGADA", 	voControleVeiculo.getProperty("KMCHEGADA"));
				XMLUtils.addContentElement(veiculo, "OBSERVACAO", 	voControleVeiculo.getProperty("OBSERVACAO"));
				XMLUtils.addContentElement(veiculo, "DHCHEGADA", 	voControleVeiculo.getProperty("DHCHEGADA"));							
			}
			
			// The veiculo element is always present, so the client sees an empty one when the
			// order has no control row.
			apontamento.addContent(cabecalho).addContent(turnos).addContent(veiculo);
			
			return apontamento;
		}
		
		/**
		 * Saves a log sent as <apontamento>. The cabecalho, veiculo and despesas children are
		 * required and the turnos child carries the shift data. All parts are merged into one map
		 * and handed to incluirAlterarApontamento, and the response returns the order number,
		 * newly generated for a new log. Any failure rolls the whole transaction back.
		 */
		@SuppressWarnings("unchecked")
		public void salvarApontamento(ServiceContext ctx) throws MGEModelException 
		{
			SessionHandle hnd = null;
	
			try {
	
				hnd = JapeSession.open();
	
				Element apontamento = XMLUtils.getRequiredChild(ctx.getRequestBody(), "apontamento");
	
				Map<String, Object> dados = new HashMap<String, Object>();
				
				Element cabecalhoElem = XMLUtils.getRequiredChild(apontamento, "cabecalho");
				// The header fields go into the map under their column names, so the map can later
				// be applied directly to the order value object.
				preencheDadosCabecalho(cabecalhoElem, dados);
				dados.put("veiculo", getVeiculo(XMLUtils.getRequiredChild(apontamento, "veiculo")));
				// Vehicle and expenses are stored under non-column keys; incluirAlterarApontamento
				// removes them before the map is applied to the order.
				dados.put("despesas", getDespesas(XMLUtils.getRequiredChild(apontamento, "despesas")));
				
				String solucao = XMLUtils.getContentChildAsString(cabecalhoElem, "SOLUCAO");
				BigDecimal codProj = XMLUtils.getContentChildAsBigDecimal(cabecalhoElem, "CODPROJ");

				// intValue truncates, so a missing project, 0, or a fraction such as 0.5 are all
				// rejected before anything is written.
				if (BigDecimalUtil.getValueOrZero(codProj).intValue() == 0)
				{
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, 	"SVC_E00793", new IllegalArgumentException("Número do Projeto não pode ser igual a zero"));					
				}

				// Adds one entry per filled shift under keys such as "turno2"; each value is a map
				// of item fields that incluirAlterarOsApontamento later takes out by those keys.
				dados.putAll(getTurno(apontamento.getChild("turnos"), (Timestamp) dados.get("DHCHAMADA"), solucao, codProj));
				
				// information to persist
				BigDecimal numOs = incluirAlterarApontamento(dados);
	
				Element osElem = new Element("NUMOS");
				osElem.setText(numOs.toString());
				
				ctx.getBodyElement().addContent(osElem);
			}
			catch (Exception e) {
				// Marks the container transaction rollback-only before rethrowing, so an order
				// written before a later check fails is not kept.
				throwMGEModelExceptionRollingBack(e);
			}
			finally {
				JapeSession.close(hnd);
			}
		}
	
		/**
		 * Writes the order with its items, then the expense titles, then the vehicle control row,
		 * in that order because the last two read NUMOS, NUMCONTRATO and DHCHAMADA from the saved
		 * order. It returns the saved order's number.
		 */
		private BigDecimal incluirAlterarApontamento(Map dados) throws Exception 
		{
			// A positive NUMOS means an existing order is edited; null, 0 or a value truncating to
			// 0 means a new one.
			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			// o valor 0 significa nova OS. qualquer outro valor, alteracao
			boolean ehAlteracao = numOs != null && numOs.intValue() > 0;
	
			BigDecimal codParcUsuario = getUsuarioVO().getCODPARC();
			
			// The user's partner is required because every expense title created below is booked
			// to it.
			if (codParcUsuario == null || codParcUsuario.intValue() == 0)
			{
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00794", new MGEModelException("O código do parceiro é obrigatório no cadastro do usuário."));
			}
			
			// remover as informacoes de programa;
			Map dadosVeiculo = (Map) dados.remove("veiculo");
			// After both removals the map holds only header fields and the turno maps, ready to be
			// applied to the order.
			Collection dadosDespesas = (Collection) dados.remove("despesas");
	
			// indica na sessao que esta eh uma operacao de apontamento de OS
			JapeSession.putProperty("os.apontamento", Boolean.TRUE);
			// The flag is placed on the session before the order is written, so it is in force
			// while the order and its items are created or updated.
			DynamicVO voOs = incluirAlterarOsApontamento(dados);
	
			// Receives the order as saved, so new titles can reference its generated NUMOS.
			incluirAlterarFinanceiroApontamento(voOs, codParcUsuario, dadosDespesas);
	
			// controle de veiculo a ser alterado/incluido mesmo que nao tenha sido
			// passado o vo
			incluirAlterarControleVeiculo(voOs, dadosVeiculo, ehAlteracao);
	
			return voOs.asBigDecimal("NUMOS");
		}
	
		/**
		 * Copies the order header fields from cabecalho into the map; DESCRICAO is fixed to
		 * "Apontamento" for every log.
		 */
		@SuppressWarnings("unchecked")
		private void preencheDadosCabecalho(Element cabecalhoElem, Map<String, Object> dados) {
			dados.put("NUMOS", XMLUtils.getContentChildAsBigDecimal(cabecalhoElem, "NUMOS"));
			dados.put("NUMCONTRATO", XMLUtils.getContentChildAsBigDecimal(cabecalhoElem, "NUMCONTRATO"));
			dados.put("CODPARC", XMLUtils.getContentChildAsBigDecimal(cabecalhoElem, "CODPARC"));
	
			dados.put("DESCRICAO", "Apontamento");
			dados.put("DHCHAMADA", XMLUtils.getContentChildAsTimeStamp(cabecalhoElem, "DHCHAMADA"));
			dados.put("CIDADE", XMLUtils.getContentChildAsString(cabecalhoElem, "CIDADE"));
		}
	
		/**
		 * Turns each <despesa> into a Financeiro value object. A positive NUFIN loads the stored
		 * title and overlays note number, history and amount. Any other value starts from the
		 * entity's default instance with the nature, operation type and title type also taken from
		 * the request.
		 */
		private Collection getDespesas(Element despesasElem) throws Exception {
			Collection<DynamicVO> despesas = new ArrayList<DynamicVO>();
	
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	
			Iterator<Element> ite = despesasElem.getChildren("despesa").iterator();
			while (ite.hasNext()) {
				Element despesaElem = ite.next();
				BigDecimal nuFin = XMLUtils.getContentChildAsBigDecimal(despesaElem, "NUFIN");
				// E.g. NUFIN 1234 reloads that title; NUFIN 0 yields a new one.
				if (nuFin.intValue() > 0) {
					DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							new Object[] { nuFin });
					vo.setProperty("NUMNOTA", XMLUtils.getContentChildAsBigDecimal(despesaElem, "NUMNOTA"));
					vo.setProperty("HISTORICO", XMLUtils.getContentChildAsString(despesaElem, "HISTORICO"));
					vo.setProperty("VLRDESDOB", XMLUtils.getContentChildAsBigDecimal(despesaElem, "VLRDESDOB"));
	
					despesas.add(vo);
				} else {
					DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Financeiro");
					// A null NUFIN is what incluirAlterarFinanceiroApontamento treats as a title
					// to create rather than to update.
					vo.setProperty("NUFIN", null); // gera uma chave.
	
					vo.setProperty("CODNAT", XMLUtils.getContentChildAsBigDecimal(despesaElem, "CODNAT"));
					vo.setProperty("CODTIPOPER", XMLUtils.getContentChildAsBigDecimal(despesaElem, "CODTIPOPER"));
					vo.setProperty("CODTIPTIT", XMLUtils.getContentChildAsBigDecimal(despesaElem, "CODTIPTIT"));
					vo.setProperty("NUMNOTA", XMLUtils.getContentChildAsBigDecimal(despesaElem, "NUMNOTA"));
					vo.setProperty("HISTORICO", XMLUtils.getContentChildAsString(despesaElem, "HISTORICO"));
					vo.setProperty("VLRDESDOB", XMLUtils.getContentChildAsBigDecimal(despesaElem, "VLRDESDOB"));
	
					despesas.add(vo);
				}
			}
			return despesas;
		}
	
		/**
		 * Collects each filled <turno> into a map of item fields keyed "turno" plus its
		 * IDENTIFICADOR. Each map also carries the call date, the header's solution and the
		 * project. Only keys turno1 to turno4 are taken out later, so the identifier must be 1 to
		 * 4 written without decimals; 2.0 would give "turno2.0".
		 */
		@SuppressWarnings("unchecked")
		private Map<String, Map<String, Object>> getTurno(Element turnosElem, Timestamp dhChamada, String solucao, BigDecimal codProj) throws Exception {
			Map<String, Map<String, Object>> turnos = new HashMap<String, Map<String, Object>>();
	
			Iterator ite = turnosElem.getChildren("turno").iterator();
			while (ite.hasNext()) {
				Element turnoElem = (Element) ite.next();
	
				Map<String, Object> turno = new HashMap<String, Object>();
	
				BigDecimal id = XMLUtils.getContentChildAsBigDecimal(turnoElem, "IDENTIFICADOR");
	
				BigDecimal hrInicial = XMLUtils.getContentChildAsBigDecimal(turnoElem, "HRINICIAL");
				BigDecimal hrFinal = XMLUtils.getContentChildAsBigDecimal(turnoElem, "HRFINAL");
				
	
				// A shift with neither time is treated as not logged and skipped; exactly one time
				// present is an error, so start and end must come together.
				if (hrFinal == null && hrInicial == null) {
					continue;
				} else if (hrFinal == null || hrInicial == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00795", new Exception("Os campos Hora inicial e Hora final devem ser informados em conjunto."));
				}
	
				turno.put("CODOCOROS", XMLUtils.getContentChildAsBigDecimal(turnoElem, "CODOCOROS"));
	
				turno.put("HRINICIAL", hrInicial);
				turno.put("HRFINAL", hrFinal);
	
				turno.put("DHPREVISTA", dhChamada);
				// INICEXEC is set to midnight of the call date here, but buildItemVO later
				// replaces it with DHPREVISTA, the full call timestamp.
				turno.put("INICEXEC", dhChamada == null ? null : new Timestamp(TimeUtils.clearTime(dhChamada.getTime())));
				
				turno.put("SOLUCAO", solucao);
				turno.put("CODPROJ", codProj);
	
				turno.put("TURNO", id);
	
				// A second shift with the same identifier replaces the first in the map.
				turnos.put("turno" + id, turno);
			}
	
			return turnos;
		}
		
		/**
		 * Returns an empty map when <veiculo> has no children; CODVEICULO is then absent, and
		 * incluirAlterarControleVeiculo creates no control row.
		 */
		private Map<String, Object> getVeiculo(Element veiculoElem) {
			Map<String, Object> veiculo = new HashMap<String, Object>();
			if (veiculoElem.getChildren().size() > 0) {
				veiculo.put("PLACA", XMLUtils.getContentChildAsString(veiculoElem, "PLACA"));
				veiculo.put("OBSERVACAO", XMLUtils.getContentChildAsString(veiculoElem, "OBSERVACAO"));
	
				veiculo.put("KMCHEGADA", XMLUtils.getContentChildAsBigDecimal(veiculoElem, "KMCHEGADA"));
				veiculo.put("KMSAIDA", XMLUtils.getContentChildAsBigDecimal(veiculoElem, "KMSAIDA"));
	
				veiculo.put("CODEMP", XMLUtils.getContentChildAsBigDecimal(veiculoElem, "CODEMP"));
				veiculo.put("CODFUNC", XMLUtils.getContentChildAsBigDecimal(veiculoElem, "CODFUNC"));
				veiculo.put("CODVEICULO", XMLUtils.getContentChildAsBigDecimal(veiculoElem, "CODVEICULO"));
			}
			return veiculo;
		}
	
		/**
		 * Relies on the ctx field set by the container; setRollbackOnly must come first because
		 * throwMe leaves this method by throwing.
		 */
		private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
			ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		
		/**
		 * Looks up the user of the current request through the static ServiceContext.getCurrent,
		 * not through a parameter, and exposes the record as UsuarioVO. Each call performs a fresh
		 * lookup.
		 */
		private UsuarioVO getUsuarioVO() throws Exception 
		{
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID() });
			return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);		
		}
		
		@SuppressWarnings("unchecked")
		private void incluirAlterarFinanceiroApontamento(DynamicVO voOs, BigDecimal codParcUsuario, Collection dados) throws Exception 
		{
			// a conta bancaria informada na despesa vem do parceiro do usuario.
			
			BigDecimal numContrato = (BigDecimal) voOs.getProperty("NUMCONTRATO");
			// The contract supplies the company and project booked on every title.
			DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato", numContrato);
	
			Timestamp dataHora = (Timestamp) voOs.getProperty("DHCHAMADA");
			// Negotiation and due dates are the call date at midnight, while DHMOV keeps the full
			// call timestamp.
			Timestamp data = new Timestamp(TimeUtils.clearTime(dataHora.getTime()));
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			Iterator iter = dados.iterator();
			while (iter.hasNext()) 
			{
				DynamicVO voFinDsv = (DynamicVO) iter.next();

				// Title state decides the action: a NUFIN means a stored title; positive amounts
				// create or update; a zero or missing amount on a stored title deletes it; a zero
				// amount on a new title is ignored.
				boolean ehAlteracao = voFinDsv.getProperty("NUFIN") != null;
	
				// AUTORIZADO comes from the title as loaded by getDespesas, so it reflects the
				// stored state; an authorized title can be neither changed nor removed.
				if (ehAlteracao) {
					// nao pode modificar titulo autorizado.
					if ("S".equals(voFinDsv.getProperty("AUTORIZADO"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00796", new Exception("Título já autorizado, não pode ser modificado: " + voFinDsv.getProperty("NUFIN")));
					}
				}
	
				BigDecimal vlrDesdob = BigDecimalUtil.getValueOrZero((BigDecimal) voFinDsv.getProperty("VLRDESDOB"));
	
				PersistentLocalEntity finEntity = null;
				FinanceiroVO voFin = null;
	
				// Any positive amount counts, e.g. 0.01; a null amount is treated as 0 by
				// getValueOrZero.
				if (vlrDesdob.floatValue() > 0) {
					if (ehAlteracao) {
						finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { voFinDsv.getProperty("NUFIN") });
						voFin = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
	
						// nao pode modificar o que nao eh provisao.
						if ("N".equals(voFin.getPROVISAO())) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00798", new Exception("Título não é mais provisão, não pode ser modificado: " + voFinDsv.getProperty("NUFIN")));
						}
	
						ValueObjectManager.getSingleton().copyValueObject(voFinDsv, voFin);
					} else {
						voFin = (FinanceiroVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
	
						ValueObjectManager.getSingleton().copyValueObject(voFinDsv, voFin);
	
						// Both the field and the primary key are cleared so the created entity
						// receives a generated key instead of one copied from the request object.
						voFin.setNUFIN(null);
	
						((DynamicVO) voFin).setPrimaryKey(null);
					}
	
					// These assignments always override whatever the request sent, so company,
					// partner, dates, provision flag and expense sign are fixed by the order and
					// the user.
					voFin.setCODEMP((BigDecimal) contratoVO.getProperty("CODEMP"));
					voFin.setCODPARC(codParcUsuario);
					voFin.setDHMOV(dataHora);
					voFin.setDTNEG(data);
					voFin.setDTVENC(data);
					voFin.setPROVISAO("S");
	
					// -1 marks the title as an expense.
					voFin.setRECDESP(BigDecimalUtil.valueOf(-1)); // despesa
					((DynamicVO) voFin).setProperty("NUMOS", voOs.getProperty("NUMOS"));
	
					UsuarioVO usuarioVO = getUsuarioVO(); 
					
					voFin.setCODUSU(usuarioVO.getCODUSU());
					voFin.setCODCENCUS(usuarioVO.getCODCENCUSPAD());
					voFin.setCODPROJ((BigDecimal) contratoVO.getProperty("CODPROJ"));
					// The internal bank account is taken from the user's partner record through
					// getContaUsuApontamento.
					voFin.setCODCTABCOINT(getContaUsuApontamento(usuarioVO.getCODPARC()));
					
					// A missing note number is stored as zero.
					if (voFin.getNUMNOTA() == null ) {
						voFin.setNUMNOTA(BigDecimalUtil.ZERO_VALUE);
					}
	
					if (ehAlteracao) {
						finEntity.setValueObject(voFin);
					} else {
						dwfEntityFacade.createEntity("Financeiro", voFin);
					}
				} else if (ehAlteracao) {
					// Removal follows the same provision rule as an update, with its own error
					// code.
					finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { voFinDsv.getProperty("NUFIN") });
					voFin = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
	
					// nao pode modificar o que nao eh provisao.
					if ("N".equals(voFin.getPROVISAO())) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00797", new Exception("Título não é mais provisão, não pode ser removido: " + voFinDsv.getProperty("NUFIN")));
					}
	
					finEntity.remove();
				}
			}
		}
	
		/**
		 * Returns the internal bank account code stored on the given partner; a missing partner
		 * makes the lookup fail.
		 */
		private BigDecimal getContaUsuApontamento(BigDecimal codParceiro) throws Exception
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();			            
            DynamicVO voParceiro = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParceiro }).getValueObject();						
            
            return (BigDecimal) voParceiro.getProperty("CODCTABCOINT");
		}
		
		/**
		 * Validates the header, builds one item per logged shift and creates or updates the order
		 * with them. It then re-reads the saved order to get its attendant and checks that the
		 * attendant's employee is not on vacation on the call date. Failures after the write
		 * depend on the caller's rollback.
		 */
		@SuppressWarnings("unchecked")
		private DynamicVO incluirAlterarOsApontamento(Map dados) throws Exception 
		{	
			JdbcWrapper jdbc = null;
					
			try 
			{
				if (dados.get("DHCHAMADA") == null)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00799", new MGEModelException("Data do apontamento deve ser informada."));
				}
				
				if (dados.get("NUMCONTRATO") == null)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00800", new MGEModelException("Número do contrato deve ser informado."));
				}
							
				// An empty or blank city counts as missing through getEmptyAsNull.
				String localidade = StringUtils.getEmptyAsNull((String) dados.get("CIDADE"));
				
				if (localidade == null)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00801", new MGEModelException("Localidade deve ser informada."));
				}		
				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				// One JDBC session is shared by getCodEmpFuncionario and
				// verificaFuncionarioEmFerias below and closed in finally.
				jdbc = dwfEntityFacade.getJdbcWrapper();		
				jdbc.openSession();					
			
				BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
				// o valor 0 significa nova OS. qualquer outro valor, alteracao
				boolean ehAlteracao = numOs != null && numOs.intValue() > 0;
							
				DynamicVO voOs = null;
				PersistentLocalEntity osEntity = null;

				if (ehAlteracao)
				{
					osEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", new Object[] { numOs });
					voOs = (DynamicVO) osEntity.getValueObject();	
				}

				// Product and service codes for every item come from system parameters; a missing
				// parameter yields null.
				BigDecimal codProd = getParamInterio("SERVCODPRDAPT");
				BigDecimal codServ = getParamInterio("SERVCODSERAPT");
				// An edit keeps the attendant already on the order; a new order takes the
				// logged-in user.
				BigDecimal codUsu  = (BigDecimal) (ehAlteracao ? ((BigDecimal) voOs.getProperty("CODATEND")) : (getUsuarioVO().getCODUSU()));
								
				// Removing the turno maps also keeps these non-column keys out of the map applied
				// to the order.
				Map turno1 = (Map) dados.remove("turno1");
				Map turno2 = (Map) dados.remove("turno2");
				Map turno3 = (Map) dados.remove("turno3");
				Map turno4 = (Map) dados.remove("turno4");
				
				Collection<DynamicVO> subOSs = new ArrayList<DynamicVO>();
				
				// All four shifts are passed, even those not sent, so that on an edit buildItemVO
				// can delete the item of a shift that is no longer logged.
				buildItemVO(subOSs, turno1, dados, Turno.MANHA.number, 		codProd, codServ, codUsu);
				buildItemVO(subOSs, turno2, dados, Turno.TARDE.number, 		codProd, codServ, codUsu);
				buildItemVO(subOSs, turno3, dados, Turno.NOITE.number, 		codProd, codServ, codUsu);
				buildItemVO(subOSs, turno4, dados, Turno.MADRUGADA.number, 	codProd, codServ, codUsu);
	
				// At least one shift must have times; an edit that drops every shift is rejected
				// here, after the removals above, and relies on rollback.
				if (subOSs.isEmpty())
				{
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, 	"SVC_E00802", new IllegalArgumentException("Pelo menos um turno deve ser informado no apontamento!"));					
				}
	
				dados.put("CODATEND", 		codUsu);
				dados.put("CODUSURESP", 	codUsu);
				dados.put("CODCONTATO", 	getCodContato((BigDecimal) dados.get("CODPARC")));
				// Every saved log gets situation "F" and CODCOS 0.
				dados.put("SITUACAO", 		"F");
				dados.put("CODCOS", 		BigDecimalUtil.ZERO_VALUE);
	
				if (voOs == null) 
				{
					voOs = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemServico");
				}
				
				// adicionando subitens a ordem de servico
				dados.put("ItemOrdemServico", subOSs);				
	
				// The items collection is set as the order's ItemOrdemServico property through the
				// same map, so they are saved with it.
				ValueObjectManager.getSingleton().updateValueObject(voOs, dados);
				
				if (ehAlteracao)
				{
					osEntity.setValueObject((EntityVO) voOs);
				}
				else
				{
					osEntity = dwfEntityFacade.createEntity("OrdemServico", (EntityVO) voOs);
				}
		
				// Re-read after the write so that generated values such as NUMOS and the Atendente
				// relation are available.
				voOs = (DynamicVO) osEntity.getValueObject();
		
				DynamicVO atendenteVO = (DynamicVO) voOs.getProperty("Atendente");
		
				BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) atendenteVO.getProperty("CODUSU"), jdbc);
		
				// getCodEmpFuncionario returns null when no employee record matches the attendant,
				// which is reported as an error.
				if (codEmp == null)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00803", new Exception("Não foi possível buscar a empresa do usuário " + atendenteVO.getProperty("NOMEUSU")));
				}
		
				BigDecimal codFunc = (BigDecimal) atendenteVO.getProperty("CODFUNC");
		
				if (codFunc == null)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00804", new Exception("O usuário " + atendenteVO.getProperty("NOMEUSU") + " não possui código de funcionário em seu cadastro."));
				}
		
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				// Formatting and parsing with dd/MM/yyyy drops the time, e.g. a call at 14:30
				// becomes midnight of that day, matching how movement dates are compared.
				Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp) voOs.getProperty("DHCHAMADA"))).getTime());
		
				verificaFuncionarioEmFerias(codEmp, codFunc, dtMov, jdbc);

		
			  	return voOs;	
			} 
			finally 
			{	
				if (jdbc != null) 
				{
	            	jdbc.closeSession();
	            }
			}
		}
	
		/**
		 * Reads the INTEIRO value of the TSIPAR row with the given key in its own JDBC session;
		 * returns null when the key has no row.
		 */
		private BigDecimal getParamInterio(String nome) throws Exception
		{
	         JdbcWrapper jdbcWrapper = null;
	         BigDecimal result = null;
	
	         try 
	         {
	             EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	             jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	             jdbcWrapper.openSession();
	
	             PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = ?");
	             ps.setString(1, nome);
	             ResultSet rs = ps.executeQuery();

	             if (rs.next())
	             {
	                 result = rs.getBigDecimal("INTEIRO");
	             }
	         } 
	         catch (Exception e) 
	         {
	        	 MGEModelException.throwMe(e);
	         } 
	         finally 
	         {
	        	 if (jdbcWrapper != null)
	        	 {
	        		 jdbcWrapper.closeSession();
	        	 }
	         }

			 return result;
		}
	
		/**
		 * Throws when the employee has a vacation covering the movement date, using the caller's
		 * open JDBC session.
		 */
		private void verificaFuncionarioEmFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov,
				JdbcWrapper jdbcWrapper) throws Exception 
				{

			StringBuilder sql = new StringBuilder();
	
			sql.append("SELECT 1 FROM TFPFER");
			sql.append("  WHERE CODEMP = ? AND CODFUNC = ?");
			// A half-open window: a date equal to DTSAIDA matches, while DTSAIDA plus NUMDIASFER
			// itself does not.
			sql.append("  AND   ? >= DTSAIDA AND  ? < (DTSAIDA + NUMDIASFER)");
	
			PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
	
			ps.setBigDecimal(1, codEmp);
			ps.setBigDecimal(2, codFunc);
			ps.setTimestamp(3, dtMov);
			ps.setTimestamp(4, dtMov);
	
			ResultSet rs = ps.executeQuery();
	
			if (rs.next()) 
			{
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();				
	            // Only used to put the employee's name in the error message.
	            DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { codEmp, codFunc }); 
	            
	            String nomeFuncionario  = (String) vo.getProperty("NOMEFUNC");
	            
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00805", new Exception("Funcionário: " + nomeFuncionario + " em férias, lançamento não permitido."));
			}
		}
	
		/**
		 * Returns the contact code of a contact of the partner; with several, the first returned
		 * by the finder is taken, and with none an error is raised.
		 */
		@SuppressWarnings("unchecked")
		private BigDecimal getCodContato(BigDecimal codParceiro) throws Exception {
			FinderWrapper finderWrapper = new FinderWrapper("Contato", "this.CODPARC = ?", new Object[] { codParceiro });
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			Collection contatos = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
	
			if (contatos.size() == 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00806", new MGEModelException("Não foi encontrado contato para esse parceiro"));
			}
	
			DynamicVO contatoVO = (DynamicVO) contatos.iterator().next();
			return (BigDecimal) contatoVO.getProperty("CODCONTATO");
		}
	
		/**
		 * Finds the company for a user's employee: first the user's own CODEMP when an employee
		 * with that company and CODFUNC exists. Otherwise it takes the smallest company among
		 * active employees (SITUACAO = 1) with the user's CODFUNC, and returns null when neither
		 * matches.
		 */
		private BigDecimal getCodEmpFuncionario(BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws Exception 
		{
			BigDecimal codEmp = null;
	
			try 
			{
				StringBuffer sql = new StringBuffer();
				PreparedStatement ps;
				ResultSet rs;
	
				sql.append(" SELECT USU.CODEMP");
				sql.append(" FROM TSIUSU USU ");
				sql.append(" INNER JOIN TFPFUN FUN ");
				sql.append(" ON (FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP)");
				sql.append(" WHERE");
				sql.append(" USU.CODUSU = ?");
	
				ps = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
				ps.setBigDecimal(1, codUsu);
	
				rs = ps.executeQuery();
	
				if (rs.next()) 
				{
					codEmp = rs.getBigDecimal(1);
				}
				else
				{
					// The buffer is emptied so the fallback query is built from scratch.
					sql.delete(0, sql.length());
					// MIN always returns one row, with null when nothing matches, so rs.next()
					// succeeds and codEmp can still be null for the caller to check.
					sql.append(" SELECT MIN(FUN.CODEMP)");
					sql.append(" FROM TSIUSU USU INNER JOIN TFPFUN FUN ON (FUN.CODFUNC = USU.CODFUNC)");
					sql.append(" WHERE");
					sql.append(" USU.CODUSU = ? AND");
					sql.append(" FUN.SITUACAO = 1");
	
					ps = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
					ps.setBigDecimal(1, codUsu);
	
					rs = ps.executeQuery();
	
					if (rs.next()) 
					{
						codEmp = rs.getBigDecimal(1);
					}
				}
			} 
			catch (Exception e) 
			{
				MGEModelException.throwMe(e);
			}
			
			return codEmp;
		}
	
		/**
		 * Replaces the order's vehicle control data. On an edit all previous rows of the order are
		 * deleted first; a new row is written only when a vehicle code was sent, with departure
		 * and arrival times taken from the first item's start and end times on the call date.
		 */
		@SuppressWarnings("unchecked")
		private void incluirAlterarControleVeiculo(DynamicVO voOs, Map dados, boolean ehAlteracao) throws Exception {

			// se nao houver veiculo, os dados serão nulos.
			BigDecimal codVeiculo = dados.get("CODVEICULO") != null ? ((BigDecimal) dados.get("CODVEICULO")) : null;
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			// Deleting before the vehicle check means an edit that sends no vehicle clears the
			// order's vehicle data.
			if (ehAlteracao) {
				FinderWrapper finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? ", new Object[] { voOs.getProperty("NUMOS") });
				dwfEntityFacade.removeByCriteria(finder);
			}
	
			if (codVeiculo == null) {
				return;
			}
	
			DynamicVO voVeiculo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Veiculo", new Object[] { codVeiculo }).getValueObject();
	
			BigDecimal kmSaida = (BigDecimal) dados.get("KMSAIDA");
			BigDecimal kmChegada = (BigDecimal) dados.get("KMCHEGADA");
	
			// Only checked when both readings are present, e.g. leaving at 1200 and arriving at
			// 1150 is rejected.
			if (kmChegada != null && kmSaida != null && kmChegada.compareTo(kmSaida) < 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00807", new MGEModelException("KM final não pode ser menor que KM inicial."));
			}
			
			DynamicVO voControleVeiculo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleVeiculo");
	
			// considerando um item apenas.
			DynamicVO voItem = (DynamicVO) ((Collection) voOs.getProperty("ItemOrdemServico")).iterator().next();
	
			// Copies plate, observation, km readings, company, employee and vehicle code from the
			// request map onto the new row.
			ValueObjectManager.getSingleton().updateValueObject(voControleVeiculo, dados);
	
			Timestamp data = (Timestamp) voOs.getProperty("DHCHAMADA");
	
			long dataSaida = TimeUtils.clearTime(data.getTime());
	
			// The item start time is turned into minutes and added to midnight of the call date,
			// e.g. 510 minutes gives 08:30 that day.
			BigDecimal minSaida = TimeUtils.time2Minutes((BigDecimal) voItem.getProperty("HRINICIAL"));
	
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dataSaida);
			calendar.add(Calendar.MINUTE, minSaida.intValue());
	
			dataSaida = calendar.getTimeInMillis();
	
			// Arrival uses the same day, so it lies on the call date even when the end time is
			// earlier than the start.
			long dataChegada = TimeUtils.clearTime(data.getTime());
	
			BigDecimal minChegada = TimeUtils.time2Minutes((BigDecimal) voItem.getProperty("HRFINAL"));
	
			calendar.setTimeInMillis(dataChegada);
			calendar.add(Calendar.MINUTE, minChegada.intValue());
	
			dataChegada = calendar.getTimeInMillis();
	
			voControleVeiculo.setProperty("DHSAIDA", new Timestamp(dataSaida));
			voControleVeiculo.setProperty("DHCHEGADA", new Timestamp(dataChegada));
			
			voControleVeiculo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	
			String proprio = (String) voVeiculo.getProperty("PROPRIO");
	
			// For an own vehicle any observation from the request is replaced by an empty text.
			if ("S".equals(proprio)) {
				voControleVeiculo.setProperty("OBSERVACAO", "");
			}
	
			voControleVeiculo.setProperty("NUMOS", voOs.getProperty("NUMOS"));
			voControleVeiculo.setProperty("NUMITEM", BigDecimalUtil.ZERO_VALUE); // gera automatico.
	
			dwfEntityFacade.createEntity("ControleVeiculo", (EntityVO) voControleVeiculo);
		}
	
		/**
		 * Builds or updates the order item for one shift from its turno map and appends it to
		 * listItens. A shift that was not sent is skipped, and on an edit its existing item is
		 * deleted. The map itself is filled with the derived fields before it is applied to the
		 * item.
		 */
		@SuppressWarnings("unchecked")
		private void buildItemVO(Collection<DynamicVO> listItens, Map item, Map dados, int turno, BigDecimal codProd,
				BigDecimal codServ, BigDecimal codUsu) throws Exception {

			BigDecimal numOs = (BigDecimal) dados.get("NUMOS");
			// o valor 0 significa nova OS. qualquer outro valor, alteracao
			boolean ehAlteracao = numOs != null && numOs.intValue() > 0;
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			if (item == null) {
				// Deletes by order number and shift, so the old item of an unlogged shift does not
				// stay on the order.
				if (ehAlteracao) {
					FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND TURNO = ?",
							new Object[] { dados.get("NUMOS"), BigDecimalUtil.valueOf(turno) });
					dwfEntityFacade.removeByCriteria(finder);
				}
				return;
			}
	
			long minInicial = TimeUtils.time2Minutes((BigDecimal) item.get("HRINICIAL")).longValue();
			long minFinal = TimeUtils.time2Minutes((BigDecimal) item.get("HRFINAL")).longValue();
	
			// TEMPGASTO is the difference in minutes, e.g. 480 to 720 gives 240.
			long total = minFinal - minInicial;
	
			item.put("TEMPGASTO", BigDecimalUtil.valueOf(total));
			item.put("CODPROD", codProd);
			item.put("CODSERV", codServ);
			item.put("CODUSU", codUsu);
	
			Timestamp dataApontamento = (Timestamp) item.get("DHPREVISTA");
	
			// INICEXEC becomes the call timestamp, replacing the midnight value getTurno put
			// there.
			item.put("INICEXEC", dataApontamento);
			// TERMEXEC is rebuilt as text from the call date plus the displayable form of HRFINAL
			// and parsed back by buildTimestamp.
			String strTermExec = (new SimpleDateFormat("dd/MM/yyyy")).format(dataApontamento) + " " + TimeUtils.getDisplayableTime((BigDecimal) item.get("HRFINAL"));
	
			item.put("TERMEXEC", TimeUtils.buildTimestamp(strTermExec));
			item.put("CODSIT", BigDecimalUtil.ZERO_VALUE);
	
			DynamicVO voItem = null;
	
			// On an edit the stored item of the same shift is reused so its key and other fields
			// are kept; a shift newly added to an existing order gets a fresh default item.
			if (ehAlteracao) {
				FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND TURNO = ?",
						new Object[] { dados.get("NUMOS"), BigDecimalUtil.valueOf(turno) });
	
				Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);
	
				if (!itens.isEmpty()) {
					voItem = (DynamicVO) itens.iterator().next();
				}
			} 
			else 
			{
				// Only new orders set the charge and rework flags to "N".
				item.put("COBRAR", "N");
				item.put("RETRABALHO", "N");
			}
	
			if (voItem == null) 
			{
				voItem = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemOrdemServico");
			}
	
			ValueObjectManager.getSingleton().updateValueObject(voItem, item);
	
			listItens.add(voItem);
		}
	
		/**
		 * Deletes a log by the NUMOS attribute. Any released item blocks it; otherwise financial
		 * titles, timekeeping entries and vehicle control rows are removed before the order
		 * itself. A failure at any step rolls back the deletions already made.
		 */
		@SuppressWarnings("unchecked")
		public void excluirApontamento(ServiceContext ctx) throws MGEModelException {

			SessionHandle hnd = null;
			
			try 
			{
				hnd = JapeSession.open();
	
				Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
				BigDecimal numOs = XMLUtils.getAttributeAsBigDecimal(criterio, "NUMOS");
	
				// Null and values truncating to 0 are both treated as not given.
				if (numOs == null || numOs.intValue() == 0) 
				{
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, 	"SVC_E00808", new IllegalArgumentException("Número da O.S. Não Informado"));
				}
			
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
				PersistentLocalEntity entityOS = dwfEntityFacade.findEntityByPrimaryKey("OrdemServico", numOs);
	
				DynamicVO voOs = (DynamicVO) entityOS.getValueObject();
				
				// Deve-se verificar todos os itens que estão sendo apontados porque
				// o usuário pode ter apontado os turnos em momentos diferentes.
				 
				// TODO: Talvez a existencia do campo "numapont" seja uma boa.
	
				Iterator ite = ((Collection) voOs.getProperty("ItemOrdemServico")).iterator();
				while (ite.hasNext()) {
					DynamicVO voItem = (DynamicVO) ite.next();
	
					// The first released item aborts the deletion, and the message names its
					// shift.
					if ("S".equals(voItem.getProperty("LIBERADO"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00809", new IllegalStateException("Ordem de Serviço já liberada! Não pode ser excluida. Turno liberado " + voItem.getProperty("TURNO")));
					}
				}
	
				// Fails if any title of the order is authorized; titles removed before that are
				// restored by the rollback.
				excluirFinanceiroApontamento((BigDecimal) voOs.getProperty("NUMOS"));
				
				// A null item means timekeeping entries for every shift of the order are
				// considered.
				excluirPonto(voOs, null);

				FinderWrapper finder = new FinderWrapper("ControleVeiculo", "this.NUMOS = ? ", new Object[] { voOs.getProperty("NUMOS") });
				dwfEntityFacade.removeByCriteria(finder);
	
				// The order is removed last, after everything that references its number.
				entityOS.remove();
			}		
			catch (Exception e) 
			{
				throwMGEModelExceptionRollingBack(e);
			}		
			finally 
			{
				JapeSession.close(hnd);
			}		
		}
	
		/**
		 * Removes every financial title linked to the order number, refusing when any of them is
		 * authorized.
		 */
		@SuppressWarnings("unchecked")
		private void excluirFinanceiroApontamento(BigDecimal numOS) throws Exception {
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUMOS = ?", new Object[] { numOS });
			Collection fins = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	
			Iterator iter = fins.iterator();
			while (iter.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) iter.next();
	
				DynamicVO voFin = (DynamicVO) entity.getValueObject();
				if ("S".equals(voFin.getProperty("AUTORIZADO"))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00810", new IllegalStateException("Não é possível excluir este apontamento, pois o mesmo possui financeiros liberados."));
				}
	
				entity.remove();
			}
		}

		/**
		 * Clears the timekeeping entries of the order's attendant on the call date for the shifts
		 * that have items on the order, restricted to one item when numItem is given. An entry
		 * with later entries for the employee is kept as an absence with zero entry and exit;
		 * otherwise it is deleted.
		 */
		@SuppressWarnings("unchecked")
		private void excluirPonto(DynamicVO cabVO, BigDecimal numItem) throws MGEModelException 
		{
			JdbcWrapper jdbcWrapper = null;
			
			try
			{
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();		
			
				StringBuffer buf = new StringBuffer();
				
				buf.append(" this.CODEMP = ? AND");
				buf.append(" this.CODFUNC = ? AND");
				buf.append(" this.DTMOV = ? AND");
				// The EXISTS ties each timekeeping entry to an order item with the same shift, so
				// only shifts logged on this order are touched.
				buf.append(" EXISTS(SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = ? AND ");
				
				if (numItem != null)
				{
					buf.append(" ITE.NUMITEM = ? AND ");
				}		
					
				buf.append(" ITE.TURNO = this.TURNO)");
				
				DynamicVO executanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { cabVO.getProperty("CODATEND") });
				
				// Uses this method's JDBC session; a null company or missing employee code stops
				// the deletion with an error.
				BigDecimal codEmp = getCodEmpFuncionario((BigDecimal) executanteVO.getProperty("CODUSU"), jdbcWrapper);
				
				if (codEmp == null)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00811", new MGEModelException("Não foi possível identificar a empresa do usuário " + executanteVO.getProperty("NOMEUSU")));
				}

				BigDecimal codFun = (BigDecimal) executanteVO.getProperty("CODFUNC");
				
				if (codFun == null)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "SVC_E00812", new MGEModelException("O código do funcionário deve ser informado no cadastro do usuário " + executanteVO.getProperty("NOMEUSU")));
				}

				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");			
				// Truncated to the day as in incluirAlterarOsApontamento, so it matches the DTMOV
				// saved for the log.
				Timestamp dtMov = new Timestamp(sdf.parse(sdf.format((Timestamp) cabVO.getProperty("DHCHAMADA"))).getTime());

				Object[] params = null;

				if (numItem != null)
				{
					// Parameter order follows the placeholders: company, employee, date, order
					// number and, when present, item number.
					params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS"), numItem };			
				}
				else
				{
					params = new Object[] { codEmp, codFun, dtMov, cabVO.getProperty("NUMOS")};					
				}
			
				FinderWrapper pontoFinder = new FinderWrapper("ControlePonto", buf.toString(), params);
				// Entries are handled from the highest shift down, so each check for later entries
				// runs after the higher shifts of the same day have been processed.
				pontoFinder.setOrderBy("this.TURNO DESC");		
				
				// TODO: O caminho aqui poderia basear em FinderWrapper.
				
				PreparedStatement pstmPosterior = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TFPPON WHERE CODEMP = ? AND CODFUNC = ? " +
						"AND ( (DTMOV > ?) OR (DTMOV = ? AND TURNO > ?) )");
				
				pstmPosterior.setBigDecimal(1, codEmp);
				pstmPosterior.setBigDecimal(2, codFun);
	
				try
				{
					Collection c = dwfEntityFacade.findByDynamicFinder(pontoFinder);
					
					Iterator ite = c.iterator();
					while (ite.hasNext())
					{
						PersistentLocalEntity pontoEntity = (PersistentLocalEntity) ite.next();
						DynamicVO pontoVO = (DynamicVO) pontoEntity.getValueObject();
	
						// A later entry is one on a later date, or on the same date with a higher
						// shift, e.g. shift 3 on the same day counts as later than shift 2.
						pstmPosterior.setTimestamp(3, dtMov);
						pstmPosterior.setTimestamp(4, dtMov);
						pstmPosterior.setBigDecimal(5, (BigDecimal) pontoVO.getProperty("TURNO"));
						
						ResultSet rsPosterior = pstmPosterior.executeQuery();
						
						// Keeping the entry as an absence preserves the employee's sequence when
						// later entries depend on it; without later entries it is simply removed.
						if (rsPosterior.next())
						{
							pontoVO.setProperty("ENTRADA", BigDecimalUtil.ZERO_VALUE);
							pontoVO.setProperty("SAIDA", BigDecimalUtil.ZERO_VALUE);
							pontoVO.setProperty("FALTA", "S");
							
							pontoEntity.setValueObject((EntityVO)pontoVO);
						}
						else
						{
							pontoEntity.remove();
						}
					}
				}
				catch (ObjectNotFoundException e)
				{
					// nenhum ponto encontrado: nada a fazer.
				}
			}		
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{			
				if (jdbcWrapper != null) 
				{
					jdbcWrapper.closeSession();
		        }
			}	
		}

		/**
		 * Returns each configured expense combination from ApontamentoHelper as a <configuracao>
		 * element, with operation type, title type and nature codes and their descriptions as
		 * attributes.
		 */
		public void getConfiguracaoApontamento(ServiceContext ctx) throws MGEModelException
		{
			SessionHandle hnd = null;
	
			try
			{
				hnd = JapeSession.open();
	
	
				Element configuracoes = new Element("configuracoes");
				
				ApontamentoHelper helper = new ApontamentoHelper();
	
				Collection<DynamicVO> configuracoesApontamento = helper.getConfiguracaoApontamento(hnd);
				
				for (DynamicVO financeiroVO : configuracoesApontamento){
					Element configuracao = new Element("configuracao");
					
					// The three codes are converted with toString, so each configuration row must
					// carry all of them.
					configuracao.setAttribute("CODTIPOPER", 	financeiroVO.asBigDecimal("CODTIPOPER").toString());
					configuracao.setAttribute("CODTIPTIT", 		financeiroVO.asBigDecimal("CODTIPTIT").toString());
					configuracao.setAttribute("CODNAT", 		financeiroVO.asBigDecimal("CODNAT").toString());
					
					configuracao.setAttribute("DESCROPER", 		financeiroVO.asString("TipoOperacao.DESCROPER") );
					configuracao.setAttribute("DESCRNAT", 		financeiroVO.asString("Natureza.DESCRNAT"));
					configuracao.setAttribute("DESCRTIPTIT", 	financeiroVO.asString("TipoTitulo.DESCRTIPTIT"));
					
					configuracoes.addContent(configuracao);
				}
	
				ctx.getBodyElement().addContent(configuracoes);
			}
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * Saves the expense configuration sent as JSON records through ApontamentoHelper as one
		 * text. Unlike salvarApontamento, a failure is rethrown without requesting a rollback.
		 */
		public void salvarConfiguracaoApontamento(ServiceContext ctx) throws MGEModelException{
			SessionHandle hnd = null;
			
			ApontamentoHelper helper = new ApontamentoHelper();
			
			try {
				
				hnd = JapeSession.open();
				
				JsonArray records = (JsonArray) ctx.getJsonRequestBody().get("records");
				
				String textToSave = "";
				// Each record becomes CODTIPOPER:CODTIPTIT:CODNAT joined by commas, e.g. two
				// records 1,2,3 and 4,5,6 give "1:2:3,4:5:6"; no records give an empty text.
				for(JsonElement record : records){
					JsonObject recordObj = (JsonObject) record;
					if(textToSave.length() > 0){
						textToSave += ",";
					}
					textToSave += recordObj.get("CODTIPOPER").getAsString() + ":" + recordObj.get("CODTIPTIT").getAsString() + ":" + recordObj.get("CODNAT").getAsString(); 
				}
				
				helper.updateConfiguracaoApontamento(hnd, textToSave);
				
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
			
		}
	}
