// Stand-in for the ERP platform's user relationships (entity RelacionamentoUsuario: TIPO 'G' manager, 'F' queue).
package br.com.meldaria.modelcore.servicos.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Relationships are rows (CODUSU, TIPO, CODUSUREL): with TIPO 'G' the user CODUSU manages CODUSUREL; with
 * TIPO 'F' the user CODUSU is a queue and CODUSUREL one of its members.
 */
public class RelacionamentoUsuarioUtils {

    private static final String ENTIDADE = "RelacionamentoUsuario";

    private RelacionamentoUsuarioUtils() {
    }

    private static Collection find(String where, Object[] params) throws Exception {
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(ENTIDADE, where, params));
    }

    private static BigDecimal dec(int v) {
        return BigDecimal.valueOf(v);
    }

    /** True when the user manages someone. */
    public static boolean ehGerenteServicos(BigDecimal codUsu) throws Exception {
        return !find("this.CODUSU = ? AND this.TIPO = 'G'", new Object[] { codUsu }).isEmpty();
    }

    /** True when the first user manages the second. */
    public static boolean ehGerenteServicos(BigDecimal codGerente, BigDecimal codUsu) throws Exception {
        return !find("this.CODUSU = ? AND this.TIPO = 'G' AND this.CODUSUREL = ?", new Object[] { codGerente, codUsu }).isEmpty();
    }

    /** True when the user is a queue (has members). */
    public static boolean ehUmaFila(int codUsu) throws Exception {
        return ehUmaFila(dec(codUsu));
    }

    public static boolean ehUmaFila(BigDecimal codUsu) throws Exception {
        return !find("this.CODUSU = ? AND this.TIPO = 'F'", new Object[] { codUsu }).isEmpty();
    }

    /** True when the user is the queue itself or one of its members. */
    public static boolean temAcessoEmFila(int codFila, int codUsu) throws Exception {
        return codFila == codUsu
                || !find("this.CODUSU = ? AND this.TIPO = 'F' AND this.CODUSUREL = ?", new Object[] { dec(codFila), dec(codUsu) }).isEmpty();
    }

    /** The members of the queue. */
    public static Collection<BigDecimal> getUsuariosFila(int codFila) throws Exception {
        Collection<BigDecimal> result = new ArrayList<BigDecimal>();
        for (Iterator it = find("this.CODUSU = ? AND this.TIPO = 'F'", new Object[] { dec(codFila) }).iterator(); it.hasNext();) {
            result.add(((DynamicVO) it.next()).asBigDecimal("CODUSUREL"));
        }
        return result;
    }

    /** Notices addressed to a queue go to its members: true when the user is a queue. */
    public static boolean enviaNotificacaoParaFila(BigDecimal codUsu) throws Exception {
        return ehUmaFila(codUsu);
    }

    /**
     * The filter that restricts pre-sale orders to the users allowed to see them. The stand-in platform has
     * no pre-sale access rules, so there is no restriction: null.
     */
    public static String buildWherePreVenda(boolean usarAliasThis) {
        return null;
    }
}
