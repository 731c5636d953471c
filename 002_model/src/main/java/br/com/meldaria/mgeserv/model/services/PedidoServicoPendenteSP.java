package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the pending service orders service. Input and output travel in the
 * ServiceContext.
 */
public interface PedidoServicoPendenteSP extends EJBObject {

	public void alterarDataValidade(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void calcularResultadoOSPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void marcarPedidosComoNaoPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

}
