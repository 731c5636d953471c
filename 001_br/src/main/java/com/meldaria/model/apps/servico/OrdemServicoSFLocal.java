package com.meldaria.model.apps.servico;

import br.com.meldaria.mgeserv.model.utils.OSSignatureStatus;
import br.com.meldaria.modelcore.assinaturadigital.SignatureStamp;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBLocalObject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Local view of the service-order session facade: a partner's negotiations and the digital
 * signature of OS documents.
 */
public interface OrdemServicoSFLocal extends EJBLocalObject {

	/** The partner's negotiations ({@link com.meldaria.model.entities.vo.NegociacaoVO}): active contracts and projects. */
	public Collection getNegociacoes(int codParc) throws AppException;

	public void getStatusAssinatura(List<Long> transactionIds) throws AppException;

	public SignatureStamp getDetalhesAssinatura(HttpSession session, BigDecimal numOS, BigDecimal numItem) throws AppException;

	public void solicitarAssinatura(ServletContext servletContext, String mensagem, List<OSSignatureStatus> itens) throws AppException;

	public void revogarAssinatura(ServletContext servletContext, String mensagem, List<OSSignatureStatus> itens) throws AppException;
}
