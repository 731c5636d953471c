/*
 * Persists contracts in table TCSCON and runs JDBC queries and updates on related tables for
 * contract products, occurrences, vehicle accessories and vehicle–module links. The bean pairs
 * each public DBColumn field with a static DBColumnMetaData descriptor; init() allocates the
 * columns and beforeDestroy() releases them, while RuntimeMetaData is held in one static field
 * shared by all instances. The finders build WHERE fragments and pass them to the inherited
 * findAll, findPrimaryKey or genericFinder. The home methods each open a connection from the base
 * class, run their statements, and release it through closeResources in a finally block. The two
 * identification methods first take a TXLock resource named after the method and order number,
 * then validate and write rows on that one connection, resolving plates through getCodVeiculo on
 * the same connection.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.PreparedStatementParameterFiller;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.ContratoPK;
import com.meldaria.model.entities.pk.ItemPedidoPK;
import com.meldaria.model.entities.vo.ContratoVO;
import com.meldaria.model.entities.vo.ItemPedidoVO;
import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Abstract DAO-backed entity bean for TCSCON; every mapXxx field below is built in init() from the
 * metaXxx descriptor of the same suffix, so adding a column means adding the field, the
 * descriptor, the allocation in init() and the null assignment in beforeDestroy().
 */
@Deprecated
public abstract class ContratoBean extends AbstractDAO
{
  //[INICIO] mapeamento

  public DBColumn mapNumContrato;
  public DBColumn mapDtContrato;
  public DBColumn mapCodEmp;
  public DBColumn mapCodParc;
  public DBColumn mapCodParcSec;
  public DBColumn mapCodContato;
  public DBColumn mapCodImplant;
  public DBColumn mapCodUsu;
  public DBColumn mapCodNat;
  public DBColumn mapDescrNat;
  public DBColumn mapCodMonMeldaria;
  public DBColumn mapObservacoes;
  public DBColumn mapTipoContrato;
  public DBColumn mapAtivo;
  public DBColumn mapCodProj;
  public DBColumn mapDtBaseReaj;
  public DBColumn mapFreqVisitas;
  public DBColumn mapAmbiente;
  public DBColumn mapCodCenCus;
  public DBColumn mapDuracao;
  public DBColumn mapDtTermino;

  /**
   * Static, so one RuntimeMetaData is shared by every instance of the bean; it is written by
   * setRuntimeMetaData and read by getRuntimeMetaData, and the last value set wins.
   */
  private static RuntimeMetaData runtime = null;

  /**
   * Descriptors are static and shared by all instances; each one fixes the Java type its column
   * uses: BigDecimal for numeric codes, Timestamp for dates and String for text.
   */
  static DBColumnMetaData metaNumContrato  = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaDtContrato = new DBColumnMetaData(Timestamp.class);
  static DBColumnMetaData metaCodEmp = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodParc = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodParcSec = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodContato = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodImplant = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodUsu = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodNat = new DBColumnMetaData(BigDecimal.class);
  /**
   * Unlike the other descriptors, this one also receives the table name TGFNAT, the same table
   * that the static block names as the foreign-key target of metaCodNat.
   */
  static DBColumnMetaData metaDescrNat = new DBColumnMetaData("TGFNAT",String.class);
  static DBColumnMetaData metaCodMonMeldaria = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaObservacoes = new DBColumnMetaData(String.class);
  static DBColumnMetaData metaTipoContrato = new DBColumnMetaData(String.class);
  static DBColumnMetaData metaCodProj = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaAtivo = new DBColumnMetaData(String.class);
  static DBColumnMetaData metaDtBaseReaj = new DBColumnMetaData(Timestamp.class);
  static DBColumnMetaData metaFreqVisitas = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaCodCenCus = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaAmbiente = new DBColumnMetaData(String.class);
  static DBColumnMetaData metaDuracao = new DBColumnMetaData(BigDecimal.class);
  static DBColumnMetaData metaDtTermino = new DBColumnMetaData(Timestamp.class);

  static
  {
    // NUMCONTRATO gets primary-key role 0, which matches buildPrimaryKey reading row[0] as the
    // contract number.
    metaNumContrato.setPKRole(0);

  	// declara NATUREZA como foreign key
    metaCodNat.setForeignKeyRole("TGFNAT", 0);
  }
  //[FIM] mapeamento

  public ContratoBean()
  {
    // The table name given here must match the TCSCON prefix that the finder WHERE fragments use
    // to qualify columns.
    super("TCSCON");
    super.setWriteConsole(true);
  }

  @Override
  public void setEntityContext(EntityContext ctx)
    throws EJBException
  {
    super.setEntityContext(ctx);
  }

  /**
   * Any exception from buildValueObject is discarded and null is returned, so callers must check
   * for null rather than expect an exception.
   */
  public GenericVO getValueObject()
  {
     ContratoVO vo = null;

     try
     {
        vo = (ContratoVO) super.buildValueObject(ContratoVO.class);
     }
     catch (Exception e) {}

     return vo;
  }

  /**
   * Same as getValueObject, but builds whatever value-object class the caller passes; the result
   * is null on any failure.
   */
  public GenericVO getValueObjectByType(Class classVO)
  {
     GenericVO vo = null;

     try
     {
        vo = super.buildValueObject(classVO);
     }
     catch (Exception e) {}

     return vo;
  }

