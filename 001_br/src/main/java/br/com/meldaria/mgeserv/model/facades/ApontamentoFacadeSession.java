package br.com.meldaria.mgeserv.model.facades;

/**
 * Classe especializada em manipular a sessão do EJB em questão. Toda implementação realizada deve ser feita na classe pai, menos
 * o que diz respeito a comunicação do container com a instância.
 */
public class ApontamentoFacadeSession extends br.com.meldaria.mgeserv.model.facades.ApontamentoFacadeBean implements javax.ejb.SessionBean
{

	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.setSessionContext(ctx);
	}

	/**
	 * Intentionally empty. Unlike the other callbacks, this does not forward to the parent. Every
	 * real implementation belongs in the parent class.
	 */
	public void unsetSessionContext()
	{
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbRemove();
	}
}
