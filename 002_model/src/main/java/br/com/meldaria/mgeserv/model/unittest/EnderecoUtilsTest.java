/*
 * Checks EnderecoUtils lookups against the data already in the address tables. Each test reads
 * every row from TSIBAI, TSIEND or TSICID and requires a non-null code for the stored text. It
 * then tries changed forms of that text: lower case, the first half of the text, or a punctuation
 * mark after the street type. A text that cannot exist must return null. The one test without
 * database access checks each street-type word and abbreviation with isLogradouroToken. Each
 * failure is registered under its own SVC_E000xx code and stops the test at the first bad row.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class EnderecoUtilsTest {

	public EnderecoUtilsTest() {
	}
	
	
    @SuppressWarnings("deprecation")
	public static void findCodigoBairroByDescriptionTest() throws Exception {
    	EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODBAI,NOMEBAI FROM TSIBAI ORDER BY NOMEBAI");
			ResultSet rset = sql.executeQuery();			
			while (rset.next()) {
				String descricao = rset.getString(2);
				BigDecimal codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricao, dwfFacade);
				if (codigoBuscado == null) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00051", new Exception("Código retornado é nulo para uma descrição que existe no banco: " + descricao));
				}
				// Integer division keeps the first half. Example: a six-letter name searches with
				// its first three letters, so the lookup must accept a prefix match.
				String meiaDescricao = descricao.substring(0, descricao.length() / 2);
				codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(meiaDescricao, dwfFacade);
				if (codigoBuscado == null) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00052", new Exception("Código retornado é nulo para parte de uma descrição que existe no banco: " + meiaDescricao));
				}
				String descricaoLowerCase = descricao.toLowerCase();
				codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricaoLowerCase, dwfFacade);
				if (codigoBuscado == null) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00053", new Exception("Código retornado é nulo para descrição em lower case que existe no banco: " + descricaoLowerCase));
				}	
			}
			// Clears the SQL buffer so that the next query does not add on to the previous one in
			// the same NativeSql.
			sql.getSqlBuf().setLength(0);
			sql.appendSql("SELECT MAX(LENGTH(NOMEBAI)) FROM TSIBAI");
			rset = sql.executeQuery();
			// Doubles the longest stored name so the search text is longer than any row. Example:
			// a maximum of 20 gives 40. If no row is returned, the length is 0.
			int comprimentoDescricaoQueNaoExiste = ((rset.next()? rset.getInt(1) : 0) * 2);
			StringBuffer descricaoQueNaoExiste = new StringBuffer(comprimentoDescricaoQueNaoExiste);
			// The StringBuffer was built with this capacity, and appending exactly that many
			// characters never grows it, so the loop adds that many 'x's.
			for (int i = 0; i < descricaoQueNaoExiste.capacity(); i++)
				descricaoQueNaoExiste.append("x");
			BigDecimal codigoBuscado = EnderecoUtils.findCodigoBairroByDescription(descricaoQueNaoExiste.toString(), dwfFacade);
			if (codigoBuscado != null) {
				StringBuffer buf = new StringBuffer(64);
				buf.append("Teste falhou: \n");
				buf.append("codigoBuscado deveria ser nulo");
				throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00054", new Exception(buf.toString()));
			}
			System.out.println("Teste realizado com sucesso!");
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs without a session; each entry must be recognised as a street type, and the first one
	 * that is not aborts the loop.
	 */
	public static void isLogradouroTokenTest() throws Exception {
    	String[] tiposLogradouro = {"AEROPORTO","ALAMEDA","APARTAMENTO","AVENIDA","BECO",
    								"BLOCO","CAMINHO","ESCADINHA","ESTAÇÃO","ESTACAO",
									"ESTRADA","FAZENDA","FORTALEZA","GALERIA","LADEIRA",
									"LARGO","PRAÇA","PARQUE","PRAIA","QUADRA","QUILÔMETRO","QUINTA",
									"RODOVIA","RUA","SUPER QUADRA","TRAVESSA","VIADUTO","VILA","AER",
									"AL","AP","AV","BC","BL","CAM","ESCD","EST","ETR","FAZ","FORT","GL",
									"LD","LGO","PÇA","PRQ","PR","QD","KM","QTA","ROD","R","RUA","SQD",
									"TRV","VD","VL"};
    	for (String s: tiposLogradouro)
    		if (!EnderecoUtils.isLogradouroToken(s))
    			throw (Exception)SKError.registry(TSLevel.ERROR, "SVC_E00055", new Exception("Tipo de logradouro não detectado"));
	}

	public static void findCodigoEnderecoByDescriptionTest() throws Exception {
    	EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT RTRIM(TIPO),NOMEEND FROM TSIEND");
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				BigDecimal codigoEndereco = null;
				String descricaoEndereco = null;
				// A null TIPO becomes an empty prefix, so the search text still starts with a
				// space before NOMEEND. RTRIM in the query strips padding from TIPO before it is
				// joined.
				descricaoEndereco = (rset.getString(1) != null? rset.getString(1) : "") + " " + rset.getString(2);
				codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEndereco, dwfFacade);
				if (codigoEndereco == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00056", new Exception("Código nulo para descrição de endereço: " + descricaoEndereco));
				}
				String descricaoEnderecoLowerCase = descricaoEndereco.toLowerCase();
				codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEnderecoLowerCase, dwfFacade);
				if (codigoEndereco == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00057", new Exception("Código nulo para descrição de endereço em lower case: " + descricaoEnderecoLowerCase));
				}	
				String pontos = "?!:;.,";
				for (int i = 0; i < pontos.length(); i++) {
					// Puts each mark right after the type. Example: TIPO "RUA" and the mark '?'
					// give "RUA? " followed by the name. When TIPO is null, no mark is added and
					// the text equals the plain case.
					String descricaoEnderecoPonto = (rset.getString(1) != null? rset.getString(1) + pontos.charAt(i) : "") + " " + rset.getString(2);
					codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEnderecoPonto, dwfFacade);
					if (codigoEndereco == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00058", new Exception("Código nulo para descrição de endereço com pontuação: " + descricaoEnderecoPonto));
					}	
				}
			}
			BigDecimal codigoEndereco = null;
			String descricaoEndereco = null;
			// A fixed text with no matching row; any code returned fails the test with SVC_E00059.
			descricaoEndereco = "XXXXXXXXXX YYYYYYYYYYYYYHHHHHHHHHHHHHHHHHHHII";
			codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(descricaoEndereco, dwfFacade);
			if (codigoEndereco != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00059", new Exception("Código deveria vir nulo!"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}	
	
	public static void findCodigoCidadeByDescriptionAndUFTest() throws Exception {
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
			while (rset.next()) {
				BigDecimal codigoCidade = null;
				String descricaoCidade = rset.getString(1);
				// UF is read as a number and passed unchanged to the lookup, so every check
				// searches by name within that same UF value.
				BigDecimal codigoUF = rset.getBigDecimal(2);
				codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidade, codigoUF, dwfFacade);
				if (codigoCidade == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00060", new Exception("Código nulo para a descrição e UF: " + descricaoCidade + "-" + codigoUF));
				}
				String descricaoCidadeLowerCase = descricaoCidade.toLowerCase();
				codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidadeLowerCase, codigoUF, dwfFacade);
				if (codigoCidade == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00061", new Exception("Código nulo para a descrição e UF (lowercase): " + descricaoCidadeLowerCase + "-" + codigoUF));
				}
				// Same half-prefix rule as the district test, here combined with the UF filter.
				String descricaoCidadeSub = descricaoCidade.substring(0, descricaoCidade.length() / 2);
				codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(descricaoCidadeSub, codigoUF, dwfFacade);
				if (codigoCidade == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00062", new Exception("Código nulo para a descrição e UF (substring): " + descricaoCidadeSub + "-" + codigoUF));
				}				
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
