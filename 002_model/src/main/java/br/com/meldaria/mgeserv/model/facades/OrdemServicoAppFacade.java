/*
 * Remote EJB exposing two lookups. Each takes a routine name and returns field metadata as a raw
 * Map, reporting business failures as MGEModelException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.Map;

import javax.ejb.EJBObject;

public interface OrdemServicoAppFacade extends EJBObject {
  public Map getFieldsMetadataByName(String nomeRotina) throws MGEModelException, java.rmi.RemoteException;
  public Map getFieldMetadata(String nomeRotina) throws MGEModelException, java.rmi.RemoteException;
}
