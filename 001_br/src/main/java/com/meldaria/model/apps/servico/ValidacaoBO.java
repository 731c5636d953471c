/*
 * Validation rules for a service order header (CabecalhoVO) and its items. The checks draw on
 * system parameters, entity homes obtained through ServiceLocator, and one native SQL query.
 * validarCabecalho runs them in a fixed order: overdue payments, partner block, contract, FAP
 * link, then order link. It wraps any failure as an AppException. validarFap may fill the header's
 * nunota from the FAP before validarPedido reads it, so this order matters. The "validar.atraso"
 * parameter decides whether overdue payments are skipped, reported as a message, or rejected.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.dao.util.ThreadMessage;
import com.meldaria.model.entities.bmp.ContratoLocalHome;
import com.meldaria.model.entities.bmp.FapLocal;
import com.meldaria.model.entities.bmp.FapLocalHome;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.bmp.ParceiroLocalHome;
import com.meldaria.model.entities.bmp.PedidoLocal;
import com.meldaria.model.entities.bmp.PedidoLocalHome;
import com.meldaria.model.entities.pk.ContratoPK;
import com.meldaria.model.entities.pk.FapPK;
import com.meldaria.model.entities.pk.ParceiroPK;
import com.meldaria.model.entities.pk.PedidoPK;
import com.meldaria.model.entities.vo.AnexoVO;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ContratoVO;
import com.meldaria.model.entities.vo.FapVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.ParceiroVO;
import com.meldaria.model.entities.vo.PedidoVO;
import com.meldaria.model.exceptions.AcessoException;
import com.meldaria.model.exceptions.AtrasoException;
import com.meldaria.model.exceptions.CampoException;
import com.meldaria.model.exceptions.CanceladoException;
import com.meldaria.model.exceptions.FaturadoException;
import com.meldaria.model.exceptions.SemProdutoException;
import com.meldaria.model.exceptions.SemValorProdutoException;
import com.meldaria.model.exceptions.SuspensoException;
import com.meldaria.model.exceptions.TempoExcedidoException;
import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;

/**
 * Classe utilitárias com métodos para validação dos módulos de Comercial e Serviços.
 * 
 */
public class ValidacaoBO implements Serializable
{
	/**
	 * Não validar atrasos de pagamento de parceiro
	 */
	public static int ATRASO_NAO_VALIDA = 0;

	/**
	 * Validar e mostrar mensagem caso encontre atraso
	 */
	public static int ATRASO_VALIDA_E_ACEITA = 1;

	/**
	 * Validar atraso de parceiros e bloquear correção da OS em casos de atraso
	 */
	public static int ATRASO_VALIDA_E_NAO_ACEITA = 2;

	/**
	 * Validação de anexo; atualmente não aplica nenhuma regra.
	 * 
	 * @param anexo
	 * @throws AcessoException
	 * @throws CampoException
	 */
	public void validarAnexo(AnexoVO anexo) throws AcessoException, CampoException
	{
	}

	/**
	 * Validação de atraso de parceiro
	 * 
	 * @param cabVO
	 * @throws Exception
	 */
	public void validarAtraso(CabecalhoVO cabVO) throws Exception
	{
		// Uses the default that adds accepted overdue cases to ThreadMessage.
		this.validarAtraso(cabVO, true);
	}

	/**
	 * Validação de atraso de parceiro
	 * 
	 * @param cabVO
	 * @throws Exception
	 */
	public void validarAtraso(CabecalhoVO cabVO, boolean dispatchMessages) throws Exception
	{
		boolean ehContratoPadrao = false;
		int validaAtraso = 0;

	    try
	    {
			// Parameter 0 skips the check. Value 1 turns an AtrasoException into a message. Value
			// 2, or any other non-zero value, lets it propagate unless the contract is generic.
			validaAtraso = ((BigDecimal) ParameterAdapter.getParameter("validar.atraso")).intValue();
			if (validaAtraso == ValidacaoBO.ATRASO_NAO_VALIDA)
			{
				return;
			}

			BigDecimal numContrato = cabVO.numcontrato.getData();
			int intNumContrato = 0;
			// A null contract leaves intNumContrato at 0, so the contract checks below are skipped
			// and only the partner is checked.
			if (numContrato != null)
			{
				intNumContrato = numContrato.intValue();
			}

			if (intNumContrato > 0)
			{
				// There are two generic contracts, the standard one and the service-call default.
				// Missing parameters become 0, and 0 never matches here because intNumContrato is
				// positive.
				int paramContratoPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) ParameterAdapter.getParameter("contrato.padrao")).intValue();
				int codContratoGenericoAtend = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.contrato")).intValue();

				// Apenas verifica a validação quando for números válido.
				ehContratoPadrao = intNumContrato > 0 && (intNumContrato == paramContratoPadrao || intNumContrato == codContratoGenericoAtend);

				if (!ehContratoPadrao)
				{
					ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal", ContratoLocalHome.class);

					// A non-generic contract with a product released at the current time skips the
					// overdue check entirely and only adds a message.
					if (contratoLH.produtoLiberado(intNumContrato, new Timestamp(System.currentTimeMillis())))
					{
						if (dispatchMessages)
							ThreadMessage.addMessage("Contrato sob liberação.");
						return;
					}
				}
			}

