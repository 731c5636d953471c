/*
 * Bean-managed entity for the TCSFAP table, keyed by the FAP number alone, whose metadata also
 * tags columns with TGFCAB and TGFNAT. Static DBColumnMetaData objects describe the columns for
 * every instance; init builds the per-bean DBColumn holders and beforeDestroy sets all ten back to
 * null. The static block gives the FAP number key position 0 and links the note number and nature
 * code to TGFCAB and TGFNAT. ejbFindByParceiro builds a parameterized condition on the partner
 * code, optionally bounded by a cost-center range; getFindersFilter supplies a fixed STATUS
 * condition.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.PreparedStatementParameterFiller;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.FapPK;
import com.meldaria.model.entities.vo.FapVO;
import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class FapBean extends AbstractDAO 
{
    
    
   /**
    * Construtor
    */
   public FapBean() {
      super("TCSFAP");
      super.setWriteConsole(true);
   }

   /**
    * Coluna do número da FAP (Inteiro), Chave Primária
    */
   public DBColumn mapNuFap;
   static DBColumnMetaData metaNuFap = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do código do método (Inteiro)
    */
   public DBColumn mapCodMetod;
   static DBColumnMetaData metaCodMetod = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do número da nota (Inteiro), chave estrangeira para TGFCAB
    */
   public DBColumn mapNuNota;
   /**
    * Linked to TGFCAB in the static block; ejbFindByParceiro also joins TGFCAB on this column in
    * its cost-center subquery.
    */
   static DBColumnMetaData metaNuNota = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do código do parceiro (Inteiro)
    */
   public DBColumn mapCodParc;
   static DBColumnMetaData metaCodParc = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna da data de negociação (Data), vinda de TGFCAB
    */
   public DBColumn mapDtNeg;
   /**
    * Metadata naming TGFCAB: this date, like DtVal, CodProj and CodNat, is tagged with that table
    * rather than TCSFAP.
    */
   static DBColumnMetaData metaDtNeg = new DBColumnMetaData( "TGFCAB", Timestamp.class );
   
   /**
    * Coluna da data de validade (Data), vinda de TGFCAB
    */
   public DBColumn mapDtVal;
   static DBColumnMetaData metaDtVal = new DBColumnMetaData( "TGFCAB", Timestamp.class );
   
   /**
    * Coluna de observação (Texto)
    */
   public DBColumn mapObservacao;
   static DBColumnMetaData metaObservacao = new DBColumnMetaData( String.class );
   
   /**
    * Coluna do código do projeto (Inteiro), vinda de TGFCAB
    */
   public DBColumn mapCodProj;
   static DBColumnMetaData metaCodProj = new DBColumnMetaData( "TGFCAB", BigDecimal.class );
   
   /**
    * Coluna do código da natureza (Inteiro), vinda de TGFCAB
    */
   public DBColumn mapCodNat;
   static DBColumnMetaData metaCodNat = new DBColumnMetaData( "TGFCAB", BigDecimal.class );
   
   /**
    * Coluna da descrição da natureza (Texto), vinda de TGFNAT
    */
   public DBColumn mapDescrNat;
   /**
    * Tagged with TGFNAT, the table metaCodNat is linked to in the static block.
    */
   static DBColumnMetaData metaDescrNat = new DBColumnMetaData( "TGFNAT", String.class );
  


   /**
    * Metadata do Banco
    */
   private static RuntimeMetaData runtime = null;


   /**
    * @see javax.ejb.EntityBean#setEntityContext(javax.ejb.EntityContext)
    */
   public void setEntityContext(EntityContext ctx) throws EJBException {
      super.setEntityContext(ctx);
   }

   /**
    * Any exception while building the value object reaches the caller as an EJBException.
    */
   public GenericVO getValueObject() {
      FapVO vo = null;

      try {
         vo =(FapVO) super.buildValueObject( FapVO.class );
      }

      catch( Exception e ) {
         throw new EJBException( e );
      }

      return vo;
   }

   public void beforeDestroy() {
      mapNuFap = null;
      mapCodMetod = null;
      mapNuNota = null;
      mapDtNeg = null;
      mapDtVal = null;
      mapObservacao = null;
      mapCodProj = null;
      mapCodNat = null;
      mapDescrNat = null;
      mapCodParc = null;
      
   } 

   public GenericPK buildPrimaryKey(Object[] res) {
      // Only res[0] is read, as a BigDecimal truncated by intValue; 120.0 gives FapPK(120).
      return new FapPK( ((BigDecimal)res[ 0 ]).intValue() );                  
   }

   /**
    * @see javax.ejb.EntityBean#ejbActivate()
    */
   public void ejbActivate() throws EJBException {
      super.ejbActivate();
   }

   public Collection ejbFindAll() throws FinderException {
      return super.findAllImpl();
   }

   /**
    * Lists the FAPs of one partner, optionally narrowed to a cost-center range. Any exception is
    * printed and reported as a FinderException.
    */
   public Collection ejbFindByParceiro(int codParc, final BigDecimal codCenCus) throws FinderException {
	   Collection c = null;
		  try {
			  // final so the anonymous filler below can read it; values are added in the same
			  // order as the ? marks in buf.
			  final Collection params = new ArrayList();
			  // The first placeholder is always the partner code, converted from int to
			  // BigDecimal.
			  params.add(BigDecimalUtil.valueOf(codParc));
			  StringBuffer buf = new StringBuffer();
			  buf.append("TCSFAP.CODPARC = ? ");
			  // The range is added only for a positive whole part: null, 0, negatives and values
			  // such as 0.5, whose intValue is 0, skip it.
			  if(codCenCus != null && codCenCus.intValue() > 0) {
				  // Half-open range: CODCENCUS must be at least codCenCus and strictly below the
				  // next level returned by getProximoNivelCR, so the next level itself is
				  // excluded.
				  buf.append("AND EXISTS(SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TCSFAP.NUNOTA AND (CAB.CODCENCUS >= ? AND CAB.CODCENCUS < ?))");
				  params.add(codCenCus);
				  // Added after codCenCus to match the < placeholder, which comes second in the
				  // subquery.
				  params.add(CentroResultadoUtils.getProximoNivelCR(codCenCus));
			  }
			  c = findAll(buf.toString(), new PreparedStatementParameterFiller() {

				// paramIndex is the first free position given by the caller; with a cost center
				// the three values go to paramIndex, paramIndex+1 and paramIndex+2.
				public void fillParameters(PreparedStatement pstm, int paramIndex) throws Exception {
					Iterator ite = params.iterator();
					while(ite.hasNext()) {
						// setObject lets the driver pick the SQL type from each value's Java type.
						pstm.setObject(paramIndex++, ite.next());
					}
				}
				  
			  });
			  
		  } catch (Exception e) {
			e.printStackTrace();
			throw new FinderException("Erro interno :" + e.getMessage());
		  }
		  return c;
	   }
   
   public FapPK ejbFindByPrimaryKey(FapPK pk) throws FinderException {
      try {
         if(!super.findPrimaryKey( pk ))
            throw new ObjectNotFoundException( "Fap - Primary-key não encontrada." + pk.toString() );
         // The container turns the returned key into a FapLocal; a miss throws
         // ObjectNotFoundException naming the key.
         return pk;
         
      } catch (DAOException e) {
         e.printStackTrace();
         // A DAOException is reported as not found, so only the message text distinguishes a
         // database failure.
         throw new ObjectNotFoundException("Erro interno :" + e.getMessage()); 
      }

   }

   public Collection ejbFindGeneric(String genericWhere, Object[] values) throws FinderException {
      return super.genericFinder(genericWhere,values);
   }

   /**
    * @see javax.ejb.EntityBean#ejbLoad()
    */
   public void ejbLoad() throws EJBException, RemoteException {
      super.ejbLoad();
   }

   /**
    * @see javax.ejb.EntityBean#ejbPassivate()
    */
   public void ejbPassivate() {
      super.ejbPassivate();
   }

   /**
    * @see javax.ejb.EntityBean#ejbRemove()
    */
   public void ejbRemove() throws RemoveException, EJBException, RemoteException {
      super.ejbRemove();
   }
   
   /**
    * @see javax.ejb.EntityBean#ejbStore()
    */
   public void ejbStore() throws EJBException, RemoteException {
      super.ejbStore();
   }   

   /**
    * @see javax.ejb.EntityBean#unsetEntityContext()
    */
   public void unsetEntityContext() throws EJBException {
      super.unsetEntityContext();
   }
   
   protected String getDescription() {
      return "FAP (Cabeçalho)";
   }
   
   protected String getFindersFilter() {
      // Constant condition on TCSFAP.STATUS returned through this protected override; it takes no
      // input and never varies.
      return "TCSFAP.STATUS = 'P'";
    }
   
   protected void setRuntimeMetaData(RuntimeMetaData runTime) {
      // Static field: setting it here changes the metadata for every FapBean instance.
      runtime = runTime;
   }
   
   protected RuntimeMetaData getRuntimeMetaData() {
      return runtime;
   }
   
   protected void init() {
    
      mapNuFap =  new DBColumn( null, metaNuFap );
      mapCodMetod =  new DBColumn( null, metaCodMetod );
      mapNuNota =  new DBColumn( null, metaNuNota );
      mapDtNeg =  new DBColumn( null, metaDtNeg );
      mapDtVal =  new DBColumn( null, metaDtVal );
      mapObservacao =  new DBColumn( null, metaObservacao );
      mapCodProj =  new DBColumn( null, metaCodProj );
      mapCodNat =  new DBColumn( null, metaCodNat );
      mapDescrNat =  new DBColumn( null, metaDescrNat );
      mapCodParc =  new DBColumn( null, metaCodParc );
   }
   
   protected boolean useFatKey() {
      return true;
   }
    
   static {
    
      metaNuFap.setPKRole( 0 );
      metaCodNat.setForeignKeyRole( "TGFNAT", 0 );
      // Position 0 of the TGFCAB link, the table the dates, project and nature columns are tagged
      // with.
      metaNuNota.setForeignKeyRole( "TGFCAB", 0 );
   }

}