  /**
   * Poe os mapeamentos para null facilitando assim o trabalho da garbage collector.
  */
  public void beforeDestroy()
  {
       // destroi mapeamento
    mapNumContrato  = null;
    mapDtContrato = null;
    mapCodEmp = null;
    mapCodParc = null;
    mapCodParcSec = null;
    mapCodContato = null;
    mapCodImplant = null;
    mapCodUsu = null;
    mapCodNat = null;
    mapDescrNat = null;
    mapCodMonMeldaria = null;
    mapObservacoes = null;
    mapTipoContrato = null;
    mapAtivo = null;
    mapCodProj = null;
    mapDtBaseReaj = null;
    mapFreqVisitas = null;
    mapAmbiente = null;
    mapCodCenCus = null;
    mapDuracao = null;
    mapDtTermino = null;
  }

  /**
   * row[0] holds the primary-key column declared with role 0; intValue drops any fraction and
   * wraps values outside int range, so a BigDecimal of 1234 yields ContratoPK(1234).
   */
  public GenericPK buildPrimaryKey(Object[] row)
  {
    return new ContratoPK(((BigDecimal) row[0]).intValue());
  }

  @Override
  public void ejbActivate() throws EJBException
  {
    super.ejbActivate();
  }

  public Collection ejbFindAll() throws FinderException
  {
    return super.findAllImpl();
  }

  /**
   * Finds contracts of one partner, optionally as secondary partner and within a cost-center
   * subtree. With secundario=false and codCenCus null the clause is just "TCSCON.CODPARC = ?" with
   * one bound value. With secundario=true the same codParc is bound twice, once for each partner
   * column. Any exception is printed and turned into an empty list, so callers see a failure the
   * same way as no match.
   */
  public Collection ejbFindByParceiro(int codParc, boolean secundario, BigDecimal codCenCus) throws FinderException
  {
   Collection c = null;

   try
   {
    Collection params = new ArrayList();
    StringBuffer buf = new StringBuffer();

    if (secundario)
    {
      buf.append("(TCSCON.CODPARC = ? OR TCSCON.CODPARCSEC = ?)");
      params.add(BigDecimalUtil.valueOf(codParc));
      params.add(BigDecimalUtil.valueOf(codParc));
    }
    else
    {
      buf.append("TCSCON.CODPARC = ?");
      params.add(BigDecimalUtil.valueOf(codParc));
    }

    // The cost-center filter is a half-open range from codCenCus up to, but not including, the
    // value from CentroResultadoUtils.getProximoNivelCR; a null, zero or negative codCenCus skips
    // the filter entirely.
    if ((codCenCus != null) && (codCenCus.intValue() > 0))
    {
      buf.append(" AND (TCSCON.CODCENCUS >= ? AND TCSCON.CODCENCUS < ?)");
      params.add(codCenCus);
      params.add(CentroResultadoUtils.getProximoNivelCR(codCenCus));
    }


    // findAll supplies the index of the first placeholder of this fragment, and the filler binds
    // params in insertion order from there, so the order of params.add calls must match the order
    // of the ? marks in buf.
    c = this.findAll(buf.toString(), new PreparedStatementParameterFiller()
    {
      public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception
      {
        Iterator ite = params.iterator();
        while (ite.hasNext())
          pstm.setObject(paramIndex++,ite.next());
      }
    });
   }
   catch(Exception e)
   {
    e.printStackTrace();
    c = new ArrayList();
   }

    return c;
  }

  public Collection ejbFindByParceiroContrato(int codParc, int numContrato) throws FinderException
  {
    Collection c = null;
    try
    {
      // Both ints are concatenated into the clause; because NUMCONTRATO is the primary key, the
      // result holds at most one contract, and it is empty when that contract belongs to another
      // partner or when the query fails.
      c = this.findAll("TCSCON.CODPARC = " + codParc + " AND TCSCON.NUMCONTRATO = " + numContrato);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      c = new ArrayList();
    }

    return c;
  }

  public Collection ejbFindByParceiroSecundarioContrato(int codParc, int numContrato) throws FinderException
  {
    Collection c = null;
    try
    {
      // Same as ejbFindByParceiroContrato, but it matches the partner against CODPARCSEC, so a
      // contract is found only when codParc is its secondary partner.
      c = this.findAll("TCSCON.CODPARCSEC = " + codParc + " AND TCSCON.NUMCONTRATO = " + numContrato);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      c = new ArrayList();
    }

    return c;
  }

  /**
   * A missing key and a DAOException both surface as ObjectNotFoundException; only the message
   * tells them apart.
   */
  public ContratoPK ejbFindByPrimaryKey(ContratoPK pk) throws FinderException
  {
    try
    {
      if (!super.findPrimaryKey(pk))
      {
        throw new ObjectNotFoundException("Contrato - Primary-key não encontrada." + pk.toString());
      }
    }
    catch (DAOException e)
    {
      e.printStackTrace();
      throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
    }

    return pk;
  }

  /**
   * Passes the caller's WHERE fragment and positional parameters straight to the base class's
   * genericFinder.
   */
  public Collection ejbFindGeneric(String where, Object[] params) throws FinderException
  {
    return super.genericFinder(where, params);
  }

