/*
 * Generators receive header, item and parameter RecordSets, an EasySQL, a user code and a message
 * collection through inicializaGerador, and then run via executaSimulacao.
 */
package br.com.meldaria.mgeserv.model.services.simulacao;

import br.com.meldaria.jape.sql.EasySQL;

import java.math.BigDecimal;
import java.util.Collection;

public interface GeradorPropostaPrevenda	
{
	public void inicializaGerador( RecordSet cabecalho, RecordSet itens, RecordSet parametros, EasySQL easySql, BigDecimal codUsuLogado, Collection<String> mensagens );
	
	public void executaSimulacao() throws Exception;	
}
