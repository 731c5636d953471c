/*
 * Local home for the TCSOSE entity: create and the three finders map to the bean's ejbCreate and
 * ejbFind methods, and the two boolean methods map to its ejbHome queries. COMP_NAME is the
 * component-environment JNDI path, and JNDI_NAME is the same name without the java:comp/env
 * prefix.
 */
package com.meldaria.model.entities.bmp;

import br.com.meldaria.modelcore.servicos.exceptions.AppException;

import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.vo.CabecalhoVO;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public abstract interface CabecalhoLocalHome extends EJBLocalHome {  
    static final String COMP_NAME = "java:comp/env/ejb/CabecalhoLocal";  
    static final String JNDI_NAME = "ejb/CabecalhoLocal";
    
    public CabecalhoLocal create(CabecalhoVO cabecalho_) throws CreateException; 
    public Collection findAll() throws FinderException; 
    public CabecalhoLocal findByPrimaryKey(CabecalhoPK pk) throws FinderException; 
    public Collection findGeneric (String whereClause, Object[] params) throws FinderException;
    public boolean ordemServicoFechada(BigDecimal pkOrdemServico) throws AppException;
    public boolean usaNumeracaoAutomatica() throws AppException;

}
