/*
 * Serves requests that hand one seller's work over to a substitute, list a seller's partners and
 * prospects, and return a user's default cost center. substituirVendedores moves open orders to
 * the substitute, then closes each unfinished item of the old seller's user and clones it for the
 * substitute's user. Last, it reassigns partners and prospects, either all of them or those listed
 * in the request. Every public method opens a Jape session, writes its result into the response
 * body and rethrows failures as MGEModelException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class SubstituicaoVendedoresSPBean extends BaseSPBean implements SessionBean {

	public void substituirVendedores (ServiceContext ctx)
		throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
		
			EntityFacade dwfEntityFacace = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacace.getJdbcWrapper();

			Element paramElem = ctx.getRequestBody().getChild("param");
			
			BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(paramElem.getChild("vendedor"), "CODIGO");
			BigDecimal codVendSub = XMLUtils.getAttributeAsBigDecimal(paramElem.getChild("vendedorSub"), "CODIGO");
			// When ATUALIZATODOS is true, every partner and prospect of the seller is moved,
			// whatever the request lists hold.
			boolean atualizarTodosRegistros = XMLUtils.getAttributeAsBoolean(paramElem.getChild("vendedor"),"ATUALIZATODOS");
			
			// Set in the Jape session before the first entity save below, so it is present for
			// every write in this request.
			JapeSession.putProperty("mgeos.substituir.vendedor", true);
			
			FinderWrapper finderOsAberta = new FinderWrapper("OrdemServico", "this.TIPO = 'P' and this.CODVEND = ? and this.SITUACAO = 'P'", new Object[]{codVend});
			finderOsAberta.setMaxResults(-1);
			Collection<PersistentLocalEntity> ordensServicoAbertaVO = dwfEntityFacace.findByDynamicFinder(finderOsAberta);
			
			Iterator<PersistentLocalEntity> ite = ordensServicoAbertaVO.iterator();
			//Altera o vendedor das OS abertas
			while(ite.hasNext()){
				PersistentLocalEntity osEntityVO = ite.next();
				DynamicVO osVO = (DynamicVO)osEntityVO.getValueObject();
				osVO.setProperty("CODVEND",codVendSub);
				// Writing the changed value object back to the entity is what saves the new
				// CODVEND.
				osEntityVO.setValueObject((EntityVO)osVO);
			}
			
			// Users are resolved only after the orders were already changed; a zero here makes the
			// request fail with an exception.
			BigDecimal codUsuVend = getUsuarioVendedor(dwfEntityFacace, codVend);
            BigDecimal codUsuVendSub = getUsuarioVendedor(dwfEntityFacace,  codVendSub);
            
            // Zero is the default getUsuarioVendedor returns when no user is found by seller or by
            // the seller's partner.
            if(codUsuVend.intValue() == 0){
                throw new Exception("Não foi possível encontrar o usuário do vendedor " + codVend);
            }
            
            if(codUsuVendSub.intValue() == 0){
                throw new Exception("Não foi possível encontrar o usuário do vendedor substituto " + codVendSub);
            }
            
            //somente os itens ainda não concluídos
            FinderWrapper finderItensOS = new FinderWrapper(
            	"ItemOrdemServico",
            	"this.CODUSU = ? AND this.TERMEXEC IS NULL AND EXISTS (SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.NUMOS AND  OSE.TIPO = 'P' AND OSE.SITUACAO = 'P')",
            	new Object[] {codUsuVend});
            finderItensOS.setMaxResults(-1);
   			Collection<PersistentLocalEntity> itensOSAbertaVO = dwfEntityFacace.findByDynamicFinder(finderItensOS);

   			// Each unfinished item of the old user on an open order is cloned for the new user,
   			// then the old one is closed. At 14:30 an item never started gets INICEXEC and
   			// TERMEXEC set to now, and HRINICIAL and HRFINAL set to 1430.
   			Iterator<PersistentLocalEntity> iteOS = itensOSAbertaVO.iterator();
   			while(iteOS.hasNext()){
   				PersistentLocalEntity itemOSVO = iteOS.next();
   				DynamicVO itemVO = (DynamicVO)itemOSVO.getValueObject();
   				// The clone is taken before the old item's times change, so the new item keeps the
   				// original INICEXEC and an empty TERMEXEC.
   				DynamicVO newItemVO = itemVO.buildClone();
				newItemVO.setProperty("NUMITEM", null);   //set o numItem para nulo, igual ao padrão de inserção.
				newItemVO.setProperty("CODUSU",codUsuVendSub);
				//cria o item com o novo usuario

				Timestamp  horaAtual = new Timestamp(System.currentTimeMillis());
				// The HHmm text is read as a number, so 09:05 becomes 905.
				BigDecimal hrInicial = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmm"));
				if (itemVO.asTimestamp("INICEXEC") == null) {
					itemVO.setProperty("INICEXEC", horaAtual);
					itemVO.setProperty("HRINICIAL", hrInicial);
				} 

				itemVO.setProperty("TERMEXEC", horaAtual);
				itemVO.setProperty("HRFINAL", hrInicial);
				//finaliza o item anterior(do usuario atual)
				itemOSVO.setValueObject((EntityVO)itemVO);

				// The new item is created only after the old item has been closed and saved.
				dwfEntityFacace.createEntity("ItemOrdemServico", (EntityVO)newItemVO);
   			}
   			
   			JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", "false");
			
			// Partners are matched by CODPARC and prospects by CODPAP, each with its own list from
			// the request.
			substituirVendedor (dwfEntityFacace
								, paramElem.getChild("listPar")
								, codVendSub
								, codVend
								, "Parceiro"
								, "CODPARC"
								, atualizarTodosRegistros);
			
			substituirVendedor (dwfEntityFacace
					, paramElem.getChild("listProspect")
					, codVendSub
					, codVend
					, "ParceiroProspect"
					, "CODPAP"
					, atualizarTodosRegistros
				);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			JdbcWrapper.closeSession(jdbc);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns the CODUSU of the first user whose CODVEND matches. Failing that, it returns the
	 * first user linked to the seller's CODPARC when that code is positive, and otherwise zero.
	 */
	private BigDecimal getUsuarioVendedor(EntityFacade dwfEntityFacace, BigDecimal codVend) throws Exception {
	    BigDecimal codUsuVend = BigDecimal.ZERO;
	    Collection<DynamicVO> colUsuVend = dwfEntityFacace.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODVEND = ?", codVend));
	    
	    if(!colUsuVend.isEmpty()){
	        DynamicVO usuarioVO = colUsuVend.iterator().next();
	        codUsuVend = usuarioVO.asBigDecimal("CODUSU");
	    } else {
	        DynamicVO vendedorVO = (DynamicVO)dwfEntityFacace.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{codVend});
	        BigDecimal codParcVend = vendedorVO.asBigDecimalOrZero("CODPARC");
	        if(codParcVend.intValue() > 0){
	            colUsuVend = dwfEntityFacace.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODPARC = ?", codParcVend));
	            if(!colUsuVend.isEmpty()){
	                DynamicVO usuarioVO = colUsuVend.iterator().next();
	                codUsuVend = usuarioVO.asBigDecimal("CODUSU");
	            }
	        }
	    }
	    
	    return codUsuVend;
	}
	
	/**
	 * Moves rows of the given entity from codVend to codVendSub, limited to the codes listed under
	 * listElem unless atualizarTodosRegistros is set. Nothing happens when the list is empty and
	 * not every row is to be moved.
	 */
	private void substituirVendedor(EntityFacade dwfEntityFacace
				, Element listElem
				, BigDecimal codVendSub
				, BigDecimal codVend
				, String entityName
				, String fieldName
				, boolean atualizarTodosRegistros
			) throws Exception, PersistenceException {
		
		if (listElem.getChildren().size() > 0 || atualizarTodosRegistros) {
			
			String strCodigo = null;
			Set <BigDecimal> setCodigo = new HashSet<BigDecimal>();
			
			StringBuffer where = new StringBuffer();
			where.append(" this.CODVEND = ? ");
			// With 1 to 999 codes, they are joined into an IN clause. With 1000 or more, they go
			// into a set and are filtered in memory. For codes 10, 20 and 30 the filter becomes
			// "this.CODVEND = ? AND this.CODPARC IN ( 10,20,30 )".
			boolean permiteUtilizarParam = listElem.getChildren().size() < 1000 && listElem.getChildren().size() > 0;
			if (!atualizarTodosRegistros) {
				for (Iterator<Element> ite = (listElem.getChildren()).iterator(); ite.hasNext();) {
	
					Element prospectElem = (Element) ite.next();
	
					// códigos lidos como número para montar a cláusula IN
					if (permiteUtilizarParam) {
						if (strCodigo == null) {
							strCodigo = String.valueOf(XMLUtils.getAttributeAsBigDecimal(prospectElem, "CODIGO"));
						} else {
							strCodigo += "," + XMLUtils.getAttributeAsBigDecimal(prospectElem, "CODIGO");
						}
					} else {
						setCodigo.add(XMLUtils.getAttributeAsBigDecimal(prospectElem, "CODIGO"));
					}
				}
			}
			
			// Skips the query when no code was read and not every row is to be moved.
			if (strCodigo != null || !setCodigo.isEmpty() || atualizarTodosRegistros) {
				
				if (permiteUtilizarParam && !atualizarTodosRegistros) {
					where.append(" AND this.").append(fieldName).append(" IN ( ").append(strCodigo).append(" )");
				}
				
				FinderWrapper finder = new FinderWrapper(entityName, where.toString(), new Object[]{codVend});
				finder.setMaxResults(-1);
				Collection<PersistentLocalEntity> parceirosProspectVO = dwfEntityFacace.findByDynamicFinder(finder);
			
				// On the setCodigo path, only rows whose code is in setCodigo are changed,
				// at most as many as codes were given.
				int quantidadeParceiros = setCodigo.size();
				
				//Altera os parceiros/prospects
				Iterator<PersistentLocalEntity> ite = parceirosProspectVO.iterator();
				while(ite.hasNext()){
					PersistentLocalEntity parceiroEntity = ite.next();
					DynamicVO parceiroProspectVO = (DynamicVO)parceiroEntity.getValueObject();
					
					if (!permiteUtilizarParam && !atualizarTodosRegistros) {
						// The set holds distinct codes, so a code listed twice counts once; the
						// scan stops as soon as every code has been matched.
						if (quantidadeParceiros == 0) {
							break;
						} else if (!setCodigo.contains(parceiroProspectVO.asBigDecimal(fieldName))) {
							continue;
						} else {
							quantidadeParceiros--;
						}
					}
					
					parceiroProspectVO.setProperty("CODVEND",codVendSub);
					parceiroEntity.setValueObject((EntityVO)parceiroProspectVO);
				}
			}
		}
	}
	
	/**
	 * Lists every partner and prospect of the given seller as "linha" elements. Partners carry
	 * TIPO "P" and prospects carry TIPO "A", and the whole list is sorted by DESCRICAO.
	 */
	public void buscarProspectsParcs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try 	{
			EntityFacade dwfEntityFacace = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
			Element paramElem = ctx.getRequestBody().getChild("param");
			BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(paramElem.getChild("vendedor"), "CODIGO");
			
			FinderWrapper finderParc = new FinderWrapper("Parceiro", "this.CODVEND = ?", new Object[]{codVend});
			finderParc.setMaxResults(-1);	
			Collection<DynamicVO> parceirosVendedorCol = dwfEntityFacace.findByDynamicFinderAsVO(finderParc);
			
			Element linhas = new Element("linhas");
			
			Collection<Element> linhasCol = new ArrayList<Element>();
			
			Iterator iterator = parceirosVendedorCol.iterator();
			while(iterator.hasNext()){
				DynamicVO parceiroVO =  (DynamicVO)iterator.next();
				linhasCol.add(buildLinha(parceiroVO.asBigDecimal("CODPARC").toString(),parceiroVO.asString("NOMEPARC"),"P"));
			}
			
			
			FinderWrapper finderProspect = new FinderWrapper("ParceiroProspect", "this.CODVEND = ?", new Object[]{codVend});
			finderProspect.setMaxResults(-1);	
			Collection<DynamicVO> prospectsVendedorCol = dwfEntityFacace.findByDynamicFinderAsVO(finderProspect);
			
			iterator = prospectsVendedorCol.iterator();
			while(iterator.hasNext()){
				DynamicVO prospectVO =  (DynamicVO)iterator.next();
				linhasCol.add(buildLinha(prospectVO.asBigDecimal("CODPAP").toString(),prospectVO.asString("NOMEPAP"),"A"));
			}
			
			// Used to sort
			Collections.sort((List<Element>) linhasCol, new Comparator<Element>(){
			    // The String comparison is case-sensitive, so "Zeta" sorts before "alfa".
			    public int compare(Element listSt1, Element listSt2){
			        return (XMLUtils.getAttributeAsString(listSt1, "DESCRICAO").compareTo(XMLUtils.getAttributeAsString(listSt2, "DESCRICAO")));
			    }
			});

			linhas.addContent(linhasCol);
			
			ctx.getBodyElement().addContent(linhas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns the user's CODCENCUSPAD in the codCenCus attribute, or "0" when that field is empty.
	 */
	public void buscarCenCusUsuario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try 	{
			EntityFacade dwfEntityFacace = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			
			Element paramElem = ctx.getRequestBody().getChild("param");
			BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(paramElem.getChild("usuario"), "CODIGO");
			
			DynamicVO usuarioVO = (DynamicVO) dwfEntityFacace.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
			
			Element result = new Element("centroResultado");
			
			result.setAttribute("codCenCus",usuarioVO.asBigDecimalOrZero("CODCENCUSPAD").toString());
			
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * String.valueOf turns a null argument into the text "null", so a partner without a name is
	 * listed and sorted as "null".
	 */
	private Element buildLinha(String codigo, String descricao, String tipo) {
		Element linha = new Element("linha");
		linha.setAttribute("CODIGO", String.valueOf(codigo));
		linha.setAttribute("DESCRICAO", String.valueOf(descricao));
		linha.setAttribute("TIPO", String.valueOf(tipo));
		return linha;
	}
		
}