  /**
   * Verifica se o contrato está ativo.
   * @param numContrato Numero do contrato.
   * @param dataOco Data da ocorrência.
   * @return <tt>true</tt> se o contrato está ativo (Tem algum PSC ativo ou bonificado
   * ou tem uma ocorrência de liberação na data) ou em caso de erro, <tt>false</tt> caso contrário.
   */
  public boolean ejbHomeContratoAtivo(int numContrato, Timestamp dataOco)
  {
    // lastSql always holds the statement prepared most recently, so the catch block logs whichever
    // of the two queries failed.
    Connection c = null;
    PreparedStatement pstm = null;
    ResultSet rset = null;
    String lastSql = null;

    try
    {
      c = super.getConnection();

      StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSPSC PSC WHERE PSC.NUMCONTRATO = ? AND PSC.SITPROD IN ('A','B')");

      lastSql = buf.toString();
      pstm = c.prepareStatement(lastSql);
      pstm.setInt(1, numContrato);
      rset = pstm.executeQuery();
      // The occurrence query runs only when no TCSPSC row has SITPROD 'A' or 'B'; returning here
      // still runs the finally block.
      if (rset.next()) return true;

      buf = new StringBuffer("SELECT DISTINCT 1 FROM TCSOCC OCC, TCSOCO OCO WHERE OCC.NUMCONTRATO = ?");
      buf.append(" AND OCC.DTOCOR = ?");
      buf.append(" AND OCC.CODOCOR = OCO.CODOCOR AND OCO.SITPROD = 'L'");

      lastSql = buf.toString();
      pstm = c.prepareStatement(lastSql);
      pstm.setInt(1, numContrato);
      // Unlike ejbHomeProdutoLiberado, dataOco is bound without clearing its time, so a value such
      // as 15:30 matches only rows whose DTOCOR has exactly that time.
      pstm.setTimestamp(2, dataOco);

      rset = pstm.executeQuery();

      return rset.next();
    }
    catch (Exception e)
    {
      serverConsole(lastSql);
      e.printStackTrace();
      return true;
    }
    finally
    {
      closeResources(c, pstm, rset);
    }
  }

  /**
   * Returns one map per plate with keys "placa" and "qtd", where qtd is the SUM of the signed
   * TCSAVE movements for the contract and order item. Because ejbHomeIdentificarAcessorios inserts
   * negative rows for unlinks, rows of +2 and -1 for a plate give qtd 1. A plate whose movements
   * cancel out still appears, with qtd 0. The result is an empty list when there are no rows;
   * errors go to AppException.throwMe.
   */
  public Collection ejbHomeGetPlacasAcessorio(int numContrato, int nuNota, int seqNota) throws AppException
  {
    Connection c = null;
    PreparedStatement pstm = null;
    ResultSet rset = null;
    Collection result = new ArrayList();

    try
    {
      c = super.getConnection();

      StringBuffer buf = new StringBuffer();
      buf.append(" SELECT VEI.PLACA , SUM(AVE.QUANTIDADE)");
      buf.append(" FROM ");
      buf.append(" TGFVEI VEI INNER JOIN TCSAVE AVE ON (AVE.CODVEICULO = VEI.CODVEICULO)");
      buf.append(" WHERE ");
      buf.append(" AVE.NUMCONTRATO = ? AND");
      buf.append(" AVE.NUNOTA = ? AND");
      buf.append(" AVE.SEQNOTA = ?");
      buf.append(" GROUP BY VEI.PLACA");

      pstm = c.prepareStatement(buf.toString());

      pstm.setInt(1,numContrato);
      pstm.setInt(2,nuNota);
      pstm.setInt(3,seqNota);

      rset = pstm.executeQuery();

      while (rset.next())
      {
        Map m = new HashMap();
        m.put("placa",rset.getString(1));
        // getInt truncates the summed QUANTIDADE to an int before it is boxed.
        m.put("qtd",new Integer(rset.getInt(2)));
        result.add(m);
      }

    }
    catch (Exception e)
    {
      AppException.throwMe(e);
    }
    finally
    {
      closeResources(c, pstm, rset);
    }

    return result;
  }

  /**
   * Retorna o status do equipamento, ou null caso o produto não pertença ao contrato
   * @param  numContrato Número do contrato.
   * @param  codProduto  Produto a ser consultado.
   */
  public String ejbHomeGetSituacaoProduto(int numContrato, int codProduto)
  {
    // Returns SITPROD from the first matching row only. The result is null both when no row
    // matches and when the query fails, because a failure is logged and not thrown.
    Connection c = null;
    Statement stmt = null;
    ResultSet rset = null;
    String result = null;
    String lastSql = null;

    try
    {
      c = super.getConnection();

      stmt = c.createStatement();

      StringBuffer buf = new StringBuffer("SELECT PSC.SITPROD FROM TCSPSC PSC WHERE PSC.NUMCONTRATO = ");
      buf.append(numContrato);
      buf.append(" AND PSC.CODPROD = ");
      buf.append(codProduto);

      lastSql = buf.toString();
      rset = stmt.executeQuery(lastSql);

      if (rset.next())
      {
        result = rset.getString(1);
      }
    }
    catch (Exception e)
    {
        serverConsole(lastSql);
        e.printStackTrace();
    }
    finally
    {
      closeResources(c, stmt, rset);
    }
    return result;
  }

