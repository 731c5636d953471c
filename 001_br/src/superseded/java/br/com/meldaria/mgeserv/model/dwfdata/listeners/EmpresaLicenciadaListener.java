/*
 * Checks the CNPJCPF field of licensed companies on insert and on update, applying the same length
 * rule in both cases.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

/**
 * Listener da tabela de empresas licenciadas.
 */
public class EmpresaLicenciadaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCnpjCpf(StringUtils.getEmptyAsNull(vo.asString("CNPJCPF")));
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validarCnpjCpf(StringUtils.getEmptyAsNull(vo.asString("CNPJCPF")));
	}
	
	private void validarCnpjCpf(String cnpjCpf) throws PersistenceException {
		// A blank or null value passes. Otherwise only lengths 11 and 14 are accepted, so a value
		// with dots, slashes or dashes, which makes it longer, fails.
		if (cnpjCpf != null && (cnpjCpf.length() != 14 && cnpjCpf.length() != 11)) {
			throw new PersistenceException("O CNPJ/CPF informado não parece ser válido.");
		}
	}
}
