package br.com.meldaria.mgeserv.model.facades;

/**
* Classe especializada em manipular a sessão do EJB em questão.
* Toda implementação realizada deve ser feita na classe pai, menos
* o que diz respeito a comunicação do container com a instância.
*/
public class AssistenciaTecnicaGarantiaSPSession extends br.com.meldaria.mgeserv.model.facades.AssistenciaTecnicaGarantiaSPBean implements javax.ejb.SessionBean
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
	 * Intentionally empty. It does not forward to the parent, unlike the other container
	 * callbacks, which all delegate to AssistenciaTecnicaGarantiaSPBean.
	 */
	public void unsetSessionContext()
	{
	}
	
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbRemove();
	}
}
