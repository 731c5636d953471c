/*
 * A finder listener that runs before each query. It reads the logged-in user code from the session
 * and, when one is present, has the certification utility add a rule to the finder for PROJETO and
 * CODPROJ.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class MovimentoApontamentoRegraCertificacao implements FinderListener {

	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// With no logged user, the finder runs unchanged.
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "PROJETO", "CODPROJ");
		}		
	}  

}
