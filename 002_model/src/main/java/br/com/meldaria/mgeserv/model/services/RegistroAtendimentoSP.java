/*
 * Remote interface with eight operations for opening an OS. Each takes only a ServiceContext and
 * returns void, so request data and any reply travel through that context. Failures reach the
 * caller as MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Contém os métodos responsáveis para prover e salvar as informações de abertura de uma OS.
 */
public interface RegistroAtendimentoSP extends EJBObject {
    /**
     * Every method here stands alone; the interface imposes no order in which they must be called.
     */
    public void getContatos(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void getProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void getContratos(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void getProblemaPadrao(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void getServicos(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void getProblemaOS(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void lancarOS(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void incluirAnexoOS(ServiceContext ctx) throws MGEModelException, RemoteException;
}
