/*
 * Checks EnderecoUtils lookups against the live address tables and throws a plain Exception at the
 * first mismatch, with no test framework. Each database test takes the DWF facade and its JDBC
 * wrapper and opens a JapeSession. It reads every row of a table through NativeSql and expects a
 * code for the exact text, its lower-case form and, in some tests, a prefix or a punctuated
 * variant. An invented description must then return null. The session and the wrapper are closed
 * in finally blocks. isLogradouroTokenTest needs no database and checks a fixed list of
 * street-type words.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class EnderecoUtilsTest {
	
	/**
	 * Testes para findCodigoBairroByDescription.
	 */
	public static void findCodigoBairroByDescriptionTest() throws Exception{
		//Testando busca do código do bairro pela descrição.
		EntityFacade dwfFacade = null;
		// These are declared outside the try so that the finally block can reach them. They may
		// still be null there if an earlier step throws.
		JdbcWrapper jdbc = null;
	    JapeSession.SessionHandle hnd = null;
	    
	    try {
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            hnd = JapeSession.open();
            
            NativeSql sql = new NativeSql(jdbc);
            // Ordering by NOMEBAI only fixes the order in which names are checked. CODBAI is
            // selected but never compared with the returned code.
            sql.appendSql("SELECT CODBAI,NOMEBAI FROM TSIBAI ORDER BY NOMEBAI");
            
            ResultSet rset = sql.executeQuery();
            
            while(rset.next()){
            	String descricao = rset.getString(2);
            	
            	BigDecimal codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricao, dwfFacade);
            	
            	if(codigoBuscado == null)
            		throw new Exception("Código retornado é nulo para uma descrição que existe no banco: " + descricao);
            	
            	// This takes the first half of the name, truncated. For example, "CENTRO" (6
            	// characters) becomes "CEN". A one-character name gives an empty string, which
            	// must still return a code.
            	final String meiaDescricao = descricao.substring(0, descricao.length() / 2);
            	
            	codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(meiaDescricao, dwfFacade);
            	
            	if(codigoBuscado == null)
            		throw new Exception("Código retornado é nulo para parte de uma descrição que existe no banco: " + meiaDescricao);
            	
            	// Lower-casing the stored name tests that the lookup ignores case.
            	final String descricaoLowerCase = descricao.toLowerCase();

            	codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricaoLowerCase, dwfFacade);
            	
            	if(codigoBuscado == null)
            		throw new Exception("Código retornado é nulo para descrição em lower case que existe no banco: " + descricaoLowerCase);
            }
            
            //Testando um bairro que não existe.
            sql.getSqlBuf().setLength(0);
            // The same NativeSql is reused, and its buffer is emptied on the line above so that
            // only this query is sent.
            sql.appendSql("SELECT MAX(LENGTH(NOMEBAI)) FROM TSIBAI");
            
            rset = sql.executeQuery();

            // Twice the longest stored length makes the invented name longer than any real one.
            // For example, a longest name of 40 gives 80. An empty table gives 0.
            final int comprimentoDescricaoQueNaoExiste = 2 * (rset.next() ? rset.getInt(1) : 0);
            StringBuffer descricaoQueNaoExiste =  new StringBuffer(comprimentoDescricaoQueNaoExiste);
            
            // The bound is the capacity set at construction. Appending up to that capacity does
            // not grow it, so capacity 80 yields exactly 80 "x" characters, and capacity 0 yields
            // an empty string.
            for (int i = 0; i < descricaoQueNaoExiste.capacity(); i++)
            	descricaoQueNaoExiste.append("x");
            
            BigDecimal codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricaoQueNaoExiste.toString(), dwfFacade);
            
            // A non-null code here means the all-"x" name matched something, so the test fails.
            if(codigoBuscado != null){
            	StringBuffer buf = new StringBuffer(64);
            	buf.append("Teste falhou: \n");
            	buf.append("codigoBuscado deveria ser nulo");
            	throw new Exception(buf.toString());
            }
            
            //Imprime a mensagem caso tudo tenha corrido bem.
            System.out.println("Teste realizado com sucesso!");
	    } finally{
	    	// This runs on success and on failure alike, so a thrown check still closes the JDBC
	    	// session and the Jape session.
	    	JdbcWrapper.closeSession(jdbc);
	    	JapeSession.close(hnd);
	    }
	}
	
	public static void isLogradouroTokenTest() throws Exception{
		// The list mixes full words, accented and unaccented forms (ESTAÇÃO, ESTACAO) and
		// abbreviations. RUA appears twice, so it is simply checked twice.
		String [] tiposLogradouro = new String [] 
				{"AEROPORTO", "ALAMEDA", "APARTAMENTO", "AVENIDA", "BECO", "BLOCO", "CAMINHO",
				"ESCADINHA", "ESTAÇÃO", "ESTACAO", "ESTRADA", "FAZENDA", "FORTALEZA", "GALERIA", "LADEIRA",
				"LARGO", "PRAÇA", "PARQUE", "PRAIA", "QUADRA", "QUILÔMETRO", "QUINTA", "RODOVIA", "RUA",
				"SUPER QUADRA", "TRAVESSA", "VIADUTO", "VILA", "AER", "AL", "AP", "AV", "BC", "BL", "CAM", "ESCD", "EST",
				"ETR", "FAZ", "FORT", "GL", "LD", "LGO", "PÇA", "PRQ", "PR", "QD", "KM", "QTA", "ROD", "R", "RUA", "SQD",
				"TRV", "VD", "VL"};
		
		for(String s : tiposLogradouro){
			// Iteration stops at the first token that is not recognised.
			if(!EnderecoUtils.isLogradouroToken(s))
				throw new Exception("Tipo de logradouro não detectado");
 		}
	}
	
	public static void findCodigoEnderecoByDescriptionTest() throws Exception{
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
	    JapeSession.SessionHandle hnd = null;
	    
	    try {
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            hnd = JapeSession.open();
               
            NativeSql sql = new NativeSql(jdbc);
            // RTRIM removes trailing padding from TIPO, so the description built below has a
            // single space between the type and the name.
            sql.appendSql("SELECT RTRIM(TIPO),NOMEEND FROM TSIEND");
            
            ResultSet rset = sql.executeQuery();
            
            while(rset.next()){
            	BigDecimal codigoEndereco = null;
            	String descricaoEndereco = null;
            	
            	// A null type becomes empty, so the description starts with a space (" BRASIL").
            	// Otherwise "AV" and "BRASIL" give "AV BRASIL".
            	descricaoEndereco = (rset.getString(1) != null ? rset.getString(1) : "") + " " + rset.getString(2);
            	
            	codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEndereco, dwfFacade);
            	
            	if(codigoEndereco == null)
            		throw new Exception("Código nulo para descrição de endereço: " + descricaoEndereco);
            	
            	final String descricaoEnderecoLowerCase = descricaoEndereco.toLowerCase();
            	
            	codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEnderecoLowerCase, dwfFacade);
            	
            	if(codigoEndereco == null)
            		throw new Exception("Código nulo para descrição de endereço em lower case: " + descricaoEnderecoLowerCase);
            	
            	String pontos = "?!:;.,";
            	
            	for(int i = 0; i < pontos.length(); i++){
            		// Each of the six marks is appended to the type, e.g. "AV." + " BRASIL" gives
            		// "AV. BRASIL". With a null type no mark is added, so those passes repeat the
            		// plain lookup.
            		String descricaoEnderecoPonto = (rset.getString(1) != null ? (rset.getString(1) + pontos.charAt(i)) : "") + " " + rset.getString(2);
            		
            		codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEnderecoPonto, dwfFacade);
            		
            		if(codigoEndereco == null)
            			throw new Exception("Código nulo para descrição de endereço com pontuação: " + descricaoEnderecoPonto);
            	}
            	
            }
            
            BigDecimal codigoEndereco = null;
        	String descricaoEndereco = null;
        	// This invented text is expected to match no address, so the lookup must return null.
        	descricaoEndereco = "XXXXXXXXXX YYYYYYYYYYYYYHHHHHHHHHHHHHHHHHHHII";
        	
        	codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEndereco, dwfFacade);
        	
        	if(codigoEndereco != null)
        		throw new Exception("Código deveria vir nulo!");            
	    } finally{
	    	JdbcWrapper.closeSession(jdbc);
	    	JapeSession.close(hnd);
	    }
	}
	
	public static void findCodigoCidadeByDescriptionAndUFTest() throws Exception{
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
	    JapeSession.SessionHandle hnd = null;
	    
	    try {
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            hnd = JapeSession.open();          
	    
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NOMECID,UF FROM TSICID");
            
            ResultSet rset = sql.executeQuery();
            
            while(rset.next()){
            	BigDecimal codigoCidade = null;
            	String descricaoCidade = rset.getString(1);
            	// The second column, UF, is read as a BigDecimal and passed as the state argument
            	// of the lookup.
            	BigDecimal codigoUF = rset.getBigDecimal(2);
            	
            	codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidade, codigoUF, dwfFacade);
            	
            	if(codigoCidade == null)
            		throw new Exception("Código nulo para a descrição e UF: " + descricaoCidade + "-" + codigoUF);
            	
            	final String descricaoCidadeLowerCase = descricaoCidade.toLowerCase();
            	
            	codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidadeLowerCase, codigoUF, dwfFacade);
            	
            	if(codigoCidade == null)
            		throw new Exception("Código nulo para a descrição e UF (lowercase): " + descricaoCidadeLowerCase + "-" + codigoUF);
            	
            	// Same prefix rule as the district test: "SANTOS" becomes "SAN", and a
            	// one-character name becomes empty.
            	final String descricaoCidadeSub = descricaoCidade.substring(0, descricaoCidade.length() / 2);
            	
            	codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidadeSub, codigoUF, dwfFacade);
            	
            	if(codigoCidade == null)
            		throw new Exception("Código nulo para a descrição e UF (substring): " + descricaoCidadeSub + "-" + codigoUF);
            }
            
	    } finally{
	    	// Here the Jape session is closed before the JDBC wrapper, the reverse of the order
	    	// used in the other two database tests.
	    	JapeSession.close(hnd);
	    	JdbcWrapper.closeSession(jdbc);
	    }
	}
}
