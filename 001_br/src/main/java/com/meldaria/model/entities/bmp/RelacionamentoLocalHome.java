/*
 * Local home for RelacionamentoBean. create runs the bean's ejbCreate and then ejbPostCreate, and
 * each find method runs the matching ejbFind method, with single-key results returned as
 * RelacionamentoLocal objects. COMP_NAME is JNDI_NAME placed under java:comp/env.
 */
package com.meldaria.model.entities.bmp;

import com.meldaria.model.entities.pk.RelacionamentoPK;
import com.meldaria.model.entities.vo.RelacionamentoVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface RelacionamentoLocalHome extends EJBLocalHome {
    String COMP_NAME = "java:comp/env/ejb/RelacionamentoLocal";
    String JNDI_NAME = "ejb/RelacionamentoLocal";

    RelacionamentoLocal create(RelacionamentoVO vo) throws CreateException;

    Collection findAll() throws FinderException;

 /**
  * Requires codUsuario or codGrupo, and with neither the bean throws IllegalArgumentException
  * rather than FinderException.
  */
 @SuppressWarnings("rawtypes")
    Collection findByAtendente(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException;

 @SuppressWarnings("rawtypes")
    Collection findByExecutante(Date dataInicial, Date dataFinal, BigDecimal codUsuario, BigDecimal codGrupo) throws FinderException;

    RelacionamentoLocal findByPrimaryKey(RelacionamentoPK key) throws FinderException;

 @SuppressWarnings("rawtypes")
    Collection findGeneric(String whereClause, Object[] params) throws FinderException;
}
