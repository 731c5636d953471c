/*
 * Produces the next service order number for the company named by parameter os.empresa.numeracao,
 * using the TGFNUM row for TCSOSE. When that row is flagged automatic it increments ULTCOD.
 * Otherwise the caller's NUMOS is used, and if NUMOS is absent, negative numbering decrements
 * ULTCOD. The read and the conditional write run as separate statements on the caller's
 * connection, and the write succeeds only if ULTCOD still holds the value that was read. Any
 * failure is rethrown wrapped, with the original exception as its cause.
 */
package com.meldaria.model.entities.pk;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.dao.KeyGenerator;
import com.meldaria.dao.dbcolumns.DBColumn;
import com.meldaria.dao.dbcolumns.RuntimeMetaData;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Classe para geração da PK da tabela OrdemServico.
 *
 */
public class OrdemServicoKeyGen implements KeyGenerator {

    /**
     * Método de geração da chave. Verifica o parâmetro os.numeracao.negativa
     * para capturar a numeração caso seja negativa ou gerar a sequência de
     * forma incremental.
     *
     * @param conn
     *            Conexão do banco de dados.
     * @param dbColumns
     *            Array de colunas da entidade.
     * @param meta
     *            Metadata da entidade.
     * @return BigDecimal chave gerada.
     * @throws Exception
     *             exceção.
     */
    public Object generate(Connection conn, DBColumn[] dbColumns,
                           RuntimeMetaData meta) throws Exception {
        BigDecimal result = null;
        String lastSql = null;
        PreparedStatement pstm = null;
        ResultSet rset = null;
        try {
            BigDecimal codEmpresa = (BigDecimal) MGECoreParameter
                    .getParameter("os.empresa.numeracao");
            boolean numeracaoNegativa = ((Boolean) MGECoreParameter
                    .getParameter("os.numeracao.negativa")).booleanValue();
            Map fieldsByName = meta.getFieldIndexByName();
            // NUMOS is read by column index from the metadata map, but only the manual branches
            // use it.
            BigDecimal numOs = (BigDecimal) dbColumns[((Integer) fieldsByName
                    .get("NUMOS")).intValue()].getData();
            lastSql = "SELECT AUTOMATICO,ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ?";
            pstm = conn.prepareStatement(lastSql);
            pstm.setBigDecimal(1, codEmpresa);
            rset = pstm.executeQuery();
            if (!rset.next()) {
                throw new Exception("TCSOSE não encontrada na tabela de numeração para a empresa " + codEmpresa);
            }
            // Only "S" selects automatic numbering; any other value, including SQL NULL, means
            // manual.
            boolean numeracaoAutomatica = "S".equals(rset.getString(1));
            // getInt returns 0 for SQL NULL, which is why the UPDATE compares COALESCE(ULTCOD, 0)
            // against this value.
            int ultimo = rset.getInt(2);
            rset.close();
            pstm.close();
            if (numeracaoAutomatica) {
                // For example, ULTCOD 41 yields 42.
                result = BigDecimalUtil.valueOf(ultimo + 1);
                // Including the old value in the WHERE clause means that a concurrent change to
                // ULTCOD leaves zero rows updated, so the exception below is thrown instead of a
                // duplicate number being issued.
                lastSql = "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND COALESCE(ULTCOD, 0) = ?";
                pstm = conn.prepareStatement(lastSql);
                pstm.setBigDecimal(1, result);
                pstm.setBigDecimal(2, codEmpresa);
                pstm.setInt(3, ultimo);
                if (pstm.executeUpdate() != 1) {
                    throw new Exception("Tabela de numeração não pôde ser atualizada.");
                }
            } else if (numOs == null) {
                if (!numeracaoNegativa) {
                    throw new Exception("O número da Ordem de Serviço deve ser informado.");
                } else {
                    // Com numeração negativa, o último código é sempre
                    // decrementado.
                    result = BigDecimalUtil.valueOf(ultimo - 1);
                    lastSql = "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND COALESCE(ULTCOD, 0) = ?";
                    pstm = conn.prepareStatement(lastSql);
                    pstm.setBigDecimal(1, result);
                    pstm.setBigDecimal(2, codEmpresa);
                    pstm.setInt(3, ultimo);
                    if (pstm.executeUpdate() != 1) {
                        throw new Exception("Tabela de numeração não pôde ser atualizada.");
                    }
                }
            } else {
                // Manual numbers may not be negative when the decrement branch is in use. When
                // negative numbering is off, any value is accepted. intValue drops the fraction,
                // so -0.5 passes as 0.
                if (numeracaoNegativa && numOs.intValue() < 0) {
                    throw new Exception("Numeração de Ordem de Serviço manual não pode ser menor que zero nesta configuração.");
                } else {
                    result = numOs;
                }
            }
        } catch (Exception e) {
            // Prints the last statement prepared. It is null if the failure came before the
            // SELECT, such as a missing parameter or a missing NUMOS index.
            System.out.println(lastSql);
            Exception error = new Exception("Erro ao gerar número de Ordem de Serviço: " + e.getMessage());
            error.initCause(e);
            throw error;
        } finally {
            // This also runs after the explicit closes above, and errors here are swallowed so
            // that the wrapped exception is what propagates.
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception ignored) {
                }
            }
            if (pstm != null) {
                try {
                    pstm.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Every path that reaches here has set result to a non-null value.
        return result;
    }
}