  /**
   * Pega o vínculo ativo de um dispositivo (telefone) em um contrato.
   * @throws AppException Caso ocorra erro na consulta.
   */
  public Map ejbHomeGetVinculoDispositivo(int numContrato, String telefone) throws AppException
  {
    // A link counts as active while NUMOSDESINSTAL is null. The result is an empty map when the
    // phone has no active link in the contract, and otherwise holds "placa", "codServ" and
    // "descrServ" from the first row.
    Connection c = null;
    PreparedStatement pstm = null;
    ResultSet rset = null;

    try
    {
        c = super.getConnection();
        pstm = c.prepareStatement("SELECT VEI.PLACA , CVE.CODSERV , SER.DESCRPROD FROM TGFVEI VEI INNER JOIN TCSCVE CVE ON (VEI.CODVEICULO = CVE.CODVEICULO) INNER JOIN TGFPRO SER ON (SER.CODPROD = CVE.CODSERV) WHERE CVE.NUMCONTRATO = ? AND CVE.TELEFONE = ? AND CVE.NUMOSDESINSTAL IS NULL");
        pstm.setInt(1,numContrato);
        pstm.setString(2,telefone);
        rset = pstm.executeQuery();
        Map result =  new HashMap();
        if (rset.next())
        {
            result.put("placa",rset.getString(1));
            result.put("codServ",rset.getBigDecimal(2));
						result.put("descrServ",rset.getString(3));
        }
        return result;
    }
    catch(Exception e)
    {
        AppException.throwMe(e);
        return null;
    }
    finally
    {
        closeResources(c, pstm, rset);
    }
  }

