/*
 * Builds the list of users to notify by e-mail from parameter os.lista.email.usuario, which maps
 * user codes to a status or result string. parseMap reads that parameter. getEmailPorStatus then
 * asks a caller-supplied Provider for those users' records and pairs each record's e-mail with the
 * code's mapped string.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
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
    public ParameterUserMailParser() {
    }

    /**
     * Returns one EmailUsuario for each configured user code that the provider returned with a
     * non-empty EMAIL. Codes with no record or no e-mail are dropped. When the parameter lists no
     * valid pair, the result is an empty list and the provider is not called. Records are indexed
     * by CODUSU and matched to the map keys with equals.
     */
    public static Collection getEmailPorStatus(Provider provider) throws Exception {
        if (provider == null) {
            throw new IllegalStateException("Provedor de dados inválido.");
        } else {
            Collection emailList = new ArrayList();
            Map usuariosPorStatus = parseMap();
            Collection usuarios = usuariosPorStatus.keySet();
            if (!usuarios.isEmpty()) {
                Collection dados = provider.getDados(usuariosPorStatus.keySet());
                Map usuarioPorCodigo = ReflectUtils.buildMapFromCollection(dados, new ReflectUtils.KeyBuilder() {
                    public Object build(Object item) {
                        DynamicVO vo = (DynamicVO)item;
                        return vo.getProperty("CODUSU");
                    }
                });
                Iterator iter = usuariosPorStatus.entrySet().iterator();

                while(iter.hasNext()) {
                    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
                    DynamicVO voUsuario = (DynamicVO)usuarioPorCodigo.get(entry.getKey());
                    if (voUsuario != null) {
                        String email = StringUtils.getEmptyAsNull((String)voUsuario.getProperty("EMAIL"));
                        if (email != null) {
                            emailList.add(new EmailUsuario((String)voUsuario.getProperty("NOMEUSU"), (BigDecimal)voUsuario.getProperty("CODUSU"), (String)entry.getValue(), email));
                        }
                    }
                }
            }

            return emailList;
        }
    }

    /**
     * Parses the parameter as comma-separated code:value pairs into a HashMap, so order is not
     * kept and a repeated code keeps its last value. Example: "10:PEND,20:CONC" gives {10=PEND,
     * 20=CONC}, and a token such as "30" or "30:A:B" is skipped. The front facade must be set as
     * an attribute of the current HTTP request.
     */
    public static Map parseMap() throws Exception {
        MGEFrontFacade facade = (MGEFrontFacade)ServiceContext.getCurrent().getHttpRequest().getAttribute(MGEFrontFacade.class.getName());
        StringTokenizer tokenizer = new StringTokenizer((String)facade.getMGEParameter("os.lista.email.usuario"), ",");
        Map returnedMap = new HashMap();

        while(tokenizer.hasMoreTokens()) {
            String[] parts = tokenizer.nextToken().split(":");
            if (parts.length == 2) {
                returnedMap.put(BigDecimalUtil.valueOf(parts[0]), parts[1]);
            }
        }

        return returnedMap;
    }

    /**
     * Supplies user records for the requested codes; each record is read through CODUSU, NOMEUSU
     * and EMAIL.
     */
    public interface Provider {
        Collection getDados(Collection codigosUsuarios) throws Exception;
    }

    /**
     * Mutable holder for one recipient: name, user code, e-mail, and the status or result string
     * taken from the parameter.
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
            return this.codUsuario;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() {
            return this.email;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getNome() {
            return this.nome;
        }

        public void setResultadoOuStatus(String resultadoOuStatus) {
            this.resultadoOuStatus = resultadoOuStatus;
        }

        public String getResultadoOuStatus() {
            return this.resultadoOuStatus;
        }
    }
}
