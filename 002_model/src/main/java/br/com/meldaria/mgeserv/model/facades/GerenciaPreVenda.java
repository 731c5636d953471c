/*
 * Declares remote operations that build filter criteria as EntityDAO.CompiledCriteria and return
 * Maps or a JDOM Element. They take filter Maps, stage and situation Collections, and a BigDecimal
 * user code, while getStatusPreVenda works only through a ServiceContext.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

import org.jdom.Element;

public interface GerenciaPreVenda extends EJBObject {
	EntityDAO.CompiledCriteria buscaCriteriosFiltro(BigDecimal codUsuario, Map filtros, Collection etapas)
			throws MGEModelException, RemoteException;

	void getStatusPreVenda(ServiceContext ctx) throws MGEModelException, RemoteException;

	Map getFunilVendas(Timestamp dtIni, Timestamp dtFim, Collection etapas, Map filtros, Collection situacoes,
			BigDecimal codUsuario) throws MGEModelException, RemoteException;

	/**
	 * Adds String tipo as the third parameter, and this overload takes seven arguments against six
	 * for the other, so argument count picks the variant.
	 */
	Map getFunilVendas(Timestamp dtIni, Timestamp dtFim, String tipo, Collection etapas, Map filtros,
			Collection situacoes, BigDecimal codUsuario) throws MGEModelException, RemoteException;

	Element getNegociacoesEmAndamento(Collection etapas, Map configJanela, Map filtros, Collection situacoes,
			BigDecimal codUsuario) throws MGEModelException, RemoteException;

	Map getResumoExecucaoPreVenda(Map rs, Collection resultados, Collection medias, BigDecimal indicarValor)
			throws MGEModelException, RemoteException;

	/**
	 * The two overloads differ in the type of indicarValor (BigDecimal versus boolean) and in the
	 * position of medias, so arguments for one cannot be passed to the other in the same order.
	 */
	Map getResumoExecucaoPreVenda(Map rs, Collection resultados, boolean indicarValor, Collection medias,
			BigDecimal vendedor) throws MGEModelException, RemoteException;
}