  /**
  * Identifica os acessórios utilizados em um contrato.
  * @param nuNota Número único da nota (Pedido).
  * @param numContrato Número do contrato.
  * @param itens Coleção de Map. Cada Map tem no mínimo 3 campos a saber:
  * 1) sequencia Sequencia do item de pedido.
  * 2) placa Placa do veículo.
  * 3) placaAnterior Placa anterior do veículo(Caso exista).
  *
  * @param numos Número da OS desta ação.
  * @param  codusu Usuário logado.
  *
  * @throws AppException
  */
  public void ejbHomeIdentificarAcessorios(int nuNota, int numContrato, Collection itens, int numos, int codusu) throws AppException
  {
    // Runs in two phases. First it nets the request into porVeiculo, one VinculoAcessorio per
    // vehicle, order item and direction. Then it checks stock for each positive entry and inserts
    // one signed TCSAVE row per entry, all under a TXLock named from this class, this method and
    // nuNota. A failure on any item, such as a missing item, unknown plate or short stock, is
    // passed to AppException.throwMe, and later entries are not written.
    Connection c = null;
    PreparedStatement pstm = null;
    ResultSet rset = null;

    try
    {
      ItemPedidoLocalHome itemLH = (ItemPedidoLocalHome) ServiceLocator.getHome("ejb/ItemPedidoLocal", ItemPedidoLocalHome.class);

      c = super.getConnection();

      // A LinkedHashMap keeps entries in the order they were first created, and that order is the
      // order of the inserts in the second phase.
      Map porVeiculo = new LinkedHashMap();

      ProdutoLocalHome produtoLH = (ProdutoLocalHome) ServiceLocator.getHome("ejb/ProdutoLocal", ProdutoLocalHome.class);

      // suspende outro tx no mesmo BMP
      TXLock.getSingleton().lockResource(getClass().getName() + ".ejbHomeIdentificarAcessorios:nuNota=" + nuNota);

      // monta mapa por veiculo
      Iterator ite = itens.iterator();
      while (ite.hasNext())
      {
        Map itemMap = (Map)ite.next();
        // Only the presence of the key is checked here; the value is then parsed as a String
        // through BigDecimalUtil.valueOf.
        if (!itemMap.containsKey("sequencia"))
        {
          throw new AppException("Erro interno: Sequencia do item de pedido deve ser informado.");
        }

        int sequencia = BigDecimalUtil.valueOf((String)itemMap.get("sequencia")).intValue();

        ItemPedidoLocal itemPedido = itemLH.findByPrimaryKey(ItemPedidoPK.getInstance(nuNota,sequencia));
        ItemPedidoVO itemPedidoVO = (ItemPedidoVO) itemPedido.getValueObject();

        //preenche lookup codigo do produto, para usar no map
        itemPedidoVO.populateLookupFields(produtoLH);

        // Blank plates count as absent, so an item with neither plate contributes nothing. An item
        // with both plates adds a -1 entry for the old vehicle and a +1 entry for the new one.
        String placaNova = StringUtils.getEmptyAsNull((String)itemMap.get("placa"));
        String placaAnterior = StringUtils.getEmptyAsNull((String)itemMap.get("placaAnterior"));
        if (placaAnterior != null)
        {
            BigDecimal codVeiculo = getCodVeiculo(placaAnterior,c);
            if (codVeiculo == null) throw new AppException("Não foi encontrado Veículo com esse número de placa: '" + placaAnterior + "'");

            // The suffix D (unlink) or V (link) keeps the two directions for the same vehicle and
            // item in separate entries, so they become separate rows and never cancel each other
            // in memory.
            String chave = codVeiculo + ":" + sequencia + ":D";
            VinculoAcessorio va = (VinculoAcessorio)porVeiculo.get(chave);
            if (va == null) {
                va = new VinculoAcessorio(sequencia,codVeiculo,0);
								va.codProduto = itemPedidoVO.codProd.getData();
								va.descrProd = itemPedidoVO.descProduto;
                porVeiculo.put(chave,va);
            }
            // Entries start at 0 and D entries only decrement, so every D entry is negative and
            // every V entry is positive.
            va.quantidade--;
        }

        if (placaNova != null)
        {
            BigDecimal codVeiculo = getCodVeiculo(placaNova,c);
            if (codVeiculo == null) throw new AppException("Não foi encontrado Veículo com esse número de placa: '" + placaNova + "'");
            String chave = codVeiculo + ":" + sequencia + ":V";
            VinculoAcessorio va = (VinculoAcessorio)porVeiculo.get(chave);
            if (va == null) {
                va = new VinculoAcessorio(sequencia,codVeiculo,0);
								va.codProduto = itemPedidoVO.codProd.getData();
								va.descrProd = itemPedidoVO.descProduto;
                porVeiculo.put(chave,va);
            }
            va.quantidade++;
        }

      }

      StringBuffer buf = new StringBuffer();
      buf.append("INSERT INTO TCSAVE (NUMCONTRATO,CODVEICULO,NUNOTA,SEQNOTA,QUANTIDADE,NUMOS,DHMOV,CODUSU,SEQUENCIA) ");
      buf.append("VALUES (?,?,?,?,?,?,?,?,");
      // SEQUENCIA is computed inside the INSERT as MAX+1 over the same contract, vehicle, order
      // and item, starting at 1 when there are no rows yet; parameters 9 to 12 feed this subquery.
      buf.append("(SELECT NVL(MAX(AVE.SEQUENCIA),0) + 1 FROM TCSAVE AVE WHERE AVE.NUMCONTRATO = ? AND AVE.CODVEICULO = ? AND AVE.NUNOTA = ? AND AVE.SEQNOTA = ?))");
      pstm = c.prepareStatement(buf.toString());

      StringBuffer buf2 = new StringBuffer();
      buf2.append(" SELECT 1 FROM");
      buf2.append(" TGFITE ITE ");
      buf2.append(" WHERE ");
      buf2.append(" ITE.NUNOTA = ? AND");
      buf2.append(" ITE.SEQUENCIA = ? AND");
      // A row comes back when the item's QTDNEG covers the quantity being added plus the sum of
      // all TCSAVE quantities for that order item, whatever the contract or vehicle. Rows inserted
      // earlier in this loop use the same connection and are counted. For example, QTDNEG 5 with
      // 4 already linked passes for 1 more and fails for 2, and QTDNEG 4 with 4 linked fails.
      buf2.append(" ITE.QTDNEG >= ? + (SELECT NVL(SUM(AVE.QUANTIDADE),0) FROM TCSAVE AVE WHERE AVE.NUNOTA = ITE.NUNOTA AND AVE.SEQNOTA = ITE.SEQUENCIA)");

      PreparedStatement pstm2 = c.prepareStatement(buf2.toString());

      // One timestamp is taken before the loop, so every row inserted by this call shares the same
      // DHMOV.
      Timestamp agora = new java.sql.Timestamp(System.currentTimeMillis());
      for (Iterator ite2 = porVeiculo.entrySet().iterator();ite2.hasNext();)
      {
          // Worked order: two items with sequencia 3, each moving from plate XYZ (vehicle 20) to
          // ABC (vehicle 10), first create "20:3:D" and then "10:3:V", giving -2 and +2. The -2
          // row is therefore inserted before the +2 check runs, and that check counts it.
          VinculoAcessorio va = (VinculoAcessorio)((Map.Entry)ite2.next()).getValue();

          // Only V entries are positive, so only links are checked against the item's QTDNEG; D
          // entries insert their negative quantity without any check.
          if (va.quantidade > 0)
          {
              pstm2.setInt(1,nuNota);
              pstm2.setInt(2,va.sequencia);
              pstm2.setInt(3,va.quantidade);

              rset = pstm2.executeQuery();

              if (!rset.next())
              {
                throw new AppException("Não existe quantidade suficiente do produto '" + va.codProduto + " - " + va.descrProd + "' para este vínculo.");
              }
          }

          pstm.setInt(1,numContrato);
          pstm.setBigDecimal(2,va.codVeiculo);
          pstm.setInt(3,nuNota);
          pstm.setInt(4,va.sequencia);
          pstm.setInt(5,va.quantidade);
          pstm.setInt(6,numos);
          pstm.setTimestamp(7,agora);
          pstm.setInt(8,codusu);
          pstm.setInt(9,numContrato);
          pstm.setBigDecimal(10,va.codVeiculo);
          pstm.setInt(11,nuNota);
          pstm.setInt(12,va.sequencia);
          pstm.executeUpdate();
      }
    }
    catch(Exception e)
    {
        AppException.throwMe(e);
    }
    finally
    {
      closeResources(c, pstm, rset);
    }
  }

