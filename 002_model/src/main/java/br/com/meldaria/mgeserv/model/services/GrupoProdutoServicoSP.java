/*
 * Remote EJB interface for two operations that each read their input from a ServiceContext and can
 * fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public interface GrupoProdutoServicoSP extends javax.ejb.EJBObject {

    public void salvaMetasGrupo(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

    public void validaMetasGrupo(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

}
