/*
 * Bean-managed entity for the TCSFET table, whose rows carry a composite key of FAP number and
 * step number. Static column metadata, including a product description tagged with TGFPRO, is
 * shared by all instances, while init and beforeDestroy create and release the per-bean DBColumn
 * holders. The static block fixes key positions 0 and 1 and links the product code to TGFPRO, and
 * buildPrimaryKey reads result rows in that same order. Besides the generic finders, ejbFindByFap
 * lists rows for one FAP by building a condition on TCSFET.NUFAP.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.EtapaFapPK;
import com.meldaria.model.entities.vo.EtapaFapVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class EtapaFapBean extends AbstractDAO 
{
    
    
   /**
    * Construtor
    */
   public EtapaFapBean() {
      super("TCSFET");
      super.setWriteConsole(true);
   }

   /**
    * Coluna do número da FAP (Inteiro), Chave Primária
    */
   public DBColumn mapNuFap;
   static DBColumnMetaData metaNuFap = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do número da etapa (Inteiro), Chave Primária
    */
   public DBColumn mapNumEtapa;
   /**
    * Second half of the composite key; the static block gives it position 1, after the FAP number
    * at 0.
    */
   static DBColumnMetaData metaNumEtapa = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna da sequência (Inteiro)
    */
   public DBColumn mapNumSeq;
   static DBColumnMetaData metaNumSeq = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do código do produto (Inteiro), chave estrangeira para TGFPRO
    */
   public DBColumn mapCodProd;
   static DBColumnMetaData metaCodProd = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna da descrição do produto (Texto), vinda de TGFPRO
    */
   public DBColumn mapDescrProd;
   /**
    * The only column here whose metadata is given a table name, TGFPRO, the same table the product
    * code is linked to in the static block.
    */
   static DBColumnMetaData metaDescrProd = new DBColumnMetaData( "TGFPRO", String.class );
  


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
      EtapaFapVO vo = null;

      try {
         vo =(EtapaFapVO) super.buildValueObject( EtapaFapVO.class );
      }

      catch( Exception e ) {
         throw new EJBException( e );
      }

      return vo;
   }

   public void beforeDestroy() {
      mapNuFap = null;
      mapNumEtapa = null;
      mapCodProd = null;
      mapDescrProd = null;
      mapNumSeq = null;
      
   } 

   public GenericPK buildPrimaryKey(Object[] res) {
      // Element order must follow the key roles: res {7, 3} gives EtapaFapPK(7, 3), FAP 7 step 3;
      // both must be BigDecimal and are truncated by intValue.
      return new EtapaFapPK( ((BigDecimal)res[ 0 ]).intValue(), ((BigDecimal)res[ 1 ]).intValue() );                  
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
    * Lists the steps of one FAP. Any failure, including a DAO error, is printed and reaches the
    * caller as a FinderException.
    */
   public Collection ejbFindByFap(int nuFap) throws FinderException
   {
	   Collection c = null;
		  try {
			  // The int is appended directly to the condition, e.g. nuFap 42 gives TCSFET.NUFAP =
			  // 42; being an int, it can only contribute digits and a minus sign.
			  c = findAll("TCSFET.NUFAP = " + nuFap);
			  
			  
		  } catch (Exception e) {
			e.printStackTrace();
			throw new FinderException("Erro interno :" + e.getMessage());
		  }
		  return c;
   }
   
   public EtapaFapPK ejbFindByPrimaryKey(EtapaFapPK pk) throws FinderException {
      try {
         if(!super.findPrimaryKey( pk ))
            throw new ObjectNotFoundException( "EtapaFap - Primary-key não encontrada." + pk.toString() );
         // The container maps the returned key to an EtapaFapLocal; a miss throws
         // ObjectNotFoundException naming the key.
         return pk;
         
      } catch (DAOException e) {
         e.printStackTrace();
         // DAO errors become ObjectNotFoundException as well, so an empty result and a failed
         // query look alike apart from the message.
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
      return "Etapa de uma FAP";
   }
   
   protected void setRuntimeMetaData(RuntimeMetaData runTime) {
      // runtime is private static, shared by every instance; each call replaces it for all of
      // them.
      runtime = runTime;
   }
   
   protected RuntimeMetaData getRuntimeMetaData() {
      return runtime;
   }
   
   protected void init() {
    
      mapNuFap =  new DBColumn( null, metaNuFap );
      mapNumEtapa =  new DBColumn( null, metaNumEtapa );
      mapNumSeq =  new DBColumn( null, metaNumSeq );
      mapCodProd =  new DBColumn( null, metaCodProd );
      mapDescrProd =  new DBColumn( null, metaDescrProd );

   }
   
   protected boolean useFatKey() {
      return true;
   }
    
   static {
    
      metaNuFap.setPKRole( 0 );
      metaNumEtapa.setPKRole( 1 );
      // Links the product code to TGFPRO at index 0, the table named in metaDescrProd's metadata.
      metaCodProd.setForeignKeyRole( "TGFPRO", 0 );
   }

}
