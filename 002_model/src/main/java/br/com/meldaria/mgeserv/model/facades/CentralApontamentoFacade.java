/*
 * Declares remote operations that exchange JDOM Element trees alongside typed BigDecimal,
 * Timestamp, Map and Collection calls. Five methods declare plain Exception instead of
 * MGEModelException, so callers of those must catch Exception broadly, while the rest declare
 * MGEModelException. Logging comes in a pair: registraLogEnvio takes a DynamicVO, and
 * registraLogRecebido returns one.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBObject;

import org.jdom.Element;

public interface CentralApontamentoFacade extends EJBObject
{
  /**
   * Declares Exception, so any checked exception may propagate. This method and
   * desvincularProducoes take the same Element type, and the signature enforces no element shape.
   */
  public abstract void vincularProducoes(Element paramElement)
    throws Exception, RemoteException;

  public abstract void aplicarFormula(Collection paramCollection, BigDecimal paramBigDecimal)
    throws MGEModelException, RemoteException;

  public abstract void adicionarRetencoes(BigDecimal paramBigDecimal)
    throws Exception, RemoteException;

  public abstract void desvincularProducoes(Element paramElement)
    throws Exception, RemoteException;

  /**
   * Returns a JDOM Element, whereas getServicos, which takes the same two BigDecimal parameters,
   * returns a Collection.
   */
  public abstract Element getProducoes(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2)
    throws Exception, RemoteException;

  public abstract Collection getServicos(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2)
    throws MGEModelException, RemoteException;

  public abstract Map getEquipePorProjetoData(BigDecimal paramBigDecimal1, Timestamp paramTimestamp, BigDecimal paramBigDecimal2)
    throws MGEModelException, RemoteException;

  /**
   * Two unnamed BigDecimal codes followed by a Timestamp pair, so argument order is the only thing
   * distinguishing them.
   */
  public abstract Collection getAfastamentoMembro(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, Timestamp paramTimestamp1, Timestamp paramTimestamp2)
    throws MGEModelException, RemoteException;

  public abstract BigDecimal getContratoPorProjeto(BigDecimal paramBigDecimal)
    throws MGEModelException, RemoteException;

  public abstract void recalcularResumoFaturamento(BigDecimal paramBigDecimal)
    throws Exception, RemoteException;

  /**
   * Returns a primitive boolean, so there is no null result to handle.
   */
  public abstract boolean isApontamentoJaFaturado(BigDecimal paramBigDecimal)
    throws MGEModelException, RemoteException;

  public abstract Collection getApontamentosRelacionados(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2)
    throws MGEModelException, RemoteException;

  public abstract void adicionaServicoApontamento(Element paramElement, AuthenticationInfo paramAuthenticationInfo)
    throws MGEModelException, RemoteException;

  public abstract void registraLogEnvio(DynamicVO paramDynamicVO, BigDecimal paramBigDecimal)
    throws MGEModelException, RemoteException;

  /**
   * Overloaded with a variant that also takes a Collection, and the two are chosen by argument
   * count.
   */
  public abstract void incluirAlterarServicosRM(Map paramMap)
    throws MGEModelException, RemoteException;

  public abstract void incluirAlterarServicosRM(Map paramMap, Collection paramCollection)
      throws MGEModelException, RemoteException;
  
  public abstract void removerServicosRM(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, Collection paramCollection)
    throws MGEModelException, RemoteException;

  /**
   * The returned DynamicVO has the same type that registraLogEnvio accepts.
   */
  public abstract DynamicVO registraLogRecebido(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, BigDecimal paramBigDecimal3, Timestamp paramTimestamp)
    throws MGEModelException, RemoteException;

  /**
   * Takes and returns a JDOM Element and requires an AuthenticationInfo, as
   * adicionaServicoApontamento also does.
   */
  public abstract Element receberApontamento(Element paramElement, AuthenticationInfo paramAuthenticationInfo)
    throws MGEModelException, RemoteException;
}
