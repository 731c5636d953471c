/*
 * Restricts resource-management queries by result center: before each find, a non-empty session
 * property gerencia.recursos.filtro.codCR is parsed as a number and CentroResultadoUtils adds the
 * matching filter to the finder; when it is absent the finder is left unchanged.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class GerenciaRecursosCRUDListener extends CRUDServiceListenerAdapter {
	
	@Override
	public void beforeFind( FinderWrapper finder ) throws Exception{
		
		String strCodCR		   = StringUtils.getEmptyAsNull( (String)JapeSession.getProperty("gerencia.recursos.filtro.codCR") );		
		
		if( StringUtils.getEmptyAsNull( strCodCR ) != null) {
			// A non-numeric value makes the BigDecimal constructor throw NumberFormatException,
			// aborting the find.
			CentroResultadoUtils.montaFiltro( finder, new BigDecimal(strCodCR) );
		}
	
	}

}
