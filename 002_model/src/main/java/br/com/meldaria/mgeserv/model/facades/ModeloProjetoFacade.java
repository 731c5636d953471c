/*
 * Remote business contract for project model stages: saving and removing stages, building a stage
 * tree as a Map, and computing totals of hours and values. Instances come from
 * ModeloProjetoFacadeHome.create with an AuthenticationInfo.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public interface ModeloProjetoFacade extends MGEModelModule {
  public void pingModule() throws java.rmi.RemoteException;
  public void incluirAlterarModeloEtapa(Collection etapas) throws MGEModelException, java.rmi.RemoteException;
  public void removerModeloEtapa(BigDecimal codModelo, BigDecimal codEtapa) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Unlike its neighbours, this method declares plain Exception. The int marks the child index to
   * start from inside nodePai, and the BigDecimal result is passed back to the caller.
   */
  public BigDecimal calculaValorTotalNodePai(DefaultTreeNode nodePai, int indiceInicio, BigDecimal horaEstimada) throws Exception, java.rmi.RemoteException;
  public String calculateTotalHorasEtapa(BigDecimal codEtapa) throws Exception, java.rmi.RemoteException;
  public Map montaArvoreModeloEtapa(BigDecimal codModelo) throws MGEModelException, java.rmi.RemoteException;
}
