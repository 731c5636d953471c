/*
 * Remote business contract for service orders and their sales-side data. It covers creating or
 * updating orders and items, reopening, reclassifying items, status and reason lookups, SLA and
 * role checks, per-user parameters and scheduling queries. Callers obtain it through
 * OrdemServicoFacadeHome.create with an AuthenticationInfo. Every method declares RemoteException,
 * and every method but pingModule also declares MGEModelException for business failures. Maps and
 * Collections are raw types, so the compiler checks neither keys nor elements, and callers must
 * cast what they receive.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.mgeserv.model.utils.FiltroAgendamento;
import br.com.meldaria.mgeserv.model.utils.ListaAgendamento;
import br.com.meldaria.mgeserv.model.utils.TipoControle;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public interface OrdemServicoFacade extends MGEModelModule {
  /**
   * Declares no business exception, only RemoteException, so a failure here points to the remote
   * link rather than to order data.
   */
  public void pingModule() throws java.rmi.RemoteException;
  public void marcarPedidosComoNaoPendentes(Collection idOrdemServico) throws MGEModelException, java.rmi.RemoteException;
  public BigDecimal incluirAlterarProdutosPreVenda(Map values, Map fields) throws MGEModelException, java.rmi.RemoteException;
  public Collection getMotivos() throws MGEModelException, java.rmi.RemoteException;
  public void removerOrdemServicoPreVenda(BigDecimal idItem) throws MGEModelException, java.rmi.RemoteException;
  public Collection getSituacaoSubOs() throws MGEModelException, java.rmi.RemoteException;
  public Collection reclassificarItensOS(Collection requisicao, BigDecimal atualNroUnico, String abaPedido) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Takes the order number and a reason number; both are BigDecimal keys, not objects.
   */
  public void reabrirOrdemServico(BigDecimal nroUnicoOS, BigDecimal nroUnicoMotivo) throws MGEModelException, java.rmi.RemoteException;
  public Map calcularResultadoOSPedido(BigDecimal nroUnicoOS) throws MGEModelException, java.rmi.RemoteException;
  public BigDecimal incluirAlterarItemOrdemServico(Map values, Map fields) throws MGEModelException, java.rmi.RemoteException;
  /**
   * This is the shortest of three overloads and takes only the order fields and the log fields.
   * The longer forms add a pedido field Map and then a codTipoOper, and all three return a Map.
   */
  public Map incluirAlterarOrdemServico(Map fieldsOS, Map fieldsLog) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Same as the two-map form plus a third raw Map of pedido fields.
   */
  public Map incluirAlterarOrdemServico(Map fieldsOS, Map fieldsLog, Map fieldsPedido) throws MGEModelException, java.rmi.RemoteException;
  /**
   * The widest form: codTipoOper is passed after the three field maps.
   */
  public Map incluirAlterarOrdemServico(Map fieldsOS, Map fieldsLog, Map fieldsPedido, BigDecimal codTipoOper) throws MGEModelException, java.rmi.RemoteException;
  public TipoControle getTipoControlePorProduto(BigDecimal codigoProduto) throws MGEModelException, java.rmi.RemoteException;
  public Collection getStatusServico(BigDecimal codServico) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Returns nothing, so a failed check can only be reported by throwing MGEModelException.
   */
  public void validaAlteracaoGerenteConta(BigDecimal CodCencus, BigDecimal CodParc) throws MGEModelException, java.rmi.RemoteException;
  public Map getStatusServicoAsMap(BigDecimal codServico) throws MGEModelException, java.rmi.RemoteException;
  public Map getMotivosServicoAsMap(BigDecimal codServico) throws MGEModelException, java.rmi.RemoteException;
  public boolean contratoTemSLA(BigDecimal codigoContrato) throws MGEModelException, java.rmi.RemoteException;
  public boolean ordemServicoTemSLA(BigDecimal codigoOS) throws MGEModelException, java.rmi.RemoteException;
  public boolean ehGerenteServicos(BigDecimal codUsu) throws MGEModelException, java.rmi.RemoteException;
  public void populateDsvRelUsuarios(BigDecimal codUsuArquivar) throws MGEModelException, java.rmi.RemoteException;
  public Map getParametrosUsuario(BigDecimal codigoUsuario) throws MGEModelException, java.rmi.RemoteException;
  /**
   * Takes the parameter Map first and the user code second, pairing with getParametrosUsuario's
   * Map result.
   */
  public void setParametrosUsuario(Map usuarioParam, BigDecimal codigoUsuario) throws MGEModelException, java.rmi.RemoteException;
  public Collection getMotivosServico(BigDecimal codServico) throws MGEModelException, java.rmi.RemoteException;
  public String getArquivosNotificacao(Collection atributos) throws MGEModelException, java.rmi.RemoteException;
  public ListaAgendamento getAgendamentos(FiltroAgendamento filtro) throws MGEModelException, java.rmi.RemoteException;
  /**
   * The only method here that also declares java.lang.Exception, so callers must handle or rethrow
   * the general type.
   */
  public DefaultTreeNode getTreeVendedores(BigDecimal codigoEmpresa) throws MGEModelException, java.lang.Exception, java.rmi.RemoteException;
  public BigDecimal criarParceiroProspect(BigDecimal codParcProspect) throws MGEModelException, java.rmi.RemoteException;
  public boolean topAlteraPedidoParaNaoPendente(BigDecimal codigoTop) throws MGEModelException, java.rmi.RemoteException;
  public void alterarDataValidade(Collection itens, Timestamp data) throws MGEModelException, java.rmi.RemoteException;
  public boolean temSubOSAberta(BigDecimal codOrdemServico, BigDecimal codParc) throws MGEModelException, java.rmi.RemoteException;
}
