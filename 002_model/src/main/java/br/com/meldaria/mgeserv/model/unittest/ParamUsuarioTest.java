/*
 * Standalone driver run from main that opens an OrdemServicoFacade session through JNDI on a local
 * JNP naming server with fixed authentication. It then reads the user parameter map for key 18,
 * prints it, sets PARCF2 to zero and writes the map back. deinit removes the session only if init
 * finished.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacade;
import br.com.meldaria.mgeserv.model.facades.OrdemServicoFacadeHome;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

public class ParamUsuarioTest
{
	OrdemServicoFacade facade;
	/**
	 * This is set only after home.create succeeds, so deinit skips remove when init failed
	 * partway.
	 */
	boolean initialized;

	ParamUsuarioTest()
	{
	}

	public static void main(String[] args)
	{
		ParamUsuarioTest test = null;
		try
		{
			test = new ParamUsuarioTest();
			test.init();
			test.testMontaArvoreModeloEtapa();
			test.deinit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Cleanup also runs after a failure; deinit checks the initialized flag itself.
			if(test!=null) test.deinit();
		}
	}

	private void deinit()
	{
		try
		{
			if(initialized) 
			{
				facade.remove();
				initialized = false;
			}
		}
		catch(Exception e)
		{

		}
	}

	private void init() throws Exception
	{
		Hashtable props = new Hashtable();
		props.put( "java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		props.put("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");
		props.put("java.naming.provider.url","jnp://localhost:1099");
		Context ctx = new InitialContext(props);
		OrdemServicoFacadeHome home = (OrdemServicoFacadeHome)ctx.lookup("mge/serv/ejb/session/OrdemServicoFacadeBean");
		AuthenticationInfo auth = new AuthenticationInfo("USUARIOTESTE",BigDecimalUtil.valueOf(73L),BigDecimalUtil.valueOf(0L), new Integer(Integer.MAX_VALUE));
		facade = home.create(auth);
		initialized = true;
	}

	private void testMontaArvoreModeloEtapa() throws Exception
	{
		Map parans = facade.getParametrosUsuario(BigDecimalUtil.valueOf(18L));
		System.out.println(parans);
		// The map that was read is changed in place, so the other entries go back to
		// setParametrosUsuario as they were read.
		parans.put("PARCF2", BigDecimalUtil.valueOf(0L));
		facade.setParametrosUsuario(parans, BigDecimalUtil.valueOf(18L));
	}
}