  /**
  * Identifica os módulos utilizados em um contrato.
  *
  * @param nuNota Número único da nota (Pedido).
  * @param numContrato Número do contrato.
  * @param itens Coleção de Map. Cada Map tem os campos a saber:
  * 1) sequencia Sequencia do item de pedido.
  * 2) codServ Código do serviço.
  * 3) placa Placa do veículo.
  *
  * @param numos Número da OS desta ação.
  * @param  codusu Usuário logado.
  *
  * @throws AppException
  */
  public void ejbHomeIdentificarVeiculos(int nuNota, int numContrato, Collection itens, int numos, int codusu) throws AppException
  {
    // For each item, the phone number comes from the order item's controle field. If the item has
    // a plate, the phone's active link in this contract is kept and only its CODSERV is updated,
    // or else a new link is inserted once the vehicle is shown to be free. If the item has no
    // plate, every active link of that phone in the contract is closed. Like
    // ejbHomeIdentificarAcessorios, the method runs under a TXLock named from the method and
    // nuNota.
    Connection c = null;
    PreparedStatement pstm = null;
    ResultSet rset = null;

    try
    {
      ItemPedidoLocalHome itemLH = (ItemPedidoLocalHome) ServiceLocator.getHome("ejb/ItemPedidoLocal", ItemPedidoLocalHome.class);

      c = super.getConnection();

      // suspende outro tx no mesmo BMP
      TXLock.getSingleton().lockResource(getClass().getName() + ".ejbHomeIdentificarVeiculos:nuNota=" + nuNota);

      Iterator ite = itens.iterator();
      while (ite.hasNext())
      {
        Map itemMap = (Map)ite.next();
        BigDecimal sequencia = BigDecimalUtil.valueOf((String)itemMap.get("sequencia"));
        BigDecimal codServ = BigDecimalUtil.valueOf((String)itemMap.get("codServ"));

        // Here the check is made on the parsed value, so a missing or null "sequencia" entry ends
        // up in this message only if BigDecimalUtil.valueOf returns null for it.
        if (sequencia == null)
        {
          throw new AppException("Erro interno: Sequencia do item de pedido deve ser informado.");
        }

        ItemPedidoLocal itemPedido = itemLH.findByPrimaryKey(ItemPedidoPK.getInstance(nuNota,sequencia.intValue()));
        ItemPedidoVO itemPedidoVO = (ItemPedidoVO) itemPedido.getValueObject();

        // telefone is the key for every TCSCVE lookup and update below, so the order item must
        // carry the module's phone number in controle.
        String telefone = itemPedidoVO.controle.getData();

        String placaNova = StringUtils.getEmptyAsNull((String)itemMap.get("placa"));

        if (placaNova != null)
        {
          BigDecimal codVeiculo = getCodVeiculo(placaNova,c);
          if (codVeiculo == null)
          {
            throw new AppException("Não foi encontrado Veículo com esse número de placa: '" + placaNova + "'");
          }

          // verifica se telefone ja está vinculado a um veiculo.
          pstm = c.prepareStatement("SELECT CODVEICULO , SEQUENCIA FROM TCSCVE WHERE TELEFONE = ? AND NUMCONTRATO = ? AND NUMOSDESINSTAL IS NULL");
          pstm.setString(1,telefone);
          pstm.setInt(2,numContrato);
          rset = pstm.executeQuery();

          // Only the first active row is examined; a phone that is still active on a different
          // vehicle stops the whole call with an AppException.
          if (rset.next())
          {
            BigDecimal codVeiculoAnt = rset.getBigDecimal(1);
            // Codes are compared through intValue, so the two vehicle codes only need to agree as
            // ints.
            if (codVeiculoAnt.intValue() != codVeiculo.intValue())
              throw new AppException("O módulo '" + telefone + "' está vinculado ao veículo de código '" + codVeiculoAnt + "'. Desfaça esse vínculo primeiro.");

            BigDecimal seqVinculo = rset.getBigDecimal(2);
            // update de TCSCVE
            pstm = c.prepareStatement("UPDATE TCSCVE SET CODSERV = ? WHERE NUMCONTRATO = ? AND CODVEICULO = ? AND SEQUENCIA = ?");
            pstm.setBigDecimal(1,codServ);
            pstm.setInt(2,numContrato);
            pstm.setBigDecimal(3,codVeiculo);
            pstm.setBigDecimal(4,seqVinculo);
            pstm.executeUpdate();
          }
          else
          {
            // verifica se veiculo ja tem uma ligacao ativa.
            pstm = c.prepareStatement("SELECT TELEFONE FROM TCSCVE WHERE CODVEICULO = ? AND NUMOSDESINSTAL IS NULL");
            pstm.setBigDecimal(1,codVeiculo);
            rset = pstm.executeQuery();
            if (rset.next())
            {
              throw new AppException("O veículo de placas '" + placaNova  + "' já está vinculado ao módulo '" + rset.getString(1) + "'.");
            }

            StringBuffer buf = new StringBuffer();
            buf.append(" INSERT INTO TCSCVE (CODSERV,NUMCONTRATO,CODVEICULO,TELEFONE,NUMOSINSTAL,CODUSU,SEQUENCIA)");
            buf.append(" VALUES (?,?,?,?,?,?,");
            // The link SEQUENCIA is MAX+1 per contract and vehicle, starting at 1; NUMOSINSTAL
            // records the service order that created the link.
            buf.append("(SELECT NVL(MAX(CVE.SEQUENCIA),0) + 1 FROM TCSCVE CVE WHERE CVE.NUMCONTRATO = ? AND CVE.CODVEICULO = ?))");

            pstm = c.prepareStatement(buf.toString());
            pstm.setBigDecimal(1,codServ);
            pstm.setInt(2,numContrato);
            pstm.setBigDecimal(3,codVeiculo);
            pstm.setString(4,telefone);
            pstm.setInt(5,numos);
            pstm.setInt(6,codusu);
            pstm.setInt(7,numContrato);
            pstm.setBigDecimal(8,codVeiculo);
            // An insert that reports fewer than one affected row is turned into an AppException
            // naming the plate.
            if (pstm.executeUpdate() < 1)
              throw new AppException("Não foi possível adicionar ligação entre Veículo e Módulo para a placa '" + placaNova + "'");

          }
        }
        else
        {
          // sem placa: desfaz o vínculo ativo do módulo
          pstm = c.prepareStatement("UPDATE TCSCVE SET NUMOSDESINSTAL = ?, CODUSU = ? WHERE NUMCONTRATO = ? AND TELEFONE = ? AND NUMOSDESINSTAL IS NULL");
          pstm.setInt(1,numos);
          pstm.setInt(2,codusu);
          pstm.setInt(3,numContrato);
          pstm.setString(4,telefone);
          pstm.executeUpdate();
        }
      }
    }
    catch(Exception e)
    {
      AppException.throwMe(e);
    }
    finally
    {
      closeResources(c, pstm, rset);
    }
  }

