/*
 * Maps rows of table TSICID onto bean-managed entity state through the AbstractDAO base, with the
 * same pattern as the TCSOSE bean. Static descriptors hold each column's Java type and key roles,
 * init() builds per-instance DBColumn holders, and lifecycle callbacks delegate to the base class.
 * The key column is read as a BigDecimal and narrowed to int. Two columns point as foreign keys at
 * TSIUFS and TSIREG, and two more descriptors are built with those same table names. Value-object
 * failures become EJBException, while create and find failures become CreateException or
 * ObjectNotFoundException.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.dao.AbstractDAO;
import com.meldaria.dao.DAOException;
import com.meldaria.dao.client.pk.GenericPK;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.DBColumnMetaData;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.model.entities.pk.CidadePK;
import com.meldaria.model.entities.vo.CidadeVO;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

@Deprecated 
public abstract class CidadeBean extends AbstractDAO {  
    public DBColumn mapCodCid;
    public DBColumn mapCodReg;
    public DBColumn mapDdd;
    public DBColumn mapDescricaoCorreio;
    public DBColumn mapDistancia;
    public DBColumn mapDtAlter;
    public DBColumn mapNomeCid;
    public DBColumn mapNomeReg;
    public DBColumn mapSeqEntrega;
    public DBColumn mapSiglaUF;
    public DBColumn mapUf;

    /**
     * Static, so one value is shared by every CidadeBean instance and is replaced through
     * setRuntimeMetaData.
     */
    static RuntimeMetaData runtime = null;
    static DBColumnMetaData   metaCodCid                    = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData   metaUf                    = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData   metaNomeCid                    = new DBColumnMetaData(String.class);
    /**
     * Built with table name TSIUFS, the table that metaUf references as a foreign key; the static
     * block maps it onto column "UF".
     */
    static DBColumnMetaData   metaSiglaUF                    = new DBColumnMetaData("TSIUFS",String.class);
    static DBColumnMetaData   metaDdd                    = new DBColumnMetaData(String.class);
    static DBColumnMetaData   metaCodReg                    = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData   metaDistancia                    = new DBColumnMetaData(BigDecimal.class);
    static DBColumnMetaData   metaDtAlter                    = new DBColumnMetaData(Timestamp.class);
    static DBColumnMetaData   metaDescricaoCorreio                    = new DBColumnMetaData(String.class);
    static DBColumnMetaData   metaSeqEntrega                    = new DBColumnMetaData(BigDecimal.class);
    /**
     * Built with table name TSIREG, the table that metaCodReg references as a foreign key.
     */
    static DBColumnMetaData   metaNomeReg                    = new DBColumnMetaData("TSIREG",String.class);

    static { 
    	// CodCid gets the primary-key role; buildPrimaryKey and ejbCreate read it as a BigDecimal
    	// narrowed to int.
    	metaCodCid.setPKRole(0,1);
    	// Uf references TSIUFS and is matched against that table's CODUF column.
    	metaUf.setForeignKeyRole("TSIUFS", 0);
    	metaUf.setForeignColumn("CODUF");
    	metaSiglaUF.setMappingColumn("UF");
    	metaCodReg.setForeignKeyRole("TSIREG", 0);
    }

    public CidadeBean() { 
      super("TSICID");
      super.setWriteConsole(true);
    }

    public void setEntityContext(EntityContext ctx) throws EJBException {
      super.setEntityContext(ctx);
    }

    /**
     * Errors from copying the VO into the column holders become EJBException with the original as
     * cause.
     */
    public void setValueObject(GenericVO newVO)           {
      try {
       super.synchronizeFieldsWithVO(newVO);
      } catch (Exception errSync) {
        throw new EJBException(errSync);
      }
    } 

    public GenericVO getValueObject() {
      CidadeVO vo = null;
      try {
        vo = (CidadeVO) super.buildValueObject(CidadeVO.class);
      } catch (Exception errVO) {
        throw new EJBException(errVO);
      }
      return vo;
    }

    public void beforeDestroy() {
    	mapCodCid = null;
    	mapUf = null;
    	mapNomeCid = null;
    	mapSiglaUF = null;
    	mapDdd = null;
    	mapCodReg = null;
    	mapDistancia = null;
    	mapDtAlter = null;
    	mapDescricaoCorreio = null;
    	mapSeqEntrega = null;
    	mapNomeReg = null;
    }
    /**
     * values[0] must be a BigDecimal, narrowed like the key in ejbCreate, so 7.5 becomes key 7.
     */
    public GenericPK buildPrimaryKey(Object [] values) {
    	return CidadePK.getInstance(((BigDecimal)values[0]).intValue());
    }
    public void ejbActivate() throws EJBException {
      super.ejbActivate();
    }
    public CidadePK ejbCreate(CidadeVO vo) throws CreateException { 
        CidadePK pk = null;        
        try {
         // Clears earlier values, copies the VO into row 0, inserts, and only then reads CodCid
         // from the row, so a generated key is picked up.
         super.clearDataFrame();
         super.synchronizeFieldsWithVO(vo, 0);
         super.createRowAtDatabase();
         pk= CidadePK.getInstance(((BigDecimal)mapCodCid.getData()).intValue());
        } catch (Exception erro) {
        	// The stack trace is printed, but the thrown CreateException carries only the message,
        	// not the cause.
        	erro.printStackTrace();
          throw new CreateException(erro.getMessage());
        }
      return pk; 
    }
    public Collection ejbFindAll() throws FinderException { 
      return super.findAllImpl();
    }
    public CidadePK ejbFindByPrimaryKey(CidadePK pk) throws FinderException { 
      try {
        // A miss throws ObjectNotFoundException; a DAOException is printed and also turned into
        // ObjectNotFoundException carrying only its message.
        if ( !(super.findPrimaryKey(pk)) ){
          throw new ObjectNotFoundException("Cidade - Primary-key não encontrada." + pk.toString());
        }
      } catch (DAOException e) {
    	  e.printStackTrace();
        throw new ObjectNotFoundException("Erro interno :" + e.getMessage());
      }
      return pk;
    }
    public Collection ejbFindGeneric (String whereClause, Object[] params) throws FinderException{
        return super.genericFinder(whereClause, params);
    } 
    public void ejbLoad() throws EJBException, RemoteException { 

      super.ejbLoad();
    }
    public void ejbPassivate() { 

      super.ejbPassivate();
    }
    public void ejbPostCreate(CidadeVO vo) throws CreateException {
      }  
    public void ejbRemove() throws RemoveException, EJBException, RemoteException {
        super.ejbRemove();
    }  
    public void ejbStore() throws EJBException, RemoteException {
      super.ejbStore();
    }
    public void unsetEntityContext() throws EJBException{
      super.unsetEntityContext();
    }
    protected void setRuntimeMetaData(RuntimeMetaData runTime) {
      runtime = runTime;
    }
    protected RuntimeMetaData getRuntimeMetaData() {
      return runtime;
    }
    /**
     * Must run before ejbCreate, which reads mapCodCid; beforeDestroy clears these fields again.
     */
    protected void init() {
    	mapCodCid = new DBColumn(null, metaCodCid);
    	mapUf = new DBColumn(null, metaUf);
    	mapNomeCid = new DBColumn(null, metaNomeCid);
    	mapSiglaUF = new DBColumn(null, metaSiglaUF);
    	mapDdd = new DBColumn(null, metaDdd);
    	mapCodReg = new DBColumn(null, metaCodReg);
    	mapDistancia = new DBColumn(null, metaDistancia);
    	mapDtAlter = new DBColumn(null, metaDtAlter);
    	mapDescricaoCorreio = new DBColumn(null, metaDescricaoCorreio);
    	mapSeqEntrega = new DBColumn(null, metaSeqEntrega);
    	mapNomeReg = new DBColumn(null, metaNomeReg);
    	
    }
    protected boolean useFatKey() {
      return true;
    }

    protected String getDescription() {
      return "Cidade";
    }

}
