/*
 * Standalone driver that looks up ProjetoFacade through JNDI on a local JNP naming server and
 * opens a session with fixed authentication. It then calls incluirFap with a property map built
 * from fixed values. main runs init, testIncluirFap and deinit in that order. On any exception it
 * prints the trace and still calls deinit, which removes the session only if init completed.
 */
package br.com.meldaria.mgeserv.model.unittest;

import br.com.meldaria.mgeserv.model.facades.ProjetoFacade;
import br.com.meldaria.mgeserv.model.facades.ProjetoFacadeHome;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

public class ProjetoTest
{
	ProjetoFacade facade;
	/**
	 * This is set only after home.create succeeds, so a failed init leaves nothing for deinit to
	 * remove.
	 */
	boolean initialized;

	ProjetoTest()
	{
	}

	public static void main(String[] args)
	{
		ProjetoTest test = null;
		try
		{
			test = new ProjetoTest();
			test.init();
			test.testIncluirFap();
			test.deinit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(test!=null) test.deinit();
		}
	}

	/**
	 * Calls getProdutosDisponiveis with a fixed key and discards any result.
	 */
	private void testGetProdutosDisponiveis() throws Exception
	{
		facade.getProdutosDisponiveis(BigDecimalUtil.valueOf(3575L) );
	}

	private void testIncluirFap() throws Exception
	{
		// PRODUTOS is the one entry that holds a Collection of keys instead of a single value;
		// here it holds one element.
		Collection produtos = new ArrayList();
		produtos.add( BigDecimalUtil.valueOf(117L) );
		Map prop = new HashMap();
		prop.put("PRODUTOS", produtos);
		prop.put("NUNOTA", BigDecimalUtil.valueOf(41565L) );
		prop.put("CODMETOD", BigDecimalUtil.valueOf(18L) );
		prop.put("CODPARC", BigDecimalUtil.valueOf(647L));
		prop.put("CODCONTATO", BigDecimalUtil.valueOf(1L));
		prop.put("QTDHORAS", BigDecimalUtil.valueOf(100L));
		prop.put("CODCOORD", BigDecimalUtil.valueOf(73L));
		facade.incluirFap(prop);
	}

	private void deinit()
	{
		try
		{
			// remove runs at most once per successful init. Any exception from it is swallowed, so
			// cleanup does not replace the trace already printed by main.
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
		// JNDI environment for a JNP naming server on localhost port 1099; the lookup name below
		// must match the bean's binding on that server.
		Hashtable props = new Hashtable();
		props.put( "java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		props.put("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces");
		props.put("java.naming.provider.url","jnp://localhost:1099");
		Context ctx = new InitialContext(props);
		ProjetoFacadeHome home = (ProjetoFacadeHome)ctx.lookup("mge/serv/ejb/session/ProjetoFacadeBean");
		AuthenticationInfo auth = new AuthenticationInfo("USUARIOTESTE",BigDecimalUtil.valueOf(73L),BigDecimalUtil.valueOf(0L), new Integer(Integer.MAX_VALUE));
		facade = home.create(auth);
		initialized = true;
	}
}
