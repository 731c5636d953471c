/*
 * Manual client for the remote ApontamentoFacade. main looks up its home through JBoss JNDI,
 * creates a session with a fixed test login, runs the test step and then removes the bean. A
 * failure at any step is printed, and the bean is still released.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.mgeserv.model.facades.ApontamentoFacade;
import br.com.meldaria.mgeserv.model.facades.ApontamentoFacadeHome;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

public class ApontamentoTest
{
    
    ApontamentoFacade facade;
    /**
     * Set only after home.create succeeds, so deinit calls remove only on a bean that was really
     * created.
     */
    boolean initialized;

    ApontamentoTest() {}

    public static void main(String[] args) {
        ApontamentoTest test = null;
        try {
            test = new ApontamentoTest();
            test.init();
            test.testConfigApontamento();
            test.deinit();
        } catch(Exception e) {
            e.printStackTrace();

            // On failure the deinit call in the try block was skipped, so cleanup happens here.
            if(test != null) test.deinit();
        }
    }

    /**
     * Any exception from remove is ignored, so cleanup never replaces the error already printed by
     * main.
     */
    private void deinit() {
        try {
            if(initialized) {
                facade.remove();
                initialized = false;
            }
        } catch(Exception e) {}
    }

    private void init() throws Exception {
        Hashtable props = new Hashtable();
        props.put(
            Context.INITIAL_CONTEXT_FACTORY,
            "org.jnp.interfaces.NamingContextFactory"
        );
        props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        props.put(Context.PROVIDER_URL, "jnp://localhost:1099");

        Context ctx = new InitialContext(props);

        ApontamentoFacadeHome home =
            (ApontamentoFacadeHome)ctx.lookup("mge/serv/ejb/session/ApontamentoFacade");

        AuthenticationInfo auth = new AuthenticationInfo(
           "USUARIO_TESTE",
           BigDecimalUtil.valueOf(73L),
           BigDecimalUtil.valueOf(0L),
           new Integer(Integer.MAX_VALUE)
        );
        facade = home.create(auth);
        initialized = true;
    }

    private void testConfigApontamento() throws Exception {
    }

}