			ParceiroLocalHome parceiroLH = (ParceiroLocalHome) ServiceLocator.getHome("ejb/ParceiroLocal", ParceiroLocalHome.class);
			// Generic contracts pass 0, so the overdue check covers the partner alone. codparc
			// must be non-null for intValue.
			parceiroLH.validarAtraso(cabVO.codparc.getData().intValue(), ehContratoPadrao ? 0 : intNumContrato);
		}
		catch (AtrasoException e)
	    {
	    	// Example: with parameter 2 and a contract number equal to contrato.padrao, the
	    	// overdue error becomes a message instead of being rethrown.
	    	if (validaAtraso == ATRASO_VALIDA_E_ACEITA || ehContratoPadrao)
	    	{
				if (dispatchMessages)
					ThreadMessage.addMessage(e.getMessage());
	    	}
	    	else
	    		throw e;
	    }
	}

	/**
	 * Validação dados do cabeçalho.
	 * 
	 * @param cabecalho
	 * @throws AppException
	 */
	public void validarCabecalho(CabecalhoVO cabecalho) throws AppException
	{
		try
		{
			// Order matters: validarFap may set nunota on the header, and validarPedido then
			// checks that order against the partner.
			validarAtraso(cabecalho);
			verificarBloqueio(cabecalho.codparc.getData(), cabecalho.numcontrato.getData());
			validarContrato(cabecalho.numcontrato.getData(), cabecalho.codparc.getData());
			validarFap(cabecalho);
			validarPedido(cabecalho);
		}
		catch (Exception e)
		{
			AppException.throwMe(e);
		}
	}

	/**
	 * Executa validações no contrato
	 * 
	 * @param numContrato
	 * @param codParc
	 * @throws Exception
	 */
	public void validarContrato(BigDecimal numContrato, BigDecimal codParc) throws Exception
	{
		// A null or zero contract means the order has no contract, so there is nothing to
		// validate.
		if (numContrato == null || numContrato.intValue() == 0)
		{
			return;
		}

		final ContratoLocalHome contratoLH = (ContratoLocalHome) ServiceLocator.getHome("ejb/ContratoLocal", ContratoLocalHome.class);

		try
		{
			ContratoVO contratoVO = (ContratoVO) contratoLH.findByPrimaryKey(ContratoPK.getInstance(numContrato.intValue())).getValueObject();

			final int paramContratoPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) ParameterAdapter.getParameter("contrato.padrao")).intValue();
			final int codContratoGenericoAtend = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("serv.os.atendimento.contrato")).intValue();
			final int numeroContrato = contratoVO.numcontrato.getData().intValue();

			// Quando o contrato não for genérico valida se o parceiro utilizado é o mesmo do contrato.
			if (numeroContrato != paramContratoPadrao && numeroContrato != codContratoGenericoAtend)
			{
				final boolean usarParceiroSecundario = (Boolean) ParameterAdapter.getParameter("os.usa.parceiro.secundario");

				// The header partner must equal the contract's main partner, or its secondary
				// partner when the parameter is on and one is set. Example: contract partner 10,
				// secondary 20, header 20 passes only with the parameter true.
				if (contratoVO.codparc.getData().intValue() != codParc.intValue() && (!usarParceiroSecundario || contratoVO.codparcsec.getData() == null || contratoVO.codparcsec.getData().intValue() != codParc.intValue()))
				{
					throw new FinderException("Contrato não existe para este Parceiro.");
				}
			}

			// Activity is checked against today's date from TimeUtils, while the product checks
			// below use the current timestamp.
			if (!contratoLH.contratoAtivo(numContrato.intValue(), new Timestamp(TimeUtils.getToday())))
			{
				throw new AppException("Contrato inativo.");
			}
		}
		catch (FinderException e)
		{
			// A partner mismatch is rethrown unchanged; the AppException for an inactive contract
			// is not caught here and propagates directly.
			throw e;
		}

		// If any active or bonified products exist, they must have values. Otherwise the contract
		// needs a product released now, or SemProdutoException is thrown.
		if (contratoLH.produtoAtivoBonificado(numContrato.intValue()))
		{
			if (!contratoLH.produtoAtivoBonificadoComValor(numContrato.intValue()))
			{
				throw new SemValorProdutoException("Contrato " + numContrato.intValue() + " não possui valor para os produtos Ativos ou Bonificados.");
			}
		}
		else if (!contratoLH.produtoLiberado(numContrato.intValue(), new Timestamp(System.currentTimeMillis())))
		{
			throw new SemProdutoException("Contrato " + numContrato.intValue() + " não possui produtos Ativos ou Bonificados.");
		}
	}

	/**
	 * Executa Validação dos itens da OS
	 * 
	 * @param item
	 * @throws AcessoException
	 * @throws CampoException
	 * @throws SuspensoException
	 * @throws CanceladoException
	 * @throws FaturadoException
	 * @throws TempoExcedidoException
	 */
	public void validarItem(ItemVO item) throws AcessoException, CampoException, SuspensoException, CanceladoException, FaturadoException, TempoExcedidoException, AppException
	{
		Exception msgException = null;

		try
		{
			ItemLocalHome itemLH = (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
			// All item rules are delegated to the item home.
			itemLH.validarItem(item);
		}
		catch (AppException e)
		{
			// An AppException passes through unchanged; any other exception is wrapped in a new
			// AppException.
			throw e;
		}
		catch (Exception e)
		{
			throw new AppException(e);
		}
	}

	/**
	 * Verifica bloqueio de parceiro
	 * 
	 * @param codparc
	 * @param numcontrato 
	 * @throws Exception
	 */
	public void verificarBloqueio(BigDecimal codparc, BigDecimal numcontrato) throws Exception
	{
		// When this parameter is on and a contract is given, a cash-sale contract skips the
		// partner block check.
		boolean liberaBloqPrazoOSnegAvista = (Boolean) ParameterAdapter.getParameter("mgeos.libera.bloqueio.prazo.os.negociar.avista");
		 
		if( liberaBloqPrazoOSnegAvista && !BigDecimalUtil.isEmpty(numcontrato) ){
			
			JdbcWrapper jdbc = null;
			NativeSql nativeSQL = null;
			ResultSet rs = null;
			
			try{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				nativeSQL = new NativeSql(jdbc);
				nativeSQL.addParameter(numcontrato);
				// Reads the subtype of the contract's sale type from its latest DHALTER revision.
				// Contracts whose CODTIPVENDA is not greater than zero return no row.
				rs = nativeSQL.executeQuery("SELECT TPV.SUBTIPOVENDA FROM TGFTPV TPV, TCSCON CON WHERE TPV.CODTIPVENDA = CON.CODTIPVENDA AND CON.NUMCONTRATO = ? AND CON.CODTIPVENDA > 0 " +
					   						"AND TPV.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV TPV2 WHERE TPV2.CODTIPVENDA = TPV.CODTIPVENDA)");
				
				boolean possuiTpv = rs.next();
				
				//Se tipo de venda for diferente de "À VISTA" bloqueia a OS.
				if( possuiTpv ){
					// Only subtype "1" (cash sale, per the comment above) skips the block check;
					// having no sale type also leads to the check.
					if( !"1".equals( rs.getString("SUBTIPOVENDA") ) )
						verificarBloqueio(codparc);
				}
				else
					verificarBloqueio(codparc);
			}
			catch (Exception e){
				AppException.throwMe(e);
			}
			finally{
				// Resources are released in order: result set, then the native statement, then the
				// JDBC session.
				if (rs != null)
					rs.close();
				
				NativeSql.releaseResources(nativeSQL);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		else
			verificarBloqueio(codparc);
	}
	
	/**
	 * Verifica bloqueio de parceiro
	 * 
	 * @param codparc
	 * @throws AppException
	 */
	private void verificarBloqueio(BigDecimal codparc) throws AppException
	{
		try {
			ParceiroLocalHome parceiroLH = (ParceiroLocalHome) ServiceLocator.getHome("ejb/ParceiroLocal", ParceiroLocalHome.class);
			ParceiroVO parcVO = (ParceiroVO) parceiroLH.findByPrimaryKey(ParceiroPK.getInstance(codparc.intValue())).getValueObject();
			// A partner is blocked only when its flag is "S". An empty or null reason is replaced
			// with a default text before the error is raised.
			if ("S".equals(parcVO.bloquear.getData())) {
				String motivo = StringUtils.getEmptyAsNull(parcVO.motBloq.getData());
				if (motivo == null) {
					motivo = "Nenhum motivo foi definido.";
				}
				throw new AppException("Parceiro bloqueado.\nMotivo: " + motivo);
			}
		}
		catch (Exception e)
		{
			AppException.throwMe(e);
		}
	}
	
	/**
	 * Valida vínculo de FAP com OS.
	 * 
	 * @param cabecalho
	 * @throws Exception
	 */
	private void validarFap(CabecalhoVO cabecalho) throws Exception {
		BigDecimal nuFap = cabecalho.nuFap.getData();

		// The FAP link is optional and is skipped when nuFap is zero or null; once a FAP is given,
		// a non-zero stage is required.
		if (nuFap != null && nuFap.intValue() != 0) {
			BigDecimal numEtapa = cabecalho.numEtapa.getData();

			if (numEtapa != null && numEtapa.intValue() != 0) {
				FapLocalHome fapLH = (FapLocalHome) ServiceLocator.getHome("ejb/FapLocal", FapLocalHome.class);
				FapLocal fap = null;

				try {
					fap = fapLH.findByPrimaryKey(FapPK.getInstance(nuFap.intValue()));
					FapVO fapVO = (FapVO) fap.getValueObject();

					if (fapVO.codparc.getData().intValue() != cabecalho.codparc.getData().intValue()) {
						throw new FinderException("Parceiro da FAP (" + fapVO.codparc.getData() + ") diferente do Parceiro da " + "Ordem de Serviço (" + cabecalho.codparc.getData() + ").");
					}
					// Copies the FAP's order number into the header only when it is empty. This
					// changes the caller's object, and validarPedido then validates that order.
					if (cabecalho.nunota.getData() == null) {
						cabecalho.nunota.setData(fapVO.nunota.getData());
					}
				} catch (FinderException e) {
					// Both a missing FAP and a partner mismatch come out as a FinderException with
					// the same prefix.
					throw new FinderException("Erro ao validar FAP: " + e.getMessage());
				}
			} else {
				throw new AppException("Ordem de Servi\u00e7o deve ser ligada com uma etapa da FAP");
			}
		}
	}
	
	/**
	 * Valida vínculo de Pedido com OS.
	 * 
	 * @param cabecalho
	 * @throws Exception
	 */
	private void validarPedido(CabecalhoVO cabecalho) throws Exception{
		BigDecimal nuNota = cabecalho.nunota.getData();

		int nuNotaInt;
		// nuNotaInt is assigned inside the condition; a null or zero order number skips the check.
		if (nuNota != null && (nuNotaInt = nuNota.intValue()) != 0) {
			PedidoLocalHome pedidoLH = (PedidoLocalHome) ServiceLocator.getHome("ejb/PedidoLocal", PedidoLocalHome.class);
			PedidoLocal pedido = null;

			try {
				pedido = pedidoLH.findByPrimaryKey(PedidoPK.getInstance(nuNotaInt));
				PedidoVO pedidoVO = (PedidoVO) pedido.getValueObject();

				if (pedidoVO.codparc.getData().intValue() != cabecalho.codparc.getData().intValue()) {
					throw new FinderException("Parceiro do Pedido (" + pedidoVO.codparc.getData() + ") diferente do Parceiro da " + "Ordem de Servi\u00e7o (" + cabecalho.codparc.getData() + ").");
				}
			} catch (FinderException e) {
				// Both a missing order and a partner mismatch are rethrown as a FinderException
				// with the same prefix.
				throw new FinderException("Erro ao validar pedido: " + e.getMessage());
			}
		}
	}
	
}
