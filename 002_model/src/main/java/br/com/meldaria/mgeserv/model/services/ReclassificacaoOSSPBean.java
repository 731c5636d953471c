package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ReclassificacaoOSSPBean implements SessionBean {
	private SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	/*
	 * Essa SP recebe itens (classificados ou não) para serem feitos os devidos tratamentos.
	 * Ela faz a verificação dos TOPs que pode ter Sub OS complementar e inclui o motivo nos itens em questão.
	 * Cada item é buscado no BD separadamente.
	 */
	public void reclassificarItensOS(ServiceContext ctx) throws MGEModelException {
		// Runs in the container transaction. Items that fail a check are skipped with a message
		// while the others are still saved, but any exception undoes all items.
		JapeSession.SessionHandle hnd = null;
		
		Collection<String> mensagens = new ArrayList<String>();
		
		try {
			hnd = JapeSession.open();
			
			// When this list is empty, validarClassificacaoSubOS accepts every item.
			List topsServComplementar = ListBuilder.buildNumericListFromParameter((String)ParameterAdapter.getParameter("tops.servico.complementar"));
			
			Element itensElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itens");
			
			String classificacao = XMLUtils.getRequiredAttributeAsString(itensElement, "classificacao");
			
			BigDecimal motivo = XMLUtils.getRequiredAttributeAsBigDecimal(itensElement, "motivo");
			
			List<Element> itens = itensElement.getChildren("item");
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<DynamicVO> itensVOs = new ArrayList<DynamicVO>();
			for (Iterator ite = itens.iterator();ite.hasNext();) {
				Element item = (Element) ite.next();
				BigDecimal numOs = XMLUtils.getAttributeAsBigDecimal(item, "NUMOS");				
				BigDecimal numItem = XMLUtils.getAttributeAsBigDecimal(item, "NUMITEM");

				// Each item is loaded by its key (NUMOS, NUMITEM) taken from the item attributes.
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemOrdemServico", new Object[] {numOs, numItem});
				DynamicVO itemVO = (DynamicVO) entity.getValueObject();
				itensVOs.add(itemVO);
				
				BigDecimal codServico = (BigDecimal) itemVO.getProperty("CODSERV");
				
				if (isServicoMotivo(codServico, motivo)) {
					if (validarClassificacaoSubOS(classificacao, itemVO, topsServComplementar)) {
						itemVO.setProperty("CODOCOROS", motivo);
						// 'N' marks the item as rework that is not charged. Any other value marks
						// it as charged and not rework.
						if ("N".equals(classificacao)) {
							itemVO.setProperty("COBRAR", "N");
							itemVO.setProperty("RETRABALHO", "S");
							itemVO.setProperty("CLASSIFICACAO", "N");
						} else {
							itemVO.setProperty("COBRAR", "S");
							itemVO.setProperty("RETRABALHO", "N");
							itemVO.setProperty("CLASSIFICACAO", "S");
						}
						// The changes only reach the database when the VO is written back to the
						// entity.
						entity.setValueObject((EntityVO) itemVO);
					}
					else{
						BigDecimal topPedido = (BigDecimal) itemVO.getProperty("OrdemServico.CabecalhoNota.CODTIPOPER");
						StringBuffer buf = new StringBuffer("TOP Nr "); 
						buf.append(topPedido);
						buf.append(" da O.S. Nr ");
						buf.append(itemVO.getProperty("NUMOS"));
						buf.append(" Não consta na lista de TOPs para Serviços Complementares");
						mensagens.add(buf.toString());							
					}
				}else {
					StringBuffer buf = new StringBuffer("O.S. Nr ");
					buf.append(itemVO.getProperty("NUMOS"));	
					buf.append(" Item ").append(itemVO.getProperty("NUMITEM"));												
					buf.append(" não pode ser alterada porque o motivo não pode ser incluído com esse serviço!");
					mensagens.add(buf.toString());
				}

			}
			
			// Rejected items do not fail the call. They are only reported in 'mensagens', which is
			// omitted when all items passed.
			if(!mensagens.isEmpty()){
				Element pai = new Element("mensagens");	
				for(String msg: mensagens){
					pai.addContent(new Element("mensagem").setText(msg));	
				}
				ctx.getBodyElement().addContent(pai);
			}

		} catch (Exception e) {
			// Marks the whole transaction for rollback, so items already written in this call are
			// undone too.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
	
	/**
	 * Método que faz a verificação se pode incluir o Motivo de acordo com o Serviço
	 * @param codServico BigDecimal
	 * @param codMotivo BigDecimal
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isServicoMotivo(BigDecimal codServico, BigDecimal codMotivo) throws Exception {

		JdbcWrapper jdbc = null;
		boolean result = false;
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
	
			DynamicVO servicoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("Servico", codServico);
			
			String motivoIncExc = (String)servicoVO.getProperty("MOTIVOINCEXC");
			
			// A null MOTIVOINCEXC or 'N' allows any motive. 'I' allows only motives listed in
			// TCSSEM for the service, and any other value allows only motives not listed there.
			if((motivoIncExc == null) || "N".equals(motivoIncExc)){
				result = true;
			}else{
				NativeSql nativeSQL = new NativeSql(jdbc);
				nativeSQL.addParameter(codServico);
				nativeSQL.addParameter(codMotivo);
				ResultSet rs = nativeSQL.executeQuery("SELECT 1 FROM TCSSEM SEM WHERE SEM.CODPROD = ? AND SEM.CODOCOROS = ?");
				
				try {
					boolean exist = rs.next();
					if("I".equals(motivoIncExc)){
						result =  exist;
					}else{
						result = !exist;
					}	
				} finally {
					NativeSql.releaseResources(nativeSQL);
				}
			}		
		} finally {
			// Closes the connection and session opened here even when the lookup or the query
			// throws.
			JdbcWrapper.closeSession(jdbc);	
			JapeSession.close(hnd);	
		}		
		
		return result;
	}	

	/**
	 * Método que Valida se pode concluir a classificação e a Sub OS, de acordo com o parâmetro tops.servico.complementar
	 * Esse parâmetro pode ser deixado vazio e,
	 *   nesse caso, esse processo não vai averiguar nada.
	 * Caso a classificação sendo concluindo e possuindo o parâmetro preenhcido, a TOP do pedido dessa Sub OS deverá está listada
	 * no mesmo.
	 * @param classificacao String
	 * @param vo DynamicVO
	 * @param topsServComplementar List
	 * @return boolean Retorna true se pode concluir e false se não pode concluir.
	 * @throws Exception
	 */
	private boolean validarClassificacaoSubOS(String classificacao, DynamicVO vo, List topsServComplementar) throws Exception {
		
		boolean result = true;		
		// The TOP of the order is only checked when the list is not empty, the classification is
		// 'S' and the OS has a note (NUNOTA). Otherwise the item passes.
		if(!topsServComplementar.isEmpty()){
			if( ("S".equals(classificacao)) && (vo.getProperty("OrdemServico.CabecalhoNota.NUNOTA") != null) ){		
				BigDecimal topPedido = (BigDecimal) vo.getProperty("OrdemServico.CabecalhoNota.CODTIPOPER");
				if(!topsServComplementar.contains(topPedido)){
					result = false;
				}
			}
		}
		
		return result;
	}	
	
}
