/*
 * Reads and writes the apontamento configuration stored in the TSIPAR parameter table.
 * getConfiguracaoApontamento reads three integer parameters through getParamInterio and looks up
 * product descriptions. It then splits the SERVCONFGAPONTA text into "Financeiro" value objects
 * filled by the DAO, and only that collection is returned. updateConfiguracaoApontamento updates
 * that text, or inserts the row through incluirParametro when existeParametro finds no key. The
 * public query and update methods open and close their own session on the wrapper, while
 * existeParametro and incluirParametro expect the caller to have one open already.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ApontamentoHelper
{
	
	/**
	 * Obtained once per helper instance and shared by every method.
	 */
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Retorna os financeiros configurados no parâmetro de apontamento (SERVCONFGAPONTA).
	 */
	public Collection getConfiguracaoApontamento(JapeSession.SessionHandle hnd) throws Exception
	{

		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

		Map result = new HashMap();

		// Each lookup opens and closes its own session, so these three run before the session
		// opened further down.
		BigDecimal codProd = this.getParamInterio("SERVCODPRDAPT");
		BigDecimal codServico = this.getParamInterio("SERVCODSERAPT");
		BigDecimal codMotivo = this.getParamInterio("SERVCODMOTAPT");

		result.put("codProd_apto", codProd);
		result.put("codServico_apto", codServico);
		result.put("codMotivo", codMotivo);

		if (codProd != null)
		{
			// The service code is also looked up in the Produto entity, and both descriptions come
			// from DESCRPROD.
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			result.put("descrProduto", produtoVO.getProperty("DESCRPROD"));
		}

		if (codServico != null)
		{
			DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codServico);
			result.put("descrServico", servicoVO.getProperty("DESCRPROD"));
		}

		jdbcWrapper.openSession();
		try
		{
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT CHAVE, TEXTO FROM TSIPAR WHERE CHAVE = ?");
			ps.setString(1, "SERVCONFGAPONTA");

			ResultSet rs = ps.executeQuery();

			Collection dados = new ArrayList();
			// Only the first row for the key is read; a missing key or a null TEXTO gives an empty
			// collection rather than an error.
			if (rs.next())
			{
				String parametro = rs.getString("TEXTO");
				if (parametro != null)
				{
					// Uses the same CODTIPOPER:CODTIPTIT:CODNAT entry format as the CRUD listener,
					// but sets no placeholder NUFIN.
					String[] configs = parametro.split(",");
					for (int i = 0; i < configs.length; i++)
					{
						String[] values = configs[i].split(":");

						DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
						financeiroVO.setProperty("CODTIPOPER", parseValue(values, 0));
						financeiroVO.setProperty("CODTIPTIT", parseValue(values, 1));
						financeiroVO.setProperty("CODNAT", parseValue(values, 2));

						dwfEntityFacade.getDAOInstance("Financeiro").populateDeattachedValueObject(financeiroVO, null, false);
						dados.add(financeiroVO);
					}
				}
			}

			return dados;
		}
		finally
		{
			// Closing in finally releases the session even when parsing or the DAO population
			// throws.
			jdbcWrapper.closeSession();
		}
	}

	public void updateConfiguracaoApontamento(JapeSession.SessionHandle hnd, String content) throws Exception
	{
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		try
		{
			String chaveNat = "SERVCONFGAPONTA";
			jdbcWrapper.openSession();
			// The check and the following update or insert run in the same session opened just
			// above.
			if (existeParametro(chaveNat, jdbcWrapper))
			{
				PreparedStatement ps = jdbcWrapper.getPreparedStatement("UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = ?");
				ps.setString(1, content);
				ps.setString(2, chaveNat);
				ps.executeUpdate();
			}
			else
			{
				incluirParametro(chaveNat, content, "Configuração de apontamentos", jdbcWrapper);
			}
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Returns the INTEIRO column for the key, or null when the key is absent or the column is
	 * null; any failure is passed to MGEModelException.throwMe.
	 */
	public BigDecimal getParamInterio(String nome) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		BigDecimal result = null;
		try
		{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = ?");
			ps.setString(1, nome);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = rs.getBigDecimal("INTEIRO");
			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}
		return result;
	}

	/**
	 * Gives null for a position past the end or for empty text; because split drops trailing empty
	 * fields, "5:" yields a single value.
	 */
	public Object parseValue(String[] values, int pos)
	{
		Object result = null;
		if (pos < values.length)
		{
			String value = StringUtils.getEmptyAsNull(values[pos]);
			result = (value != null) ? BigDecimalUtil.valueOf(value) : null;
		}

		return result;
	}

	/**
	 * Needs an already open session on the given wrapper; it is true when at least one row has the
	 * key.
	 */
	public boolean existeParametro(String chave, JdbcWrapper jdbcWrapper) throws Exception
	{
		PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TSIPAR WHERE CHAVE = ?");
		ps.setString(1, chave);
		ps.execute();
		return ps.getResultSet().next();
	}

	public void incluirParametro(String chave, Object valor, String descricao, JdbcWrapper jdbcWrapper) throws Exception, SQLException
	{
		// A String value is stored in TEXTO with TIPO 'T'. Any other value is cast to BigDecimal
		// and stored in INTEIRO with TIPO 'I'.
		boolean ehString = valor instanceof String;

		char tipo = 'I';
		String nomeCol = "INTEIRO";

		if (ehString)
		{
			tipo = 'T';
			nomeCol = "TEXTO";
		}

		StringBuffer buf = new StringBuffer("INSERT INTO TSIPAR ( CHAVE, DESCRICAO, CODUSU, MODULO, CLASSE, ABA, TIPO, LOGICO, ");
		buf.append(nomeCol).append(')');
		// For text the finished statement ends "LOGICO, TEXTO)VALUES( ?, ?, 0,'R', 'Diversas', 'OS
		// Java',  'T', 'N', ?) ", so the nine columns match nine values and the placeholders are
		// key, description and value.
		buf.append("VALUES( ?, ?, 0,'R', 'Diversas', 'OS Java',  ");
		buf.append('\'').append(tipo).append('\'');
		buf.append(", 'N', ?) ");

		PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

		ps.setString(1, chave);
		ps.setString(2, descricao);

		if (ehString)
		{
			ps.setString(3, (String) valor);
		}
		else
		{
			ps.setBigDecimal(3, (BigDecimal) valor);
		}
		ps.executeUpdate();
	}

}
