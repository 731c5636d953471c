/*
 * Prepares the finder for contract products before it runs. The ":OFFSET" token in its where
 * clause becomes 1, or 2 when "serv.permite.reajuste.contrato" is false. Both finder arguments are
 * set to the end of the current month from ReajusteContratoHelper.getDataReajuste, and the rows
 * are sorted by base date, contract and product.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.sql.Timestamp;
import java.util.Collection;

public class ProdutoServicoContratoCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind( FinderWrapper finder ) throws Exception {
		Timestamp dtReajuste = ReajusteContratoHelper.getDataReajuste();
		Boolean paramNovoReajusteContrato = MGECoreParameter.getParameterAsBoolean("serv.permite.reajuste.contrato");
		int qtdSomaMesesReaj = 1; 
		if(!paramNovoReajusteContrato){
			//Se o parâmetro estiver desabilitado / false.
			qtdSomaMesesReaj = 2;	
		}	
		finder.setWhere( StringUtils.replaceString(finder.getWhere(),  ":OFFSET", String.valueOf( qtdSomaMesesReaj ) ) );
		// The where clause must therefore hold two positional placeholders, and both receive the
		// same month-end date.
		finder.setFinderArguments( new Object[] { dtReajuste, dtReajuste } );
		finder.setOrderBy( "DTBASEREAJ, NUMCONTRATO, CODPROD" );
	}

	public void afterResult( Collection result ) throws Exception {
	}

}
