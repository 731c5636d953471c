/*
 * Bean-managed entity for the TSIEMP table that describes the table's two columns and delegates
 * loading, storing, removal and finding to AbstractDAO. Column metadata sits in static fields
 * shared by every instance, while init builds the per-instance DBColumn holders that beforeDestroy
 * drops again. The static block gives the code column primary-key position 0, the position
 * buildPrimaryKey reads from each result row. Clients reach the data through getValueObject, which
 * returns an EmpresaVO, and through the finders declared in EmpresaLocalHome.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.EmpresaPK;
import com.meldaria.model.entities.vo.EmpresaVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated
public abstract class EmpresaBean extends AbstractDAO 
{
    
    
   /**
    * Construtor
    */
   public EmpresaBean() {
      super("TSIEMP");
      super.setWriteConsole(false);
   }

   /**
    * Coluna do código da empresa (Inteiro), Chave Primária
    */
   public DBColumn mapCodEmp;
   /**
    * Static, so one metadata object serves every instance; only the DBColumn built from it in init
    * belongs to a single bean.
    */
   static DBColumnMetaData metaCodEmp = new DBColumnMetaData( BigDecimal.class );
   
   /**
    * Coluna do nome fantasia (Texto)
    */
   public DBColumn mapNomeFantasia;
   static DBColumnMetaData metaNomeFantasia = new DBColumnMetaData( String.class );
  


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
    * Any exception while building the value object is logged and rethrown as an EJBException.
    */
   public GenericVO getValueObject() {
      EmpresaVO vo = null;

      try {
         // The cast is inside the try, so a value object of the wrong type also reaches the caller
         // wrapped in EJBException.
         vo =(EmpresaVO) super.buildValueObject( EmpresaVO.class );
      }

      catch( Exception e ) {
         e.printStackTrace();
         throw new EJBException( e );
      }

      return vo;
   }

   public void beforeDestroy() {
      mapCodEmp = null;
      mapNomeFantasia = null;
      
   } 

   public GenericPK buildPrimaryKey(Object[] res) {
      // res[0] must be a BigDecimal or a ClassCastException follows; intValue drops any fraction,
      // so 15.7 becomes key 15, and wraps values beyond the int range.
      return EmpresaPK.getInstance( ((BigDecimal)res[ 0 ]).intValue() );                  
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

   public EmpresaPK ejbFindByPrimaryKey(EmpresaPK pk) throws FinderException {
      try {
         // On a hit the caller's own key object is returned, which the container turns into an
         // EmpresaLocal; on a miss the message names the key.
         if(!super.findPrimaryKey( pk ))
            throw new ObjectNotFoundException( "Empresa - Primary-key não encontrada." + pk.toString() );
         return pk;
         
      } catch (DAOException e) {
         e.printStackTrace();
         // A DAO failure is also reported as ObjectNotFoundException, so only the message text
         // tells a database error from a missing row.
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
      return "Empresa";
   }
   
   protected void setRuntimeMetaData(RuntimeMetaData runTime) {
      // runtime is static, so this setter changes the metadata seen by every EmpresaBean instance
      // and the latest call wins.
      runtime = runTime;
   }
   
   protected RuntimeMetaData getRuntimeMetaData() {
      return runtime;
   }
   
   protected void init() {
    
      mapCodEmp =  new DBColumn( null, metaCodEmp );
      mapNomeFantasia =  new DBColumn( null, metaNomeFantasia );

   }
   
   protected boolean useFatKey() {
      return true;
   }
    
   static {
    
      // Runs once at class load, after the static initializers above it, so metaCodEmp already
      // exists when its key role is set.
      metaCodEmp.setPKRole( 0 );
      
   }

}
