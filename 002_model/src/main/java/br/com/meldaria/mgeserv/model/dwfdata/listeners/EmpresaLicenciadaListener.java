/*
 * Before insert and update, checks CNPJCPF. A value that getEmptyAsNull maps to null skips the
 * check; otherwise only the length is tested and must be exactly 11 or 14. Example: a 12-character
 * value throws SVC_E00165.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class EmpresaLicenciadaListener extends PersistenceEventAdapter {

	public void beforeInsert( PersistenceEvent event ) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCnpjCpf( StringUtils.getEmptyAsNull( vo.asString( "CNPJCPF" ) ) );
	}

	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCnpjCpf( StringUtils.getEmptyAsNull( vo.asString( "CNPJCPF" ) ) );
	}

	private void validarCnpjCpf(String cnpjCpf) throws PersistenceException {
		if( cnpjCpf != null ) {
			if( (cnpjCpf.length() != 14) && (cnpjCpf.length() != 11) ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "SVC_E00165", new PersistenceException( "O CNPJ/CPF informado não parece ser válido." ) );
			}
		}
	}

}