  /**
   * Verifica se um contrato possui algum produto ativo ou bonificado com TCSPRE.VALOR > 0
   * na última referência de preço.
   * @param numContrato Numero do contrato.
   * @return <tt>true</tt> se existir um produto nas condições acimas. <tt>false</tt> caso contrário
   */
  public boolean ejbHomeProdutoAtivoBonificadoComValor(int numContrato)
  {
    // Only the price row with the highest REFERENCIA for each contract and product is considered.
    // For example, a product priced 50 at reference 1 and 0 at reference 2 does not qualify, while
    // the reverse does. Products must also have SITPROD 'A' or 'B'. A failed query is logged and
    // returns false.
    Connection c = null;
    Statement stmt = null;
    ResultSet rset = null;
    boolean result = false;
    String lastSql = null;

    try
    {
      StringBuilder hql = new StringBuilder();
      hql.append("SELECT DISTINCT 1 FROM TCSPRE PRE, TCSPSC PSC WHERE PRE.NUMCONTRATO = ").append(numContrato).append(" AND ");
      hql.append("PRE.NUMCONTRATO = PSC.NUMCONTRATO AND ");
      hql.append("PRE.CODPROD = PSC.CODPROD AND ");
      hql.append("PSC.SITPROD IN ('A','B') AND ");
      hql.append("PRE.VALOR > 0 AND ");
      hql.append("PRE.REFERENCIA = ");
      hql.append("(SELECT MAX(REFERENCIA) FROM TCSPRE P2 WHERE ").append("P2.NUMCONTRATO = PRE.NUMCONTRATO AND ");
      hql.append("P2.CODPROD = PRE.CODPROD)");
      c = super.getConnection();
      stmt = c.createStatement();
      lastSql = hql.toString();
      rset = stmt.executeQuery(lastSql);
      result = rset.next();
    }
    catch (Exception e)
    {
      serverConsole(lastSql);
      e.printStackTrace();
    }
    finally
    {
      closeResources(c, stmt, rset);
    }
    return result;
  }

  /**
   * Verifica se um contrato possui algum produto ativo ou bonificado.
   * @param  numContrato Número do contrato a ser verificado.
   * @return <tt>true</tt> caso o contrato tenha algum produto. <tt>false</tt> caso contrário
   */
  public boolean ejbHomeProdutoAtivoBonificado(int numContrato)
  {
    // The join to TGFPRO means a TCSPSC row counts only when its CODPROD also exists in TGFPRO; a
    // failed query is logged and returns false.
    Connection c = null;
    Statement stmt = null;
    ResultSet rset = null;
    boolean result = false;
    String lastSql = null;

    try
    {
      c= super.getConnection();
      stmt = c.createStatement();
      StringBuffer buf = new StringBuffer("SELECT DISTINCT 1 FROM TGFPRO PRO, TCSPSC PSC WHERE PSC.NUMCONTRATO = ");
      buf.append(numContrato);
      buf.append(" AND PRO.CODPROD = PSC.CODPROD AND (PSC.SITPROD = 'A' OR PSC.SITPROD = 'B')");
      lastSql = buf.toString();
      rset = stmt.executeQuery(lastSql);
      result = rset.next();
    }
    catch (Exception e)
    {
      serverConsole(lastSql);
      e.printStackTrace();
    }
    finally
    {
      closeResources(c, stmt, rset);
    }
    return result;
  }

  /**
   * A codProduto of -1, or any negative value, leaves out the product filter and matches an
   * occurrence for any product of the contract. A release is a TCSOCC row on that date whose
   * occurrence code has SITPROD 'L' in TCSOCO. A null datOcorrencia fails inside the try block and
   * ends up as false.
   */
  public boolean ejbHomeProdutoLiberado(int numContrato, int codProduto, Timestamp datOcorrencia)
  {
    Connection c= null;
    PreparedStatement pstm = null;
    ResultSet rset = null;

    boolean result = false;
    String lastSql = null;

    try
    {
      c = super.getConnection();

      // para o sql, retira o horario da data.
      datOcorrencia = new Timestamp(TimeUtils.clearTime(datOcorrencia.getTime()));

      StringBuffer buf = new StringBuffer("SELECT DISTINCT 1 FROM TCSOCC OCC, TCSOCO OCO WHERE OCC.NUMCONTRATO = ");
      buf.append(numContrato);
      if (codProduto > -1)
      {
        buf.append(" AND OCC.CODPROD = ");
        buf.append(codProduto);
      }
      buf.append(" AND OCC.DTOCOR = ?");
      buf.append(" AND OCC.CODOCOR = OCO.CODOCOR AND OCO.SITPROD = 'L'");

      lastSql = buf.toString();

      pstm = c.prepareStatement(lastSql);
      pstm.setTimestamp(1,datOcorrencia);
      rset = pstm.executeQuery();
      result = rset.next();
    }
    catch (Exception e)
    {
        serverConsole(lastSql);
        e.printStackTrace();
    }
    finally
    {
      closeResources(c, pstm, rset);
    }

    return result;
  }

