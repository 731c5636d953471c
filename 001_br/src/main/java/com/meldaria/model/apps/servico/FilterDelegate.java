/*
 * Client-side wrapper over the FilterManager service that performs per-form filter operations on
 * behalf of one user. The user code is fixed at construction and passed into every call except
 * getDefinicaoDeFiltros. Each method looks the manager up again through ServiceLocator and
 * delegates a single call. An AppException is rethrown as is, while any other Throwable, errors
 * included, is wrapped in a new AppException, so callers handle only that one checked type.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.filter.client.Filter;
import com.meldaria.filter.client.FilterDescriptor;
import com.meldaria.filter.client.FilterEntity;
import com.meldaria.filter.client.FilterManager;
import com.meldaria.util.ServiceLocator;

/**
 * Classe delegate para os serviços de filtros
 */
public class FilterDelegate implements java.io.Serializable {
	
	/**
	 * User code sent with each per-user manager call; it is the only state, so a serialized
	 * delegate carries no manager reference.
	 */
	private int usuarioLogado;
	
	
	public FilterDelegate(int usuarioLogado) {
		this.usuarioLogado = usuarioLogado;
	}
	
	
	/**
	 * Fetches the filter definition for a form; unlike the other methods, it sends no user code to
	 * the manager.
	 */
	public FilterEntity getDefinicaoDeFiltros(String nomeForm) throws AppException {
		FilterManager filterManager = null;
		FilterEntity entity = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			entity = filterManager.getFilterEntity(nomeForm);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return entity;
	}
	
	
	/**
	 * Returns the expression of the filter at indiceFiltro for this user; if the manager returns
	 * null, the NullPointerException from getExpression is wrapped as AppException.
	 */
	public String getExpressaoFiltro(String nomeForm, int indiceFiltro) throws AppException {
		FilterManager filterManager = null;
		String expressao = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			Filter filter = filterManager.getFilter(nomeForm, indiceFiltro, this.usuarioLogado);
			expressao = filter.getExpression();
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return expressao;
	}
	
	
	/**
	 * Returns the manager's descriptor of the current filter for this form and user.
	 */
	public FilterDescriptor getFiltroCorrente(String nomeForm) throws AppException {
		FilterManager filterManager = null;
		FilterDescriptor descriptor = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			descriptor = filterManager.getCurrentFilterDescriptor(nomeForm, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return descriptor;
	}
	
	
	/**
	 * Returns the manager's collection of filters for the form and user, unchanged.
	 */
	public java.util.Collection getFiltrosDisponiveis(String nomeForm) throws AppException {
		FilterManager filterManager = null;
		java.util.Collection result = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			result = filterManager.getAllFilters(nomeForm, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return result;
	}
	
	
	/**
	 * Returns the manager's collection of variables for the form's current filter and this user.
	 */
	public java.util.Collection getVariaveisDoFiltroCorrente(String nomeForm) throws AppException {
		FilterManager filterManager = null;
		java.util.Collection result = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			result = filterManager.getCurrentFilterVariables(nomeForm, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return result;
	}
	
	
	public FilterDescriptor adicionarFiltro(String nomeForm, String nomeFiltro, String expressao) throws AppException {
		FilterManager filterManager = null;
		FilterDescriptor descriptor = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
            // Builds a new Filter named nomeFiltro with the given expression before handing it to
            // the manager, which returns its descriptor.
            Filter filter = new Filter(nomeFiltro);
			filter.setExpression(expressao);			
			descriptor = filterManager.addFilter(nomeForm, this.usuarioLogado, filter);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return descriptor;
	}
	
	
	/**
	 * Passes filterData through unchanged; only the manager interprets its keys.
	 */
	public void alterarFiltro(String nomeForm, int indiceFiltro, java.util.Map filterData) throws AppException {
		FilterManager filterManager = null;

		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			filterManager.alterFilter(nomeForm, indiceFiltro, this.usuarioLogado, filterData);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
	}
	
	
	/**
	 * Sends both the form variables and the filter variables with the user code and returns the
	 * manager's result collection.
	 */
	public java.util.Collection aplicarFiltroCorrente(String nomeForm, java.util.HashMap variaveisDoForm,
					java.util.ArrayList variaveisDeFiltro) throws AppException {
		FilterManager filterManager = null;
		java.util.Collection result = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			result = filterManager.applyFilter(nomeForm, this.usuarioLogado, variaveisDoForm, variaveisDeFiltro);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
		
		return result;
	}
	
	
	/**
	 * Makes the filter at indiceFiltro the active one for this user and form.
	 */
	public void ativarFiltro(String nomeForm, int indiceFiltro) throws AppException {
		FilterManager filterManager = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			filterManager.makeActive(nomeForm, indiceFiltro, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
	}
	
	
	/**
	 * Needs no index: it acts on whichever filter is current for the form and user.
	 */
	public void desativarFiltroCorrente(String nomeForm) throws AppException {
		FilterManager filterManager = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			filterManager.desactiveFilter(nomeForm, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
	}
	
	
	/**
	 * Removes the filter at indiceFiltro for this user.
	 */
	public void removerFiltro(String nomeForm, int indiceFiltro) throws AppException {
		FilterManager filterManager = null;
		
		try {
			filterManager = (FilterManager) ServiceLocator.getHome("FilterManager", FilterManager.class);
			filterManager.removeFilter(nomeForm, indiceFiltro, this.usuarioLogado);
		} catch(Throwable e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw new AppException(e);
		}
	}
	
}
