/*
 * Restricts finder queries on the scheduling entity to rows the session user may see, by adding
 * SQL conditions and their bind values to the finder before it runs. beforeExecute copies the
 * existing WHERE text and arguments, then calls addFiltroOS and addFiltroRelacionamento. Each of
 * these appends its text to the shared buffer and returns the values for its own placeholders.
 * Type 'O' rows are limited by user roles and by central certification cost-center rules, type 'R'
 * rows by user roles only, and rows of other types are not limited. The role filters depend on
 * os.usa.filtro.item.os and the cost-center rule depends on os.filtra.os.centralcertif.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class AgendamentoFinderListener implements FinderListener {

    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        // With no user in the session context the finder's text and arguments are left as they
        // were.
        UsuarioVO usuarioVO = (UsuarioVO) JapeSessionContext.getProperty("usuarioVO");

        if (usuarioVO != null) {
            StringBuffer where = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
            Collection<Object> params = null;

            if (finder.getValues() != null) {
                params = new ArrayList<Object>(Arrays.asList(finder.getValues()));
            } else {
                params = new ArrayList<Object>();
            }

            // Order matters: the returned values are appended in the same order as the two methods
            // append their placeholders to where, after any existing arguments, so swapping these
            // calls without swapping the text would bind values to the wrong placeholders.
            params.addAll(addFiltroOS(usuarioVO, where));
            params.addAll(addFiltroRelacionamento(usuarioVO, where));

            finder.setWhere(where.toString());
            finder.setFinderArguments(params.toArray());
        }
    }

    /**
     * Adiciona filtro de usuario para os registros de relacionamento (TIPO 'R')
     */
    private Collection<Object> addFiltroRelacionamento(UsuarioVO usuarioVO, StringBuffer where) throws Exception {
        Collection<Object> params = new ArrayList<Object>();
        boolean filtraUsuario = (Boolean) MGECoreParameter.getParameter("os.usa.filtro.item.os");

        if (filtraUsuario) {
            StringBuffer filterBuf = new StringBuffer();
            // Rows of any type other than 'R' pass unchanged, while 'R' rows must match the user
            // filter, whose four values go into params.
            filterBuf.append("(this.TIPO <> 'R' OR ");
            filterBuf.append(buildWhereFiltroUsuarioRelacionamento(usuarioVO, params));
            filterBuf.append(')');

            // AND is only needed when the buffer already holds a condition, for example from the
            // finder itself or from addFiltroOS.
            if (where.length() > 0)
                where.append(" AND ");
            where.append(filterBuf);
        }

        return params;
    }

    /**
     * Adiciona filtro de usuario e de central de certificacao para os registros de ordem de servico (TIPO 'O')
     */
    private Collection<Object> addFiltroOS(UsuarioVO usuarioVO, StringBuffer where) throws Exception {
        StringBuffer filterBuf = new StringBuffer();
        Collection<Object> params = new ArrayList<Object>();
        boolean filtraUsuario = (Boolean) MGECoreParameter.getParameter("os.usa.filtro.item.os");

        // The user filter and the cost-center rule are alternatives: a type 'O' row passes if it
        // meets either one, so their texts are joined with OR.
        if (filtraUsuario) {
            filterBuf.append(buildWhereFiltroUsuarioItemOs(usuarioVO, params));
        }

        boolean usaCentralCertifFiltro = (Boolean) MGECoreParameter.getParameter("os.filtra.os.centralcertif");

        if (usaCentralCertifFiltro) {
            String regraCentral = buildRegraCentralCertificacao(usuarioVO, params);

            // null means the user has no cost-center rules, so this side adds no restriction.
            if (regraCentral != null) {
                if (filterBuf.length() > 0) {
                    filterBuf.append(" OR ");
                }

                filterBuf.append(regraCentral);
            }
        }

        // When neither part applies, nothing is appended and the returned list is empty; otherwise
        // the result has the form (this.TIPO <> 'O' OR (userFilter OR centralRule)).
        if (filterBuf.length() > 0) {
            filterBuf.insert(0, "(this.TIPO <> 'O' OR (");
            filterBuf.append("))");

            if (where.length() > 0) {
                where.append(" AND ");
            }

            where.append(filterBuf);
        }

        return params;
    }

    /**
     * Monta clausula where de acordo com a regra de central de certificacao de centro de resultado
     */
    private String buildRegraCentralCertificacao(UsuarioVO usuarioVO, Collection param) throws Exception {
        StringBuffer whereBuff = new StringBuffer();

        // Allowed rules come from the central certification setup for the user's CODUSU; when
        // CODCENCUSPAD is set it is added as one more allowed rule, so a user with only a default
        // cost center still gets a restriction.
        Collection crPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(), "CENTRO DE RESULTADO", true);
        BigDecimal codCenCus = usuarioVO.getCODCENCUSPAD();

        // Se o usuario tiver um cod centro custo, a regra permitida para ele sera filha da regra cadastrada para este cod centro custo
        if (codCenCus != null) {
            crPermitidos.add(new CentralCertificacaoUtils.Regra(true, codCenCus));
        }

        Collection crNaoPermitidos = CentralCertificacaoUtils.getRegrasCentral(usuarioVO.getCODUSU(), "CENTRO DE RESULTADO", false);

        if (crPermitidos.isEmpty() && crNaoPermitidos.isEmpty()) {
            return null; // Nao tem regra de Centro de Resultado, sem restricao
        }

        // The mask from mge.mascara.centro.resultado is passed to getProximoNivel to find where
        // each rule's range ends.
        int[] mascaraCentroResultado = BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.centro.resultado"));

        // An OS row passes when some VGF_CR_OSE row for its NUMOS has CODCENCUS 0, or has a
        // CODCENCUS that lies in an allowed range (when any exist) and in none of the denied
        // ranges.
        whereBuff.append("(EXISTS(SELECT 1 FROM VGF_CR_OSE CROSE WHERE ");
        whereBuff.append("this.ID_A = CROSE.NUMOS AND (CROSE.CODCENCUS = 0 OR (");

        if (!crPermitidos.isEmpty()) {
            whereBuff.append(" (");

            for (Iterator iter = crPermitidos.iterator(); iter.hasNext(); ) {
                CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();
                BigDecimal codCenResultadoInicial = regra.codInstPrinc;
                // Each rule covers the half-open range that starts at its code and ends just
                // before the value returned by getProximoNivel; both bounds are added as two
                // values, in the order of the placeholders.
                BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);

                param.add(codCenResultadoInicial);
                param.add(codCenResultadoFinal);

                whereBuff.append("(CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");

                // Allowed ranges are joined with OR, and the group is closed after the last one.
                if (iter.hasNext()) {
                    whereBuff.append(" OR ");
                } else {
                    whereBuff.append(" )");
                }
            }
        }

        if (!crNaoPermitidos.isEmpty()) {
            if (!crPermitidos.isEmpty()) {
                whereBuff.append(" AND ");
            }

            whereBuff.append(" (");

            // Denied ranges are each negated and joined with AND, so a cost center that falls
            // inside any denied range fails.
            for (Iterator iter = crNaoPermitidos.iterator(); iter.hasNext(); ) {
                CentralCertificacaoUtils.Regra regra = (CentralCertificacaoUtils.Regra) iter.next();
                BigDecimal codCenResultadoInicial = regra.codInstPrinc;
                BigDecimal codCenResultadoFinal = MGEUtils.getProximoNivel(mascaraCentroResultado, regra.codInstPrinc);

                param.add(codCenResultadoInicial);
                param.add(codCenResultadoFinal);

                whereBuff.append("NOT (CROSE.CODCENCUS >= ? AND CROSE.CODCENCUS < ?)");

                if (iter.hasNext()) {
                    whereBuff.append(" AND ");
                } else {
                    whereBuff.append(" )");
                }
            }
        }

        // These closers balance the four parentheses opened before the rule groups: the inner
        // group after OR, the CODCENCUS group, EXISTS and the outer group.
        whereBuff.append(')');
        whereBuff.append(')');
        whereBuff.append("))");

        return whereBuff.toString();
    }

    /**
     * Monta clausula where filtrando pelo usuario como executante, atendente ou responsavel, ou por usuarios relacionados a ele
     */
    private String buildWhereFiltroUsuarioItemOs(UsuarioVO usuarioVO, Collection parametros) throws Exception {
        StringBuffer whereBuf = new StringBuffer();

        // A row passes if the user is its executante, atendente or responsavel, or if its
        // executante is the CODCOORD of the TCSFAP row for its NUFAP, or is a related user.
        // Related users are those in TCSRUS as CODUSUREL under the user with TIPO 'G', or as
        // CODUSU where the user is CODUSUREL with TIPO 'F'. A row also passes if any TCSAGE row
        // with the same ID_A has the user or a related user as executante.
        whereBuf.append("(((this.EXECUTANTE = ? OR this.ATENDENTE = ? OR this.RESPONSAVEL = ? OR this.EXECUTANTE = (SELECT FAP.CODCOORD FROM TCSFAP FAP WHERE FAP.NUFAP = this.NUFAP)) OR ");
        whereBuf.append(" this.EXECUTANTE IN(");
        whereBuf.append("    SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ? AND RUS.TIPO = 'G' ");
        whereBuf.append("    UNION ");
        whereBuf.append("    SELECT CODUSU ");
        whereBuf.append("    FROM TCSRUS RUS2");
        whereBuf.append("    WHERE RUS2.CODUSUREL = ? AND RUS2.TIPO = 'F')) OR");

        whereBuf.append(" EXISTS(");
        whereBuf.append("    SELECT 1 ");
        whereBuf.append("    FROM TCSAGE AGE2 ");
        whereBuf.append("    WHERE AGE2.ID_A = this.ID_A AND ");
        whereBuf.append("    (AGE2.EXECUTANTE = ? OR AGE2.EXECUTANTE IN(");
        whereBuf.append("       SELECT CODUSUREL ");
        whereBuf.append("       FROM TCSRUS RUS3");
        whereBuf.append("       WHERE RUS3.CODUSU = ? AND RUS3.TIPO = 'G'");
        whereBuf.append("       UNION ");
        whereBuf.append("       SELECT CODUSU ");
        whereBuf.append("       FROM TCSRUS RUS4");
        whereBuf.append("       WHERE RUS4.CODUSUREL = ? AND RUS4.TIPO = 'F'))))");

        // This must equal the number of ? placeholders in the text above, which is eight, each
        // bound to the user's CODUSU; editing the SQL without updating this count misaligns every
        // later argument.
        int qtdParametroUsuario = 8;

        for (int i = 0; i < qtdParametroUsuario; i++) {
            parametros.add(usuarioVO.getCODUSU());
        }

        return whereBuf.toString();
    }

    /**
     * Monta clausula where filtrando pelo usuario como executante ou atendente, ou por usuarios relacionados a ele
     */
    private String buildWhereFiltroUsuarioRelacionamento(UsuarioVO usuarioVO, Collection parametros) throws Exception {
        StringBuffer whereBuf = new StringBuffer();

        // Uses the same role and TCSRUS relation test as the item filter, without the responsavel,
        // coordinator and TCSAGE branches.
        whereBuf.append("(this.EXECUTANTE = ? OR this.ATENDENTE = ? OR ");
        whereBuf.append(" this.EXECUTANTE IN(");
        whereBuf.append("    SELECT CODUSUREL FROM TCSRUS RUS WHERE RUS.CODUSU = ? AND RUS.TIPO = 'G' ");
        whereBuf.append("    UNION ");
        whereBuf.append("    SELECT CODUSU ");
        whereBuf.append("    FROM TCSRUS RUS2");
        whereBuf.append("    WHERE RUS2.CODUSUREL = ? AND RUS2.TIPO = 'F'))");

        // There are four placeholders above, all bound to CODUSU, and this count must stay in step
        // with the SQL.
        int qtdParametroUsuario = 4;

        for (int i = 0; i < qtdParametroUsuario; i++) {
            parametros.add(usuarioVO.getCODUSU());
        }

        return whereBuf.toString();
    }
}
