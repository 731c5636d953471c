/*
 * Manual client for the remote ModeloProjetoFacade with the same steps as the other facade tests.
 * It connects through JBoss JNDI, creates the bean with a fixed test login, calls
 * montaArvoreModeloEtapa for one fixed model code, and removes the bean afterwards. Errors are
 * printed rather than rethrown.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.mgeserv.model.facades.ModeloProjetoFacade;
import br.com.meldaria.mgeserv.model.facades.ModeloProjetoFacadeHome;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

public class ModeloProjetoTest {
    ModeloProjetoFacade facade;
    /**
     * Guards deinit: it becomes true only after create returns, and is reset after remove.
     */
    boolean initialized;

    ModeloProjetoTest() {}

    public static void main(String[] args) {
        ModeloProjetoTest test = null;
        try {
            test = new ModeloProjetoTest();
            test.init();
            test.testMontaArvoreModeloEtapa();
            test.deinit();
        } catch(Exception e) {
            e.printStackTrace();
            // Releases the bean when init or the test step threw, since the deinit call in the try
            // block was skipped.
            if(test != null) test.deinit();
        }
    }

    private void deinit() {
        try {
            if(initialized) {
                facade.remove();
                initialized = false;
            }
        } catch(Exception e) {}
    }

    @SuppressWarnings("rawtypes")
	private void init() throws Exception {
        Hashtable props = new Hashtable();
        props.put(
            Context.INITIAL_CONTEXT_FACTORY,
            "org.jnp.interfaces.NamingContextFactory"
        );
        props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        props.put(Context.PROVIDER_URL, "jnp://localhost:1099");
        Context ctx = new InitialContext(props);
        // The JNDI name here ends in "FacadeBean", so a lookup that fails throws from init before
        // initialized is set.
        ModeloProjetoFacadeHome home =
            (ModeloProjetoFacadeHome)ctx.lookup("mge/serv/ejb/session/ModeloProjetoFacadeBean");
        AuthenticationInfo auth = new AuthenticationInfo(
           "USUARIO_TESTE",
           BigDecimalUtil.valueOf(73L),
           BigDecimalUtil.valueOf(0L),
           new Integer(Integer.MAX_VALUE)
        );
        facade = home.create(auth);
        initialized = true;
    }

	private void testMontaArvoreModeloEtapa() throws Exception {
		// Uses the fixed model code 18, so the result depends on that record existing in the
		// connected database.
		facade.montaArvoreModeloEtapa(BigDecimalUtil.valueOf(18L));
	}
	
}
