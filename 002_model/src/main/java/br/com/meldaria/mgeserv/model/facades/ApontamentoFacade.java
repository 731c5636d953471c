/*
 * Declares the remote operations of a module extending MGEModelModule: queries that return raw
 * Collections, a Map or an Apontamento from BigDecimal codes and Timestamp ranges, and writes
 * driven by Maps. Every method except pingModule declares MGEModelException alongside
 * RemoteException.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.mgeserv.model.utils.Apontamento;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public interface ApontamentoFacade extends MGEModelModule
{
  /**
   * Parameters are positional and unnamed, in the order BigDecimal, Timestamp, Timestamp, String,
   * Collection.
   */
  public abstract Collection getFinanceiroPorProjeto(BigDecimal paramBigDecimal, Timestamp paramTimestamp1, Timestamp paramTimestamp2, String paramString, Collection paramCollection)
    throws MGEModelException, RemoteException;

  public abstract void incluirAlterarApontamento(Map paramMap)
    throws MGEModelException, RemoteException;

  public abstract void excluirApontamento(Map paramMap)
    throws MGEModelException, RemoteException;

  /**
   * The two BigDecimal parameters share a type, as do the two Timestamps, so swapping either pair
   * still compiles but passes the wrong values.
   */
  public abstract Collection getApontamentosPorExecutante(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, Timestamp paramTimestamp1, Timestamp paramTimestamp2, String paramString)
    throws MGEModelException, RemoteException;

  public abstract Apontamento getApontamento(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2)
    throws MGEModelException, RemoteException;

  public abstract Collection getResumoExecutantesPorProjeto(BigDecimal paramBigDecimal1, Timestamp paramTimestamp1, Timestamp paramTimestamp2, BigDecimal paramBigDecimal2)
    throws MGEModelException, RemoteException;

  public abstract void confirmConfigApontamentos(Map paramMap)
    throws MGEModelException, RemoteException;

  /**
   * Returns a Map, and confirmConfigApontamentos takes one; the interface fixes neither keys nor
   * value types.
   */
  public abstract Map initializeConfigApontamentos()
    throws MGEModelException, RemoteException;

  public abstract void populateDSVApontamento()
    throws MGEModelException, RemoteException;

  /**
   * Declares only RemoteException, so callers need to handle nothing else here.
   */
  public abstract void pingModule()
    throws RemoteException;

  public abstract void alterarLiberacoes(Map paramMap1, Map paramMap2)
    throws MGEModelException, RemoteException;
}
