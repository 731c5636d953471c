/*
 * Remote business contract for projects. It builds and synthesizes stage trees, adds, removes,
 * concludes and supplements stages, queries available orders, products, services and negotiations,
 * handles FAP requirements and team substitution, and exchanges trees with an external project
 * tool. Callers obtain it through ProjetoFacadeHome.create with an AuthenticationInfo. Most
 * methods report failures as MGEModelException, but getPedidosDisponiveis, getResumoProjetos and
 * montaArvoreEtapaProjeto declare AppException instead, so callers need both catch paths. Maps and
 * Collections are raw types, which leaves element types unchecked at compile time.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jdom.Document;

public interface ProjetoFacade extends MGEModelModule {
  public void pingModule() throws java.rmi.RemoteException;
  /**
   * Builds the stage tree from a project code. montaArvoreEtapaProjeto builds one from an org.jdom
   * Document instead.
   */
  public DefaultTreeNode montaArvoreEtapa(BigDecimal codigoProjeto) throws MGEModelException, java.rmi.RemoteException;
  public void sintetizaEtapa(BigDecimal codigoProjeto, BigDecimal codigoEtapa) throws MGEModelException, java.rmi.RemoteException;
  public Collection getPedidosDisponiveis(BigDecimal codParc) throws AppException, java.rmi.RemoteException;
  public Collection getResumoProjetos(Map idItem) throws AppException, java.rmi.RemoteException;
  /**
   * The Document parameter is named idItem, but its type is an org.jdom XML Document.
   */
  public DefaultTreeNode montaArvoreEtapaProjeto(Document idItem) throws AppException, java.rmi.RemoteException;
  public Collection getProdutosDisponiveis(BigDecimal codParc) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Takes a raw Collection and returns a single BigDecimal.
   */
  public BigDecimal incluirAlterarEtapa(Collection keys) throws MGEModelException, java.rmi.RemoteException;
  public void removerEtapa(BigDecimal codigoProjeto, BigDecimal codigoEtapa) throws MGEModelException, java.rmi.RemoteException;
  public void concluirEtapa(BigDecimal codigoProjeto, BigDecimal codigoEtapa) throws MGEModelException, java.rmi.RemoteException;
  /**
   * The supplement data arrives as a Map placed between the project code and the stage code.
   */
  public void suplementarEtapa(BigDecimal codigoProjeto, Map fieldsTGFFAP, BigDecimal codigoEtapa) throws MGEModelException, java.rmi.RemoteException;
  public Collection getEtapasSuplementaveis(BigDecimal codigoProjeto, BigDecimal codigoEtapa) throws MGEModelException, java.rmi.RemoteException;
  public Map getRequisitosFAP(BigDecimal codigoTipoProjeto, BigDecimal codigoProjeto) throws MGEModelException, java.rmi.RemoteException;
  public BigDecimal getTempoDisponivelPedido(BigDecimal idItem) throws MGEModelException, java.rmi.RemoteException;
  public Collection getServicoDisponiveis(BigDecimal codigoGrupoProduto, BigDecimal codigoTipoProjeto, BigDecimal codigoEmpresa, BigDecimal codigoParceiro) throws MGEModelException, java.rmi.RemoteException;
  /**
   * The one-argument overload filters by partner only, while the next adds a project code.
   */
  public Collection getNegociacoesDisponiveis(BigDecimal codigoParceiro) throws MGEModelException, java.rmi.RemoteException;
  public Collection getNegociacoesDisponiveis(BigDecimal codigoParceiro, BigDecimal codigoProjeto) throws MGEModelException, java.rmi.RemoteException;
  public Collection getSinteseEtapas(BigDecimal codigoProjeto) throws MGEModelException, java.rmi.RemoteException;
  /**
   * A separate variant of getSinteseEtapas over the same single project code.
   */
  public Collection getSinteseEtapasAnt(BigDecimal codigoProjeto) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Takes five BigDecimal codes in a fixed order: project, project stage, current partner,
   * substitute partner, then rule. Swapping any two still compiles.
   */
  public void substituirMembroEquipeProjeto(BigDecimal codigoProjeto, BigDecimal codigoEtapaProjeto, BigDecimal codigoParceiro, BigDecimal codigoParceiroSubstituito, BigDecimal codregra) throws MGEModelException, java.rmi.RemoteException;
  public Collection getColaboradoresSubstitutos(BigDecimal codigoParceiro, BigDecimal codigoProjeto, BigDecimal codigoEtapaProjeto) throws MGEModelException, java.rmi.RemoteException;
  public Map getRequisitosOS(BigDecimal codigoGrupoProduto, BigDecimal codigoTipoProjeto) throws MGEModelException, java.rmi.RemoteException;
  public Map getDetalhesRequisitoFAP(BigDecimal codigoFaP, BigDecimal codigoItemSolicitacao) throws MGEModelException, java.rmi.RemoteException;
  public String getNomeRequisito(BigDecimal codigoFaP, BigDecimal codigoItemSolicitacao) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Pushes a DefaultTreeNode for the given project. The tree shape matches what montaArvoreEtapa
   * returns.
   */
  public void sincronizarComProject(BigDecimal codigoProjeto, DefaultTreeNode treeNode) throws MGEModelException, java.rmi.RemoteException;
  public boolean fapPossuiRequisito(BigDecimal codigoFaP) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Returns the new FAP code, which the FAP-keyed queries here accept.
   */
  public BigDecimal incluirFap(Map fieldsTGFFAP) throws MGEModelException, java.rmi.RemoteException;
  public String exportFAPToProject(BigDecimal codigoFaP) throws MGEModelException, java.rmi.RemoteException;
}
