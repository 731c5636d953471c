/*
 * Declares the remote business interface of an EJB 2.x session component. Clients obtain it from
 * ProjetoSPHome.create(), and the container forwards their calls to a ProjetoSPSession instance,
 * which extends ProjetoSPBean. Apart from six methods with typed parameters, every method takes
 * one ServiceContext and returns void, so anything it produces reaches the caller only through
 * that context or through lasting side effects. Because the interface extends EJBObject, every
 * method declares RemoteException, which callers must handle alongside the model or general
 * exceptions also listed.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

import org.jdom.Document;

/**
 * The container routes each remote call to the bean method with the same name and parameter types.
 * A signature changed here must therefore be changed identically in ProjetoSPBean, and new methods
 * need a matching public implementation there.
 */
public interface ProjetoSP
  extends EJBObject
{
  /**
   * Methods that declare MGEModelException let callers catch one model-level failure type. The
   * request data and any response travel in the ServiceContext, since nothing is returned.
   */
  public abstract void lancarOSEtapas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void autorizarServicoExecutante(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getInfoStatusMotivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getInfoLancamentoOS(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * From here on several methods declare plain Exception instead of MGEModelException, which
   * obliges callers to catch any checked exception, not just the model one.
   */
  public abstract void getInfoServicoExecutante(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getCamposCalculadosPorEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getColaboradoresSubstitutos(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getEtapasRequisito(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getEtapasSemRequisito(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getEtapasSuplementaveis(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getFuncoesDisponiveisProjeto(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getHistoricoStatus(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getMembrosEquipeDisponiveisEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getMembrosEquipeEtapas(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void incluirAlterarEtapas(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getModelosProjetosAtivos(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getMotivosOS(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getNegociacoesDisponiveis(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getOSPorProjeto(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getOpcoesFiltroEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getPedidosDisponiveis(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getPedidosDisponiveisPorParceiro(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  /**
   * Returns ProjetoSPBean.PeriodoProjeto, a type nested inside the bean class, so remote clients
   * need that class available. Over a remote call the returned value must be serializable. The raw
   * Collection parameter leaves its element type unchecked by the compiler.
   */
  public abstract ProjetoSPBean.PeriodoProjeto getPeriodoProjeto(Collection paramCollection)
    throws RemoteException;

  public abstract void getProdutos(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getProdutosDisponiveis(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getRequisitos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getRequisitosFAP(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getServicosDisponiveis(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getSinteseEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  /**
   * Takes a bare BigDecimal key instead of a ServiceContext and returns a raw Collection, so
   * callers must cast its elements themselves and the compiler cannot check them.
   */
  public abstract Collection getSinteseEtapas(BigDecimal paramBigDecimal)
    throws MGEModelException, RemoteException;

  public abstract void getStatusOS(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getTempoDisponivelPedido(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  /**
   * Unlike the ServiceContext methods, this receives an AuthenticationInfo, a raw Map, a raw
   * Collection and a JDOM Document as separate arguments and returns a BigDecimal. The Map keys
   * and the Collection elements are untyped, so mismatches are not caught at compile time.
   */
  public abstract BigDecimal incluirProjeto(AuthenticationInfo paramAuthenticationInfo, Map paramMap, Collection paramCollection, Document paramDocument)
    throws Exception, RemoteException;

  public abstract void lancarOSEquipeFAP(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  /**
   * Builds and returns a DefaultTreeNode from a JDOM Document. It declares AppException rather
   * than MGEModelException, so callers must handle that type in addition to RemoteException.
   */
  public abstract DefaultTreeNode montaArvoreEtapaProjeto(Document paramDocument)
    throws AppException, RemoteException;

  public abstract void removeEtapaPredecessora(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void removeMembroEquipeEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvaLinhaBase(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void adicionarMembrosEquipeEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvaMembrosEquipeEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvaOrdemEtapas(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvaPredecessoras(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  /**
   * Takes a BigDecimal key and a JDOM Document and returns nothing, so callers see only its side
   * effects or a thrown exception.
   */
  public abstract void sincronizaComProject(BigDecimal paramBigDecimal, Document paramDocument)
    throws Exception, RemoteException;

  public abstract void substituirMembroEquipeProjeto(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void suplementarEtapa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void checarPedidoHoras(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void checarPedidoDU(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void alterarMembroPrincipalEtapa(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void desfazerSuplementacoes(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void deletaLinhaBase(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvarCronogramaEtapas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void carregarEtapasGraficoGantt(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void vincularEtapasAoRequisito(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void desvincularEtapaDoRequisito(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void comparaLinhaBase(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Returns raw bytes rather than a Document, leaving the caller to decide how to store or send
   * them; the signature does not rule out a null or empty array.
   */
  public abstract byte[] exportFAPtoProject(BigDecimal paramBigDecimal)
    throws Exception, RemoteException;

  public abstract void geraRequisicoes(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getCamposCalculados(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void copiarColar(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void carregarHistoricoAlteracao(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
}
