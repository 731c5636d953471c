/*
 * Bean-managed entity for the TSIEND table with a numeric key column and a text name column,
 * leaving persistence and lookup to AbstractDAO. Static DBColumnMetaData objects describe the
 * columns once for the class, and init gives each bean its own DBColumn holders, which
 * beforeDestroy clears. The key role set in the static block places the code column at position 0,
 * matching how buildPrimaryKey reads result rows into an EnderecoPK. Lifecycle callbacks and
 * finders only forward to the superclass; getValueObject exposes the row as an EnderecoVO.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.EnderecoPK;
import com.meldaria.model.entities.vo.EnderecoVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class EnderecoBean extends AbstractDAO 
{
    
    
   /**
    * Construtor
    */
   public EnderecoBean() {
      super("TSIEND");
      super.setWriteConsole(false);
   }

   /**
    * Coluna do código do endereço (Inteiro), Chave Primária
    */
   public DBColumn mapCodEnd;
   static DBColumnMetaData metaCodEnd = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do nome do endereço (Texto)
    */
   public DBColumn mapNomeEnd;
   static DBColumnMetaData metaNomeEnd = new DBColumnMetaData( String.class );
  


   /**
    * Metadata do Banco
    */
   static RuntimeMetaData runtime = null;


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
      EnderecoVO vo = null;

      try {
         vo =(EnderecoVO) super.buildValueObject( EnderecoVO.class );
      }

      catch( Exception e ) {
         // The original exception is kept as the cause; this method prints nothing itself.
         throw new EJBException( e );
      }

      return vo;
   }

   public void beforeDestroy() {
      mapCodEnd = null;
      mapNomeEnd = null;
      
   } 

   public GenericPK buildPrimaryKey(Object[] res) {
      // Takes only res[0]; a value of 8.9 yields key 8 because intValue truncates, and a
      // non-BigDecimal entry fails with ClassCastException.
      return EnderecoPK.getInstance( ((BigDecimal)res[ 0 ]).intValue() );                  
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

   public EnderecoPK ejbFindByPrimaryKey(EnderecoPK pk) throws FinderException {
      try {
         // findPrimaryKey only answers whether the key exists; on success the same EnderecoPK
         // instance goes back to the container.
         if(!super.findPrimaryKey( pk ))
            throw new ObjectNotFoundException( "Endereco - Primary-key não encontrada." + pk.toString() );
         return pk;
         
      } catch (DAOException e) {
         e.printStackTrace();
         // Database errors are converted into ObjectNotFoundException, so callers see them as a
         // not-found result with an internal-error message.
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
      return "Endereço";
   }
   
   protected void setRuntimeMetaData(RuntimeMetaData runTime) {
      // Writes a static field: every EnderecoBean shares one RuntimeMetaData, replaced by each
      // call.
      runtime = runTime;
   }
   
   protected RuntimeMetaData getRuntimeMetaData() {
      return runtime;
   }
   
   protected void init() {
    
      mapCodEnd =  new DBColumn( null, metaCodEnd );
      mapNomeEnd =  new DBColumn( null, metaNomeEnd );

   }
   
   protected boolean useFatKey() {
      return true;
   }
    
   static {
    
      // The static block follows the field initializers, so metaCodEnd is set before its key
      // position is assigned.
      metaCodEnd.setPKRole( 0 );
      
   }

}