  /**
   * Verifica se um contrato possui alguma ocorrência de liberação na data.
   * @param numContrato Número do contrato.
   * @param datOcorrencia Data da ocorrencia.
   * @return <code>true</code> se existir ocorrência de liberação na data. <code>false</code> caso contrário.
   */
  public boolean ejbHomeProdutoLiberado(int numContrato, Timestamp datOcorrencia)
  {
    // -1 turns off the product filter in the three-argument overload, so any product of the
    // contract counts.
    return ejbHomeProdutoLiberado(numContrato, -1, datOcorrencia);
  }

  @Override
  public void ejbLoad() throws EJBException, RemoteException
  {
    super.ejbLoad();
  }

  @Override
  public void ejbPassivate()
  {
    super.ejbPassivate();
  }

  @Override
  public void ejbRemove() throws RemoveException, EJBException, RemoteException
  {
    super.ejbRemove();
  }

  @Override
  public void ejbStore() throws EJBException, RemoteException
  {
    super.ejbStore();
  }

  @Override
  public void unsetEntityContext() throws EJBException
  {
    super.unsetEntityContext();
  }

  protected String getDescription()
  {
    return "Contrato";
  }

  /**
   * Writes the static field, so the value set through any instance is seen by every instance.
   */
  protected void setRuntimeMetaData(RuntimeMetaData runTime)
  {
    runtime = runTime;
  }

  protected RuntimeMetaData getRuntimeMetaData()
  {
    return runtime;
  }

  /**
   * Each mapping field gets a new DBColumn with a null value and its shared descriptor. This must
   * run before any map field is read, and beforeDestroy sets all of them back to null.
   */
  protected void init()
  {
    //[INICIO] alocações

    mapNumContrato = new DBColumn(null, metaNumContrato);
    mapDtContrato = new DBColumn(null, metaDtContrato);
    mapCodEmp = new DBColumn(null, metaCodEmp);
    mapCodParc = new DBColumn(null, metaCodParc);
    mapCodParcSec = new DBColumn(null, metaCodParcSec);
    mapCodContato = new DBColumn(null, metaCodContato);
    mapCodImplant = new DBColumn(null, metaCodImplant);
    mapCodUsu = new DBColumn(null, metaCodUsu);
    mapCodNat = new DBColumn(null, metaCodNat);
    mapDescrNat = new DBColumn(null, metaDescrNat);
    mapCodMonMeldaria = new DBColumn(null, metaCodMonMeldaria);
    mapObservacoes = new DBColumn(null, metaObservacoes);
    mapTipoContrato = new DBColumn(null, metaTipoContrato);
    mapAtivo = new DBColumn(null, metaAtivo);
    mapCodProj = new DBColumn(null, metaCodProj);
    mapDtBaseReaj = new DBColumn(null, metaDtBaseReaj);
    mapFreqVisitas = new DBColumn(null, metaFreqVisitas);
    mapAmbiente = new DBColumn(null, metaAmbiente);
    mapCodCenCus = new DBColumn(null, metaCodCenCus);
    mapDuracao = new DBColumn(null, metaDuracao);
    mapDtTermino = new DBColumn(null, metaDtTermino);
    //[FIM] alocações
  }

  protected boolean useFatKey()
  {
    return true;
  }

  // Busca o codigo do veiculo com determinado numero de placa
  private BigDecimal getCodVeiculo(String placa, Connection c) throws Exception
  {
    // Both sides are upper-cased, so plates match regardless of case. Only the first match is
    // used, and the method returns null when no vehicle exists; both callers turn that null into
    // an AppException. It uses the caller's connection, so it runs in the same session as their
    // writes.
    PreparedStatement pstm = c.prepareStatement("SELECT CODVEICULO FROM TGFVEI WHERE UPPER(PLACA) = ?");
    placa = placa.toUpperCase();
    pstm.setString(1,placa);
    BigDecimal codVeiculo = null;

    ResultSet rset = pstm.executeQuery();
    if (rset.next())
    {
      codVeiculo = rset.getBigDecimal(1);
    }
    return codVeiculo;
  }

  /**
   * Holds the net signed quantity for one vehicle, order item and direction during
   * ejbHomeIdentificarAcessorios; codProduto and descrProd serve only the insufficient-quantity
   * message.
   */
  private static class VinculoAcessorio
  {
    BigDecimal codProduto;
    BigDecimal codVeiculo;
  	String descrProd;
    int quantidade;
    int sequencia;

    public VinculoAcessorio(int sequencia, BigDecimal codVeiculo, int quantidade)
    {
      this.sequencia = sequencia;
      this.codVeiculo = codVeiculo;
      this.quantidade = quantidade;
    }
  }

}
