package com.meldaria.model.apps.servico;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.OrdemServicoCVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

/**
 * Remote view of the service-order session facade. The facade keeps the order it last created or
 * read (its header and current item) until it is removed.
 */
public interface OrdemServicoSF extends EJBObject {

	/** Validates and creates a new order with its first item (the numbers in the value objects are ignored). */
	public void incluirOrdemDeServico(CabecalhoVO cabecalho, ItemVO item) throws AppException, RemoteException;

	/** Creates a new order with its first item from named values (codParc, codServ, codUsuario, ...). */
	public void incluirOrdemDeServico(Map params) throws AppException, RemoteException;

	/** Creates the order of a service-desk call from its criteria (column names, USERID, DATA_ATUAL). */
	public void incluirOrdemDeServicoAtendimento(Map criteria) throws AppException, RemoteException;

	/** Adds an item to the order given by "numOS" in the named values. */
	public void incluirItem(Map params) throws AppException, RemoteException;

	/** Validates and saves the header and one item of an existing order, closing the order when no item stays open. */
	public void alterarOrdemDeServico(CabecalhoVO cabecalho, ItemVO item) throws AppException, RemoteException;

	/** Reopens an item of the current order (and the order itself). */
	public void reabrirOrdemDeServico(int numItem) throws AppException, RemoteException;

	/** Reads an order with all its items and makes it the current one. */
	public OrdemServicoCVO getOrdemServico(int numOS) throws AppException, RemoteException;

	/** Reads an order and makes the given item the current one, locking the order's row when asked. */
	public OrdemServicoCVO getOrdemServico(int numOS, int numItem, boolean bloquear) throws AppException, RemoteException;

	public CabecalhoVO getCabecalhoCorrente() throws RemoteException;

	public ItemVO getItemCorrente() throws RemoteException;

	/** Situation (CODSIT) given to the items closed by the next changes. */
	public void setStatusFechamento(int status) throws RemoteException;

	/** Hands an open item over to another executor, keeping the previous one as its sender. */
	public void substituirExecutanteSubOS(ItemVO item, BigDecimal codExecutante) throws AppException, RemoteException;
}
