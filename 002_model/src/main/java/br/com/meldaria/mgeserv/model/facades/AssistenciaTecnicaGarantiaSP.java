/*
 * Declares twelve remote operations, each taking only a ServiceContext, returning void and
 * declaring MGEModelException and RemoteException. Because nothing is returned, any input and
 * output of a call can travel only through the ServiceContext or through side effects. The
 * signatures alone do not fix what each method reads from or writes to the context.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AssistenciaTecnicaGarantiaSP extends EJBObject {

	void getVendedorUsuLogado(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getParceiroAtendido(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getRelatorios(ServiceContext ctx) throws MGEModelException, RemoteException;

	void incluirAlterarCabecalhoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	void incluirAlterarItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	void inicializaProdutoItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	void excluirItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	void excluirNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * aprovarOrcamento and desaprovarOrcamento have identical signatures, so only the method name
	 * tells the two calls apart.
	 */
	void aprovarOrcamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	void desaprovarOrcamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void getInfoCamposItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;
}
