/*
 * Scheduled job that queues e-mails asking the external contact of open service-order items to
 * validate them through the external portal. onSchedule loads the validation parameters into
 * ParametrosValidacao and stops if any required one is missing. In one short session it then finds
 * open items of the configured queues, service and situation whose last validation e-mail is
 * absent or old enough. Each item is then handled in its own session and transaction by
 * agendaEmailNotificacao, which builds the text, adds the link from getLinkResumoOSExterna, queues
 * the message and stamps the item's DHEMAILVAL. The session property subos.aplica.validacoes is
 * off for the whole run.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * <p>Rotina agendada que envia e-mails solicitando a validação de OS pelo portal de OS Externa.</p>
 */
public class NotificacaoOSExternaJobBean implements SessionBean
{
	private static final long serialVersionUID = 1L;
	
	public void ejbActivate() throws EJBException, RemoteException { }
	public void ejbPassivate() throws EJBException, RemoteException { }
	
	public void ejbRemove() throws EJBException, RemoteException { }
	
	/**
	 * All five fields are wildcards, in the order given by the comment below.
	 */
	public String getScheduleConfig() throws Exception
	{ 
		// (minuto)(hora)(dia do mês)(mês)(dia da semana)
		return "* * * * *"; 
	}
	
	/**
	 * Método disparado pelo Scheduler do sistema para enviar notificações (e-mail) solicitando a 
	 * validação uma ou mais OS.
	 */
	public void onSchedule() throws Exception, MGEModelException
	{
		try {
			// Switched off before any work and set back to true in the outer finally, so it is
			// restored after an exception or the early return too.
			JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.FALSE);
			JapeSession.SessionHandle hnd = null;
			Collection<PersistentLocalEntity> itens = null; 
			// FinalWrapper gives the anonymous TXBlock below a final reference to the parameters,
			// which are only created inside the try.
			final FinalWrapper<ParametrosValidacao> parametros = new FinalWrapper<ParametrosValidacao>();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			try{
				hnd = JapeSession.open();
				parametros.setWrapperReference(new ParametrosValidacao());
				// The early return still runs both finally blocks, closing the session and
				// restoring the property.
				if(!parametros.getWrapperReference().validaParametros())
					return;
				
				StringBuffer whereBuf = new StringBuffer();
				whereBuf.append("this.HRFINAL is NULL ");
				whereBuf.append("AND this.CODUSU inCollection[0]");
				whereBuf.append("AND this.CODSERV = ? ");
				whereBuf.append("AND this.CODSIT = ? ");
				// An item is selected again only when its last validation e-mail date plus the
				// configured day count is not after now.
				whereBuf.append("AND (this.DHEMAILVAL is NULL OR ((this.DHEMAILVAL + ?) <= ?)) ");
				// Only items with a pending external OS record whose contact is active and has an
				// e-mail are selected.
				whereBuf.append("AND EXISTS(SELECT 1 FROM TCSOSE OSE INNER JOIN TGFCTT CTT ON (CTT.CODPARC = OSE.CODPARC AND CTT.CODCONTATO = OSE.CODCONTATO) " +
						"WHERE OSE.NUMOS = this.NUMOS AND OSE.SITUACAO = 'P' AND CTT.ATIVO <> 'N' AND CTT.EMAIL IS NOT NULL)");
				
				// The argument array lists, in order, the queue collection for inCollection[0] and
				// then the values for the four ? marks: service, situation, day count and the
				// current time.
				FinderWrapper finder = new FinderWrapper("ItemOrdemServico",whereBuf.toString(),
						new Object[]{parametros.getWrapperReference().filas,
						parametros.getWrapperReference().codServValidacao,
						parametros.getWrapperReference().codSitPendente,
						parametros.getWrapperReference().diasNotificacao,
						new Timestamp(System.currentTimeMillis())});
				
				// The found entities outlive this session; each one is handled in a fresh session
				// in the loop below.
				itens = dwfEntityFacade.findByDynamicFinder(finder);
			}catch (Exception e) {
				MGEModelException.throwMe(e);
			}finally {
				JapeSession.close(hnd);
				hnd = null;
			}
			
			Iterator<PersistentLocalEntity> ite = itens.iterator();
			while(ite.hasNext()) {
				final PersistentLocalEntity itemEntity = ite.next(); 
				hnd = JapeSession.open();
				try {
					// Each item runs in its own transaction; an exception is printed and the loop
					// goes on, so one failing item does not stop the others.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							agendaEmailNotificacao(itemEntity, parametros.getWrapperReference(), dwfEntityFacade);
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					JapeSession.close(hnd);
					hnd = null;
					// A half-second pause follows every item, whether it succeeded or not.
					Thread.sleep(500);
				}
			}
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSessionContext.putProperty("subos.aplica.validacoes", Boolean.TRUE);
		}
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}
	
	/**
	 * Método que efetivamente agenda um e-mail para notificar o contato da OS.
	 * 
	 * @throws Exception
	 */
	private void agendaEmailNotificacao(PersistentLocalEntity itemEntity, ParametrosValidacao parametros, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		DynamicVO cabVO = (DynamicVO) itemVO.getProperty("OrdemServico");
		DynamicVO prodVO = (DynamicVO) itemVO.getProperty("Produto");
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		
		StringBuffer mensagem = new StringBuffer();
		// The configured text opens the message; when it is blank or missing a fixed sentence is
		// used instead.
		mensagem.append(StringUtils.getEmptyAsNull(parametros.textoEmail) == null ? "Ordem de Serviço pendente de validação" : parametros.textoEmail);
		mensagem.append("\n\nParceiro: ").append(cabVO.asString("Parceiro.NOMEPARC")).append("\n");
		mensagem.append("Número da OS: ").append(itemVO.getProperty("NUMOS")).append('\n');
		mensagem.append("Data da chamada: ").append((cabVO.getProperty("DHCHAMADA") == null ? "" : sdf.format(cabVO.getProperty("DHCHAMADA")))).append('\n');
		mensagem.append("Produto: ").append((prodVO.getProperty("DESCRPROD") == null ? "" : prodVO.getProperty("DESCRPROD"))).append('\n');
		mensagem.append("Problema:\n").append((cabVO.getProperty("DESCRICAO") == null ? "" : cabVO.getProperty("DESCRICAO"))).append('\n');
		mensagem.append("\nSolucao:\n").append((itemVO.getProperty("SOLUCAO") == null ? "" : itemVO.getProperty("SOLUCAO"))).append("\n\n");
		// The link is built before the e-mail check below; getLinkResumoOSExterna runs the same
		// check on a contact it loads by primary key and throws the same message.
		mensagem.append(getLinkResumoOSExterna(itemVO, cabVO, dwfEntityFacade));
		
		DynamicVO contatoVO = (DynamicVO) cabVO.getProperty("Contato");
		String email = (String) contatoVO.getProperty("EMAIL");
		// A missing e-mail aborts this item with an IllegalArgumentException naming the partner
		// and contact codes, so nothing is queued or stamped for it.
		if(StringUtils.getEmptyAsNull(email) == null)
		{
			StringBuilder stb = new StringBuilder();
			stb.append("O email do contato não está cadastrado [Parceiro: ");
			stb.append(contatoVO.getProperty("CODPARC"));
			stb.append(" | ");
			stb.append("Contato: ");
			stb.append(contatoVO.getProperty("CODCONTATO"));
			stb.append(" ]");
			
			throw new IllegalArgumentException(stb.toString()); 
		}
		
		MSDFilaMensagemVO filaMsgVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
		filaMsgVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
		filaMsgVO.setASSUNTO("Validação da OS " + cabVO.getProperty("NUMOS"));
		filaMsgVO.setEMAIL(email);
		filaMsgVO.setMENSAGEM(mensagem.toString().toCharArray());
		filaMsgVO.setMAXTENTENVIO(BigDecimal.valueOf(3));
		filaMsgVO.setSTATUS("Pendente");
		filaMsgVO.setTIPOENVIO("E");
		// Unlike the contract job, this message gets an explicit entry timestamp.
		filaMsgVO.setDTENTRADA(new Timestamp(System.currentTimeMillis()));
		
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaMsgVO);

		// This stamp is what the finder's DHEMAILVAL condition reads to wait the configured days
		// before mailing the item again.
		itemVO.setProperty("DHEMAILVAL", new Timestamp(System.currentTimeMillis()));
		itemEntity.setValueObject((EntityVO) itemVO);
	}
	
	/**
	 * Gera o link para a Ordem de Serviço externa unificado para uma OS.
	 */
	private String getLinkResumoOSExterna(DynamicVO itemVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		final char CONTATO = 'C';
		final char GLOBAL = 'G';
		final char SEM_SENHA = 'N';
		
		DynamicVO contatoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[]{ cabVO.getProperty("CODPARC"), cabVO.getProperty("CODCONTATO") });
		String email = (String) contatoVO.getProperty("EMAIL");
		if(StringUtils.getEmptyAsNull(email) == null)
		{
			StringBuilder stb = new StringBuilder();
			stb.append("O email do contato não está cadastrado [Parceiro: ");
			stb.append(contatoVO.getProperty("CODPARC"));
			stb.append(" | ");
			stb.append("Contato: ");
			stb.append(contatoVO.getProperty("CODCONTATO"));
			stb.append(" ]");
			
			throw new IllegalArgumentException(stb.toString()); 
		}
		
		String senha = null;
		// The first character of the parameter picks the password: C uses the contact's own, G the
		// global parameter; any other value leaves senha null.
		char formaAcesso = ((String) ParameterUtils.getParameter("serv.os.externa.autenticacao")).charAt(0);
		if(formaAcesso == CONTATO)
			senha = (String) contatoVO.getProperty("SENHAACESSO");
		else if(formaAcesso == GLOBAL)
			senha = (String) ParameterUtils.getParameter("serv.os.externa.autenticacao.global.senha");
		
		String enderecoExterno = (String) ParameterUtils.getParameter("endereco.acesso.externo.wge");
		if(StringUtils.getEmptyAsNull(enderecoExterno) == null)
			throw new IllegalArgumentException("Não foi possível gerar o link para o acesso externo: o parâmetro 'Endereço para acesso externo ao WGE' não foi cadastrado no sistema.");
		
		StringBuffer link = new StringBuffer();
		// The anchor points at the configured external address with one pb64 query parameter
		// carrying everything else.
		link.append("<a href=\"").append(enderecoExterno).append("/MGEIntegracao?");
		StringBuffer pb64Buf = new StringBuffer();
		pb64Buf.append("servico=guestacess");
		pb64Buf.append("&parceiro=").append(cabVO.getProperty("CODPARC"));
		pb64Buf.append("&email=").append(email);
		pb64Buf.append("&senha=").append(senha);
		pb64Buf.append("&redirect=/mgeos/OSPortal.mgeos");
		pb64Buf.append("?acao=abrirOSParaValidacao");
		// Inside the redirect value the later parameters are joined with '@' rather than '&',
		// keeping them apart from the outer parameters.
		pb64Buf.append("@numOS=").append(cabVO.getProperty("NUMOS"));
		pb64Buf.append("@numItem=").append(itemVO.getProperty("NUMITEM"));
		pb64Buf.append("@standalone=true");
		
		// The whole parameter string is Base64-encoded from the platform default charset bytes;
		// line breaks the encoder may insert are then stripped so the value stays on one line
		// inside the href.
		String pb64 = Base64Impl.encode(pb64Buf.toString().getBytes());
		pb64 = pb64.replaceAll("\\r", "");
		pb64 = pb64.replaceAll("\\n", "");
		link.append("pb64=").append(pb64); 
		link.append("\">Clique aqui para avaliar a OS</a>");
		
		return link.toString();
	}
	
	/**
	 * Classe que encapsula os parâmetros necessários ao fluxo de validação
	 * de OS pelo usuário solicitante através do portal de OS Externa.
	 */
	private static class ParametrosValidacao
	{
		private BigDecimal codServValidacao;
		private BigDecimal codSitPendente;
		private BigDecimal diasNotificacao;
		private Collection<?> filas;
		private String textoEmail;
		
		private ParametrosValidacao() throws Exception
		{
			// All values are read from system parameters each time onSchedule runs; the queue
			// parameter text is parsed into a numeric collection.
			codSitPendente = (BigDecimal) ParameterUtils.getParameter("serv.os.externa.validacao.status.pendente");
			codServValidacao = (BigDecimal) ParameterUtils.getParameter("serv.os.externa.validacao.servico");
			diasNotificacao = (BigDecimal) ParameterUtils.getParameter("serv.os.externa.validacao.dias.notificacao");
			textoEmail = (String) ParameterUtils.getParameter("serv.os.externa.validacao.texto.email");
			
			String filasValidacaoStr = (String) ParameterAdapter.getParameter("serv.os.externa.validacao.filas");
			filas = ListBuilder.buildNumericListFromParameter(filasValidacaoStr);
		}
		
		private boolean validaParametros()
		{
			// A missing situation, service or day count, or an empty queue list, stops the run;
			// textoEmail may be absent because the message has a default.
			if(codSitPendente == null || codServValidacao == null || diasNotificacao == null || filas.isEmpty())
				return false;
			else
				return true;
		}
	}
	
}
