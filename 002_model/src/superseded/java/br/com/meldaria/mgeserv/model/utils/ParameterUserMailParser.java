/*
 * Turns the parameter os.lista.email.usuario, a comma list of "code:status" pairs, into e-mail
 * recipients. parseMap reads the parameter through the front facade stored on the current HTTP
 * request, so a current ServiceContext with a request is required. getEmailPorStatus passes the
 * parsed codes to a caller-supplied Provider and matches the returned records by CODUSU. It builds
 * one EmailUsuario per user with a non-empty EMAIL.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ParameterUserMailParser {

    /**
     * Users the provider does not return, or whose EMAIL is empty, are skipped. The result follows
     * HashMap order, not the order in the parameter.
     */
    public static Collection getEmailPorStatus(Provider provider) throws Exception {
        if (provider == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "SVC_E00004", new IllegalStateException("Provedor de dados inválido."));
        }
        Collection emailList = new ArrayList();
        Map usuariosPorStatus = ParameterUserMailParser.parseMap();
        Collection usuarios = usuariosPorStatus.keySet();
        if (!usuarios.isEmpty()) {
            Collection dados = provider.getDados(usuariosPorStatus.keySet());
            // Lookup uses the keys' equals, so the codes from parseMap and the CODUSU values must
            // be of the same type, and for BigDecimal of the same scale, since 1 and 1.0 differ.
            Map usuarioPorCodigo = ReflectUtils.buildMapFromCollection(dados, new ReflectUtils.KeyBuilder() {
                @Override
                public Object build(Object v) {
                    DynamicVO vo = (DynamicVO) v;
                    return vo.getProperty("CODUSU");
                }
            });
            Iterator iter = usuariosPorStatus.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                DynamicVO voUsuario = (DynamicVO) usuarioPorCodigo.get(entry.getKey());
                if (voUsuario != null) {
                    String email = StringUtils.getEmptyAsNull((String) voUsuario.getProperty("EMAIL"));
                    if (email != null) {
                        emailList.add(new EmailUsuario((String) voUsuario.getProperty("NOMEUSU"), (BigDecimal) voUsuario.getProperty("CODUSU"),
                                (String) entry.getValue(), email));
                    }
                }
            }
        }
        return emailList;
    }

    /**
     * Keeps only tokens with exactly two parts, untrimmed. Example: "10:A,20:B,30,40:X:Y" gives
     * 10→"A" and 20→"B". A repeated code keeps its last status.
     */
    public static Map parseMap() throws Exception {
        MGEFrontFacade facade = (MGEFrontFacade) ServiceContext.getCurrent().getHttpRequest().getAttribute(MGEFrontFacade.class.getName());
        StringTokenizer tokenizer = new StringTokenizer((String) facade.getMGEParameter("os.lista.email.usuario"), ",");
        Map returnedMap = new HashMap();
        while (tokenizer.hasMoreTokens()) {
            String[] parts = tokenizer.nextToken().split(":");
            if (parts.length == 2) {
                returnedMap.put(BigDecimalUtil.valueOf(parts[0]), parts[1]);
            }
        }
        return returnedMap;
    }

    /**
     * Receives the user codes from parseMap and returns DynamicVOs with CODUSU, NOMEUSU and EMAIL.
     */
    public interface Provider {

        Collection getDados(Collection codigosUsuarios) throws Exception;

    }

    /**
     * resultadoOuStatus holds the status text paired with the user's code in the parameter.
     */
    public static class EmailUsuario {

        BigDecimal codUsuario;
        String email;
        String nome;
        String resultadoOuStatus;

        public EmailUsuario(String nome, BigDecimal codUsuario, String resultadoOuStatus, String email) {
            this.codUsuario = codUsuario;
            this.resultadoOuStatus = resultadoOuStatus;
            this.email = email;
            this.nome = nome;
        }

        public void setCodUsuario(BigDecimal codUsuario) {
            this.codUsuario = codUsuario;
        }

        public BigDecimal getCodUsuario() {
            return codUsuario;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getNome() {
            return nome;
        }

        public void setResultadoOuStatus(String resultadoOuStatus) {
            this.resultadoOuStatus = resultadoOuStatus;
        }

        public String getResultadoOuStatus() {
            return resultadoOuStatus;
        }

    }

}
