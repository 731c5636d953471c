/*
 * Remote EJB interface with five operations. Each one takes a ServiceContext and declares
 * MGEModelException and RemoteException. Every method is void, so none returns a value directly to
 * the caller.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public interface LicencaMeldariaSP extends javax.ejb.EJBObject {

    public void gerarLicencaParaDownload(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

    public void gerarLicencaParaEmail(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

    public void getEmailParceiro(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

    public void getMensagemPadrao(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;

    public void getInformacoesAdicionais(ServiceContext p_ctx)
            throws MGEModelException, java.rmi.RemoteException;
}
