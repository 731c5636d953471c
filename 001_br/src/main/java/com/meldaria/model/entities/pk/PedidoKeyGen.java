package com.meldaria.model.entities.pk;

import com.meldaria.dao.KeyGenerator;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Classe para geração de PK na entidade Pedido.
 * 
 */
public class PedidoKeyGen implements KeyGenerator {
	/**
	 * Método que gera a chave de acordo com a tabela de numeração para a
	 * TGFCAB.
	 * 
	 * @param conn
	 *            Conexão de banco.
	 * @param dbColumns
	 *            Array de colunas da entidade.
	 * @param meta
	 *            Metadata da entidade
	 * @return Chave primária
	 * @throws Exception
	 *             exceção.
	 */
	public Object generate(Connection conn, DBColumn[] dbColumns,
                           RuntimeMetaData meta) throws Exception {
		BigDecimal result = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			// Numbering always reads the TGFCAB row of company 1, whatever the entity holds.
			StringBuffer buf = new StringBuffer(
					"SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TGFCAB' AND"
							+ " CODEMP = 1");
			// Para o tipo de banco 0, bloqueia o registro de numeração
			if (meta.getDatabaseInfo().getDatabaseType() == 0)
				buf.append(" FOR UPDATE");

			pstm = conn.prepareStatement(buf.toString());
			rset = pstm.executeQuery();
			// A missing numbering row for company 1 aborts the generation.
			if (!rset.next())
				throw new Exception("TGFCAB não encontrada na tabela de numeração para a empresa " + 1);

			int ultimo = rset.getInt(1);
			// ULTCOD 1000 yields 1001, which is written back before being returned.
			result = BigDecimalUtil.valueOf(ultimo + 1);

			rset.close();
			pstm.close();
			pstm = conn.prepareStatement("UPDATE TGFNUM SET ULTCOD = ?"
					+ " WHERE ARQUIVO = 'TGFCAB' AND CODEMP = 1");
			pstm.setBigDecimal(1, result);
			// Exactly one row must change, or the number is not used.
			if (pstm.executeUpdate() != 1)
				throw new Exception(
						"Tabela de numeração não pôde ser atualizada.");

		} catch (Exception e) {
			// Failures are rethrown with a prefix and keep the original exception as cause.
			Exception error = new Exception(
					"Erro ao gerar número único de nota: " + e.getMessage());
			error.initCause(e);
			throw error;
		} finally {
			if (rset != null)
				try { rset.close(); } catch (Exception ignored) { }
			if (pstm != null)
				try { pstm.close(); } catch (Exception ignored) { }
		}

		return result;
	}
}
